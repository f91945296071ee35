package com.obdetra.androidphone;

import android.content.DialogInterface;

/**
 * Click handler for the bad app version dialog. It passes the dialog and which button was pressed
 * to ObdeTraActivity.
 */
public final class BadAppVersionClickListener implements DialogInterface.OnClickListener
{
    private final ObdeTraActivity activity;

    public BadAppVersionClickListener(ObdeTraActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        ObdeTraActivity.onBadAppVersionDialogClick(this.activity, dialog, which);
    }
}
