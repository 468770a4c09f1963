/*
 * Checks the device-facing Util helpers under Robolectric: version and screen info, the advertiser
 * id, CPU usage, ringer state, the ping and connectivity checks, and the share, URL, contact and
 * toast actions. Each test starts the activity and stores a user with refId ref-7, which the share
 * texts must contain. Started intents are taken from the activity's shadow one at a time, so each
 * launching call is paired with exactly one started() read.
 */
package com.fenrera.jungletheme;

import static com.fenrera.jungletheme.TestSupport.flags;
import static com.fenrera.jungletheme.TestSupport.lastRecord;
import static com.fenrera.jungletheme.TestSupport.saveFlags;
import static com.fenrera.jungletheme.TestSupport.saveUser;
import static com.fenrera.jungletheme.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.fenrera.junglematch.R;

import java.util.concurrent.Executors;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilDeviceTest {
    private AppActivity activity;

    @Before
    public void startApp() throws Exception {
        activity = TestSupport.start();
        saveUser("ref-7", "");
    }

    /**
     * Takes the next intent the activity started off the shadow's list, or null when none is left.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void deviceInfoIsRead() throws Exception {
        assertEquals(1, Util.getVersionCode());
        assertEquals(android.os.Build.VERSION.RELEASE, Util.getOsVersion());
        assertTrue(Util.getDeviceWidth() > 0 && Util.getDeviceHeight() > 0);
        // Under the test environment the country comes back empty.
        assertEquals("", Util.getCountry());

        // Called on the main thread the advertiser id is empty. Off it, a non-empty id is
        // returned, and a second thread gets the same id.
        assertEquals("", Util.getAdvertiserId());
        String id = Executors.newSingleThreadExecutor().submit(Util::getAdvertiserId).get();
        assertFalse(id.isEmpty());
        assertEquals(id, Executors.newSingleThreadExecutor().submit(Util::getAdvertiserId).get());

        // The flags are saved first so that updateCpuUsage writes lastCpuUsage into a known file;
        // the value must be a percentage from 0 to 100.
        saveFlags(0, 0);
        Flags.get().updateCpuUsage();
        int cpu = flags().getInt("lastCpuUsage");
        assertTrue(cpu >= 0 && cpu <= 100);

        assertTrue(Util.isSoundPlayable());
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertFalse(Util.isSoundPlayable());
    }

    @Test
    public void pingReachesTheHostAndConnectivityIsCachedFiveSeconds() throws Exception {
        // The flag is reset first, so the waitFor below proves that this call set it.
        Util.isPingWorking = false;
        Util.isPingWorking();
        waitFor(() -> Util.isPingWorking);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(Util.hasNetworkConnectivity());
        // With no active network the answer stays true while the cached result is under five
        // seconds old; after 5.1 seconds both checks read false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(Util.hasNetworkConnectivity());
        Thread.sleep(5100);
        assertFalse(Util.hasNetworkConnectivity());
        assertFalse(Util.isPingWorking());
    }

    @Test
    public void sharingStartsTheRightIntentsWithTheRefText() throws Exception {
        // Before any handler for the share is registered, the call shows the not-installed toast
        // and tracks Order not_installed.
        Util.shareOnWhatsapp();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.not_installed_whatsapp), ShadowToast.getTextOfLatestToast());
        assertEquals("not_installed", lastRecord().getString("Order"));

        ResolveInfo whatsapp = new ResolveInfo();
        whatsapp.activityInfo = new ActivityInfo();
        whatsapp.activityInfo.packageName = "com.whatsapp";
        whatsapp.activityInfo.name = "com.whatsapp.ContactPicker";
        // Registers a resolver for a plain-text ACTION_SEND to that package; after this the same
        // share call starts an intent to it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setPackage("com.whatsapp").setType("text/plain"), whatsapp);
        Util.shareOnWhatsapp();
        Intent shared = started();
        assertEquals("com.whatsapp", shared.getPackage());
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        // The text must carry the refId and this channel's ref tag, with every % placeholder
        // filled in.
        assertTrue(text.contains("ref-7") && text.contains("ref=whatsapp") && !text.contains("%"));

        Util.shareOnSms();
        assertTrue(started().getStringExtra("sms_body").contains("ref=sms"));
        // The general share is wrapped in a chooser, and the inner intent's text carries
        // ref=others.
        Util.shareAnywhere();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("ref=others"));

        Util.openUrl("https://share.example/game");
        assertEquals("https://share.example/game", started().getDataString());

        Util.contactUs("u-1");
        // Contact also goes through a chooser; its inner intent is a mailto: whose body starts
        // with the user id and version 1.0.
        Intent email = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", email.getDataString());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("UserId: u-1, Version: 1.0"));

        // The toast is posted to the main looper, so it shows only after the looper idles.
        Util.showMessage("Saved!");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
        assertNotEquals(0, ShadowToast.shownToastCount());
    }
}
