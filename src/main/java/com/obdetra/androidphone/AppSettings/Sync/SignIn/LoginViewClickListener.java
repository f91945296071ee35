/*
 * Click listener that passes the owning fragment and the clicked view to a static handler on
 * SyncLoginToAccountFragment for every click it receives.
 */
package com.obdetra.androidphone.AppSettings.Sync.SignIn;

import android.view.View;

public final class LoginViewClickListener implements View.OnClickListener
{
    private final SyncLoginToAccountFragment owner;

    @Override
    public void onClick(View view)
    {
        SyncLoginToAccountFragment.onLoginViewClicked(this.owner, view);
    }

    public LoginViewClickListener(SyncLoginToAccountFragment fragment)
    {
        this.owner = fragment;
    }
}
