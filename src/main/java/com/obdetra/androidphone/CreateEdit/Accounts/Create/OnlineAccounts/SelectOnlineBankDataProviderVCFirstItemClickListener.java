package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import android.content.DialogInterface;

/**
 * Dialog listener that forwards to the first dialog-option handler.
 */
public final class SelectOnlineBankDataProviderVCFirstItemClickListener implements DialogInterface.OnClickListener {
    private final SelectOnlineBankDataProviderVC f$0;

    public SelectOnlineBankDataProviderVCFirstItemClickListener(SelectOnlineBankDataProviderVC selectOnlineBankDataProviderVC) {
        this.f$0 = selectOnlineBankDataProviderVC;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The int is the index of the button or item the dialog reports; it is passed on
        // unchanged.
        SelectOnlineBankDataProviderVC.onItemClickFirstDialogOption(this.f$0, dialogInterface, i);
    }
}
