/*
 * Defers stopping the account details refresh animation until the holder of this object runs it.
 */
package com.obdetra.androidphone.ContentArea.Accounts;

/**
 * Runnable that forwards to the fragment's runRefreshAnimStop.
 */
public final class AccountDetailsFragmentStopRefreshAnimRunnable implements Runnable {
    /**
     * Final and set once, so the runnable always targets the fragment it was created for.
     */
    private final AccountDetailsFragment fragment;

    public AccountDetailsFragmentStopRefreshAnimRunnable(AccountDetailsFragment accountDetailsFragment) {
        this.fragment = accountDetailsFragment;
    }

    @Override
    public final void run() {
        AccountDetailsFragment.runRefreshAnimStop(this.fragment);
    }
}
