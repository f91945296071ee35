/*
 * Billing success callback that calls SyncCreateAccountSettingsViewFragment.onAccountCreated with
 * the owning fragment when MWBillingSuccessBlock fires. It holds no other state.
 */
package com.obdetra.androidphone.AppSettings.Sync.SignUp;

import com.obdetra.libmoneywiz.Billing.MWBillingSuccessDelegate;

public final class CreateAccountSuccessDelegate implements MWBillingSuccessDelegate
{
    private final SyncCreateAccountSettingsViewFragment owner;

    @Override
    public void MWBillingSuccessBlock()
    {
        SyncCreateAccountSettingsViewFragment.onAccountCreated(this.owner);
    }

    public CreateAccountSuccessDelegate(SyncCreateAccountSettingsViewFragment owner)
    {
        this.owner = owner;
    }

}
