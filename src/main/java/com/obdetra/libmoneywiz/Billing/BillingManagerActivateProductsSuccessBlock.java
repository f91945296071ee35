/*
 * Binds a product id and a purchase id to a no-argument success callback; firing it hands both ids
 * to BillingManager.handleActivateProductsSuccess, not to the nested variant.
 */
package com.obdetra.libmoneywiz.Billing;

public final class BillingManagerActivateProductsSuccessBlock implements MWBillingSuccessDelegate {
    private final String productId;
    private final String purchaseId;

    public BillingManagerActivateProductsSuccessBlock(String productId, String purchaseId) {
        this.productId = productId;
        this.purchaseId = purchaseId;
    }

    @Override
    public void MWBillingSuccessBlock() {
        BillingManager.handleActivateProductsSuccess(productId, purchaseId);
    }
}
