/*
 * Drives InstallReceiver with install-referrer intents and checks the tracking record it queues
 * and the referral code it later stores in the native flags. Before each test the activity starts,
 * the flags are saved with zero notification times and the tracking queue is emptied, so
 * lastRecord and index 1 of the queue refer to records made within the test. Delayed work is
 * reached by idling the Robolectric main looper for a set span of time.
 */
package com.fenrera.jungletheme;

import static com.fenrera.jungletheme.TestSupport.flags;
import static com.fenrera.jungletheme.TestSupport.lastRecord;
import static com.fenrera.jungletheme.TestSupport.saveFlags;
import static com.fenrera.jungletheme.TestSupport.saveUser;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {
    /**
     * Holds five utm parameters; the tests expect source, medium, content and campaign to come out
     * as Phylum, Class, Family and Genus of the record.
     */
    private static final String REFERRER = "utm_source=news&utm_medium=mail&utm_term=ref&utm_content=CODE42&utm_campaign=x";
    private Context context;

    @Before
    public void startApp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupport.start();
        saveFlags(0, 0);
        // Emptying the queue after start keeps records queued earlier from shifting the indexes
        // the tests read.
        Track.get().getTrackingData().clear();
    }

    /**
     * A null referrer sends the intent with no referrer extra at all, which is not the same as an
     * empty string.
     */
    private void receive(String referrer) {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        if (referrer != null) {
            intent.putExtra("referrer", referrer);
        }
        new InstallReceiver().onReceive(context, intent);
    }

    private static void assertCounted(String type, String source, String content) throws Exception {
        JSONObject record = lastRecord();
        assertEquals(type, record.getString("Kingdom"));
        assertEquals(source, record.getString("Phylum"));
        assertEquals(content, record.getString("Family"));
    }

    @Test
    public void referralCodeIsStoredForAReturningPlayer() throws Exception {
        saveUser("ref-7", "");
        // Percent-encodes the separators, so the receiver is expected to decode the referrer
        // before splitting it; with a stored refId the record type is react rather than install.
        receive(REFERRER.replace("=", "%3D").replace("&", "%26"));
        assertCounted("react", "news", "CODE42");
        assertEquals("mail", lastRecord().getString("Class"));
        assertEquals("x", lastRecord().getString("Genus"));

        // Eleven seconds of looper time runs the delayed step, after which the code is saved as
        // tryReferrer and a second record with Class validating is queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("CODE42", flags().getString("tryReferrer"));
        assertEquals("validating", Track.get().getTrackingData().get(1).getJSONObject(Track.DATA).getString("Class"));
    }

    @Test
    public void newPlayersCodeIsCountedMissingWithoutRefId() throws Exception {
        saveUser("", "");
        receive(REFERRER);
        assertCounted("install", "news", "CODE42");

        // Without a refId, even 31 seconds later the code is not kept and the follow-up record
        // reads missing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("missing", Track.get().getTrackingData().get(1).getJSONObject(Track.DATA).getString("Class"));
        assertEquals("", flags().getString("tryReferrer"));
    }

    @Test
    public void noReferrerCountsUnknownSource() throws Exception {
        new InstallReceiver().onReceive(context, new Intent("com.android.vending.INSTALL_REFERRER"));
        assertCounted("install", "unknown", "");

        // An intent carrying only an unrelated extra counts the same as one with no extras.
        new InstallReceiver().onReceive(context, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("other", "x"));
        assertCounted("install", "unknown", "");
    }
}
