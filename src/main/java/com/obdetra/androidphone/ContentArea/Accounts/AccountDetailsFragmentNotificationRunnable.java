/*
 * Moves a notification to the account details fragment for later delivery, with all four values
 * held in final fields so a run on another thread sees exactly what the constructor was given.
 */
package com.obdetra.androidphone.ContentArea.Accounts;

/**
 * Runnable that carries a notification's name, data and object to the fragment's
 * deliverNotification, so the values captured at detection time are the ones delivered when it runs.
 */
public final class AccountDetailsFragmentNotificationRunnable implements Runnable {
    private final AccountDetailsFragment fragment;
    private final String name;
    /**
     * Both data and object are untyped and forwarded without casts or checks.
     */
    private final Object data;
    private final Object object;

    public AccountDetailsFragmentNotificationRunnable(AccountDetailsFragment accountDetailsFragment, String name, Object data, Object object) {
        this.fragment = accountDetailsFragment;
        this.name = name;
        this.data = data;
        this.object = object;
    }

    @Override
    public final void run() {
        AccountDetailsFragment.deliverNotification(this.fragment, this.name, this.data, this.object);
    }
}
