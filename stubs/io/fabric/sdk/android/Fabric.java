/*
 * Stand-in for the Fabric SDK (a crash-reporting service, not rebuilt here): it logs the kits it
 * is asked to start.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "Starting " + kit.getClass().getSimpleName());
        }
    }
}
