// Stand-in for the Answers analytics SDK (Fabric): a named event.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {

    public CustomEvent(String name) {
        attributes.put("name", name);
    }
}
