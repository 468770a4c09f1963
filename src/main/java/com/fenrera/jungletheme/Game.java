/*
 * Holds the player's coins, login streak, lives and puzzle progress, reloading them from the
 * jm.json entry in Cocos2dx local storage on every get call. setContext must run first, or get
 * throws. Lives refill with time: pending refills are computed from lifeTimerStart and the refill
 * interval whenever they are asked for, and are not written back. The two alarm methods reload the
 * state and schedule reminders through Util; the comeback alarm and the experiment-timed lives
 * alarm also set screen 3 in Flags.
 */
package com.fenrera.jungletheme;

import android.content.Context;
import android.util.Log;

import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class Game {
    private static Context context = null;

    private static Game game = null;

    private int cash = 0;
    private int lastLogin = 0;
    private int consecutiveLogins = 0;

    private int lifeAt = 0;
    /**
     * Defaults used when nothing is stored: 6 of 6 lives, refilling one every 30 minutes.
     */
    private int lives = 6;
    private int lifeTimerStart = 0;
    private int lifeRefillInterval = 30;
    private int maxLives = 6;

    private int maxPuzViewed = 0;

    private Flags flags = null;

    private Game(){
    }

    public static Game get() throws Exception{
        if(context == null){
            throw new Exception("Game context must be initialized before asking for game object.");
        }

        if(game == null){
            game = new Game();
        }
        game.load();


        return game;
    }

    public static void setContext(Context ctx){
        context = ctx;
    }

    private boolean load(){
        boolean ret = true;
        try {
            // Keys are read in order, so a missing key leaves the earlier fields with stored
            // values and the later ones unchanged; flags is assigned only when every key reads.
            String jsonStr =  Cocos2dxLocalStorage.getItem("jm.json");
            JSONObject json = new JSONObject(jsonStr);

            cash = json.getInt("cash");
            lastLogin = json.getInt("lastLogin");
            consecutiveLogins = json.getInt("consecutiveLogins");

            lifeAt = json.getInt("lifeAt");
            lives = json.getInt("lives");

            lifeTimerStart = json.getInt("lifeTimerStart");
            lifeRefillInterval = json.getInt("lifeRefillInterval");
            maxLives = json.getInt("maxLives");

            maxPuzViewed = json.getInt("maxPuzViewed");
            Flags.setContext(context);
            flags = Flags.get();
        }
        catch(Exception e){
            ret = false;
            Log.i("JungleTheme","No data for game yet.");
        }
        return ret;
    }

    public int getCash(){
        return cash;
    }

    public int getLastLogin(){
        return lastLogin;
    }

    public int getConsecutiveLogins(){
        return consecutiveLogins;
    }

    private int livesToBeGranted(){
        if(lives >= maxLives){
            return 0;
        }

        // Timestamps are in seconds, so this is minutes since the life timer started; zero or
        // negative is logged and grants nothing.
        double timeElapsed = (Util.getCurrentTimestamp() - lifeTimerStart)/60.0;

        if(timeElapsed > 0){

            // The comparison is strict, so exactly one interval elapsed grants nothing yet.
            if(timeElapsed > lifeRefillInterval){
                // With 2 of 6 lives and a 30-minute interval, 95 minutes gives 3 lives; 200
                // minutes gives 6, capped to the 4 that fill the bar.
                int toBeGranted = (int)(timeElapsed/lifeRefillInterval);
                if(lives + toBeGranted > maxLives){
                    toBeGranted = maxLives - lives;
                }
                return toBeGranted;
            }
            else{
                return 0;
            }

        }
        else {
            Log.e("JungleTheme", "min since last award -ve:" + timeElapsed);
            return 0;
        }
    }

    public boolean areLivesFull(){
        // Pending refills count without being applied, so lives can read as full before the stored
        // count changes.
        return (lives == maxLives || (livesToBeGranted()) + lives >= maxLives);
    }

    public boolean areLivesAvailable(){
        return (lives > 0 || livesToBeGranted() > 0);
    }

    public boolean isAnyPowerUpUnlocked() {
        // Only the threshold at index 1 is compared with the furthest puzzle viewed; index 0 is
        // consulted neither here nor in getPowerUpToGrant.
        if(Constants.powerUpUnlocks[1] <= this.maxPuzViewed) {
            return true;
        }
        return false;
    }

    public int getPowerUpToGrant() {
        int lastIndex = 0;
        // lastIndex ends at the last threshold in the unbroken run from index 1 that maxPuzViewed
        // reaches, or stays 0 when none is reached.
        for(int i = 1; i < Constants.powerUpUnlocks.length; ++i) {
            if(Constants.powerUpUnlocks[i] <= this.maxPuzViewed) {
                lastIndex = i;
            }
            else {
                break;
            }
        }

        return Util.getRandomIntInRange(1, lastIndex + 1);
    }
    public int getMaxPuzViewed() {
        return this.maxPuzViewed;
    }


    public void setupComeBackAlarm(){
        game.load();
        int today = Util.getDayOfYear();
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int maxPuzViewed = game.getMaxPuzViewed();

        // Needs a login today (lastLogin is compared with the day of the year), fewer than 5
        // puzzles viewed, and an hour no later than 20, so 20:59 still qualifies.
        if(today == this.lastLogin && maxPuzViewed < 5 && hour <= 20){
            Log.i("JungleTheme","Setting comeback alarm: Last login:" +lastLogin + ";"+today+";"+this.maxPuzViewed+";"+hour);

            int minutes = 120;

            Util.setupAlarmAfter(minutes,4);
            flags.setShowScreen(3);
            flags.save("come_back");
        }
        else{
            Log.i("JungleTheme","Not Setting comeback alarm: " +
                    "Last login:" +lastLogin + ";"+today+";"+this.maxPuzViewed+";"+hour);

        }
    }

    public void setupLivesAlarm(){
        game.load();
        try {
            Experiment exp = Experiment.get();
            exp.setExperimentName("life_full");

            String chosenVariant = exp.getChosenVariant();

            // A variant that isn't a number throws in parseInt and ends in the catch with no alarm
            // set.
            if (chosenVariant != null && Integer.parseInt(chosenVariant) == 2 && maxLives > lives) {
                Calendar calendar = Calendar.getInstance();
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                // Minutes until lives are full, with hours truncated: 2 of 6 lives at 30 minutes
                // each is 120 minutes, 2 hours ahead, so at 10:00 the alarm fires in 120 minutes
                // and at 21:00 the sum 23 moves it to 07:15.
                int minutes = lifeRefillInterval*(maxLives-lives);
                int hoursAhead = (minutes / 60); // for setting the date go ahead by hours
                if ((hoursAhead + hour) < 22 && (hoursAhead + hour) >= 7) {
                    Log.i("JungleTheme", "setting up lives alarm for variant 2");
                    Util.setupAlarmAfter(lifeRefillInterval*(maxLives-lives),3);
                }
                else {
                    calendar.set(Calendar.AM_PM,Calendar.AM);
                    calendar.set(Calendar.HOUR,7);
                    calendar.set(Calendar.HOUR_OF_DAY,7);
                    calendar.set(Calendar.MINUTE, 15);
                    calendar.set(Calendar.SECOND, 0);

                    if(hour + hoursAhead >= 22) {
                        // A refill due from 22:00 on moves to tomorrow's 07:15; one due before
                        // 07:00 keeps today's.
                        calendar.add(Calendar.DATE,1);
                    }
                    // Seconds from now until 07:15, turned into whole minutes for the alarm.
                    long flush = calendar.getTimeInMillis()/1000 - Util.getCurrentTimestamp();
                    Util.setupAlarmAfter((int) flush/60, 3);
                }
                flags.setShowScreen(3);
                flags.save("alarm");
            }
            else {
                // Outside variant 2 an alarm is set only when no lives are left, timed for a
                // refill of all maxLives.
                if(lives == 0) {
                    Log.i("JungleTheme", "setting up lives alarm");
                    Log.i("JungleTheme", lifeRefillInterval*maxLives + "refresh interval");
                    Util.setupAlarmAfter(lifeRefillInterval*maxLives,3);
                }
                else {
                    Log.i("JungleTheme", "not setting lives alarm");
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }


    }


}
