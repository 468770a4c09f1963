/*
 * Fans game events out to several analytics services: Firebase Analytics, Crashlytics and its
 * Answers events, Crittercism, Chartboost, Tapjoy, Adjust and the Track counters. Everything is
 * static, and init must run before most methods, because they use mFirebaseAnalytics, answers or
 * crashlytics without a null check; only install checks. The Activity overload of init also stores
 * the activity. installEvent and incentLevelComplete read SharedPreferences through that activity.
 * They keep "JunglePrefs" flags keyed by refId so each Adjust event fires once per refId.
 * allocateUserToExperiments derives an A/B variant from the refId hash.
 */
package com.fenrera.jungletheme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.chartboost.sdk.Tracking.CBAnalytics;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.InviteEvent;
import com.crashlytics.android.answers.LevelEndEvent;
import com.crashlytics.android.answers.LevelStartEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.RatingEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.crittercism.app.Crittercism;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tapjoy.Tapjoy;

import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {

    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Also acts as the "already initialised" marker for both init overloads: while it stays null,
     * init tries again.
     */
    private static Answers answers = null;
    private static  Crashlytics crashlytics = null;
    /**
     * Set only by the Activity overload of init; the Context overload leaves it untouched, so the
     * SharedPreferences-based methods need the Activity overload first.
     */
    private static Activity activity = null;

    public Analytics() {

    }

    /**
     * Any exception from getInstance is swallowed and answers stays null, so a later call retries;
     * the activity is replaced on every call, even once the SDKs are set.
     */
    public static void init(Activity mactivity) {
        if (answers == null) {
            try {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(mactivity);
                answers = Answers.getInstance();
                crashlytics = Crashlytics.getInstance();
            } catch (Exception ex) {
            }
        }
        activity = mactivity;
    }

    /**
     * Same SDK setup as the Activity overload but keeps no reference, so installEvent and
     * incentLevelComplete cannot work if only this one ran.
     */
    public static void init(Context context) {
        if (answers == null) {
            try {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                answers = Answers.getInstance();
                crashlytics = Crashlytics.getInstance();
            } catch (Exception ex) {
            }
        }
    }

    public static void setAppOpen() {
        mFirebaseAnalytics.logEvent("app_open", new Bundle());
    }

    /**
     * Gives the same id to Firebase, to the Crashlytics key "rid" and to the Crittercism username,
     * so reports from all three can be matched.
     */
    public static void setUserId(String uId) {
        mFirebaseAnalytics.setUserId(uId);
        Crashlytics.setString("rid", uId);
        Crittercism.setUsername(uId);
    }

    /**
     * Crashlytics keys take strings, so sw 1080 becomes "1080" and netOnline becomes "true" or
     * "false". Crittercism metadata keeps native JSON types and leaves out deviceId.
     */
    public static void setDeviceInfo(String cpu, int sw, int sh, String deviceModel, String deviceId, String deviceCountry, boolean netOnline) {
        Crashlytics.setString("cpu_arch", cpu);
        Crashlytics.setString("device_width", "" + sw);
        Crashlytics.setString("device_height", "" + sh);
        Crashlytics.setString("device_model", deviceModel);
        Crashlytics.setString("device_id", deviceId);
        Crashlytics.setString("country", deviceCountry);
        Crashlytics.setString("online", "" + netOnline);

        try {
            JSONObject deviceObj = new JSONObject();
            deviceObj.put("cpu_arch", cpu);
            deviceObj.put("device_width", sw);
            deviceObj.put("device_height", sh);
            deviceObj.put("device_model", deviceModel);
            deviceObj.put("country", deviceCountry);
            deviceObj.put("online", netOnline);
            Crittercism.setMetadata(deviceObj);
        } catch (JSONException ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * The screen name is logged twice over: as a log line and breadcrumb via sendReport, and as a
     * Crashlytics key, an Answers content view and a Firebase view_item.
     */
    public static void screenView(String screenName) {
        sendReport(screenName);

        Crashlytics.setString("screen", screenName);
        answers.logContentView(new ContentViewEvent().putContentName(screenName));
        Bundle itemViewBundle = new Bundle();
        itemViewBundle.putString("item_name", screenName);
        mFirebaseAnalytics.logEvent("view_item", itemViewBundle);
    }

    /**
     * Nothing is recorded when success is false. currency must be a code Currency.getInstance
     * accepts; otherwise it throws while the Answers event is being built, before any service is
     * called.
     */
    public static void purchase(boolean success, final float value, final String currency, final String name, final String type, final String storeId, String transactionId, String receiptData, String sign) {

        if (success) {
            answers.logPurchase(new PurchaseEvent()
                    .putItemPrice(BigDecimal.valueOf(value))
                    .putCurrency(Currency.getInstance(currency))
                    .putItemName(name)
                    .putItemType(type)
                    .putItemId(storeId)
                    .putSuccess(success));

            // Only this call gets receiptData and sign; the price goes as a string, e.g. 1.99f
            // becomes "1.99".
            CBAnalytics.trackInAppGooglePlayPurchaseEvent(name, type, "" + value, currency, storeId, receiptData, sign);

            Tapjoy.trackPurchase(storeId, currency, value, null);

            // Revenue is attached to a fixed Adjust event token, so every purchase lands on the
            // same Adjust event.
            AdjustEvent adjustEvent = new AdjustEvent("mfy1pt");
            adjustEvent.setRevenue(value, currency);
            Adjust.trackEvent(adjustEvent);

            Bundle purchBundle = new Bundle();
            // The float is widened to double, so 0.99f arrives as about 0.9900000095367432.
            purchBundle.putDouble("value", value);
            purchBundle.putString("currency", currency);
            purchBundle.putString("transaction_id", transactionId);
            mFirebaseAnalytics.logEvent("ecommerce_purchase", purchBundle);
        }
    }

    /**
     * Builds two Answers events, but only the checkout one carries the price, with item count
     * fixed at 1. As in purchase, an unknown currency code throws before anything is logged.
     */
    public static void purchaseBegin(final float value, final String currency, final String name, final String type, final String storeId) {
        answers.logAddToCart(new AddToCartEvent()
                .putCustomAttribute("name", name)
                .putCustomAttribute("type", type)
                .putCustomAttribute("itemId", storeId)
                .putCurrency(Currency.getInstance(currency)));

        answers.logStartCheckout(new StartCheckoutEvent()
                .putCustomAttribute("name", name)
                .putCustomAttribute("type", type)
                .putCustomAttribute("itemId", storeId)
                .putTotalPrice(BigDecimal.valueOf(value))
                .putCurrency(Currency.getInstance(currency))
                .putItemCount(1));

        Bundle bundle = new Bundle();
        bundle.putDouble("value", value);
        bundle.putString("currency", currency);
        mFirebaseAnalytics.logEvent("begin_checkout", bundle);
    }

    public static void spendVirtualCurrency(String itemName, String currencyName, int count) {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", itemName);
        bundle.putString("virtual_currency_name", currencyName);
        // count is widened to long for the Firebase "value" parameter; Answers gets the same count
        // under the key "val".
        bundle.putLong("value", count);
        mFirebaseAnalytics.logEvent("spend_virtual_currency", bundle);

        answers.logCustom(new CustomEvent("spend")
                .putCustomAttribute("item", itemName)
                .putCustomAttribute("currency", currencyName)
                .putCustomAttribute("val", count));
    }

    public static void share(String method, String contentName, String contentType, String contentId) {
        answers.logShare(new ShareEvent()
                .putMethod(method)
                .putContentName(contentName)
                .putContentType(contentType)
                .putContentId(contentId));
    }

    public static void rating(int rating, String contentName) {
        answers.logRating(new RatingEvent()
                .putRating(rating)
                .putContentName(contentName));
    }

    public static void signUp(String method, String rid, boolean success) {
        answers.logSignUp(new SignUpEvent()
                .putMethod(method)
                .putCustomAttribute("rid", rid)
                .putSuccess(success));
    }

    public static void login(String method, String screen, boolean success) {
        answers.logLogin(new LoginEvent()
                .putMethod(method)
                .putCustomAttribute("screen", screen)
                .putSuccess(success));

        Bundle bundle = new Bundle();
        bundle.putString("screen", screen);
        bundle.putBoolean("success", success);
        mFirebaseAnalytics.logEvent("login", bundle);
    }

    public static void invite(String method, String screen, int count) {
        answers.logInvite(new InviteEvent()
                .putMethod(method)
                .putCustomAttribute("screen", screen)
                .putCustomAttribute("count", count));
    }

    public static void levelStart(String screen) {
        answers.logLevelStart(new LevelStartEvent()
                .putLevelName(screen));
        Crashlytics.setString("level_start", screen);
        Bundle levelStartBundle = new Bundle();
        levelStartBundle.putString("level", screen);
        mFirebaseAnalytics.logEvent("level_start", levelStartBundle);
    }

    public static void levelEnd(String screen, int score, boolean success) {
        answers.logLevelEnd(new LevelEndEvent()
                .putLevelName(screen)
                .putScore(score)
                .putSuccess(success));
        Crashlytics.setString("level_end", screen);
        Bundle levelEndBundle = new Bundle();
        levelEndBundle.putString("level", screen);
        levelEndBundle.putInt("score", score);
        levelEndBundle.putBoolean("success", success);
        mFirebaseAnalytics.logEvent("level_end", levelEndBundle);
    }

    /**
     * Answers always receives the event name "Track" with each field as an attribute. eventName
     * itself appears only in the report string.
     */
    public static void customEvent(String eventName, String k, String p, String c, String o, String f, String g, String s, int compTime, String oppId) {
        answers.logCustom(new CustomEvent("Track")
                .putCustomAttribute("k", k)
                .putCustomAttribute("p", p)
                .putCustomAttribute("c", c)
                .putCustomAttribute("o", o)
                .putCustomAttribute("f", f)
                .putCustomAttribute("g", g)
                .putCustomAttribute("s", s)
                .putCustomAttribute("co", compTime)
                .putCustomAttribute("oppId", oppId));
        // Fields are joined with ";" in fixed order, e.g. "tap;a;b;c;d;e;f;g;12;x" for compTime
        // 12, so a field containing ";" would shift every later position.
        String msg = eventName + ";" + k + ";" + p + ";" + c + ";" + o + ";" + f + ";" + g + ";" + s + ";" + compTime + ";" + oppId;
        sendReport(msg);
    }

    /**
     * Writes the message to the Crashlytics log at priority 1 through the instance stored by init,
     * and leaves the same text as a Crittercism breadcrumb.
     */
    public static void sendReport(String msg) {
        crashlytics.core.log(1, "JungleTheme", msg);
        Crittercism.leaveBreadcrumb(msg);
    }

    public static void sendBreadcrumb(String bc) {
        Crittercism.leaveBreadcrumb(bc);
    }

    /**
     * The whole call is skipped when source is null. Other null fields become "", so the Track
     * counter and both SDKs get non-null strings.
     */
    public static void install(String eventName, String source, String medium, String term, String content, String campaign) {
        if (source != null) {
            if (medium == null) {
                medium = "";
            }
            if (term == null) {
                term = "";
            }
            if (content == null) {
                content = "";
            }
            if (campaign == null) {
                campaign = "";
            }

            // The Track counter fires even when the SDKs were never initialised; only the SDK part
            // below is guarded.
            Track.trackCounter(eventName, source, medium, term, content, campaign, "", "0", "");
            try {
                // The only place that checks for init; an exception inside is printed rather than
                // rethrown, so install never fails its caller.
                if (answers != null && mFirebaseAnalytics != null) {
                    answers.logCustom(new CustomEvent(eventName)
                            .putCustomAttribute("source", source)
                            .putCustomAttribute("medium", medium)
                            .putCustomAttribute("term", term)
                            .putCustomAttribute("content", content)
                            .putCustomAttribute("campaign", campaign)
                    );
                    Bundle bundle = new Bundle();
                    bundle.putString("source", source);
                    bundle.putString("medium", medium);
                    bundle.putString("term", term);
                    bundle.putString("content", content);
                    bundle.putString("campaign", campaign);
                    mFirebaseAnalytics.logEvent(eventName, bundle);
                } else {
                    Log.i("JungleTheme", "Null objects while tracking installs");
                }
            } catch (Exception d) {
                d.printStackTrace();
            }
        }
    }

    /**
     * isNewUser is stored under "hasRefId": Answers gets the string "true" or "false", Firebase a
     * boolean.
     */
    public static void userSyncStart(boolean isNewUser) {
        answers.logCustom(new CustomEvent("SyncStartUser")
                .putCustomAttribute("hasRefId", "" + isNewUser));

        Bundle bundle = new Bundle();
        bundle.putBoolean("hasRefId", isNewUser);
        mFirebaseAnalytics.logEvent("SyncStartUser", bundle);
    }

    public static void userSyncEnd(boolean isNewUser, String syncAction, boolean syncSuccess) {
        answers.logCustom(new CustomEvent("SyncEndUser")
                .putCustomAttribute("hasRefId", "" + isNewUser)
                .putCustomAttribute("action", syncAction)
                .putCustomAttribute("success", "" + syncSuccess));

        Bundle bundle = new Bundle();
        bundle.putBoolean("hasRefId", isNewUser);
        bundle.putString("action", syncAction);
        bundle.putBoolean("success", syncSuccess);
        mFirebaseAnalytics.logEvent("SyncEndUser", bundle);
    }

    /**
     * Connectivity is read once up front so Answers and Firebase report the same online and ping
     * values.
     */
    public static void refIdMissing(int currLevel) {
        boolean isNetOnline = Util.isOnline();
        boolean isPingWork = Util.isPingWorking();

        answers.logCustom(new CustomEvent("RefIdMissing")
                .putCustomAttribute("level", currLevel)
                .putCustomAttribute("online", "" + isNetOnline)
                .putCustomAttribute("ping", "" + isPingWork));

        Bundle bundle = new Bundle();
        bundle.putInt("level", currLevel);
        bundle.putBoolean("online", isNetOnline);
        bundle.putBoolean("ping", isPingWork);
        mFirebaseAnalytics.logEvent("RefIdMissing", bundle);
    }

    /**
     * String.hashCode depends only on the characters, so the same refId always lands in the same
     * variant; refId must not be null.
     */
    public static void allocateUserToExperiments(String refId) {
        allocateUserToExperiment(refId.hashCode(), "life_full");
    }

    /**
     * A user keeps the variant once allocated. Otherwise the user id picks variant "1" or "2".
     */
    private static void allocateUserToExperiment(int userId, String expId) {
        try {
            Experiment experiment = Experiment.get();
            experiment.setExperimentName(expId);
            if (experiment.getChosenVariant() == null) {
                // Math.abs keeps negative hashes in range: a hash of -7 gives -7 % 2 = -1, abs 1,
                // plus 1 = "2"; a hash of 10 gives 0 + 1 = "1".
                experiment.setChosenVariant("" + (Math.abs(userId % 2) + 1));
            }
        } catch (Exception e) {
            // A failure is only logged, so experiment allocation never breaks the caller.
            Crashlytics.logException(e);
        }
    }

    /**
     * An empty refId is skipped. Otherwise the flag "install_<refId>" in JunglePrefs makes the
     * Adjust event fire once per refId for as long as the app data lasts.
     */
    public static void installEvent(String refId) {
        if (!refId.equals("")) {
            SharedPreferences prefs = activity.getSharedPreferences("JunglePrefs", Context.MODE_PRIVATE);
            String installEvent = "install_" + refId;
            if (prefs != null && !prefs.getBoolean(installEvent, false)) {

                AdjustEvent adjustEvent = new AdjustEvent("s0e0vd");
                adjustEvent.addPartnerParameter("refid", refId);
                adjustEvent.addPartnerParameter("gid", "7");
                adjustEvent.addPartnerParameter("cli", "0");
                adjustEvent.addPartnerParameter("b", "" + Util.getVersionCode());
                Adjust.trackEvent(adjustEvent);

                Log.i("JungleTheme", "firing custom install event with refid::" + refId);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(installEvent, true);
                // The flag is written only after the event is tracked, and apply saves it
                // asynchronously.
                editor.apply();
            }
        }
    }

    /**
     * Same once-per-refId scheme as installEvent with an "incent_" key, but with no empty check,
     * so an empty refId uses the key "incent_" alone.
     */
    public static void incentLevelComplete(String refId) {
        SharedPreferences prefs = activity.getSharedPreferences("JunglePrefs", Context.MODE_PRIVATE);
        String incentEvent = "incent_" + refId;
        if (prefs != null && !prefs.getBoolean(incentEvent, false)) {

            AdjustEvent adjustEvent = new AdjustEvent("8wrtfu");
            adjustEvent.addPartnerParameter("refid", refId);
            adjustEvent.addPartnerParameter("gid", "7");
            adjustEvent.addPartnerParameter("cli", "0");
            adjustEvent.addPartnerParameter("b", "" + Util.getVersionCode());
            Adjust.trackEvent(adjustEvent);

            Log.i("JungleTheme", "firing incent install event with refid::" + refId);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(incentEvent, true);
            editor.apply();
        }
    }

    public static void crashEvent(final String assetName, final String desc, final String assetVersion) {
        // The asset name, description and version go into the same Track counter positions that
        // install uses for source, medium and term.
        Track.trackCounter("crash", assetName, desc, assetVersion, "", "", "", "1", "");

        answers.logCustom(new CustomEvent("crash")
                .putCustomAttribute("name", assetName)
                .putCustomAttribute("reason", desc)
                .putCustomAttribute("version", assetVersion));
    }

    public static void alarmErrorEvent(final String event){
        answers.logCustom(new CustomEvent("alarm_error").putCustomAttribute("type", event));
    }

    public static void alarmEvent(final String event){
        answers.logCustom(new CustomEvent("alarm").putCustomAttribute("type", event));
    }

    public static void alarmEventFor(final String screen, final String event){
        // The screen becomes part of the event name, e.g. "home" gives "alarm_home", so each
        // screen is a separate Answers event.
        answers.logCustom(new CustomEvent("alarm_" + screen).putCustomAttribute("type", event));
    }

    public static void notifSentEventFor(final String screen, final String event, String assetName, String presetName){
        // Likewise named per screen, e.g. "alarm_sent_home"; presetName is recorded under
        // "graphic".
        answers.logCustom(new CustomEvent("alarm_sent_" + screen).putCustomAttribute("type", event).putCustomAttribute("name", assetName).putCustomAttribute("graphic", presetName));
    }

    public static void notifNotSentEventFor(final String screen, final String event, final String reason){
        answers.logCustom(new CustomEvent("alarm_not_sent_" + screen).putCustomAttribute("type", event).putCustomAttribute("reason", reason));
    }
}
