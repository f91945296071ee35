/*
 * Billing failure callback that routes its NSError to
 * SyncCreateAccountSettingsViewFragment.onCreateAccountFailed. This differs from
 * CreateAccountFailureDelegate, so the two failure paths reach different handlers.
 */
package com.obdetra.androidphone.AppSettings.Sync.SignUp;

import com.obdetra.libmoneywiz.Billing.MWBillingFailuerDelegate;
import com.obdetra.libmoneywiz.Utils.NSError;

public final class TapCreateFailureDelegate implements MWBillingFailuerDelegate
{
    private final SyncCreateAccountSettingsViewFragment owner;

    @Override
    public void MWBillingFailuerBlock(NSError error)
    {
        SyncCreateAccountSettingsViewFragment.onCreateAccountFailed(this.owner, error);
    }

    public TapCreateFailureDelegate(SyncCreateAccountSettingsViewFragment owner)
    {
        this.owner = owner;
    }

}
