/*
 * Runnable that finishes a login when run by passing its stored dialog, user, email, password and
 * revision to OldAccountsActionSheetListener.dismissProgressAndLogin. Nothing is done at
 * construction.
 */
package com.obdetra.androidphone.AppSettings.Sync.SignIn;

import android.app.ProgressDialog;

import com.obdetra.libmoneywiz.Core.CoreData.User;

/**
 * Runnable that hands a finished login's dialog, user, credentials and revision back to the owning
 * listener.
 */
public final class LoginCompleteRunnable implements Runnable
{
    private final ProgressDialog progressDialog;
    private final User           user;
    private final String         email;
    private final String         password;
    private final OldAccountsActionSheetListener owner;
    private final int            serverRevision;

    public LoginCompleteRunnable(OldAccountsActionSheetListener owner, ProgressDialog progressDialog, User user, String email, String password, int serverRevision)
    {
        this.owner = owner;
        this.progressDialog = progressDialog;
        this.user = user;
        this.email = email;
        this.password = password;
        this.serverRevision = serverRevision;
    }

    @Override
    public final void run()
    {
        // The owner is passed in explicitly because the target is a static method that does the
        // work for that listener instance. The captured references are read only now, when run is
        // called.
        OldAccountsActionSheetListener.dismissProgressAndLogin(this.owner, this.progressDialog, this.user, this.email, this.password, this.serverRevision);
    }
}
