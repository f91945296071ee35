/*
 * Collects and checks sign-up input, creates the account in a background task and then ends the
 * flow. On success it returns the credentials and newsletter choice as the fragment result, closes
 * this screen and asks an ObdeTraActivity host to open the log-in screen with them. Validation
 * runs on the main thread and shows one alert for the first rule that fails. isPerformingTask
 * blocks a second create while the task runs, and finishSignUp and onCreateAccountFailed both
 * clear it. The task stores the created email and password in fields that finishSignUp reads
 * later.
 */
package com.obdetra.androidphone.AppSettings.Sync.SignUp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obdetra.androidphone.AppSettings.Sync.SYNCbitsSettingsFragment;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NSError;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Sign-up screen of a sync account: email, password twice and the newsletter choice. Once the
 * account is created the screen closes, hands the credentials to a launcher waiting for result
 * 517 and goes on to the log-in screen with them.
 */
public class SyncCreateAccountSettingsViewFragment extends MainScreenFragment {

    /**
     * onCreateAccountViewClicked checks this by object identity; taps on any other view do
     * nothing.
     */
    private View doneButton;
    private EditText emailTextField;
    private EditText passwordTextField;
    private EditText confirmPasswordTextField;
    /**
     * Starts INVISIBLE, so it keeps its layout space at first; emptying the password later sets it
     * GONE instead.
     */
    private TextView passwordStrength;
    private CheckBox newsletterCheckBox;
    private TextView errorLabel;

    /**
     * Both fields stay null until a create succeeds. The email is trimmed and lowercased, and the
     * password is kept exactly as typed.
     */
    private String createdEmail;
    private String createdPassword;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(com.brivivik.androidphone_free.R.layout.layout_sync_create_account_settings_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        screenName = "Settings / SYNCbits / Create Account";

        view.findViewById(com.brivivik.androidphone_free.R.id.btnBack).setOnClickListener((View v) -> getActivity().onBackPressed());

        doneButton = view.findViewById(com.brivivik.androidphone_free.R.id.doneButton);
        doneButton.setOnClickListener(new CreateAccountViewClickListener(this));

        emailTextField = (EditText) view.findViewById(com.brivivik.androidphone_free.R.id.emailTextField);
        passwordTextField = (EditText) view.findViewById(com.brivivik.androidphone_free.R.id.passwordTextField);
        confirmPasswordTextField = (EditText) view.findViewById(com.brivivik.androidphone_free.R.id.confirmPasswordTextField);
        newsletterCheckBox = (CheckBox) view.findViewById(com.brivivik.androidphone_free.R.id.newsletterCheckBox);
        errorLabel = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.errorLabel);
        errorLabel.setVisibility(View.GONE);

        passwordStrength = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.passwordStrength);
        passwordStrength.setVisibility(View.INVISIBLE);
        passwordTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    passwordStrength.setVisibility(View.VISIBLE);
                    // The strength is rated on the lowercased password, so letter case never
                    // changes the result. The label shows whatever checkPasswordStrength returns.
                    passwordStrength.setText(ObdeTraManager.sharedManager().checkPasswordStrength(s.toString().toLowerCase(Locale.getDefault())));
                } else {
                    passwordStrength.setVisibility(View.GONE);
                }
            }
        });
    }

    public static void onCreateAccountViewClicked(SyncCreateAccountSettingsViewFragment fragment, View view) {
        if (view == fragment.doneButton) {
            fragment.tapCreate();
        }
    }

    /**
     * validateData highlights fields and shows its own alert, so this method only stops on a
     * non-empty list. The internet check comes after validation, so an invalid form never reaches
     * it.
     */
    private void tapCreate() {
        if (isPerformingTask) {
            return;
        }

        List<View> invalidViews = validateData();
        if (invalidViews.size() > 0) {
            DataValidatorHelper.highlightInvalidDataViewArray(invalidViews);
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
        // The inner task copies the text fields in onPreExecute, which execute() runs at once, so
        // it uses the values just validated.
        new CreateAccountTask().execute();
    }

    /**
     * Checks the rules in a fixed order and reports only the first that fails: empty fields, email
     * pattern, mismatched passwords, then length under 6. Example: "ab" typed twice with a valid
     * email passes the first three and fails on length. "abcdef" and "abcdeg" fail on mismatch
     * before length is checked. Returns the views to highlight, or an empty list when all rules
     * pass.
     */
    private List<View> validateData() {
        List<View> invalidViews = new ArrayList<View>();
        // The email is trimmed, but the passwords are compared as typed, so spaces count in a
        // password.
        String email = emailTextField.getText().toString().trim();
        String password = passwordTextField.getText().toString();
        String confirmPassword = confirmPasswordTextField.getText().toString();

        int message = 0;
        if (email.length() == 0 || password.length() == 0 || confirmPassword.length() == 0) {
            if (email.length() == 0) invalidViews.add(emailTextField);
            if (password.length() == 0) invalidViews.add(passwordTextField);
            if (confirmPassword.length() == 0) invalidViews.add(confirmPasswordTextField);
            message = R.string.ALERT_FILL_ALL_FIELDS;
        } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            invalidViews.add(emailTextField);
            message = R.string.ALERT_INVALID_EMAIL;
        } else if (!password.equals(confirmPassword)) {
            invalidViews.add(passwordTextField);
            invalidViews.add(confirmPasswordTextField);
            // Only the confirmation is cleared, so the user retypes it against the password that
            // was kept.
            confirmPasswordTextField.setText("");
            message = R.string.PASSWORD_DOES_NOT_MATCH;
        } else if (password.length() < 6) {
            invalidViews.add(passwordTextField);
            invalidViews.add(confirmPasswordTextField);
            message = R.string.ALERT_PASSWORD_6_CHARS;
        }

        // A message of 0 means no rule failed, so no alert appears and the list is empty.
        if (message != 0) {
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                    .setMessage(message)
                    .setNegativeButton(R.string.BTN_OK, null)
                    .show();
        }
        return invalidViews;
    }

    /**
     * Billing step of the new account went through: the sign-up is complete.
     */
    public static void onAccountCreated(SyncCreateAccountSettingsViewFragment fragment) {
        fragment.finishSignUp();
    }

    /**
     * Billing step of the new account failed: the account exists all the same, so the sign-up
     * still completes; the error is only logged.
     */
    public static void finishSignUpAfterError(SyncCreateAccountSettingsViewFragment fragment, NSError error) {
        // A null error logs the text "null" as its domain.
        Log.e("SyncCreateAccount", "billing step after sign-up failed: " + (error != null ? error.domain : null));
        fragment.finishSignUp();
    }

    /**
     * The create request failed before an account existed: the error is shown and the user may
     * try again.
     */
    public static void onCreateAccountFailed(SyncCreateAccountSettingsViewFragment fragment, NSError error) {
        // Cleared first, even for a detached fragment, so the create button works again.
        fragment.isPerformingTask = false;
        if (fragment.getActivity() == null) {
            return;
        }
        // Same lookup as on the log-in screen: a domain that names a string resource is replaced
        // by that resource's text, and a null error leaves the label empty.
        String message = error != null ? error.domain : null;
        if (message != null) {
            int resId = fragment.getResources().getIdentifier(message, "string", fragment.getActivity().getPackageName());
            if (resId != 0) {
                message = fragment.getResources().getString(resId);
            }
        }
        fragment.errorLabel.setText(message);
        fragment.errorLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the newsletter box now, at the end of the flow, so a change made while the request ran
     * still counts.
     */
    private void finishSignUp() {
        isPerformingTask = false;
        if (getActivity() == null) {
            return;
        }
        boolean joinNewsletter = newsletterCheckBox.isChecked();

        Intent data = new Intent();
        data.putExtra(SYNCbitsSettingsFragment.ARG_SYNC_ACCOUNT_EMAIL, createdEmail);
        data.putExtra(SYNCbitsSettingsFragment.ARG_SYNC_ACCOUNT_PASSWORD, createdPassword);
        data.putExtra(SYNCbitsSettingsFragment.ARG_SYNC_JOIN_NEWSLETTER, joinNewsletter);
        setFragmentResult(Activity.RESULT_OK, data);

        // The activity is kept, as this screen is detached once it is popped.
        Activity activity = getActivity();
        activity.onBackPressed();
        // Only an ObdeTraActivity host opens the log-in screen with the same credentials; any
        // other host only gets the result.
        if (activity instanceof ObdeTraActivity) {
            ((ObdeTraActivity) activity).showLogin(createdEmail, createdPassword, joinNewsletter);
        }
    }

    /**
     * Non-static inner class that reads and writes the fragment's fields directly. Its inputs are
     * copied on the main thread in onPreExecute, and unlike on the log-in screen, the email is
     * lowercased here.
     */
    private class CreateAccountTask extends AsyncTask<String, Void, NSError> {
        private ProgressDialog dialog;
        private String email;
        private String password;

        @Override
        protected void onPreExecute() {
            email = emailTextField.getText().toString().trim().toLowerCase(Locale.getDefault());
            password = passwordTextField.getText().toString();

            dialog = new ProgressDialog(getContext());
            dialog.setMessage(String.format("%s...", getResources().getString(R.string.LBL_LOADING_TEXT)));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected NSError doInBackground(String... params) {
            // No security questions are asked on this screen.
            return ObdeTraManager.sharedManager().createSyncAccountEmail(email, password, "", "", "", "");
        }

        @Override
        protected void onPostExecute(NSError error) {
            dialog.dismiss();
            if (error != null) {
                new TapCreateFailureDelegate(SyncCreateAccountSettingsViewFragment.this).MWBillingFailuerBlock(error);
                return;
            }
            createdEmail = email;
            createdPassword = password;
            new CreateAccountSuccessDelegate(SyncCreateAccountSettingsViewFragment.this).MWBillingSuccessBlock();
        }
    }
}
