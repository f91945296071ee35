/*
 * Stateless RxJava error consumer, shared through INSTANCE, that casts each error to Throwable and
 * forwards it to ObdeTraManager.ignoreUpdateVoidChequeStatusError.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import io.reactivex.functions.Consumer;

public final class ObdeTraManagerUpdateVoidChequeErrorConsumer implements Consumer {
    public static final ObdeTraManagerUpdateVoidChequeErrorConsumer INSTANCE = new ObdeTraManagerUpdateVoidChequeErrorConsumer();

    private ObdeTraManagerUpdateVoidChequeErrorConsumer() {
    }

    @Override
    public final void accept(Object obj) throws Exception {
        ObdeTraManager.ignoreUpdateVoidChequeStatusError((Throwable) obj);
    }
}
