package com.obdetra.androidphone.CreateEdit.Accounts;

/**
 * Runnable that hands the held fragment to its sync-ended handler.
 */
public final /* synthetic */ class _$$Lambda$AccountsMainPageFragment$IsZRF0h5NHRfsWcOztgIeELmQyw implements Runnable {
    private final /* synthetic */ AccountsMainPageFragment fragment;

    public /* synthetic */ _$$Lambda$AccountsMainPageFragment$IsZRF0h5NHRfsWcOztgIeELmQyw(AccountsMainPageFragment accountsMainPageFragment) {
        this.fragment = accountsMainPageFragment;
    }

    public final void run() {
        AccountsMainPageFragment.stopSyncAnimation(this.fragment);
    }
}
