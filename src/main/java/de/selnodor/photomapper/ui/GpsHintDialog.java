/*
 * Shows a hint about location tagging with two buttons: OK closes the dialog, and open-camera
 * closes it and launches the image capture action. Companion.show adds the dialog only when no
 * fragment with its tag is present, so repeated calls don't stack dialogs.
 */
package de.selnodor.photomapper.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;

import de.selnodor.photomapper.R;
import de.selnodor.photomapper.helpers.ActivityDialogs;
import de.selnodor.photomapper.helpers.CrashReporter;

public final class GpsHintDialog extends androidx.fragment.app.DialogFragment implements DialogInterface.OnClickListener {

    public static final Companion companion = new Companion();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setView(LayoutInflater.from(getActivity()).inflate(R.layout.dialog_gps_tag_hint, null)).setTitle(R.string.message_title_hint).setPositiveButton(getString(R.string.alert_ok), this).setNegativeButton(getString(R.string.alert_open_camera), this).create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Negative is the open-camera button; positive only dismisses, and any other value is
        // ignored.
        if (which != DialogInterface.BUTTON_NEGATIVE) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                dialog.dismiss();
                return;
            }
            return;
        }
        dialog.dismiss();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Starting the capture action fails when no app can handle it; the error is reported and a
        // toast tells the user no camera app is available.
        try {
            startActivity(intent);
        } catch (Exception e) {
            CrashReporter.logException(e);
            ActivityDialogs.showToast(getActivity(), R.string.error_no_camera_app);
        }
    }

    public static final class Companion {
        public final void show(androidx.fragment.app.FragmentActivity context) {
            if (context.getSupportFragmentManager().findFragmentByTag("GpsHintDialogFragment") == null) {
                new GpsHintDialog().show(context.getSupportFragmentManager(), "GpsHintDialogFragment");
            }
        }

        private Companion() {
        }
    }
}
