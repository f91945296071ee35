package com.obdetra.androidphone.CreateEdit.Transactions.Income;

import io.reactivex.functions.Action;

/**
 * RxJava Action that runs the no-argument tapDone completion step; it captures no state, so one
 * shared instance serves every caller.
 */
public final /* synthetic */ class IncomeTapDone4Action implements Action {
    public static final IncomeTapDone4Action INSTANCE = new IncomeTapDone4Action();

    private IncomeTapDone4Action() {
    }

    @Override
    public void run() throws Exception {
        // Nothing to do after the save.
    }
}
