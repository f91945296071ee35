package com.obdetra.androidphone.CreateEdit.Transactions.Refund;

import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import io.reactivex.functions.Consumer;

import java.util.List;

/**
 * Same capture as RefundTransactionCreateConsumer, but forwards to the edit handler.
 */
public final class RefundTransactionEditConsumer implements Consumer {
    private final RefundTransactionVCFragment fragment;
    private final Double param1;
    private final Double param2;
    private final Double param3;
    private final Double param4;
    private final Double param5;
    private final List param6;
    private final String param7;
    private final String param8;
    private final String param9;

    /**
     * Constructor order differs from field numbering; callers must pass arguments in this order.
     */
    public RefundTransactionEditConsumer(
        RefundTransactionVCFragment fragment,
        List param6,
        String param7,
        Double param1,
        Double param2,
        Double param3,
        String param8,
        Double param4,
        String param9,
        Double param5) {
        this.fragment = fragment;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
        this.param4 = param4;
        this.param5 = param5;
        this.param6 = param6;
        this.param7 = param7;
        this.param8 = param8;
        this.param9 = param9;
    }

    @Override
    public final void accept(Object o) throws Exception {
        // Arguments go out in constructor order, followed by the emitted manager, which must be a
        // ObdeTraManager.
        this.fragment.editRefundTransaction(
            this.param6,
            this.param7,
            this.param1,
            this.param2,
            this.param3,
            this.param8,
            this.param4,
            this.param9,
            this.param5,
            (ObdeTraManager) o);
    }
}
