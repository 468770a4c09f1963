/*
 * Handles a scheduled alarm broadcast by deciding whether to post one local game notification, and
 * which one, then recording the outcome for tracking and analytics. onReceive first starts crash
 * reporting and the Cocos local storage, then initialises the shared singletons from the received
 * context. It reads an integer "type" from the JSON in the "info" extra and drops the alarm
 * between 23:00 and 07:00. Otherwise type 3 goes to the lives-full path, type 4 to the come-back
 * path, and any other value to the daily path, which picks its content from the login streak or
 * the number of lapsed days. Each path that posts a notification goes through sendNotif, which
 * stamps the send time in flags; the next alarm's gates read that stamp. After the handlers,
 * exitApp schedules a process exit one minute later unless setAppLive has marked the app as
 * running.
 */
package com.fenrera.jungletheme;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.fenrera.junglematch.R;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

/**
 * A new instance handles each broadcast. Its instance fields are filled by onReceive before any
 * handler runs, so the handlers depend on onReceive having finished its init block.
 */
public class AlarmReceiver extends BroadcastReceiver {
  /**
   * These labels appear only in log lines; the tracking and analytics calls use their own
   * lowercase reason strings.
   */
  public enum ERRORS {
    SENT_RECENTLY, C_0, C_NO_MATCH, C_SENT_RECENTLY, L_0, L_NO_MATCH,
    L_SENT_RECENTLY, NO_LIVES, DB_GRANTED, PU_DIFFERENT, EARLY_OR_LATE
  }

  /**
   * Set from Game.get() in onReceive; handlers read login and puzzle state from it without a null
   * check, which relies on init having succeeded.
   */
  private Game game = null;
  /**
   * Holds the notification timestamps the send gates read, and receives the rewards and the screen
   * choice a notification carries.
   */
  private Flags flags = null;
  private Track track = null;
  /**
   * Static, so every receiver instance in the process shares it; exitApp checks it both when
   * scheduling and when the timer fires.
   */
  private static boolean appLive = false;
  /**
   * In milliseconds for Timer.schedule: 60 * 1000 = 60000, one minute between the end of handling
   * and the process exit.
   */
  private static final int APP_STOP_INTERVAL = (60 * 1000);
  /**
   * Alarm kind parsed from the intent's JSON; it is passed to the handlers and recorded with every
   * tracking call.
   */
  private int type = 0;
  private Context context = null;

  @Override
  public void onReceive(Context _context, Intent intent) {
    // Crash reporting is set up first, so exceptions logged by later steps, including init
    // failures, can be reported.
    Crashlytics crashlytics = new Crashlytics();
    Fabric.with(_context, crashlytics, new CrashlyticsNdk());

    // The storage context must be set before init opens the "jsb.sqlite" database; the init result
    // is only logged.
    Cocos2dxLocalStorage.setContext(_context);
    Log.i("JungleTheme", "Cocos local storage init:" + Cocos2dxLocalStorage.init("jsb.sqlite", "data"));

    context = _context;
    // Every setContext() call must come before the get() calls, since the singletons are built
    // from that context. If anything here throws, the alarm is counted as an error and dropped.
    try {
      User.setContext(context);
      Game.setContext(context);
      Flags.setContext(context);
      Track.setContext(context);
      Experiment.setContext(context);
      Util.setContext(context);
      game = Game.get();
      flags = Flags.get();
      track = Track.get();
      Analytics.init(context);
    } catch (Exception e) {
      Crashlytics.logException(e);
      Log.i("JungleTheme", "Exception when attempting to init in alarm");
      // trackCounter is static, so the failure can be counted even though the track field was
      // never assigned.
      Track.trackCounter("local", "error", "", "alarm_init", "", "", "", "1", "");
      exitApp();
      return;
    }
    // An alarm with no extras has no type to dispatch on, so it is counted as bundle_missing and
    // the receiver exits at once.
    Bundle b = intent.getExtras();
    if (b == null) {
      Log.i("JungleTheme", "Alarm triggered without bundle.");
      Track.trackCounter("local", "not_sent", "", "bundle_missing", "", "", "", "1", "");
      Analytics.alarmErrorEvent("");
      exitApp();
      return;
    }
    String info = b.getString("info");

    // A null info string, malformed JSON or a missing or non-integer "type" all land in the catch
    // below and end the alarm as missing_type.
    try {
      type = new JSONObject(info).getInt("type");
    } catch (Exception ex) {
      Crashlytics.logException(ex);
      Log.i("JungleTheme", "Type param missing from bundled info in AlarmReceiver");
      Track.trackCounter("local", "not_sent", "", "missing_type", "", "", "", "1", "");
      // track is still null if init failed before Track.get(); the check keeps the save and sync
      // off a null reference.
      if(track!=null){
        track.save();
        track.syncTracking();
      }
      Analytics.alarmErrorEvent("");
      exitApp();
      return;
    }

    Calendar now = Calendar.getInstance();
    int hour = now.get(Calendar.HOUR_OF_DAY);
    // These values only build the day label used in tracking; handleDailyNotif recomputes them
    // itself because the label is not passed to it.
    final int lastLogin = game.getLastLogin();
    final int consLogin = game.getConsecutiveLogins();
    final int day = Util.getDayOfYear();
    long lastDaily = flags.getLastDailyNotif();
    long lastSend = flags.getLastSenderNotif();
    String track_day_info = "";
    // A lastLogin of 0, today, or yesterday counts as a streak; for example, with day 100 and
    // lastLogin 98, consecutiveDays is false and diff is 100 - 98 - 1 = 1.
    boolean consecutiveDays = (lastLogin == 0 || lastLogin == day || lastLogin == (day - 1));
    int diff = (day - lastLogin - 1);
    // Handles the year boundary, as handleDailyNotif() does.
    if (diff < 0) diff += 365;
    // Example across the new year: day 1 and lastLogin 365 give diff = 1 - 365 - 1 = -365, which
    // becomes 0 after adding 365, so the login counts as consecutive.
    if (diff == 0) consecutiveDays = true;
    // The label is "C" plus the streak length, such as "C3", or "L" plus the lapsed days, such as
    // "L5"; every tracking call in the handlers carries it.
    if (consecutiveDays) track_day_info = "C" + consLogin;
    else track_day_info = "L" + diff;
    // Quiet hours run from 23:00 up to 07:00 local time: hour 23 or hour 6 is suppressed, and hour
    // 7 is allowed. The check comes before alarmEvent, so alarms in quiet hours are not logged as
    // alarm events.
    if ((hour >= 23) || (hour < 7)) {
      Log.i("JungleTheme", "NO-NOTIF :: " + ERRORS.EARLY_OR_LATE);
      Track.trackCounter("local", "not_sent", track_day_info, "early_or_late", "" + type, "" + lastDaily, "" + lastSend, "0", "");
      Analytics.notifNotSentEventFor(track_day_info, "" + type, "early_or_late");
      if(track!=null){
        track.save();
        track.syncTracking();
      }
      exitApp();
      return;
    }

    // The alarm is counted here once, before the handler decides whether a notification actually
    // goes out.
    Analytics.alarmEvent("" + type);
    // Type 3 and type 4 have dedicated handlers; every other value, including 0, falls through to
    // the daily selection.
    switch (type) {
      case 3: {
        handleAlarmAfter(type);
        break;
      }
      case 4: {
        handleAlarmComeBack(type, track_day_info);
        break;
      }
      default: {
        handleDailyNotif(type);
        break;
      }
    }

    // Persists and uploads the counters the handler recorded; this runs whether or not a
    // notification was posted.
    if(track!=null){
      track.save();
      track.syncTracking();
    }
    exitApp();
  }

  /**
   * Sets the shared flag that exitApp checks.
   */
  public static void setAppLive(boolean live) {
    appLive = live;
  }

  /**
   * When the app is not marked live, this schedules a one-shot task that calls System.exit after
   * APP_STOP_INTERVAL. Because appLive is checked again when the task fires, the process is kept
   * if the flag was set during that minute.
   */
  private void exitApp() {
    Log.i("JungleTheme", "exit application :: appLive: " + appLive);
    if (appLive) return;
    Timer timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        // The timer runs once; cancelling it ends its thread.
        timer.cancel();
        try {
          if (!appLive) System.exit(0);
        }catch(Exception e){
          Crashlytics.logException(e);
        }
      }

    }, APP_STOP_INTERVAL);
  }

  /**
   * Picks the content of a daily notification. Players on a streak get one based on consLogin % 7,
   * and lapsed players get one based on the number of days away. Each branch either fills the
   * message fields, sets the screen in flags and falls through to sendNotif, or records a not_sent
   * reason and returns.
   */
  private void handleDailyNotif(int type) {
    Log.i("JungleTheme", "Handling daily notif:" + type);
    final int lastLogin = game.getLastLogin();
    final int consLogin = game.getConsecutiveLogins();
    final int day = Util.getDayOfYear();
    long lastDaily = flags.getLastDailyNotif();
    long lastSend = flags.getLastSenderNotif();
    long now = Util.getCurrentTimestamp();
    String track_day_info = "";
    boolean sentRecently = false;

    // Same streak and year-boundary rules as in onReceive; see the worked examples there.
    boolean consecutiveDays = (lastLogin == 0 || lastLogin == day || lastLogin == (day - 1));
    int diff = (day - lastLogin - 1);
    if (diff < 0) diff += 365;
    // a login on the last day of the previous year also counts as consecutive
    if (diff == 0) consecutiveDays = true;
    if (consecutiveDays) track_day_info = "C" + consLogin;
    else track_day_info = "L" + diff;

    // Logged before the quiet-hours and recency checks, so it counts every daily alarm that
    // reaches this handler.
    Analytics.alarmEventFor(track_day_info, "" + type);

    Calendar now_c = Calendar.getInstance();
    int hour = now_c.get(Calendar.HOUR_OF_DAY);
    if ((hour >= 23) || (hour < 7)) {
      Log.i("JungleTheme", "NO-NOTIF :: " + ERRORS.EARLY_OR_LATE);
      Track.trackCounter("local", "not_sent", track_day_info, "early_or_late", "" + type, "" + lastDaily, "" + lastSend, "0", "");
      Analytics.notifNotSentEventFor(track_day_info, "" + type, "early_or_late");
      return;
    }

    Log.i("JungleTheme", "Last notif:" + (now - lastDaily));
    // The 12-hour gate: if the last daily notification went out, for example, 10 hours earlier
    // (36000 < 43200), the alarm is dropped. The one exception is a type 2 alarm for a player with
    // consLogin 1 whose last sender notification is at least 259200 (three days) old.
    if ((now - lastDaily) < 43200L) {
      sentRecently = true;
      Log.i("JungleTheme", "Sent recently:" + sentRecently + ";" + consLogin + ";" + (now - lastSend));
      if (consLogin != 1 || type != 2 || ((now - lastSend) < 259200L)) {
        Log.i("JungleTheme", "NO-NOTIF :: " + ERRORS.SENT_RECENTLY);
        Track.trackCounter("local", "not_sent", track_day_info, "sent_recently", "" + type, "" + lastDaily, "" + lastSend, "0", "");
        Analytics.notifNotSentEventFor(track_day_info, "" + type, "sent_recently");
        return;
      }
    }

    Log.i("JungleTheme", "Last login info:" + lastLogin + ";" + consLogin);
    // Defaults used only if no branch replaces them. A null small_icon is replaced by large_icon
    // in getNotif.
    String gameTitle = context.getResources().getString(R.string.game_name);
    String message = context.getResources().getString(R.string.notif_daily_short);
    String action = context.getResources().getString(R.string.notif_daily_action);
    String full_text = "";
    Bitmap large_icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
    Bitmap small_icon = null;

    // Sent as notifName in the tap intent and as the reason label in tracking, so each branch sets
    // it to its own category.
    String track_notif_info = "other";

    Log.i("JungleTheme", "Notif info:" + lastLogin + ";" + day);

    if (consecutiveDays) {
      // cons_day steps through 0 to 6 as the streak grows; for example, consLogin 9 gives 2, the
      // bonus case, and consLogin 7 gives 0, the creeper case.
      int cons_day = consLogin % 7;
      Log.i("JungleTheme", "Cons day:" + cons_day);
      // The type 2 alarm on the first streak day takes precedence over the weekly cycle and sends
      // the invite content, with the same screen value as the cycle's invite case.
      if(consLogin == 1 && type == 2) {
        message = context.getResources().getString(R.string.invite_win_short);
        full_text = context.getResources().getString(R.string.invite_win_full);
        large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.coin_glow);
        small_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.coin_glow);
        action = context.getResources().getString(R.string.invite_now);
        track_notif_info = "sender";
        flags.setShowScreen(23);
      } else if(sentRecently){
        Track.trackCounter("local", "not_sent", track_day_info, "sent_recently", "" + type, "" + lastDaily, "" + lastSend, "0", "");
        Log.i("JungleTheme", "NO-NOTIF :: " + ERRORS.C_SENT_RECENTLY + " NOTIF-TYPE :: " + track_day_info);
        Analytics.notifNotSentEventFor(track_day_info, "" + type, "sent_recently");
        return;
      } else {
        // A streak of 0 also gives cons_day 0, but it is mapped to case 1 here, so such players
        // get the lives message instead of the creeper one.
        switch (cons_day==0 && consLogin==0 ? 1 : cons_day) {
          case 1: {
            track_notif_info = "lives";
            message = context.getResources().getString(R.string.notif_lives_short);
            full_text = context.getResources().getString(R.string.notif_lives_full);
            large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.lives_small);
            small_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.lives_small);
            action = context.getResources().getString(R.string.notif_lives_action);
            flags.setShowScreen(3);
            break;
          }
          case 2: {
            track_notif_info = "bonus";
            // The bonus message is skipped when the last login is already today; it is only sent
            // when the player has not yet logged in on this day.
            if (lastLogin == day) {
              Track.trackCounter("local", "not_sent", track_day_info, "bonus", "" + type, "", "", "0", "");
              Log.i("JungleTheme", "NO-NOTIF ::" + ERRORS.DB_GRANTED + " NOTIF-TYPE :: " + track_day_info);
              Analytics.notifNotSentEventFor(track_day_info, "" + type, "bonus");
              return;
            }
            message = context.getResources().getString(R.string.notif_daily_short);
            full_text = context.getResources().getString(R.string.notif_daily_full);
            large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.diamond);
            small_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.diamond);
            action = context.getResources().getString(R.string.notif_daily_action);
            flags.setShowScreen(1);
            break;
          }
          case 4: {
            track_notif_info = "head_jungle";
            message = context.getResources().getString(R.string.notif_hidden_short);
            full_text = context.getResources().getString(R.string.notif_hidden_full);
            large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.diamond);
            small_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.diamond);
            action = context.getResources().getString(R.string.notif_hidden_action);
            flags.setShowScreen(3);
            break;
          }
          case 5 :
          {
            track_notif_info = "head_jungle";
            message = context.getResources().getString(R.string.notif_lost_short);
            full_text = context.getResources().getString(R.string.notif_lost_full);
            large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.paw_print);
            small_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.paw_print);
            action = context.getResources().getString(R.string.notif_lost_action);
            flags.setShowScreen(3);
            break;
          }
          case 6 :
          {
            track_notif_info = "spider";
            message = context.getResources().getString(R.string.save_jungle);
            full_text = context.getResources().getString(R.string.save_jungle_full);
            large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.spider);
            small_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.spider);
            action = context.getResources().getString(R.string.notif_hidden_action);
            flags.setShowScreen(3);
            break;
          }
          case 0: {
            track_notif_info = "creeper";
            if (consLogin == 0) {
              Track.trackCounter("local", "not_sent", track_day_info, "creeper", "" + type, "" + lastDaily, "" + consLogin, "1", "");
              Log.i("JungleTheme", "NO-NOTIF ::" + ERRORS.C_0 + " NOTIF-TYPE :: " + track_day_info);
              Analytics.notifNotSentEventFor(track_day_info, "" + type, "creeper");
              return;
            }
            message = context.getResources().getString(R.string.creepers_text_small);
            full_text = context.getResources().getString(R.string.creepers_text_full);
            large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.cre);
            small_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.cre);
            action = context.getResources().getString(R.string.notif_hidden_action);
            flags.setShowScreen(3);
            break;
          }
          case 3: {
            track_notif_info = "invite";
            message = context.getResources().getString(R.string.invite_win_short);
            full_text = context.getResources().getString(R.string.invite_win_full);
            large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.coin_glow);
            small_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.coin_glow);
            action = context.getResources().getString(R.string.invite_now);
            flags.setShowScreen(23);
            break;
          }
          default: {
            Track.trackCounter("local", "not_sent", track_day_info, "no_match", "" + type, "", "", "1", "");
            Log.i("JungleTheme", "NO-NOTIF ::" + ERRORS.C_NO_MATCH + " NOTIF-TYPE :: " + track_day_info);
            Analytics.notifNotSentEventFor(track_day_info, "" + type, "no_match");
            return;
          }
        }
      }
    } else {
      if(diff<0) {
        diff += 365;
        track_day_info = "L" + diff;
      }
      Log.i("JungleTheme", "Lapsed Days:" + diff);
      // A lapsed player can only get here with sentRecently set through the type 2 sender
      // exception above, and is still not notified in that case.
      if(sentRecently){
        Track.trackCounter("local", "not_sent", track_day_info, "sent_recently", "" + type, "" + lastDaily, "" + consLogin, "1", "");
        Log.i("JungleTheme", "NO-NOTIF ::" + ERRORS.L_SENT_RECENTLY + " NOTIF-TYPE :: " + track_day_info);
        Analytics.notifNotSentEventFor(track_day_info, "" + type, "sent_recently");
        return;
      }

      // Past 30 lapsed days the cycle repeats every 14 days: diff 30 or 44 gives case 0 (free
      // diamonds), diff 37 gives case 7 (lives), and any other value, such as 31, sends nothing.
      if(diff >= 30) {
        switch ((diff-30) % 14) {
          case 7: {
            track_notif_info = "lives";
            message = context.getResources().getString(R.string.notif_lives_short);
            full_text = context.getResources().getString(R.string.notif_lives_again_full);
            large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.lives);
            small_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.lives_small);
            action = context.getResources().getString(R.string.notif_lives_action);
            flags.setShowScreen(3);
            break;
          }
          case 0: {
            track_notif_info = "free_diamonds";
            message = context.getResources().getString(R.string.notif_bonus_short);
            full_text = context.getResources().getString(R.string.notif_bonus_full);
            large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.diamond_grant);
            small_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.diamond_grant_small);
            action = context.getResources().getString(R.string.notif_bonus_action);
            // The 500-diamond grant is written to flags here, before the notification is posted,
            // together with the screen value 1.
            flags.setFreeDiamonds(500);
            flags.setShowScreen(1);
            break;
          }
          default: {
            Track.trackCounter("local", "not_sent", track_day_info, "no_match", "" + type, "", "", "0", "");
            Log.i("JungleTheme", "NO-NOTIF ::" + ERRORS.L_NO_MATCH + " NOTIF-TYPE :: " + track_day_info);
            Analytics.notifNotSentEventFor(track_day_info, "" + type, "no_match");
            return;
          }
        }
      } else if(diff < 30) {
        // With diff between 1 and 29, diff % 16 picks the content. For example, diff 17 gives 1
        // (lives), and diff 16 gives 0, which sends nothing, as do 12 and 14. Every value from 0
        // to 15 has its own case.
        switch (diff % 16) {
          case 0:
          case 12:
          case 14: {
            Track.trackCounter("local", "not_sent", track_day_info, "other", "" + type, "" + lastDaily, "" + consLogin, "1", "");
            Analytics.notifNotSentEventFor(track_day_info, "" + type, "other");
            return;
          }
          case 1:
          case 10: {
            track_notif_info = "lives";
            message = context.getResources().getString(R.string.notif_lives_short);
            full_text = context.getResources().getString(R.string.notif_lives_full);
            large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.lives_small);
            small_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.lives_small);
            action = context.getResources().getString(R.string.notif_lives_action);
            flags.setShowScreen(3);
            break;
          }
          case 4: {
            track_notif_info = "head_jungle";
            message = context.getResources().getString(R.string.notif_lost_short);
            full_text = context.getResources().getString(R.string.notif_lost_full);
            large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.paw_prints);
            small_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.paw_print);
            action = context.getResources().getString(R.string.notif_lost_action);
            flags.setShowScreen(3);
            break;
          }
          case 3: {
            track_notif_info = "head_jungle";
            message = context.getResources().getString(R.string.notif_hidden_short);
            full_text = context.getResources().getString(R.string.notif_hidden_full);
            large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.diamond);
            small_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.diamond);
            action = context.getResources().getString(R.string.notif_hidden_action);
            flags.setShowScreen(3);
            break;
          }
          case 8: {
            track_notif_info = "creeper";
            message = context.getResources().getString(R.string.creepers_text_small);
            full_text = context.getResources().getString(R.string.creepers_text_full);
            large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.cre);
            small_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.cre);
            action = context.getResources().getString(R.string.notif_hidden_action);
            flags.setShowScreen(3);
            break;
          }
          case 7: {
            track_notif_info = "pesky";
            message = context.getResources().getString(R.string.notif_pesky_short);
            full_text = context.getResources().getString(R.string.notif_pesky_full);
            BitmapFactory.decodeResource(context.getResources(), R.drawable.pesky_small);
            small_icon = null;
            large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.pesky_puzzle);
            action = context.getResources().getString(R.string.notif_pesky_action);
            flags.setShowScreen(3);
            break;
          }
          case 11: {
            track_notif_info = "free_pass";
            message = context.getResources().getString(R.string.notif_pass_short);
            full_text = context.getResources().getString(R.string.notif_pass_full);
            small_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.level_unlocked_small);
            large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.level_unlocked);
            action = context.getResources().getString(R.string.notif_pass_action);
            flags.setShowScreen(3);
            // Records a free pass in flags alongside the notification, so the reward is stored
            // before the player opens the game.
            flags.setFreePass();
            break;
          }
          case 6: {
            track_notif_info = "bonus";
            message = context.getResources().getString(R.string.notif_daily_short);
            full_text = context.getResources().getString(R.string.notif_daily_full);
            large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.daily_bonus);
            small_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.diamond);
            action = context.getResources().getString(R.string.notif_daily_action);
            flags.setShowScreen(1);
            break;
          }
          case 5 : {
            track_notif_info = "spider";
            message = context.getResources().getString(R.string.save_jungle);
            full_text = context.getResources().getString(R.string.save_jungle_full);
            small_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.spider);
            large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.spider);
            action = context.getResources().getString(R.string.notif_hidden_action);
            flags.setShowScreen(3);
            break;
          }
          case 2:
          case 9: {
            Log.i("JungleTheme", "Lapsed - possible powerup");
            track_notif_info = "free_pu";
            // The power-up offer needs at least one unlocked power-up; otherwise the same slot
            // sends a 25-diamond bonus instead.
            if(game.isAnyPowerUpUnlocked()) {
              // With loc set to 1, the shovel case is taken, and flags records setFreePowerUp(1)
              // and screen 3.
              int loc = 1;
              switch (loc) {
                case 1: {
                    message = context.getResources().getString(R.string.notif_pu_shovel_short);
                    full_text = context.getResources().getString(R.string.notif_pu_shovel_full);
                    small_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.pu_shovel);
                    large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.pu_shovel_game);
                    action = context.getResources().getString(R.string.notif_pu_shovel_action);
                    flags.setFreePowerUp(1);
                    flags.setShowScreen(3);
                    }break;
                default: {
                    Track.trackCounter("local", "not_sent", track_day_info, "free_pu", "" + type, "" + lastDaily, "" + consLogin, "1", "");
                    Log.i("JungleTheme", "NO-NOTIF ::" + ERRORS.PU_DIFFERENT + " NOTIF-TYPE :: " + track_day_info);
                    Analytics.notifNotSentEventFor(track_day_info, "" + type, "free_pu");
                    return;
                    }
              }
            } else {
              Log.i("JungleTheme","Sending free diamonds notif");
              track_notif_info = "free_diamonds";
              message = context.getResources().getString(R.string.notif_small_bonus_short);
              full_text = context.getResources().getString(R.string.notif_small_bonus_full);
              large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.daily_bonus);
              small_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.diamond);
              action = context.getResources().getString(R.string.notif_small_bonus_action);
              // Smaller grant than the 500 in the 30-plus-day cycle; it is written to flags before
              // sending.
              flags.setFreeDiamonds(25);
              flags.setShowScreen(3);
            }
            break;
          }
          case 13: {
            track_notif_info = "spider";
            message = context.getResources().getString(R.string.save_jungle);
            full_text = context.getResources().getString(R.string.save_jungle_full);
            small_icon = null;
            large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.spider);
            action = context.getResources().getString(R.string.notif_pesky_action);
            flags.setShowScreen(3);
            break;
          }
          case 15: {
            track_notif_info = "creeper";
            message = context.getResources().getString(R.string.creepers_text_small);
            full_text = context.getResources().getString(R.string.creepers_text_full);
            small_icon = null;
            large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.cre);
            action = context.getResources().getString(R.string.notif_pesky_action);
            flags.setShowScreen(3);
            break;
          }
          default: {
            small_icon = null;
            full_text = message;
            break;
          }
        }
      } else {
        Track.trackCounter("local", "not_sent", track_day_info, "no_match", "" + type, "", "", "0", "");
        Log.i("JungleTheme", "NO-NOTIF ::" + ERRORS.L_NO_MATCH + " NOTIF-TYPE :: " + track_day_info);
        Analytics.notifNotSentEventFor(track_day_info, "" + type, "no_match");
        return;
      }
    }

    // Reached only when a branch filled in content, because every declining branch returns
    // earlier; sendNotif also stamps the time the 12-hour gate reads.
    sendNotif(track_day_info, track_notif_info, type, gameTitle, message, full_text, large_icon, small_icon, action);
  }

  /**
   * track is the C/L day label built in onReceive, used only for tracking here. The notification
   * is skipped for players who have viewed puzzle 5 or beyond, and when the shared 12-hour gate is
   * closed.
   */
  private void handleAlarmComeBack(int type, String track) {
    // For example, a max viewed puzzle of 5 stops here with level_high, while 4 goes on to the
    // recency check.
    if (game.getMaxPuzViewed() >= 5) {
      Track.trackCounter("local", "not_sent", track, "level_high", "" + type, "", "", "0", "");
      Log.i("JungleTheme", "NO-NOTIF ::" + ERRORS.L_NO_MATCH + " NOTIF-TYPE :: " + track);
      Analytics.notifNotSentEventFor(track, "" + type, "level_high");
      return;
    }

    long lastSend = flags.getLastDailyNotif();
    long now = Util.getCurrentTimestamp();
    // Despite the variable name, this reads the daily notification stamp, the same one
    // handleDailyNotif and wasSentRecently gate on.
    if ((now - lastSend) < 43200L) {
      Track.trackCounter("local", "not_sent", track, "sent_recently", "" + type, "", "", "0", "");
      Log.i("JungleTheme", "NO-NOTIF ::" + ERRORS.SENT_RECENTLY + " NOTIF-TYPE :: " + track);
      Analytics.notifNotSentEventFor(track, "" + type, "sent_recently");
      return;
    }

    String track_notif_info = "come_back";
    String gameTitle = context.getResources().getString(R.string.game_name);
    String message = context.getResources().getString(R.string.notif_come_back_short);
    String full_text = context.getResources().getString(R.string.notif_come_back_full);
    Bitmap large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.pesky_small);
    Bitmap small_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.pesky_small);
    String action = context.getResources().getString(R.string.notif_come_back_action);

    sendNotif(track, track_notif_info, type, gameTitle, message, full_text, large_icon, small_icon, action);
    Log.i("JungleTheme", "Sending come back alarm");
  }

  /**
   * Sends the lives notification only when lives are full. The recency gate depends on the
   * "life_full" experiment variant: variant 2 uses a separate 24-hour stamp, and every other
   * variant uses the shared 12-hour daily stamp.
   */
  private void handleAlarmAfter(int type) {
    Log.i("JungleTheme", "Handling alarm after");
    try {
      Experiment experiment = Experiment.get();
      experiment.setExperimentName("life_full");
      int variant = Integer.parseInt(experiment.getChosenVariant());
      // For variants other than 2, wasSentRecently records its own not_sent counter, so only a log
      // line is needed here.
      if(variant != 2 && wasSentRecently(type)) {
        Log.i("JungleTheme", "NO-NOTIF :: " + ERRORS.SENT_RECENTLY);
        return;
      }

      if(variant == 2){
        long lastNotif = flags.getLastLifeNotif();
        long now = Util.getCurrentTimestamp();
        // Example: a life notification 20 hours ago gives 72000 < 86400, so variant 2 holds back
        // for a full day.
        if((now - lastNotif) < 86400L) {
          String track_day_info = "" + game.getConsecutiveLogins();
          String lastSend = "" +  flags.getLastSenderNotif();
          Track.trackCounter("local", "not_sent", track_day_info, "sent_recently", "" + type, "" + lastNotif, lastSend, "0", "");
          Log.i("JungleTheme", "NO-NOTIF :: " + ERRORS.SENT_RECENTLY);
          return;
        }
      }
    } catch (Exception e){
      // This covers a variant string that is not an integer, or any other failure reading the
      // experiment.
      e.printStackTrace();
      // Without a readable variant, the shared 12-hour gate applies.
      if(wasSentRecently(type)) {
        return;
      }
    }
    // Unlike the daily path, this label is the bare streak count with no C or L prefix.
    String track_day_info = "" + game.getConsecutiveLogins();
    long lastDaily = flags.getLastDailyNotif();
    String gameTitle = context.getResources().getString(R.string.game_name);
    String message = context.getResources().getString(R.string.notif_lives_short);
    String full_text = context.getResources().getString(R.string.notif_lives_again_full);
    Bitmap large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.lives);
    Bitmap small_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.lives_small);
    String track_notif_info = "lives";
    String action = context.getResources().getString(R.string.notif_lives_action);
    // The notification is posted with an empty day label; when lives are not full, only a not_sent
    // counter is written, with no analytics event.
    if(game.areLivesFull()) {
      sendNotif("", track_notif_info, type, gameTitle, message, full_text, large_icon, small_icon, action);
      Log.i("JungleTheme", "Sending lives full from alarm");
    }
    else {
      Log.i("JungleTheme", "Not Sending lives full from alarm - lives not full");
      Track.trackCounter("local", "not_sent", "", track_notif_info, "" + type, "" + lastDaily, track_day_info, "1", "");
      return;
    }
  }

  /**
   * Besides answering whether a daily notification went out within the last 43200 (12 hours), this
   * records a sent_recently counter as a side effect whenever it returns true.
   */
  private boolean wasSentRecently(int type) {
    boolean wasSent = false;
    String track_day_info = "" + game.getConsecutiveLogins();
    long lastDaily = flags.getLastDailyNotif();
    String lastSend = "" + flags.getLastSenderNotif();
    if((Util.getCurrentTimestamp() - lastDaily) < 43200L) {
      Track.trackCounter("local", "not_sent", track_day_info, "sent_recently", "" + type, "" + lastDaily, lastSend, "0", "");
      wasSent = true;
    }
    return wasSent;
  }


  /**
   * Posts the notification and records it. The tap intent opens AppActivity with extras describing
   * the alarm, the daily stamp is updated so later alarms see this send, and the send is counted
   * in tracking and analytics with a text or image label.
   */
  private void sendNotif(String track_day_info, String track_notif_info, int type, String gameTitle, String message, String full_text, Bitmap large_icon, Bitmap small_icon, String action) {
    NotificationManager notificationManager = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
    Intent notificationIntent = new Intent(context, AppActivity.class);
    // SINGLE_TOP reuses an AppActivity already on top of the stack instead of starting a second
    // copy.
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

    Bundle bundle = new Bundle();
    bundle.putString("from", "local");
    Log.i("JungleTheme", "Track day:" + track_day_info);

    String track_text_image;
    // Devices below API 16 are labelled "text" and others "image"; the label goes only to the
    // tracking and analytics calls at the end.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
      track_text_image = "text";
    else
      track_text_image = "image";


    bundle.putString("day", track_day_info);
    bundle.putString("notifName", track_notif_info);
    bundle.putString("alarmNo", type +"");
    // The intent extra is the constant "text", whatever track_text_image holds.
    bundle.putString("textOrImage", "text");
    notificationIntent.putExtras(bundle);

    // The request code comes from the current timestamp, so notifications sent at different
    // seconds get separate PendingIntents; FLAG_UPDATE_CURRENT refreshes the extras when a code
    // matches an existing one.
    int requestID = (int) Util.getCurrentTimestamp();
    PendingIntent contentIntent = PendingIntent.getActivity(context, requestID,
            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    Notification notif = getNotif(contentIntent,gameTitle,message, full_text, large_icon, small_icon, action);
    // The notification id is fixed, so a new notification replaces any earlier one from this
    // receiver that is still shown.
    notificationManager.notify(10007, notif);
    long now = Util.getCurrentTimestamp();

    // This stamp is what the 12-hour gates in handleDailyNotif, handleAlarmComeBack and
    // wasSentRecently compare against, and it is set for every notification kind.
    flags.setLastDailyNotif(now);
    // In variant 2 of the experiment, the send also stamps the life notification time that
    // handleAlarmAfter's 24-hour gate reads; if the variant cannot be read, only the daily stamp
    // is kept.
    try {
        Experiment experiment = Experiment.get();
        experiment.setExperimentName("life_full");
        int variant = Integer.parseInt(experiment.getChosenVariant());
        if(variant == 2){
          flags.setLastLifeNotif(now);
        }
      } catch (Exception e){
        e.printStackTrace();
      }
    // Persists the new stamps and any rewards or screen choice the handler set earlier.
    flags.save("alarm");
    Track.trackCounter("local", "sent", track_day_info, track_notif_info, "" + type, track_text_image, "", "1", "");
    Analytics.notifSentEventFor(track_day_info, "" + type, track_notif_info, track_text_image);
  }

  /**
   * Base notification built with NotificationCompat for older platform support; auto-cancel
   * removes it when tapped, and its time is set to the moment of building.
   */
  private Notification commonNotif(PendingIntent contentIntent, String gameTitle, String message, Bitmap largeIcon) {
    return new NotificationCompat.Builder(context)
            .setContentTitle(gameTitle)
            .setContentText(message)
            .setContentIntent(contentIntent)
            .setLargeIcon(largeIcon)
            .setSmallIcon(R.mipmap.icon_notif)
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())
            .setOngoing(false)
            .build();
  }
  /**
   * The annotation marks the method for API 16 and up for lint. The notification is built through
   * commonNotif with full_text as its content text and large_icon as its large icon.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private Notification imageNotif(PendingIntent pendingIntent, String gameTitle, String message, String full_text, Bitmap large_icon, RemoteViews bigViews, RemoteViews smallViews) {
    return commonNotif(pendingIntent, gameTitle, full_text, large_icon);
  }

  /**
   * Fills two custom layouts: the large one with full_text and large_icon, and the small one with
   * the short message and small_icon. Both wire the action button to the same PendingIntent as
   * tapping the notification.
   */
  private Notification getNotif(PendingIntent pendingIntent, String gameTitle, String message, String full_text, Bitmap large_icon, Bitmap small_icon, String action) {
    RemoteViews bigViews = new RemoteViews(context.getPackageName(), R.layout.notif_large);
    bigViews.setTextViewText(R.id.notif_msg, full_text);
    bigViews.setTextViewText(R.id.notif_action, action);
    bigViews.setOnClickPendingIntent(R.id.notif_action, pendingIntent);
    bigViews.setImageViewBitmap(R.id.notif_icon, large_icon);

    // Branches that leave small_icon null, such as the pesky, spider and creeper ones, get the
    // large image in the small layout as well.
    if(small_icon == null){
      small_icon = large_icon;
    }
    RemoteViews smallViews = new RemoteViews(context.getPackageName(), R.layout.notif_small);
    smallViews.setTextViewText(R.id.notif_msg, message);
    smallViews.setTextViewText(R.id.notif_action, action);
    smallViews.setOnClickPendingIntent(R.id.notif_action, pendingIntent);
    smallViews.setImageViewBitmap(R.id.notif_icon, small_icon);

    return imageNotif(pendingIntent, gameTitle,message, full_text, large_icon, bigViews, smallViews);

  }
}
