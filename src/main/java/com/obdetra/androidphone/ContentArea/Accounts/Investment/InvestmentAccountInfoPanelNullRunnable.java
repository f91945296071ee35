package com.obdetra.androidphone.ContentArea.Accounts.Investment;

/**
 * Runnable that calls the panel view's static handler with only the captured panel view.
 */
public final class InvestmentAccountInfoPanelNullRunnable implements Runnable {
    private final MWInvestmentAccountInfoPanelView panelView;

    public InvestmentAccountInfoPanelNullRunnable(MWInvestmentAccountInfoPanelView panelView) {
        this.panelView = panelView;
    }

    @Override
    public final void run() {
        MWInvestmentAccountInfoPanelView._lambda$null$0(this.panelView);
    }
}
