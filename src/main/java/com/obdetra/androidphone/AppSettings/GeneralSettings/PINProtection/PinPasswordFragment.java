/*
 * Shows a four-digit PIN screen whose behaviour depends on the mode passed in its arguments:
 * enabling, editing or disabling the PIN, or unlocking the app with it. Each keystroke in any of
 * the three fields runs afterTextChanged, which copies the entered digits into the matching
 * string, cuts them to four, shows them masked, and calls tapDone once the fields the mode needs
 * hold four digits. tapDone checks the strings against the PIN stored through ObdeTraManager and
 * updates storage. It then either shows an error and clears the fields or tells the
 * OnPinPasswordScreenListener to dismiss. Editing works by verifying the current PIN and then
 * switching viewMode to enable mode.
 */
package com.obdetra.androidphone.AppSettings.GeneralSettings.PINProtection;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Log;

public class PinPasswordFragment extends Fragment implements TextWatcher
{
    private static final String TAG = "PinPasswordFragment";

    /**
     * Key of the int argument that selects the view mode; onCreateView reads it.
     */
    public static final String EXTRA_VIEW_MODE = "EXTRA_VIEW_MODE";
    /**
     * Values for EXTRA_VIEW_MODE; onCreateView, tapDone and afterTextChanged compare viewMode
     * against these constants.
     */
    public static class PINViewMode
    {
        public static final int PINViewModeEnablePin = 0;
        public static final int PINViewModeEditPin = 1;
        public static final int PINViewModeDisablePin = 2;
        public static final int PINViewModeAuthenticateWithPIN = 3;
    }

    private CustomKeyboardManager mCustomKeyboard;

    private TextView lblTitle;

    private TextView errorMessageLabel;
    /**
     * Stays 0 (PINViewModeEnablePin) unless the arguments give another mode, and tapDone changes
     * it from edit to enable mode once the current PIN is verified.
     */
    private int viewMode;

    private View viewPassword_current;
    private EditText txtPassword_current;
    private TextView txtPassword_currentShown;
    private String passwordString_current = "";

    private View viewPassword_confirm;
    private EditText txtPassword_confirm;
    private TextView txtPassword_confirmShown;
    private String passwordString_confirm = "";

    private View viewPassword_new;
    private EditText txtPassword_new;
    private TextView txtPassword_newShown;
    private String passwordString_new = "";

    /**
     * Remaining tries before data deletion, loaded from ObdeTraManager when the view is built.
     */
    private int wrongPasswordAttemptsCount;

    /*
     *  Public Interface definition.
     */

    // Interface that handles callback events.
    private OnPinPasswordScreenListener mOnPinPasswordScreenListener;

    /**
     * Called when the screen should close: from onBackClicked, tapCancel, a successful unlock, or
     * after data deletion.
     */
    public interface OnPinPasswordScreenListener {
        void onDismissCalled();
    }

    // Setter method to set the listener.
    public void setOnPinPasswordScreenListener(OnPinPasswordScreenListener listener) {
        mOnPinPasswordScreenListener = listener;
    }

    /*
     * Constructor methods
     */
    public PinPasswordFragment() {}

    /**
     * Dismisses through the listener when one is set; without a listener the call has no effect.
     */
    static void onBackClicked(PinPasswordFragment fragment, View v) {
            if(fragment.mOnPinPasswordScreenListener != null)
                fragment.mOnPinPasswordScreenListener.onDismissCalled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View m_View = inflater.inflate(com.brivivik.androidphone_free.R.layout.layout_pin_password_activity, container, false);

        m_View.findViewById(com.brivivik.androidphone_free.R.id.btnBack).setOnClickListener(new PinPasswordFragmentClickListener(this));

        lblTitle = (TextView)m_View.findViewById(com.brivivik.androidphone_free.R.id.lblTitle);
        errorMessageLabel = (TextView)m_View.findViewById(com.brivivik.androidphone_free.R.id.errorMessageLabel);

        viewPassword_current = m_View.findViewById(com.brivivik.androidphone_free.R.id.viewPassword_current);
        txtPassword_current = (EditText)m_View.findViewById(com.brivivik.androidphone_free.R.id.txtPassword_current);
        txtPassword_currentShown = (TextView)m_View.findViewById(com.brivivik.androidphone_free.R.id.txtPassword_currentShown);

        viewPassword_new = m_View.findViewById(com.brivivik.androidphone_free.R.id.viewPassword_new);
        txtPassword_new = (EditText)m_View.findViewById(com.brivivik.androidphone_free.R.id.txtPassword_new);
        txtPassword_newShown = (TextView)m_View.findViewById(com.brivivik.androidphone_free.R.id.txtPassword_newShown);

        viewPassword_confirm = m_View.findViewById(com.brivivik.androidphone_free.R.id.viewPassword_confirm);
        txtPassword_confirm = (EditText)m_View.findViewById(com.brivivik.androidphone_free.R.id.txtPassword_confirm);
        txtPassword_confirmShown = (TextView)m_View.findViewById(com.brivivik.androidphone_free.R.id.txtPassword_confirmShown);

        errorMessageLabel.setVisibility(View.INVISIBLE);

        // All three fields share this fragment as their watcher, so a change in any of them makes
        // afterTextChanged re-read all three.
        txtPassword_current.addTextChangedListener(this);
        txtPassword_new.addTextChangedListener(this);
        txtPassword_confirm.addTextChangedListener(this);

        // The keyboard must exist before any becomeFirstResponder runnable fires, because that
        // runnable calls showCustomKeyboard on it.
        mCustomKeyboard = new CustomKeyboardManager((ProtectedActivity)getActivity(), (ViewGroup)m_View.findViewById(com.brivivik.androidphone_free.R.id.viewParent), (ViewGroup)m_View.findViewById(com.brivivik.androidphone_free.R.id.viewSpaceForKeyboard), false);
        mCustomKeyboard.registerEditText(txtPassword_current, 1, false, false, 0, true);
        mCustomKeyboard.updateEditTextUsePOS(txtPassword_current, false);
        mCustomKeyboard.registerEditText(txtPassword_new, 1, false, false, 0, true);
        mCustomKeyboard.updateEditTextUsePOS(txtPassword_new, false);
        mCustomKeyboard.registerEditText(txtPassword_confirm, 1, false, false, 0, true);
        mCustomKeyboard.updateEditTextUsePOS(txtPassword_confirm, false);

        // Read on every view build; tapDone decrements this copy and writes it back with
        // setWrongPasswordAttemptCountLeft.
        wrongPasswordAttemptsCount = ObdeTraManager.sharedManager().wrongPasswordAttemptCountLeft();

        String screenName = null;
        Bundle args = this.getArguments();
        // Without arguments or without the key, viewMode keeps its default 0 and the screen opens
        // in enable mode.
        if (args != null && args.containsKey(EXTRA_VIEW_MODE))
            viewMode = args.getInt(EXTRA_VIEW_MODE);

        // Disable mode takes the existing PIN in the new-PIN field and hides the current and
        // confirm fields.
        if(viewMode == PINViewMode.PINViewModeDisablePin) {
            screenName = "Settings / General / Disable PIN";
            lblTitle.setText(R.string.LBL_DISABLE_PIN_PROTECTION);
            txtPassword_new.setHint(R.string.LBL_ENTER_PIN_PASSWORD);
            becomeFirstResponder(txtPassword_new, 300);
            viewPassword_confirm.setVisibility(View.GONE);
            viewPassword_current.setVisibility(View.GONE);
        }
        else if(viewMode == PINViewMode.PINViewModeEnablePin) {
            screenName = "Settings / General / Enable PIN";
            lblTitle.setText(R.string.LBL_ENABLE_PIN_PROTECTION);
            txtPassword_new.setHint(R.string.LBL_ENTER_PIN_PASSWORD);
            becomeFirstResponder(txtPassword_new, 300);
            viewPassword_current.setVisibility(View.GONE);
        }
        else if(viewMode == PINViewMode.PINViewModeEditPin) {
            screenName = "Settings / General / Edit PIN";
            becomeFirstResponder(txtPassword_current, 300);
            lblTitle.setText(R.string.LBL_EDIT_PIN_PASSWORD);
            txtPassword_new.setHint(R.string.LBL_NEW_PIN_PASSWORD);
        }
        else if(viewMode == PINViewMode.PINViewModeAuthenticateWithPIN) {
            screenName = "PIN Login";
            lblTitle.setText(R.string.MENU_TITLE_PIN_PROTECTION);
            txtPassword_new.setHint(R.string.LBL_ENTER_PIN_PASSWORD);

            // The warning appears at once only when data deletion on wrong PINs is on and three or
            // fewer tries remain; for example, 3 left shows the message with 3.
            if (ObdeTraManager.sharedManager().getUser().getAppSettings().getIsDeleteDataOn10PasswordRetries() && wrongPasswordAttemptsCount <= 3) {
                errorMessageLabel.setText(getActivity().getString(R.string.ALERT_BEFORE_10_WRONG_PASSWORDS, wrongPasswordAttemptsCount));
                errorMessageLabel.setVisibility(View.VISIBLE);
            }

            becomeFirstResponder(txtPassword_new, 300);
            viewPassword_new.setVisibility(View.VISIBLE);
            viewPassword_confirm.setVisibility(View.GONE);
            viewPassword_current.setVisibility(View.GONE);
        }

        if (screenName != null)
            AppDelegate.getAnalyticsTracker().setScreenName(screenName);

        // Set after the mode branches in every mode, including for fields that the mode hides.
        txtPassword_current.setHint(R.string.LBL_OLD_PIN_PASSWORD);
        txtPassword_confirm.setHint(R.string.LBL_CONFIRM_PIN_PASSWORD);

        GraphicsHelper.applyCustomFont(getActivity(), m_View);

        return m_View;
    }

    /**
     * Posts showCustomKeyboard after delay milliseconds on a Handler bound to the calling thread's
     * looper; onCreateView uses 300 ms and tapDone uses 10 ms.
     */
    private void becomeFirstResponder(final EditText field, long delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mCustomKeyboard.showCustomKeyboard(field);
            }
        }, delay);
    }

    private void resignFirstResponder(EditText field) {

    }

    /**
     * Stores the value and shows one asterisk per character, so "12" shows "**" and "" clears the
     * label; the confirm and new setters work the same way for their own fields.
     */
    private void setPasswordString_current(String newValue) {
        passwordString_current = newValue;
        String hiddenLabelValue = "";
        for (int i = 0; i < passwordString_current.length(); i++) {
            hiddenLabelValue += "*";
        }
        txtPassword_currentShown.setText(hiddenLabelValue);
    }

    private void setPasswordString_confirm(String newValue) {
        passwordString_confirm = newValue;
        String hiddenLabelValue = "";
        for (int i = 0; i < passwordString_confirm.length(); i++) {
            hiddenLabelValue += "*";
        }
        txtPassword_confirmShown.setText(hiddenLabelValue);
    }

    private void setPasswordString_new(String newValue) {
        passwordString_new = newValue;
        String hiddenLabelValue = "";
        for (int i = 0; i < passwordString_new.length(); i++) {
            hiddenLabelValue += "*";
        }
        txtPassword_newShown.setText(hiddenLabelValue);
    }

    /**
     * Dismisses through the listener; runs after the PIN is disabled or after a new PIN is
     * enabled.
     */
    private void tapCancel() {
        resignFirstResponder(txtPassword_confirm);
        resignFirstResponder(txtPassword_current);
        resignFirstResponder(txtPassword_new);
        if (mOnPinPasswordScreenListener != null) {
            mOnPinPasswordScreenListener.onDismissCalled();
        }
    }

    private void tapDone() {
        // Read once per call; enable mode does not use it, since there the new and confirm strings
        // are compared with each other.
        String actualPasswordString = ObdeTraManager.sharedManager().getUser().getProtectionPassword();
        if(viewMode == PINViewMode.PINViewModeEditPin) {
            if(passwordString_current.equals(actualPasswordString)) {
                errorMessageLabel.setVisibility(View.INVISIBLE);
                txtPassword_current.setEnabled(false);
                // Switching to enable mode sends the next keystrokes through the enable branch, so
                // the new PIN is then entered and confirmed as when enabling; the verified current
                // field is disabled.
                viewMode = PINViewMode.PINViewModeEnablePin;
                becomeFirstResponder(txtPassword_new, 10);
            }
            else {
                errorMessageLabel.setVisibility(View.VISIBLE);
                errorMessageLabel.setText(R.string.LBL_WRONG_PIN);
                // Clearing the string and then the field text fires afterTextChanged again, but
                // the field is then empty, so tapDone does not run again.
                setPasswordString_current("");
                txtPassword_current.setText(passwordString_current);
            }
        }
        else if(viewMode == PINViewMode.PINViewModeDisablePin) {
            // In disable mode the existing PIN is typed into the new-PIN field, which is why
            // passwordString_new is checked here.
            if(passwordString_new.equals(actualPasswordString)) {
                ObdeTraManager.sharedManager().disableUserProtectionPassword();
                tapCancel();
            } else {
                errorMessageLabel.setVisibility(View.VISIBLE);
                errorMessageLabel.setText(R.string.LBL_WRONG_PIN);
                setPasswordString_new("");
                txtPassword_new.setText(passwordString_new);
            }
        }
        else if(viewMode == PINViewMode.PINViewModeEnablePin) {
            // Both strings must be non-empty and equal; afterTextChanged only calls here when both
            // hold four digits, so 1234 against 1243 fails and both fields are cleared.
            if((passwordString_new.length() > 0) && passwordString_new.equals(passwordString_confirm)) {
                ObdeTraManager.sharedManager().setUserProtectionPassword(passwordString_new);
                // After the PIN is saved, touch ID is switched on for the user and saved only if
                // TouchIDHelper reports it as available; any exception there is logged and the
                // screen still dismisses.
                try {
                    TouchIDHelper helper = new TouchIDHelper(getActivity());
                    if (helper.isTouchIDAvailable()) {
                        User user = ObdeTraManager.sharedManager().getUser();
                        user.setTouchIDEnabled(true);
                        ObdeTraManager.sharedManager().updateEntity(user);
                        ObdeTraManager.sharedManager().saveData();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "isTouchIDAvailable Exception: " + e.getMessage());
                }
                tapCancel();
            }
            else {
                errorMessageLabel.setVisibility(View.VISIBLE);
                errorMessageLabel.setText(R.string.PIN_PASSWORDS_DO_NOT_MATCH);
                setPasswordString_new("");
                txtPassword_new.setText(passwordString_new);
                setPasswordString_confirm("");
                txtPassword_confirm.setText(passwordString_confirm);
                becomeFirstResponder(txtPassword_new, 10);
            }
        }
        else if(viewMode == PINViewMode.PINViewModeAuthenticateWithPIN) {
            // equals against the stored PIN; a null stored PIN never matches.
            if(passwordString_new.equals(actualPasswordString)) {
                resignFirstResponder(txtPassword_new);
                // A correct PIN resets the stored attempt counter before the screen dismisses.
                ObdeTraManager.sharedManager().resetWrongPasswordAttemptCountLeft();
                if(mOnPinPasswordScreenListener != null)
                    mOnPinPasswordScreenListener.onDismissCalled();
            } else {
                errorMessageLabel.setText(R.string.LBL_WRONG_PIN);
                setPasswordString_new("");
                txtPassword_new.setText(passwordString_new);

                // Attempts are counted only when deletion on wrong PINs is on; otherwise a wrong
                // PIN just shows the error.
                if(ObdeTraManager.sharedManager().getUser().getAppSettings().getIsDeleteDataOn10PasswordRetries()) {
                    wrongPasswordAttemptsCount--;
                    ObdeTraManager.sharedManager().setWrongPasswordAttemptCountLeft(wrongPasswordAttemptsCount);

                    // Example: with 4 tries left, a wrong PIN stores 3 and shows the warning with
                    // 3; when the count reaches 0 the data is deleted, an alert is shown and the
                    // screen dismisses.
                    if(wrongPasswordAttemptsCount <= 0) {
                        ObdeTraManager.sharedManager().deleteData();
                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.ALERT_WRONG_PIN_PASSWORD_ENTERED_10_TIMES)
                                .setNegativeButton(R.string.BTN_DISMISS, null)
                                .show();
                        if(mOnPinPasswordScreenListener != null)
                            mOnPinPasswordScreenListener.onDismissCalled();
                    }
                    else if(wrongPasswordAttemptsCount <= 3) {
                        errorMessageLabel.setText(getActivity().getString(R.string.ALERT_BEFORE_10_WRONG_PASSWORDS, wrongPasswordAttemptsCount));
                    }
                }
                // Made visible after the text is chosen, so both the plain wrong-PIN message and
                // the remaining-tries warning are shown.
                errorMessageLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Each field's text is copied and then cut to its first four characters, so "12345"
        // becomes "1234" and the label shows four asterisks.
        if (txtPassword_current.getText().toString() != null) {
            setPasswordString_current(txtPassword_current.getText().toString());
            if (passwordString_current.length() > 4) {
                setPasswordString_current(passwordString_current.substring(0, 4));
            }
        }
        if (txtPassword_new.getText().toString() != null) {
            setPasswordString_new(txtPassword_new.getText().toString());
            if (passwordString_new.length() > 4) {
                setPasswordString_new(passwordString_new.substring(0, 4));
            }
        }
        if (txtPassword_confirm.getText().toString() != null) {
            setPasswordString_confirm(txtPassword_confirm.getText().toString());
            if (passwordString_confirm.length() > 4) {
                setPasswordString_confirm(passwordString_confirm.substring(0, 4));
            }
        }

        // Only the fields the current mode uses decide when tapDone runs; lengths below four do
        // nothing yet.
        if (viewMode == PINViewMode.PINViewModeEditPin && (passwordString_current.length() == 4)) {
            tapDone();
        } else if (viewMode == PINViewMode.PINViewModeDisablePin && (passwordString_new.length() == 4)) {
            tapDone();
        } else if(viewMode == PINViewMode.PINViewModeEnablePin) {
            // Focus moves to confirm each time the new PIN holds four digits; tapDone runs only
            // once confirm also holds four.
            if(passwordString_new.length() == 4){
                becomeFirstResponder(txtPassword_confirm, 10);
            }
            if(passwordString_new.length() == 4 && passwordString_confirm.length() == 4){
                tapDone();
            }
        } else if(viewMode == PINViewMode.PINViewModeAuthenticateWithPIN && (passwordString_new.length() == 4)) {
            tapDone();
        }
    }
}
