/*
 * Adapts clicks on the account wizard's disconnect-online control to the activity's static
 * onDisconnectOnlineClick, the counterpart of AccountToEditConnectOnlineClickListener.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create;

import android.view.View;

/**
 * Click listener that forwards every click, with the clicked view, to the activity's static
 * handler for the setAccountToEdit listener.
 */
public final class AccountToEditDisconnectOnlineClickListener
        implements View.OnClickListener {
    /**
     * Strong reference to the activity, kept for as long as a view holds this listener.
     */
    private final CreateAccountWizardPageViewActivity activity;

    public AccountToEditDisconnectOnlineClickListener(CreateAccountWizardPageViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        CreateAccountWizardPageViewActivity.onDisconnectOnlineClick(activity, view);
    }
}
