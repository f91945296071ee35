/*
 * Defers an account display-mode refresh of an account details fragment as a Runnable; run does no
 * thread switching, so the update happens on whatever thread runs it.
 */
package com.obdetra.androidphone.ContentArea.Accounts;

/**
 * Runnable that forwards to the fragment's updateDisplayModeForAccount when it is run.
 */
public final class AccountDetailsFragmentAccountDisplayModeRunnable implements Runnable {
    /**
     * Fixed at construction and passed on unchecked, so a null fragment reaches the handler as
     * null.
     */
    private final AccountDetailsFragment fragment;

    public AccountDetailsFragmentAccountDisplayModeRunnable(AccountDetailsFragment accountDetailsFragment) {
        this.fragment = accountDetailsFragment;
    }

    @Override
    public final void run() {
        AccountDetailsFragment.updateDisplayModeForAccount(this.fragment);
    }
}
