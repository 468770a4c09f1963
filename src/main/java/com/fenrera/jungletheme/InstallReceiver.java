/*
 * Receives the install referrer broadcast, passes it to the Adjust, Google Analytics and Tapjoy
 * receivers, and then records the install itself. The event is typed as a reactivation when the
 * stored user already has a refId, and the utm fields parsed from the referrer go to
 * Analytics.install. A referral code, meaning a utm_term of ref with non-empty utm_content, goes
 * to tryRefCode after a delay. A separate 30-second timer syncs pending tracking events.
 */
package com.fenrera.jungletheme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.tapjoy.InstallReferrerReceiver;

import java.util.HashMap;

public class InstallReceiver extends BroadcastReceiver {
    private User user = null;


    @Override
    public void onReceive(final Context context, Intent intent) {
        //forward to receivers
        try {
            // Each forward has its own try, so one receiver throwing doesn't keep the referrer
            // from the others.
            new AdjustReferrerReceiver().onReceive(context, intent);
        }
        catch(Exception e){
            Log.i("JungleTheme","Failed to send install tracking to Adjust");
            Crashlytics.logException(e);
        }

        try {
            new CampaignTrackingReceiver().onReceive(context, intent);
        }
        catch(Exception e){
            Log.i("JungleTheme","Failed to send install tracking to Google");
            Crashlytics.logException(e);
        }

        try {
            new InstallReferrerReceiver().onReceive(context, intent);
        }
        catch(Exception e){
            Log.i("JungleTheme","Failed to send install tracking to Tapjoy");
            Crashlytics.logException(e);
        }

        String install_type = "install";

        try {
            User.setContext(context);
            Track.setContext(context);
            Flags.setContext(context);
            // If any setup call throws, the event keeps the install type.
            user = User.get();

            Track.get();
            if(!user.getRefId().equals("")) {
                install_type = "react";
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        Bundle extras = intent.getExtras();

        String install_campaign = "";
        String install_medium = "";
        String install_term = "";
        String install_content = "";
        String install_source = "unknown";

        if (extras != null && extras.getString("referrer") != null) {
            String source = extras.getString("referrer");

            // Undo URL encoding of '=' and '&'
            source = source.replace("%3D","=").replace("%26","&");

            // For utm_source%3Dfb%26utm_term%3Dref the map ends with utm_source to fb and utm_term
            // to ref.
            String params[] = source.split("&");
            HashMap<String, String> map = new HashMap<String, String>();
            for(int i = 0; i < params.length; i++) {
                String param[] = params[i].split("=");
                try{
                    // A piece with no '=' throws on param[1] and is skipped, and for a=b=c only b
                    // is kept.
                    map.put(param[0], param[1]);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }

            install_source = map.get("utm_source");
            install_medium = map.get("utm_medium");
            install_term = map.get("utm_term");
            final String ref_content = map.get("utm_content");
            install_campaign = map.get("utm_campaign");

            // Absent keys become empty strings, except the source, which becomes unknown.
            install_source = install_source == null? "unknown": install_source;
            install_medium = install_medium == null? "": install_medium;
            install_term = install_term == null? "": install_term;
            install_content = ref_content == null? "": ref_content;
            install_campaign = install_campaign == null? "": install_campaign;

            if(install_term != null && install_term.equals("ref") && install_content != null && !install_content.equals("")){
                // Waits 10 seconds when a refId exists and 30 seconds otherwise; the refId is read
                // again when the timer ends, so one assigned in the meantime is used.
                int delay = 10000;
                if(user.getRefId().equals("")) {
                    delay = 30000;
                }

                // The tick interval equals the duration, so onFinish runs once after the delay.
                final CountDownTimer timer = new CountDownTimer(delay, delay) {
                    public void onTick(long millisUntilFinished) {

                    }

                    public void onFinish() {
                        tryRefCode(user.getRefId(), ref_content);
                    }
                };
                timer.start();
            }
        }

        Analytics.install(install_type, install_source, install_medium, install_term, install_content, install_campaign);
        Log.i("JungleTheme", "Install info:" + install_type + ";" + install_source + ";"+ install_medium + ";"+ install_term + ";"+ install_content  + ";"+ install_campaign );

        // Sync any pending events
        final CountDownTimer syncTimer = new CountDownTimer(30000,30000){
            public void onTick(long millisUntilFinished){}
            public void 	onFinish(){
                try {
                    // The user is fetched again here so the logged refId reflects any change
                    // during the 30 seconds.
                    user = User.get();

                    Track.setContext(context);
                    Track.get().syncPendingTracking(false, true);

                    Log.i("JungleTheme", "Install - Attempting pending tracking sync:" + user.getRefId());
                }
                catch(Exception e){
                    Crashlytics.logException(e);
                }
            }
        };

        syncTimer.start();
    }

    /**
     * Without a refId the code is only tracked as missing; otherwise it is tracked as validating
     * and stored in Flags as the referrer to try, saved under ref.
     */
    private void tryRefCode(String refid, String ref_code){
        if(refid.equals("")) {
            Track.trackCounter("install","code","missing","refid", ref_code, "", "", "0","");
        }
        else{
            Track.trackCounter("install","code","validating", "server", ref_code, "auto", "", "0", "");
            try {
                Flags flags = Flags.get();
                flags.setTryReferrer(ref_code);
                flags.save("ref");
            }
            catch(Exception e){

            }
            Log.i("JungleTheme", "Trying refcode:" + ref_code);
        }
    }
}
