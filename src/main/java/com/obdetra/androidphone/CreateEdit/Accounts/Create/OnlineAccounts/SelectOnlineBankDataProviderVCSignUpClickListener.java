/*
 * Handles the sign-up button of a dialog on SelectOnlineBankDataProviderVC. It sets the app-wide
 * show-sign-up flag on AppDelegate, then closes that screen with result code 1 so the calling
 * screen can act on the flag.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import com.obdetra.androidphone.AppDelegate;
import android.content.DialogInterface;

/**
 * Dialog listener for the sign-up option of the sign-in-required alert.
 */
public final class SelectOnlineBankDataProviderVCSignUpClickListener implements DialogInterface.OnClickListener {
    private final SelectOnlineBankDataProviderVC activity;

    public SelectOnlineBankDataProviderVCSignUpClickListener(SelectOnlineBankDataProviderVC selectOnlineBankDataProviderVC) {
        this.activity = selectOnlineBankDataProviderVC;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Sign up: the flag asks the caller to show the sign-up screen once this flow closes.
        AppDelegate.getContext().setShouldShowSignup(true);
        // Result code 1 is the same as on the login path, so the code alone does not tell login
        // from sign-up; only the AppDelegate flag that is set differs.
        this.activity.setResult(1);
        this.activity.finish();
    }
}
