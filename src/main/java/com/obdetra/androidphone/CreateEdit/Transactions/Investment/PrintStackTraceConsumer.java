/*
 * Shared, stateless RxJava error consumer: it casts each received object to Throwable and prints
 * its stack trace, and is reached through the single INSTANCE.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Investment;

import io.reactivex.functions.Consumer;

public final class PrintStackTraceConsumer implements Consumer {
    public static final PrintStackTraceConsumer INSTANCE = new PrintStackTraceConsumer();

    private PrintStackTraceConsumer() {
    }

    @Override
    public final void accept(Object obj) {
        ((Throwable) obj).printStackTrace();
    }
}
