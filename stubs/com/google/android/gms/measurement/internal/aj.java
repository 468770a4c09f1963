/*
 * Stand-in for Firebase Analytics' measurement service (not rebuilt here), under the obfuscated
 * name the library gives it too: a(Context) gives the one service, field a its analytics front
 * (com.google.firebase.analytics.FirebaseAnalytics), and m() the recorder that logs the user id and
 * events under the tag "Firebase".
 */
package com.google.android.gms.measurement.internal;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class aj {
    private static aj instance;
    public final FirebaseAnalytics a;

    private aj() {
        a = new FirebaseAnalytics(this);
    }

    public static synchronized aj a(Context context) {
        if (instance == null) {
            instance = new aj();
        }
        return instance;
    }

    public aj m() {
        return this;
    }

    public void a(String userId) {
        Log.i("Firebase", "User id " + userId);
    }

    public void a(String eventName, Bundle params) {
        Log.i("Firebase", "Event " + eventName + " " + params);
    }
}
