/*
 * Dialog listener that carries an activity result decided before the dialog was shown. The
 * constructor stores the result code and Intent. On any click it receives, whatever the button
 * index, the listener sets them as the activity's result and leaves the screen.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import android.content.DialogInterface;
import android.content.Intent;

public final class SelectOnlineBankDataProviderVCActivityResultDialogListener implements DialogInterface.OnClickListener {
    private final SelectOnlineBankDataProviderVC activity;
    private final int resultCode;
    private final Intent data;

    public SelectOnlineBankDataProviderVCActivityResultDialogListener(SelectOnlineBankDataProviderVC selectOnlineBankDataProviderVC, int resultCode, Intent data) {
        this.activity = selectOnlineBankDataProviderVC;
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Hands the stored result code and data on to the caller, then leaves the screen.
        this.activity.setResult(this.resultCode, this.data);
        this.activity.onBackPressed();
    }
}
