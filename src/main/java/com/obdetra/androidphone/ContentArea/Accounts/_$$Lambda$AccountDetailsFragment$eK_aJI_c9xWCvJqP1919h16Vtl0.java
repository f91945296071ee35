package com.obdetra.androidphone.ContentArea.Accounts;

/**
 * Runnable that forwards to the fragment's stopAvatarAnimOnSyncUpdateEnded lambda body when it is
 * run.
 */
public final class _$$Lambda$AccountDetailsFragment$eK_aJI_c9xWCvJqP1919h16Vtl0 implements Runnable {
    private final AccountDetailsFragment fragment;

    public _$$Lambda$AccountDetailsFragment$eK_aJI_c9xWCvJqP1919h16Vtl0(AccountDetailsFragment accountDetailsFragment) {
        this.fragment = accountDetailsFragment;
    }

    @Override
    public final void run() {
        AccountDetailsFragment._lambda$stopAvatarAnimOnSyncUpdateEnded$10(this.fragment);
    }
}
