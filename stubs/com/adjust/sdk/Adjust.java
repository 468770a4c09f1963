/*
 * Stand-in for the Adjust attribution SDK (a service, not rebuilt here): events are logged under
 * the tag "Adjust".
 */
package com.adjust.sdk;

import android.util.Log;

public class Adjust {

    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "Event " + event);
    }
}
