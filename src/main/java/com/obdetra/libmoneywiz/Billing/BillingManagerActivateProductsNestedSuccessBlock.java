/*
 * Binds a product id and a purchase id to a no-argument success callback, so that when it fires
 * BillingManager.handleActivateProductsNestedSuccess receives both ids it could not otherwise
 * know.
 */
package com.obdetra.libmoneywiz.Billing;

public final class BillingManagerActivateProductsNestedSuccessBlock implements MWBillingSuccessDelegate {
    private final String productId;
    private final String purchaseId;

    public BillingManagerActivateProductsNestedSuccessBlock(String productId, String purchaseId) {
        this.productId = productId;
        this.purchaseId = purchaseId;
    }

    @Override
    public void MWBillingSuccessBlock() {
        BillingManager.handleActivateProductsNestedSuccess(productId, purchaseId);
    }
}
