/*
 * Routes gravatar clicks in the account details screen to a static handler that needs only the
 * clicked view.
 */
package com.obdetra.androidphone.ContentArea.Accounts;

import android.view.View;

/**
 * Stateless click listener shared as one INSTANCE, since it captures nothing; it only hands the
 * clicked view to onGravatarClicked.
 */
public final class AccountDetailsFragmentGravatarClickListener implements View.OnClickListener {
    public static final AccountDetailsFragmentGravatarClickListener INSTANCE = new AccountDetailsFragmentGravatarClickListener();

    /**
     * Private so INSTANCE stays the only object; setting it on many views shares this one
     * listener.
     */
    private AccountDetailsFragmentGravatarClickListener() {
    }

    @Override
    public final void onClick(View view) {
        AccountDetailsFragment.onGravatarClicked(view);
    }
}
