package com.obdetra.androidphone.CreateEdit.Accounts;

/**
 * Runnable that carries the fragment and one string captured at creation into the notification
 * handler.
 */
public final /* synthetic */ class AccountsMainPageFragmentNotificationRunnable implements Runnable {
    private final /* synthetic */ AccountsMainPageFragment fragment;
    private final /* synthetic */ String value;

    public /* synthetic */ AccountsMainPageFragmentNotificationRunnable(AccountsMainPageFragment accountsMainPageFragment, String str) {
        this.fragment = accountsMainPageFragment;
        this.value = str;
    }

    public final void run() {
        AccountsMainPageFragment.handleNotification(this.fragment, this.value);
    }
}
