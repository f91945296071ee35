package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import android.content.DialogInterface;

/**
 * Dialog listener that forwards to the second dialog-option handler.
 */
public final class SelectOnlineBankDataProviderVCSecondItemClickListener implements DialogInterface.OnClickListener {
    private final SelectOnlineBankDataProviderVC f$0;

    public SelectOnlineBankDataProviderVCSecondItemClickListener(SelectOnlineBankDataProviderVC selectOnlineBankDataProviderVC) {
        this.f$0 = selectOnlineBankDataProviderVC;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Same arguments as the first-option listener; only the target handler differs.
        SelectOnlineBankDataProviderVC.onItemClickSecondDialogOption(this.f$0, dialogInterface, i);
    }
}
