/*
 * Launches AppActivity under Robolectric and checks two effects of startup. First, exactly two
 * alarms are scheduled, with request codes 1 and 2. Second, once Util.initJSComplete has run,
 * asking Ads to cache the lives rewarded video ends with a JSB log line that calls
 * adsObj.videoCached.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.fenrera.jungletheme.Ads;
import com.fenrera.jungletheme.Util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startSetsDailyAlarmsAndWiresTheAdsDelegate() {
        Robolectric.buildActivity(AppActivity.class).setup();

        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        Set<Integer> requestCodes = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            // Each alarm's operation is a PendingIntent, and its request code is what tells the
            // two alarms apart.
            requestCodes.add(shadowOf(alarm.operation).getRequestCode());
        }
        // A set ignores order and collapses duplicates, so the count is checked on the next line.
        // For example, codes 1, 2, 2 pass here but fail the size check.
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), requestCodes);
        assertEquals(2, scheduled.size());

        Util.initJSComplete();
        Ads.cacheLivesRewardedVideo();
        // Runs everything queued on the main looper, so callbacks posted there have logged before
        // the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> js = ShadowLog.getLogsForTag("JSB");
        assertNotNull(js);
        // Only the newest JSB line is checked. An empty list would make get(-1) throw rather than
        // fail the assertion.
        assertTrue(js.get(js.size() - 1).msg.startsWith("adsObj.videoCached("));
    }
}
