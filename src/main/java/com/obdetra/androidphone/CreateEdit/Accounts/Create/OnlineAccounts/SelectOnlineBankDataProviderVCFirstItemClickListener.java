package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import com.obdetra.androidphone.AppDelegate;
import android.content.DialogInterface;

/**
 * Dialog listener for the login option of the sign-in-required alert.
 */
public final class SelectOnlineBankDataProviderVCFirstItemClickListener implements DialogInterface.OnClickListener {
    private final SelectOnlineBankDataProviderVC f$0;

    public SelectOnlineBankDataProviderVCFirstItemClickListener(SelectOnlineBankDataProviderVC selectOnlineBankDataProviderVC) {
        this.f$0 = selectOnlineBankDataProviderVC;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Login: the flag asks the caller to show the login screen once this flow closes.
        AppDelegate.getContext().setShouldShowLogin(true);
        this.f$0.setResult(1);
        this.f$0.finish();
    }
}
