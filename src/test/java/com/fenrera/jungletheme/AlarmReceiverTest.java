/*
 * Fires the daily alarm (type 1 and 2) through AlarmReceiver with a fixed clock hour and saved
 * game and flag state, then checks the notification text shown, the flags it writes and the
 * tracking record for both sent and skipped notifications. The setup pins the clock to 15:00,
 * zeroes both notification timestamps and clears tracking data, so lastRecord always returns a
 * record made by the test itself.
 */
package com.fenrera.jungletheme;

import static com.fenrera.jungletheme.TestSupport.atHour;
import static com.fenrera.jungletheme.TestSupport.dayOfYearAgo;
import static com.fenrera.jungletheme.TestSupport.fire;
import static com.fenrera.jungletheme.TestSupport.flags;
import static com.fenrera.jungletheme.TestSupport.lastRecord;
import static com.fenrera.jungletheme.TestSupport.saveFlags;
import static com.fenrera.jungletheme.TestSupport.saveGame;
import static com.fenrera.jungletheme.TestSupport.shown;
import static com.fenrera.jungletheme.TestSupport.shownText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.fenrera.junglematch.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private Context context;

    @Before
    public void startApp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        atHour(15);
        TestSupport.start();
        saveFlags(0, 0);
        Track.get().getTrackingData().clear();
    }

    /**
     * A skipped notification shows nothing and leaves a tracking record with Phylum "not_sent" and
     * the skip reason in "Order".
     */
    private void assertNotSent(String reason) throws Exception {
        assertNull(shownText());
        JSONObject record = lastRecord();
        assertEquals("not_sent", record.getString("Phylum"));
        assertEquals(reason, record.getString("Order"));
    }

    @Test
    public void streakInviteIsShownAndOpensTheApp() throws Exception {
        // The experiment allocation for refId "player" is made before the alarm fires, so the
        // receiver sees a stored variant; with a one-day streak the test expects the invite text.
        Analytics.allocateUserToExperiments("player");
        saveGame(dayOfYearAgo(1), 1, 6, 3);

        fire(2);

        // Only the auto-cancel and ongoing bits are masked, so this asserts auto-cancel is set and
        // ongoing is not.
        assertEquals(context.getString(R.string.invite_win_full), shownText());
        // The user can swipe it away; a tap opens the app and clears it.
        assertEquals(Notification.FLAG_AUTO_CANCEL, shown().flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT));
        assertEquals(23, flags().getInt("showScreen"));
        // lastDailyNotif is written in the same unit as Util.getCurrentTimestamp and must fall
        // within 5 of it, i.e. it is stamped at send time.
        assertTrue(Util.getCurrentTimestamp() - flags().getLong("lastDailyNotif") < 5);
        assertEquals("sent", lastRecord().getString("Phylum"));
        assertEquals("sender", lastRecord().getString("Order"));

        // The PendingIntent's saved intent is the one a tap would deliver; starting the app with
        // it makes AppActivity record an "open" event for the same "sender" notification.
        Intent open = shadowOf(shown().contentIntent).getSavedIntent();
        TestSupport.start(open);
        assertEquals("open", lastRecord().getString("Phylum"));
        assertEquals("sender", lastRecord().getString("Order"));
    }

    @Test
    public void streakOfNineSendsTheDailyBonus() throws Exception {
        saveGame(dayOfYearAgo(1), 9, 6, 3);
        fire(1);
        assertEquals(context.getString(R.string.notif_daily_full), shownText());
        assertEquals(1, flags().getInt("showScreen"));
    }

    @Test
    public void lapsedPlayersGetPeskyThenFreeDiamonds() throws Exception {
        saveGame(dayOfYearAgo(8), 4, 6, 3);
        fire(1);
        assertEquals(context.getString(R.string.notif_pesky_full), shownText());
        assertEquals("pesky", lastRecord().getString("Order"));

        // Zeroing the flags between the two fires keeps the first notification's timestamp from
        // blocking the second as sent_recently.
        saveFlags(0, 0);
        saveGame(dayOfYearAgo(31), 4, 6, 3);
        fire(1);
        assertEquals(context.getString(R.string.notif_bonus_full), shownText());
        assertEquals(500, flags().getInt("freeDiamonds"));
        assertEquals(1, flags().getInt("showScreen"));
    }

    @Test
    public void skippedNotificationsAreCountedWithTheirReason() throws Exception {
        saveGame(dayOfYearAgo(1), 3, 6, 3);
        // At 23:00 the receiver declines to notify, with reason "early_or_late".
        atHour(23);
        fire(1);
        assertNotSent("early_or_late");

        atHour(15);
        // A daily notification sent one hour ago makes the next one skip with "sent_recently".
        saveFlags(Util.getCurrentTimestamp() - 3600, 0);
        fire(1);
        assertNotSent("sent_recently");

        saveFlags(0, 0);
        // A streak of 9 gives the daily bonus when last played yesterday, but when played today
        // the alarm skips with reason "bonus".
        saveGame(dayOfYearAgo(0), 9, 6, 3);
        fire(1);
        assertNotSent("bonus");

        // An intent with no "info" extra skips as "bundle_missing"; an "info" of "{}" without a
        // type skips as "missing_type".
        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class));
        assertNotSent("bundle_missing");

        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class).putExtra("info", "{}"));
        assertNotSent("missing_type");
    }
}
