package com.obdetra.androidphone.ContentArea.Accounts;

/**
 * Runnable that forwards to the fragment's onClick lambda body; the fragment stays referenced
 * while this is queued.
 */
public final class _$$Lambda$AccountDetailsFragment$JYgzrASQx5wdzh8n4KfpRytG1E4 implements Runnable {
    private final AccountDetailsFragment fragment;

    public _$$Lambda$AccountDetailsFragment$JYgzrASQx5wdzh8n4KfpRytG1E4(AccountDetailsFragment accountDetailsFragment) {
        this.fragment = accountDetailsFragment;
    }

    @Override
    public final void run() {
        AccountDetailsFragment._lambda$onClick$6(this.fragment);
    }
}
