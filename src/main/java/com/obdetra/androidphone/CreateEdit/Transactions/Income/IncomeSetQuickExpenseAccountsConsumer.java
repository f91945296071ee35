/*
 * RxJava Consumer that holds a list given at construction. When the stream emits, it casts the
 * item to ObdeTraManager and passes it, with the list, to the static
 * IncomeTransactionVC.setQuickExpenseAccounts. The list is held by reference, so changes made to
 * it before the emission are seen.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Income;

import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

/**
 * Consumer that needs only the item list; it passes that list and the emitted ObdeTraManager to
 * the tapDone step.
 */
public final class IncomeSetQuickExpenseAccountsConsumer implements Consumer {
    private final ArrayList items;

    public IncomeSetQuickExpenseAccountsConsumer(ArrayList items) {
        this.items = items;
    }

    @Override
    public void accept(Object obj) throws Exception {
        // The cast requires the stream to emit a ObdeTraManager.
        IncomeTransactionVC.setQuickExpenseAccounts(this.items, (ObdeTraManager) obj);
    }
}
