/*
 * Carries the full context of a ping request: billing instance, purchase and product ids, receipt
 * and the caller's outer success and failure callbacks. When the inner request succeeds with its
 * untyped result, all of these plus that result go to MWBilling.handlePingPurchaseId.
 */
package com.obdetra.libmoneywiz.Billing;

public final class MWBillingPingPurchaseIdSuccessParamBlock implements MWBillingSuccessParamDelegate {
    private final MWBilling billingInstance;
    private final String purchaseId;
    private final String productId;
    private final String receipt;
    private final MWBillingSuccessDelegate successBlock;
    private final MWBillingFailuerDelegate failureBlock;

    /**
     * The purchase id comes before the product id, and both are Strings, so swapping them at a
     * call site compiles without complaint but sends the wrong ids on.
     */
    public MWBillingPingPurchaseIdSuccessParamBlock(MWBilling billingInstance, String purchaseId, String productId, String receipt, MWBillingSuccessDelegate successBlock, MWBillingFailuerDelegate failureBlock) {
        this.billingInstance = billingInstance;
        this.purchaseId = purchaseId;
        this.productId = productId;
        this.receipt = receipt;
        this.successBlock = successBlock;
        this.failureBlock = failureBlock;
    }

    @Override
    public void MWBillingSuccessParamBlock(Object successParam) {
        MWBilling.handlePingPurchaseId(billingInstance, purchaseId, productId, receipt, successBlock, failureBlock, successParam);
    }
}
