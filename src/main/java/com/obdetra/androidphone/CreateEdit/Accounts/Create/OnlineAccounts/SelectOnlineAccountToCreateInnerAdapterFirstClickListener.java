package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import android.view.View;

/**
 * Bound to one InnerAdapter and forwards clicks to its primary static handler.
 */
public final class SelectOnlineAccountToCreateInnerAdapterFirstClickListener implements View.OnClickListener {
    private final SelectOnlineAccountToCreateVCActivity.InnerAdapter f$0;

    public SelectOnlineAccountToCreateInnerAdapterFirstClickListener(SelectOnlineAccountToCreateVCActivity.InnerAdapter innerAdapter) {
        this.f$0 = innerAdapter;
    }

    @Override
    public final void onClick(View view) {
        // Routes to onGetViewClick; the sibling listener covers the secondary control.
        SelectOnlineAccountToCreateVCActivity.InnerAdapter.onGetViewClick(this.f$0, view);
    }
}
