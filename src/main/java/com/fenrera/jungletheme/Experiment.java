package com.fenrera.jungletheme;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

/**
 * Singleton holding the variant the user was allocated to in each experiment, stored as JSON
 * under jm_native_experiments.json in Cocos2dx local storage.
 */
public class Experiment {
    private static Context context = null;
    private static Experiment experiment = null;

    private JSONObject variants = new JSONObject();
    private String experimentName = "";

    private Experiment() {
    }

    /**
     * setContext must be called first. Every call reloads from storage.
     */
    public static Experiment get() throws Exception {
        if (context == null)
            throw new Exception("Experiment context must be initialized before asking for experiment object.");
        if (experiment == null)
            experiment = new Experiment();
        experiment.load();
        return experiment;
    }

    public static void setContext(Context context) {
        Experiment.context = context;
    }

    private void load() {
        try {
            variants = new JSONObject(Cocos2dxLocalStorage.getItem("jm_native_experiments.json"));
        } catch (Exception e) {
            Log.i("JungleTheme", "No data for experiments yet.");
            variants = new JSONObject();
        }
    }

    public void setExperimentName(String experimentName) {
        this.experimentName = experimentName;
    }

    /**
     * The variant stored for the current experiment, or null when the user was never allocated.
     */
    public String getChosenVariant() {
        return variants.optString(experimentName, null);
    }

    public void setChosenVariant(String variant) {
        try {
            variants.put(experimentName, variant);
            Cocos2dxLocalStorage.setItem("jm_native_experiments.json", variants.toString());
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
