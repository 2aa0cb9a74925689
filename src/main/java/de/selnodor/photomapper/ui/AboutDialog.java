/*
 * Shows the app's about dialog. onCreateDialog inflates the layout, renders the license text from
 * HTML, fills in the version, and registers this fragment as the click listener for four link
 * views and the OK button. Link clicks arrive in onClick(View), which starts a browser view or an
 * email chooser. When starting fails, it reports the exception and shows a toast instead.
 * Companion.show is the entry point that attaches a new instance to an activity's fragment
 * manager.
 */
package de.selnodor.photomapper.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ShareCompat;

import de.selnodor.photomapper.R;
import de.selnodor.photomapper.helpers.ActivityDialogs;
import de.selnodor.photomapper.helpers.CrashReporter;

import timber.log.Timber;

public final class AboutDialog extends androidx.fragment.app.DialogFragment implements DialogInterface.OnClickListener, View.OnClickListener {

    public static final Companion companion = new Companion();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View rootView = layoutInflater.inflate(R.layout.dialog_about, null);
        builder.setView(rootView);
        TextView textView = rootView.findViewById(R.id.about_apache_license);
        textView.setText(Html.fromHtml(getString(R.string.about_apache_license)));
        rootView.findViewById(R.id.about_apache_license_link).setOnClickListener(this);
        rootView.findViewById(R.id.about_website_link).setOnClickListener(this);
        rootView.findViewById(R.id.about_facebook_link).setOnClickListener(this);
        rootView.findViewById(R.id.about_email_link).setOnClickListener(this);
        TextView textView2 = rootView.findViewById(R.id.about_version);
        // Sets the version line with an empty argument first, so it still has text if the package
        // lookup below fails.
        textView2.setText(getString(R.string.about_version, ""));
        try {
            Activity activity = getActivity();
            if (activity != null) {
                PackageManager packageManager = activity.getPackageManager();
                Activity activity2 = getActivity();
                if (activity2 != null) {
                    // Reads this app's own package info and formats it as the version name
                    // followed by the version code in parentheses, replacing the placeholder text
                    // set above.
                    PackageInfo packageInfo = packageManager.getPackageInfo(activity2.getPackageName(), 0);
                    String versionText = getString(R.string.about_version, packageInfo.versionName + " (" + packageInfo.versionCode + ")");
                    TextView textView3 = rootView.findViewById(R.id.about_version);
                    textView3.setText(versionText);
                    return builder.setPositiveButton(R.string.alert_ok, this).create();
                }
                throw new NullPointerException();
            }
            throw new NullPointerException();
        } catch (PackageManager.NameNotFoundException e) {
            CrashReporter.logException(e);
            Timber.e(e, "How can THAT ever happen???");
        }
        return builder.setPositiveButton(R.string.alert_ok, this).create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the OK button dismisses; any other button value is ignored.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss();
        }
    }

    /**
     * Dispatches on the clicked view's id. Each link branch returns after a successful start. On
     * failure it records the exception, picks an error message and breaks out to the shared toast
     * at the end. Ids without a branch return without doing anything.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        Activity activity;
        int messageRes;
        switch (v.getId()) {
            case R.id.about_apache_license_link:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.about_apache_link))));
                    return;
                } catch (Exception e) {
                    CrashReporter.logException(e);
                    activity = getActivity();
                    messageRes = R.string.error_link_type_not_supported;
                    break;
                }
            case R.id.about_email_link:
                try {
                    // Parses the stored address as a mailto link to extract the recipient, then
                    // builds a chooser for an email with the app version in the subject and the
                    // SDK level plus manufacturer, product and model in the body.
                    MailTo mt = MailTo.parse("mailto:" + getString(R.string.about_email_link));
                    ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(getActivity());
                    intentBuilder.setType("message/rfc822");
                    intentBuilder.addEmailTo(mt.getTo());
                    intentBuilder.setSubject(getString(R.string.about_email_subject, "3.7.2"));
                    intentBuilder.setText(getString(R.string.about_email_body, Build.VERSION.SDK_INT, Build.MANUFACTURER + " - " + Build.PRODUCT + " (" + Build.MODEL + ")"));
                    intentBuilder.startChooser();
                    return;
                } catch (Exception e2) {
                    CrashReporter.logException(e2);
                    activity = getActivity();
                    messageRes = R.string.error_no_mail_app;
                    break;
                }
            case R.id.about_facebook_link:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.about_facebook_link))));
                    return;
                } catch (Exception e3) {
                    CrashReporter.logException(e3);
                    activity = getActivity();
                    messageRes = R.string.error_link_type_not_supported;
                    break;
                }
            default:
                return;
            case R.id.about_website_link:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.about_website_link))));
                    return;
                } catch (Exception e4) {
                    CrashReporter.logException(e4);
                    activity = getActivity();
                    messageRes = R.string.error_link_type_not_supported;
                    break;
                }
        }
        // Reached only through a failed branch, so activity and messageRes are always set here.
        ActivityDialogs.showToast(activity, messageRes);
    }

    public static final class Companion {
        /**
         * Shows a fresh instance under a fixed tag on each call, without checking whether one is
         * already showing.
         */
        public final void show(androidx.fragment.app.FragmentActivity context) {
            new AboutDialog().show(context.getSupportFragmentManager(), "about_dialog");
        }

        private Companion() {
        }
    }
}
