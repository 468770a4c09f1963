/*
 * Stand-in for the billing helper's inventory: the purchases the user owns and has not consumed.
 * There is no store catalogue here, so it holds no product details.
 */
package org.cocos2dx.plugin.util;

import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases;

    Inventory(Map<String, Purchase> purchases) {
        this.purchases = purchases;
    }

    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    @Override
    public String toString() {
        return "Inventory" + purchases.keySet();
    }
}
