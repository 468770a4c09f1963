/*
 * Stand-in for the in-app billing helper (a billing service, not rebuilt here). It answers
 * unpaid: setup succeeds, and a purchase flow ends as cancelled by the user. Only a test's own
 * call (nextPurchasePaid, reachable from this package alone) makes the next purchase paid; a paid
 * purchase is owned, and in the inventory, until it is consumed. The store's products are the
 * catalogue billing_catalogue.json in stubs/ (sku to price as the store shows it), read from the
 * class path; an inventory query that asks for product details gets those of each asked sku the
 * catalogue holds. Answers come on the main looper, as the real helper's do.
 */
package org.cocos2dx.plugin.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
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

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        Map<String, SkuDetails> details = new LinkedHashMap<String, SkuDetails>();
        if (querySkuDetails && moreSkus != null) {
            try (InputStream in = IabHelper.class.getResourceAsStream("/billing_catalogue.json");
                 Scanner scanner = new Scanner(in, "UTF-8")) {
                JSONObject catalogue = new JSONObject(scanner.useDelimiter("\\A").next());
                for (String sku : moreSkus) {
                    if (catalogue.has(sku)) {
                        details.put(sku, new SkuDetails(catalogue.getString(sku)));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("No store catalogue: " + e);
            }
        }
        final Inventory inventory = new Inventory(new LinkedHashMap<String, Purchase>(owned), details);
        handler.post(() -> listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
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

    // The stand-in's flows answer at once and never wait on an activity result, so it takes none.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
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
