package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Helpers shared by the online banking screens.
 */
public class Tools {

    /**
     * Shows a non-cancelable loading dialog with the message, reusing the given dialog when there
     * is one, and returns the dialog shown.
     */
    public static ProgressDialog showProgress(Context context, ProgressDialog progressDialog, String message) {
        // A dialog is created only when none is given. A passed dialog keeps its own cancelable
        // setting, and callers keep the returned one for reuse.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
        return progressDialog;
    }
}
