/*
 * Error consumer for the scheduled income create stream; it takes the throwable and does nothing
 * with it.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Income;

import io.reactivex.functions.Consumer;

/**
 * Stateless error handler for the scheduled income tapDone stream; the single INSTANCE is reused
 * because it captures nothing.
 */
public final class ScheduledIncomeCreateDepositErrorConsumer implements Consumer {
    public static final ScheduledIncomeCreateDepositErrorConsumer INSTANCE = new ScheduledIncomeCreateDepositErrorConsumer();

    /**
     * The constructor is private, so INSTANCE is the only object of this class.
     */
    private ScheduledIncomeCreateDepositErrorConsumer() {
    }

    @Override
    public void accept(Object obj) throws Exception {
        // The error is ignored, as the save errors of this screen are.
    }
}
