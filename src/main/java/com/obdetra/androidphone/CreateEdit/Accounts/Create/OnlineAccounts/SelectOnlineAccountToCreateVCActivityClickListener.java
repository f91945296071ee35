/*
 * Forwards each click on the view it is attached to to the static onCreateButtonClick of the
 * SelectOnlineAccountToCreateVCActivity given at construction, passing along that activity and the
 * clicked view.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import android.view.View;

public final class SelectOnlineAccountToCreateVCActivityClickListener implements View.OnClickListener {
    private final SelectOnlineAccountToCreateVCActivity activity;

    public SelectOnlineAccountToCreateVCActivityClickListener(SelectOnlineAccountToCreateVCActivity selectOnlineAccountToCreateVCActivity) {
        this.activity = selectOnlineAccountToCreateVCActivity;
    }

    @Override
    public final void onClick(View view) {
        SelectOnlineAccountToCreateVCActivity.onCreateButtonClick(this.activity, view);
    }
}
