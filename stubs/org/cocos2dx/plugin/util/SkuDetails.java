/*
 * Stand-in for the store's product details. The billing stand-in has no store catalogue, so it
 * never hands one out (see Inventory).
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
