/*
 * Abstract transaction editor that holds one split-payment controller for accounts and one for
 * categories, and makes both recompute their layout after each configuration change. Subclasses
 * supply the account and category tap actions.
 */
package com.obdetra.androidphone.CreateEdit.Transactions;

import android.content.res.Configuration;

import com.obdetra.androidphone.CreateEdit.Transactions.General.Regular.Step_2.AccountsSplitPayment.AccountsSplitPaymentTableViewController;
import com.obdetra.androidphone.CreateEdit.Transactions.General.Regular.Step_2.CategoriesSplitPayment.CategoriesFlatSplitPaymentTableViewController;

public abstract class EditTransactionWithSplitPayment extends TransactionViewController {

    protected AccountsSplitPaymentTableViewController accountsSplitPaymentViewController;
    protected CategoriesFlatSplitPaymentTableViewController categoriesFlatSplitPaymentViewController;

    protected abstract void tapAccountButton();

    protected abstract void tapAssignCategories();

    // MARK: - Activity Life cycle -

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both controllers must be assigned before the first configuration change arrives, or
        // these calls throw.
        accountsSplitPaymentViewController.recomputeLayout();
        categoriesFlatSplitPaymentViewController.recomputeLayout();
    }

}
