package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import android.view.View;

/**
 * Back button listener set up in onCreate: goes back from the SelectOnlineBankDataProviderVC it
 * holds.
 */
public final class SelectOnlineBankDataProviderVCClickListener implements View.OnClickListener {
    private final SelectOnlineBankDataProviderVC f$0;

    public SelectOnlineBankDataProviderVCClickListener(SelectOnlineBankDataProviderVC selectOnlineBankDataProviderVC) {
        this.f$0 = selectOnlineBankDataProviderVC;
    }

    @Override
    public final void onClick(View view) {
        this.f$0.onBackPressed();
    }
}
