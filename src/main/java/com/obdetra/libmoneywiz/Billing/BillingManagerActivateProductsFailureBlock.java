/*
 * Holds a product id so that a later billing failure, when this callback fires, reaches
 * BillingManager.handleActivateProductsFailure together with the product it belongs to.
 */
package com.obdetra.libmoneywiz.Billing;

import com.obdetra.libmoneywiz.Utils.NSError;

public final class BillingManagerActivateProductsFailureBlock implements MWBillingFailuerDelegate {
    private final String productId;

    public BillingManagerActivateProductsFailureBlock(String productId) {
        this.productId = productId;
    }

    @Override
    public void MWBillingFailuerBlock(NSError error) {
        BillingManager.handleActivateProductsFailure(productId, error);
    }
}
