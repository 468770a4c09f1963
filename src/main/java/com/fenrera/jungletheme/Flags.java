/*
 * Keeps notification times, reward flags and a few diagnostic values as a singleton, stored as
 * JSON in Cocos2dx local storage under "jm_native_flags.json". get() needs setContext first and
 * reloads from storage on every call, so any in-memory change not yet saved is replaced by the
 * stored values. Setters change memory only. save(caller) writes the fields, stamps lastWrite and
 * records the caller in wInfo.
 */
package com.fenrera.jungletheme;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class Flags {
    /**
     * get() refuses to run while this is null.
     */
    private static Context context = null;
    private static Flags flags = null;

    public void setTryReferrer(String tryReferrer) {
        this.tryReferrer = tryReferrer;
    }

    /**
     * Timestamps kept as longs; lastWrite comes from Util.getCurrentTimestampMs during save.
     */
    private long lastDailyNotif = 0;
    private long lastLifeNotif = 0;
    private long lastSenderNotif = 0;
    private long lastWrite = 0; //Read-only
    private long lastProcessing = 0; //Read-only

    public long getLastLifeNotif() {
        return lastLifeNotif;
    }

    public void setLastLifeNotif(long lastLifeNotif) {
        this.lastLifeNotif = lastLifeNotif;
    }

    private int showScreen = -1;
    private boolean freePass = false;
    private int freeDiamonds = 0, freePowerUp = 0;
    private String tryReferrer = "";
    private int lastCpuUsage = 0;
    private String wInfo = null; //Read-only. Shows what changed last flag.
    /**
     * Kept in memory only; load and save both skip it.
     */
    private boolean friendsFetched = false;

    private Flags() {
    }

    /**
     * Throws a plain Exception until setContext is called. The load result is ignored, so on a
     * first run the defaults are returned.
     */
    public static Flags get() throws Exception {
        if (context == null)
            throw new Exception("Flags context must be initialized before asking for flags object.");
        if (flags == null)
            flags = new Flags();
        flags.load();
        return flags;
    }

    public static void setContext(Context context) {
        Flags.context = context;
    }

    /**
     * Fields are assigned one by one in the order below. A missing key or invalid contents stops
     * at that point and returns false. For example, without "tryReferrer" the first nine fields
     * load, while tryReferrer, lastCpuUsage and wInfo keep their earlier values.
     */
    public boolean load() {
        boolean success = false;
        String contents = "";
        try {
            contents = Cocos2dxLocalStorage.getItem("jm_native_flags.json");
            Log.i("JungleTheme", contents);
            JSONObject json = new JSONObject(contents);
            lastDailyNotif = json.getLong("lastDailyNotif");
            lastLifeNotif = json.getLong("lastLifeNotif");
            lastSenderNotif = json.getLong("lastSenderNotif");
            showScreen = json.getInt("showScreen");
            freePass = json.getBoolean("freePass");
            freeDiamonds = json.getInt("freeDiamonds");
            freePowerUp = json.getInt("freePowerUp");
            lastProcessing = json.getLong("lastProcessing");
            lastWrite = json.getLong("lastWrite");
            tryReferrer = json.getString("tryReferrer");
            lastCpuUsage = json.getInt("lastCpuUsage");
            wInfo = json.getString("wInfo");
            success = true;
            Log.i("JungleTheme", "Last daily notif loaded as:" + lastDailyNotif);
        } catch (Exception e) {
            Log.e("JungleTheme", "No data for flags yet." + contents);
        }
        return success;
    }

    /**
     * Writes every stored field, puts caller into wInfo and reports the write to Track. Returns
     * false if any step throws, in which case storage may be left unchanged.
     */
    public boolean save(String caller) {
        JSONObject json = new JSONObject();
        boolean success = false;
        try {
            json.put("lastDailyNotif", getLastDailyNotif());
            json.put("lastLifeNotif", getLastLifeNotif());
            json.put("lastSenderNotif", getLastSenderNotif());
            json.put("showScreen", getShowScreen());
            json.put("freePass", freePass);
            json.put("freePowerUp", freePowerUp);
            json.put("freeDiamonds", freeDiamonds);
            json.put("lastProcessing", lastProcessing);
            json.put("tryReferrer", tryReferrer);
            json.put("lastCpuUsage", lastCpuUsage);
            json.put("wInfo", caller);
            // lastWrite changes in memory before the write, even if a later step fails.
            lastWrite = Util.getCurrentTimestampMs();
            json.put("lastWrite", lastWrite);
            Track.trackCounter("debug", "nf", "write", caller, "", "", "", "", "");
            Cocos2dxLocalStorage.setItem("jm_native_flags.json", json.toString());
            Log.i("JungleTheme", "Saved flags as:" + json.toString() + "; by: " + caller);
            success = true;
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.i("JungleTheme", "Exception when saving flags");
        }
        return success;
    }

    public long getLastDailyNotif() {
        return lastDailyNotif;
    }

    public void setLastDailyNotif(long lastDailyNotif) {
        this.lastDailyNotif = lastDailyNotif;
    }

    public long getLastSenderNotif() {
        return lastSenderNotif;
    }

    public void setLastSenderNotif(long lastSenderNotif) {
        this.lastSenderNotif = lastSenderNotif;
    }

    public int getShowScreen() {
        return showScreen;
    }

    public void setShowScreen(int showScreen) {
        Log.i("JungleTheme", "showScreen  = " + showScreen);
        this.showScreen = showScreen;
    }

    public void setFreePass() {
        this.freePass = true;
    }

    public void setFreeDiamonds(int diamonds) {
        this.freeDiamonds = diamonds;
    }

    public void setFreePowerUp(int powerUps) {
        this.freePowerUp = powerUps;
    }

    public void updateCpuUsage() {
        // Reloads first so that, when stored data loads, the save below writes back the stored
        // flags with only lastCpuUsage and the write stamps changed.
        this.load();
        float cpuUsage = Util.readCpuUsage();
        // Scales and rounds the reading; for example, 0.237 becomes 23.7 and then 24.
        int cpuUsageInt = Math.round(cpuUsage * 100);
        lastCpuUsage = cpuUsageInt;
        Log.i("JungleTheme", "Got CPU usage as:" + cpuUsage + ";" + lastCpuUsage);
        this.save("flags");
    }

    public void setFriendsFetched(boolean friendsFetched) {
        this.friendsFetched = friendsFetched;
    }
}
