package com.obdetra.androidphone.CreateEdit.Accounts;

import android.view.View;

/**
 * Click listener that passes the fragment and the clicked view to the gravatar setup handler.
 */
public final /* synthetic */ class _$$Lambda$AccountsMainPageFragment$UA8efsapy_9i1YadUWhjIXGHGQc implements View.OnClickListener {
    private final /* synthetic */ AccountsMainPageFragment fragment;

    public /* synthetic */ _$$Lambda$AccountsMainPageFragment$UA8efsapy_9i1YadUWhjIXGHGQc(AccountsMainPageFragment accountsMainPageFragment) {
        this.fragment = accountsMainPageFragment;
    }

    public final void onClick(View view) {
        AccountsMainPageFragment.openSyncbitsSettings(this.fragment, view);
    }
}
