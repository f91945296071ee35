package com.obdetra.androidphone.ContentArea.Accounts;

/**
 * Runnable that forwards to the fragment's setSelectedAccountGroup lambda body, holding a strong
 * reference to the fragment until run.
 */
public final class _$$Lambda$AccountDetailsFragment$72KjlFsQ_JcZV4JjPbm8ERTCCvU implements Runnable {
    private final AccountDetailsFragment fragment;

    public _$$Lambda$AccountDetailsFragment$72KjlFsQ_JcZV4JjPbm8ERTCCvU(AccountDetailsFragment accountDetailsFragment) {
        this.fragment = accountDetailsFragment;
    }

    @Override
    public final void run() {
        AccountDetailsFragment._lambda$setSelectedAccountGroup$3(this.fragment);
    }
}
