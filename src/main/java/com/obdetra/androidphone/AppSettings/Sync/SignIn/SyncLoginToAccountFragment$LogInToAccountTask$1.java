package com.obdetra.androidphone.AppSettings.Sync.SignIn;

import android.app.AlertDialog;
import android.view.View;

/**
 * Handler for the dismiss-only button of the upgrade dialog; it leaves the login unfinished.
 */
class SyncLoginToAccountFragment$LogInToAccountTask$1
implements View.OnClickListener {
    final /* synthetic */ SyncLoginToAccountFragment.LogInToAccountTask this$1;
    final /* synthetic */ AlertDialog val$upgradeDialog;

    SyncLoginToAccountFragment$LogInToAccountTask$1(SyncLoginToAccountFragment.LogInToAccountTask logInToAccountTask, AlertDialog alertDialog) {
        this.this$1 = logInToAccountTask;
        this.val$upgradeDialog = alertDialog;
    }

    @Override
    public void onClick(View view) {
        // Only closes the dialog and never calls finishLoginToAccount.
        this.val$upgradeDialog.dismiss();
    }
}
