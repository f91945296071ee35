/*
 * Stateless RxJava error consumer, shared through INSTANCE, that casts each error to Throwable and
 * forwards it to ObdeTraManager.ignoreCategoriesDisplayOrderError.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import io.reactivex.functions.Consumer;

public final class ObdeTraManagerCategoriesDisplayOrderErrorConsumer implements Consumer {
    public static final ObdeTraManagerCategoriesDisplayOrderErrorConsumer INSTANCE = new ObdeTraManagerCategoriesDisplayOrderErrorConsumer();

    private ObdeTraManagerCategoriesDisplayOrderErrorConsumer() {
    }

    @Override
    public final void accept(Object obj) throws Exception {
        ObdeTraManager.ignoreCategoriesDisplayOrderError((Throwable) obj);
    }
}
