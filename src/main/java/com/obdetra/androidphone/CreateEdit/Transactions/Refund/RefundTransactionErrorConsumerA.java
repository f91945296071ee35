package com.obdetra.androidphone.CreateEdit.Transactions.Refund;

import io.reactivex.functions.Consumer;

/**
 * Stateless error handler for one Done subscription; shared through INSTANCE.
 */
public final class RefundTransactionErrorConsumerA implements Consumer {
    public static final RefundTransactionErrorConsumerA INSTANCE = new RefundTransactionErrorConsumerA();

    private RefundTransactionErrorConsumerA() {
    }

    @Override
    public final void accept(Object o) throws Exception {
        // Non-Throwable input fails the cast before the handler is reached.
        RefundTransactionVCFragment._lambda$tapDone$5((Throwable) o);
    }
}
