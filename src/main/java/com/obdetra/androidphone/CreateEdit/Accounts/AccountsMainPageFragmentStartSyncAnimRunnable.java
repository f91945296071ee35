package com.obdetra.androidphone.CreateEdit.Accounts;

/**
 * Runnable that hands the held fragment to its sync-started handler.
 */
public final /* synthetic */ class AccountsMainPageFragmentStartSyncAnimRunnable implements Runnable {
    private final /* synthetic */ AccountsMainPageFragment fragment;

    public /* synthetic */ AccountsMainPageFragmentStartSyncAnimRunnable(AccountsMainPageFragment accountsMainPageFragment) {
        this.fragment = accountsMainPageFragment;
    }

    public final void run() {
        AccountsMainPageFragment.startSyncAnimation(this.fragment);
    }
}
