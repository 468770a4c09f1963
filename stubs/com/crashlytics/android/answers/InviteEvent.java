/*
 * Stand-in for an Answers analytics event; see AnswersEvent.
 */
package com.crashlytics.android.answers;

public class InviteEvent extends AnswersEvent<InviteEvent> {
}
