/*
 * Turns each emission into a call to showPendingTransactionHelpOnceInWindow on the fragment it was
 * built with.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Refund;

import io.reactivex.functions.Consumer;

/**
 * On an emission, lets the fragment show the pending-transaction help once.
 */
public final class RefundTransactionShowPendingHelpConsumer implements Consumer {
    private final RefundTransactionVCFragment fragment;

    public RefundTransactionShowPendingHelpConsumer(RefundTransactionVCFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void accept(Object o) throws Exception {
        // The emitted value is ignored; only the emission matters.
        this.fragment.showPendingTransactionHelpOnceInWindow();
    }
}
