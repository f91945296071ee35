/*
 * Carries the context of a validation request: billing instance, purchase and product ids, receipt
 * and the caller's outer success and failure callbacks. When the inner request succeeds, these and
 * its untyped result go to MWBilling.handleValidatePurchaseId, mirroring the ping version but with
 * a different handler.
 */
package com.obdetra.libmoneywiz.Billing;

public final class MWBillingValidatePurchaseIdSuccessParamBlock implements MWBillingSuccessParamDelegate {
    private final MWBilling billingInstance;
    private final String purchaseId;
    private final String productId;
    private final String receipt;
    private final MWBillingSuccessDelegate successBlock;
    private final MWBillingFailuerDelegate failureBlock;

    /**
     * Purchase id precedes product id; both are Strings, so the compiler cannot catch a swap at
     * the call site.
     */
    public MWBillingValidatePurchaseIdSuccessParamBlock(MWBilling billingInstance, String purchaseId, String productId, String receipt, MWBillingSuccessDelegate successBlock, MWBillingFailuerDelegate failureBlock) {
        this.billingInstance = billingInstance;
        this.purchaseId = purchaseId;
        this.productId = productId;
        this.receipt = receipt;
        this.successBlock = successBlock;
        this.failureBlock = failureBlock;
    }

    @Override
    public void MWBillingSuccessParamBlock(Object successParam) {
        MWBilling.handleValidatePurchaseId(billingInstance, purchaseId, productId, receipt, successBlock, failureBlock, successParam);
    }
}
