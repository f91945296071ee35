/*
 * Stateless RxJava error consumer, shared through INSTANCE, that casts each error to Throwable and
 * hands it to ObdeTraManager.ignoreReplaceRepeatableBudgetError.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import io.reactivex.functions.Consumer;

public final class ObdeTraManagerReplaceBudgetsCategoryErrorConsumer implements Consumer {
    public static final ObdeTraManagerReplaceBudgetsCategoryErrorConsumer INSTANCE = new ObdeTraManagerReplaceBudgetsCategoryErrorConsumer();

    private ObdeTraManagerReplaceBudgetsCategoryErrorConsumer() {
    }

    @Override
    public final void accept(Object obj) throws Exception {
        ObdeTraManager.ignoreReplaceRepeatableBudgetError((Throwable) obj);
    }
}
