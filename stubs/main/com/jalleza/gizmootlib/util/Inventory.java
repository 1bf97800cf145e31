/*
 * Stand-in for the app store's in-app billing service: the purchases the store holds.
 */
package com.jalleza.gizmootlib.util;

public class Inventory {
    public boolean hasPurchase(String sku) {
        return IabHelper.purchased(sku);
    }
}
