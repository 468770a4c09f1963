/*
 * Stand-in for an Answers analytics event; see AnswersEvent.
 */
package com.crashlytics.android.answers;

public class LevelEndEvent extends AnswersEvent<LevelEndEvent> {
}
