/*
 * Stand-in for Google Analytics' install-referrer receiver (the versions of play-services-analytics
 * on Maven Central no longer hold it): it logs the referrer it is handed.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("GoogleAnalytics", "Referrer " + intent.getStringExtra("referrer"));
    }
}
