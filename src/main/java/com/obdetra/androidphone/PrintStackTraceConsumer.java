/*
 * Single shared RxJava consumer for error callbacks: it casts each received value to Throwable and
 * prints the stack trace.
 */
package com.obdetra.androidphone;

import io.reactivex.functions.Consumer;

public final class PrintStackTraceConsumer implements Consumer
{
    public static final PrintStackTraceConsumer INSTANCE = new PrintStackTraceConsumer();

    private PrintStackTraceConsumer()
    {
    }

    @Override
    public final void accept(Object throwable)
    {
        ((Throwable) throwable).printStackTrace();
    }
}
