/*
 * Runs a sync-account login in three steps that hand off on the main thread. LogInToAccountTask
 * checks the credentials and reads the account's revision and app version in the background.
 * finishLoginToAccount asks what to do with data of other accounts seen on this device.
 * performLogin then runs the real login on a worker thread. The inherited isPerformingTask flag
 * guards the chain: tapLogin refuses to start while it is set, and the error, upgrade-dialog,
 * closed-sheet and finished-login paths clear it. Background results come back through
 * onPostExecute or a main-looper Handler, and those handlers check getActivity() before touching
 * views.
 */
package com.obdetra.androidphone.AppSettings.Sync.SignIn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obdetra.androidphone.AppSettings.Sync.SYNCbitsSettingsFragment;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.NSError;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Log-in screen of a sync account. Arguments (all optional): ARG_SYNC_ACCOUNT_EMAIL and
 * ARG_SYNC_ACCOUNT_PASSWORD prefill the fields (with both given, as after sign-up, the login starts
 * at once), ARG_SYNC_CLEAN_SYNC logs in without moving local data into the account.
 * A launcher waiting for a result gets RESULT_OK with SHOW_LOGOUT_VIEW and the account email.
 */
public class SyncLoginToAccountFragment extends MainScreenFragment {

    /**
     * onLoginViewClicked tells this button from forgotPasswordButton by object identity.
     */
    private View doneButton;
    /**
     * showError makes this visible after any failed login step, so the user can ask for the
     * password right there.
     */
    private View forgotPasswordButton;
    private EditText emailTextField;
    private EditText passwordTextField;
    private TextView errorLabel;

    /**
     * Read from the arguments each time the view is created and false when there are none; when
     * true, performLogin never migrates or deletes local data.
     */
    private boolean cleanSync;

    /** Sheet asking what to do with the data of sync accounts logged in before on this device. */
    AlertDialog oldAccountsDataDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(com.brivivik.androidphone_free.R.layout.layout_sync_login_settings_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        screenName = "Settings / SYNCbits / Log In";

        view.findViewById(com.brivivik.androidphone_free.R.id.btnBack).setOnClickListener((View v) -> getActivity().onBackPressed());

        LoginViewClickListener clickListener = new LoginViewClickListener(this);

        doneButton = view.findViewById(com.brivivik.androidphone_free.R.id.doneButton);
        doneButton.setOnClickListener(clickListener);

        forgotPasswordButton = view.findViewById(com.brivivik.androidphone_free.R.id.forgotPasswordButton);
        forgotPasswordButton.setOnClickListener(clickListener);

        emailTextField = (EditText) view.findViewById(com.brivivik.androidphone_free.R.id.emailTextField);
        passwordTextField = (EditText) view.findViewById(com.brivivik.androidphone_free.R.id.passwordTextField);
        // Enter on the password field submits like the done button. Only key-up is handled and
        // consumed, so one press starts at most one login; key-down returns false.
        passwordTextField.setOnKeyListener((View v, int keyCode, KeyEvent event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                tapLogin();
                return true;
            }
            return false;
        });

        errorLabel = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.errorLabel);
        // Stays hidden until showError fills it.
        errorLabel.setVisibility(View.GONE);

        // The arguments may be absent, in which case both fields start empty and no automatic
        // login happens.
        Bundle arguments = getArguments();
        String email = null;
        String password = null;
        if (arguments != null) {
            email = arguments.getString(SYNCbitsSettingsFragment.ARG_SYNC_ACCOUNT_EMAIL);
            password = arguments.getString(SYNCbitsSettingsFragment.ARG_SYNC_ACCOUNT_PASSWORD);
            cleanSync = arguments.getBoolean(SYNCbitsSettingsFragment.ARG_SYNC_CLEAN_SYNC, false);
        }
        if (email != null) {
            emailTextField.setText(email);
        }
        if (password != null) {
            passwordTextField.setText(password);
        }

        // Coming from sign-up with the new credentials: log in straight away.
        if (savedInstanceState == null && email != null && password != null) {
            // Only on first creation: a view rebuilt from saved state does not start a second
            // automatic login.
            tapLogin();
        }
    }

    /**
     * Static entry point that takes the fragment explicitly; a view that is neither button is
     * ignored.
     */
    public static void onLoginViewClicked(SyncLoginToAccountFragment fragment, View view) {
        if (view == fragment.doneButton) {
            fragment.tapLogin();
        } else if (view == fragment.forgotPasswordButton) {
            fragment.tapForgotPassword();
        }
    }

    /**
     * Validates the input and starts step one. The email counts as empty when it is only
     * whitespace, but the password only when it has no characters, so a password of spaces passes.
     * isPerformingTask is set before the task starts, so a second tap or Enter press is ignored
     * until a step clears it.
     */
    private void tapLogin() {
        if (isPerformingTask) {
            return;
        }

        List<View> invalidViews = new ArrayList<View>();
        if (emailTextField.getText().toString().trim().length() == 0) {
            invalidViews.add(emailTextField);
        }
        if (passwordTextField.getText().toString().length() == 0) {
            invalidViews.add(passwordTextField);
        }
        if (invalidViews.size() > 0) {
            DataValidatorHelper.highlightInvalidDataViewArray(invalidViews);
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                    .setMessage(R.string.ALERT_FILL_ALL_FIELDS)
                    .setNegativeButton(R.string.BTN_OK, null)
                    .show();
            return;
        }

        if (!ObdeTraManager.sharedManager().isInternetAvailableWithMaxTimeout()) {
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                    .setMessage(R.string.ALERT_NEED_INTERNET_FOR_THIS_FEATURE)
                    .setNegativeButton(R.string.BTN_CANCEL, null)
                    .show();
            return;
        }

        isPerformingTask = true;
        errorLabel.setVisibility(View.GONE);
        // execute() runs onPreExecute at once on this thread, so the task reads exactly the field
        // values just validated.
        new LogInToAccountTask(this).execute();
    }

    /**
     * Runs independently of isPerformingTask, so it works even while a login is in progress. The
     * email is trimmed and lowercased in the default locale before the network calls.
     */
    private void tapForgotPassword() {
        String email = emailTextField.getText().toString().trim().toLowerCase(Locale.getDefault());
        if (email.length() == 0) {
            DataValidatorHelper.highlightInvalidDataViewArray(java.util.Collections.singletonList((View) emailTextField));
            return;
        }
        if (!ObdeTraManager.sharedManager().isInternetAvailableWithMaxTimeout()) {
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                    .setMessage(R.string.ALERT_NEED_INTERNET_FOR_THIS_FEATURE)
                    .setNegativeButton(R.string.BTN_CANCEL, null)
                    .show();
            return;
        }

        // Both server calls run on this plain thread. An unregistered email gets
        // ALERT_EMAIL_NOT_REGISTERED without any attempt to send, and a false result from the send
        // picks ALERT_CANT_RESTORE_PASSWORD_NOW.
        new Thread(() -> {
            int message;
            if (!ObdeTraManager.sharedManager().checkSyncAccountEmailExistance(email)) {
                message = R.string.ALERT_EMAIL_NOT_REGISTERED;
            } else if (ObdeTraManager.sharedManager().sendPasswordForSyncAccount(email, email)) {
                message = R.string.ALERT_PASSWORD_EMAILED;
            } else {
                message = R.string.ALERT_CANT_RESTORE_PASSWORD_NOW;
            }
            // message is assigned in three branches, so it is not effectively final and cannot be
            // captured by the lambda; this copy can.
            final int resultMessage = message;
            new Handler(Looper.getMainLooper()).post(() -> {
                // The fragment may have been detached while the thread ran; without an activity
                // there is no context for the alert.
                if (getActivity() == null) {
                    return;
                }
                new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                        .setMessage(resultMessage)
                        .setNegativeButton(R.string.BTN_OK, null)
                        .show();
            });
        }).start();
    }

    /**
     * Second step, after the account was checked: when sync accounts other than this one were
     * used on this device before, the user chooses first whether their data is deleted
     * (OldAccountsActionSheetListener); otherwise the login goes on at once.
     */
    void finishLoginToAccount(User syncUser, String email, String password, int serverRevision) {
        // Used only for comparing; the email passed on to later steps keeps the case it was typed
        // in.
        String login = email.toLowerCase(Locale.getDefault());
        List<String> syncUsers = new ArrayList<String>();
        // Example: with stored logins "a@b", "3" and "c@d" and email "A@B", only "c@d" is kept,
        // because "3" has no @ and "a@b" matches ignoring case.
        for (String syncLogin : ObdeTraManager.sharedManager().getAllSyncLogins()) {
            // Local profiles keep numeric placeholder logins; only real accounts (emails) count.
            if (syncLogin.contains("@") && !syncLogin.equalsIgnoreCase(login)) {
                syncUsers.add(syncLogin);
            }
        }

        // With no other account, the sheet is skipped and isPerformingTask stays set into
        // performLogin.
        if (syncUsers.isEmpty()) {
            performLogin(syncUser, email, password, serverRevision);
            return;
        }

        ActionSheetLikeViewButtons actionSheet = new ActionSheetLikeViewButtons(getContext());
        // The order of these titles fixes the indexes the listener checks: BTN_DELETE is 0 and
        // BTN_CONTINUE is 1.
        actionSheet.setButtonTitles(R.string.BTN_DELETE, R.string.BTN_CONTINUE);
        actionSheet.setCancelButtonTitle(R.string.BTN_CANCEL);
        actionSheet.setOnActionSheetListener(new OldAccountsActionSheetListener(this, syncUsers, syncUser, email, password, serverRevision));
        actionSheet.setTag("CUSTOM");

        // Kept in a field so the sheet's listener can dismiss it from any of its buttons.
        oldAccountsDataDialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                .setTitle(R.string.ALERT_OLD_SYNC_ACCOUNTS_DATA)
                .setView(actionSheet)
                .show();
        // Attached after show(); Dialog.dismiss() called from a sheet button fires this listener
        // too, not only an outside dismissal.
        oldAccountsDataDialog.setOnDismissListener(new FinishLoginDismissListener(this));
    }

    public static void onOldAccountsDialogDismissed(SyncLoginToAccountFragment fragment, DialogInterface dialogInterface) {
        // Choosing an option or cancelling the sheet both end this step; the login screen can be
        // used again.
        fragment.isPerformingTask = false;
    }

    /**
     * Last step: logs in, moving the local data into the account when the account is still empty
     * on the server (revision 0), has no copy on this device yet and no clean sync was asked for.
     */
    void performLogin(User syncUser, String email, String password, int serverRevision) {
        // Set again because the upgrade dialog's Continue path reaches this point after
        // onPostExecute has already cleared the flag.
        isPerformingTask = true;
        // Example: a revision of 0, no local user and cleanSync false give true. Any revision
        // above 0, a matched syncUser or a clean sync give false. The same value is passed as both
        // the migrate flag and the delete flag.
        boolean migrateLocalData = !cleanSync && serverRevision == 0 && syncUser == null;
        loginToSyncAccountEmail(email, password, migrateLocalData, migrateLocalData);
    }

    /**
     * Shows a progress dialog the user cannot cancel, then starts a new thread with
     * LoginEmailRunnable wrapping action. action is the work meant for that thread, and it posts
     * its result back to the main looper.
     */
    private void loginToSyncAccountEmail(final String email, final String password, final boolean migrateLocalData, final boolean deleteLocalData) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(String.format("%s...", getResources().getString(R.string.LBL_LOADING_TEXT)));
        progressDialog.setCancelable(false);
        progressDialog.show();

        Runnable action = () -> {
            NSError error = ObdeTraManager.sharedManager().logInToSyncAccountEmail(email, password, migrateLocalData, deleteLocalData);
            // The dialog is dismissed even if the fragment has been detached, because the activity
            // check only happens inside onLoginCompleted.
            new Handler(Looper.getMainLooper()).post(() -> {
                progressDialog.dismiss();
                onLoginCompleted(error, email);
            });
        };
        new Thread(new LoginEmailRunnable(action)).start();
    }

    /**
     * Runs the action on the calling thread; it starts no thread itself.
     */
    public static void runLoginAction(Runnable action) {
        action.run();
    }

    /**
     * The flag is cleared before the activity check, so a detached fragment is not left marked
     * busy. On success, the result carries the email lowercased in the default locale. The result
     * is set before onBackPressed is called.
     */
    private void onLoginCompleted(NSError error, String email) {
        isPerformingTask = false;
        if (getActivity() == null) {
            return;
        }

        if (error != null) {
            showError(error);
            return;
        }

        Intent data = new Intent();
        data.putExtra(SYNCbitsSettingsFragment.SHOW_LOGOUT_VIEW, true);
        data.putExtra(SYNCbitsSettingsFragment.ARG_SYNC_ACCOUNT_EMAIL, email.toLowerCase(Locale.getDefault()));
        setFragmentResult(Activity.RESULT_OK, data);
        getActivity().onBackPressed();
    }

    /**
     * Uses error.domain as the text. When it names a string resource in the app package, that
     * resource's text replaces it. getIdentifier returns 0 for a plain-text domain, which is then
     * shown unchanged, and a null domain leaves the label empty.
     */
    private void showError(NSError error) {
        String message = error.domain;
        // Errors may carry a string resource name as their text.
        if (message != null) {
            int resId = getResources().getIdentifier(message, "string", AppDelegate.getContext().getPackageName());
            if (resId != 0) {
                message = getResources().getString(resId);
            }
        }
        errorLabel.setText(message);
        errorLabel.setVisibility(View.VISIBLE);
        forgotPasswordButton.setVisibility(View.VISIBLE);
    }

    /**
     * First step: checks the credentials, reads the account's revision and the app version that
     * last wrote it. A newer app version asks the user before going on.
     */
    static class LogInToAccountTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Fragment that started the task; onPostExecute and the upgrade dialog's listeners reach
         * it through this field.
         */
        final SyncLoginToAccountFragment fragment;
        /**
         * Filled in doInBackground; it stays null when the account check returned a User without
         * an id.
         */
        User syncUser;
        /**
         * Trimmed but not lowercased; finishLoginToAccount does its own case-insensitive
         * comparison.
         */
        String email;
        String password;
        /** Revision of the account on the server; 0 for an account without data. */
        int serverRevision;
        /**
         * Becomes true only when the server's app version is read, parses as an integer and is
         * greater than the app's current sync version.
         */
        private boolean needsNewerApp;
        /**
         * Error of the first server call that failed; onPostExecute reads it only when
         * doInBackground returned false.
         */
        private NSError error;
        private ProgressDialog progressDialog;

        LogInToAccountTask(SyncLoginToAccountFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            // The views are read here on the main thread, because doInBackground runs on a worker
            // thread and must not touch them.
            email = fragment.emailTextField.getText().toString().trim();
            password = fragment.passwordTextField.getText().toString();

            progressDialog = new ProgressDialog(fragment.getContext());
            progressDialog.setMessage(String.format("%s...", fragment.getResources().getString(R.string.LBL_LOADING_TEXT)));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            ObdeTraManager manager = ObdeTraManager.sharedManager();

            StringBuilder userStatus = new StringBuilder("-1");
            User user = new User();
            // Each manager call signals failure by returning an NSError and success by returning
            // null, writing its outputs into the builder or User it is given.
            error = manager.canLogInToSyncAccountEmail(email, password, userStatus, user);
            if (error != null) {
                return false;
            }
            // A User without an id means no local user matched the account. It becomes null, which
            // performLogin treats as the account having no copy on this device.
            syncUser = user.getId() != null ? user : null;

            StringBuilder revision = new StringBuilder("0");
            error = manager.getSyncAccountRevision(email, password, revision);
            if (error != null) {
                return false;
            }
            try {
                // Whitespace is trimmed. Text that is not an integer counts as revision 0, an
                // account without data, which can make performLogin move the local data.
                serverRevision = Integer.parseInt(revision.toString().trim());
            } catch (NumberFormatException e) {
                serverRevision = 0;
            }

            StringBuilder serverAppVersion = new StringBuilder("0");
            // A failure here is not a login error: needsNewerApp stays false and the login goes
            // on.
            if (manager.getSyncAccountServerAppVersion(email, password, serverAppVersion) == null) {
                try {
                    // Example: a server version of 5 against a current version of 4 sets
                    // needsNewerApp; an equal or lower version does not.
                    needsNewerApp = Integer.parseInt(serverAppVersion.toString().trim()) > AppDelegate.APP_SYNC_VERSION_CURRENT_INT();
                } catch (NumberFormatException e) {
                    needsNewerApp = false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean succeeded) {
            // Dismissed before the activity check, so the progress dialog is closed even when the
            // fragment is gone.
            progressDialog.dismiss();
            if (fragment.getActivity() == null) {
                return;
            }

            if (!succeeded) {
                fragment.isPerformingTask = false;
                fragment.showError(error);
                return;
            }

            if (needsNewerApp) {
                AlertDialog upgradeDialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(fragment.getContext())
                        .setMessage(R.string.ALERT_NEED_APP_UPDATE_FOR_SYNC)
                        .setNegativeButton(R.string.BTN_DISMISS, null)
                        .setPositiveButton(R.string.BTN_CONTINUE, null)
                        .create();
                upgradeDialog.setOnShowListener(new LogInTaskShowListener(this, upgradeDialog));
                // Cleared before the dialog appears, so the user can also start over with a new
                // tap instead of answering it.
                fragment.isPerformingTask = false;
                upgradeDialog.show();
                return;
            }

            // No newer app is needed, so step two starts with the values doInBackground stored.
            fragment.finishLoginToAccount(syncUser, email, password, serverRevision);
        }

        static void wireUpgradeDialogButtons(LogInToAccountTask task, AlertDialog alertDialog, DialogInterface dialogInterface) {
            // The buttons are wired once the dialog is shown, so that pressing them does not close
            // the dialog before the handlers run.
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new UpgradeDialogDismissClickListener(task, alertDialog));
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new UpgradeDialogContinueClickListener(task, alertDialog));
        }
    }
}
