/*
 * RxJava Consumer that ignores the emitted item and calls checkAndShowAccountConvertAmount on the
 * IncomeTransactionVC given at construction. The controller stays referenced for as long as the
 * subscription holds this consumer.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Income;

import io.reactivex.functions.Consumer;

/**
 * Consumer that forwards an emitted Integer to the view controller's converted-amount check,
 * keeping a reference to that controller.
 */
public final class IncomeEditCheckConvertAmountConsumer implements Consumer {
    private final IncomeTransactionVC viewController;

    public IncomeEditCheckConvertAmountConsumer(IncomeTransactionVC viewController) {
        this.viewController = viewController;
    }

    @Override
    public void accept(Object obj) throws Exception {
        this.viewController.checkAndShowAccountConvertAmount();
    }
}
