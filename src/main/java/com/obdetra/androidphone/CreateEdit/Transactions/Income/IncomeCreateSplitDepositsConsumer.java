/*
 * RxJava Consumer that captures the income form values when it is built. When the stream emits an
 * ObdeTraManager, it passes those values and the manager to the static
 * IncomeTransactionVC.createSplitDepositTransactions. The values are fixed at construction, apart
 * from the contents of the list, which is held by reference. Form edits made after the consumer is
 * built therefore do not reach the call.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Income;

import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

/**
 * Consumer like the one with three texts but without thirdText; it captures the form values for
 * the tapDone step.
 */
public final class IncomeCreateSplitDepositsConsumer implements Consumer {
    private final IncomeTransactionVC viewController;
    /**
     * Raw list; its element type is not checked here and depends on the caller.
     */
    private final ArrayList selectedAccounts;
    private final String payee;
    private final Double conversionRate;
    private final Double fromAmount;
    private final Double toAmount;
    private final Double otherAmount;
    private final String baseCurrency;
    private final Double amountInCurrency;

    /**
     * amountInCurrency is the last argument, after baseCurrency, so a caller that mixes up the two
     * Double positions passes wrong values without any compile error.
     */
    public IncomeCreateSplitDepositsConsumer(IncomeTransactionVC viewController, ArrayList selectedAccounts, String payee, Double conversionRate, Double fromAmount, Double toAmount, Double otherAmount, String baseCurrency, Double amountInCurrency) {
        this.viewController = viewController;
        this.selectedAccounts = selectedAccounts;
        this.payee = payee;
        this.conversionRate = conversionRate;
        this.fromAmount = fromAmount;
        this.toAmount = toAmount;
        this.otherAmount = otherAmount;
        this.baseCurrency = baseCurrency;
        this.amountInCurrency = amountInCurrency;
    }

    @Override
    public void accept(Object obj) throws Exception {
        // The argument order here must match the static method exactly; the cast requires a
        // ObdeTraManager item.
        IncomeTransactionVC.createSplitDepositTransactions(this.viewController, this.selectedAccounts, this.payee, this.conversionRate, this.fromAmount, this.toAmount, this.otherAmount, this.baseCurrency, this.amountInCurrency, (ObdeTraManager) obj);
    }
}
