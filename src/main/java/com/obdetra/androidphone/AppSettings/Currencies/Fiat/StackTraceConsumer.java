/*
 * A shared, stateless error handler for stream subscriptions that prints the stack trace of each
 * item it receives. Each item must be a Throwable.
 */
package com.obdetra.androidphone.AppSettings.Currencies.Fiat;

import io.reactivex.functions.Consumer;

/**
 * Should be used as argument in .subscribe(Consumer) method
 */
public final class StackTraceConsumer implements Consumer {

    public static final StackTraceConsumer INSTANCE = new StackTraceConsumer();

    private StackTraceConsumer() {

    }

    @Override
    public final void accept(final Object o) {
        ((Throwable) o).printStackTrace();
    }


}
