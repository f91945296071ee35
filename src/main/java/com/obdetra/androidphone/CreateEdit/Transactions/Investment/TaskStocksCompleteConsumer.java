/*
 * RxJava consumer bound to one TaskStocks owner when it is built; each accepted value goes
 * unchanged to the owner's onInvestmentRatesComplete, and any exception thrown there propagates
 * back to RxJava.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Investment;

import io.reactivex.functions.Consumer;

public final class TaskStocksCompleteConsumer implements Consumer {
    private final InvestmentTransactionVC.TaskStocks owner;

    public TaskStocksCompleteConsumer(InvestmentTransactionVC.TaskStocks owner) {
        this.owner = owner;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        this.owner.onInvestmentRatesComplete(obj);
    }
}
