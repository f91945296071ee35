/*
 * Click listener for the account-creation screen. It passes the owning fragment and the clicked
 * view to SyncCreateAccountSettingsViewFragment.onCreateAccountViewClicked.
 */
package com.obdetra.androidphone.AppSettings.Sync.SignUp;

import android.view.View;

public final class CreateAccountViewClickListener implements View.OnClickListener
{
    private final SyncCreateAccountSettingsViewFragment owner;

    @Override
    public void onClick(View view)
    {
        SyncCreateAccountSettingsViewFragment.onCreateAccountViewClicked(this.owner, view);
    }

    public CreateAccountViewClickListener(SyncCreateAccountSettingsViewFragment owner)
    {
        this.owner = owner;
    }

}
