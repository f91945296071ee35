/*
 * A settings screen that shows and edits PIN protection, fingerprint unlock, the protection
 * timeout, the app language, running-balance and minus-sign display, and whether transactions show
 * their description or payee. onViewCreated binds the views, loads the stored switch values from
 * the user's AppSettings and registers for three notifications. onResume, the password-changed
 * notification and the fingerprint switch all rerun setupViewWithProtectionPasswordSettings to
 * redraw the PIN section. Taps reach onClick, which either writes a setting straight to the shared
 * ObdeTraManager or opens another screen whose answer comes back in onActivityResult. Switch
 * changes reach onCheckedChanged, and the notification observers are removed in onDestroy.
 */
package com.obdetra.androidphone.AppSettings.GeneralSettings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.ads.AdView;
import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.GeneralSettings.PINProtection.ProtectionTimeoutSelectActivity;
import com.obdetra.androidphone.AppSettings.GeneralSettings.PINProtection.TouchIDHelper;
import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.CustomUi.UiHelper;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;

public class GeneralSettingsFragment extends MainScreenFragment implements View.OnClickListener, NotificationObserver, CheckBoxButton.OnCheckedChangeListener {

    /**
     * Request codes that onActivityResult uses to tell results apart; this class itself starts the
     * language picker with 576 and the timeout picker with 578.
     */
    private static final int ACTIVITY_RESULT_EDIT_LANGUAGE                  = 576;
    private static final int ACTIVITY_RESULT_EDIT_PIN_PASSWORD              = 577;
    private static final int ACTIVITY_RESULT_EDIT_PROTECTION_TIMEOUT        = 578;
    private static final int ACTIVITY_RESULT_DISABLE_PIN_PASSWORD           = 579;
    private static final int ACTIVITY_RESULT_DISABLE_NEW_PASSWORD           = 580;

    private View btnBack;

    private Button editPasswordButton;
    /**
     * Disabled in onViewCreated and only enabled once a PIN is set and TouchIDHelper reports
     * fingerprint hardware available.
     */
    private CheckBoxButton touchIDSwitcher;
    private CheckBoxButton enablePasswordSwitchView;
    private Button enablePasswordButton;
    private CheckBoxButton showRunningBalanceSwitch;
    private CheckBoxButton showMinusSignForNegativeSwitch;
    private Button protectionTimeoutButton;
    private Button btnLanguage;
    private Button descriptionButton;
    private Button payeeButton;
    /**
     * Container for the controls that apply while a PIN is set; its visibility always changes
     * together with the enable/disable button's label.
     */
    private View enabledPasswordUIView;
    private View viewFingerprintAuthentication;

    /**
     * Rebuilds the PIN section from the current user. A non-empty protection password turns the
     * button into "disable", shows the PIN controls and enables the fingerprint switch when
     * available; a null or empty one does the reverse. It also refreshes the
     * delete-on-wrong-retries switch and the timeout label, and shows the ad banner when the
     * activity asks for it.
     */
    private void setupViewWithProtectionPasswordSettings() {

        // The banner is only ever made visible here, never hidden.
        if (((ObdeTraActivity)this.getActivity()).isAdBannedShouldBeVisible()) {
            AdView adView = ((AppDelegate) this.getActivity().getApplication()).getAdView();
            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
            }
        }

        User user = ObdeTraManager.sharedManager().getUser();
        String protectionPassword = user.getProtectionPassword();

        // An empty password counts as no PIN, the same test tapEnableDisablePasswordProtection
        // uses.
        if (protectionPassword != null && protectionPassword.length()>0) {
            enablePasswordButton.setText(R.string.LBL_DISABLE_PIN_PROTECTION);
            enabledPasswordUIView.setVisibility(View.VISIBLE);

            TouchIDHelper touchIDHelper = new TouchIDHelper(getContext());
            // When fingerprint is unavailable the switch keeps the disabled state set in
            // onViewCreated.
            if (touchIDHelper.isTouchIDAvailable()) {
                touchIDSwitcher.setEnabled(true);
                touchIDSwitcher.setChecked(user.getTouchIDEnabled());
            }
        } else {
            enablePasswordButton.setText(R.string.LBL_ENABLE_PIN_PROTECTION);
            enabledPasswordUIView.setVisibility(View.GONE);
        }

        boolean isDeleteOnWrongRetries = ObdeTraManager.sharedManager().getUser().getAppSettings().getIsDeleteDataOn10PasswordRetries();
        // Set whether or not a PIN exists, so the switch already matches storage when the PIN
        // section is shown.
        enablePasswordSwitchView.setChecked(isDeleteOnWrongRetries);

        int protectionTimeout = ObdeTraManager.sharedManager().protectionTimeout();
        // The stored timeout becomes a label through the same helper the timeout picker uses.
        protectionTimeoutButton.setText(ProtectionTimeoutSelectActivity.timeoutToString(protectionTimeout));
    }

    private void tapEditPassword() {
        // 1 = change the existing PIN
        ((ObdeTraActivity)getActivity()).showPassword(1);
    }

    /**
     * Picks the password screen mode from the stored PIN: null or empty gives mode 0, anything
     * else gives mode 2.
     */
    private void tapEnableDisablePasswordProtection() {

        User user = ObdeTraManager.sharedManager().getUser();
        // 0 = enable PIN protection, 2 = disable it
        int passwordMode = 0;

        if (user.getProtectionPassword() != null && user.getProtectionPassword().length()>0) {
            passwordMode = 2;
        }

        ((ObdeTraActivity)getActivity()).showPassword(passwordMode);
    }

    /**
     * Passes the current language index as "selectedValue", which SelectLanguageActivity reads to
     * place its checkmark; the pick comes back under ACTIVITY_RESULT_EDIT_LANGUAGE.
     */
    private void tapLanguage() {

        Bundle bundle = new Bundle();

        int index = LanguageSwitcherManager.sharedManager().getCurrentLanguageIndex();

        bundle.putInt("selectedValue", index);

        Intent myIntent = new Intent(getContext(), SelectLanguageActivity.class);
        myIntent.putExtras(bundle);

        startActivityForResult(myIntent, ACTIVITY_RESULT_EDIT_LANGUAGE);
    }

    /**
     * The picker answers with "selectedTimeoutValue", handled in onActivityResult.
     */
    private void tapProtectionTimeout() {
        startActivityForResult(new Intent(getContext(), ProtectionTimeoutSelectActivity.class), ACTIVITY_RESULT_EDIT_PROTECTION_TIMEOUT);
    }


    // MARK: - NotificationObserver methods
    @Override
    public void notifDetected(final String notificationName, Object sender, Object userInfo) {

        // Posts the work to the UI thread so the view changes happen there, whatever thread
        // delivered the notification.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Only the three names registered in onViewCreated are handled; any other name
                // does nothing.
                if (notificationName.equals("MWM_EVENT_CURRENT_LANGUAGE_CHANGED")) {

                    btnLanguage.setText(LanguageSwitcherManager.sharedManager().getCurrentLanguage());

                } else if (notificationName.equals("MWM_EVENT_ALL_DATA_DELETED")) {

                    // After all data is deleted the PIN section is reset straight to the no-PIN
                    // state instead of being re-read from the user.
                    enabledPasswordUIView.setVisibility(View.GONE);
                    enablePasswordButton.setText(R.string.LBL_ENABLE_PIN_PROTECTION);

                } else if (notificationName.equals("MWM_EVENT_USER_PROTECTION_PASSWORD_CHANGED")) {

                    setupViewWithProtectionPasswordSettings();
                }

            }
        });
    }


    /**
     * Dispatches on the request code; each branch acts only on RESULT_OK, and any unmatched code
     * goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A newly entered PIN arrives under "passwordString"; after storing it the PIN section is
        // shown and the button switches to "disable".
        if (requestCode == ACTIVITY_RESULT_DISABLE_NEW_PASSWORD) {

            if (resultCode == Activity.RESULT_OK) {

                String password = data.getStringExtra("passwordString");

                ObdeTraManager.sharedManager().setUserProtectionPassword(password);

                enabledPasswordUIView.setVisibility(View.VISIBLE);
                enablePasswordButton.setText(R.string.LBL_DISABLE_PIN_PROTECTION);
            }

        } else if (requestCode == ACTIVITY_RESULT_DISABLE_PIN_PASSWORD && resultCode == Activity.RESULT_OK && data.hasExtra("didAcceptPassword")) {

            // Code 579 needs RESULT_OK and a "didAcceptPassword" extra; the PIN section is hidden
            // before the stored PIN is cleared.
            enabledPasswordUIView.setVisibility(View.GONE);
            enablePasswordButton.setText(R.string.LBL_ENABLE_PIN_PROTECTION);

            ObdeTraManager.sharedManager().disableUserProtectionPassword();
        }
        else if (requestCode == ACTIVITY_RESULT_EDIT_PIN_PASSWORD) {

            // Stores the changed PIN from "passwordNewString"; no redraw is done because a PIN
            // stays set.
            if (resultCode == Activity.RESULT_OK) {
                String password = data.getStringExtra("passwordNewString");

                ObdeTraManager.sharedManager().setUserProtectionPassword(password);
            }
        } else if (requestCode == ACTIVITY_RESULT_EDIT_LANGUAGE) {

            if (resultCode == Activity.RESULT_OK) {

                // A missing extra falls back to index 0.
                int selectedIndex = data.getIntExtra("selectedIndex", 0);
                // Maps the picked index to a language code; a null entry stands for automatic
                // detection.
                String selectedCode = LanguageSwitcherManager.sharedManager().getCurrentCodesTitles().get(selectedIndex);

                // Automatic case: the detected code's index is found in codesArray, saved, and
                // applied; then the picked index is saved again and changeLanguageTo gets null.
                if (selectedCode == null) {

                    String detectedLanguageCode = LanguageSwitcherManager.sharedManager().autoDetectedLanguageCode();

                    int index = 0;

                    // Linear search; for codesArray [x, y, z] and a detected code y, index ends as
                    // 1, and a code not in the list leaves it at 0.
                    for (int i = 0; i < LanguageSwitcherManager.sharedManager().codesArray.size(); i++) {

                        String object = LanguageSwitcherManager.sharedManager().codesArray.get(i);
                        if (detectedLanguageCode.equals(object)) {

                            index = i;
                            break;
                        }
                    }

                    LanguageSwitcherManager.sharedManager().setLanguageInPreferences(index);
                    ObdeTraManager.sharedManager().changeLanguageTo(detectedLanguageCode);

                    LanguageSwitcherManager.sharedManager().setLanguageInPreferences(data.getIntExtra("selectedIndex", 0));
                    ObdeTraManager.sharedManager().changeLanguageTo(null);

                } else {

                    // Explicit language: the picked index is saved and its code applied.
                    LanguageSwitcherManager.sharedManager().setLanguageInPreferences(data.getIntExtra("selectedIndex", 0));
                    ObdeTraManager.sharedManager().changeLanguageTo(selectedCode);
                }

                // Refreshes the label from the manager, so it shows whatever language is now
                // current.
                btnLanguage.setText(LanguageSwitcherManager.sharedManager().getCurrentLanguage());
            }
        } else if (requestCode == ACTIVITY_RESULT_EDIT_PROTECTION_TIMEOUT) {

            if (resultCode == Activity.RESULT_OK) {

                // A missing extra gives timeout 0; the label is updated before the value is
                // stored.
                int timeout = data.getIntExtra("selectedTimeoutValue", 0);
                protectionTimeoutButton.setText(ProtectionTimeoutSelectActivity.timeoutToString(timeout));

                ObdeTraManager.sharedManager().setProtectionTimeout(timeout);
            }

    } else {
        super.onActivityResult(requestCode, resultCode, data);
    }

    }


    // MARK: CheckBoxButton methods
    @Override
    public void onCheckedChanged(CheckBoxButton buttonView, boolean isChecked) {

        // Tells the switches apart by identity and forwards each new state to the shared manager.
        ObdeTraManager manager = ObdeTraManager.sharedManager();

        if (buttonView == showRunningBalanceSwitch) {

            manager.enableShowAccountBalanceRunning(isChecked);

        } else if (buttonView == showMinusSignForNegativeSwitch) {

            manager.enableShowMinusSignForNegative(isChecked);

        } else if (buttonView == enablePasswordSwitchView) {

            manager.setUserProtectionDeleteOnWrongReties(isChecked);
        }
        else if (buttonView == touchIDSwitcher) {
            // The fingerprint flag lives on the User entity, so it is written through updateEntity
            // and saveData rather than a manager setter, then the PIN section is redrawn.
            User user = manager.getUser();
            user.setTouchIDEnabled(isChecked);
            manager.updateEntity(user);
            manager.saveData();

            setupViewWithProtectionPasswordSettings();
        }
    }

    // MARK: - View.OnClickListener methods

    @Override
    public void onClick(View v) {
        // Buttons are matched by identity, since this one listener serves them all.
        if (v == enablePasswordButton) {
            tapEnableDisablePasswordProtection();
        } else if (v == editPasswordButton) {
            tapEditPassword();
        } else if (v == btnLanguage) {
            tapLanguage();
        } else if (v == protectionTimeoutButton) {
            tapProtectionTimeout();
        } else if (v == descriptionButton || v == payeeButton) {
            // display mode 0 shows the description, 1 the payee
            ObdeTraManager.sharedManager().setTransactionDescriptionDisplayMode(v == descriptionButton ? AppSettings.TransactionDescriptionDisplayModeEnum.TransactionDescriptionDisplayModeDescription : AppSettings.TransactionDescriptionDisplayModeEnum.TransactionDescriptionDisplayModePayee);
            // Redraws the segment from the stored settings after the write, so it shows what was
            // actually saved.
            showTransactionDescriptionDisplayMode(ObdeTraManager.sharedManager().getUser().getAppSettings());
        } else if (v == btnBack) {
            getActivity().onBackPressed();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated without attaching to the container; views are bound later in onViewCreated.
        return inflater.inflate(com.brivivik.androidphone_free.R.layout.layout_general_settings_activity, container, false);
    }

    @Override
    public void onDestroy() {

        // Removes the notification registrations made in onViewCreated.
        ObdeTraManager.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();
        // Redrawing on every resume picks up PIN and timeout changes made on other screens.
        setupViewWithProtectionPasswordSettings();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        screenName = "Settings / General";

        btnBack = view.findViewById(com.brivivik.androidphone_free.R.id.btnBack);
        // Each button gets this fragment as its click handler through
        // UiHelper.preventRepeatedClick.
        UiHelper.preventRepeatedClick(btnBack, this);

        enablePasswordButton = (Button) view.findViewById(com.brivivik.androidphone_free.R.id.enablePasswordButton);
        UiHelper.preventRepeatedClick(enablePasswordButton, this);

        editPasswordButton = (Button) view.findViewById(com.brivivik.androidphone_free.R.id.editPasswordButton);
        UiHelper.preventRepeatedClick(editPasswordButton, this);

        enablePasswordSwitchView = (CheckBoxButton) view.findViewById(com.brivivik.androidphone_free.R.id.enablePasswordSwitchView);
        enablePasswordSwitchView.setOnCheckedChangeListener(this);

        viewFingerprintAuthentication = view.findViewById(com.brivivik.androidphone_free.R.id.viewFingerprintAuthentication);

        touchIDSwitcher = (CheckBoxButton) view.findViewById(com.brivivik.androidphone_free.R.id.touchIDSwitcher);
        // Stays disabled until setupViewWithProtectionPasswordSettings finds a PIN and fingerprint
        // support.
        touchIDSwitcher.setEnabled(false);

        showRunningBalanceSwitch = (CheckBoxButton) view.findViewById(com.brivivik.androidphone_free.R.id.showRunningBalanceSwitch);
        showRunningBalanceSwitch.setOnCheckedChangeListener(this);

        showMinusSignForNegativeSwitch = (CheckBoxButton) view.findViewById(com.brivivik.androidphone_free.R.id.showMinusSignForNegativeSwitch);
        showMinusSignForNegativeSwitch.setOnCheckedChangeListener(this);

        protectionTimeoutButton = (Button) view.findViewById(com.brivivik.androidphone_free.R.id.protectionTimeoutButton);
        UiHelper.preventRepeatedClick(protectionTimeoutButton, this);

        descriptionButton = (Button) view.findViewById(com.brivivik.androidphone_free.R.id.descriptionButton);
        UiHelper.preventRepeatedClick(descriptionButton, this);


        payeeButton = (Button) view.findViewById(com.brivivik.androidphone_free.R.id.payeeButton);
        UiHelper.preventRepeatedClick(payeeButton, this);


        btnLanguage = (Button) view.findViewById(com.brivivik.androidphone_free.R.id.btnLanguage);
        UiHelper.preventRepeatedClick(btnLanguage, this);


        Typeface typeface = Typeface.SANS_SERIF;
        protectionTimeoutButton.setTypeface(typeface);
        btnLanguage.setTypeface(typeface);

        enabledPasswordUIView = view.findViewById(com.brivivik.androidphone_free.R.id.enabledPasswordUIView);

        // These settings are read once here; unlike the PIN section they are not refreshed on
        // resume.
        AppSettings appSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();

        showTransactionDescriptionDisplayMode(appSettings);

        boolean showRunningBalance = appSettings.getShowRunningBalance();
        boolean showMinusSignForNegative = appSettings.getShowMinusSignForNegative();


        showRunningBalanceSwitch.setChecked(showRunningBalance);
        showMinusSignForNegativeSwitch.setChecked(showMinusSignForNegative);

        btnLanguage.setText(LanguageSwitcherManager.sharedManager().getCurrentLanguage());

        ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENT_LANGUAGE_CHANGED");

        // Its checked state is first set by setupViewWithProtectionPasswordSettings from onResume,
        // which runs after this.
        touchIDSwitcher.setOnCheckedChangeListener(this);

        // Both registrations are undone in onDestroy together with the language one.
        ObdeTraManager.addObserver(this, "MWM_EVENT_ALL_DATA_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_USER_PROTECTION_PASSWORD_CHANGED");
    }

    /** Draws the description/payee segment for the stored display mode. */
    private void showTransactionDescriptionDisplayMode(AppSettings appSettings) {
        // display mode 0 shows the description, otherwise the payee
        if (appSettings.getTransactionDescriptionDisplayMode().intValue() == AppSettings.TransactionDescriptionDisplayModeEnum.TransactionDescriptionDisplayModeDescription) {

            // Description mode: the left segment is drawn active and the two text colour lists are
            // swapped relative to payee mode.
            descriptionButton.setBackgroundResource(com.brivivik.androidphone_free.R.drawable.shape_sgm_left_active);
            payeeButton.setBackgroundResource(com.brivivik.androidphone_free.R.drawable.shape_sgm_right_inactive);
            descriptionButton.setTextColor(getResources().getColorStateList(com.brivivik.androidphone_free.R.color.bgd_color_grey85_white));
            payeeButton.setTextColor(getResources().getColorStateList(com.brivivik.androidphone_free.R.color.bgd_color_white_grey85));
        } else {

            descriptionButton.setBackgroundResource(com.brivivik.androidphone_free.R.drawable.shape_sgm_left_inactive);
            payeeButton.setBackgroundResource(com.brivivik.androidphone_free.R.drawable.shape_sgm_right_active);
            descriptionButton.setTextColor(getResources().getColorStateList(com.brivivik.androidphone_free.R.color.bgd_color_white_grey85));
            payeeButton.setTextColor(getResources().getColorStateList(com.brivivik.androidphone_free.R.color.bgd_color_grey85_white));
        }
    }
}
