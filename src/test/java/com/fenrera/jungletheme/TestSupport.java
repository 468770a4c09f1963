package com.fenrera.jungletheme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import gameserver.GameServer;

import java.io.IOException;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * What the tests share: starting the app as Android does, a local clock set to a given hour, the
 * game state the scripts would have stored, and what the engine and tracking saw.
 */
public class TestSupport {

    public static AppActivity start() {
        return start(new Intent());
    }

    public static AppActivity start(Intent intent) {
        return Robolectric.buildActivity(AppActivity.class, intent).setup().get();
    }

    /**
     * Picks a time zone in which the local time now is hour:current minutes, so a test runs the
     * same at any hour of the real day.
     */
    public static void atHour(int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int offsetHours = hour - utc.get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone(offsetHours * 3600 * 1000, "Test" + offsetHours));
    }

    /**
     * The day of the year a number of days ago, as Game stores lastLogin.
     */
    public static int dayOfYearAgo(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -days);
        return cal.get(Calendar.DAY_OF_YEAR);
    }

    public static void saveGame(int lastLogin, int consecutiveLogins, int lives, int maxPuzViewed) throws Exception {
        JSONObject game = new JSONObject();
        game.put("cash", 100);
        game.put("lastLogin", lastLogin);
        game.put("consecutiveLogins", consecutiveLogins);
        game.put("lifeAt", 0);
        game.put("lives", lives);
        game.put("lifeTimerStart", Util.getCurrentTimestamp());
        game.put("lifeRefillInterval", 30);
        game.put("maxLives", 6);
        game.put("maxPuzViewed", maxPuzViewed);
        Cocos2dxLocalStorage.setItem("jm.json", game.toString());
    }

    public static void saveUser(String refId, String fbid) throws Exception {
        JSONObject user = new JSONObject();
        for (String key : new String[]{"email", "gender", "curDevice", "deviceHash", "infoHash", "created"}) {
            user.put(key, "");
        }
        user.put("refId", refId);
        user.put("name", "Player " + refId);
        user.put("fbid", fbid);
        Cocos2dxLocalStorage.setItem("jm_user.json", user.toString());
    }

    public static void saveFlags(long lastDailyNotif, long lastLifeNotif) throws Exception {
        JSONObject flags = new JSONObject();
        for (String key : new String[]{"lastSenderNotif", "freeDiamonds", "freePowerUp", "lastProcessing", "lastWrite", "lastCpuUsage"}) {
            flags.put(key, 0);
        }
        flags.put("lastDailyNotif", lastDailyNotif);
        flags.put("lastLifeNotif", lastLifeNotif);
        flags.put("showScreen", -1);
        flags.put("freePass", false);
        flags.put("tryReferrer", "");
        flags.put("wInfo", "test");
        Cocos2dxLocalStorage.setItem("jm_native_flags.json", flags.toString());
    }

    /**
     * The alarm set with the given request code, or null.
     */
    public static ShadowAlarmManager.ScheduledAlarm alarm(int requestCode) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Delivers the intent of the alarm set with the given request code, as AlarmManager does.
     */
    public static void fire(int requestCode) {
        new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), shadowOf(alarm(requestCode).operation).getSavedIntent());
    }

    public static Notification shown() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getNotification(10007);
    }

    public static String shownText() {
        return shown() == null ? null : shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    public static JSONObject flags() throws Exception {
        return new JSONObject(Cocos2dxLocalStorage.getItem("jm_native_flags.json"));
    }

    /**
     * The payload of the newest queued tracking record.
     */
    public static JSONObject lastRecord() throws Exception {
        List<JSONObject> queue = Track.get().getTrackingData();
        return queue.get(queue.size() - 1).getJSONObject(Track.DATA);
    }

    public static List<String> scripts() {
        List<String> scripts = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JSB")) {
            scripts.add(item.msg);
        }
        return scripts;
    }

    /**
     * The JSON that the newest script call to the given function carries, or null.
     */
    public static JSONObject lastCallback(String function) throws Exception {
        List<String> scripts = scripts();
        for (int i = scripts.size() - 1; i >= 0; i--) {
            String script = scripts.get(i);
            if (script.startsWith(function + "(\"")) {
                String arg = script.substring(function.length() + 2, script.length() - 2);
                return new JSONObject(arg.replace("\\\"", "\"").replace("\\\\", "\\"));
            }
        }
        return null;
    }

    /**
     * Starts the game-server stand-in on a port and waits until it accepts connections.
     */
    public static GameServer startServer(int port) throws Exception {
        GameServer server = new GameServer(port);
        server.start();
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("localhost", port)) {
                return server;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("game server did not start on " + port);
    }

    /**
     * A web server on this machine (port 8089, where the stand-in graph's pictures are) serving
     * the given paths, 404 for others; each path asked for is added to hits.
     */
    public static HttpServer serve(Map<String, byte[]> files, List<String> hits) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.add(path);
            byte[] body = files.get(path);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Gives the other threads half a second, then runs what they posted to the main looper.
     */
    public static void settle() throws InterruptedException {
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, as Android would between events, until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
