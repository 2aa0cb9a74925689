/*
 * Sends analytics events through the Fabric Answers kit: purchase events for billing error codes
 * and completed purchases, custom events for user actions and menu clicks, and search events. Each
 * public method first checks isAnalyticsEnabled and does nothing when Fabric is not initialized or
 * has no Answers kit. Reported action and menu values are enum constant names, so the two nested
 * enums define what gets reported.
 */
package de.selnodor.photomapper.helpers;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.SearchEvent;

import com.anjlab.android.iab.v3.TransactionDetails;

import io.fabric.sdk.android.Fabric;

public class AnalyticsLogger {

    /**
     * Sends the error as a purchase event with the code as a string attribute; for example, code 7
     * is stored as "7".
     */
    public static void logErrorCode(int errorCode) {
        if(isAnalyticsEnabled()) {
            Answers answers = Answers.getInstance();

            PurchaseEvent errorEvent = new PurchaseEvent();
            // Error codes are logged with the flag false, while logPurchase below passes true.
            errorEvent.putSuccess(false);
            errorEvent.putCustomAttribute("error_code", String.valueOf(errorCode));

            answers.logPurchase(errorEvent);
        }
    }

    /**
     * Only this method catches failures, including a null anywhere in the details.purchaseInfo.purchaseData.productId chain, and
     * forwards them to CrashReporter.
     */
    public static void logPurchase(TransactionDetails details) {
        try {
            if(isAnalyticsEnabled()) {
                Answers answers = Answers.getInstance();
                PurchaseEvent purchaseEvent = new PurchaseEvent();
                purchaseEvent.putItemId(details.purchaseInfo.purchaseData.productId);
                purchaseEvent.putSuccess(true);
                answers.logPurchase(purchaseEvent);
            }
        } catch(Exception ex) {
            CrashReporter.logException(ex);
        }
    }

    /**
     * Logs a custom event named UserAction whose Name attribute is the constant name, for example
     * AdBlockMessageShown.
     */
    public static void logUserAction(UserAction action) {
        if(isAnalyticsEnabled()) {
            Answers answers = Answers.getInstance();
            CustomEvent customEvent = new CustomEvent("UserAction");
            customEvent.putCustomAttribute("Name", action.name());
            answers.logCustom(customEvent);
        }
    }

    public static void logMenuClick(MenuItem item) {
        if(isAnalyticsEnabled()) {
            Answers answers = Answers.getInstance();
            CustomEvent customEvent = new CustomEvent("MenuItemClick");
            // Like UserAction, renaming a MenuItem constant changes the reported value.
            customEvent.putCustomAttribute("MenuItem", item.name());
            answers.logCustom(customEvent);
        }
    }

    /**
     * The query text is forwarded unchanged.
     */
    public static void logSearch(String query) {
        if(isAnalyticsEnabled()) {
            Answers answers = Answers.getInstance();
            SearchEvent searchEvent = new SearchEvent();
            searchEvent.putQuery(query);
            answers.logSearch(searchEvent);
        }
    }

    /**
     * True only when Fabric has been set up and includes the Answers kit; otherwise every logging
     * call above is skipped.
     */
    private static boolean isAnalyticsEnabled() {
        return Fabric.isInitialized() && Fabric.getKit(Answers.class) != null;
    }

    public enum UserAction {
        AdBlockMessageShown
    }

    public enum MenuItem {
        DONATE, SCAN_IMAGES, SATTELITE, SETTINGS, ABOUT
    }

}
