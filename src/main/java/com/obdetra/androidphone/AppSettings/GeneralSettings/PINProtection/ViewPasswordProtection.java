/*
 * Shows a full-screen PIN prompt that unlocks the app either by a typed four-character PIN or by
 * fingerprint. The constructor inflates the shared PIN layout, hides its new and confirm rows,
 * attaches a custom numeric keyboard to the edit text and starts fingerprint authentication at
 * once. Each edit is mirrored as asterisks, and reaching four characters triggers the check
 * against the user's stored protection password. Success from either path resets the wrong-attempt
 * counter, notifies the listener and slides the view out; in delete-app-data mode repeated
 * failures count down to a dialog that reports the failure instead.
 */
package com.obdetra.androidphone.AppSettings.GeneralSettings.PINProtection;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.brivivik.androidphone_free.R;

public class ViewPasswordProtection extends RelativeLayout implements TextWatcher, TouchIDHelper.TouchIDDelegate{

    // Variables
    private String password = "";
    /**
     * When false, wrong PINs only show an error and clear the input, with no attempt limit.
     */
    private boolean isDeleteAppDataMode = false;
    /**
     * Set once closing starts so that later text changes, such as the clearing done after a check,
     * are ignored.
     */
    private boolean viewIsClosing = false;
    private CustomKeyboardManager mCustomKeyboard;
    private TextView txtPassword_currentShown, errorMessageLabel;

    private EditText txtPassword_current;

    /**
     * Must be set through the setter before a PIN or fingerprint succeeds, because both the accept
     * and fail paths call it without a null check.
     */
    private OnProtectionPasswordListener mOnProtectionPasswordListener;
    private TouchIDHelper helper;

    public ViewPasswordProtection(Context context) {
        super(context);

        // Posted on every construction, before any layout work.
        ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_PASSWORD_SCREEN_SHOWN", null);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_pin_password_activity, this, false);
        addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ((TextView) view.findViewById(R.id.lblTitle)).setText(com.obdetra.libmoneywiz.R.string.MENU_TITLE_PIN_PROTECTION);

        // The layout is shared with PIN setup; hiding these rows leaves only the current-PIN
        // entry.
        view.findViewById(R.id.viewPassword_new).setVisibility(View.GONE);
        view.findViewById(R.id.viewPassword_confirm).setVisibility(View.GONE);

        errorMessageLabel = (TextView) view.findViewById(R.id.errorMessageLabel);
        errorMessageLabel.setVisibility(View.INVISIBLE);

        txtPassword_currentShown = (TextView) view.findViewById(R.id.txtPassword_currentShown);
        txtPassword_current = (EditText) view.findViewById(R.id.txtPassword_current);
        txtPassword_current.addTextChangedListener(this);

        // register keyboard
        mCustomKeyboard = new CustomKeyboardManager((ProtectedActivity) getContext(), (ViewGroup) view.findViewById(R.id.viewParent), (ViewGroup) view.findViewById(R.id.viewSpaceForKeyboard), false);
        mCustomKeyboard.registerEditText(txtPassword_current, 1, false, false, 0, true);
        mCustomKeyboard.updateEditTextUsePOS(txtPassword_current, false);
        mCustomKeyboard.showCustomKeyboard(txtPassword_current);


        // Fingerprint listening runs alongside PIN entry, and this view receives the result
        // through onProtectionValidate.
        helper = new TouchIDHelper(getContext());
        helper.authenticate(getContext(), this, this);
    }

    // Instance Methods
    private void setResultFailed() {
        // Hands over whatever the field holds at the moment the dialog's OK is pressed.
        mOnProtectionPasswordListener.protectionViewDidFailPassword10Times(password);
        closeView();
    }

    private void setPasswordString(String password) {
        this.password = password;
        String shownPassword = "";

        // Builds one asterisk per character, so "12" shows as "**".
        for (int i = 0; i < password.length(); i++) {
            shownPassword += "*";
        }
        txtPassword_currentShown.setText(shownPassword);
    }

    private void closeView() {
        // Set before the animation so that input arriving while the view slides out is dropped.
        viewIsClosing = true;

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_up2);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ((RelativeLayout) ((ViewGroup)((Activity) getContext()).getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0)).removeView(ViewPasswordProtection.this);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        startAnimation(animation);
    }

    private void acceptAuthentication(){
        // Restoring the counter means a later lockout countdown starts from full again.
        ObdeTraManager.sharedManager().resetWrongPasswordAttemptCountLeft();
        errorMessageLabel.setVisibility(View.INVISIBLE);

        mOnProtectionPasswordListener.protectionViewDidAcceptPassword(password);
        closeView();

        ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_PASSWORD_ACCEPTED", "NotificationType.MWM_EVENT_PASSWORD_ACCEPTED");
    }

    private void tapDone() {
        String correctPassword = ObdeTraManager.sharedManager().getUser().getProtectionPassword();

        // Input must be non-empty and equal to the stored protection password.
        if (!((password.length() > 0) && password.equals(correctPassword))) {

            // Clear and show error message
            errorMessageLabel.setText(com.obdetra.libmoneywiz.R.string.LBL_WRONG_PIN);
            errorMessageLabel.setVisibility(View.VISIBLE);

            if (isDeleteAppDataMode) {
                // Worked example: with 4 attempts left, this wrong entry stores 3 and, since 3 is
                // at most 3, the label shows the remaining-attempts warning instead of the plain
                // wrong-PIN text.
                int wrongPasswordAttemptCountLeft = ObdeTraManager.sharedManager().wrongPasswordAttemptCountLeft();
                if (wrongPasswordAttemptCountLeft > 1) {

                    ObdeTraManager.sharedManager().setWrongPasswordAttemptCountLeft(--wrongPasswordAttemptCountLeft);
                    if (wrongPasswordAttemptCountLeft <= 3) {
                        errorMessageLabel.setText(String.format(getResources().getString(com.obdetra.libmoneywiz.R.string.ALERT_BEFORE_10_WRONG_PASSWORDS), wrongPasswordAttemptCountLeft));
                    }
                } else if (wrongPasswordAttemptCountLeft <= 1) {

                    // Reached when at most one attempt is left; the count is not lowered again,
                    // and only the dialog's OK button leads to setResultFailed.
                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext())
                            .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_WRONG_PIN_PASSWORD_ENTERED_10_TIMES)
                            .setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setResultFailed();
                                }
                            });
                    alert.show();
                }
            }

            //clear input
            setPasswordString("");
            // Clearing the field fires onTextChanged again with empty text, which resets the mask
            // and triggers no check.
            txtPassword_current.setText("");

        } else {
            // Stops fingerprint listening so it cannot deliver another success after the PIN has
            // been accepted.
            helper.cancelAuthentication();
            acceptAuthentication();
        }
    }


    // --- Setters
    public void setOnProtectionPasswordListener(OnProtectionPasswordListener mOnProtectionPasswordListener) {
        this.mOnProtectionPasswordListener = mOnProtectionPasswordListener;
    }

    public void setIsDeleteAppDataMode(boolean isDeleteAppDataMode) {
        this.isDeleteAppDataMode = isDeleteAppDataMode;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (viewIsClosing) return;
        // The field is the source of truth; password and its asterisk mask are rebuilt from it on
        // every change.
        setPasswordString(txtPassword_current.getText().toString());

        // Input longer than four characters is cut back to four and written to the field, which
        // re-enters this method through the watcher.
        if (password.length() > 4) {
            setPasswordString(password.substring(0, 4));
            txtPassword_current.setText(password);
        }

        // The check runs automatically on the fourth character; there is no separate confirm step.
        if (password.length() == 4) {
            tapDone();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
    @Override
    public void onProtectionValidate(boolean validated) {
        // A false result is ignored, leaving PIN entry open.
        if (validated){
            helper.cancelAuthentication();
            acceptAuthentication();
        }
    }

    // Interfaces ================================================================================
    public interface OnProtectionPasswordListener {
        void protectionViewDidAcceptPassword(String password);
        void protectionViewDidFailPassword10Times(String origin_currentPassword);
    }
}
