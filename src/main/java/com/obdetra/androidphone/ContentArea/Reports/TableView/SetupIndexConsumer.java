/*
 * Ties a transaction cell, the transaction it shows and its setup task to an RxJava Consumer. When
 * the source delivers a value, accept casts it to Integer and passes it to loadTransactionAmount
 * along with the three stored objects. A value that is not an Integer throws ClassCastException
 * before the cell is touched.
 */
package com.obdetra.androidphone.ContentArea.Reports.TableView;

import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;

import io.reactivex.functions.Consumer;

// Result handler of the transaction cell's setup task
public final class SetupIndexConsumer implements Consumer {
    private final CustomReportTransactionTableViewCell cell;
    private final TransactionDTO transactionDTO;
    private final CustomReportTransactionTableViewCell.SetupDataTask setupDataTask;

    public SetupIndexConsumer(CustomReportTransactionTableViewCell customReportTransactionTableViewCell, TransactionDTO transactionDTO, CustomReportTransactionTableViewCell.SetupDataTask setupDataTask) {
        this.cell = customReportTransactionTableViewCell;
        this.transactionDTO = transactionDTO;
        this.setupDataTask = setupDataTask;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        // The cast unboxes nothing here; loadTransactionAmount receives the Integer object itself.
        CustomReportTransactionTableViewCell.loadTransactionAmount(this.cell, this.transactionDTO, this.setupDataTask, (Integer) obj);
    }
}
