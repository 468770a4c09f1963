/*
 * Stand-in for an Answers analytics event; see AnswersEvent.
 */
package com.crashlytics.android.answers;

public class PurchaseEvent extends AnswersEvent<PurchaseEvent> {
}
