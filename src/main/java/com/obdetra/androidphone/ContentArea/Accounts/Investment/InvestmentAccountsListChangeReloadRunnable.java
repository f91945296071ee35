/*
 * Defers the general reload of an investment accounts list so it can be queued rather than run
 * inline.
 */
package com.obdetra.androidphone.ContentArea.Accounts.Investment;

/**
 * Runnable that invokes the accounts list's reloadListAfterChange with the captured list.
 */
public final class InvestmentAccountsListChangeReloadRunnable implements Runnable {
    private final MWInvestmentAccountsList accountsList;

    public InvestmentAccountsListChangeReloadRunnable(MWInvestmentAccountsList accountsList) {
        this.accountsList = accountsList;
    }

    @Override
    public final void run() {
        // Counterpart of InvestmentAccountsListAccountChangeReloadRunnable, which calls
        // reloadListAfterAccountChange.
        MWInvestmentAccountsList.reloadListAfterChange(this.accountsList);
    }
}
