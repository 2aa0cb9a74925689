/*
 * Checks runtime permissions through ContextCompat, for either a Context or a Fragment; the
 * Fragment form resolves its context and delegates to the Context form.
 */
package de.selnodor.photomapper.helpers;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;

import java.util.Arrays;

public final class PermissionUtils {
    // true only if every given permission is granted (also for an empty list)
    public static final boolean hasPermissions(Context context, String... permissions) {
        boolean allGranted = true;
        int index = 0;

        for(int length = permissions.length; index < length; ++index) {
            String perm = permissions[index];
            allGranted = androidx.core.content.ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED;
            // The loop stops at the first denied permission. Example: for {granted, denied,
            // granted} it stops at the second and returns false.
            if (!allGranted) {
                break;
            }
        }

        return allGranted;
    }

    public static final boolean hasPermissions(Fragment fragment, String... permissions) {
        // requireContext throws IllegalStateException if the fragment is not attached to a
        // context.
        Context context = fragment.requireContext();
        return hasPermissions(context, Arrays.copyOf(permissions, permissions.length));
    }
}
