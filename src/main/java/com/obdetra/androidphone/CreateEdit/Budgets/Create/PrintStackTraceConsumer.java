/*
 * Prints the stack trace of each error an RxJava stream hands it; one shared instance serves every
 * subscriber.
 */
package com.obdetra.androidphone.CreateEdit.Budgets.Create;

import io.reactivex.functions.Consumer;

public final class PrintStackTraceConsumer implements Consumer {
    public static final PrintStackTraceConsumer INSTANCE = new PrintStackTraceConsumer();

    private PrintStackTraceConsumer() {
    }

    /**
     * The value is cast to Throwable, so passing anything else throws ClassCastException.
     */
    @Override
    public final void accept(Object obj) {
        ((Throwable) obj).printStackTrace();
    }
}
