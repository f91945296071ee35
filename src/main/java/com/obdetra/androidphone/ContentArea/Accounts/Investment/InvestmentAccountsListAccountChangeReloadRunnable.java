/*
 * Defers the reload of an investment accounts list after an account change, so the reload can be
 * queued rather than run inline.
 */
package com.obdetra.androidphone.ContentArea.Accounts.Investment;

/**
 * Runnable that invokes the accounts list's reloadListAfterAccountChange with the captured list.
 */
public final class InvestmentAccountsListAccountChangeReloadRunnable implements Runnable {
    private final MWInvestmentAccountsList accountsList;

    public InvestmentAccountsListAccountChangeReloadRunnable(MWInvestmentAccountsList accountsList) {
        this.accountsList = accountsList;
    }

    @Override
    public final void run() {
        // Uses the account-change reload; InvestmentAccountsListChangeReloadRunnable calls the
        // general reloadListAfterChange instead.
        MWInvestmentAccountsList.reloadListAfterAccountChange(this.accountsList);
    }
}
