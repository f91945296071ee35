/*
 * Builds the settings hub screen: onCreateView inflates the layout, wires the menu entries to this
 * fragment as click listener, and fills in the subscription status, the avatar and the sync
 * account section. onClick either pushes a settings fragment, starts the import activity with
 * clipboard text, or opens the sync login and sign-up flows. Sync and language events reach
 * notifDetected, are moved to the UI thread and are dispatched by handleNotification, which
 * updates labels, the rotating avatar border and the sync section. Observer registration made in
 * onCreateView is undone in onDestroy, and a sign-up result in onActivityResult arms the one-time
 * success dialog.
 */
package com.obdetra.androidphone.AppSettings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.Categories.CategoriesSettingsFragment;
import com.obdetra.androidphone.AppSettings.Currencies.CurrenciesSettingsFragment;
import com.obdetra.androidphone.AppSettings.Export.ExportAccountsFragment;
import com.obdetra.androidphone.AppSettings.GeneralSettings.GeneralSettingsFragment;
import com.obdetra.androidphone.AppSettings.Import.ImportSettingsViewActivity;
import com.obdetra.androidphone.AppSettings.Import.ImportSettingsViewFragment;
import com.obdetra.androidphone.AppSettings.Payees.PayeesSettingsFragment;
import com.obdetra.androidphone.AppSettings.Tags.TagsSettingsFragment;
import com.obdetra.androidphone.AppSettings.TransactionLayout.CustomFormsTemplatesSettingsFragment;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.UserGravatar;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AppSettingsCategoriesFragment extends MainScreenFragment
        implements View.OnClickListener, NotificationObserver
{

    /**
     * Number of taps on lblSync or lblAccountLogin, counted within the 10-second window opened by
     * the first tap, that reveals btnSyncbitsCleanSync.
     */
    private static final int NEEDED_TAP_COUNT_TO_SHOW_CLEAN_SYNC = 10;

    private ImageView btnSettings;
    private ImageView avatarBorder;
    private ObjectAnimator animSync;
    private RelativeLayout topSheet;

    private TextView btnCategories;
    private TextView btnPayees;
    private TextView btnTags;
    private TextView btnCurrencies;
    private TextView btnCustomForms;
    private TextView btnImport;
    private TextView btnImportFromClipboard;
    private TextView btnExport;
    private TextView btnGeneral;
    private TextView btnAboutUs;
    private TextView btnDatabase;


    private LinearLayout containerSyncbitsAccountInfo;
    private TextView lblAccountName;
    private TextView lblSync;
    private TextView btnSyncbitsCleanSync;
    private TextView btnSYNCBitsSettings;

    private LinearLayout containerSyncbitsAccountLogin;
    private TextView lblAccountLogin;
    private TextView btnSYNCBitsLogIn;
    private TextView btnSYNCBitsSignUp;
    private TextView btnSubscriptionSettings;
    private TextView lblSubscriptionStatus;

    /**
     * Set when a sign-up result arrives in onActivityResult and cleared by showSignUpSuccessAlert,
     * so the completion dialog shows at most once per sign-up.
     */
    private boolean signUpProcess;
    private boolean shouldShowCleanSync = false;
    /**
     * Counts taps toward the clean-sync threshold; tapActivateCleanSync keeps it between 0 and
     * NEEDED_TAP_COUNT_TO_SHOW_CLEAN_SYNC, and onCreateView and the 10-second timer reset it to 0.
     */
    private int tapToActivateCleanSyncCount = 0;

    /**
     * Registers the sync e-mail from the result intent as a device account of this app's account
     * type; a null intent returns before anything is created.
     */
    private void addAccountToAndroidSettings(Intent data) {

        if (data == null)
            return;

        String syncLogin = data.getStringExtra("ARG_SYNC_ACCOUNT_EMAIL");
        String accountType = getResources().getString(R.string.androidSettingsAccountsAppIdentifier);

        Account account = new Account(syncLogin, accountType);
        AccountManager am = AccountManager.get(getContext());
        // The account is added with a null password and null extras, so only the name and type are
        // stored.
        am.addAccountExplicitly(account, null, null);
    }

    /**
     * Subscribes to the events handled in handleNotification; a name with no matching branch
     * there, such as MWM_EVENT_IMPORT_FINISHED, causes no change on this screen.
     */
    private void addNotifications() {
        ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_FINISHED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENT_LANGUAGE_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ONLINE_ACCOUNT_SYNC_STARTED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ONLINE_ACCOUNT_SYNC_ENDED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_STARTED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_DISABLED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_ENDED");
    }

    /**
     * Held as a Runnable so the language-change notification can rerun the label setup against the
     * current views.
     */
    private Runnable localizeTexts = new Runnable() {
        @Override
        public void run() {
            // Returns early when the fragment has no view, since the labels below would belong to
            // a layout no longer shown.
            View view = getView();
            if (view == null) {
                return;
            }

            TextView lblTitle = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.lblTitle);
            lblTitle.setText(R.string.LBL_SETTINGS);

            btnCategories.setText(com.brivivik.androidphone_free.R.string.SETTINGS_TITLE_CATEGORIES);
            btnPayees.setText(R.string.SETTINGS_TITLE_PAYEES);
            btnCurrencies.setText(R.string.SETTINGS_TITLE_CURRENCIES);
            btnImport.setText(R.string.BTN_IMPORT);
            btnImportFromClipboard.setText(R.string.IMPORT_FROM_CLIPBOARD);
            btnExport.setText(R.string.MENU_ITEM_EXPORT);
            btnGeneral.setText(R.string.SETTINGS_TITLE_GENERAL);
            btnAboutUs.setText(R.string.SETTINGS_TITLE_ABOUT_HELP);
            btnDatabase.setText(R.string.DATABASE);
            btnCustomForms.setText(R.string.SETTINGS_TITLE_CUSTOM_FORMS);
        }
    };

    private void initAnimSync() {
        // Rotates avatarBorder from 45 to 360 degrees, one 315-degree sweep every 3000 ms,
        // repeated until resetAvatarBorder cancels it.
        animSync = ObjectAnimator.ofFloat(avatarBorder, "rotation", 45, 360);
        animSync.setRepeatCount(ValueAnimator.INFINITE);
        animSync.setDuration(3000);
    }

    /**
     * Dispatches an event name to its UI update; notifDetected calls it on the UI thread and
     * passes the notification sender as object.
     */
    public static void handleNotification(AppSettingsCategoriesFragment fragment, String name, Object object) {
        if (name.equals("MWM_EVENT_CURRENT_LANGUAGE_CHANGED")) {
            fragment.localizeTexts.run();
        } else if (name.equals("MWM_EVENT_ONLINE_ACCOUNT_SYNC_STARTED")) {
            fragment.startAvatarAnimOnSyncUpdateStarted(object);
        } else if (name.equals("MWM_EVENT_ONLINE_ACCOUNT_SYNC_ENDED")) {
            fragment.stopAvatarAnimOnSyncUpdateEnded();
            fragment.updateLastSyncDate();
        } else if (name.equals("MWM_EVENT_SYNC_UPDATE_STARTED")) {
            fragment.onSyncUpdateStarted(object);
            fragment.updateSyncbitsSection();
        } else if (name.equals("MWM_EVENT_SYNC_DISABLED")) {
            fragment.updateSyncbitsSection();
        } else if (name.equals("MWM_EVENT_SYNC_UPDATE_ENDED")) {
            // The alert is requested when the sender is a Number whose intValue is 1, for example
            // Integer 1 or Long 1L; a Double 1.9 also matches because intValue truncates it to 1.
            if (object != null && (object instanceof Number) && (((Number) object).intValue() == 1)) {
                fragment.showSignUpSuccessAlert();
            }
            fragment.updateSyncbitsSection();
        }
    }

    private void onSyncUpdateStarted(Object object) {
    }

    /**
     * Shows a locally built avatar bitmap right away, then refreshes it from the Gravatar service
     * if the stored image is outdated.
     */
    private void setupGravatar() {
        UserGravatar gr = new UserGravatar();

        // The two drawables are passed to avatarImage as the images it can fall back on when
        // building the bitmap.
        Bitmap bitmap = gr.avatarImage(getContext(),
                com.brivivik.androidphone_free.R.drawable.icon_large_transparent,
                com.brivivik.androidphone_free.R.drawable.avatar_anonymous);

        btnSettings.setImageBitmap(bitmap);
        btnSettings.setBackgroundResource(com.brivivik.androidphone_free.R.drawable.avatar_round_outline);

        // The asynchronous load replaces the bitmap only when it returns a non-null icon, so a
        // failed download keeps the image already set.
        if (gr.isAvatarImageOutdated()) {
            gr.loadGravatarIcon(icon -> {
                if (icon != null) {
                    btnSettings.setImageBitmap(icon);
                }
            });
        }

        // Tapping the avatar is routed through a separate listener object rather than onClick.
        btnSettings.setOnClickListener(new AppSettingsCategoriesFragmentGravatarClickListener(this));
    }

    /**
     * Static entry used by the avatar click listener; the clicked view is ignored and the sync
     * settings screen opens.
     */
    static void onGravatarClicked(AppSettingsCategoriesFragment fragment, View v) {
            fragment.showSyncbitsSettings();
    }

    private void showCleanSync() {
        btnSyncbitsCleanSync.setVisibility(View.VISIBLE);
    }

    /**
     * The sender object is not used; the work is posted to avatarBorder so it runs on that view's
     * UI thread.
     */
    private void startAvatarAnimOnSyncUpdateStarted(Object object) {
        // The animator is created lazily on the first sync start and reused for later syncs, so
        // repeated starts do not stack animators.
        avatarBorder.post(() -> {
            if (animSync == null) {
                initAnimSync();
            }

            avatarBorder.setBackgroundResource(com.brivivik.androidphone_free.R.drawable.avatar_border_sync);
            animSync.start();
        });
    }

    /**
     * Posts the stop work to avatarBorder's queue, keeping it ordered after any pending start
     * posted by startAvatarAnimOnSyncUpdateStarted.
     */
    private void stopAvatarAnimOnSyncUpdateEnded() {
        avatarBorder.post(new AppSettingsCategoriesFragmentStopAvatarAnimRunnable(this));
    }

    /**
     * Static helper that stops the rotation and restores the idle border for the given fragment.
     */
    static void stopAvatarAnim(AppSettingsCategoriesFragment fragment) {
        fragment.resetAvatarBorder();
    }

    /**
     * The null check covers a sync end arriving before any sync start created the animator.
     */
    private void resetAvatarBorder() {
        if (animSync != null) {
            animSync.cancel();
        }
        avatarBorder.setBackgroundResource(com.brivivik.androidphone_free.R.drawable.avatar_border);
    }

    /**
     * Hidden gesture: ten taps within ten seconds of the first one reveal the clean-sync button
     * and disable both tap targets.
     */
    private void tapActivateCleanSync() {

        // The reset timer is scheduled only on the first tap of a series, when the counter is
        // still 0.
        if (tapToActivateCleanSyncCount == 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {

                // lblSync is checked because the timer fires on the main looper 10 seconds later,
                // possibly after the fragment's view was torn down.
                if (lblSync == null) {
                    return;
                }

                tapToActivateCleanSyncCount = 0;
                lblSync.setEnabled(true);
                lblAccountLogin.setEnabled(true);

            }, TimeUnit.SECONDS.toMillis(10));
        }

        // Caps the counter: from 0 through 9 it increments, so it stops at 10 and further taps
        // within the window change nothing.
        if (tapToActivateCleanSyncCount <= (NEEDED_TAP_COUNT_TO_SHOW_CLEAN_SYNC - 1))
            tapToActivateCleanSyncCount++;

        // Example: the tenth tap raises the counter from 9 to 10, disables both labels so more
        // taps are not delivered, and shows btnSyncbitsCleanSync until the timer re-enables them.
        if (tapToActivateCleanSyncCount == NEEDED_TAP_COUNT_TO_SHOW_CLEAN_SYNC) {
            shouldShowCleanSync = true;
            lblSync.setEnabled(false);
            lblAccountLogin.setEnabled(false);
            showCleanSync();
        }
    }

    /**
     * Opens an e-mail composer addressed to the support address from ObdeTraManager, with a
     * localized subject.
     */
    private void tapEmailUs() {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ObdeTraManager.sharedManager().supportEmailAddress()});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.HELLO_SILVERWIZ));

        // set the type to 'email'
        emailIntent.setType("message/rfc822");

        // A chooser lets the user pick among apps that handle the message/rfc822 type.
        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.BTN_SHARE_WITH)));
    }

    /**
     * Shows the stored last sync time in lblSync; returns when the fragment is detached, since the
     * preferences come from the activity.
     */
    private void updateLastSyncDate() {

        if (getActivity() == null) {
            return;
        }

        SharedPreferences prefs = getActivity().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        // When LAST_UPDATE_DATE has never been written, the default is the current time, so
        // lblSync shows now instead of failing.
        Date lastSync = new Date(prefs.getLong("LAST_UPDATE_DATE", new Date().getTime()));
        lblSync.setText(DateHelper.stringValue(lastSync));
    }

    /**
     * Asks BillingManager for active subscriptions and applies the answer to lblSubscriptionStatus
     * through the callback.
     */
    private void updateSubscriptionStatus() {
        BillingManager.sharedInstance().
                checkActiveSubscriptions((hasStandardSubscription, hasPremiumSubscription) ->
                        applySubscriptionStatus(this, hasStandardSubscription, hasPremiumSubscription));
    }

    /**
     * Premium wins over standard: both true gives LBL_PREMIUM, only standard gives LBL_STANDARD,
     * neither gives LBL_INACTIVE.
     */
    public static void applySubscriptionStatus(AppSettingsCategoriesFragment fragment, boolean hasStandardSubscription, boolean hasPremiumSubscription) {
        if (hasPremiumSubscription) {
            fragment.lblSubscriptionStatus.setText(R.string.LBL_PREMIUM);
        } else if (hasStandardSubscription) {
            fragment.lblSubscriptionStatus.setText(R.string.LBL_STANDARD);
        } else {
            fragment.lblSubscriptionStatus.setText(R.string.LBL_INACTIVE);
        }
    }

    /**
     * Toggles between the account info block and the login block according to whether sync is
     * enabled, so exactly one of them is visible.
     */
    private void updateSyncbitsSection() {
        boolean isConfigured = ObdeTraManager.sharedManager().isSyncEnabled();

        if (isConfigured) {
            containerSyncbitsAccountInfo.setVisibility(View.VISIBLE);
            containerSyncbitsAccountLogin.setVisibility(View.GONE);

            // The account name and last sync date are read only in the enabled branch, where a
            // sync login is expected to exist.
            String login = ObdeTraManager.sharedManager().getUser().getSyncLogin();
            lblAccountName.setText(login);
            updateLastSyncDate();

        } else {
            containerSyncbitsAccountInfo.setVisibility(View.GONE);
            containerSyncbitsAccountLogin.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Observer callback; it is ignored when the fragment is detached, because the UI work needs
     * the activity.
     */
    @Override
    public void notifDetected(String name, Object sender, Object userInfo) {

        if (getActivity() == null) {
            return;
        }

        Log.d("AppSettings", "Notif detected: " + name);

        // Moves handling onto the UI thread, since the code touching views and animators must not
        // run on the notifying thread.
        getActivity().runOnUiThread(() -> {
            handleNotification(this, name, sender);
        });
    }



    /**
     * Handles the sign-up screen result: on success with data it marks a sign-up in progress and
     * opens login with the returned credentials.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 517 is handled here; other results pass through to the superclass call
        // above.
        if (requestCode == 517) {

            // The newsletter flag defaults to true when the extra is absent.
            if (resultCode == Activity.RESULT_OK && data != null) {
                signUpProcess = true;
                showLogin(data.getStringExtra("ARG_SYNC_ACCOUNT_EMAIL"),
                        data.getStringExtra("ARG_SYNC_ACCOUNT_PASSWORD"),
                        data.getBooleanExtra("ARG_SYNC_JOIN_NEWSLETTER", true));
            }
        }
    }

    /**
     * Routes taps by comparing the clicked view against the bound fields by identity.
     */
    @Override
    @SuppressLint("NewApi")
    public void onClick(View v) {

        // Sync settings returns right away, before the Intent is built and before the tap counter
        // is touched.
        if (v == btnSYNCBitsSettings) {

            showSyncbitsSettings();

            return;
        }

        // Taps on these labels feed the clean-sync counter; neither label matches a branch below,
        // so nothing else happens for them.
        if (v == lblSync || v == lblAccountLogin) {
            tapActivateCleanSync();
        }

        // This intent is filled in only by the clipboard import branch.
        Intent intent = new Intent();

        if (v == btnCategories) {
            ((ObdeTraActivity) getActivity()).pushFragment(new CategoriesSettingsFragment(), true);
        } else if (v == btnPayees) {
            ((ObdeTraActivity) getActivity()).pushFragment(new PayeesSettingsFragment(), true);
        } else if (v == btnTags) {
            ((ObdeTraActivity) getActivity()).pushFragment(new TagsSettingsFragment(), true);
        } else if (v == btnCurrencies) {
            ((ObdeTraActivity) getActivity()).pushFragment(new CurrenciesSettingsFragment(), true);
        } else if (v == btnSubscriptionSettings) {
            ((ObdeTraActivity) getActivity()).pushFragment(new SubscriptionsSettingsFragment(), true);
        } else if (v == btnImport) {
            ((ObdeTraActivity) getActivity()).pushFragment(new ImportSettingsViewFragment(), true);
        } else if (v == btnImportFromClipboard) {
            // Clipboard text is read with the legacy android.text manager before Honeycomb and
            // with android.content.ClipboardManager from Honeycomb on.
            ClipboardManager txtClipboard = null;
            android.content.ClipboardManager clipboard = null;
            String importText = null;

            // In both branches an empty clipboard shows an error alert and returns, so the import
            // activity never starts without text.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                txtClipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                if (txtClipboard.hasText()) {
                    importText = (String) txtClipboard.getText();
                } else {

                    new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                            .setMessage(R.string.MSG_ERROR_IMPORT_FROM_CLIPBOARD)
                            .setNegativeButton(R.string.BTN_DISMISS, null)
                            .show();


                    return;
                }
            } else {
                clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard.hasPrimaryClip()) {
                    importText = clipboard.getText().toString();
                } else {

                    new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                            .setMessage(R.string.MSG_ERROR_IMPORT_FROM_CLIPBOARD)
                            .setNegativeButton(R.string.BTN_DISMISS, null)
                            .show();

                    return;
                }
            }
            // The clipboard text goes to ImportSettingsViewActivity under the CLIPBOARD_TEXT extra
            // and is started through startFragment.
            intent.setClass(this.getContext(), ImportSettingsViewActivity.class);
            intent.putExtra("CLIPBOARD_TEXT", importText);
            startFragment(intent);
        } else if (v == btnExport) {
            ((ObdeTraActivity) getActivity()).pushFragment(new ExportAccountsFragment(), true);
        } else if (v == btnGeneral) {
            ((ObdeTraActivity) getActivity()).pushFragment(new GeneralSettingsFragment(), true);
        } else if (v == btnAboutUs) {
            ((ObdeTraActivity) getActivity()).pushFragment(new AboutUsSettingsFragment(), true);
        } else if (v == btnDatabase) {
            ((ObdeTraActivity) getActivity()).pushFragment(new SettingsDatabaseFragment(), true);
        } else if (v == btnSYNCBitsLogIn) {

            // Login and sign-up both check internet availability first and show an alert instead
            // of proceeding when it is missing.
            if (!ObdeTraManager.sharedManager().isInternetAvailableWithMaxTimeout()) {

                new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                        .setMessage(R.string.ALERT_NEED_INTERNET_FOR_THIS_FEATURE)
                        .setNegativeButton(R.string.BTN_CANCEL, null)
                        .show();
            } else {
                showLogin(null, null, true);
            }

        } else if (v == btnSyncbitsCleanSync) {
            // The clean-sync button opens login through the four-argument showLogin with the extra
            // flag set to true.
            showLogin(null, null, true, true);
        } else if (v == btnSYNCBitsSignUp) {
            if (!ObdeTraManager.sharedManager().isInternetAvailableWithMaxTimeout()) {

                new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                        .setMessage(R.string.ALERT_NEED_INTERNET_FOR_THIS_FEATURE)
                        .setNegativeButton(R.string.BTN_CANCEL, null)
                        .show();
            } else {

                // When duplicatedUsers returns a non-null value, sign-up is refused and the alert
                // offers to contact support by e-mail.
                if (ObdeTraManager.sharedManager().duplicatedUsers() != null) {
                    // user has duplicated database, display alert telling user
                    new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                            .setMessage(R.string.ALERT_CANNOT_CREATE_SYNC_ACCOUNT_WRONG_DB)
                            .setNegativeButton(R.string.BTN_CANCEL, null)
                            .setPositiveButton(R.string.BTN_CONTACT_US,
                                    (dialogInterface, i) -> onContactUsConfirmed(this, dialogInterface, i))
                            .show();

                } else {
                    showSignup();
                }
            }
        } else if (v == btnCustomForms) {
            ((ObdeTraActivity) getActivity()).pushFragment(new CustomFormsTemplatesSettingsFragment(), true);
        }
    }

    /**
     * Static target of the contact-us dialog button; the dialog and button index are ignored and
     * the support e-mail is composed.
     */
    public static void onContactUsConfirmed(AppSettingsCategoriesFragment fragment, DialogInterface dialogInterface, int i) {
        fragment.tapEmailUs();
    }

    /**
     * Builds the view, binds the menu entries to onClick, requests subscription status, sets up
     * the avatar, fills in the sync section, resets the tap state and registers for notifications.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle data) {

        super.onCreate(data);

        AppDelegate.getAnalyticsTracker().setScreenName("Settings Section");

        View view = inflater.inflate(com.brivivik.androidphone_free.R.layout.layout_app_settings_categories_activity, container, false);

        TextView lblTitle = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.lblTitle);
        lblTitle.setText(R.string.LBL_SETTINGS);

        btnSettings = (ImageView) view.findViewById(com.brivivik.androidphone_free.R.id.btnSettings);
        avatarBorder = (ImageView) view.findViewById(com.brivivik.androidphone_free.R.id.avatarBorder);
        topSheet = (RelativeLayout) view.findViewById(com.brivivik.androidphone_free.R.id.viewTopBar);

        btnCategories = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.btnCategories);
        btnCategories.setOnClickListener(this);
        btnPayees = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.btnPayees);
        btnPayees.setOnClickListener(this);
        btnTags = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.btnTags);
        btnTags.setOnClickListener(this);
        btnCurrencies = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.btnCurrencies);
        btnCurrencies.setOnClickListener(this);
        btnCustomForms = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.btnCustomForms);
        btnCustomForms.setOnClickListener(this);
        btnImport = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.btnImport);
        btnImport.setOnClickListener(this);
        btnImportFromClipboard = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.btnImportFromClipboard);
        btnImportFromClipboard.setOnClickListener(this);
        btnExport = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.btnExport);
        btnExport.setOnClickListener(this);
        btnGeneral = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.btnGeneral);
        btnGeneral.setOnClickListener(this);
        btnAboutUs = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.btnAboutUs);
        btnAboutUs.setOnClickListener(this);
        btnDatabase = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.btnDatabase);
        btnDatabase.setOnClickListener(this);

        containerSyncbitsAccountInfo = (LinearLayout) view.findViewById(com.brivivik.androidphone_free.R.id.containerSyncbitsAccountInfo);
        lblAccountName = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.lblAccountName);
        lblSync = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.lblSync);
        lblSync.setOnClickListener(this);
        btnSyncbitsCleanSync = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.btnSyncbitsCleanSync);
        btnSyncbitsCleanSync.setOnClickListener(this);
        btnSYNCBitsSettings = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.btnSYNCBitsSettings);
        btnSYNCBitsSettings.setOnClickListener(this);

        containerSyncbitsAccountLogin = (LinearLayout) view.findViewById(com.brivivik.androidphone_free.R.id.containerSyncbitsAccountLogin);
        lblAccountLogin = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.lblAccountLogin);
        lblAccountLogin.setOnClickListener(this);
        btnSYNCBitsLogIn = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.btnSYNCBitsLogIn);
        btnSYNCBitsLogIn.setOnClickListener(this);
        btnSYNCBitsSignUp = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.btnSYNCBitsSignUp);
        btnSYNCBitsSignUp.setOnClickListener(this);

        lblSubscriptionStatus = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.lblSubscriptionStatus);
        btnSubscriptionSettings = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.btnSubscriptionSettings);
        btnSubscriptionSettings.setOnClickListener(this);
        // The status label is filled asynchronously by the BillingManager callback, so it may
        // update after the view is returned.
        updateSubscriptionStatus();

        setupGravatar();

        // The sync section must be filled after all its views are bound above, since
        // updateSyncbitsSection touches both containers and lblSync.
        updateSyncbitsSection();
        // Each new view starts with the clean-sync gesture unarmed and the tap counter at 0.
        shouldShowCleanSync = false;
        tapToActivateCleanSyncCount = 0;

        Log.d("AppSettings", "Subscribe to notifications");
        // Registration happens here after the views exist, because handlers reached from these
        // notifications write to those views.
        addNotifications();

        return view;
    }

    /**
     * Removes this fragment from every ObdeTraManager notification it subscribed to, so no events
     * arrive after it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("AppSettings", "Unsubscribe from notifications");
        ObdeTraManager.removeObserver(this);
    }

    /**
     * Runs on the sign-up-finished event; it does nothing unless onActivityResult set
     * signUpProcess.
     */
    @Override
    protected void showSignUpSuccessAlert() {
        if (signUpProcess) {
            // The dialog appears 2000 ms later, and the flag is cleared right away so a second
            // event does not show another one.
            new Handler().postDelayed(() -> showSignUpCompleteDialog(this), 2000);
            signUpProcess = false;
        }
    }

    /**
     * Refreshes the sync section and subscription label on each resume, picking up changes made on
     * screens pushed from here.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateSyncbitsSection();
        updateSubscriptionStatus();
    }

    /**
     * Shows the sign-up complete dialog built from a custom layout, whose continue button
     * dismisses it.
     */
    public static void showSignUpCompleteDialog(AppSettingsCategoriesFragment fragment) {

        LayoutInflater layoutInflater
                = LayoutInflater.from(fragment.getContext());
        View dialogView = layoutInflater.inflate(com.brivivik.androidphone_free.R.layout.dialog_signup_complete, null);

        TextView btnContinue = (TextView) dialogView.findViewById(com.brivivik.androidphone_free.R.id.btnContinue);

        // The dialog is shown before the listener is attached, so the lambda below can refer to
        // the created dialog instance.
        AlertDialog dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(fragment.getContext())
                .setView(dialogView)
                .setCancelable(true)
                .show();

        btnContinue.setOnClickListener(v -> {
            dismissDialog(dialog , v);
        });
    }

    /**
     * Static helper used by the continue button; the clicked view is ignored.
     */
    static void dismissDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

}
