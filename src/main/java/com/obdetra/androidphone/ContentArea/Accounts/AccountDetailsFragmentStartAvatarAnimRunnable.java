/*
 * Defers the start of the account details avatar animation;
 * AccountDetailsFragmentStopAvatarAnimRunnable handles the stop.
 */
package com.obdetra.androidphone.ContentArea.Accounts;

/**
 * Runnable that forwards to the fragment's runAvatarAnimStart when it
 * is run.
 */
public final class AccountDetailsFragmentStartAvatarAnimRunnable implements Runnable {
    /**
     * Strong reference held for as long as this object is kept, whether or not run has happened.
     */
    private final AccountDetailsFragment fragment;

    public AccountDetailsFragmentStartAvatarAnimRunnable(AccountDetailsFragment accountDetailsFragment) {
        this.fragment = accountDetailsFragment;
    }

    @Override
    public final void run() {
        AccountDetailsFragment.runAvatarAnimStart(this.fragment);
    }
}
