/*
 * Defers a balance label refresh of an investment account info panel so the caller can choose when
 * it runs.
 */
package com.obdetra.androidphone.ContentArea.Accounts.Investment;

/**
 * Runnable that calls the panel view's static updateBalanceLabelOnUiThread with the captured
 * panel view.
 */
public final class InvestmentAccountInfoPanelUpdateBalanceRunnable implements Runnable {
    private final MWInvestmentAccountInfoPanelView panelView;

    public InvestmentAccountInfoPanelUpdateBalanceRunnable(MWInvestmentAccountInfoPanelView panelView) {
        this.panelView = panelView;
    }

    @Override
    public final void run() {
        // This class does no thread switching itself; it calls the static method with the panel
        // view captured at construction.
        MWInvestmentAccountInfoPanelView.updateBalanceLabelOnUiThread(this.panelView);
    }
}
