/*
 * Keeps the account, repeat unit, payee and amount taken when a scheduled income is saved. Once
 * the stream emits a ObdeTraManager, accept passes all of them with that manager to the static
 * createScheduledDeposit of ScheduledIncomeTransactionVC.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Income;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import io.reactivex.functions.Consumer;

/**
 * Consumer for the scheduled income save; it captures the account, repeat time unit, payee and
 * amount for the tapDone step.
 */
public final class ScheduledIncomeCreateDepositConsumer implements Consumer {
    private final Account account;
    private final int repeatTimeUnit;
    private final String payee;
    /**
     * This is boxed, so a null amount is stored and handed to createScheduledDeposit without any
     * check here.
     */
    private final Double amount;
    /**
     * Passed as the first argument because createScheduledDeposit is static.
     */
    private final ScheduledIncomeTransactionVC viewController;

    /**
     * The constructor takes the view controller first but passes it first again in accept, so both
     * orders agree.
     */
    public ScheduledIncomeCreateDepositConsumer(ScheduledIncomeTransactionVC viewController, Account account, int repeatTimeUnit, String payee, Double amount) {
        this.viewController = viewController;
        this.account = account;
        this.repeatTimeUnit = repeatTimeUnit;
        this.payee = payee;
        this.amount = amount;
    }

    @Override
    public void accept(Object obj) throws Exception {
        // The cast requires the stream to emit a ObdeTraManager.
        ScheduledIncomeTransactionVC.createScheduledDeposit(this.viewController, this.account, this.repeatTimeUnit, this.payee, this.amount, (ObdeTraManager) obj);
    }
}
