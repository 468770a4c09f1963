/*
 * Stand-in for the Chartboost SDK's purchase tracking: it logs what it is given.
 */
package com.chartboost.sdk.Tracking;

import android.util.Log;

public class CBAnalytics {

    public static void trackInAppGooglePlayPurchaseEvent(String title, String description, String price,
            String currency, String productId, String purchaseData, String purchaseSignature) {
        Log.i("CBAnalytics", "Purchase " + productId + " " + price + " " + currency + " (" + title + ", " + description + ")");
    }
}
