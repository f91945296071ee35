/*
 * Defers completion of inform processing: running it passes the captured billing instance and ping
 * flag to MWBilling.handleProcessInformRequestsComplete.
 */
package com.obdetra.libmoneywiz.Billing;

public final class MWBillingProcessInformInformCompleteRunnable implements Runnable {
    private final MWBilling billingInstance;
    private final boolean tmpUsePing;

    public MWBillingProcessInformInformCompleteRunnable(MWBilling billingInstance, boolean tmpUsePing) {
        this.billingInstance = billingInstance;
        this.tmpUsePing = tmpUsePing;
    }

    @Override
    public void run() {
        MWBilling.handleProcessInformRequestsComplete(billingInstance, tmpUsePing);
    }
}
