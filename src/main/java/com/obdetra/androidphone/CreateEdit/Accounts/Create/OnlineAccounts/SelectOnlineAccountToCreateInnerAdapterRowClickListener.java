/*
 * Connects a whole row of the online account selection list to its adapter; the row view carries
 * its position as its tag for the handler.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import android.view.View;

/**
 * Bound to one InnerAdapter and forwards clicks to its primary static handler.
 */
public final class SelectOnlineAccountToCreateInnerAdapterRowClickListener implements View.OnClickListener {
    /**
     * The static handler reaches the activity through this adapter, so one adapter serves every
     * row's listener.
     */
    private final SelectOnlineAccountToCreateVCActivity.InnerAdapter adapter;

    public SelectOnlineAccountToCreateInnerAdapterRowClickListener(SelectOnlineAccountToCreateVCActivity.InnerAdapter innerAdapter) {
        this.adapter = innerAdapter;
    }

    @Override
    public final void onClick(View view) {
        // Routes to onGetViewClick; the sibling listener covers the secondary control.
        SelectOnlineAccountToCreateVCActivity.InnerAdapter.onGetViewClick(this.adapter, view);
    }
}
