/*
 * Turns each emission into a call to checkAndShowAccountConvertAmount on the fragment it was built
 * with.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Refund;

import io.reactivex.functions.Consumer;

/**
 * On an emission, lets the fragment check whether the account amount needs converting.
 */
public final class RefundTransactionCheckConvertAmountConsumer implements Consumer {
    private final RefundTransactionVCFragment fragment;

    public RefundTransactionCheckConvertAmountConsumer(RefundTransactionVCFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void accept(Object o) throws Exception {
        // The emitted value is ignored; only the emission itself matters.
        this.fragment.checkAndShowAccountConvertAmount();
    }
}
