/*
 * Stand-in for the in-app billing helper (a billing service, not rebuilt here). It answers
 * unpaid: setup succeeds, and a purchase flow ends as cancelled by the user. Only a test's own
 * call (nextPurchasePaid, reachable from this package alone) makes the next purchase paid; a paid
 * purchase is owned, and in the inventory, until it is consumed. Answers come on the main looper,
 * as the real helper's do.
 */
package org.cocos2dx.plugin.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static boolean nextPurchasePaid = false;
    private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(listener);
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory(new LinkedHashMap<String, Purchase>(owned));
        handler.post(() -> listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
        if (!nextPurchasePaid) {
            Log.i("Billing", "Purchase of " + sku + " not paid");
            handler.post(() -> listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User cancelled."), null));
            return;
        }
        nextPurchasePaid = false;
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "order-" + UUID.randomUUID());
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", extraData);
            json.put("purchaseToken", UUID.randomUUID().toString());
            final Purchase purchase = new Purchase(json.toString(), "");
            owned.put(sku, purchase);
            Log.i("Billing", "Purchase of " + sku + " paid: " + purchase);
            handler.post(() -> listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IabResult result = owned.remove(purchase.getSku()) != null
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
        handler.post(() -> listener.onConsumeFinished(purchase, result));
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
