/*
 * Shared RxJava Action whose run does nothing, for a completion callback that needs no work. The
 * private constructor keeps INSTANCE the only object.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Income;

import io.reactivex.functions.Action;

/**
 * RxJava Action that runs the no-argument tapDone completion step; it captures no state, so one
 * shared instance serves every caller.
 */
public final class IncomeDoNothingAfterSaveAction implements Action {
    public static final IncomeDoNothingAfterSaveAction INSTANCE = new IncomeDoNothingAfterSaveAction();

    private IncomeDoNothingAfterSaveAction() {
    }

    @Override
    public void run() throws Exception {
        // Nothing to do after the save.
    }
}
