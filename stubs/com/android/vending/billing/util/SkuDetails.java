// Stand-in for the Google Play in-app billing helper classes (com.android.vending.billing.util).
// A product the store offers, with its price as display text.
package com.android.vending.billing.util;

public class SkuDetails {

    private final String sku;
    private final String price;

    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
