/*
 * A stateless RxJava Consumer, shared through INSTANCE, that prints the stack trace of any
 * Throwable it receives.
 */
package com.obdetra.androidphone.AppSettings;

import io.reactivex.functions.Consumer;

public final class StackTracePrintingConsumer implements Consumer {
    public static final StackTracePrintingConsumer INSTANCE = new StackTracePrintingConsumer();

    private StackTracePrintingConsumer() {
    }

    /**
     * Any value that is not a Throwable makes the cast throw ClassCastException.
     */
    @Override
    public final void accept(Object throwable) {
        ((Throwable) throwable).printStackTrace();
    }
}
