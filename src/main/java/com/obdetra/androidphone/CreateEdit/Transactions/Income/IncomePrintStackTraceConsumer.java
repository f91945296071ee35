/*
 * A stateless RxJava consumer, shared through one instance, that prints the stack trace of each
 * error it receives to standard error.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Income;

import io.reactivex.functions.Consumer;

public final class IncomePrintStackTraceConsumer implements Consumer {
    public static final IncomePrintStackTraceConsumer INSTANCE = new IncomePrintStackTraceConsumer();

    private IncomePrintStackTraceConsumer() {
    }

    /**
     * Each value is cast to Throwable, so a non-Throwable value throws ClassCastException.
     */
    @Override
    public void accept(Object obj) {
        ((Throwable) obj).printStackTrace();
    }
}
