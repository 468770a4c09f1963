/*
 * Calls each Analytics facade method once and checks, through the messages Robolectric captures
 * under each service's log tag, that every call reached the analytics services it feeds. A second
 * test checks that the install event is sent once per distinct refId and that a failed purchase
 * reports nothing.
 */
package com.fenrera.jungletheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Before
    public void startApp() {
        TestSupport.start();
    }

    /**
     * ShadowLog keeps every Log call made during the test; filtering by tag gives one service's
     * messages in order.
     */
    private static List<String> logged(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static String joined(String tag) {
        return String.join("\n", logged(tag));
    }

    @Test
    public void facadeCallsReachTheServices() {
        Analytics.screenView("map");
        Analytics.purchaseBegin(0.99f, "USD", "gold_10_0", "1", "gold_10_0");
        Analytics.purchase(true, 0.99f, "USD", "gold_10_0", "1", "gold_10_0", "order-1", "{}", "");
        Analytics.levelStart("level_3");
        Analytics.levelEnd("level_3", 1200, true);
        Analytics.customEvent("win", "k", "p", "c", "o", "f", "g", "s", 12, "7");
        Analytics.login("facebook", "map", true);
        Analytics.invite("request", "map", 2);
        Analytics.share("facebook", "level", "link", "3");
        Analytics.rating(5, "app");
        Analytics.signUp("facebook", "ref-7", true);
        Analytics.spendVirtualCurrency("lives", "diamonds", 20);
        Analytics.userSyncStart(true);
        Analytics.userSyncEnd(true, "create", true);
        Analytics.refIdMissing(4);
        Analytics.incentLevelComplete("ref-7");
        Analytics.alarmEvent("1");

        String answers = joined("Answers");
        // Each fragment only has to appear somewhere in the joined Answers log; the assert message
        // names the fragment that is missing.
        for (String event : new String[]{"ContentViewEvent{contentName=map}", "AddToCartEvent", "StartCheckoutEvent",
                "PurchaseEvent", "LevelStartEvent", "LevelEndEvent", "Track{k=k", "LoginEvent", "InviteEvent", "ShareEvent",
                "RatingEvent", "SignUpEvent", "spend{", "SyncStartUser", "SyncEndUser", "RefIdMissing", "alarm{type=1}"}) {
            assertTrue(event, answers.contains(event));
        }
        String firebase = joined("Firebase");
        for (String event : new String[]{"view_item", "begin_checkout", "ecommerce_purchase", "level_start", "level_end", "login", "spend_virtual_currency"}) {
            // Firebase log lines are matched with the "Event " prefix so that a parameter value
            // containing the same word cannot satisfy the check.
            assertTrue(event, firebase.contains("Event " + event));
        }
        // These three checks only confirm that the service logged something containing the given
        // token or product id.
        assertTrue(joined("Adjust").contains("8wrtfu"));
        assertTrue(joined("Tapjoy").contains("gold_10_0"));
        assertTrue(joined("CBAnalytics").contains("gold_10_0"));
        // customEvent's ten arguments are logged as one breadcrumb joined by ';' in argument
        // order, with the int 12 rendered as text.
        assertTrue(joined("Crittercism").contains("Breadcrumb win;k;p;c;o;f;g;s;12;7"));
    }

    @Test
    public void installEventFiresOncePerRefIdAndFailedPurchasesAreNotReported() {
        // Four calls (empty, ref-7 twice, ref-8) must produce exactly two install events, one for
        // each distinct non-empty refId.
        Analytics.installEvent("");
        Analytics.installEvent("ref-7");
        Analytics.installEvent("ref-7");
        Analytics.installEvent("ref-8");
        assertEquals(2, logged("Adjust").stream().filter(msg -> msg.contains("s0e0vd")).count());

        // The Answers log size is taken before the failed purchase so that any line it adds would
        // change the count.
        int answers = logged("Answers").size();
        Analytics.purchase(false, 0.99f, "USD", "gold_10_0", "1", "gold_10_0", "order-1", "{}", "");
        assertEquals(answers, logged("Answers").size());
    }
}
