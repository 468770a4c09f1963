/*
 * Stand-in for the Crashlytics core kit: log lines go to the app's log.
 */
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

    public void log(int priority, String tag, String msg) {
        Log.println(priority, "Crashlytics", tag + ": " + msg);
    }
}
