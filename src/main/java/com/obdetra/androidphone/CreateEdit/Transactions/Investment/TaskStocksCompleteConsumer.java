package com.obdetra.androidphone.CreateEdit.Transactions.Investment;

import io.reactivex.functions.Consumer;

/**
 * Forwards each emitted value, together with the captured owner, to the owner class's static
 * completion handler, so the subscriber needs no lambda of its own.
 */
public final class TaskStocksCompleteConsumer implements Consumer {
    private final InvestmentTransactionVC$TaskStocks$1 owner;

    public TaskStocksCompleteConsumer(InvestmentTransactionVC$TaskStocks$1 owner) {
        this.owner = owner;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        InvestmentTransactionVC$TaskStocks$1._lambda$complete$0(this.owner, obj);
    }
}
