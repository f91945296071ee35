package com.obdetra.androidphone.ContentArea.Accounts;

/**
 * Runnable that forwards to the fragment's setSelectedAccount lambda body when it is run.
 */
public final class _$$Lambda$AccountDetailsFragment$e_clyr7E_0nBO5Gyxb9VAh8BdV4 implements Runnable {
    private final AccountDetailsFragment fragment;

    public _$$Lambda$AccountDetailsFragment$e_clyr7E_0nBO5Gyxb9VAh8BdV4(AccountDetailsFragment accountDetailsFragment) {
        this.fragment = accountDetailsFragment;
    }

    @Override
    public final void run() {
        AccountDetailsFragment._lambda$setSelectedAccount$2(this.fragment);
    }
}
