/*
 * Stateless RxJava error consumer, shared through INSTANCE, that casts each error to Throwable and
 * forwards it to ObdeTraManager.ignoreReconnectError; a non-Throwable argument throws
 * ClassCastException.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import io.reactivex.functions.Consumer;

public final class ObdeTraManagerNotifyOnlineBankUserReconnectedErrorConsumer implements Consumer {
    public static final ObdeTraManagerNotifyOnlineBankUserReconnectedErrorConsumer INSTANCE = new ObdeTraManagerNotifyOnlineBankUserReconnectedErrorConsumer();

    private ObdeTraManagerNotifyOnlineBankUserReconnectedErrorConsumer() {
    }

    @Override
    public final void accept(Object obj) throws Exception {
        ObdeTraManager.ignoreReconnectError((Throwable) obj);
    }
}
