package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenrera.jungletheme.Util;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): AppActivity launched under Robolectric, the Android host here, with the
 * game-server stand-in running and the app's log on the console. It is no test: surefire runs it
 * only when asked for by name (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        GameServer tracking = new GameServer(GameServer.TRACKING_PORT);
        tracking.start();
        Robolectric.buildActivity(AppActivity.class).setup();
        Util.initJSComplete();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        tracking.stop();
    }
}
