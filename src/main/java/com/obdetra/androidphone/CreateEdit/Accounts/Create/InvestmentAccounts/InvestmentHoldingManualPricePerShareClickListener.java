package com.obdetra.androidphone.CreateEdit.Accounts.Create.InvestmentAccounts;

import android.view.View;

/**
 * Forwards clicks to a static handler in InvestmentHoldingManualPricePerShareActivity, passing the
 * captured activity.
 */
public final class InvestmentHoldingManualPricePerShareClickListener implements View.OnClickListener {
    private final InvestmentHoldingManualPricePerShareActivity activity;

    public InvestmentHoldingManualPricePerShareClickListener(InvestmentHoldingManualPricePerShareActivity investmentHoldingManualPricePerShareActivity) {
        this.activity = investmentHoldingManualPricePerShareActivity;
    }

    public final void onClick(View view) {
        InvestmentHoldingManualPricePerShareActivity._lambda$onCreate$0(this.activity, view);
    }
}
