package de.selnodor.photomapper.helpers;

import com.crashlytics.android.c.a0;
import com.crashlytics.android.c.m;
import com.crashlytics.android.c.w;

import d.b.a.a.a.h_2;

/**
 * Every logger method does nothing unless the analytics kit is initialised and registered.
 */
public class AnalyticsLogger {

    public static void logErrorCode(int errorCode) {
        if(isAnalyticsEnabled()) {
            com.crashlytics.android.c.b answers = com.crashlytics.android.c.b.u();

            w errorEvent = new w();
            // Error codes are logged with the flag false, while logError below passes true.
            errorEvent.a(false);
            errorEvent.a("error_code", String.valueOf(errorCode));

            answers.a(errorEvent);
        }
    }

    /**
     * Only this method catches failures, including a null anywhere in the error.i.g.g chain, and
     * forwards them to CrashReporter.
     */
    public static void logError(h_2 error) {
        try {
            if(isAnalyticsEnabled()) {
                com.crashlytics.android.c.b answers = com.crashlytics.android.c.b.u();
                w errorEvent = new w();
                errorEvent.a(error.i.g.g);
                errorEvent.a(true);
                answers.a(errorEvent);
            }
        } catch(Exception ex) {
            CrashReporter.logException(ex);
        }
    }

    public static void logUserAction(UserAction action) {
        if(isAnalyticsEnabled()) {
            com.crashlytics.android.c.b answers = com.crashlytics.android.c.b.u();
            com.crashlytics.android.c.d_2<m> customEvent = new m("UserAction");
            // The enum constant name becomes the reported value, so renaming a constant changes
            // the analytics data.
            customEvent.a("Name", action.name());
            answers.a((m) customEvent);
        }
    }

    public static void logMenuClick(MenuItem2 item) {
        if(isAnalyticsEnabled()) {
            com.crashlytics.android.c.b answers = com.crashlytics.android.c.b.u();
            com.crashlytics.android.c.d_2<m> customEvent = new m("MenuItemClick");
            // Like UserAction, renaming a MenuItem2 constant changes the reported value.
            customEvent.a("MenuItem", item.name());
            answers.a((m) customEvent);
        }
    }

    public static void logEvent(String message) {
        if(isAnalyticsEnabled()) {
            com.crashlytics.android.c.b answers = com.crashlytics.android.c.b.u();
            a0 customEvent = new a0();
            customEvent.a(message);
            answers.a(customEvent);
        }
    }

    private static boolean isAnalyticsEnabled() {
        return e.a.a.a.c_2.i() && e.a.a.a.c_2.a(com.crashlytics.android.c.b.class) != null;
    }

    public enum UserAction {
        AdBlockMessageShown
    }

    public enum MenuItem2 {
        /**
         * These names are sent as analytics values, so keep their spelling, SATTELITE included,
         * for the data to stay consistent.
         */
        DONATE, SCAN_IMAGES, SATTELITE, SETTINGS, ABOUT
    }

}
