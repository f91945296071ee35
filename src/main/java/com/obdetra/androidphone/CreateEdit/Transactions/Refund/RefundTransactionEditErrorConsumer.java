/*
 * Error consumer for the refund edit stream; the throwable it receives is dropped without any
 * action.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Refund;

import io.reactivex.functions.Consumer;

/**
 * Stateless error handler for the other Done subscription; shared through INSTANCE.
 */
public final class RefundTransactionEditErrorConsumer implements Consumer {
    public static final RefundTransactionEditErrorConsumer INSTANCE = new RefundTransactionEditErrorConsumer();

    /**
     * The constructor is private, so INSTANCE is the only object of this class.
     */
    private RefundTransactionEditErrorConsumer() {
    }

    @Override
    public final void accept(Object o) throws Exception {
        // The error is ignored, as the Done subscriptions of the fragment ignore theirs.
    }
}
