/*
 * Forwards a throwable to Crashlytics only when Fabric is initialized with the Crashlytics kit.
 */
package de.selnodor.photomapper.helpers;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class CrashReporter {

    public static void logException(Throwable throwable) {
        if(Fabric.isInitialized() && Fabric.getKit(Crashlytics.class) != null) {
            Crashlytics.logException(throwable);
        }
    }
}
