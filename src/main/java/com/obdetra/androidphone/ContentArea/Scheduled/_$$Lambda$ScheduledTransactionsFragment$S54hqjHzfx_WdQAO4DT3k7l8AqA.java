package com.obdetra.androidphone.ContentArea.Scheduled;

import com.obdetra.libmoneywiz.Utils.CompleteBlock;

/**
 * Completion callback holding one ScheduledTransactionsFragment. It forwards the result object to
 * its static _lambda$setupGravatar$0 handler.
 */
public final class _$$Lambda$ScheduledTransactionsFragment$S54hqjHzfx_WdQAO4DT3k7l8AqA implements CompleteBlock {
    private final ScheduledTransactionsFragment f$0;

    public _$$Lambda$ScheduledTransactionsFragment$S54hqjHzfx_WdQAO4DT3k7l8AqA(ScheduledTransactionsFragment scheduledTransactionsFragment) {
        this.f$0 = scheduledTransactionsFragment;
    }

    @Override
    public final void complete(Object obj) {
        ScheduledTransactionsFragment._lambda$setupGravatar$0(this.f$0, obj);
    }
}
