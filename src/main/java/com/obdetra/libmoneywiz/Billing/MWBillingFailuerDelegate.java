package com.obdetra.libmoneywiz.Billing;

import com.obdetra.libmoneywiz.Utils.NSError;

/**
 * Failure callback of a billing request.
 */
public interface MWBillingFailuerDelegate {
    /**
     * Called on the request's thread unless MWBilling posts it to the main thread.
     */
    void MWBillingFailuerBlock(NSError error);
}
