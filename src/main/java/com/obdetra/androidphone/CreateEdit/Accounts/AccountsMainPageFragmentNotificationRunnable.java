/*
 * Defers notification handling of the accounts main page fragment, with the string captured when
 * the runnable was created.
 */
package com.obdetra.androidphone.CreateEdit.Accounts;

/**
 * Runnable that carries the fragment and one string captured at creation into the notification
 * handler.
 */
public final class AccountsMainPageFragmentNotificationRunnable implements Runnable {
    private final AccountsMainPageFragment fragment;
    private final String value;

    public AccountsMainPageFragmentNotificationRunnable(AccountsMainPageFragment accountsMainPageFragment, String str) {
        this.fragment = accountsMainPageFragment;
        this.value = str;
    }

    public final void run() {
        AccountsMainPageFragment.handleNotification(this.fragment, this.value);
    }
}
