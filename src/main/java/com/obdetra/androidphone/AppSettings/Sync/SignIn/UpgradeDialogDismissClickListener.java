/*
 * Dismiss button of the upgrade dialog: the login stops after the credentials check. Because
 * onPostExecute already cleared isPerformingTask, the user can start a new login at once.
 */
package com.obdetra.androidphone.AppSettings.Sync.SignIn;

import android.app.AlertDialog;
import android.view.View;

/**
 * Handler for the dismiss-only button of the upgrade dialog; it leaves the login unfinished.
 */
class UpgradeDialogDismissClickListener
implements View.OnClickListener {
    final SyncLoginToAccountFragment.LogInToAccountTask task;
    final AlertDialog upgradeDialog;

    UpgradeDialogDismissClickListener(SyncLoginToAccountFragment.LogInToAccountTask logInToAccountTask, AlertDialog alertDialog) {
        this.task = logInToAccountTask;
        this.upgradeDialog = alertDialog;
    }

    @Override
    public void onClick(View view) {
        // Only closes the dialog and never calls finishLoginToAccount.
        this.upgradeDialog.dismiss();
    }
}
