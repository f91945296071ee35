/*
 * Runnable that, when run, calls the wizard's static focusInvalidField with the activity and edit
 * text captured at construction, so that focus step can be deferred.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create;

import android.widget.EditText;

public final class TapDoneEditTextRunnable implements Runnable {
    private final CreateAccountWizardPageViewActivity activity;
    private final EditText text;

    public TapDoneEditTextRunnable(CreateAccountWizardPageViewActivity activity, EditText text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        CreateAccountWizardPageViewActivity.focusInvalidField(activity, text);
    }
}
