package com.obdetra.androidphone.ContentArea.Accounts.Investment;

/**
 * Runnable that invokes the accounts list's second notification handler, the one suffixed 1, with
 * the captured list.
 */
public final class InvestmentAccountsListNotifyOneRunnable implements Runnable {
    private final MWInvestmentAccountsList accountsList;

    public InvestmentAccountsListNotifyOneRunnable(MWInvestmentAccountsList accountsList) {
        this.accountsList = accountsList;
    }

    @Override
    public final void run() {
        MWInvestmentAccountsList.reloadListAfterChange(this.accountsList);
    }
}
