/*
 * Stateless RxJava error consumer, shared through INSTANCE, that casts each error to Throwable and
 * forwards it to ObdeTraManager.ignoreRefreshError; a non-Throwable argument throws
 * ClassCastException.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import io.reactivex.functions.Consumer;

public final class ObdeTraManagerNotifyOnlineBankUserRefreshedErrorConsumer implements Consumer {
    public static final ObdeTraManagerNotifyOnlineBankUserRefreshedErrorConsumer INSTANCE = new ObdeTraManagerNotifyOnlineBankUserRefreshedErrorConsumer();

    private ObdeTraManagerNotifyOnlineBankUserRefreshedErrorConsumer() {
    }

    @Override
    public final void accept(Object obj) throws Exception {
        ObdeTraManager.ignoreRefreshError((Throwable) obj);
    }
}
