/*
 * Checks the rewarded-video path for the out-of-lives location under Robolectric: caching, showing
 * once, the script callbacks sent to the game and their order, and the failed load reported when
 * the device has no network. Each test starts the app through TestSupport and calls
 * Util.initJSComplete before touching Ads.
 */
package com.fenrera.jungletheme;

import static com.fenrera.jungletheme.TestSupport.lastCallback;
import static com.fenrera.jungletheme.TestSupport.scripts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void startApp() {
        TestSupport.start();
        Util.initJSComplete();
    }

    @Test
    public void cachedVideoIsShownOnceAndRewarded() throws Exception {
        assertFalse(Ads.showLivesRewardedVideo());
        Ads.cacheLivesRewardedVideo();
        assertTrue(Ads.hasLivesRewardedVideo());
        assertTrue(Ads.showLivesRewardedVideo());
        assertFalse(Ads.hasLivesRewardedVideo());
        // Ad callbacks are posted to the main looper; idling it runs them so scripts() holds every
        // call.
        shadowOf(Looper.getMainLooper()).idle();

        // Only the function name before '(' is compared, so this checks the order: cached, reward,
        // dismissed, closed.
        assertEquals(Arrays.asList("adsObj.videoCached", "adsObj.grantVideoReward", "adsObj.videoDismissed", "adsObj.videoClosed"),
                scripts().stream().map(script -> script.substring(0, script.indexOf('('))).toList());
        JSONObject reward = lastCallback("adsObj.grantVideoReward");
        assertEquals(Ads.OUT_OF_LIVES, reward.getString("location"));
        assertEquals(1, reward.getInt("reward"));
        assertEquals("chartboost", reward.getString("provider"));
    }

    @Test
    public void cachingWithoutNetworkReportsTheFailedLoad() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so the cache attempt fails and
        // nothing is ready to show.
        shadowOf(cm).setActiveNetworkInfo(null);
        Ads.cacheLivesRewardedVideo();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Ads.hasLivesRewardedVideo());
        assertEquals("INTERNET_UNAVAILABLE", lastCallback("adsObj.videoFailedToLoad").getString("provider"));
    }
}
