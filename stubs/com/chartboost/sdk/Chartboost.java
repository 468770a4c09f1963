/*
 * Stand-in for the Chartboost ads SDK (an ad service, not rebuilt here). Caching a rewarded video
 * marks its location cached, or reports a failed load when the device has no active network;
 * showing a cached video plays it through at once: completed with this stand-in's reward,
 * dismissed, closed, and the location is no longer cached.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
    private static final int REWARD = 1;
    private static final Set<String> cached = new HashSet<String>();
    private static Context context;
    private static ChartboostDelegate delegate;

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        context = activity.getApplicationContext();
        Log.i("Chartboost", "Started with app id " + appId);
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void cacheRewardedVideo(String location) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() == null) {
            Log.i("Chartboost", "No network, rewarded video not loaded: " + location);
            delegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.INTERNET_UNAVAILABLE);
            return;
        }
        cached.add(location);
        Log.i("Chartboost", "Rewarded video cached: " + location);
        delegate.didCacheRewardedVideo(location);
    }

    public static boolean hasRewardedVideo(String location) {
        return cached.contains(location);
    }

    public static void showRewardedVideo(String location) {
        if (!cached.remove(location)) {
            Log.i("Chartboost", "No rewarded video to show: " + location);
            return;
        }
        Log.i("Chartboost", "Rewarded video shown: " + location);
        delegate.didCompleteRewardedVideo(location, REWARD);
        delegate.didDismissRewardedVideo(location);
        delegate.didCloseRewardedVideo(location);
    }
}
