package com.obdetra.androidphone.CreateEdit.Budgets.Create;

import io.reactivex.functions.Consumer;

/**
 * RxJava consumer for SetupEditDataTask; each emitted value runs the task's background work.
 */
public final class SetupEditDataConsumer implements Consumer {
    private final CreateBudgetActivity.SetupEditDataTask task;

    public SetupEditDataConsumer(CreateBudgetActivity.SetupEditDataTask setupEditDataTask) {
        this.task = setupEditDataTask;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        this.task.doInBackground();
    }
}
