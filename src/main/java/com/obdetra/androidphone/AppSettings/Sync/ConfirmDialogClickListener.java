package com.obdetra.androidphone.AppSettings.Sync;

import android.content.DialogInterface;

/**
 * Adapter that sends dialog button clicks to the static
 * SYNCbitsSettingsFragment.pushSubscriptionsSettings with the fragment it holds.
 */
public final class ConfirmDialogClickListener
        implements DialogInterface.OnClickListener
{
    private final SYNCbitsSettingsFragment fragment;

    public ConfirmDialogClickListener(final SYNCbitsSettingsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int actionId)
    {
        SYNCbitsSettingsFragment.pushSubscriptionsSettings(fragment, dialogInterface, actionId);
    }
}
