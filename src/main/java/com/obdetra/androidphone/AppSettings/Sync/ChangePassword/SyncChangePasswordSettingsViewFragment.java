/*
 * Lets the user replace the sync account password and request a forgotten one by email. The done
 * button or the Enter key on the confirm field runs tapDone, which calls validateData. If that
 * returns invalid views they are highlighted; otherwise a ChangePasswordTask reads the new
 * password on the UI thread, calls setUserSyncPassword in the background, then shows the error
 * text or leaves the screen with a success alert. The forgot-password button, revealed after a
 * wrong old password, checks connectivity, runs the lookup and send requests on a worker thread
 * and posts the result to the main looper. A TextWatcher on the new password field keeps a
 * strength label in step with its text.
 */
package com.obdetra.androidphone.AppSettings.Sync.ChangePassword;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.ButtonWithPressedStateShadow;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.CustomUi.UiHelper;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SyncChangePasswordSettingsViewFragment extends MainScreenFragment implements View.OnClickListener {


    private ImageButton doneButton;
    private EditText oldPasswordTextField;
    private EditText passwordTextField;
    private EditText confirmNewPasswordTextField;
    private ButtonWithPressedStateShadow forgotPasswordButton;
    private TextView errorLabel;
    /**
     * Starts INVISIBLE, which keeps its layout space, and becomes GONE once the new password field
     * is emptied; PasswordStrengthListener fills its text.
     */
    private TextView passwordStrength;
    private PasswordStrengthListener passwordStrengthListener;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The false argument leaves the view unattached to the container, since the fragment
        // manager adds the returned view itself.
        return inflater.inflate(com.brivivik.androidphone_free.R.layout.layout_sync_change_password_settings_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        screenName = "Settings / SYNCbits / Change Password";

        // back button
        view.findViewById(com.brivivik.androidphone_free.R.id.btnBack).setOnClickListener((View v) -> {
            getActivity().onBackPressed();
        });

        doneButton = (ImageButton)view.findViewById(com.brivivik.androidphone_free.R.id.doneButton);
        // The fragment itself is handed over as the click listener, and its onClick tells the done
        // and forgot-password buttons apart by reference.
        UiHelper.preventRepeatedClick(doneButton, this);


        oldPasswordTextField = (EditText)view.findViewById(com.brivivik.androidphone_free.R.id.oldPasswordTextField);

        passwordStrengthListener = new PasswordStrengthListener();

        passwordTextField = (EditText)view.findViewById(com.brivivik.androidphone_free.R.id.passwordTextField);
        passwordTextField.addTextChangedListener(passwordStrengthListener);

        passwordStrength = (TextView)view.findViewById(com.brivivik.androidphone_free.R.id.passwordStrength);
        passwordStrength.setVisibility(View.INVISIBLE);

        confirmNewPasswordTextField = (EditText)view.findViewById(com.brivivik.androidphone_free.R.id.confirmNewPasswordTextField);
        // Enter is consumed on both key-down and key-up, but tapDone runs only on ACTION_UP, so
        // one press submits once; every other key returns false and types normally.
        confirmNewPasswordTextField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_ENTER:
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            tapDone();
                        }
                        return true;
                }

                return false;
            }
        });

        errorLabel = (TextView)view.findViewById(com.brivivik.androidphone_free.R.id.errorLabel);

        forgotPasswordButton = (ButtonWithPressedStateShadow)view.findViewById(com.brivivik.androidphone_free.R.id.forgotPasswordButton);
        UiHelper.preventRepeatedClick(forgotPasswordButton, this);
        Typeface typeface = Typeface.SANS_SERIF;
        forgotPasswordButton.setTypeface(typeface);

    }

    //// Handlers
   @Override
    public void onClick(View v) {

        // These references are set in onViewCreated, so clicks can only be matched after that
        // method has run.
        if (v == doneButton)
        {
            this.tapDone();
        }
        else if (v == forgotPasswordButton)
        {
            this.tapForgotPassword();
        }

    }

    /**
     * Every alert, field reset and keyboard request for bad input happens inside validateData. The
     * change request starts only on an empty list, and a fresh task is built each time because an
     * AsyncTask instance can be executed only once.
     */
    private void tapDone() {

        List<View> validationResult = this.validateData();

        if (validationResult.size() > 0)
        {
            DataValidatorHelper.highlightInvalidDataViewArray(validationResult);
        }
        else
        {
            ChangePasswordTask changePasswordTask = new ChangePasswordTask();
            changePasswordTask.execute();
        }

    }

    /**
     * The connectivity check runs on the calling thread; with no connection only the
     * internet-needed alert appears and no request is made.
     */
    private void tapForgotPassword()
    {
        if (ObdeTraManager.sharedManager().isInternetAvailableWithMaxTimeout())
        {
            // The login is read before the worker starts and is passed as both arguments to
            // sendPasswordForSyncAccount.
            String login = ObdeTraManager.sharedManager().getUser().getSyncLogin();
            // The two requests wait on the network, so they run off the UI thread; the password
            // is only sent for an email the server knows.
            new Thread(() -> {
                boolean emailExists = ObdeTraManager.sharedManager().checkSyncAccountEmailExistance(login);
                // Because && short-circuits, no send is attempted for an unknown email. The
                // !emailExists branch is tested first, so an unregistered address gets its own
                // alert. For example, emailExists true and a failed send leaves succeed false and
                // shows the cannot-restore alert.
                boolean succeed = emailExists && ObdeTraManager.sharedManager().sendPasswordForSyncAccount(login, login);
                new Handler(Looper.getMainLooper()).post(() -> {
                    // A detached fragment has no activity and would fail on getResources, so the
                    // result is dropped if the user left the screen during the requests.
                    if (getActivity() == null) {
                        return;
                    }
                    if (!emailExists) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext())
                                .setMessage(getResources().getString(R.string.ALERT_EMAIL_NOT_REGISTERED))
                                .setNegativeButton(getResources().getString(R.string.BTN_CANCEL), null);

                        alertDialogBuilder.show();
                    }
                    else if (succeed) {
                        String message;

                        // A syncServiceVersion of 1 picks the change-link message; any other value
                        // picks the password-emailed message.
                        if (SyncService.sharedSyncService().syncServiceVersion ==1)
                        {
                            message = getResources().getString(R.string.ALERT_CHECK_EMAIL_FOR_PASSWORD_CHANGE_LINK);
                        }
                        else
                        {
                            message = getResources().getString(R.string.ALERT_PASSWORD_EMAILED);
                        }

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext())
                                .setMessage(message)
                                .setNegativeButton(getResources().getString(R.string.BTN_OK), null);

                        alertDialogBuilder.show();
                    }
                    else {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext())
                                .setMessage(getResources().getString(R.string.ALERT_CANT_RESTORE_PASSWORD_NOW))
                                .setNegativeButton(getResources().getString(R.string.BTN_OK), null);

                        alertDialogBuilder.show();
                    }
                });
            }).start();
        }
        else
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext())
                    .setMessage(getResources().getString(R.string.ALERT_NEED_INTERNET_FOR_THIS_FEATURE))
                    .setNegativeButton(getResources().getString(R.string.BTN_CANCEL), null);

            alertDialogBuilder.show();
        }
    }

    /**
     * Checks run as one if/else chain and stop at the first failing group, each showing its own
     * alert. The list holds the views to highlight, and it comes back empty only when four checks
     * pass: the old password is non-empty and equals the stored sync password, both new fields are
     * filled, they match, and they have at least 6 characters.
     */
    private List<View> validateData() {
        List<View> validationResult = new ArrayList<View>();

        String syncPassword = ObdeTraManager.sharedManager().getUser().getSyncPassword();

        String oldPassword = this.oldPasswordTextField.getText().toString();
        String newPassword = this.passwordTextField.getText().toString();
        String confirmPassword = this.confirmNewPasswordTextField.getText().toString();

        if ((oldPassword.length() <= 0) || !oldPassword.equals(syncPassword))
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext())
                    .setMessage(getResources().getString(R.string.ALERT_INCORRECT_PASSWORD_TRY_AGAIN))
                    .setNegativeButton(getResources().getString(R.string.BTN_OK), null);

            alertDialogBuilder.show();
            // A wrong old password reveals the forgot-password button, clears the field and raises
            // the keyboard on it.
            this.forgotPasswordButton.setVisibility(View.VISIBLE);
            this.oldPasswordTextField.setText("");
            InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(this.oldPasswordTextField, 0);

            validationResult.add(this.oldPasswordTextField);
        }
        else if ((newPassword.length() == 0) || (confirmPassword.length() == 0))
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext())
                    .setMessage(getResources().getString(R.string.ALERT_FILL_ALL_FIELDS))
                    .setNegativeButton(getResources().getString(R.string.BTN_OK), null);

            alertDialogBuilder.show();

            InputMethodManager inputMethodManager;
            // Either or both fields may be added. When both are empty, the keyboard request for
            // the new password field comes last. For example, new "abc" with an empty confirm adds
            // only the confirm field.
            if (confirmPassword.length() == 0)
            {
                validationResult.add(this.confirmNewPasswordTextField);
                inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(this.confirmNewPasswordTextField, 0);
            }
            if (newPassword.length() == 0)
            {
                validationResult.add(this.passwordTextField);
                inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(this.passwordTextField, 0);
            }

        }
        else
        {
            if ((newPassword.length() > 0) && !newPassword.equals(confirmPassword))
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext())
                        .setMessage(getResources().getString(R.string.PASSWORD_DOES_NOT_MATCH))
                        .setNegativeButton(getResources().getString(R.string.BTN_OK), null);

                alertDialogBuilder.show();
                // On a mismatch only the confirm field is cleared, but both fields are
                // highlighted.
                this.confirmNewPasswordTextField.setText("");

                InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(this.confirmNewPasswordTextField, 0);

                validationResult.add(this.passwordTextField);
                validationResult.add(this.confirmNewPasswordTextField);
            }
            else if (this.passwordTextField.getText().toString().length() < 6)
            {
                validationResult.add(this.passwordTextField);
                validationResult.add(this.confirmNewPasswordTextField);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext())
                        .setMessage(getResources().getString(R.string.ALERT_PASSWORD_6_CHARS))
                        .setNegativeButton(getResources().getString(R.string.BTN_OK), null);

                alertDialogBuilder.show();
                this.passwordTextField.setText("");
                this.confirmNewPasswordTextField.setText("");

                InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(this.passwordTextField, 0);
            }
        }

        return validationResult;
    }

    //// Password strength listener

    private class PasswordStrengthListener implements TextWatcher
    {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The watcher is attached only to the new password field, so s and passwordTextField
            // hold the same text. Non-empty text shows the label; empty text hides it with GONE.
            if (s.toString().length() > 0)
            {
                passwordStrength.setVisibility(View.VISIBLE);
                // The text is lowercased with the default locale before the strength check, so
                // letter case does not change the label.
                passwordStrength.setText(ObdeTraManager.sharedManager().checkPasswordStrength(passwordTextField.getText().toString().toLowerCase(Locale.getDefault())));
            }
            else
            {
                passwordStrength.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs in three phases: onPreExecute captures the password and shows a progress dialog on the
     * UI thread, doInBackground changes the password off it, and onPostExecute reports the result
     * back on the UI thread. It is executed with no parameters.
     */
    private class ChangePasswordTask extends AsyncTask<String, Void, Boolean>
    {
        private ProgressDialog dialog;

        private String password;

        private NSError error = null;


        @Override
        protected Boolean doInBackground(String... params) {


            // The outcome travels in the error field, where null means success; onPostExecute
            // ignores the Boolean result.
            this.error = ObdeTraManager.sharedManager().setUserSyncPassword(this.password);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            // The screen was left (e.g. rotated) while the password changed: its dialog went with it.
            if (getActivity() == null) {
                return;
            }
            // The dialog is dismissed before either outcome is shown, since it cannot be cancelled
            // by the user.
            dialog.dismiss();

            if (this.error != null)
            {
                // The error's domain string is shown and the screen stays open, so the user can
                // correct the fields and submit again.
                errorLabel.setText(this.error.domain);
                errorLabel.setVisibility(View.VISIBLE);
            }
            else
            {
                // On success the screen is left first, then the confirmation alert is built and
                // shown.
                getActivity().onBackPressed();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext())
                        .setMessage(getResources().getString(R.string.ALERT_SYNC_PASSWORD_WAS_CHANGED_SUCCESSFULLY))
                        .setNegativeButton(getResources().getString(R.string.BTN_OK), null);

                alertDialogBuilder.show();


            }

            super.onPostExecute(aBoolean);
        }

        @Override
        protected void onPreExecute() {

            // The password is captured here on the UI thread, because doInBackground must not read
            // views.
            this.password = passwordTextField.getText().toString();

            dialog = new ProgressDialog(getContext());
            dialog.setMessage(String.format("%s...", getResources().getString(R.string.LBL_LOADING_TEXT)));
            // Without cancellation the dialog blocks input until onPostExecute dismisses it,
            // preventing a second submit while the request runs.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

}
