/*
 * Runs the sync account settings screen, showing either the create-account and login panel or the
 * logged-in panel, depending on whether sync is enabled. onViewCreated binds the views, seeds the
 * background sync switches from ObdeTraManager and subscribes to three sync notifications, which
 * onDestroy unsubscribes. onResume redraws the panel and the subscription warning each time the
 * screen returns. Button taps go through onClick(View) to the tap handlers, and dialog buttons
 * come back through onClick(DialogInterface, int). Results from the signup and login screens
 * arrive in onActivityResult. There they either start a login or switch to the logged-in panel and
 * register an Android account.
 */
package com.obdetra.androidphone.AppSettings.Sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.SubscriptionsSettingsFragment;
import com.obdetra.androidphone.AppSettings.Sync.ChangePassword.SyncChangePasswordSettingsViewFragment;
import com.obdetra.androidphone.AppSettings.Sync.SyncReceipts.SyncReceiptsFragment;
import com.obdetra.androidphone.BackgroundSync.BackgroundSyncJob;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.ButtonWithPressedStateShadow;
import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.analytics.HitBuilders;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.util.Date;

public class SYNCbitsSettingsFragment extends MainScreenFragment implements View.OnClickListener, DialogInterface.OnClickListener, NotificationObserver, CheckBoxButton.OnCheckedChangeListener {
    /**
     * Key of a boolean extra in the result for request code 518; its value is passed to
     * showLogoutView to choose the panel.
     */
    public static final String SHOW_LOGOUT_VIEW = "SHOW_LOGOUT_VIEW";

    /**
     * onViewCreated stores the account type in the host activity's intent under this key, and
     * addAccountToAndroidSettings reads it back to build the Android Account.
     */
    public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    public static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";

    /**
     * Extras in the signup result that carry the new account's email, password and newsletter
     * choice, read in onActivityResult for request code 517.
     */
    public static final String ARG_SYNC_ACCOUNT_EMAIL = "ARG_SYNC_ACCOUNT_EMAIL";
    public static final String ARG_SYNC_ACCOUNT_PASSWORD = "ARG_SYNC_ACCOUNT_PASSWORD";
    public static final String ARG_SYNC_JOIN_NEWSLETTER = "ARG_SYNC_JOIN_NEWSLETTER";
    public static final String ARG_SYNC_CLEAN_SYNC = "ARG_SYNC_CLEAN_SYNC";

    /**
     * Opens the subscriptions screen on the host activity's stack. The dialog and index parameters
     * only match the dialog click listener shape so it can serve as a lambda target, and they are
     * ignored. The cast requires the host to be an ObdeTraActivity.
     */
    public static void pushSubscriptionsSettings(SYNCbitsSettingsFragment fragment, DialogInterface a, int i) {
        ObdeTraActivity currentActivity = (ObdeTraActivity) fragment.getActivity();

        SubscriptionsSettingsFragment subscriptionsSettingsFragment = new SubscriptionsSettingsFragment();

        currentActivity.pushFragment(subscriptionsSettingsFragment, true);
    }

    /**
     * Set in onViewCreated; used to add the Android system account after login and to remove it
     * after logout.
     */
    private AccountManager mAccountManager;
    private RelativeLayout logoutFrameView;
    private View createLoginFrameView;

    private LinearLayout containerBackgroundSync;
    private CheckBoxButton switchBackgroundSync;
    private RelativeLayout containerSyncWiFiOnly;
    private CheckBoxButton switchBackgroundSyncWiFiOnly;

    private TextView lblMessage;

    private ButtonWithPressedStateShadow btnCreateAccount;
    private ButtonWithPressedStateShadow btnLogin;

    private ButtonWithPressedStateShadow btnAdvanced;
    private ButtonWithPressedStateShadow btnLogout;
    private ButtonWithPressedStateShadow btnChangePassword;

    private ButtonWithPressedStateShadow btnSyncReceipts;

    private TextView activeLoginLabel;
    private View subscribeWarningLabel;

    /**
     * Values taken from the signup result and handed to showLogin so the new account can be logged
     * in directly.
     */
    private boolean accountCreatedJoinedNewsletter;

    private String accountCreatedLogin;
    private String accountCreatedPassword;

    /**
     * Mirrors the last value passed to showLogoutView; checkSyncSecretFunctionality ignores label
     * taps while this is false.
     */
    private boolean isSyncEnabled;

    /**
     * Kept so onClick(DialogInterface, int) can tell, by reference, which dialog a pressed button
     * belongs to.
     */
    private AlertDialog logOutAlertView;
    private AlertDialog accountCreateFailedAlertView;

    /**
     * The secret action sheet dialog, kept so its listeners can close it.
     */
    AlertDialog dialogSecretFunctionality= null;

    /**
     * Result handler of the subscription check started when the background sync switch is turned
     * on. Only hasSubscription decides; success is not read. With a subscription, the setting is
     * stored, the job is rescheduled and the Wi-Fi-only row appears. Without one, the switch is
     * put back to off, the row is hidden and an upgrade prompt is shown whose positive button
     * opens the subscriptions screen.
     */
    static void checkSubscriptionsForBackgroundSync(SYNCbitsSettingsFragment fragment, ObdeTraManager obdeTraManager, boolean success, boolean hasSubscription) {
        if (hasSubscription) {
            // enable background sync
            obdeTraManager.enableBackgroundSync(true);
            // Every change to a background sync setting in this file is followed by this call, so
            // the job runs with the new values.
            BackgroundSyncJob.scheduleJobPeriodic();

            fragment.containerSyncWiFiOnly.setVisibility(View.VISIBLE);
        } else {
            fragment.switchBackgroundSync.setChecked(false);
            fragment.containerSyncWiFiOnly.setVisibility(View.GONE);

            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(fragment.getContext())
                    .setMessage(R.string.LBL_PREMIUM_FEATURE_ONLY)
                    .setNegativeButton(R.string.BTN_CANCEL, null)
                    .setPositiveButton(R.string.LBL_UPGRADE_TO_PREMIUM, (dialog, which) -> pushSubscriptionsSettings(fragment, dialog, which))
                    .show();
        }
    }

    /**
     * State of the secret gesture: the number of taps so far and the time of the first tap in the
     * current run.
     */
    private int syncSecretTapCount= 0;
    private Date firstSyncSecretTapTime= null;

    /**
     * Back button handler; it hands the press to the host activity's back handling.
     */
    public static void goBack(SYNCbitsSettingsFragment fragment, View view) {
        fragment.getActivity().onBackPressed();
    }

    @Override
    public void onCheckedChanged(CheckBoxButton switchView, boolean isChecked) {
        ObdeTraManager obdeTraManager= ObdeTraManager.sharedManager();

        if (switchView == switchBackgroundSync) {
            if (isChecked) {
                // The lambda captures the manager and this fragment so the delayed answer can
                // update both the setting and the views.
                BillingManager.sharedInstance().checkActiveSubscriptions((success, hasSubscription) -> checkSubscriptionsForBackgroundSync(SYNCbitsSettingsFragment.this, obdeTraManager, success, hasSubscription));
            } else {
                // disable background sync
                obdeTraManager.enableBackgroundSync(false);
                BackgroundSyncJob.scheduleJobPeriodic();

                containerSyncWiFiOnly.setVisibility(View.GONE);
            }
        } else if (switchView == switchBackgroundSyncWiFiOnly) {
            obdeTraManager.setBackgroundSyncWiFiOnly(isChecked);

            BackgroundSyncJob.scheduleJobPeriodic();
        }
    }

    /**
     * Counts taps on the login label while sync is enabled. The first tap of a run records the
     * time, and the tenth tap checks whether the run took under five seconds; if so, the
     * force-sync action sheet opens. For example, ten taps within 3 seconds open the sheet, while
     * ten taps over 7 seconds do nothing. Either way, the counter goes back to zero after the
     * tenth tap.
     */
    private void checkSyncSecretFunctionality() {
        if(!isSyncEnabled)
            return;

        if(0 == syncSecretTapCount)
        {
            firstSyncSecretTapTime= new Date();
        }
        ++syncSecretTapCount;

        if(10 == syncSecretTapCount)
        {
            long seconds= 5;
            // The window is compared in milliseconds: 5 * 1000 = 5000 ms since the first tap.
            if(null != firstSyncSecretTapTime && (new Date().getTime() - firstSyncSecretTapTime.getTime()) < seconds*1000)
            {
                ActionSheetLikeViewButtons view= new ActionSheetLikeViewButtons(this.getContext());
                // The three titles map in order to indexes 0, 1 and 2 in the listener below.
                view.setButtonTitles(new String[]{getResources().getString(R.string.LBL_LAST_50_OBJECTS), getResources().getString(R.string.LBL_DIFFERENCE_WITH_SYNCBITS), "De-sync"});
                view.setCancelButtonTitle(R.string.BTN_CANCEL);

                view.setOnActionSheetListener(new ActionSheetLikeViewButtons.OnActionSheetListener()
                {
                    @Override
                    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons view, int index) {
                        // Index 0 forces a sync of the latest 50 objects and confirms it with an
                        // alert, index 1 resyncs the current user's missing objects, and index 2
                        // desyncs the current user. Every choice then clears isPerformingTask and
                        // closes the dialog.
                        if(index==0) {
                            ObdeTraManager.sharedManager().forceSyncLatestObjects(50);

                            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(SYNCbitsSettingsFragment.this.getContext())
                                    .setMessage(R.string.LBL_SYNC_FORCED)
                                    .setNegativeButton(R.string.BTN_DISMISS, null)
                                    .show();
                        } else if(index==1) {

                            User user = ObdeTraManager.sharedManager().getUser();
                            ObdeTraManager.sharedManager().resyncMissingObjectsForUser(user);
                        }
                        else if(index==2) {
                            User user = ObdeTraManager.sharedManager().getUser();
                            ObdeTraManager.sharedManager().desyncUser(user);
                        }

                        SYNCbitsSettingsFragment.this.isPerformingTask= false;
                        dialogSecretFunctionality.dismiss();
                    }

                    @Override
                    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons view)
                    {
                        SYNCbitsSettingsFragment.this.isPerformingTask= false;
                        dialogSecretFunctionality.dismiss();
                    }
                });
                view.setTag("CUSTOM");

                // The action sheet becomes the custom content of a titled dialog, and the
                // reference is stored before the listeners can run.
                dialogSecretFunctionality= new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this.getContext())
                        .setTitle(R.string.LBL_FORCE_SYNC)
                        .setView(view)
                        .show();
                // Also clears isPerformingTask when the dialog is closed without using one of the
                // sheet's buttons.
                dialogSecretFunctionality.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog){
                        SYNCbitsSettingsFragment.this.isPerformingTask= false;
                        dialogSecretFunctionality.dismiss();
                        }
                    });
            }
            // Resets after every tenth tap, whether or not the time window was met, so the next
            // tap starts a fresh run.
            firstSyncSecretTapTime= new Date();
            syncSecretTapCount= 0;
        }
    }

    /**
     * Reads the last update timestamp from the "MW_PREFFS" preferences. When it is present, a
     * second line is appended to the login label, for example "Logged in as x" becomes "Logged in
     * as x\nLast update: <date>". If the user's sync flag is off, the plain label text is put
     * back. When the key is absent, the label is left unchanged.
     */
    private void updateLastSyncDate(String labelString) {
        Context context = this.getContext();
        SharedPreferences prefs = context.getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        Date updateDate = null;
        if(prefs.contains("LAST_UPDATE_DATE"))
        {
            long dateTime= prefs.getLong("LAST_UPDATE_DATE", new Date().getTime());
            updateDate = new Date(dateTime);
        }

        if(null != updateDate)
        {
            activeLoginLabel.setText(String.format("%s\n%s: %s", labelString, getResources().getString(R.string.LBL_LAST_UPDATE_A), DateHelper.stringValue(updateDate)));

            boolean syncEnabled = ObdeTraManager.sharedManager().getUser().getSyncEnabled();
            if(!syncEnabled)
            {
                activeLoginLabel.setText(labelString);
            }
        }
    }

    @Override
    public void notifDetected(final String notificationName, final Object notifObject, Object extra) {
        if (this.getActivity() == null) {
            return;
        }

        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_STARTED")) {
                    SYNCbitsSettingsFragment.this.onSyncUpdateStarted(notifObject);
                } else if(notificationName.equals("MWM_EVENT_SYNC_DISABLED")) {
                    SYNCbitsSettingsFragment.this.showLogoutView(false);

                } else if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_ENDED")) {
                    if (notifObject instanceof Number) {
                        Number number = (Number) notifObject;

                        //show alert
                        if (number.intValue() == 1) {
                            SYNCbitsSettingsFragment.this.showSignUpSuccessAlert();
                        }
                    }
                }
            }
        });
    }

    /**
     * Receives the sync-started notification; it deliberately does nothing.
     */
    private void onSyncUpdateStarted(Object notifObject) {
        // nothing to do when a sync update starts
    }


    //
    // ----------------------------------------------------------------------------------------------------
    // Back routines
    // ----------------------------------------------------------------------------------------------------
    //

    private void showLogoutView(boolean show) {
        // true shows the logged-in panel: the logout frame, the background sync container and the
        // receipts button. false shows the create-account and login frame and the message label
        // instead. The flag is also recorded for the secret gesture.
        this.isSyncEnabled = show;

        int createAccountFrameViewVisibility = (show) ? View.GONE : View.VISIBLE;
        this.createLoginFrameView.setVisibility(createAccountFrameViewVisibility);

        int logoutFrameViewVisibility = (!show) ? View.GONE : View.VISIBLE;
        this.logoutFrameView.setVisibility(logoutFrameViewVisibility);
        this.containerBackgroundSync.setVisibility(logoutFrameViewVisibility);

        int lblMessageVisibility = (show) ? View.GONE : View.VISIBLE;
        this.lblMessage.setVisibility(lblMessageVisibility);

        // setting label text for active account
        if (show) {
            ObdeTraManager obdeTraManager = ObdeTraManager.sharedManager();
            User user = obdeTraManager.getUser();
            // Builds "logged in as" text from the user's sync login before the last update date is
            // appended.
            String syncAccountLabel = String.format(this.getResources().getString(R.string.LBL_LOGED_IN_AS_A), user.getSyncLogin());
            activeLoginLabel.setText(syncAccountLabel);
           // Passes the current label text so updateLastSyncDate can either extend it or restore
           // it.
           updateLastSyncDate(activeLoginLabel.getText().toString());
        }

        this.btnSyncReceipts.setVisibility(show?View.VISIBLE: View.GONE);
    }

    /**
     * Opens the advanced settings activity; its button is hidden in onViewCreated.
     */
    private void tapAdvancedOptions() {
        Intent intent = new Intent(this.getContext(), SyncAdvancedSettingsActivity.class);
        this.startActivity(intent);
    }

    private void tapChangePassword() {
        // Branches on the user's sync migration state. States 0 and 1 open the change password
        // screen, states 3 and 4 show a wait alert, and state 2 shows a migrate-first alert. Any
        // other value does nothing.
        User user = ObdeTraManager.sharedManager().getUser();
        int syncMigrationState = user.getSyncMigrationState();

        if (syncMigrationState == 0 || syncMigrationState == 1) {
            Intent intent= new Intent(this.getContext(), SyncChangePasswordSettingsViewFragment.class);
            this.startFragment(intent);
        } else if (syncMigrationState == 3 || syncMigrationState == 4) {
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this.getContext())
                    .setMessage(R.string.ALERT_PASS_CHANGE_WAIT_UNTIL_SYNC_MIGRATION_FINISHED)
                    .setNegativeButton(R.string.BTN_DISMISS, null)
                    .show();
        } else if (syncMigrationState == 2) {
            String message = this.getResources().getString(R.string.ALERT_PASS_CHANGE_NEED_MIGRATE_FIRST);
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this.getContext())
                    .setMessage(message)
                    .setNegativeButton(R.string.BTN_DISMISS, null)
                    .show();
        }
    }

    private void tapCreateAccount() {
        // Checks run in order: internet reachability, then duplicated users (any non-null result
        // blocks signup), then showSignup. The failure alert is stored so that its Contact Us
        // button reaches onClick(DialogInterface, int) and then tapEMailUs.
        boolean internetAvailable = ObdeTraManager.sharedManager().isInternetAvailableWithMaxTimeout();

        if (!internetAvailable) {
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this.getContext())
                    .setMessage(R.string.ALERT_NEED_INTERNET_FOR_THIS_FEATURE)
                    .setNegativeButton(R.string.BTN_CANCEL, null)
                    .show();

            return;
        }

        Object duplicatedUsers = ObdeTraManager.sharedManager().duplicatedUsers();

        if (duplicatedUsers != null) {
            accountCreateFailedAlertView = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this.getContext())
                    .setMessage(R.string.ALERT_CANNOT_CREATE_SYNC_ACCOUNT_WRONG_DB)
                    .setNegativeButton(R.string.BTN_CANCEL, null)
                    .setPositiveButton(R.string.BTN_CONTACT_US, this)
                    .show();

            return;
        }

        this.showSignup();
    }

    private void tapEMailUs() {
        // Builds an email to the support address with a fixed subject. The message/rfc822 type
        // directs the chooser toward email apps.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        String emailAddress = ObdeTraManager.sharedManager().supportEmailAddress();
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.HELLO_SILVERWIZ));
        emailIntent.setType("message/rfc822");

        this.startActivity(Intent.createChooser(emailIntent, this.getResources().getString(R.string.BTN_SHARE_WITH)));
    }

    private void tapLogIn () {
        // Requires internet like signup, then opens login with no prefilled email or password.
        boolean internetAvailable = ObdeTraManager.sharedManager().isInternetAvailableWithMaxTimeout();

        if (!internetAvailable) {
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this.getContext())
                    .setMessage(R.string.ALERT_NEED_INTERNET_FOR_THIS_FEATURE)
                    .setNegativeButton(R.string.BTN_CANCEL, null)
                    .show();

            return;
        }

        this.showLogin(null, null, true);
    }

    private void tapLogOut() {
        // The fragment is the positive listener, so a confirmed logout is carried out in
        // onClick(DialogInterface, int) once this reference matches.
        this.logOutAlertView = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this.getContext())
                .setMessage(R.string.ALERT_SYNC_LOGOUT)
                .setNegativeButton(R.string.BTN_CANCEL, null)
                .setPositiveButton(R.string.BTN_LOG_OUT, this)
                .show();
    }

    private void tapSubscribeWarningLabel() {
        new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this.getContext())
                .setMessage(R.string.LBL_SYNCBITS_REQUIRES_PURCHASE)
                .setNegativeButton(R.string.BTN_CANCEL, null)
                .setPositiveButton(R.string.BTN_BUY, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Logs an analytics event for the subscribe choice before opening the
                        // subscriptions screen.
                        AppDelegate.getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Subscriptions")
                                .setAction("SYNCBits requires subscription Alert / Subscribe")
                                .build());


                        // start subscribe flow fragment
                        SYNCbitsSettingsFragment.this.startFragment(new Intent(SYNCbitsSettingsFragment.this.getContext(), SubscriptionsSettingsFragment.class));
                    }
                })
                .show();
    }

    private void tapSyncReceipts()
    {
        Intent intent= new Intent(this.getContext(), SyncReceiptsFragment.class);
        startFragment(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            if(requestCode == 517){
            if (resultCode == Activity.RESULT_OK && intent!=null){
                signUpProcess = true;
                this.accountCreatedLogin = intent.getStringExtra(ARG_SYNC_ACCOUNT_EMAIL);
                this.accountCreatedPassword = intent.getStringExtra(ARG_SYNC_ACCOUNT_PASSWORD);
                this.accountCreatedJoinedNewsletter = intent.getBooleanExtra(ARG_SYNC_JOIN_NEWSLETTER, true);

                this.showLogin(accountCreatedLogin , accountCreatedPassword, this.accountCreatedJoinedNewsletter);
            }
        } else if(requestCode == 518){
            // The instanceof Boolean test guarantees that getBooleanExtra returns the stored value
            // rather than its default.
            if(resultCode == Activity.RESULT_OK && intent !=null && intent.hasExtra(SYNCbitsSettingsFragment.SHOW_LOGOUT_VIEW) && intent.getExtras().get(SYNCbitsSettingsFragment.SHOW_LOGOUT_VIEW) instanceof Boolean) {
                boolean showLogoutView= intent.getBooleanExtra(SYNCbitsSettingsFragment.SHOW_LOGOUT_VIEW, true);
                this.showLogoutView(showLogoutView);
                addAccountToAndroidSettings(intent);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void addAccountToAndroidSettings(Intent intent){
        // The account name is the result's email extra, and the type is the value onViewCreated
        // put in the host intent. The account is added with no password or user data. Nothing
        // happens if either bundle is missing.
        Bundle bundle = getActivity().getIntent().getExtras();
        if(bundle != null && intent != null) {
            Account account = new Account(intent.getStringExtra(ARG_SYNC_ACCOUNT_EMAIL), bundle.getString(ARG_ACCOUNT_TYPE));
            mAccountManager.addAccountExplicitly(account,null,null);
        }
    }

    //
    // ----------------------------------------------------------------------------
    // DialogInterface.OnClickListener
    // ----------------------------------------------------------------------------
    //

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dialogs are matched by reference. A confirmed logout signs out of sync, then removes the
        // Android account only when exactly one of this app's type exists; with zero or several
        // accounts, none is removed.
        if (dialog == this.logOutAlertView) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                ObdeTraManager.sharedManager().logOutFromSyncAccount();
                Account[] accounts = mAccountManager.getAccountsByType(getResources().getString(R.string.androidSettingsAccountsAppIdentifier));
                if(accounts.length == 1){
                    mAccountManager.removeAccount(accounts[0], null, null);
                }
            }
        }
        else if (dialog == this.accountCreateFailedAlertView) {

            if (which == DialogInterface.BUTTON_POSITIVE) {
                tapEMailUs();
            }
        }
    }

    //
    // ----------------------------------------------------------------------------
    // ClickListener
    // ----------------------------------------------------------------------------
    //

    @Override
    public void onClick(View v) {
        // Views are matched by reference against the fields bound in onViewCreated. A tap on the
        // login label feeds the secret gesture counter.
        if (v == this.btnCreateAccount) {
            this.tapCreateAccount();
        } else if (v == this.btnLogin) {
            this.tapLogIn();
        } else if (v == this.btnLogout) {
            this.tapLogOut();
        } else if (v == this.btnChangePassword) {
            this.tapChangePassword();
        } else if (v == this.btnAdvanced) {
            this.tapAdvancedOptions();
        } else if(v == this.btnSyncReceipts){
            tapSyncReceipts();
        } else if (v == this.activeLoginLabel) {
            this.checkSyncSecretFunctionality();
        } else if (v == subscribeWarningLabel) {
            tapSubscribeWarningLabel();
        }
    }

    //
    // ----------------------------------------------------------------------------
    // MainScreenFragment
    // ----------------------------------------------------------------------------
    //


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(com.brivivik.androidphone_free.R.layout.layout_syncbits_settings_activity, container, false);
    }

    @Override
    public void onDestroy() {
        // Undoes the three registrations made in onViewCreated so the manager stops notifying a
        // destroyed fragment.
        ObdeTraManager.removeObserver(this);

        super.onDestroy();
    }

    //
    // ----------------------------------------------------------------------------
    // Lifecycle
    // ----------------------------------------------------------------------------
    //

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the manager's state each time the screen returns, for example after login
        // or subscribing. The warning stays hidden while a premium or standard subscription is
        // active.
        this.showLogoutView(ObdeTraManager.sharedManager().isSyncEnabled());
        if (BillingManager.sharedInstance().isPremiumActive() || BillingManager.sharedInstance().isStandardActive()) {
            subscribeWarningLabel.setVisibility(View.GONE);
        } else {
            subscribeWarningLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Every view field used by the handlers is assigned here, so no handler can run before
        // this method.
        super.onViewCreated(view, savedInstanceState);

        View viewRoot= view;

        View btnBack = viewRoot.findViewById(com.brivivik.androidphone_free.R.id.btnBack);
        btnBack.setOnClickListener(v -> goBack(this, v));

        this.mAccountManager = AccountManager.get(this.getContext());

        this.createLoginFrameView = viewRoot.findViewById(com.brivivik.androidphone_free.R.id.createLoginFrameView);

        this.btnCreateAccount = (ButtonWithPressedStateShadow)viewRoot.findViewById(com.brivivik.androidphone_free.R.id.btnCreateAccount);
        this.btnCreateAccount.setOnClickListener(this);

        this.btnLogin = (ButtonWithPressedStateShadow)viewRoot.findViewById(com.brivivik.androidphone_free.R.id.btnLogin);
        this.btnLogin.setOnClickListener(this);

        this.logoutFrameView = (RelativeLayout)viewRoot.findViewById(com.brivivik.androidphone_free.R.id.logoutFrameView);

        this.activeLoginLabel = (TextView)viewRoot.findViewById(com.brivivik.androidphone_free.R.id.activeLoginLabel);
        this.activeLoginLabel.setOnClickListener(this);

        subscribeWarningLabel = viewRoot.findViewById(com.brivivik.androidphone_free.R.id.subscribeWarningLabel);
        subscribeWarningLabel.setOnClickListener(this);


        this.btnLogout = (ButtonWithPressedStateShadow)viewRoot.findViewById(com.brivivik.androidphone_free.R.id.btnLogout);
        this.btnLogout.setOnClickListener(this);

        this.btnChangePassword = (ButtonWithPressedStateShadow)viewRoot.findViewById(com.brivivik.androidphone_free.R.id.btnChangePassword);
        this.btnChangePassword.setOnClickListener(this);

        this.containerBackgroundSync = (LinearLayout) viewRoot.findViewById(com.brivivik.androidphone_free.R.id.containerBackgroundSync);
        this.switchBackgroundSync = (CheckBoxButton) viewRoot.findViewById(com.brivivik.androidphone_free.R.id.switchBackgroundSync);
        this.containerSyncWiFiOnly= (RelativeLayout) viewRoot.findViewById(com.brivivik.androidphone_free.R.id.containerSyncWiFiOnly);
        this.switchBackgroundSyncWiFiOnly = (CheckBoxButton) viewRoot.findViewById(com.brivivik.androidphone_free.R.id.switchBackgroundSyncWiFiOnly);

        // Kept hidden until onResume lets showLogoutView pick the panel.
        this.logoutFrameView.setVisibility(View.GONE);
        this.containerBackgroundSync.setVisibility(View.GONE);

        this.lblMessage = (TextView)viewRoot.findViewById(com.brivivik.androidphone_free.R.id.lblMessage);

        this.btnAdvanced = (ButtonWithPressedStateShadow)viewRoot.findViewById(com.brivivik.androidphone_free.R.id.btnAdvanced);
        this.btnAdvanced.setOnClickListener(this);
        this.btnAdvanced.setVisibility(View.GONE);

        this.btnSyncReceipts= (ButtonWithPressedStateShadow)viewRoot.findViewById(com.brivivik.androidphone_free.R.id.btnSyncReceipts);
        this.btnSyncReceipts.setOnClickListener(this);

        this.switchBackgroundSync.setOnCheckedChangeListener(this);
        this.switchBackgroundSyncWiFiOnly.setOnCheckedChangeListener(this);

        // Seeds both switches from stored settings; the Wi-Fi-only row is visible only while
        // background sync is on.
        switchBackgroundSync.setChecked(ObdeTraManager.sharedManager().isBackgroundSyncEnabled());
        containerSyncWiFiOnly.setVisibility(switchBackgroundSync.isChecked() ? View.VISIBLE : View.GONE);
        switchBackgroundSyncWiFiOnly.setChecked(ObdeTraManager.sharedManager().isBackgroundSyncWiFiOnly());

        Typeface muliLight = Typeface.SANS_SERIF;

        this.btnCreateAccount .setTypeface(muliLight);
        this.btnLogin.setTypeface(muliLight);
        this.btnLogout.setTypeface(muliLight);
        this.btnChangePassword.setTypeface(muliLight);
        this.btnAdvanced.setTypeface(muliLight);

        // Stores the account type in the host intent here, so it is present before any
        // request-code-518 result reaches addAccountToAndroidSettings.
        this.getActivity().getIntent().putExtra(SYNCbitsSettingsFragment.ARG_ACCOUNT_TYPE, this.getResources().getString(R.string.androidSettingsAccountsAppIdentifier));

        // The three names that notifDetected handles.
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_STARTED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_DISABLED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_ENDED");
    }
}
