package com.obdetra.androidphone.CreateEdit.Budgets.Create;

import io.reactivex.functions.Consumer;

/**
 * RxJava consumer for SaveDataTask; each emitted value runs the task's background work.
 */
public final class SaveDataConsumer implements Consumer {
    private final CreateBudgetActivity.SaveDataTask task;

    public SaveDataConsumer(CreateBudgetActivity.SaveDataTask saveDataTask) {
        this.task = saveDataTask;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        this.task.doInBackground();
    }
}
