/*
 * Defers the start of the accounts main page sync animation;
 * AccountsMainPageFragmentStopSyncAnimRunnable handles the stop.
 */
package com.obdetra.androidphone.CreateEdit.Accounts;

/**
 * Runnable that hands the held fragment to its sync-started handler.
 */
public final class AccountsMainPageFragmentStartSyncAnimRunnable implements Runnable {
    private final AccountsMainPageFragment fragment;

    public AccountsMainPageFragmentStartSyncAnimRunnable(AccountsMainPageFragment accountsMainPageFragment) {
        this.fragment = accountsMainPageFragment;
    }

    public final void run() {
        // No state checks here, so running it twice calls startSyncAnimation twice.
        AccountsMainPageFragment.startSyncAnimation(this.fragment);
    }
}
