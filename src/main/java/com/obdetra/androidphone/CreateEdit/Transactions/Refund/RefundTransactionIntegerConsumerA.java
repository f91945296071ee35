package com.obdetra.androidphone.CreateEdit.Transactions.Refund;

import io.reactivex.functions.Consumer;

/**
 * Adapts an Integer emission to the fragment's static handler, keeping the fragment it was built
 * with.
 */
public final class RefundTransactionIntegerConsumerA implements Consumer {
    private final RefundTransactionVCFragment fragment;

    public RefundTransactionIntegerConsumerA(RefundTransactionVCFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void accept(Object o) throws Exception {
        // The cast throws ClassCastException if the stream emits anything other than an Integer.
        RefundTransactionVCFragment._lambda$null$3(this.fragment, (Integer) o);
    }
}
