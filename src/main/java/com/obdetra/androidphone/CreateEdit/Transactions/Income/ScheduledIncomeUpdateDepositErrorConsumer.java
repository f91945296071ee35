/*
 * Error consumer for the scheduled income update stream; it takes the throwable and does nothing
 * with it.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Income;

import io.reactivex.functions.Consumer;

/**
 * Stateless error handler for the scheduled income tapDone stream; the single INSTANCE is reused
 * because it captures nothing.
 */
public final class ScheduledIncomeUpdateDepositErrorConsumer implements Consumer {
    public static final ScheduledIncomeUpdateDepositErrorConsumer INSTANCE = new ScheduledIncomeUpdateDepositErrorConsumer();

    /**
     * The constructor is private, so INSTANCE is the only object of this class.
     */
    private ScheduledIncomeUpdateDepositErrorConsumer() {
    }

    @Override
    public void accept(Object obj) throws Exception {
        // The error is ignored, as the save errors of this screen are.
    }
}
