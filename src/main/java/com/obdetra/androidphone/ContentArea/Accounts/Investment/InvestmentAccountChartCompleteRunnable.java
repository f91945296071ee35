package com.obdetra.androidphone.ContentArea.Accounts.Investment;

/**
 * Runnable that forwards the captured owner and text to the owner class's static completion
 * handler, so it can be posted to run later.
 */
public final class InvestmentAccountChartCompleteRunnable implements Runnable {
    private final InvestmentAccountChartVC$2$1$1$1 owner;
    private final String text;

    public InvestmentAccountChartCompleteRunnable(InvestmentAccountChartVC$2$1$1$1 owner, String text) {
        this.owner = owner;
        this.text = text;
    }

    @Override
    public final void run() {
        InvestmentAccountChartVC$2$1$1$1._lambda$complete$0(this.owner, this.text);
    }
}
