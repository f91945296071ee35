package com.obdetra.androidphone.CreateEdit.Accounts.Create.InvestmentAccounts;

import android.view.View;

/**
 * Forwards clicks to a static handler in InitialInvestmentTradeTransactionActivity, passing the
 * captured activity.
 */
public final class InitialInvestmentTradeTransactionClickListener implements View.OnClickListener {
    private final InitialInvestmentTradeTransactionActivity activity;

    public InitialInvestmentTradeTransactionClickListener(InitialInvestmentTradeTransactionActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        InitialInvestmentTradeTransactionActivity._lambda$onCreate$0(this.activity, view);
    }
}
