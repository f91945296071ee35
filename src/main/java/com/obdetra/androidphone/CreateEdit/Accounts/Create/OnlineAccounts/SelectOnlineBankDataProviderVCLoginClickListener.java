/*
 * Handles the login button of a dialog on SelectOnlineBankDataProviderVC. It sets the app-wide
 * show-login flag on AppDelegate, then closes that screen with result code 1 so the screen that
 * started it can act on the flag.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import com.obdetra.androidphone.AppDelegate;
import android.content.DialogInterface;

/**
 * Dialog listener for the login option of the sign-in-required alert.
 */
public final class SelectOnlineBankDataProviderVCLoginClickListener implements DialogInterface.OnClickListener {
    /**
     * The screen that this listener gives a result to and finishes; it is fixed when the listener
     * is built.
     */
    private final SelectOnlineBankDataProviderVC activity;

    public SelectOnlineBankDataProviderVCLoginClickListener(SelectOnlineBankDataProviderVC selectOnlineBankDataProviderVC) {
        this.activity = selectOnlineBankDataProviderVC;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Login: the flag asks the caller to show the login screen once this flow closes.
        AppDelegate.getContext().setShouldShowLogin(true);
        // The result is set before finish(), because Android sends the result that is current when
        // the activity finishes.
        this.activity.setResult(1);
        this.activity.finish();
    }
}
