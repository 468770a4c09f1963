package com.google.firebase.a;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.c;
import com.google.android.gms.measurement.internal.aj;

/**
 * Thin wrapper that forwards every call to the object returned by m() on the held aj.
 */
public final class a_2 {
    private final aj a;

    public static a_2 a(Context context) {
        return aj.a(context).a;
    }

    public a_2(aj analyticsService) {
        c.a(analyticsService);
        this.a = analyticsService;
    }

    public void a(String id) {
        this.a.m().a(id);
    }

    public void a(String eventName, Bundle params) {
        this.a.m().a(eventName, params);
    }
}
