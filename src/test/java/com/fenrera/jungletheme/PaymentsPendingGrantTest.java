/*
 * Checks that a purchase waiting in purchasesToGrant whose token is already marked true in
 * userPurchases is dropped instead of granted. The payments JSON is written to storage before
 * TestSupport.start, so the app finds it when it starts. Util.initJSComplete then lets pending
 * grants run. The test expects no script call, a tracked refusal and an emptied purchasesToGrant
 * list.
 */
package com.fenrera.jungletheme;

import static com.fenrera.jungletheme.TestSupport.scripts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A class of its own, since Payments loads its stored purchases once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsPendingGrantTest {
    private static final String SKU = "com.fenrera.jungletheme.gold_10_0";

    @Test
    public void pendingPurchaseWithAGrantedTokenIsNotGrantedAgain() throws Exception {
        JSONObject purchase = new JSONObject().put("orderId", "order-1").put("productId", SKU)
                .put("purchaseState", 0).put("purchaseToken", "token-1");
        JSONObject payments = new JSONObject().put("userPurchases", new JSONObject().put("token-1", true))
                .put("purchasesToGrant", new JSONArray().put(purchase.toString()));
        // Opens the same storage the app uses, so the item written below is already in place when
        // the activity starts.
        Cocos2dxLocalStorage.setContext(RuntimeEnvironment.getApplication());
        Cocos2dxLocalStorage.init("jsb.sqlite", "data");
        Cocos2dxLocalStorage.setItem("jm_native_payments.json", payments.toString());

        TestSupport.start();
        Util.initJSComplete();
        shadowOf(Looper.getMainLooper()).idle();
        // No script call at all means nothing was handed to the scripts as a grant.
        assertEquals(0, scripts().size());
        boolean refused = false;
        // Scans the whole queue, because the refusal need not be the newest record; any record
        // whose Genus is granted makes the test pass.
        for (JSONObject entry : Track.get().getTrackingData()) {
            refused |= "granted".equals(entry.getJSONObject(Track.DATA).getString("Genus"));
        }
        assertTrue(refused);
        assertEquals(0, new JSONObject(Cocos2dxLocalStorage.getItem("jm_native_payments.json")).getJSONArray("purchasesToGrant").length());
    }
}
