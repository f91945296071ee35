/*
 * Show listener that, once a dialog appears, passes the task, the stored AlertDialog and the shown
 * dialog to a static LogInToAccountTask method that wires the dialog's buttons. Because this runs
 * in onShow, the dialog is already on screen when the buttons are wired.
 */
package com.obdetra.androidphone.AppSettings.Sync.SignIn;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class LogInTaskShowListener implements DialogInterface.OnShowListener
{
    private final AlertDialog alertDialog;
    private final com.obdetra.androidphone.AppSettings.Sync.SignIn.SyncLoginToAccountFragment.LogInToAccountTask task;

    @Override
    public void onShow(DialogInterface dialogInterface)
    {
        SyncLoginToAccountFragment.LogInToAccountTask.wireUpgradeDialogButtons(this.task, this.alertDialog, dialogInterface);
    }

    public LogInTaskShowListener(SyncLoginToAccountFragment.LogInToAccountTask task, AlertDialog alertDialog)
    {
        this.task = task;
        this.alertDialog = alertDialog;
    }
}
