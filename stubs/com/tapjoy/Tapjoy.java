/*
 * Stand-in for the Tapjoy SDK (an ad service, not rebuilt here): purchases are logged.
 */
package com.tapjoy;

import android.util.Log;

public class Tapjoy {

    public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
        Log.i("Tapjoy", "Purchase " + productId + " " + price + " " + currencyCode);
    }
}
