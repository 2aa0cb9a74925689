// Stand-in for the Crashlytics kit (crash reporting; not served): it writes each report to the
// Android log instead of sending it.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "report", throwable);
    }
}
