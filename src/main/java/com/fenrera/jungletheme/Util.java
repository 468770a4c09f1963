/*
 * Static helpers that gather device facts (IDs, screen size, OS, country, IP addresses, CPU and
 * data usage), check connectivity with time-based caching, schedule reminder broadcasts, launch
 * contact and share intents, and download files into app-private storage. Most methods read the
 * shared static activity or context, so setActivity or setContext must run first; many methods
 * fall back to an empty string, zero or an early return when it is unset. Downloads go through
 * Volley, write bytes into private files and record each name in the filesStored JSON map, which
 * is mirrored to Cocos2dx local storage under a fixed key. That map exists only after getFileList
 * runs; until then fileExists probes the disk directly. Results for the JS layer go through
 * sendJSCallBack, which queues script evaluation on the GL thread only after initJSComplete has
 * been called.
 */
package com.fenrera.jungletheme;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.crittercism.app.CrashData;
import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismCallback;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.fenrera.junglematch.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper methods for fetching device data
 */
public class Util {
    private static final String LOG_TAG = "JungleTheme";

    /**
     * Negative status codes: isErrorCode accepts exactly these four, and getFailReason maps each
     * of them to a reason string.
     */
    private static final int CHALLENGE_ERROR_NOT_DEFINED = -1;
    private static final int CHALLENGE_ERROR_NO_FBCONNECT = -2;
    private static final int CHALLENGE_ERROR_NO_INVITABLE = -3;
    private static final int CHALLENGE_ERROR_NO_IMAGE = -4;

    /**
     * Shared by almost every method and null until setActivity or setContext runs; UI-bound
     * methods need activity, while the others only need context.
     */
    private static Activity activity = null;
    private static Context context = null;
    /**
     * Seconds timestamp of the last ping launch, which gives ping checks a 30 s window;
     * isPingWorking is package-visible and is returned as it stands by isPingWorking().
     */
    private static long lastPingCheck = 0;
    static boolean isPingWorking = true;
    /**
     * Seconds timestamp of the last real connectivity query; it gives hasNetworkConnectivity a 5 s
     * window.
     */
    private static long lastNetworkCheck = 0;

    private static boolean userIsNetworkConnected = true;
    /**
     * File name to true map of stored private files; it is null until getFileList builds it, and
     * while null, saves skip bookkeeping and fileExists opens the file instead.
     */
    private static JSONObject filesStored = null;
    /**
     * Milliseconds timestamp of the last mirror write, used by updateFileListFile to limit writes
     * to one per 5 s.
     */
    private static long fileListUpdateTime = 0;
    /**
     * While false, sendJSCallBack drops callbacks outright rather than holding them until later.
     */
    private static boolean initJSComplete = false;

    /**
     * Called once JS initialization has completed, enabling JS callbacks
     */
    public static void initJSComplete() {
        initJSComplete = true;
    }

    /**
     * Setting current Activity
     *
     * @param aActivity
     */
    public static void setActivity(Activity aActivity) {
        activity = aActivity;
        // An Activity is a Context, so both fields point at it; a later setContext replaces only
        // context and leaves activity for the UI-bound methods.
        context = aActivity;
    }

    /**
     * Setting current Context
     *
     * @param aContext
     */
    public static void setContext(Context aContext) {
        context = aContext;
    }

    /**
     * Get Device ID of phone
     */
    public static String getDeviceId() {
        if (context == null) {
            Log.i(LOG_TAG, "Context not set in getDeviceId");
            // An empty string here looks the same to callers as a device with no ID, so they can't
            // tell the two cases apart.
            return "";
        }
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Get current version code from package manager
     */
    public static int getVersionCode() {
        if (context == null) {
            Log.i(LOG_TAG, "Context not set in getVersionCode");
            return 0;
        }

        int packageVersionCode = 0;
        try {
            // Any lookup failure is swallowed, so 0 means either no context or a failed lookup.
            packageVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        return packageVersionCode;
    }

    /**
     * Get OS version of client
     */
    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Get Device width
     */
    public static int getDeviceWidth() {
        if (activity == null) {
            Log.i(LOG_TAG, "Activity not set in getDeviceWidth");
            return 0;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        // Fills the metrics from the default display; the value is in pixels and follows the
        // current orientation.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Get Device height
     */
    public static int getDeviceHeight() {
        if (activity == null) {
            Log.i(LOG_TAG, "Activity not set in getDeviceHeight");
            return 0;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Get country from device
     */
    public static String getCountry() {
        String country = "";
        if (activity == null) {
            Log.i(LOG_TAG, "Activity not set in getCountry");
        } else {
            try {
                TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                // Any exception, including an unavailable telephony service, is logged and turned
                // into an empty string.
                country = tm.getSimCountryIso();
            } catch (Exception e) {
                Crashlytics.logException(e);
                country = "";
            }
        }
        return country;
    }

    /**
     * Get device model
     */
    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    /**
     * Get CPU architecture
     */
    public static String getCpuArch() {
        return android.os.Build.CPU_ABI;
    }

    /**
     * Check if the phone has network connectivity
     */
    public static boolean hasNetworkConnectivity() {
        long currentTime = Util.getCurrentTimestamp();
        // Timestamps are whole seconds, so the cached flag is reused for up to 5 s: a check at
        // t=100 serves calls at 101 to 104, and 105 queries again.
        if (currentTime - Util.lastNetworkCheck < 5) {
            return Util.userIsNetworkConnected;
        }

        if (context == null) {
            Log.i(LOG_TAG, "Context not set in hasNetworkConnectivity");
            // The timer is left untouched here, so once a context is set the very next call
            // queries for real.
            return false;
        }

        Util.lastNetworkCheck = currentTime;

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // A non-null active network counts as connected; this says nothing about whether a remote
        // host is reachable.
        android.net.NetworkInfo net = cm.getActiveNetworkInfo();
        if (net == null) {
            Util.userIsNetworkConnected = false;
        } else {
            Util.userIsNetworkConnected = true;
        }

        return Util.userIsNetworkConnected;
    }

    /**
     * Alias of hasNetworkConnectivity that shares its 5 s cache.
     */
    public static boolean isOnline() {
        return Util.hasNetworkConnectivity();
    }

    static public boolean isPingWorking() {
        // When offline the flag drops to false at once and lastPingCheck is not advanced, so a
        // ping can start as soon as connectivity returns, provided 30 s have passed since the last
        // launch.
        if (!Util.hasNetworkConnectivity()) {
            Util.isPingWorking = false;
            return Util.isPingWorking;
        }

        long currentTime = Util.getCurrentTimestamp();
        // At most one ping task starts per 30 s: after a launch at t=1000, calls up to t=1029
        // return the held flag.
        if (currentTime - Util.lastPingCheck < 30) {
            return Util.isPingWorking;
        }
        Util.lastPingCheck = currentTime;

        CheckHostAvailability pingTask = new CheckHostAvailability();
        // Starts the host check for a fixed host name and then returns the field as it stands at
        // that moment, without waiting on the task here.
        pingTask.execute("ping.service.example");
        return Util.isPingWorking;
    }

    /**
     * Check if the app crashed during the previous session
     */
    public static boolean didCrashOnLastLoad() {
        boolean didCrashOnLastLoad = false;
        // Crash details are requested only when the SDK reports a crash in the previous session;
        // they arrive later through the callback, after this method has returned.
        if (Crittercism.didCrashOnLastLoad()) {
            Util.getPreviousSessionCrashData();
            didCrashOnLastLoad = true;
        }
        return didCrashOnLastLoad;
    }

    /**
     * Method to trace crash data
     */
    public static void getPreviousSessionCrashData() {
        Crittercism.getPreviousSessionCrashData(new CrittercismCallback<CrashData>() {
            @Override
            public void onDataReceived(CrashData crashData) {
                String name = crashData.getName();
                String reason = crashData.getReason();
                // Reasons are cut to their first 80 characters, so a 120-character reason is sent
                // as characters 0 to 79, along with the version code as a string.
                if (reason.length() > 80) {
                    reason = reason.substring(0, 80);
                }

                Analytics.crashEvent(name, reason, "" + Util.getVersionCode());
            }
        });
    }

    /**
     * Log message to console with Tag LOG_TAG for the app
     */
    public static void log(String msg) {
        Log.i(LOG_TAG, msg);
    }

    /**
     * Displays short duration toast message on active Activity
     */
    public static void showMessage(final String msg) {
        if (activity == null) {
            Log.i(LOG_TAG, "Activity not set in showMessage");
            return;
        }

        // Toasts must be built on the UI thread, so the work is posted there; this makes
        // showMessage callable from any thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Generates random number between min(inclusive) and max(exclusive)
     */
    public static int getRandomIntInRange(int min, int max) {
        // For min 0 and max 60, Math.random() in [0,1) times 60 truncates to 0 to 59, then 0 is
        // added; when min equals max the result is always min.
        return (int) (Math.random() * (max - min)) + min;
    }

    /**
     * Timestamp in milliseconds
     */
    public static long getCurrentTimestampMs() {
        return System.currentTimeMillis();
    }

    /**
     * Current timestamp
     */
    public static long getCurrentTimestamp() {
        // Integer division truncates to whole seconds; the network and ping caches measure their
        // windows in this unit.
        return getCurrentTimestampMs() / 1000;
    }

    /**
     * Time elapsed since system boot in seconds
     */
    public static int getSystemUpTime() {
        // elapsedRealtime keeps counting during deep sleep, so the result is whole seconds since
        // boot.
        return (int) (SystemClock.elapsedRealtime() / 1000);
    }

    public static boolean isSoundPlayable() {
        try {
            // No null check on activity: the exception from an unset activity is caught below,
            // logged, and the method returns its default true.
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

            switch (am.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    return false;
                case AudioManager.RINGER_MODE_VIBRATE:
                    return false;
                case AudioManager.RINGER_MODE_NORMAL:
                    return true;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // Reached when the ringer mode matches none of the three cases or a call failed; both
        // count as playable.
        return true;
    }

    /**
     * Opens email client and pre-fills details about the device
     */
    public static void contactUs(String userId) {
        if (activity == null) {
            Log.i(LOG_TAG, "Activity not set in contactUs");
            return;
        }

        String appVersion = "0";
        try {
            // Uses the version name rather than the code; the string "0" stays when the lookup
            // fails.
            appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps; the recipient
        // comes from EXTRA_EMAIL instead of the URI.
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " Android " + "v" + appVersion);
        // Body header holds the user id, version, a fixed game id, device ID, OS release, display
        // language, SIM country, a fixed client value and the current connectivity flag; the user
        // types below the separator.
        String sinfo = "UserId: " + userId + ", Version: " + appVersion + ", GameId: " + "7" + "\n";
        sinfo += "DeviceId: " + Util.getDeviceId() + ", " + "OS:" + android.os.Build.VERSION.RELEASE + ", " + "Language:" + Locale.getDefault().getDisplayLanguage() + ", " + "Country:";
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // This telephony lookup has no try block of its own, unlike getCountry, so an exception
        // here propagates out of contactUs.
        sinfo += tm.getSimCountryIso() + ", ";
        sinfo += "Client: " + "0";
        sinfo += ", Internet: " + Util.isOnline() + "\n";
        emailIntent.putExtra(Intent.EXTRA_TEXT, sinfo + "-----------------------\nPlease write below this line\n-----------------------\n");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@studio.example"});

        // A null title gives the system's default chooser title.
        Intent chooserIntent = Intent.createChooser(emailIntent, null);
        activity.startActivity(chooserIntent);
    }

    /**
     * Close the app
     */
    public static void closeApp() {
        try {
            // Re-arms the lives alarm before exit; any failure is only printed, and the process
            // still ends with status 1.
            Game.get().setupLivesAlarm();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.exit(1);
    }

    public static int getDayOfYear() {
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    public static int getYesterdaysDayOfYear() {
        Calendar cal = Calendar.getInstance();
        // Calendar rolls the date back across month and year ends, so on January 1 this returns
        // 365 or 366, the last day of the previous year.
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return cal.get(Calendar.DAY_OF_YEAR);
    }

    public static float readCpuUsage() {
        try {
            // The first line of /proc/stat is the aggregate cpu line: label, then user, nice,
            // system, idle, iowait, irq, softirq and steal ticks, so toks[4] is idle and the other
            // seven are summed as busy.
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();
            String[] toks = load.split(" +");  // Split on one or more spaces
            long idle1 = Long.parseLong(toks[4]);
            long cpu1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3])
                    + Long.parseLong(toks[5]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7])
                    + Long.parseLong(toks[8]);
            Log.i(LOG_TAG, "CPU 1:" + cpu1 + ";" + idle1);

            try {
                // Samples are taken 360 ms apart; an interrupt just shortens the wait.
                Thread.sleep(360);
            } catch (Exception e) {
            }

            reader.seek(0);
            load = reader.readLine();
            reader.close();

            toks = load.split(" +");
            long idle2 = Long.parseLong(toks[4]);
            long cpu2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3])
                    + Long.parseLong(toks[5]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7])
                    + Long.parseLong(toks[8]);
            Log.i(LOG_TAG, "CPU 2:" + cpu2 + ";" + idle2);

            // Busy delta over total delta: cpu1=1000, idle1=3000, cpu2=1030, idle2=3060 gives
            // 30/90 = 0.333; if no ticks elapse between reads, the float division yields NaN.
            return (float) (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Only I/O failures reach this 0.0; a malformed or short line throws a parse or index
        // exception out of the method.
        return 0.0f;
    }


    /**
     * Setup alarm to trigger daily reminder ping for app usage
     */
    public static void setupDailyAlarm() {
        if (context == null) {
            Log.i(LOG_TAG, "Context not set in setupDailyAlarm");
            return;
        }
        Log.i(LOG_TAG, "Setting up daily alarm");

        // An explicit broadcast to AlarmReceiver; the info extra carries a JSON string whose type
        // field (1 here, 2 for the evening alarm) tells the receiver which reminder fired.
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        JSONObject info = new JSONObject();
        try {
            info.put("type", 1);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // pass intent data to alarm
        Bundle intentBundle = new Bundle();
        intentBundle.putString("info", info.toString());
        intent.putExtras(intentBundle);

        // Request code 1 with FLAG_UPDATE_CURRENT reuses any existing PendingIntent for this slot
        // and replaces its extras, so running setup again cancels and reschedules instead of
        // adding a duplicate.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Schedule for 2 PM today at a random minute, or tomorrow if that time has passed
        Calendar current = Calendar.getInstance();
        int currentHour = current.get(Calendar.HOUR_OF_DAY);
        // One random minute from 0 to 59 is drawn and used by both alarms.
        int currentMin = Util.getRandomIntInRange(0, 60);
        Log.i(LOG_TAG, "next alarm minutes:: " + currentMin);
        boolean nextDay = false;
        // Example: at 14:40 with minute 25, 40 >= 25, so the alarm moves to tomorrow at 14:25; at
        // 13:50 it stays at today's 14:25.
        if ((currentHour == 14 && current.get(Calendar.MINUTE) >= currentMin)
                || currentHour > 14) {
            nextDay = true;
        }
        if (nextDay) {
            current.add(Calendar.DAY_OF_MONTH, 1);
        }
        // HOUR, HOUR_OF_DAY and AM_PM all describe 2 PM here; seconds are zeroed, while
        // milliseconds keep their current value.
        current.set(Calendar.HOUR, 2); // 2PM
        current.set(Calendar.HOUR_OF_DAY, 14);
        current.set(Calendar.MINUTE, currentMin);
        current.set(Calendar.SECOND, 0);
        current.set(Calendar.AM_PM, Calendar.PM);

        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pIntent);
        // RTC does not wake the device, and inexact repeating lets the system shift each daily
        // delivery.
        alarmManager.setInexactRepeating(AlarmManager.RTC, current.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pIntent);

        // second alarm
        try {
            info.put("type", 2);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // The same Intent object is reused with type 2; request code 2 makes it a separate
        // PendingIntent, so the first alarm stays scheduled.
        intentBundle.putString("info", info.toString());
        intent.putExtras(intentBundle);

        PendingIntent pIntent2 = PendingIntent.getBroadcast(context, 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // A fresh Calendar keeps this alarm's date from inheriting the day that may have been
        // added for the first alarm.
        current = Calendar.getInstance();
        nextDay = false;
        // Uses the hour read at the start and the shared minute against 19: at 20:10 the alarm
        // moves to tomorrow at 19:mm.
        if ((currentHour == 19 && current.get(Calendar.MINUTE) >= currentMin)
                || currentHour > 19) {
            nextDay = true;
        }

        if (nextDay) {
            current.add(Calendar.DAY_OF_MONTH, 1);
        }
        current.set(Calendar.HOUR, 7); // 7 PM
        current.set(Calendar.HOUR_OF_DAY, 19);
        current.set(Calendar.MINUTE, currentMin);
        current.set(Calendar.SECOND, 0);
        current.set(Calendar.AM_PM, Calendar.PM);

        alarmManager.cancel(pIntent2);
        alarmManager.setInexactRepeating(AlarmManager.RTC, current.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pIntent2);
    }


    /**
     * Setup a one-time alarm that fires after the given number of minutes
     */
    public static void setupAlarmAfter(int afterMin, int type) {
        if (context == null) {
            Log.i(LOG_TAG, "Context not set in setupAlarmAfter");
            return;
        }
        Log.i(LOG_TAG, "Setting up alarm after " + afterMin);

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        JSONObject info = new JSONObject();
        try {
            info.put("type", type);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // pass intent data to alarm
        Bundle intentBundle = new Bundle();
        intentBundle.putString("info", info.toString());
        intent.putExtras(intentBundle);

        // The request code equals type, so each type has one slot that is cancelled and replaced
        // on each call; types 1 and 2 land in the same slots as the daily alarms and so replace
        // them.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, type, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Get current calendar & set time to afterMin minutes from now
        Calendar current = Calendar.getInstance();
        // afterMin of zero or less gives a time at or before now, and AlarmManager delivers an
        // alarm set in the past right away.
        current.add(Calendar.MINUTE, afterMin);

        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pIntent);

        // set schedules a single delivery, unlike the repeating daily alarms.
        alarmManager.set(AlarmManager.RTC, current.getTimeInMillis(), pIntent);
    }

    public static boolean isErrorCode(int status) {
        // Zero, positive codes and unlisted negative codes all return false.
        boolean isError = false;

        switch (status) {
            case CHALLENGE_ERROR_NO_FBCONNECT:
            case CHALLENGE_ERROR_NOT_DEFINED:
            case CHALLENGE_ERROR_NO_IMAGE:
            case CHALLENGE_ERROR_NO_INVITABLE:
                isError = true;
                break;
        }

        return isError;
    }

    public static String getFailReason(int status) {
        // Unknown codes also fall back to this default.
        String reason = "not_defined";

        switch (status) {
            case CHALLENGE_ERROR_NOT_DEFINED:
                reason = "not_defined";
                break;
            case CHALLENGE_ERROR_NO_FBCONNECT:
                reason = "no_fbconnect";
                break;
            case CHALLENGE_ERROR_NO_IMAGE:
                reason = "no_image";
                break;
            case CHALLENGE_ERROR_NO_INVITABLE:
                reason = "no_invitable";
                break;
        }

        return reason;
    }

    public static double getTotalDataUsage() {
        // Counts only bytes received by this app's UID and reports them in KiB: 2048 bytes gives
        // 2.0.
        return TrafficStats.getUidRxBytes(android.os.Process.myUid()) / 1024.0;
    }

    public static String getAdvertiserId() {
        String advId = "";
        try {
            // A blocking Play services call; any exception, such as the one thrown when it is
            // called on the main thread, leaves the empty string.
            advId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) { }

        return advId;
    }

    // Function to create js to call when result of JNI call is ready
    public static void sendJSCallBack(String jsFunction, String msg) {
        Log.d(LOG_TAG + "callback", msg);
        // Builds a call expression such as fn("msg") and hands it to the private overload for
        // GL-thread evaluation.
        Util.sendJSCallBack(Util.getEvalString(jsFunction, msg));
    }

    private static String getEvalString(String command, String msg) {
        // Backslashes are escaped before quotes so the escapes added for quotes are not doubled:
        // a"b\c becomes a\"b\\c, which yields fn("a\"b\\c").
        msg = msg.replace("\\", "\\\\").replace("\"", "\\\"");

        return command + "(\"" + msg + "\")";
    }

    private static void sendJSCallBack(final String msg) {
        // Callbacks sent before initJSComplete are discarded and never replayed.
        if (!initJSComplete) {
            return;
        }
        // Evaluate the callback on the GL thread
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, "JS callback:" + msg);
                Cocos2dxJavascriptJavaBridge.evalString(msg);
            }
        });
    }

    public static String getLocalIpAddress() {
        try {
            // Walks interfaces in enumeration order and returns the first non-loopback address
            // whose raw form is 4 bytes (IPv4), or an empty string when none exists or enumeration
            // fails.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Skip loopback and non-IPv4 addresses
                    if (!inetAddress.isLoopbackAddress() && inetAddress.getAddress().length == 4) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Crashlytics.logException(ex);
        }

        return "";
    }

    public static String getIpAddress() {
        String ipAddress = "";
        try {
            int ip = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();

            // WifiManager reports 0 when there is no Wi-Fi address, so the lookup falls back to
            // scanning interfaces.
            if (ip == 0) {
                ipAddress = Util.getLocalIpAddress();
            } else {
                // The int holds the octets low byte first: 0x0101A8C0 formats as 192.168.1.1.
                ipAddress = String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        return ipAddress;
    }

    public static void openUrl(String url) {
        try {

            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // A null activity or a URL with no handler throws; the exception is printed and
            // nothing opens.
            activity.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String formatShareText(String refText, String gameLink, String refId, String cashAmt) {
        // Replaces every occurrence of each placeholder: "Play %GAME_LINK% code %REF_ID%" with
        // link L and ref 42 becomes "Play L code 42".
        String shareText = refText;
        shareText = shareText.replace("%GAME_LINK%", gameLink);
        shareText = shareText.replace("%REF_ID%", refId);
        shareText = shareText.replace("%CASH_AMT%", cashAmt);
        return shareText;
    }

    public static boolean isCallable(Intent intent, Context context) {
        boolean isCallable = false;
        if (context != null) {
            // MATCH_DEFAULT_ONLY counts only activities that startActivity could launch for this
            // implicit intent, so true means the launch will resolve.
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(
                    intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list != null && list.size() > 0) isCallable = true;
        }
        return isCallable;
    }

    public static void shareOnWhatsapp() {
        if (activity == null) {
            Log.i(LOG_TAG, "Activity not set in shareOnWhatsapp");
            return;
        }

        Track.setContext(activity);
        User.setContext(activity);

        User user = null;
        try {
            // A failure to get the user aborts the share before any counter is tracked.
            user = User.get();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The counter with value 1 is recorded before the install check; the fallback branch
        // records a second counter with value 0.
        Track.trackCounter("free_cash", "invite", "whatsapp", "", "", "", "", "1", "");

        Intent whatsapp = new Intent(Intent.ACTION_SEND);
        // setPackage limits resolution to one app, and isCallable checks that it resolves, so
        // startActivity is not reached when that app is missing.
        whatsapp.setPackage("com.whatsapp");
        whatsapp.setType("text/plain");
        whatsapp.putExtra(Intent.EXTRA_TEXT, Util.formatShareText(activity.getResources().getString(R.string.ref_text), "https://share.example/game/?ref=whatsapp", user.getRefId(), "10"));
        if (isCallable(whatsapp, activity)) {
            activity.startActivity(whatsapp);
        } else {
            Util.showMessage(activity.getResources().getString(R.string.not_installed_whatsapp));
            Track.trackCounter("free_cash", "invite", "whatsapp", "not_installed", "", "", "", "0", "");
        }
    }

    public static void shareOnSms() {
        if (activity == null) {
            Log.i(LOG_TAG, "Activity not set in shareOnSms");
            return;
        }

        Track.setContext(activity);
        User.setContext(activity);

        User user = null;
        try {
            user = User.get();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        Track.trackCounter("free_cash", "invite", "sms", "", "", "", "", "1", "");

        try {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            // ACTION_VIEW on a bare sms: URI opens the messaging app; the text goes into both
            // extras so an app reading either key sees it.
            sendIntent.setData(Uri.parse("sms:"));
            String message = Util.formatShareText(activity.getResources().getString(R.string.ref_text), "https://share.example/game/?ref=sms", user.getRefId(), "10");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            sendIntent.putExtra("sms_body", message);
            activity.startActivity(sendIntent);
        } catch (Exception e) {
            // Any failure to start the SMS app, such as no handler being installed, shows the
            // generic error toast.
            Util.showMessage(activity.getResources().getString(R.string.error_generic));
        }
    }

    public static void shareAnywhere() {
        if (activity == null) {
            Log.i(LOG_TAG, "Activity not set in shareAnywhere");
            return;
        }

        Track.setContext(activity);
        User.setContext(activity);

        User user = null;
        try {
            user = User.get();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            Track.trackCounter("free_cash", "invite", "others", "", "", "", "", "1", "");

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, Util.formatShareText(activity.getResources().getString(R.string.ref_text), "https://share.example/game/?ref=others", user.getRefId(), "10"));
            // The chooser lets the user pick any app that takes plain text; failures show the
            // generic error toast.
            activity.startActivity(Intent.createChooser(intent, "Share with"));
        } catch (Exception e) {
            Util.showMessage(activity.getResources().getString(R.string.error_generic));
        }
    }


    public static boolean fileExists(String file) throws JSONException {
        // Once the map is loaded it is the only source: a file on disk that was never recorded
        // reports false.
        if (filesStored != null) {
            boolean exists = false;
            if (filesStored.has(file)) {
                Boolean fileExists = (Boolean) filesStored.get(file);
                if (fileExists != null) {
                    exists = fileExists.booleanValue();
                }
            }
            return exists;
        }

        try {
            // Without the map, existence is probed by opening the file in private storage; any
            // exception means absent.
            InputStream is = context.openFileInput(file);
            is.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static FileOutputStream getOutputStream(String file) {
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE creates or truncates the file; null is returned when opening fails.
            fos = context.openFileOutput(file, Context.MODE_PRIVATE);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return fos;
    }

    private static void saveFileAs(String targetFileName, byte[] data) {
        // try-with-resources closes the stream; if the stream is null, write throws, and the
        // failure is logged below without recording the file.
        try (FileOutputStream os = getOutputStream(targetFileName)) {
            os.write(data);

            // The name is recorded only after a successful write; the mirror write itself is
            // throttled by updateFileListFile.
            if (filesStored != null) {
                filesStored.put(targetFileName, true);
                updateFileListFile();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e(LOG_TAG, "Failed to save fileName:" + targetFileName);
        }
    }

    public static String[] getFileList() throws JSONException {
        // Rebuilds the map from scratch from the names in private storage, dropping stale entries,
        // and writes the mirror immediately, skipping the 5 s throttle.
        String[] fileList = context.fileList();

        filesStored = new JSONObject();
        for (int i = 0; i < fileList.length; ++i) {
            String file = fileList[i];
            filesStored.put(file, true);
        }

        Cocos2dxLocalStorage.setItem("jm_file_list.json", filesStored.toString());
        return fileList;
    }

    public static String getFilesDirPath() {
        return context.getFilesDir().getAbsolutePath();
    }

    public static boolean deleteFile(String file) {
        if (filesStored != null) {
            // The entry is removed and mirrored before the delete, so the map forgets the file
            // even when the delete then fails.
            filesStored.remove(file);
            Cocos2dxLocalStorage.setItem("jm_file_list.json", filesStored.toString());
        }

        return context.deleteFile(file);
    }

    /**
     * Caps how many missing files one downloadImages call starts.
     */
    static int maxAtOneTime = 20;
    /**
     * downloadImages returns early whenever this flag is true.
     */
    static boolean downloadImageInProgress = false;
    /**
     * Milliseconds timestamp of the last downloadImages pass, used for its 30 s throttle.
     */
    static long lastDownloadTime = 0;

    public static void downloadImages(String lurl) {
        if (!Util.isPingWorking()) {
            return;
        }

        // The list is read from local storage under the key lurl, in the form
        // url,fileName;url,fileName.
        String imageList = Cocos2dxLocalStorage.getItem(lurl);

        if (downloadImageInProgress) {
            Util.log("Download already in progress");
            return;
        }

        long currentTime = Util.getCurrentTimestampMs();
        // The timestamp is taken before any file is checked, so even a pass that finds everything
        // present blocks the next 30 s.
        if (currentTime - lastDownloadTime < 1000 * 30) {
            Util.log("Last download was less than 30 seconds ago");
            return;
        }

        lastDownloadTime = currentTime;
        Log.d(LOG_TAG, "download image started " + imageList);
        String[] listOfImages = imageList.split(";");
        int downloadCount = 0;

        // Each entry is "url,fileName"
        for (int i = 0; i < listOfImages.length && downloadCount < maxAtOneTime; ++i) {
            // An entry with no comma throws an index exception, which the catch below reports
            // before the loop moves on; only files that are missing count toward the cap of 20.
            String[] imageInfo = listOfImages[i].split(",");

            try {
                if (!Util.fileExists(imageInfo[1])) {
                    downloadCount += 1;
                    // An empty fileType keeps the URL unchanged and saves the bytes raw; the empty
                    // callback means JS is not notified.
                    Util.downloadFile(imageInfo[1], imageInfo[0], "", "", "");
                    Log.d(LOG_TAG, "Downloading " + i + "th image :: " + imageInfo[1]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void downloadFile(final String targetFileName, final String url, String fileType, final String callback, final String callbackMsg) {
        // fileType is appended to the URL and selects post-processing: with ".gz", url a.json
        // requests a.json.gz and writes the decompressed bytes to targetFileName.
        final String postProcessing = fileType;

        VolleyFileRequest volleyRequest = new VolleyFileRequest(url + postProcessing, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                Log.i(LOG_TAG, "Response success for byte resp:" + targetFileName + "in " + getFilesDirPath());

                if (postProcessing.equals(".gz")) {
                    try {
                        // writeToStream closes both streams, whether the copy succeeds or fails.
                        boolean written = Util.writeToStream(new GZIPInputStream(new ByteArrayInputStream(response)), Util.getOutputStream(targetFileName));

                        // The name is recorded only when the full decompressed copy was written.
                        if (written && filesStored != null) {
                            filesStored.put(targetFileName, true);
                            updateFileListFile();
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                } else {
                    Util.saveFileAs(targetFileName, response);
                }

                // An empty callback name disables notification; otherwise JS is called after the
                // save attempt, whether or not writing succeeded.
                if (!callback.equals("")) {
                    Util.sendJSCallBack(callback, callbackMsg);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failed requests are only printed: no file is recorded and no JS callback runs.
                error.printStackTrace();
            }
        }, null);

        Log.i(LOG_TAG, "Volley request: " + targetFileName);
        // Each download creates a new request queue bound to the application context.
        Volley.newRequestQueue(activity.getApplicationContext(), new HurlStack()).add(volleyRequest);
    }

    public static void updateFileListFile() {
        // Mirror writes are limited to one per 5 s: after a write at t=0 ms, a call at 3000 is
        // skipped and one at 6000 writes, so the mirror can lag the map until a later call;
        // filesStored must be non-null here.
        if (Util.getCurrentTimestampMs() - fileListUpdateTime > 5000) {
            Cocos2dxLocalStorage.setItem("jm_file_list.json", filesStored.toString());
            fileListUpdateTime = Util.getCurrentTimestampMs();
        }
    }

    /**
     * Reads to end of stream in 30 KiB chunks; on an error it returns the bytes read so far, and
     * the stream is left open.
     */
    private static byte[] getByteArrayFromInputStream(InputStream in) {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024 * 30;
        byte[] buffer = new byte[bufferSize];

        try {
            int len = 0;
            while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            byteBuffer.flush();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        return byteBuffer.toByteArray();
    }

    /**
     * Both streams are always closed here, on success and on failure, so callers must not reuse
     * them. Returns false when reading or writing failed.
     */
    public static boolean writeToStream(InputStream in, OutputStream os) {
        int bufferSize = 1024 * 30;
        byte[] buffer = new byte[bufferSize];
        int len = 0;
        boolean written = false;
        try {
            while ((len = in.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            // Set only after end of input is reached, so a partial copy returns false.
            written = true;
        } catch (Exception e) {
            Crashlytics.logException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Crashlytics.logException(e);
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Crashlytics.logException(e);
                }
            }
        }
        return written;
    }

    public static void logFreeMemory() {
        try {
            // freeMemory is the free space inside the heap the VM has already allocated, not
            // device memory; 5242880 bytes logs as 5.0 MiB.
            double freeMem = Runtime.getRuntime().freeMemory() / (1024.0 * 1024.0);
            Log.d(LOG_TAG, "Free memory: " + freeMem);
            Analytics.sendBreadcrumb("Free memory: " + freeMem);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
