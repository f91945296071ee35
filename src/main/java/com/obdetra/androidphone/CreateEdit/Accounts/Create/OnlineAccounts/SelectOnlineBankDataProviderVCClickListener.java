package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import android.view.View;

/**
 * Forwards view clicks to the create-button handler of the SelectOnlineBankDataProviderVC it
 * holds.
 */
public final class SelectOnlineBankDataProviderVCClickListener implements View.OnClickListener {
    private final SelectOnlineBankDataProviderVC f$0;

    public SelectOnlineBankDataProviderVCClickListener(SelectOnlineBankDataProviderVC selectOnlineBankDataProviderVC) {
        this.f$0 = selectOnlineBankDataProviderVC;
    }

    @Override
    public final void onClick(View view) {
        SelectOnlineBankDataProviderVC.onCreateButtonClick(this.f$0, view);
    }
}
