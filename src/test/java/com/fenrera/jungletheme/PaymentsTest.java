/*
 * Runs one purchase flow end to end. The first attempt fails. After PaidPurchase.next the same
 * call succeeds, the grant reaches the scripts once and is stored under its token. The main looper
 * is idled after each call so that the work the payment code posts to it runs.
 */
package com.fenrera.jungletheme;

import static com.fenrera.jungletheme.TestSupport.lastCallback;
import static com.fenrera.jungletheme.TestSupport.lastRecord;
import static com.fenrera.jungletheme.TestSupport.scripts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.cocos2dx.plugin.util.PaidPurchase;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    private static final String SKU = "com.fenrera.jungletheme.gold_10_0";

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidPurchaseFailsAndAPaidOneIsGrantedOnce() throws Exception {
        TestSupport.start();
        Util.initJSComplete();
        idle();
        // The locale info is a semicolon-separated list that is expected to hold 30 entries, one
        // of them exactly the gold_10_0 string checked below.
        List<String> locale = Arrays.asList(Payments.getLocaleInfo().split(";"));
        assertEquals(30, locale.size());
        assertTrue(locale.contains("gold_10_0:1:10:₹ 65.00:0.99"));

        Payments.startPurchase(SKU, "gold", "p5");
        idle();
        JSONObject failed = lastRecord();
        // The failure is only tracked, with Order fail and the code in Family; nothing reaches the
        // scripts.
        assertEquals("fail", failed.getString("Order"));
        assertEquals("-1005", failed.getString("Family"));
        assertEquals(0, scripts().size());

        // After this call the identical purchase request is expected to succeed.
        PaidPurchase.next();
        Payments.startPurchase(SKU, "gold", "p5");
        idle();
        JSONObject grant = lastCallback("paymentsObj.grantItem");
        assertEquals(SKU, grant.getString("name"));
        assertEquals(1, scripts().size());
        JSONObject stored = new JSONObject(Cocos2dxLocalStorage.getItem("jm_native_payments.json"));
        // The grant's token is stored as true in userPurchases, the same marker that
        // PaymentsPendingGrantTest shows blocking a repeat grant.
        assertTrue(stored.getJSONObject("userPurchases").getBoolean(grant.getString("token")));
    }
}
