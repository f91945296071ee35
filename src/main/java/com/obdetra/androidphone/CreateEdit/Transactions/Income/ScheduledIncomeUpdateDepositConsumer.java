/*
 * Keeps the values taken when an existing scheduled income is saved. Once the stream emits a
 * ObdeTraManager, accept passes them with that manager to the static updateScheduledDeposit of
 * ScheduledIncomeTransactionVC.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Income;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import io.reactivex.functions.Consumer;

/**
 * Consumer with the same captured values as ScheduledIncomeCreateDepositConsumer, but it calls
 * the update step instead.
 */
public final class ScheduledIncomeUpdateDepositConsumer implements Consumer {
    private final Account account;
    private final int repeatTimeUnit;
    private final String payee;
    /**
     * This is boxed, so a null amount is passed on without a check here.
     */
    private final Double amount;
    private final ScheduledIncomeTransactionVC viewController;

    /**
     * Stores each argument as given, with no null checks.
     */
    public ScheduledIncomeUpdateDepositConsumer(ScheduledIncomeTransactionVC viewController, Account account, int repeatTimeUnit, String payee, Double amount) {
        this.viewController = viewController;
        this.account = account;
        this.repeatTimeUnit = repeatTimeUnit;
        this.payee = payee;
        this.amount = amount;
    }

    @Override
    public void accept(Object obj) throws Exception {
        // repeatTimeUnit is a primitive int, so it is copied here and later changes to the
        // caller's variable are not seen.
        ScheduledIncomeTransactionVC.updateScheduledDeposit(this.viewController, this.account, this.repeatTimeUnit, this.payee, this.amount, (ObdeTraManager) obj);
    }
}
