package com.obdetra.androidphone.CreateEdit.Budgets.Create;

import io.reactivex.functions.Consumer;

/**
 * RxJava consumer for SaveDataTask; emitted values must be Integer, since the cast happens before
 * CreateBudgetActivity._lambda$daleyedDoneHandler$2 runs.
 */
public final class SaveDataConsumer implements Consumer {
    private final CreateBudgetActivity.SaveDataTask task;

    public SaveDataConsumer(CreateBudgetActivity.SaveDataTask saveDataTask) {
        this.task = saveDataTask;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        CreateBudgetActivity._lambda$daleyedDoneHandler$2(this.task, (Integer) obj);
    }
}
