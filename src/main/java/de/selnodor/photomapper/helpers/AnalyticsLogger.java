package de.selnodor.photomapper.helpers;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.AnswersEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.SearchEvent;

import com.anjlab.android.iab.v3.TransactionDetails;

import io.fabric.sdk.android.Fabric;

/**
 * Every logger method does nothing unless the analytics kit is initialised and registered.
 */
public class AnalyticsLogger {

    public static void logErrorCode(int errorCode) {
        if(isAnalyticsEnabled()) {
            Answers answers = Answers.getInstance();

            PurchaseEvent errorEvent = new PurchaseEvent();
            // Error codes are logged with the flag false, while logError below passes true.
            errorEvent.putSuccess(false);
            errorEvent.putCustomAttribute("error_code", String.valueOf(errorCode));

            answers.logPurchase(errorEvent);
        }
    }

    /**
     * Only this method catches failures, including a null anywhere in the error.purchaseInfo.purchaseData.productId chain, and
     * forwards them to CrashReporter.
     */
    public static void logError(TransactionDetails error) {
        try {
            if(isAnalyticsEnabled()) {
                Answers answers = Answers.getInstance();
                PurchaseEvent errorEvent = new PurchaseEvent();
                errorEvent.putItemId(error.purchaseInfo.purchaseData.productId);
                errorEvent.putSuccess(true);
                answers.logPurchase(errorEvent);
            }
        } catch(Exception ex) {
            CrashReporter.logException(ex);
        }
    }

    public static void logUserAction(UserAction action) {
        if(isAnalyticsEnabled()) {
            Answers answers = Answers.getInstance();
            AnswersEvent<CustomEvent> customEvent = new CustomEvent("UserAction");
            // The enum constant name becomes the reported value, so renaming a constant changes
            // the analytics data.
            customEvent.putCustomAttribute("Name", action.name());
            answers.logCustom((CustomEvent) customEvent);
        }
    }

    public static void logMenuClick(MenuItem2 item) {
        if(isAnalyticsEnabled()) {
            Answers answers = Answers.getInstance();
            AnswersEvent<CustomEvent> customEvent = new CustomEvent("MenuItemClick");
            // Like UserAction, renaming a MenuItem2 constant changes the reported value.
            customEvent.putCustomAttribute("MenuItem", item.name());
            answers.logCustom((CustomEvent) customEvent);
        }
    }

    public static void logEvent(String message) {
        if(isAnalyticsEnabled()) {
            Answers answers = Answers.getInstance();
            SearchEvent customEvent = new SearchEvent();
            customEvent.putQuery(message);
            answers.logSearch(customEvent);
        }
    }

    private static boolean isAnalyticsEnabled() {
        return Fabric.isInitialized() && Fabric.getKit(Answers.class) != null;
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
