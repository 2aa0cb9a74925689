// Stand-in for the Answers SDK's purchase event.
package com.crashlytics.android.answers;

public class PurchaseEvent extends AnswersEvent<PurchaseEvent> {

    public PurchaseEvent() {
        super("Purchase");
    }

    public PurchaseEvent putSuccess(boolean success) {
        return putCustomAttribute("success", String.valueOf(success));
    }

    public PurchaseEvent putItemId(String itemId) {
        return putCustomAttribute("itemId", itemId);
    }
}
