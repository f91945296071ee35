package com.obdetra.androidphone.ContentArea.Accounts.Investment;

/**
 * Runnable that reloads the captured summary view controller's data, as setAccounts does on the
 * next frame.
 */
public final class InvestmentAccountSummarySetAccountsRunnable implements Runnable {
    private final InvestmentAccountSummaryVC summaryVC;

    public InvestmentAccountSummarySetAccountsRunnable(InvestmentAccountSummaryVC summaryVC) {
        this.summaryVC = summaryVC;
    }

    @Override
    public final void run() {
        this.summaryVC.reloadData(null, null);
    }
}
