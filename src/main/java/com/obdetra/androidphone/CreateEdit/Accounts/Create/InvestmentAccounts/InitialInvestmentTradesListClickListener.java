package com.obdetra.androidphone.CreateEdit.Accounts.Create.InvestmentAccounts;

import android.view.View;

/**
 * Forwards clicks to a static handler in InitialInvestmentTradesListActivity, passing the captured
 * activity.
 */
public final class InitialInvestmentTradesListClickListener implements View.OnClickListener {
    private final InitialInvestmentTradesListActivity activity;

    public InitialInvestmentTradesListClickListener(InitialInvestmentTradesListActivity initialInvestmentTradesListActivity) {
        this.activity = initialInvestmentTradesListActivity;
    }

    public final void onClick(View view) {
        InitialInvestmentTradesListActivity._lambda$onCreate$0(this.activity, view);
    }
}
