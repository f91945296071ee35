package com.obdetra.androidphone.ContentArea.Accounts.Investment;

/**
 * Runnable that invokes the accounts list's first notification handler, the one suffixed 0, with
 * the captured list.
 */
public final class InvestmentAccountsListNotifyZeroRunnable implements Runnable {
    private final MWInvestmentAccountsList accountsList;

    public InvestmentAccountsListNotifyZeroRunnable(MWInvestmentAccountsList accountsList) {
        this.accountsList = accountsList;
    }

    @Override
    public final void run() {
        MWInvestmentAccountsList.reloadListAfterAccountChange(this.accountsList);
    }
}
