/*
 * Adapts clicks on the account wizard's connect-online control to the activity's static
 * onConnectOnlineClick handler.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create;

import android.view.View;

/**
 * Click listener that forwards every click, with the clicked view, to the activity's connect
 * online account handler.
 */
public final class AccountToEditConnectOnlineClickListener
        implements View.OnClickListener {
    /**
     * Holds the wizard activity strongly for as long as a view keeps this listener.
     */
    private final CreateAccountWizardPageViewActivity activity;

    public AccountToEditConnectOnlineClickListener(CreateAccountWizardPageViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        CreateAccountWizardPageViewActivity.onConnectOnlineClick(activity, view);
    }
}
