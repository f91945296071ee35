package com.obdetra.androidphone.ContentArea.Accounts.Investment;

/**
 * Runnable that carries a panel view plus a name and value pair and passes the pair to the
 * panel's notification handler, reloadBalanceOnEvent, when run.
 */
public final class InvestmentAccountInfoPanelNotifRunnable implements Runnable {
    private final MWInvestmentAccountInfoPanelView panelView;
    private final String name;
    private final Object value;

    public InvestmentAccountInfoPanelNotifRunnable(MWInvestmentAccountInfoPanelView panelView, String name, Object value) {
        this.panelView = panelView;
        this.name = name;
        this.value = value;
    }

    @Override
    public final void run() {
        this.panelView.reloadBalanceOnEvent(this.name, this.value);
    }
}
