/*
 * Stateless RxJava error consumer, shared through INSTANCE, that casts each error to Throwable and
 * forwards it to ObdeTraManager.ignoreReorderObjectError.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import io.reactivex.functions.Consumer;

public final class ObdeTraManagerUpdateObjectErrorConsumer implements Consumer {
    public static final ObdeTraManagerUpdateObjectErrorConsumer INSTANCE = new ObdeTraManagerUpdateObjectErrorConsumer();

    private ObdeTraManagerUpdateObjectErrorConsumer() {
    }

    @Override
    public final void accept(Object obj) throws Exception {
        ObdeTraManager.ignoreReorderObjectError((Throwable) obj);
    }
}
