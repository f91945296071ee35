/*
 * RxJava action that finishes a SaveDataTask by calling its onPostExecute each time the action is
 * run.
 */
package com.obdetra.androidphone.CreateEdit.Budgets.Create;

import io.reactivex.functions.Action;

public final class SaveDataCompletionAction implements Action {
    private final CreateBudgetActivity.SaveDataTask task;

    public SaveDataCompletionAction(CreateBudgetActivity.SaveDataTask saveDataTask) {
        this.task = saveDataTask;
    }

    @Override
    public final void run() {
        // Acts on the task given to the constructor; a null task is not checked and fails here
        // with NullPointerException.
        this.task.onPostExecute();
    }
}
