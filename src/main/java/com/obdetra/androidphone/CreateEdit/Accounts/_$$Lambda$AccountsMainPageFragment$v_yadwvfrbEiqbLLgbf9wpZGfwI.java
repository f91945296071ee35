package com.obdetra.androidphone.CreateEdit.Accounts;

/**
 * Runnable that hands the held fragment to its sync-started handler.
 */
public final /* synthetic */ class _$$Lambda$AccountsMainPageFragment$v_yadwvfrbEiqbLLgbf9wpZGfwI implements Runnable {
    private final /* synthetic */ AccountsMainPageFragment fragment;

    public /* synthetic */ _$$Lambda$AccountsMainPageFragment$v_yadwvfrbEiqbLLgbf9wpZGfwI(AccountsMainPageFragment accountsMainPageFragment) {
        this.fragment = accountsMainPageFragment;
    }

    public final void run() {
        AccountsMainPageFragment.startSyncAnimation(this.fragment);
    }
}
