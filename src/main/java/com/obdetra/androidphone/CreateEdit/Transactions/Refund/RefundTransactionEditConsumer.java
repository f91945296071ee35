/*
 * Keeps the refund values gathered when Done is tapped for an existing refund. Once the stream
 * emits a ObdeTraManager, accept hands them with that manager to the fragment's
 * editRefundTransaction.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Refund;

import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import io.reactivex.functions.Consumer;

import java.util.List;

/**
 * Same capture as RefundTransactionCreateConsumer, but forwards to the edit handler.
 */
public final class RefundTransactionEditConsumer implements Consumer {
    private final RefundTransactionVCFragment fragment;
    /**
     * Doubles and Strings are immutable, so these values are fixed at construction. Any of them
     * may be null, because nothing here checks them.
     */
    private final Double exchangeRate;
    private final Double fromAmount;
    private final Double toAmount;
    private final Double otherAmount;
    private final Double forexAmount;
    /**
     * Only the list reference is kept, so later changes to the list's contents reach
     * editRefundTransaction.
     */
    private final List accounts;
    private final String payeeName;
    private final String currencyName;
    private final String forexCurrencyName;

    /**
     * Constructor order differs from field order; callers must pass arguments in this order.
     */
    public RefundTransactionEditConsumer(
        RefundTransactionVCFragment fragment,
        List accounts,
        String payeeName,
        Double exchangeRate,
        Double fromAmount,
        Double toAmount,
        String currencyName,
        Double otherAmount,
        String forexCurrencyName,
        Double forexAmount) {
        this.fragment = fragment;
        this.exchangeRate = exchangeRate;
        this.fromAmount = fromAmount;
        this.toAmount = toAmount;
        this.otherAmount = otherAmount;
        this.forexAmount = forexAmount;
        this.accounts = accounts;
        this.payeeName = payeeName;
        this.currencyName = currencyName;
        this.forexCurrencyName = forexCurrencyName;
    }

    @Override
    public final void accept(Object o) throws Exception {
        // Arguments go out in constructor order, followed by the emitted manager, which must be a
        // ObdeTraManager.
        this.fragment.editRefundTransaction(
            this.accounts,
            this.payeeName,
            this.exchangeRate,
            this.fromAmount,
            this.toAmount,
            this.currencyName,
            this.otherAmount,
            this.forexCurrencyName,
            this.forexAmount,
            (ObdeTraManager) o);
    }
}
