/*
 * Brings up the game's native side when the activity is created, in a fixed order: crash reporting
 * first so that later failures can be logged, then the engine's local storage that several helpers
 * read, then the context or activity each static helper keeps, and only after that the helpers'
 * singletons, billing, Facebook and the ad network. Rewarded-video events from the ad network are
 * handed to Ads together with a provider name. onActivityResult offers each result to billing
 * before Facebook, and the AlarmReceiver live flag is set in onCreate and cleared in onDestroy.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.crittercism.app.Crittercism;
import com.fenrera.jungletheme.Ads;
import com.fenrera.jungletheme.AlarmReceiver;
import com.fenrera.jungletheme.Analytics;
import com.fenrera.jungletheme.Experiment;
import com.fenrera.jungletheme.FacebookWrapper;
import com.fenrera.jungletheme.Flags;
import com.fenrera.jungletheme.Friends;
import com.fenrera.jungletheme.Game;
import com.fenrera.jungletheme.Payments;
import com.fenrera.jungletheme.Track;
import com.fenrera.jungletheme.User;
import com.fenrera.jungletheme.Util;

import io.fabric.sdk.android.Fabric;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;

/**
 * The game's activity. Before the game's scripts run it sets up crash reporting, the engine's
 * local storage, the helpers the scripts call, billing, Facebook, ads and the daily alarms.
 */
public class AppActivity extends Cocos2dxActivity {
    /**
     * Provider name sent with every rewarded-video event; AdsTest expects "chartboost" in the
     * reward callback's "provider" field.
     */
    private static final String AD_PROVIDER = "chartboost";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

        // Storage must be ready before any helper loads from it: Experiment.load, for one, reads
        // it and silently falls back to an empty object when the read fails.
        Cocos2dxLocalStorage.setContext(this);
        Log.i("JungleTheme", "Cocos local storage init:" + Cocos2dxLocalStorage.init("jsb.sqlite", "data"));

        // These setters only store the context or activity; they come before Analytics.init and
        // the get() calls because Experiment.get throws while its context is still null.
        Util.setActivity(this);
        User.setContext(this);
        Game.setContext(this);
        Flags.setContext(this);
        Track.setContext(this);
        Friends.setContext(this);
        Experiment.setContext(this);
        FacebookWrapper.setActivity(this);
        Payments.setActivity(this);

        Analytics.init(this);
        FacebookWrapper.get();
        Payments.get();
        // Track.get is declared to throw; the failure is logged to Crashlytics so the ad, alarm
        // and analytics setup below still runs.
        try {
            Track.get();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
        Chartboost.startWithAppId(this, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");
        Chartboost.setDelegate(new ChartboostDelegate() {
            @Override
            public void didCacheRewardedVideo(String location) {
                Ads.videoCached(location, AD_PROVIDER);
            }

            @Override
            public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
                // The error's enum name goes where the other callbacks pass the provider, so with
                // no network the game sees "INTERNET_UNAVAILABLE" as the provider.
                Ads.videoFailedToLoad(location, error.name());
            }

            @Override
            public void didCompleteRewardedVideo(String location, int reward) {
                Ads.grantVideoReward(location, reward, AD_PROVIDER);
            }

            @Override
            public void didDismissRewardedVideo(String location) {
                Ads.videoDismissed(location, AD_PROVIDER);
            }

            @Override
            public void didCloseRewardedVideo(String location) {
                Ads.videoClosed(location, AD_PROVIDER);
            }

            @Override
            public void didClickRewardedVideo(String location) {
                Ads.videoClicked(location, AD_PROVIDER);
            }
        });

        // Set true here and false in onDestroy, so the flag reflects whether this activity is
        // alive.
        AlarmReceiver.setAppLive(true);
        Util.setupDailyAlarm();
        Analytics.setAppOpen();

        // AlarmReceiver.sendNotif marks the intent of a local notification with "from" = "local".
        Bundle extras = getIntent().getExtras();
        // Comparing from the literal side keeps a missing "from" extra from throwing; an app
        // opened by tapping a local notification is counted as an "open" tracking event carrying
        // the notification's day, name, alarm number and kind.
        if (extras != null && "local".equals(extras.getString("from"))) {
            Track.trackCounter("local", "open", extras.getString("day"), extras.getString("notifName"),
                    extras.getString("alarmNo"), extras.getString("textOrImage"), "", "1", "");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult returns true when the billing helper consumed the result; only
        // otherwise does Facebook's callback manager see it, and super is called in both cases.
        if (!Payments.get().mHelper.handleActivityResult(requestCode, resultCode, data)) {
            FacebookWrapper.getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        AlarmReceiver.setAppLive(false);
        super.onDestroy();
    }
}
