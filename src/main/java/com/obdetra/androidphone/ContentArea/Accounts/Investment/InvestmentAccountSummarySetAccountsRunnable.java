package com.obdetra.androidphone.ContentArea.Accounts.Investment;

/**
 * Runnable that hands the captured summary view controller to its static setAccounts handler when
 * run.
 */
public final class InvestmentAccountSummarySetAccountsRunnable implements Runnable {
    private final InvestmentAccountSummaryVC summaryVC;

    public InvestmentAccountSummarySetAccountsRunnable(InvestmentAccountSummaryVC summaryVC) {
        this.summaryVC = summaryVC;
    }

    @Override
    public final void run() {
        InvestmentAccountSummaryVC._lambda$setAccounts$0(this.summaryVC);
    }
}
