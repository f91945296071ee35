package com.obdetra.androidphone.AppSettings.Sync;

import android.view.View;

/**
 * Adapter that sends view clicks to the static SYNCbitsSettingsFragment.goBack with the
 * fragment it holds.
 */
public final class ViewClickListener implements View.OnClickListener
{
    private final SYNCbitsSettingsFragment fragment;

    public ViewClickListener(final SYNCbitsSettingsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view)
    {
        SYNCbitsSettingsFragment.goBack(fragment, view);
    }
}
