/*
 * Connects the check button of a row in the online account selection list to its adapter; getView
 * stores the row's position as the button's tag, and the handler reads it from there.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import android.view.View;

/**
 * Bound to one InnerAdapter and forwards clicks to its secondary static handler.
 */
public final class SelectOnlineAccountToCreateInnerAdapterCheckButtonClickListener implements View.OnClickListener {
    /**
     * getView makes a new instance on every bind, each bound to the same adapter.
     */
    private final SelectOnlineAccountToCreateVCActivity.InnerAdapter adapter;

    public SelectOnlineAccountToCreateInnerAdapterCheckButtonClickListener(SelectOnlineAccountToCreateVCActivity.InnerAdapter innerAdapter) {
        this.adapter = innerAdapter;
    }

    @Override
    public final void onClick(View view) {
        // Routes to onGetViewSecondaryClick, not onGetViewClick, so this listener must stay on the
        // secondary control.
        SelectOnlineAccountToCreateVCActivity.InnerAdapter.onGetViewSecondaryClick(this.adapter, view);
    }
}
