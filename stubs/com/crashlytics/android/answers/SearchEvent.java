// Stand-in for the Answers SDK's search event.
package com.crashlytics.android.answers;

public class SearchEvent extends AnswersEvent<SearchEvent> {

    public SearchEvent() {
        super("Search");
    }

    public SearchEvent putQuery(String query) {
        return putCustomAttribute("query", query);
    }
}
