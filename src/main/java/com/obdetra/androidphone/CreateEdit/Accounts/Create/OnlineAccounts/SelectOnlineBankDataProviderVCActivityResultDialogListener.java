package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Dialog listener that keeps the int and Intent given at construction so the dialog click can
 * still reach them later.
 */
public final class SelectOnlineBankDataProviderVCActivityResultDialogListener implements DialogInterface.OnClickListener {
    private final SelectOnlineBankDataProviderVC f$0;
    private final int f$1;
    private final Intent f$2;

    public SelectOnlineBankDataProviderVCActivityResultDialogListener(SelectOnlineBankDataProviderVC selectOnlineBankDataProviderVC, int i, Intent intent) {
        this.f$0 = selectOnlineBankDataProviderVC;
        // Stored now because the dialog click arrives after the call that supplied these values
        // has returned.
        this.f$1 = i;
        this.f$2 = intent;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Hands the stored result code and data on to the caller, then leaves the screen.
        this.f$0.setResult(this.f$1, this.f$2);
        this.f$0.onBackPressed();
    }
}
