package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import android.view.View;

/**
 * Back button listener set up in onCreate: goes back from the SelectOnlineBankDataProviderVC it
 * holds.
 */
public final class SelectOnlineBankDataProviderVCClickListener implements View.OnClickListener {
    private final SelectOnlineBankDataProviderVC activity;

    public SelectOnlineBankDataProviderVCClickListener(SelectOnlineBankDataProviderVC selectOnlineBankDataProviderVC) {
        this.activity = selectOnlineBankDataProviderVC;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onBackPressed();
    }
}
