package com.obdetra.androidphone.CreateEdit.Accounts;

import android.view.View;

/**
 * Click listener that passes the fragment and the clicked view to the sync settings handler.
 */
public final /* synthetic */ class AccountsMainPageFragmentSettingsClickListener implements View.OnClickListener {
    private final /* synthetic */ AccountsMainPageFragment fragment;

    public /* synthetic */ AccountsMainPageFragmentSettingsClickListener(AccountsMainPageFragment accountsMainPageFragment) {
        this.fragment = accountsMainPageFragment;
    }

    public final void onClick(View view) {
        AccountsMainPageFragment.openSyncbitsSettings(this.fragment, view);
    }
}
