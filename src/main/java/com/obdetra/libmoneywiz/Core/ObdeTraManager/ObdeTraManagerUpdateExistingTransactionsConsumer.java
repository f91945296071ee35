/*
 * RxJava consumer that, for each emitted item, calls
 * ObdeTraManager.updateExistingTransactionsEntry. It passes the captured manager, two transaction
 * lists and the online bank service, then the emitted item cast to ObdeTraManager.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

public final class ObdeTraManagerUpdateExistingTransactionsConsumer implements Consumer {
    private final ObdeTraManager manager;
    private final ArrayList transactions;
    private final ArrayList fdiTransactions;
    private final OnlineBankService service;

    /**
     * Both lists are kept by reference and not copied, so changes made to them before accept runs
     * are visible to the update.
     */
    public ObdeTraManagerUpdateExistingTransactionsConsumer(ObdeTraManager obdeTraManager, ArrayList transactions, ArrayList fdiTransactions, OnlineBankService onlineBankService) {
        this.manager = obdeTraManager;
        this.transactions = transactions;
        this.fdiTransactions = fdiTransactions;
        this.service = onlineBankService;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        ObdeTraManager.updateExistingTransactionsEntry(this.manager, this.transactions, this.fdiTransactions, this.service, (ObdeTraManager) obj);
    }
}
