/*
 * Packages a purchase id with both a success and a failure callback as a Runnable. Running it
 * passes all three to MWBilling.handleOnSuccess, so that handler has the failure path available as
 * well as the success one.
 */
package com.obdetra.libmoneywiz.Billing;

public final class MWBillingOnSuccessRunnable implements Runnable {
    private final String purchaseId;
    private final MWBillingFailuerDelegate failureBlock;
    private final MWBillingSuccessDelegate successBlock;

    public MWBillingOnSuccessRunnable(String purchaseId, MWBillingFailuerDelegate failureBlock, MWBillingSuccessDelegate successBlock) {
        this.purchaseId = purchaseId;
        this.failureBlock = failureBlock;
        this.successBlock = successBlock;
    }

    @Override
    public void run() {
        MWBilling.handleOnSuccess(purchaseId, failureBlock, successBlock);
    }
}
