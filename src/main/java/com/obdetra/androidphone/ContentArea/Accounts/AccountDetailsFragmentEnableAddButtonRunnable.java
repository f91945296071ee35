/*
 * Wraps a deferred re-enabling of the account details fragment's add button as a Runnable, which
 * the caller can post or run directly.
 */
package com.obdetra.androidphone.ContentArea.Accounts;

/**
 * Runnable that forwards to the fragment's enableAddButton; the fragment stays referenced
 * while this is queued.
 */
public final class AccountDetailsFragmentEnableAddButtonRunnable implements Runnable {
    private final AccountDetailsFragment fragment;

    public AccountDetailsFragmentEnableAddButtonRunnable(AccountDetailsFragment accountDetailsFragment) {
        this.fragment = accountDetailsFragment;
    }

    @Override
    public final void run() {
        // Nothing is checked before the call, so running this late still reaches enableAddButton.
        AccountDetailsFragment.enableAddButton(this.fragment);
    }
}
