package org.cocos2dx.plugin.util;

/**
 * The billing stand-in's paid switch, for tests only: the next purchase flow ends paid.
 */
public class PaidPurchase {

    public static void next() {
        IabHelper.nextPurchasePaid = true;
    }
}
