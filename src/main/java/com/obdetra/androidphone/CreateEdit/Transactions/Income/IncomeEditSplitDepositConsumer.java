/*
 * RxJava Consumer that captures the income form values when it is built. When the stream emits an
 * ObdeTraManager, it passes them and the manager to the static
 * IncomeTransactionVC.editSplitDepositTransaction. amountInCurrency is declared first among the
 * fields, is the last constructor argument, and goes just before the manager in the call. When
 * changing any of these, check each order against the others.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Income;

import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

/**
 * Consumer that carries the values captured from the income form and hands them, together with the
 * emitted ObdeTraManager, to the tapDone step.
 */
public final class IncomeEditSplitDepositConsumer implements Consumer {
    private final IncomeTransactionVC viewController;
    /**
     * The order of field declarations has no effect; only the constructor's assignments and the
     * argument order in accept matter.
     */
    private final Double amountInCurrency;
    private final ArrayList selectedAccounts;
    private final String payee;
    private final Double conversionRate;
    private final Double fromAmount;
    private final Double toAmount;
    private final Double otherAmount;
    private final String baseCurrency;
    private final String thirdText;

    /**
     * The constructor order differs from the call order: amountInCurrency comes last here but is
     * stored first, so swapping arguments silently passes the wrong amount.
     */
    public IncomeEditSplitDepositConsumer(IncomeTransactionVC viewController, ArrayList selectedAccounts, String payee, Double conversionRate, Double fromAmount, Double toAmount, Double otherAmount, String baseCurrency, String thirdText, Double amountInCurrency) {
        this.viewController = viewController;
        this.selectedAccounts = selectedAccounts;
        this.payee = payee;
        this.conversionRate = conversionRate;
        this.fromAmount = fromAmount;
        this.toAmount = toAmount;
        this.otherAmount = otherAmount;
        this.baseCurrency = baseCurrency;
        this.thirdText = thirdText;
        this.amountInCurrency = amountInCurrency;
    }

    @Override
    public void accept(Object obj) throws Exception {
        // The emitted item must be a ObdeTraManager, or this cast throws ClassCastException
        // inside the stream.
        IncomeTransactionVC.editSplitDepositTransaction(this.viewController, this.selectedAccounts, this.payee, this.conversionRate, this.fromAmount, this.toAmount, this.otherAmount, this.baseCurrency, this.amountInCurrency, (ObdeTraManager) obj);
    }
}
