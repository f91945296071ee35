package com.obdetra.androidphone.CreateEdit.Transactions.Income;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import io.reactivex.functions.Consumer;

/**
 * Consumer with the same captured values as ScheduledIncomeCreateDepositConsumer, but it calls
 * the update step instead.
 */
public final /* synthetic */ class ScheduledIncomeUpdateDepositConsumer implements Consumer {
    private final Account account;
    private final int number;
    private final String text;
    private final Double amount;
    private final ScheduledIncomeTransactionVC viewController;

    public ScheduledIncomeUpdateDepositConsumer(ScheduledIncomeTransactionVC viewController, Account account, int number, String text, Double amount) {
        this.viewController = viewController;
        this.account = account;
        this.number = number;
        this.text = text;
        this.amount = amount;
    }

    @Override
    public void accept(Object obj) throws Exception {
        // number is a primitive int, so it is copied here and later changes to the caller's
        // variable are not seen.
        ScheduledIncomeTransactionVC.updateScheduledDeposit(this.viewController, this.account, this.number, this.text, this.amount, (ObdeTraManager) obj);
    }
}
