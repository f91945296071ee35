/*
 * Defers an IP request: it keeps only a success-param callback and a failure callback, and running
 * it hands both to MWBilling.handleRequestIp.
 */
package com.obdetra.libmoneywiz.Billing;

public final class MWBillingRequestIpRunnable implements Runnable {
    private final MWBillingSuccessParamDelegate successBlock;
    private final MWBillingFailuerDelegate failureBlock;

    public MWBillingRequestIpRunnable(MWBillingSuccessParamDelegate successBlock, MWBillingFailuerDelegate failureBlock) {
        this.successBlock = successBlock;
        this.failureBlock = failureBlock;
    }

    @Override
    public void run() {
        MWBilling.handleRequestIp(successBlock, failureBlock);
    }
}
