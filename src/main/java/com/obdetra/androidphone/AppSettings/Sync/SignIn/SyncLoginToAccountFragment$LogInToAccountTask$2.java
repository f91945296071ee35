package com.obdetra.androidphone.AppSettings.Sync.SignIn;

import android.app.AlertDialog;
import android.view.View;

/**
 * Handler for the upgrade dialog button that carries on with the login.
 */
class SyncLoginToAccountFragment$LogInToAccountTask$2
implements View.OnClickListener {
    final /* synthetic */ SyncLoginToAccountFragment.LogInToAccountTask this$1;
    final /* synthetic */ AlertDialog val$upgradeDialog;

    SyncLoginToAccountFragment$LogInToAccountTask$2(SyncLoginToAccountFragment.LogInToAccountTask logInToAccountTask, AlertDialog alertDialog) {
        this.this$1 = logInToAccountTask;
        this.val$upgradeDialog = alertDialog;
    }

    @Override
    public void onClick(View view) {
        this.val$upgradeDialog.dismiss();
        SyncLoginToAccountFragment.LogInToAccountTask task = this.this$1;
        // Reads the task's stored fields when clicked, so they must still hold the login data
        // while the dialog is open.
        task.this$0.finishLoginToAccount(task.syncUser, task.email, task.password, task.ss);
    }
}
