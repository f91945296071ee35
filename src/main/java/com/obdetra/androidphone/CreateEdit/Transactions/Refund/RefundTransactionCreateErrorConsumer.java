/*
 * Error consumer for the refund create stream; the throwable it receives is dropped without any
 * action.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Refund;

import io.reactivex.functions.Consumer;

/**
 * Stateless error handler for one Done subscription; shared through INSTANCE.
 */
public final class RefundTransactionCreateErrorConsumer implements Consumer {
    public static final RefundTransactionCreateErrorConsumer INSTANCE = new RefundTransactionCreateErrorConsumer();

    /**
     * The constructor is private, so INSTANCE is the only object of this class.
     */
    private RefundTransactionCreateErrorConsumer() {
    }

    @Override
    public final void accept(Object o) throws Exception {
        // The error is ignored, as the Done subscriptions of the fragment ignore theirs.
    }
}
