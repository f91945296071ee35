/*
 * Stateless billing failure callback that passes each reported NSError to
 * ObdeTraManager.ignoreSilverWizServerError.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import com.obdetra.libmoneywiz.Billing.MWBillingFailuerDelegate;
import com.obdetra.libmoneywiz.Utils.NSError;

public final class ObdeTraManagerCheckSubscriptionsFailureDelegate implements MWBillingFailuerDelegate {
    public static final ObdeTraManagerCheckSubscriptionsFailureDelegate INSTANCE = new ObdeTraManagerCheckSubscriptionsFailureDelegate();

    /**
     * The private constructor leaves INSTANCE as the only instance.
     */
    private ObdeTraManagerCheckSubscriptionsFailureDelegate() {
    }

    @Override
    public final void MWBillingFailuerBlock(NSError nSError) {
        ObdeTraManager.ignoreSilverWizServerError(nSError);
    }
}
