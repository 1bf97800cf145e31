/*
 * Stand-in for the app store's in-app billing service: one purchase.
 */
package com.jalleza.gizmootlib.util;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
