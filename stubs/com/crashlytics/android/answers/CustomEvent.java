/*
 * Stand-in for an Answers analytics event with a name of the app's own; see AnswersEvent.
 */
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {

    public CustomEvent(String eventName) {
        super(eventName);
    }
}
