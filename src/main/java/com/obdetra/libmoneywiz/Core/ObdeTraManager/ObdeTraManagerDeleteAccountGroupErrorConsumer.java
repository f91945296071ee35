/*
 * Stateless RxJava error consumer, shared through INSTANCE, that casts each reported error to
 * Throwable and forwards it to ObdeTraManager.ignoreDeleteAccountGroupError.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import io.reactivex.functions.Consumer;

public final class ObdeTraManagerDeleteAccountGroupErrorConsumer implements Consumer {
    public static final ObdeTraManagerDeleteAccountGroupErrorConsumer INSTANCE = new ObdeTraManagerDeleteAccountGroupErrorConsumer();

    private ObdeTraManagerDeleteAccountGroupErrorConsumer() {
    }

    @Override
    public final void accept(Object obj) throws Exception {
        ObdeTraManager.ignoreDeleteAccountGroupError((Throwable) obj);
    }
}
