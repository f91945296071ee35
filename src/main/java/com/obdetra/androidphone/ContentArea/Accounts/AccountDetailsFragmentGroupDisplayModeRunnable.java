/*
 * Defers an account group display-mode refresh of the account details fragment; run does no thread
 * switching of its own.
 */
package com.obdetra.androidphone.ContentArea.Accounts;

/**
 * Runnable that forwards to the fragment's updateDisplayModeForAccountGroup, holding a strong
 * reference to the fragment until run.
 */
public final class AccountDetailsFragmentGroupDisplayModeRunnable implements Runnable {
    private final AccountDetailsFragment fragment;

    public AccountDetailsFragmentGroupDisplayModeRunnable(AccountDetailsFragment accountDetailsFragment) {
        this.fragment = accountDetailsFragment;
    }

    @Override
    public final void run() {
        // The group variant of the handler; the account variant is called by
        // AccountDetailsFragmentAccountDisplayModeRunnable.
        AccountDetailsFragment.updateDisplayModeForAccountGroup(this.fragment);
    }
}
