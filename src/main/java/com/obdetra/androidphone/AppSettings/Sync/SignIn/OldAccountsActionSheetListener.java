/*
 * Handles the user's choice in the sheet about data left on this device by other sync accounts.
 * Every button first closes the fragment's oldAccountsDataDialog, so that field must be set before
 * the sheet can be used. The delete path shows a progress dialog and starts a worker thread.
 * deleteSyncUsersThenLogin deletes the users and posts a runnable to the main looper, and
 * dismissProgressAndLogin is the main-thread step that closes the dialog and calls performLogin.
 * The keep path calls performLogin directly with the same credentials and revision.
 */
package com.obdetra.androidphone.AppSettings.Sync.SignIn;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;

import java.util.List;

/**
 * Listener for the old-accounts action sheet: button 0 deletes the listed sync users before
 * logging in, button 1 logs in and keeps them, cancel only closes the sheet.
 */
class OldAccountsActionSheetListener
implements ActionSheetLikeViewButtons.OnActionSheetListener {
    /**
     * Fragment that owns the sheet dialog and the login steps; the listener reaches it for
     * dismissal and for performLogin.
     */
    final SyncLoginToAccountFragment fragment;
    final String email;
    final int serverRevision;
    final String password;
    /**
     * Logins of the other sync accounts that finishLoginToAccount found; it is a raw List, passed
     * as is to deleteSyncUsers.
     */
    final List syncUsers;
    /**
     * Local user matched to the account, or null when none matched; performLogin reads null as a
     * reason to move local data.
     */
    final User syncUser;

    OldAccountsActionSheetListener(SyncLoginToAccountFragment syncLoginToAccountFragment, List syncUsers, User syncUser, String email, String password, int serverRevision) {
        this.fragment = syncLoginToAccountFragment;
        this.syncUsers = syncUsers;
        this.syncUser = syncUser;
        this.email = email;
        this.password = password;
        this.serverRevision = serverRevision;
    }

    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheetLikeViewButtons, int index) {
        // Any index other than 0 or 1 falls through and leaves the sheet open.
        if (index == 0) {
            this.fragment.oldAccountsDataDialog.dismiss();
            Context context = this.fragment.getContext();
            // Non-cancelable progress dialog, so the user cannot act while the deletion runs.
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(String.format("%s...", this.fragment.getResources().getString(R.string.LBL_LOADING_TEXT)));
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Delete the old sync users in the background, then log in on the main thread.
            Thread thread = new Thread(new ActionSheetClickRunnable(this, this.syncUsers, progressDialog, this.syncUser, this.email, this.password, this.serverRevision));
            thread.start();
        } else if (index == 1) {
            // Keeps the old sync users and logs in at once, with no background work.
            this.fragment.oldAccountsDataDialog.dismiss();
            this.fragment.performLogin(this.syncUser, this.email, this.password, this.serverRevision);
        }
    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheetLikeViewButtons) {
        this.fragment.oldAccountsDataDialog.dismiss();
    }

    /**
     * Worker-thread step of the delete path. It takes every value as a parameter, so owner is
     * needed only to reach the fragment later on the main thread.
     */
    static void deleteSyncUsersThenLogin(OldAccountsActionSheetListener owner, List syncUsers, ProgressDialog progressDialog, User syncUser, String email, String password, int serverRevision) {
        // Runs off the main thread; login waits until this deletion returns.
        ObdeTraManager.sharedManager().deleteSyncUsers(syncUsers);
        // performLogin and the dialog dismissal must run on the main looper, so the result
        // is posted back from the worker thread.
        new Handler(Looper.getMainLooper()).post(new LoginCompleteRunnable(owner, progressDialog, syncUser, email, password, serverRevision));
    }

    /**
     * Main-thread step. Closing this progress dialog first means it is gone before performLogin
     * shows its own, so the two never appear together.
     */
    static void dismissProgressAndLogin(OldAccountsActionSheetListener owner, ProgressDialog progressDialog, User syncUser, String email, String password, int serverRevision) {
        progressDialog.dismiss();
        owner.fragment.performLogin(syncUser, email, password, serverRevision);
    }
}
