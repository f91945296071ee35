package com.obdetra.androidphone.ContentArea.Accounts;

/**
 * Runnable that forwards to the fragment's nested lambda body named null$7.
 */
public final class _$$Lambda$AccountDetailsFragment$rsSsoyosfUIeBGKWSH35J1j9j98 implements Runnable {
    private final AccountDetailsFragment fragment;

    public _$$Lambda$AccountDetailsFragment$rsSsoyosfUIeBGKWSH35J1j9j98(AccountDetailsFragment accountDetailsFragment) {
        this.fragment = accountDetailsFragment;
    }

    @Override
    public final void run() {
        AccountDetailsFragment._lambda$null$7(this.fragment);
    }
}
