package com.obdetra.androidphone.CreateEdit.Accounts.AccountTypes;

import android.view.View;

/**
 * Click handler for the wizard's back button: goes back from the activity it holds.
 */
public final class CreateAccountWizardClickListener implements View.OnClickListener {
    private final CreateAccountWizardActivity activity;

    public CreateAccountWizardClickListener(CreateAccountWizardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        activity.onBackPressed();
    }
}
