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
class SyncLoginToAccountFragment$3
implements ActionSheetLikeViewButtons.OnActionSheetListener {
    final /* synthetic */ SyncLoginToAccountFragment this$0;
    final /* synthetic */ String val$email;
    final /* synthetic */ int val$finalServerRevisionInt;
    final /* synthetic */ String val$password;
    final /* synthetic */ List val$syncUsers;
    final /* synthetic */ User val$syncUser;

    SyncLoginToAccountFragment$3(SyncLoginToAccountFragment syncLoginToAccountFragment, List syncUsers, User syncUser, String email, String password, int finalServerRevisionInt) {
        this.this$0 = syncLoginToAccountFragment;
        this.val$syncUsers = syncUsers;
        this.val$syncUser = syncUser;
        this.val$email = email;
        this.val$password = password;
        this.val$finalServerRevisionInt = finalServerRevisionInt;
    }

    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheetLikeViewButtons, int index) {
        if (index == 0) {
            this.this$0.oldAccountsDataDialog.dismiss();
            Context context = this.this$0.getContext();
            // Non-cancelable progress dialog, so the user cannot act while the deletion runs.
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(String.format("%s...", this.this$0.getResources().getString(R.string.LBL_LOADING_TEXT)));
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Delete the old sync users in the background, then log in on the main thread.
            Thread thread = new Thread(new ActionSheetClickRunnable(this, this.val$syncUsers, progressDialog, this.val$syncUser, this.val$email, this.val$password, this.val$finalServerRevisionInt));
            thread.start();
        } else if (index == 1) {
            // Keeps the old sync users and logs in at once, with no background work.
            this.this$0.oldAccountsDataDialog.dismiss();
            this.this$0.performLogin(this.val$syncUser, this.val$email, this.val$password, this.val$finalServerRevisionInt);
        }
    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheetLikeViewButtons) {
        this.this$0.oldAccountsDataDialog.dismiss();
    }

    static void _lambda$onActionSheetClickedButtonAtIndex$1(SyncLoginToAccountFragment$3 owner, List syncUsers, ProgressDialog progressDialog, User syncUser, String email, String password, int finalServerRevisionInt) {
        // Runs off the main thread; login waits until this deletion returns.
        ObdeTraManager.sharedManager().deleteSyncUsers(syncUsers);
        // performLogin and the dialog dismissal must run on the main looper, so the result
        // is posted back from the worker thread.
        new Handler(Looper.getMainLooper()).post(new LoginCompleteRunnable(owner, progressDialog, syncUser, email, password, finalServerRevisionInt));
    }

    static void _lambda$null$0(SyncLoginToAccountFragment$3 owner, ProgressDialog progressDialog, User syncUser, String email, String password, int finalServerRevisionInt) {
        progressDialog.dismiss();
        owner.this$0.performLogin(syncUser, email, password, finalServerRevisionInt);
    }
}
