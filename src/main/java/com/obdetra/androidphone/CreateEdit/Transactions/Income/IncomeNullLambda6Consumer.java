package com.obdetra.androidphone.CreateEdit.Transactions.Income;

import io.reactivex.functions.Consumer;

/**
 * Consumer that forwards an emitted Integer to the view controller's sixth nested callback,
 * keeping a reference to that controller.
 */
public final /* synthetic */ class IncomeNullLambda6Consumer implements Consumer {
    private final IncomeTransactionVC viewController;

    public IncomeNullLambda6Consumer(IncomeTransactionVC viewController) {
        this.viewController = viewController;
    }

    @Override
    public void accept(Object obj) throws Exception {
        this.viewController.checkAndShowAccountConvertAmount();
    }
}
