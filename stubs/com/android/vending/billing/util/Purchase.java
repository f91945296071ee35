// Stand-in for the Google Play in-app billing helper classes (com.android.vending.billing.util).
// One purchase of a product, as the store reports it.
package com.android.vending.billing.util;

public class Purchase {

    private final String sku;
    private final String token;
    private final long purchaseTime;

    public Purchase(String sku, String token, long purchaseTime) {
        this.sku = sku;
        this.token = token;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
