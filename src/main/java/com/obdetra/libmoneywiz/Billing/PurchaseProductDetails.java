package com.obdetra.libmoneywiz.Billing;

/**
 * A subscription product as the store offers it: its store id and price text.
 */
public class PurchaseProductDetails {

    private final String productId;
    /**
     * The price is kept as the store's display text and is never parsed to a number here.
     */
    private final String price;

    public PurchaseProductDetails(String productId, String price) {
        this.productId = productId;
        this.price = price;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }
}
