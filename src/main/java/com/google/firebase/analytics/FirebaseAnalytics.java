/*
 * Provides a small analytics facade: getInstance takes field a of the object that aj.a(context)
 * returns, and each instance forwards a user id or a named event with its Bundle to
 * analyticsService.m().
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.internal.aj;

public final class FirebaseAnalytics {
    private final aj analyticsService;

    public static FirebaseAnalytics getInstance(Context context) {
        return aj.a(context).a;
    }

    public FirebaseAnalytics(aj analyticsService) {
        // A null service fails here with a NullPointerException, not later at setUserId or
        // logEvent.
        Preconditions.checkNotNull(analyticsService);
        this.analyticsService = analyticsService;
    }

    public void setUserId(String id) {
        this.analyticsService.m().a(id);
    }

    public void logEvent(String eventName, Bundle params) {
        this.analyticsService.m().a(eventName, params);
    }
}
