package com.obdetra.androidphone.CreateEdit.Accounts.AccountTypes;

import android.view.View;

/**
 * Click handler that forwards every click to the wizard's onCreate lambda with the activity and
 * clicked view.
 */
public final class CreateAccountWizardClickListener implements View.OnClickListener {
    private final CreateAccountWizardActivity activity;

    public CreateAccountWizardClickListener(CreateAccountWizardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        // Static call, so the activity is passed explicitly in place of an implicit outer
        // reference.
        CreateAccountWizardActivity._lambda$onCreate$0(activity, view);
    }
}
