/*
 * Small static helpers that show user-facing UI from an Activity: a one-time rating reminder,
 * alert and error dialogs, short toasts, opening the store page, and hiding the soft keyboard.
 * Every helper returns at once when the activity is null or finishing, and wraps its UI work in a
 * catch-all that ignores failures. The toast and dialog helpers other than the rating reminder
 * post their work through runOnUiThread, so they can be called from worker threads. The rating
 * reminder keeps its first-start time and shown flag in the default SharedPreferences and passes
 * the positive choice on to openPlayStore.
 */
package de.selnodor.photomapper.helpers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.selnodor.photomapper.R;

public class ActivityDialogs {

    public static void showRatingReminder(final Activity activity) {
        if(activity == null || activity.isFinishing()) { return; }
        // show rating reminder only when a) not shown already, b) 7 days had passed since first start
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // Once this flag is true every later call exits here, so the reminder appears at most once
        // for this preferences store.
        boolean alreadyShown = pref.getBoolean(activity.getString(R.string.pref_rating_rating_hint_shown), false);
        if(alreadyShown) { return; }
        long currentTime = System.currentTimeMillis();
        // The first call only records the start time and returns, so the reminder never appears on
        // that call.
        if(!pref.contains(activity.getString(R.string.pref_rating_firststart_key))) {
            // on first start remember current time
            pref.edit().putLong(activity.getString(R.string.pref_rating_firststart_key), currentTime).apply();
            return;
        }
        long firstStart = pref.getLong(activity.getString(R.string.pref_rating_firststart_key), currentTime);
        // 7 * 86,400,000 = 604,800,000 ms.
        long days7inMilis = 7 * Constants.dayMillis;
        // Example: the first start is recorded at T. A call at T plus six days returns here. A
        // call at exactly T plus seven days continues, because the difference is not less than the
        // limit.
        if((currentTime - firstStart) < days7inMilis) {return; }

        // The flag is saved before the dialog is built, so a failure inside the try below still
        // counts as shown and the reminder is not retried.
        pref.edit().putBoolean(activity.getString(R.string.pref_rating_rating_hint_shown), true).apply();

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Back presses and outside taps do not close the dialog; the user has to pick one of
            // the two buttons.
            builder.setCancelable(false);
            builder.setTitle(activity.getString(R.string.rating_reminder_title));
            builder.setMessage(activity.getString(R.string.rating_reminder_text));
            builder.setPositiveButton(activity.getString(R.string.rating_reminder_button_now), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    openPlayStore(activity);
                }
            });
            builder.setNegativeButton(activity.getString(R.string.rating_reminder_button_later), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } catch(Exception ex) {
            // fail silently
        }
    }

    /**
     * The message resource is formatted with the given arguments, while the title resource takes
     * none. The only button is OK, which just closes the dialog.
     */
    public static void showAlertDialog(final Activity activity, final int titleResource, final int messageResource, final Object... messageResourceParams) {
        if(activity == null || activity.isFinishing()) { return; }
        // The null and finishing check runs on the calling thread, and the dialog is then built on
        // the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setMessage(activity.getString(messageResource, messageResourceParams));
                    builder.setTitle(activity.getString(titleResource));
                    builder.setPositiveButton(activity.getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } catch(Exception ex) {
                    // fail silently
                }
            }
        });
    }

    /**
     * Formats the string resource with the given arguments and shows it as a short toast.
     */
    public static void showToast(final Activity activity, final int stringResource, final Object... messageResourceParams) {
        if(activity == null || activity.isFinishing()) { return; }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(activity, activity.getString(stringResource, messageResourceParams), Toast.LENGTH_SHORT).show();
                } catch(Exception ex) {
                    // fail silently
                }
            }
        });
    }

    /**
     * Shows the text exactly as given, with no resource lookup or formatting.
     */
    public static void showToast(final Activity activity, final String message) {
        if(activity == null || activity.isFinishing()) { return; }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                } catch(Exception ex) {
                    // fail silently
                }
            }
        });
    }

    /**
     * Shows the message text verbatim under the fixed error title and an OK button. Unlike
     * showAlertDialog, the message is not looked up as a resource.
     */
    public static void showErrorDialog(final Activity activity, final String message, final Object... messageResourceParams) {
        if(activity == null || activity.isFinishing()) { return; }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setTitle(activity.getString(R.string.message_title_error));
                    builder.setMessage(message);
                    builder.setPositiveButton(activity.getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } catch(Exception ex) {
                    // fail silently
                }
            }
        });
    }

    public static void openPlayStore(Activity activity) {
        if(activity == null || activity.isFinishing()) { return; }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The URL resource is used as a prefix and the application package name is appended
            // straight after it, so the resource must end where the package id belongs.
            intent.setData(Uri.parse(activity.getString(R.string.rating_reminder_url) + activity.getApplicationContext().getPackageName()));
            // If no app can handle the intent, startActivity throws and the catch below ignores
            // it.
            activity.startActivity(intent);
        } catch (Exception ex) {
            // fail silently
        }
    }

    /**
     * Hides the soft keyboard using the window token of the currently focused view. Any failure,
     * such as no view holding focus, is ignored.
     */
    public static void hideKeyboard(Activity activity) {
        if(activity == null || activity.isFinishing()) { return; }
        try {
            ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch(Exception ex) {
            // fail silently
        }
    }
}
