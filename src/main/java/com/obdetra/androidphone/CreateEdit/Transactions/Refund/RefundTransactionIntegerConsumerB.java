package com.obdetra.androidphone.CreateEdit.Transactions.Refund;

import io.reactivex.functions.Consumer;

/**
 * Adapts an Integer emission to the fragment's second static handler, keeping the fragment it was
 * built with.
 */
public final class RefundTransactionIntegerConsumerB implements Consumer {
    private final RefundTransactionVCFragment fragment;

    public RefundTransactionIntegerConsumerB(RefundTransactionVCFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void accept(Object o) throws Exception {
        // The cast throws ClassCastException if the stream emits anything other than an Integer.
        RefundTransactionVCFragment._lambda$null$2(this.fragment, (Integer) o);
    }
}
