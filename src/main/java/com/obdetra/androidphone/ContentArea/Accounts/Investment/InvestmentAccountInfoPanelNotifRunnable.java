package com.obdetra.androidphone.ContentArea.Accounts.Investment;

/**
 * Runnable that carries a panel view plus a name and value pair and passes all three to the
 * panel's static notification handler when run.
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
        MWInvestmentAccountInfoPanelView._lambda$notifDetected$1(this.panelView, this.name, this.value);
    }
}
