package com.obdetra.androidphone.CreateEdit.Transactions.Income;

import io.reactivex.functions.Consumer;

/**
 * Stateless error handler for the tapDone stream; the single INSTANCE is reused because it
 * captures nothing.
 */
public final /* synthetic */ class IncomeTapDone8Consumer implements Consumer {
    public static final IncomeTapDone8Consumer INSTANCE = new IncomeTapDone8Consumer();

    private IncomeTapDone8Consumer() {
    }

    @Override
    public void accept(Object obj) throws Exception {
        // The error is ignored, as the save errors of this screen are.
    }
}
