package com.obdetra.androidphone.CreateEdit.Transactions.Refund;

import io.reactivex.functions.Consumer;

/**
 * On an emission, lets the fragment check whether the account amount needs converting.
 */
public final class RefundTransactionIntegerConsumerA implements Consumer {
    private final RefundTransactionVCFragment fragment;

    public RefundTransactionIntegerConsumerA(RefundTransactionVCFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void accept(Object o) throws Exception {
        this.fragment.checkAndShowAccountConvertAmount();
    }
}
