/*
 * Tests the lives-full alarm (request code 3) and the come-back alarm (request code 4): Game
 * schedules each with AlarmManager at a delay that depends on the life_full variant, the saved
 * lives and level and the clock hour, and AlarmReceiver decides at fire time whether to notify,
 * recording the skip reason in the tracking data. The setup pins the clock to 10:00, zeroes both
 * notification timestamps and clears tracking data.
 */
package com.fenrera.jungletheme;

import static com.fenrera.jungletheme.TestSupport.alarm;
import static com.fenrera.jungletheme.TestSupport.atHour;
import static com.fenrera.jungletheme.TestSupport.dayOfYearAgo;
import static com.fenrera.jungletheme.TestSupport.fire;
import static com.fenrera.jungletheme.TestSupport.flags;
import static com.fenrera.jungletheme.TestSupport.lastRecord;
import static com.fenrera.jungletheme.TestSupport.saveFlags;
import static com.fenrera.jungletheme.TestSupport.saveGame;
import static com.fenrera.jungletheme.TestSupport.shownText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenrera.junglematch.R;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The lives-full alarm (type 3) and the come-back alarm (type 4): set by Game, handled by
 * AlarmReceiver. refId "a" falls in variant 2 of "life_full", "b" in variant 1.
 */
@RunWith(RobolectricTestRunner.class)
public class GameAlarmsTest {

    @Before
    public void startApp() throws Exception {
        atHour(10);
        TestSupport.start();
        saveFlags(0, 0);
        Track.get().getTrackingData().clear();
    }

    /**
     * Converts the trigger time to whole minutes ahead, adding 30 seconds so the result rounds to
     * the nearest minute: 7,199,990 ms ahead gives (7,199,990 + 30,000) / 60,000 = 120.
     */
    private static long minutesAhead(int requestCode) {
        return (alarm(requestCode).triggerAtTime - System.currentTimeMillis() + 30000) / 60000;
    }

    @Test
    public void variantTwoSetsTheLivesAlarmForTheRefillOrNextMorning() throws Exception {
        Analytics.allocateUserToExperiments("a");
        Experiment experiment = Experiment.get();
        experiment.setExperimentName("life_full");
        assertEquals("2", experiment.getChosenVariant());

        // In variant 2, saving 2 lives schedules the alarm 120 minutes ahead and sets showScreen
        // to 3.
        saveGame(dayOfYearAgo(0), 1, 2, 3);
        Game.get().setupLivesAlarm();
        assertEquals(120, minutesAhead(3));
        assertEquals(3, flags().getInt("showScreen"));

        // At 21:00 the same call schedules the alarm for the next morning at 7:15, within one
        // minute, instead of the refill time.
        atHour(21);
        Game.get().setupLivesAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm(3).triggerAtTime);
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
        assertEquals(7 * 60 + 15, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE), 1);
    }

    @Test
    public void otherVariantsSetTheLivesAlarmOnlyWithNoLivesLeft() throws Exception {
        Analytics.allocateUserToExperiments("b");
        // Outside variant 2, three lives set no alarm; with 0 lives the alarm is set 180 minutes
        // ahead.
        saveGame(dayOfYearAgo(0), 1, 3, 3);
        Game.get().setupLivesAlarm();
        assertNull(alarm(3));

        saveGame(dayOfYearAgo(0), 1, 0, 3);
        Game.get().setupLivesAlarm();
        assertEquals(180, minutesAhead(3));
    }

    @Test
    public void livesFullAlarmNotifiesOnlyWithFullLivesOncePerGate() throws Exception {
        Analytics.allocateUserToExperiments("a");
        saveGame(dayOfYearAgo(0), 1, 0, 3);
        Game.get().setupLivesAlarm();

        // Firing while lives are still short shows nothing and records the skip reason "lives".
        fire(3);
        assertNull(shownText());
        assertEquals("lives", lastRecord().getString("Order"));

        saveGame(dayOfYearAgo(0), 1, 6, 3);
        fire(3);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notif_lives_again_full), shownText());
        assertTrue(flags().getLong("lastLifeNotif") > 0);

        // In variant 2 a lives notification sent 13 hours earlier still blocks the next one as
        // "sent_recently".
        saveFlags(0, Util.getCurrentTimestamp() - 13 * 3600);
        fire(3);
        assertEquals("sent_recently", lastRecord().getString("Order"));
    }

    @Test
    public void variantOneKeepsTheTwelveHourGate() throws Exception {
        Analytics.allocateUserToExperiments("b");
        saveGame(dayOfYearAgo(0), 1, 0, 3);
        Game.get().setupLivesAlarm();
        saveGame(dayOfYearAgo(0), 1, 6, 3);
        // In variant 1 a daily notification sent 11 hours earlier blocks the lives notification,
        // as the twelve-hour gate requires.
        saveFlags(Util.getCurrentTimestamp() - 11 * 3600, 0);
        fire(3);
        assertNull(shownText());
        assertEquals("sent_recently", lastRecord().getString("Order"));
    }

    @Test
    public void comeBackAlarmForNewPlayersSkippedAtHighLevels() throws Exception {
        // For a player at level 2 the come-back alarm is set 120 minutes ahead with showScreen 3;
        // at fire time a level of 7 skips with "level_high", while level 2 shows the come-back
        // text.
        saveGame(dayOfYearAgo(0), 1, 6, 2);
        Game.get().setupComeBackAlarm();
        assertEquals(120, minutesAhead(4));
        assertEquals(3, flags().getInt("showScreen"));

        saveGame(dayOfYearAgo(0), 1, 6, 7);
        fire(4);
        assertNull(shownText());
        assertEquals("level_high", lastRecord().getString("Order"));

        saveGame(dayOfYearAgo(0), 1, 6, 2);
        fire(4);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notif_come_back_full), shownText());
    }
}
