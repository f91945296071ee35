/*
 * Runnable that holds everything needed to delete old sync users and then log in, and passes it to
 * a static method on OldAccountsActionSheetListener when run. All values are fixed at
 * construction. run only forwards them, so the work happens on whichever thread calls run.
 */
package com.obdetra.androidphone.AppSettings.Sync.SignIn;

import android.app.ProgressDialog;

import com.obdetra.libmoneywiz.Core.CoreData.User;

import java.util.List;

public final class ActionSheetClickRunnable implements Runnable
{
    /**
     * Untyped list passed through unchanged; nothing in this class reads or checks its elements.
     */
    private final List items;
    private final ProgressDialog progressDialog;
    private final User           user;
    private final String         email;
    private final String         pass;
    private final int            serverRevision;
    private final OldAccountsActionSheetListener owner;

    public ActionSheetClickRunnable(OldAccountsActionSheetListener owner, List items, ProgressDialog progressDialog, User user, String email, String pass, int serverRevision)
    {
        this.owner = owner;
        this.items = items;
        this.progressDialog = progressDialog;
        this.user = user;
        this.email = email;
        this.pass = pass;
        this.serverRevision = serverRevision;
    }

    @Override
    public final void run()
    {
        OldAccountsActionSheetListener.deleteSyncUsersThenLogin(this.owner, this.items, this.progressDialog, this.user, this.email, this.pass, this.serverRevision);
    }
}
