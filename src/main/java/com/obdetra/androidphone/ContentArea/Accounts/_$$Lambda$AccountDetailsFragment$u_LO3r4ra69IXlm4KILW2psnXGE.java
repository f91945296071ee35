package com.obdetra.androidphone.ContentArea.Accounts;

import com.obdetra.androidphone.ContentArea.Accounts.TransactionsTableView.AccountTransactionReconcileCell;

/**
 * Reconcile cell listener that forwards a tap on the options control to the fragment's
 * createContentView lambda body.
 */
public final class _$$Lambda$AccountDetailsFragment$u_LO3r4ra69IXlm4KILW2psnXGE implements AccountTransactionReconcileCell.OnReconcileCelOptionsListener {
    private final AccountDetailsFragment fragment;

    public _$$Lambda$AccountDetailsFragment$u_LO3r4ra69IXlm4KILW2psnXGE(AccountDetailsFragment accountDetailsFragment) {
        this.fragment = accountDetailsFragment;
    }

    @Override
    public final void tapShowReconcileOptions() {
        AccountDetailsFragment._lambda$createContentView$1(this.fragment);
    }
}
