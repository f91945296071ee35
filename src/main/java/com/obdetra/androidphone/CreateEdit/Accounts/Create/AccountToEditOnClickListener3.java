package com.obdetra.androidphone.CreateEdit.Accounts.Create;

import android.view.View;

/**
 * Click listener that forwards every click, with the clicked view, to the activity's static
 * handler for the setAccountToEdit listener.
 */
public final class AccountToEditOnClickListener3
        implements View.OnClickListener {
    private final CreateAccountWizardPageViewActivity activity;

    public AccountToEditOnClickListener3(CreateAccountWizardPageViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        CreateAccountWizardPageViewActivity.onDisconnectOnlineClick(activity, view);
    }
}
