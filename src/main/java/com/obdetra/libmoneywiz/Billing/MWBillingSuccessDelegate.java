package com.obdetra.libmoneywiz.Billing;

/**
 * Success callback of a billing request that carries no result.
 */
public interface MWBillingSuccessDelegate {
    /**
     * MWBilling calls it on the main thread, only when the product is active.
     */
    void MWBillingSuccessBlock();
}
