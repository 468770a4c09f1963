/*
 * Stand-in for Crittercism (a crash-reporting service, not rebuilt here). initialize records an
 * uncaught crash (its name and reason) in the app's preferences before the crash goes on, and
 * reports the one recorded in the previous session through didCrashOnLastLoad and
 * getPreviousSessionCrashData. Breadcrumbs, user name and metadata are logged.
 */
package com.crittercism.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

public class Crittercism {
    private static CrashData lastCrash;

    public static void initialize(Context context, String appId) {
        final SharedPreferences prefs = context.getSharedPreferences("crittercism", Context.MODE_PRIVATE);
        lastCrash = null;
        if (prefs.contains("name")) {
            lastCrash = new CrashData(prefs.getString("name", ""), prefs.getString("reason", ""));
            prefs.edit().clear().commit();
        }
        final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable crash) {
                prefs.edit().putString("name", crash.getClass().getName())
                        .putString("reason", String.valueOf(crash.getMessage())).commit();
                if (next != null) {
                    next.uncaughtException(thread, crash);
                }
            }
        });
        Log.i("Crittercism", "Initialized " + appId + "; crashed on last load: " + (lastCrash != null));
    }

    public static boolean didCrashOnLastLoad() {
        return lastCrash != null;
    }

    public static void getPreviousSessionCrashData(CrittercismCallback<CrashData> callback) {
        if (lastCrash != null) {
            callback.onDataReceived(lastCrash);
        }
    }

    public static void setUsername(String username) {
        Log.i("Crittercism", "Username " + username);
    }

    public static void setMetadata(JSONObject metadata) {
        Log.i("Crittercism", "Metadata " + metadata);
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        Log.i("Crittercism", "Breadcrumb " + breadcrumb);
    }
}
