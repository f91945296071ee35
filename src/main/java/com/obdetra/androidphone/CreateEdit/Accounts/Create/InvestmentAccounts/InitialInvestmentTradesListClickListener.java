/*
 * Calls the captured trades-list activity's onBackPressed for every click, ignoring the clicked
 * view, so any override of back handling in that activity decides what actually happens.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.InvestmentAccounts;

import android.view.View;

/**
 * Back button listener: goes back from the captured activity.
 */
public final class InitialInvestmentTradesListClickListener implements View.OnClickListener {
    private final InitialInvestmentTradesListActivity activity;

    public InitialInvestmentTradesListClickListener(InitialInvestmentTradesListActivity initialInvestmentTradesListActivity) {
        this.activity = initialInvestmentTradesListActivity;
    }

    public final void onClick(View view) {
        this.activity.onBackPressed();
    }
}
