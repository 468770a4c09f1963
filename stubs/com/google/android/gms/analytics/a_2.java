/*
 * Stand-in for Google Analytics' install-referrer receiver, under the obfuscated name the
 * project's InstallReceiver uses: it logs the referrer it is handed.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class a_2 extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("GoogleAnalytics", "Referrer " + intent.getStringExtra("referrer"));
    }
}
