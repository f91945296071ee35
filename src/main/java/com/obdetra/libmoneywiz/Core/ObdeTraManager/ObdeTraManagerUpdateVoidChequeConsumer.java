/*
 * RxJava consumer that calls ObdeTraManager.updateVoidChequeStatusForTransaction with the
 * transaction fixed at construction and the emitted item, which must be an ObdeTraManager or the
 * cast throws.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import com.obdetra.libmoneywiz.Core.CoreData.Transaction;

import io.reactivex.functions.Consumer;

public final class ObdeTraManagerUpdateVoidChequeConsumer implements Consumer {
    private final Transaction transaction;

    public ObdeTraManagerUpdateVoidChequeConsumer(Transaction transaction) {
        this.transaction = transaction;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        ObdeTraManager.updateVoidChequeStatusForTransaction(this.transaction, (ObdeTraManager) obj);
    }
}
