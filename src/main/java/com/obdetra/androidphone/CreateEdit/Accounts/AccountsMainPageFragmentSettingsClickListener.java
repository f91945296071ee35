/*
 * Adapts View.OnClickListener to the accounts main page fragment's static openSyncbitsSettings
 * handler.
 */
package com.obdetra.androidphone.CreateEdit.Accounts;

import android.view.View;

/**
 * Click listener that passes the fragment and the clicked view to the sync settings handler.
 */
public final class AccountsMainPageFragmentSettingsClickListener implements View.OnClickListener {
    private final AccountsMainPageFragment fragment;

    public AccountsMainPageFragmentSettingsClickListener(AccountsMainPageFragment accountsMainPageFragment) {
        this.fragment = accountsMainPageFragment;
    }

    /**
     * The clicked view is passed on, so the handler knows which view was tapped.
     */
    public final void onClick(View view) {
        AccountsMainPageFragment.openSyncbitsSettings(this.fragment, view);
    }
}
