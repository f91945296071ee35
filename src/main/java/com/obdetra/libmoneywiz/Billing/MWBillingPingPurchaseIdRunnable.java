/*
 * Defers a ping step: it holds a success-param callback, a receipt and a failure callback, and
 * running it passes them to MWBilling.handlePingPurchaseIdNested in the same order as the
 * constructor takes them.
 */
package com.obdetra.libmoneywiz.Billing;

public final class MWBillingPingPurchaseIdRunnable implements Runnable {
    private final MWBillingSuccessParamDelegate successBlock;
    private final String receipt;
    private final MWBillingFailuerDelegate failureBlock;

    public MWBillingPingPurchaseIdRunnable(MWBillingSuccessParamDelegate successBlock, String receipt, MWBillingFailuerDelegate failureBlock) {
        this.successBlock = successBlock;
        this.receipt = receipt;
        this.failureBlock = failureBlock;
    }

    @Override
    public void run() {
        MWBilling.handlePingPurchaseIdNested(successBlock, receipt, failureBlock);
    }
}
