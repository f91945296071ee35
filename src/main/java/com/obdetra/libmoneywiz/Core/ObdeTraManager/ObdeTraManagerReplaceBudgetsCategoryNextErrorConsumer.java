/*
 * Stateless RxJava error consumer, shared through INSTANCE, that casts each error to Throwable and
 * hands it to ObdeTraManager.ignoreReplaceBudgetError; other types throw ClassCastException.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import io.reactivex.functions.Consumer;

public final class ObdeTraManagerReplaceBudgetsCategoryNextErrorConsumer implements Consumer {
    public static final ObdeTraManagerReplaceBudgetsCategoryNextErrorConsumer INSTANCE = new ObdeTraManagerReplaceBudgetsCategoryNextErrorConsumer();

    private ObdeTraManagerReplaceBudgetsCategoryNextErrorConsumer() {
    }

    @Override
    public final void accept(Object obj) throws Exception {
        ObdeTraManager.ignoreReplaceBudgetError((Throwable) obj);
    }
}
