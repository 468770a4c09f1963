/*
 * Stand-in for the store's product details: the price as the store's catalogue shows it (see
 * IabHelper). Only the price, which Payments reads, is kept.
 */
package org.cocos2dx.plugin.util;

public class SkuDetails {
    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
