/*
 * Packages a failure callback and an error string as a Runnable, so that reporting the failure
 * through MWBilling.handleOnFailure waits until the holder of the runnable executes it.
 */
package com.obdetra.libmoneywiz.Billing;

public final class MWBillingOnFailureRunnable implements Runnable {
    private final MWBillingFailuerDelegate failureBlock;
    private final String errorString;

    public MWBillingOnFailureRunnable(MWBillingFailuerDelegate failureBlock, String errorString) {
        this.failureBlock = failureBlock;
        this.errorString = errorString;
    }

    @Override
    public void run() {
        MWBilling.handleOnFailure(failureBlock, errorString);
    }
}
