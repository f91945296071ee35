/*
 * Dismiss listener that passes the owning fragment and the closed dialog to a static handler on
 * SyncLoginToAccountFragment when the dialog goes away.
 */
package com.obdetra.androidphone.AppSettings.Sync.SignIn;

import android.content.DialogInterface;

public final class FinishLoginDismissListener implements DialogInterface.OnDismissListener
{
    private final SyncLoginToAccountFragment owner;

    @Override
    public void onDismiss(DialogInterface dialogInterface)
    {
        SyncLoginToAccountFragment.onOldAccountsDialogDismissed(this.owner, dialogInterface);
    }

    public FinishLoginDismissListener(SyncLoginToAccountFragment owner)
    {
        this.owner = owner;
    }
}
