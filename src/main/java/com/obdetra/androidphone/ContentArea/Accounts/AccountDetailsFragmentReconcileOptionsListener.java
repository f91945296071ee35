/*
 * Adapts the reconcile cell's options callback, which carries no arguments, to the account details
 * fragment by supplying the fragment from the captured field.
 */
package com.obdetra.androidphone.ContentArea.Accounts;

import com.obdetra.androidphone.ContentArea.Accounts.TransactionsTableView.AccountTransactionReconcileCell;

/**
 * Reconcile cell listener that forwards a tap on the options control to the fragment's
 * onReconcileOptionsTapped.
 */
public final class AccountDetailsFragmentReconcileOptionsListener implements AccountTransactionReconcileCell.OnReconcileCelOptionsListener {
    private final AccountDetailsFragment fragment;

    public AccountDetailsFragmentReconcileOptionsListener(AccountDetailsFragment accountDetailsFragment) {
        this.fragment = accountDetailsFragment;
    }

    @Override
    public final void tapShowReconcileOptions() {
        // One call per tap; repeated taps each reach onReconcileOptionsTapped, with no debouncing
        // here.
        AccountDetailsFragment.onReconcileOptionsTapped(this.fragment);
    }
}
