package de.selnodor.photomapper.helpers;

import com.crashlytics.android.Crashlytics;

public class CrashReporter {

    public static void logException(Throwable throwable) {
        // Only reports when the crash SDK is initialised and the Crashlytics kit is registered;
        // otherwise the throwable is dropped.
        if(e.a.a.a.c_2.i() && e.a.a.a.c_2.a(Crashlytics.class) != null) {
            Crashlytics.logException(throwable);
        }
    }
}
