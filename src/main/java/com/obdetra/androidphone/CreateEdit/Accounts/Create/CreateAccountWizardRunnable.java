/*
 * Runnable whose run hands the activity given at construction to the wizard's static
 * initAccountFields, so that call can be posted to run later.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create;

public final class CreateAccountWizardRunnable implements Runnable {
    private final CreateAccountWizardPageViewActivity activity;

    public CreateAccountWizardRunnable(CreateAccountWizardPageViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        CreateAccountWizardPageViewActivity.initAccountFields(activity);
    }
}
