/*
 * Forwards each click to the captured manual price-per-share activity's onBackPressed and ignores
 * the clicked view, so the activity's own back handling, including any override, runs on every
 * tap.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.InvestmentAccounts;

import android.view.View;

/**
 * Back button listener: goes back from the captured activity.
 */
public final class InvestmentHoldingManualPricePerShareClickListener implements View.OnClickListener {
    private final InvestmentHoldingManualPricePerShareActivity activity;

    public InvestmentHoldingManualPricePerShareClickListener(InvestmentHoldingManualPricePerShareActivity investmentHoldingManualPricePerShareActivity) {
        this.activity = investmentHoldingManualPricePerShareActivity;
    }

    public final void onClick(View view) {
        this.activity.onBackPressed();
    }
}
