/*
 * A stateless, shared RxJava error handler that prints the stack trace of each throwable it
 * receives, and the private constructor leaves INSTANCE as its only instance.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Refund;

import io.reactivex.functions.Consumer;

public final class PrintStackTraceConsumer implements Consumer<Throwable> {
    public static final PrintStackTraceConsumer INSTANCE = new PrintStackTraceConsumer();

    private PrintStackTraceConsumer() {
    }

    @Override
    public final void accept(Throwable th) {
        th.printStackTrace();
    }
}
