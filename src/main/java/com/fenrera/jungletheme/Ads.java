/*
 * Wraps Chartboost rewarded video for one location and reports ad lifecycle events to the
 * JavaScript side. The cache, has and show methods call Chartboost directly with OUT_OF_LIVES as
 * the location. Each event method builds a JSON object with "location" and "provider" keys, plus
 * "reward" for grants. It then passes the object's string to Util.sendJSCallBack under a named
 * "adsObj" callback. If a put fails, the exception goes to Crashlytics and the callback still
 * fires with whatever keys were set before the failure.
 */
package com.fenrera.jungletheme;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

public class Ads {

	/**
	 * Public and not final, so reassigning it changes the location used by caching, checking and
	 * showing alike.
	 */
	public static String OUT_OF_LIVES = "OutOfLives";

	public static void cacheLivesRewardedVideo(){
		Chartboost.cacheRewardedVideo(OUT_OF_LIVES);
		Log.i("JungleTheme", "Caching Lives rewarded video");
	}

	/**
	 * Checks the cache first, so true means a show was requested for a cached video and false
	 * means nothing was shown.
	 */
	public static boolean showLivesRewardedVideo() {
		boolean isVideoAvailable = false;

		if (hasLivesRewardedVideo()) {
			Chartboost.showRewardedVideo(OUT_OF_LIVES);
			Log.i("JungleTheme", "Showing rewarded video");
			isVideoAvailable = true;
		}else{
			Log.i("JungleTheme", "No rewarded video");
		}

		return isVideoAvailable;
	}

	public static boolean hasLivesRewardedVideo(){
		return Chartboost.hasRewardedVideo(OUT_OF_LIVES);
	}

	/**
	 * The reward currency travels under the "provider" key, so the JS side reads it from there.
	 */
	public static void grantVideoReward(final String location, final int rewardAmount, final String rewardCurrency){
		Log.i("JungleTheme", "Granting video reward");
		JSONObject options = new JSONObject();
		try{
			options.put("location", location);
			options.put("reward", rewardAmount);
			options.put("provider", rewardCurrency);
		}catch(Exception e){
			Crashlytics.logException(e);
		}

		Util.sendJSCallBack("adsObj.grantVideoReward", options.toString());
	}

	/**
	 * The error text is sent in the "provider" field; the JSON has no separate error key.
	 */
	public static void videoFailedToLoad(final String location, final String errorString){
		JSONObject options = new JSONObject();
		try{
			options.put("location", location);
			options.put("provider", errorString);
		}catch(Exception e){
			Crashlytics.logException(e);
		}

		Util.sendJSCallBack("adsObj.videoFailedToLoad", options.toString());
	}

	public static void videoCached(final String location, final String provider){
		JSONObject options = new JSONObject();
		try{
			options.put("location", location);
			options.put("provider", provider);
		}catch(Exception e){
			Crashlytics.logException(e);
		}

		Util.sendJSCallBack("adsObj.videoCached", options.toString());
	}

	public static void videoClosed(final String location, final String provider){
		JSONObject options = new JSONObject();
		try{
			options.put("location", location);
			options.put("provider", provider);
		}catch(Exception e){
			Crashlytics.logException(e);
		}

		Util.sendJSCallBack("adsObj.videoClosed", options.toString());
	}

	public static void videoClicked(final String location, final String provider){
		JSONObject options = new JSONObject();
		try{
			options.put("location", location);
			options.put("provider", provider);
		}catch(Exception e){
			Crashlytics.logException(e);
		}

		Util.sendJSCallBack("adsObj.videoClicked", options.toString());
	}

	public static void videoDismissed(final String location, final String provider){
		JSONObject options = new JSONObject();
		try{
			options.put("location", location);
			options.put("provider", provider);
		}catch(Exception e){
			Crashlytics.logException(e);
		}

		Util.sendJSCallBack("adsObj.videoDismissed", options.toString());
	}
}
