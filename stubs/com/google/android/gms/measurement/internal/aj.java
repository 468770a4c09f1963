/*
 * Stand-in for Firebase Analytics' measurement service (not rebuilt here), under its obfuscated
 * name: a(Context) gives the one service, field a its analytics front (the project's
 * com.google.firebase.a.a_2), and m() the recorder that logs the user id and events under the tag
 * "Firebase".
 */
package com.google.android.gms.measurement.internal;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.a.a_2;

public class aj {
    private static aj instance;
    public final a_2 a;

    private aj() {
        a = new a_2(this);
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
