/*
 * Wraps a transaction cell and its setup task as an RxJava Action. When run is invoked, it passes
 * both stored values to the cell class's static finishTransactionSetup, so the completion step
 * runs with the same cell and task it was built for.
 */
package com.obdetra.androidphone.ContentArea.Reports.TableView;

import io.reactivex.functions.Action;

// Completion handler of the transaction cell's setup task
public final class SetupCompletionAction implements Action {
    private final CustomReportTransactionTableViewCell cell;
    private final CustomReportTransactionTableViewCell.SetupDataTask setupDataTask;

    public SetupCompletionAction(CustomReportTransactionTableViewCell customReportTransactionTableViewCell, CustomReportTransactionTableViewCell.SetupDataTask setupDataTask) {
        this.cell = customReportTransactionTableViewCell;
        this.setupDataTask = setupDataTask;
    }

    @Override
    public final void run() throws Exception {
        CustomReportTransactionTableViewCell.finishTransactionSetup(this.cell, this.setupDataTask);
    }
}
