/*
 * Billing failure callback for sign-up. When MWBillingFailuerBlock fires, it passes the owning
 * fragment and the NSError to SyncCreateAccountSettingsViewFragment.finishSignUpAfterError.
 */
package com.obdetra.androidphone.AppSettings.Sync.SignUp;

import com.obdetra.libmoneywiz.Billing.MWBillingFailuerDelegate;
import com.obdetra.libmoneywiz.Utils.NSError;

public final class CreateAccountFailureDelegate implements MWBillingFailuerDelegate
{
    private final SyncCreateAccountSettingsViewFragment owner;

    @Override
    public void MWBillingFailuerBlock(NSError error)
    {
        SyncCreateAccountSettingsViewFragment.finishSignUpAfterError(this.owner, error);
    }

    public CreateAccountFailureDelegate(SyncCreateAccountSettingsViewFragment owner)
    {
        this.owner = owner;
    }

}
