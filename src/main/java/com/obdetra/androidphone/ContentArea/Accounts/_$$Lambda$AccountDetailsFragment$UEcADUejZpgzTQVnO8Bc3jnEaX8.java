package com.obdetra.androidphone.ContentArea.Accounts;

/**
 * Runnable that forwards to the fragment's startAvatarAnimOnSyncUpdateStarted lambda body when it
 * is run.
 */
public final class _$$Lambda$AccountDetailsFragment$UEcADUejZpgzTQVnO8Bc3jnEaX8 implements Runnable {
    private final AccountDetailsFragment fragment;

    public _$$Lambda$AccountDetailsFragment$UEcADUejZpgzTQVnO8Bc3jnEaX8(AccountDetailsFragment accountDetailsFragment) {
        this.fragment = accountDetailsFragment;
    }

    @Override
    public final void run() {
        AccountDetailsFragment._lambda$startAvatarAnimOnSyncUpdateStarted$9(this.fragment);
    }
}
