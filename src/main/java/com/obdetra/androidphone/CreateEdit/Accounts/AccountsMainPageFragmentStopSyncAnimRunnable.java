/*
 * Defers the stop of the accounts main page sync animation, the counterpart of
 * AccountsMainPageFragmentStartSyncAnimRunnable.
 */
package com.obdetra.androidphone.CreateEdit.Accounts;

/**
 * Runnable that hands the held fragment to its sync-ended handler.
 */
public final class AccountsMainPageFragmentStopSyncAnimRunnable implements Runnable {
    private final AccountsMainPageFragment fragment;

    public AccountsMainPageFragmentStopSyncAnimRunnable(AccountsMainPageFragment accountsMainPageFragment) {
        this.fragment = accountsMainPageFragment;
    }

    public final void run() {
        // Called unconditionally, even if no start ran before it.
        AccountsMainPageFragment.stopSyncAnimation(this.fragment);
    }
}
