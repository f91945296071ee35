/*
 * Stateless RxJava error consumer, shared through INSTANCE, that casts each error to Throwable and
 * hands it to ObdeTraManager.ignoreUpdateExistingTransactionsError; other types throw
 * ClassCastException.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import io.reactivex.functions.Consumer;

public final class ObdeTraManagerUpdateExistingTransactionsErrorConsumer implements Consumer {
    public static final ObdeTraManagerUpdateExistingTransactionsErrorConsumer INSTANCE = new ObdeTraManagerUpdateExistingTransactionsErrorConsumer();

    private ObdeTraManagerUpdateExistingTransactionsErrorConsumer() {
    }

    @Override
    public final void accept(Object obj) throws Exception {
        ObdeTraManager.ignoreUpdateExistingTransactionsError((Throwable) obj);
    }
}
