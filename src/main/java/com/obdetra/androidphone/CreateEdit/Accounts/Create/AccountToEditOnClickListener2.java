package com.obdetra.androidphone.CreateEdit.Accounts.Create;

import android.view.View;

/**
 * Click listener that forwards every click, with the clicked view, to the activity's second
 * setAccountToEdit handler.
 */
public final class AccountToEditOnClickListener2
        implements View.OnClickListener {
    private final CreateAccountWizardPageViewActivity activity;

    public AccountToEditOnClickListener2(CreateAccountWizardPageViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        CreateAccountWizardPageViewActivity.onConnectOnlineClick(activity, view);
    }
}
