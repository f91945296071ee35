package com.obdetra.androidphone.CreateEdit.Budgets.Create;

import io.reactivex.functions.Consumer;

/**
 * RxJava consumer for SetupEditDataTask; each emitted value is cast to Integer, so any other type
 * throws ClassCastException.
 */
public final class SetupEditDataConsumer implements Consumer {
    private final CreateBudgetActivity.SetupEditDataTask task;

    public SetupEditDataConsumer(CreateBudgetActivity.SetupEditDataTask setupEditDataTask) {
        this.task = setupEditDataTask;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        CreateBudgetActivity._lambda$onCreate$1(this.task, (Integer) obj);
    }
}
