/*
 * Defers the stop of the account details avatar animation, the counterpart of
 * AccountDetailsFragmentStartAvatarAnimRunnable.
 */
package com.obdetra.androidphone.ContentArea.Accounts;

/**
 * Runnable that forwards to the fragment's runAvatarAnimStop when it is
 * run.
 */
public final class AccountDetailsFragmentStopAvatarAnimRunnable implements Runnable {
    private final AccountDetailsFragment fragment;

    public AccountDetailsFragmentStopAvatarAnimRunnable(AccountDetailsFragment accountDetailsFragment) {
        this.fragment = accountDetailsFragment;
    }

    @Override
    public final void run() {
        // This class keeps no record of whether a start ran first, so the order of start and stop
        // is up to the caller.
        AccountDetailsFragment.runAvatarAnimStop(this.fragment);
    }
}
