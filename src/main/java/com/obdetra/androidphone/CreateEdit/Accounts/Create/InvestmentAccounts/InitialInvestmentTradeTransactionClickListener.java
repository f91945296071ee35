/*
 * Sends every click on the attached view, whatever view it is, to the captured activity's
 * onBackPressed, so any back handling that activity overrides runs as well.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.InvestmentAccounts;

import android.view.View;

/**
 * Back button listener: goes back from the captured activity.
 */
public final class InitialInvestmentTradeTransactionClickListener implements View.OnClickListener {
    private final InitialInvestmentTradeTransactionActivity activity;

    public InitialInvestmentTradeTransactionClickListener(InitialInvestmentTradeTransactionActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        this.activity.onBackPressed();
    }
}
