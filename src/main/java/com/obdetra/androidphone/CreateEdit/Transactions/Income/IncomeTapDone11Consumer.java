package com.obdetra.androidphone.CreateEdit.Transactions.Income;

import io.reactivex.functions.Consumer;

/**
 * Stateless error handler for the tapDone stream; the single INSTANCE is reused because it
 * captures nothing.
 */
public final /* synthetic */ class IncomeTapDone11Consumer implements Consumer {
    public static final IncomeTapDone11Consumer INSTANCE = new IncomeTapDone11Consumer();

    private IncomeTapDone11Consumer() {
    }

    @Override
    public void accept(Object obj) throws Exception {
        // The error is ignored, as the save errors of this screen are.
    }
}
