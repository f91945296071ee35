/*
 * RxJava action that finishes a SetupEditDataTask by calling its onPostExecute each time the
 * action is run.
 */
package com.obdetra.androidphone.CreateEdit.Budgets.Create;

import io.reactivex.functions.Action;

public final class SetupEditDataCompletionAction implements Action {
    private final CreateBudgetActivity.SetupEditDataTask task;

    public SetupEditDataCompletionAction(CreateBudgetActivity.SetupEditDataTask setupEditDataTask) {
        this.task = setupEditDataTask;
    }

    @Override
    public final void run() {
        // Acts on the task given to the constructor; a null task is not checked and fails here
        // with NullPointerException.
        this.task.onPostExecute();
    }
}
