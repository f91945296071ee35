/*
 * Shared no-op Consumer for the error side of an RxJava subscription. Any Throwable given to it is
 * dropped, with nothing logged or shown. The private constructor keeps INSTANCE the only object.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Income;

import io.reactivex.functions.Consumer;

/**
 * Stateless error handler for the tapDone stream; the single INSTANCE is reused because it
 * captures nothing.
 */
public final class IncomeQuickExpenseAccountsErrorConsumer implements Consumer {
    public static final IncomeQuickExpenseAccountsErrorConsumer INSTANCE = new IncomeQuickExpenseAccountsErrorConsumer();

    private IncomeQuickExpenseAccountsErrorConsumer() {
    }

    @Override
    public void accept(Object obj) throws Exception {
        // The error is ignored, as the save errors of this screen are.
    }
}
