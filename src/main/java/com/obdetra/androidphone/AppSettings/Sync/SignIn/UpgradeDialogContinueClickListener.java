/*
 * Continue button of the upgrade dialog: it closes the dialog and resumes the login at
 * finishLoginToAccount, as if no upgrade were needed.
 */
package com.obdetra.androidphone.AppSettings.Sync.SignIn;

import android.app.AlertDialog;
import android.view.View;

/**
 * Handler for the upgrade dialog button that carries on with the login.
 */
class UpgradeDialogContinueClickListener
implements View.OnClickListener {
    /**
     * By the time this button can be pressed, onPostExecute has finished; only the task's stored
     * fields and its fragment are read.
     */
    final SyncLoginToAccountFragment.LogInToAccountTask task;
    final AlertDialog upgradeDialog;

    UpgradeDialogContinueClickListener(SyncLoginToAccountFragment.LogInToAccountTask logInToAccountTask, AlertDialog alertDialog) {
        this.task = logInToAccountTask;
        this.upgradeDialog = alertDialog;
    }

    @Override
    public void onClick(View view) {
        this.upgradeDialog.dismiss();
        SyncLoginToAccountFragment.LogInToAccountTask task = this.task;
        // Reads the task's stored fields when clicked, so they must still hold the login data
        // while the dialog is open.
        task.fragment.finishLoginToAccount(task.syncUser, task.email, task.password, task.serverRevision);
    }
}
