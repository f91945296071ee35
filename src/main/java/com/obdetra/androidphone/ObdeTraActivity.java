/*
 * Runs the main screen: a bottom navigation bar with five tabs, each keeping its own back stack of
 * fragments in mStacks, where the top of the selected tab's stack is the fragment shown in the
 * single content container. Tab taps go from the navigation listener through trySwitchTab to
 * tapSelectFragment and pushFragment, and back presses pop the current tab's stack. The activity
 * observes many notification names from ObdeTraManager; notifDetected moves each one onto the UI
 * thread and dispatches it by name to handlers that show dialogs, update tab badges or reset the
 * stacks. onCreate fixes the order of startup: layout and network policy, a background task for
 * database and billing setup, tab and badge setup, observer registration, launcher shortcuts and
 * finally the stored crash log prompt.
 */
package com.obdetra.androidphone;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.TaskStackBuilder;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.PinkiePie;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.obdetra.androidphone.AppSettings.AppSettingsCategoriesFragment;
import com.obdetra.androidphone.AppSettings.Import.ImportSettingsViewActivity;
import com.obdetra.androidphone.AppSettings.SubscriptionsSettingsFragment;
import com.obdetra.androidphone.AppSettings.Sync.InitialSyncProgressViewActivity;
import com.obdetra.androidphone.AppSettings.Sync.SYNCbitsSettingsFragment;
import com.obdetra.androidphone.AppSettings.Sync.SignIn.SyncLoginToAccountFragment;
import com.obdetra.androidphone.AppSettings.Sync.SignUp.SyncCreateAccountSettingsViewFragment;
import com.obdetra.androidphone.AppSettings.Sync.SyncReceipts.InitialSyncReceiptsProgressViewActivity;
import com.obdetra.androidphone.BackgroundSync.BackgroundSyncJob;
import com.obdetra.androidphone.ContentArea.OnSidePanelListener;
import com.obdetra.androidphone.ContentArea.Reports.ReportsContentViewFragment;
import com.obdetra.androidphone.ContentArea.Scheduled.ScheduledTransactionsFragment;
import com.obdetra.androidphone.CreateEdit.Accounts.AccountsMainPageFragment;
import com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts.OnlineBankConnectActivity;
import com.obdetra.androidphone.CreateEdit.Budgets.BudgetsMainPageFragment;
import com.obdetra.androidphone.CreateEdit.Transactions.General.TransactionVCActivity;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.analytics.HitBuilders;
import com.obdetra.androidphone.services.APNSchedTransAlarmReceiver;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Billing.MWBilling;
import com.obdetra.libmoneywiz.Billing.PurchaseProductDetails;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankServicesFactory;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia.GalleTiaBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia.GalleTiaPartnerBankService;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

/**
 * Implements NotificationObserver so it can be registered with ObdeTraManager.addObserver; every
 * callback reaches notifDetected.
 */
public class ObdeTraActivity extends ProtectedActivity implements View.OnClickListener, NotificationObserver, OnSidePanelListener {


    /**
     * States for setAppState; nothing else in this class reads them.
     */
    public enum AppStateEnum {
        AppStateInit,
        AppStateMigration,
        AppStateProtection,
        AppStateNormal
    }

    /**
     * Marks which dialog the shared dialogListener is answering, so a click on some other dialog
     * that used the same listener does not delete anything.
     */
    private static final int TAG_ALERT_DELETE_SCHEDULED  = 536898;
    /**
     * SharedPreferences key in "MW_PREFFS" that holds the last selected tab index; initTabs reads
     * it and saveMode writes it on each tab change.
     */
    private final static String kAppModeSettingsKey = "AppModeSettingsKey-MW3";

    /**
     * Fragment currently placed in realtabcontent; every push, pop and tab reset assigns it, and
     * onActivityResult forwards results to it.
     */
    private MainScreenFragment selectedFragment;

    /**
     * Set just before the delete-or-keep dialog is shown and read by DialogListener when the user
     * confirms; it is not cleared afterwards.
     */
    private ScheduledTransactionHandler scheduledTransactionToDelete;
    private DialogListener dialogListener = new DialogListener();
    /**
     * Holds TAG_ALERT_DELETE_SCHEDULED once the scheduled-delete dialog has been shown; it is
     * never reset, so it keeps that value for later clicks.
     */
    private int alertDialogDialogTag;
    private IabHelper iabHelper;

    /**
     * Tab indices are used both as keys of mStacks and as positions passed to
     * BottomNavigationViewController.setSelectedItem, so the two must stay in the same order.
     */
    public static final int TAB_ACCOUNTS = 0;
    public static final int TAB_BUDGETS = 1;
    public static final int TAB_SCHEDULED = 2;
    public static final int TAB_REPORTS = 3;
    public static final int TAB_SETTINGS = 4;

    /**
     * One stack per tab: element 0 is the tab's root fragment and the last element is what the tab
     * shows. initTabs must fill it before any tab method runs, because those methods call
     * mStacks.get without a null check.
     */
    private HashMap<Integer, Stack<Fragment>> mStacks = new HashMap<>();

    private ObjectAnimator animSync;
    /**
     * Static, so the value is shared by every instance; while it is true, the scheduled-completion
     * and negative-balance dialogs are suppressed.
     */
    public static boolean isSyncUpdate = false;
    private static boolean isSyncInProgress = false;
    /**
     * -1 means "not loaded yet"; initTabs then reads the saved tab, and tapSelectFragment treats a
     * remaining -1 as the accounts tab.
     */
    private int selectedSideOption = -1;

    private AppStateEnum appState;

    /**
     * Reads the index from the navigation controller, not from selectedSideOption, so the public
     * pushFragment and the stack pop methods act on whichever tab the bar shows.
     */
    public int getSelectedTabIndex() {
        return BottomNavigationViewController.getInstance(this).getSelectedTabIndex();
    }
    /**
     * Changes nothing when the current state is null or equal to the new one; otherwise stores the
     * new state, as both switch branches do nothing.
     */
    public void setAppState(AppStateEnum appState) {
        if (this.appState == null) return;
        if (this.appState == appState) return;

        switch (this.appState) {
            case AppStateInit:
                break;
            default:
                break;
        }

        this.appState = appState;
    }

    /**
     * One instance serves the scheduled-delete dialog: only the positive button, and only while
     * the tag is TAG_ALERT_DELETE_SCHEDULED, deletes the stored handler; "Keep" just closes the
     * dialog.
     */
    private class DialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (alertDialogDialogTag == TAG_ALERT_DELETE_SCHEDULED) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ObdeTraManager.sharedManager().deleteScheduledTransactionHandler(scheduledTransactionToDelete);
                }
            }
        }
    }

    /**
     * Replaces all five stacks with empty ones, then selects the saved tab (0 when none was
     * saved). Since every stack is empty, tapSelectFragment always builds a fresh root here; for
     * example a saved value of 3 selects the reports item and pushes a new
     * ReportsContentViewFragment onto stack 3.
     */
    private void initTabs() {
        mStacks.put(ObdeTraActivity.TAB_ACCOUNTS, new Stack<>());
        mStacks.put(ObdeTraActivity.TAB_BUDGETS, new Stack<>());
        mStacks.put(ObdeTraActivity.TAB_SCHEDULED, new Stack<>());
        mStacks.put(ObdeTraActivity.TAB_REPORTS, new Stack<>());
        mStacks.put(ObdeTraActivity.TAB_SETTINGS, new Stack<>());

        // Only loads from preferences when no tab was chosen earlier in this instance, so a second
        // initTabs call keeps the tab already selected.
        if (selectedSideOption == -1) {
            SharedPreferences preferences = getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
            selectedSideOption = preferences.getInt(kAppModeSettingsKey, 0);
        }

        BottomNavigationViewController viewController = BottomNavigationViewController.getInstance(this);
        viewController.setSelectedItem(selectedSideOption);
        tapSelectFragment(selectedSideOption, new Bundle(), true);
    }


    /**
     * Static so the background setup task can call it with the activity as context. When the
     * caller passes false, the user's accounts are scanned and any online account turns the flag
     * on.
     */
    public static void checkOnlineBankingAndSubscriptions(boolean onlineBankingUse, Context ctx) {
        if (!onlineBankingUse) {
            for (Account a: ObdeTraManager.sharedManager().getUser().getAccounts()) {
                if (a.isOnlineAccount()) {
                    onlineBankingUse = true;
                    break;
                }
            }
        }
        User user = ObdeTraManager.sharedManager().getUser();
        // The alert needs all four: online banking in use, no sync login or data already synced
        // after startup, internet reachable within the manager's timeout, and no active premium
        // subscription. For example, one online account, no sync login, internet up and no premium
        // shows the alert.
        if (onlineBankingUse && (user.getSyncLogin() == null || user.getSyncLogin().length() == 0 || user.isDataSyncedAfterStartup) &&
                ObdeTraManager.sharedManager().isInternetAvailableWithMaxTimeout() && !BillingManager.sharedInstance().isPremiumActive()){
            new AlertDialog.Builder(ctx).
                    setMessage(R.string.ALERT_ONLINE_BANKING_SUBSCRIPTION_INVALID).
                    setNegativeButton(R.string.BTN_DISMISS, null).
                    show();
        }
    }

    /**
     * Installs a thread policy on the calling thread built only with permitNetwork; onCreate calls
     * it on the main thread before setupActivity, which runs manager work there.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void enableNetworkOnMainThread(){
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * Prompts once per stored crash log: the key "crashLog_332" is removed after either button, so
     * the dialog does not come back on the next launch unless a new log is written.
     */
    private void checkCrashLog() {
        final SharedPreferences sharedPref = this.getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        if (sharedPref.contains("crashLog_332")) {
            DialogInterface.OnClickListener clkListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The email body is the manager's system information string, a newline,
                        // then the stored log text, which is also logged online before the mail
                        // intent is built.
                        String info = String.format(Locale.getDefault(), "%s\n%s", ObdeTraManager.sharedManager().systemInformationString(ObdeTraActivity.this), sharedPref.getString("crashLog_332", ""));
                        Log.logOnlineInfo("mw act", info);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ObdeTraManager.sharedManager().supportEmailAddress()});
                        intent.putExtra(Intent.EXTRA_SUBJECT, "ObdeTra Crash");
                        intent.putExtra(Intent.EXTRA_TEXT, info);
                        intent.setType("message/rfc822");
                        // Asks the package manager whether any activity handles a "message/rfc822"
                        // send; when none does, an error dialog is shown instead of an empty
                        // chooser.
                        List<ResolveInfo> lista = getPackageManager().queryIntentActivities(intent, 0);
                        if (lista != null && lista.size() > 0) {
                            startActivity(Intent.createChooser(intent, getResources().getString(R.string.BTN_SHARE_WITH)));
                        } else {
                            new AlertDialog.Builder(ObdeTraActivity.this)
                                    .setMessage(R.string.MSG_ERROR_NO_APP_FOUND)
                                    .setNegativeButton(R.string.BTN_DISMISS, null)
                                    .show();
                        }
                    }
                    // Runs for both buttons, after the positive branch has read the log; commit
                    // writes it synchronously.
                    sharedPref.edit().remove("crashLog_332").commit();
                }
            };
            new AlertDialog.Builder(this)
                    .setMessage(R.string.MGS_ERROR_APP_CRASHED)
                    .setNegativeButton(R.string.BTN_DISMISS, clkListener)
                    .setPositiveButton(R.string.LBL_EMAIL, clkListener)
                    .show();
        }
    }

    /**
     * Called from onCreate after the network policy change. Builds the tabs, initialises the
     * manager, shows the password screen when needed and sets both badges.
     */
    private void setupActivity() {
        Intent intent = getIntent();
        String action = intent.getAction();
        // A VIEW intent is handed to the import screen with its extras, action and data, and this
        // activity finishes; the rest of this method still runs in the same call.
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            Intent i = new Intent(this, ImportSettingsViewActivity.class);
            i.putExtras(intent);
            i.setAction(action);
            i.setData(intent.getData());
            startActivity(i);
            finish();
        }

        // The layout must be in place before initTabs, because initTabs commits fragment
        // transactions into realtabcontent.
        setContentView(com.brivivik.androidphone_free.R.layout.activity_main);
        initTabs();

        ObdeTraManager.sharedManager().complexInit();

        ObdeTraManager.sharedManager().getUser();
        // Two separate checks: the password screen is shown with false when the user's settings
        // require it, and shown again with true when it is already marked visible.
        boolean needPasswordScreen = checkIfPasswordScreenNeedsEnabled();
        if (needPasswordScreen) {
            showPasswordScreen(false);
        }
        if (passwordScreenVisible) {
            showPasswordScreen(true);
        }
        initAnimSync();
        int budgetCount = 0;
        int scheduledCount = 0;
        // The library context is set by SetupDbAndIabTask on a background thread, which may not
        // have run yet; in that case both badges start at 0 until count-change notifications
        // update them.
        if (com.obdetra.libmoneywiz.AppDelegate.getContext() != null) {
            budgetCount = ObdeTraManager.sharedManager().exceededBudgets().size();
            scheduledCount = ObdeTraManager.sharedManager().scheduledTransactionsWaitingToExecuteTotalCount();
        }
        setBudgetBadge(budgetCount);
        setScheduledBadge(scheduledCount);

    }

    /**
     * Ads are shown only when neither the premium nor the standard subscription is active.
     */
    @Override
    public boolean isAdBannedShouldBeVisible() {
        return !(BillingManager.sharedInstance().isPremiumActive() || BillingManager.sharedInstance().isStandardActive());
    }

    private void stopSettingsButtonWheelRotation() {
    }

    /**
     * userInfoObject carries the new language code and obj the event's user-info map
     * (notifDetected passes them in that order). The code is stored and tab titles refreshed
     * before any dialog logic.
     */
    private void languageChanged(Object userInfoObject, Object obj)
    {
        String newLang = (String) userInfoObject;
        LanguageSwitcherManager.sharedManager().setLanguageInPreferencesByCode(newLang);

        BottomNavigationViewController.getInstance(this).updateTitles();

        // Empty or missing previous and current codes fall back to the auto-detected dialect code,
        // so a switch from automatic to that same language produces no dialog.
        if (obj != null && obj instanceof Map) {
            Map<String, Object> userInfo = (Map<String, Object>)obj;
            String prevLang = (String)userInfo.get("MWM_EVENT_USER_INFO_PREV_LANGUAGE");
            if (prevLang == null || prevLang.equals("")) {
                prevLang = LanguageSwitcherManager.sharedManager().autoDetectedLanguageDialectedCode();
            }
            String curLang = (String)userInfo.get("MWM_EVENT_USER_INFO_CURRENT_LANGUAGE");
            if (curLang == null || curLang.equals("")) {
                curLang = LanguageSwitcherManager.sharedManager().autoDetectedLanguageDialectedCode();
            }
            if (prevLang.equals(curLang)) {
                return;
            }
            // Both texts come from the same string resource, one rendered in the previous language
            // and one in the new one, and both name the new language; for example "en" to "de"
            // gives the English text, a blank line, then the German text.
            String prevText = String. format(LanguageSwitcherManager.LSTRLANG(R.string.LBL_USE_PROGRAM_IN_LANGUAGE_ALERT, prevLang),
                    LanguageSwitcherManager.sharedManager().getCurrentLanguageForceCode(curLang));
            String curText = String. format(LanguageSwitcherManager.LSTRLANG(R.string.LBL_USE_PROGRAM_IN_LANGUAGE_ALERT, curLang),
                    LanguageSwitcherManager.sharedManager().getCurrentLanguageForceCode(curLang));
            if (!prevLang.equals(curLang)) {
                prevText += "\n\n";
                prevText += curText;
                prevText = prevText.trim();
                displayDialogOnTop(1300, prevText, R.string.BTN_DISMISS);
            }

        }

    }
    private void localizeTexts() {
    }

    private void onImportStarted() {
    }

    private void onImportEnded() {
    }

    private void onTransactionDeleted() {
    }

    private void onTransactionsBulkDeleted() {
    }

    /**
     * Only the value 1 triggers anything; the runnable is posted on the handler of the calling
     * thread, which is the UI thread because notifDetected switches to it first.
     */
    private void onSyncUpdateStarted(Object obj) {
        if (obj instanceof Integer) {
            int firstSync = (int) obj;
            if (firstSync == 1) {
                new Handler().postDelayed(new SyncUpdateStartedRunnable(this),500);
            }
        }
    }

    /**
     * Static so a runnable that holds the activity can open the initial sync progress screen.
     */
    static void showInitialSyncProgress(ObdeTraActivity activity) {
                        activity.startActivity(new Intent(activity, InitialSyncProgressViewActivity.class));
    }

    /**
     * Records the end time of a sync update as milliseconds since the epoch under
     * "LAST_UPDATE_DATE"; commit writes it synchronously.
     */
    private void onSyncUpdateEnded(Object obj) {
        SharedPreferences sharedPref = getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("LAST_UPDATE_DATE", (new Date()).getTime());
        editor.commit();
    }

    private void onSyncUpdateProgress(Object obj) {
    }

    private void onSyncUpdateProgressMessage(Object obj) {
    }

    /**
     * Opens the receipts progress screen only for the value 1 and only while its static flag shows
     * no initial receipts sync already running, so a repeated start event does not stack a second
     * screen.
     */
    private void onSyncReceiptsSyncStarted(Object obj) {
        if(obj instanceof Integer){
            int t1 = (int)obj;

            if (t1 == 1 && !InitialSyncReceiptsProgressViewActivity.isInitialSyncInProgress) {
                startActivity(new Intent(ObdeTraActivity.this, InitialSyncReceiptsProgressViewActivity.class));
            }
        }
    }

    /**
     * Expects a list whose first element lists low budgets and whose optional second element lists
     * exceeded ones; a null payload shows nothing.
     */
    private void onBudgetsWarning(Object obj) {
        List<List<Budget>> budgetsWarning = (List<List<Budget>>) obj;
        if (budgetsWarning != null) {
            List<Budget> lowBudgets = budgetsWarning.get(0);
            List<Budget> exceededBudgets = new ArrayList<>();
            // A one-element list leaves exceededBudgets empty, so only the low-budget message is
            // possible.
            if (budgetsWarning.size() > 1) {
                exceededBudgets = budgetsWarning.get(1);
            }

            // Names are appended as "%s,%s" starting from an empty string, so budgets "Food" and
            // "Rent" build ",Food,Rent" before the helper call.
            String lowString = "";
            String exceededString = "";
            String message = null;
            
            if (lowBudgets.size() > 0) {
                for (Budget b : lowBudgets) {
                    lowString = String.format("%s,%s", lowString, b.getName());
                }
                lowString = StringsHelper.characterSetWithCharactersInString(lowString.trim(), ",");
            }
            if (exceededBudgets.size() > 0) {
                for (Budget b : exceededBudgets) {
                    exceededString = String.format("%s,%s", exceededString, b.getName());
                }
                exceededString = StringsHelper.characterSetWithCharactersInString(exceededString.trim(), ",");
            }

            // Picks the combined message when both lists have entries, otherwise the one matching
            // the non-empty list.
            if (lowBudgets.size() > 0 && exceededBudgets.size() > 0) {
                message = String.format(getResources().getString(R.string.ALERT_FOLLOWING_BUDGETS_LOW_A), lowString) + "\n" +
                        String.format(getResources().getString(R.string.ALERT_FOLLOWING_BUDGETS_EXCIDED_A), exceededString);
            } else if (lowBudgets.size() > 0) {
                message = String.format(getResources().getString(R.string.ALERT_FOLLOWING_BUDGETS_LOW_A), lowString);
            } else if (exceededBudgets.size() > 0) {
                message = String.format(getResources().getString(R.string.ALERT_FOLLOWING_BUDGETS_EXCIDED_A), exceededString);
            }
            displayDialogOnTop(1000, message, R.string.BTN_OK);
        }
    }

    /**
     * The observer is removed first, so repeated mismatch events cannot stack dialogs; it is added
     * again only from the positive branch, and after Cancel this activity stays unsubscribed from
     * that event.
     */
    private void onWrongObAccountBalanceAfterFetch(Object obj, Object userObj) {
        ObdeTraManager.removeObserver(this, "MWM_EVENT_OB_ACCOUNT_BALANCE_MISSMATCH_AFTER_FETCH");
        final Account a = (Account)obj;
        // obj must be the Account whose balance mismatched; its name fills the alert text.
        displayDialogOnTop(1000, getResources().getString(R.string.ALERT_OB_WRONG_ACCOUNT_BALANCE_AFTER_REFRESH, a.getName()), R.string.BTN_CANCEL, R.string.LBL_EMAIL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if(id == DialogInterface.BUTTON_POSITIVE){
                    String errorStr = (String)((Map<String, Object>)userObj).get("MWM_EVENT_USER_INFO_WRONG_OB_ACCOUNT_BALANCE_AFTER_FETCH_ERROR_ON");
                    reportOBWrongAccountBalance(a, errorStr);
                    // listen for the mismatch again after five minutes
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ObdeTraManager.addObserver(ObdeTraActivity.this, "MWM_EVENT_OB_ACCOUNT_BALANCE_MISSMATCH_AFTER_FETCH");
                        }
                    }, 5*60*1000);
                }
            }
        });
    }

    /**
     * Walks account, online bank account, online user and bank, reading each only when the
     * previous link exists; any link that is missing leaves its fields empty.
     */
    private void reportOBWrongAccountBalance(Account a, String errorOn) {
        String customerId_Ykey = null;
        String memItemID_YaccountId = null;
        String accountItemId_token = null;
        String contentServiceId = null;
        String serviceId = null;

        OnlineBankAccount onlineBankAccount = a.getOnlineBankAccount();
        if (onlineBankAccount != null) {
            OnlineBankUser onlineBankUser = onlineBankAccount.getOnlineUser();
            if (onlineBankUser != null) {
                OnlineBank onlineBank = onlineBankUser.getOnlineBank();
                if (onlineBank != null) {
                    customerId_Ykey = ObdeTraManager.sharedManager().getOBServiceConsumerId(a.getUser(), onlineBank.getServiceId());
                    serviceId = onlineBank.getServiceId();
                    contentServiceId = onlineBank.getBankId();
                }
                memItemID_YaccountId = onlineBankUser.getUserId();
            }
            accountItemId_token = onlineBankAccount.getAccountId_onlineBank();
        }

        // The default subject and template apply unless the bank's service id equals one of the
        // two service ids checked below.
        String mailSubject = "Yodlee Error";
        String mailStr = "Yodlee customer ID: %s\nYodlee memItemID: %s\nYodlee accountItemID: %s\nContent Service ID: %s\nError on: %s\n";
        if (serviceId != null && serviceId.equals(GalleTiaBankService.serviceId())) {
            mailSubject = "GalleTia Error";
            mailStr = "GalleTia customer ID: %s\nYodlee memItemID: %s\nYodlee accountItemID: %s\nContent Service ID: %s\nError on: %s\n";
        } else if (serviceId != null && serviceId.equals(GalleTiaPartnerBankService.serviceId())) {
            mailSubject = "GalleTiaPartner Error";
            mailStr = "GalleTiaPartner customer ID: %s\nYodlee memItemID: %s\nYodlee accountItemID: %s\nContent Service ID: %s\nError on: %s\n";
        }

        // Every null becomes "" so the five "%s" slots always print something instead of "null".
        if (customerId_Ykey == null) customerId_Ykey = "";
        if (memItemID_YaccountId == null) memItemID_YaccountId = "";
        if (accountItemId_token == null) accountItemId_token = "";
        if (contentServiceId == null) contentServiceId = "";
        if (errorOn == null) errorOn = "";

        // Values fill the template in a fixed order: customer id, user id, account id, bank id,
        // error text; the system information string is appended after them.
        String info = String.format(Locale.getDefault(), mailStr, customerId_Ykey, memItemID_YaccountId, accountItemId_token, contentServiceId, errorOn);
        info +=  ObdeTraManager.sharedManager().systemInformationString(ObdeTraActivity.this);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ObdeTraManager.sharedManager().supportEmailAddress()});
        intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
        intent.putExtra(Intent.EXTRA_TEXT, info);
        intent.setType("message/rfc822");
        List<ResolveInfo> lista = getPackageManager().queryIntentActivities(intent, 0);
        if (lista != null && lista.size() > 0) {
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.BTN_SHARE_WITH)));
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.MSG_ERROR_NO_APP_FOUND)
                    .setNegativeButton(R.string.BTN_DISMISS, null)
                    .show();
        }
    }

    /**
     * The resource text is passed through format with no arguments and trimmed; the "Learn more"
     * button is handled by onBadAppVersionDialogClick through the listener.
     */
    private void onBadAppVersion(Object obj) {
        displayDialogOnTop(1300, String.format(getResources().getString(R.string.ALERT_NEED_APP_UPDATE_FOR_SYNC)).trim(), R.string.BTN_DISMISS, R.string.LBL_LEARN_MORE,
                new BadAppVersionClickListener(this));
    }

    /**
     * Static so the listener can call it with the activity; only the positive button opens the
     * fixed help page in a browser.
     */
    static void onBadAppVersionDialogClick(ObdeTraActivity activity, DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE){
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/articles/sync-downgrade"));
                            activity.startActivity(browserIntent);
                        }
    }


    /**
     * Refreshes the visible fragment's sync-subscription warning whenever user settings change.
     */
    private void onAppSettingsChanged() {
        if (selectedFragment != null) {
            selectedFragment.showOrHideSyncRequireSubscriptionWarningView();
        }
        PinkiePie.DianePie();
    }

    /**
     * obj must be an Integer, where 1 means changed; the lock screen is shown only when the user
     * now has a non-empty protection password.
     */
    private void onProtectionPasswordChanged(Object obj) {
        int t1 = (int) obj;
        boolean changed = t1 == 1;
        if(!changed)return;
        User u = ObdeTraManager.sharedManager().getUser();
        if (u.getProtectionPassword() != null && u.getProtectionPassword().length() > 0) {
            showPasswordScreen(true);
        }
    }
    /**
     * Only the scheduled badge is cleared here; the budget badge keeps its last value.
     */
    private void onAllDataDeleted(Object obj) {
        setScheduledBadge(0);

    }
    /**
     * Recomputes both badges for the newly current user, refreshes the warning view and trims
     * every tab back to its root.
     */
    private void onUserSwitched(Object obj) {
        setBudgetBadge(ObdeTraManager.sharedManager().exceededBudgets().size());
        setScheduledBadge(ObdeTraManager.sharedManager().scheduledTransactionsWaitingToExecuteTotalCount());

        if (selectedFragment != null) {
            selectedFragment.showOrHideSyncRequireSubscriptionWarningView();
        }
        resetFragmentsStack();
    }

    private void initAnimSync() {

    }
    /**
     * Casts the application to AppDelegate and flags that a transaction was created for the
     * ratings reminder.
     */
    private void onTransactionCreated(Object obj) {
        ((AppDelegate)this.getApplication()).getRatingsReminder().setTransactionWasCreated(true);
    }

    public static boolean isSyncInProgress() {
        return isSyncInProgress;
    }

    public static boolean isSyncUpdate() {
        return isSyncUpdate;
    }

    /**
     * obj must be the ScheduledTransactionHandler whose waiting count changed. Nothing is asked
     * during a sync update.
     */
    private void onScheduledWaitToExecuteCountChanged(Object obj) {
        final ScheduledTransactionHandler sth = (ScheduledTransactionHandler) obj;
        boolean canDeleteCompleteForNotRepeated = false;
        boolean canDeleteCompletedForRepeated = false;

        if(!isSyncUpdate)
        {
            // First case: a non-repeating handler with no waiting executions; a one-off bill
            // executed once, waiting count 0, matches here.
            if(!(sth.getIsRepeatable()) && (sth.getWaitingExecutesCount() <= 0)){
                canDeleteCompleteForNotRepeated = true;
            }
            // Second case needs a last execute date, a next execute date that the helper reports
            // as later than it, and exactly zero waiting executions; it does not check whether the
            // handler repeats.
            if(sth.getLastExecuteDate() != null)
            {
                if(DateHelper.isDateLaterThanDate(sth.getExecuteDate(), sth.getLastExecuteDate()) && (sth.getWaitingExecutesCount() == 0))
                {
                    canDeleteCompletedForRepeated = true;
                }
            }

            // The handler and tag are stored before the dialog is shown, because DialogListener
            // reads both when a button is clicked.
            if (canDeleteCompleteForNotRepeated || canDeleteCompletedForRepeated) {
                scheduledTransactionToDelete = sth;
                // The count shown is the handler's installments for repeating handlers and 1
                // otherwise.
                String message = String.format(getResources().getString(R.string.ALERT_DELETE_ST_OR_KEEP), sth.getDesc(), sth.getIsRepeatable() ? sth.installments() : 1);
                alertDialogDialogTag = TAG_ALERT_DELETE_SCHEDULED;
                displayDialogOnTop(500, message, R.string.BTN_KEEP, R.string.BTN_DELETE, dialogListener);
            }
        }
    }

    /**
     * obj must be an Integer total; it becomes the scheduled tab badge.
     */
    private void onScheduledTotalChanged(Object obj) {
        setScheduledBadge((Integer)obj);
    }

    /**
     * Skipped during sync updates and for accounts whose type string is "CreditCardAccount";
     * otherwise the alert is shown after 700 ms.
     */
    private void onAccountBalanceBecomeNegative(Object obj) {
        final Account account = (Account)obj;

        if(isSyncUpdate)return;
        if(account.getAccountType().equals("CreditCardAccount"))return;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String message = String.format(getResources().getString(R.string.ALERT_ACCOUNT_A_BECOME_NEGATIVE), account.getName());
                displayDialogOnTop(300, message, R.string.BTN_OK);
            }
        }, 700);
    }

    private void onBudgetsExceededCountChanged(Object obj) {
        setBudgetBadge((Integer)obj);
    }

    /**
     * obj is the user whose sync password changed; the manager is told to pop to root before
     * anything else.
     */
    private void onSyncLogoutPasswordChanged(Object obj) {
        final User logedOutUser = (User)obj;
        ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_POP_TO_ROOT", null);
        // When the lock screen is up, the app logs out of the sync account and hides the screen so
        // the login prompt can be reached.
        if(passwordScreenVisible){
            ObdeTraManager.sharedManager().logOutFromSyncAccount();
            hidePasswordScreen();
        }
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The login screen is prefilled with the logged-out user's sync login, with no
                    // password and no newsletter flag.
                    showLogin(logedOutUser.getSyncLogin(), null, false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    },500);

                }
            }
        };

        this.displayDialogOnTop(500, getResources().getString(R.string.ALERT_PASSWORD_FOR_SYNC_ACCOUNT_A_CHANGED, logedOutUser.getSyncLogin()), R.string.BTN_CANCEL, R.string.BTN_LOGIN, dialogListener);
    }

    /**
     * obj must be an OnlineBankUser; only status 1 prompts for a new bank password.
     */
    private void onOnlineBankUserStatusChanged(Object obj) {
        final OnlineBankUser onlineBankUser = (OnlineBankUser)obj;
        final OnlineBank onlineBank = onlineBankUser.getOnlineBank();
        if (onlineBankUser.getStatus().intValue() == 1) {
            displayDialogOnTop(400, getResources().getString(R.string.ALERT_ONLINE_BANK_PASSWORD_CHANGED, onlineBank.getBankName()), R.string.LBL_NOT_NOW, R.string.LBL_ENTER_PASSWORD,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(which == DialogInterface.BUTTON_POSITIVE) {
                                // The connect activity class depends on the bank's service id;
                                // when it is null nothing opens.
                                Class onlineBankClass = OnlineBankConnectActivity.getProperClassForService(onlineBank.getServiceId());
                                User u;
                                // Prefers the user that owns the bank and falls back to the
                                // manager's current user to look up the service.
                                if (onlineBank != null && onlineBank.getUser() != null) {
                                    u = onlineBank.getUser();
                                } else {
                                    u = ObdeTraManager.sharedManager().getUser();
                                }

                                if (onlineBankClass != null) {
                                    Intent intent = new Intent(ObdeTraActivity.this, onlineBankClass);
                                    intent.putExtra("EXTRA_CREATE_TO_RECONNECT_BANK_USER", onlineBankUser);
                                    intent.putExtra("EXTRA_ONLINE_BANK_SERVICE", OnlineBankServicesFactory.serviceByBankUser(u, onlineBankUser));
                                    startActivity(intent);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Can be called from any thread; the whole dispatch runs on the UI thread. The first matching
     * name wins, and registered names with no branch here are ignored.
     */
    @Override
    public void notifDetected(final String notificationName, final Object obj, final Object userInfoObject)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (notificationName.equals("MWM_EVENT_SYNC_LOGOUT_PASSWORD_CHANGED")) {
                    onSyncLogoutPasswordChanged(obj);
                } else if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_COUNT_CHANGED")) {
                    onScheduledWaitToExecuteCountChanged(obj);
                } else if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED")) {
                    onScheduledTotalChanged(obj);
                } else if (notificationName.equals("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE")) {
                    onAccountBalanceBecomeNegative(obj);
                } else if (notificationName.equals("MWM_EVENT_BUDGETS_WARNING")) {
                    onBudgetsWarning(obj);
                } else if (notificationName.equals("MWM_EVENT_BUDGETS_EXCEEDED_COUNT_CHANGED")) {
                    onBudgetsExceededCountChanged(obj);
                } else if (notificationName.equals("MWM_EVENT_TRANSACTION_CREATED")) {
                    onTransactionCreated(obj);
                } else if (notificationName.equals("MWM_EVENT_ALL_DATA_DELETED")) {
                    onAllDataDeleted(obj);
                } else if (notificationName.equals("MWM_EVENT_USER_SETTINGS_CHANGED")) {
                    onAppSettingsChanged();
                } else if (notificationName.equals("MWM_EVENT_SYNC_LOW_CLIENT_APP_VERSION")) {
                    onBadAppVersion(obj);
                } else if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_STARTED")) {
                    onSyncUpdateStarted(obj);
                } else if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_PROGRESS")) {
                    onSyncUpdateProgress(obj);
                } else if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_PROGRESS_MESSAGE")) {
                    onSyncUpdateProgressMessage(obj);
                } else if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_ENDED")) {
                    onSyncUpdateEnded(obj);
                } else if (notificationName.equals("MWM_EVENT_CURRENT_LANGUAGE_CHANGED")) {
                    // Passes obj as the new language code and userInfoObject as the map, the
                    // reverse of the usual order.
                    languageChanged(obj, userInfoObject);
                    localizeTexts();
                } else if (notificationName.equals("MWM_EVENT_IMPORT_STARTED")) {
                    onImportStarted();
                } else if (notificationName.equals("MWM_EVENT_IMPORT_ENDED")) {
                    onImportEnded();
                } else if (notificationName.equals("MWM_EVENT_TRANSACTION_DELETED")) {
                    onTransactionDeleted();
                } else if (notificationName.equals("MWM_EVENT_TRANSACTION_BULK_DELETED")) {
                    onTransactionsBulkDeleted();
                } else if (notificationName.equals("MWM_EVENT_YI_OB_DISCONNECTED_ON_SUBSCRIPTION_EXPIRE")) {
                    displayDialogOnTop(0, getResources().getString(R.string.ALERT_YI_OB_ACCOUNTS_DISCONNECTED), R.string.BTN_DISMISS);
                } else if (notificationName.equals("MWM_SYNC_RECEIPTS_SYNC_UPDATE_STARTED")) {
                    onSyncReceiptsSyncStarted(obj);
                } else if (notificationName.equals("MWM_EVENT_ONLINE_BANK_USER_STATUS_CHANGED")) {
                    onOnlineBankUserStatusChanged(obj);
                } else if (notificationName.equals("MWM_EVENT_BUDGETS_PERIOD_CHECK_STARTED")) {
                    // The budgets period check start opens MigrationProgressActivity.
                    Intent i = new Intent(ObdeTraActivity.this, MigrationProgressActivity.class);
                    startActivity(i);
                } else if (notificationName.equals("MWM_EVENT_OB_ACCOUNT_BALANCE_MISSMATCH_AFTER_FETCH")) {
                    onWrongObAccountBalanceAfterFetch(obj, userInfoObject);
                } else if (notificationName.equals("MWM_EVENT_USER_PROTECTION_PASSWORD_CHANGED")) {
                    onProtectionPasswordChanged(obj);
                } else if (notificationName.equals("MWM_EVENT_USER_SWITCHED") || notificationName.equals("MWM_EVENT_ALL_DATA_DELETED")) {
                    onUserSwitched(obj);
                }
            }
        }) ;
    }

    /**
     * Three cases. Tapping the shown tab with a deeper stack pops back to its root and shows it;
     * for example Reports with [root, detail] shows root again. Tapping the shown tab at its root
     * calls gotoMainScreen on that root. Tapping another tab selects and saves it, then either
     * creates its root or shows its existing top.
     */
    private void tapSelectFragment(int index, Bundle arguments, boolean withPush) {
        if (selectedSideOption == -1) selectedSideOption = TAB_ACCOUNTS;
        // Requires a non-empty stack for the current tab; after initTabs recreates the stacks this
        // is false, so the create-root branch runs.
        if (selectedSideOption == index && mStacks.get(selectedSideOption) != null && mStacks.get(selectedSideOption).size() > 0) {
            if (mStacks.get(selectedSideOption).size() > 1) {
                while (mStacks.get(selectedSideOption).size() > 1) {
                    mStacks.get(selectedSideOption).pop();
                }

                // After popping only the root is left, so element 0 is both the new top and the
                // fragment put in the container.
                selectedFragment = (MainScreenFragment) mStacks.get(selectedSideOption).elementAt(0);
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(com.brivivik.androidphone_free.R.id.realtabcontent, mStacks.get(selectedSideOption).elementAt(0));
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                MainScreenFragment f = (MainScreenFragment) mStacks.get(selectedSideOption).elementAt(0);
                f.gotoMainScreen();
            }
        } else {
            // The new tab is saved before any fragment is created, so a failure further on still
            // leaves the choice recorded.
            selectedSideOption = index;
            saveMode(selectedSideOption);
            if (mStacks.get(index).size() == 0) {
                switch (index) {
                    case TAB_ACCOUNTS:
                        pushFragment(index, new AccountsMainPageFragment(), true);
                        break;
                    case TAB_BUDGETS:
                        pushFragment(index, new BudgetsMainPageFragment(), true);
                        break;
                    case TAB_SCHEDULED:
                        // Only the scheduled tab's root gets the passed arguments, such as the
                        // transaction to convert from onActivityResult.
                        ScheduledTransactionsFragment stF = new ScheduledTransactionsFragment();
                        stF.setArguments(arguments);
                        pushFragment(index, stF, true);
                        break;
                    case TAB_REPORTS:
                        pushFragment(index, new ReportsContentViewFragment(), true);
                        break;
                    case TAB_SETTINGS:
                        pushFragment(index, new AppSettingsCategoriesFragment(), true);
                        break;

                }
            } else {
                // Reuses the tab's current top fragment; pushFragment is then called with add
                // false so the stack is not changed.
                selectedFragment = (MainScreenFragment) mStacks.get(index).lastElement();
                 // arguments is null when the tap came from trySwitchTab, so fragments already
                 // shown keep their arguments. Extras from the launch intent are added after,
                 // overriding equal keys.
                 if (arguments != null) {
                      try {
                          Bundle bundleOfArguments = new Bundle();
                          bundleOfArguments.putAll(arguments);
                          // setArguments can throw when the fragment is already active, which is
                          // why the whole block is guarded and the failure only logged.
                          if (getIntent().getExtras() != null) {
                              bundleOfArguments.putAll(getIntent().getExtras());
                          }
                          selectedFragment.setArguments(bundleOfArguments);
                      } catch (Exception ex) {
                          Log.e("Main act",  "arguments already set. Error: " + ex.getMessage());
                      }
                 }

                pushFragment(index, selectedFragment, false);
            }
        }
    }

    // tabs that need an account show a warning instead of switching
    private boolean trySwitchTab(MenuItem item) {
        // Each accepted tab sends a "Sections" analytics event before switching; any unknown item
        // id falls back to accounts without an event.
        int index;
        switch (item.getItemId()) {
            case com.brivivik.androidphone_free.R.id.btnAccounts:
                AppDelegate.getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Sections")
                        .setAction("Accounts")
                        .build());
                index = TAB_ACCOUNTS;
                break;
            case com.brivivik.androidphone_free.R.id.btnBudgets:
                if (ObdeTraManager.sharedManager().getUser().getAccounts().size() == 0) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.WRN_NEED_ACCOUNT_TO_CREATE_BUDGET)
                            .setPositiveButton(R.string.BTN_CANCEL, null)
                            .show();
                    return false;
                }
                AppDelegate.getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Sections")
                        .setAction("Budgets")
                        .build());
                index = TAB_BUDGETS;
                break;
            case com.brivivik.androidphone_free.R.id.btnReports:
                if (ObdeTraManager.sharedManager().getUser().getAccounts().size() == 0) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.ALERT_NEED_ACCOUNT_TO_ACCESS_REPORT)
                            .setPositiveButton(R.string.BTN_CANCEL, null)
                            .show();
                    return false;
                }
                AppDelegate.getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Sections")
                        .setAction("Reports")
                        .build());
                index = TAB_REPORTS;
                break;
            case com.brivivik.androidphone_free.R.id.btnScheduled:
                if (ObdeTraManager.sharedManager().getUser().getAccounts().size() == 0) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.ALERT_NEED_ACCOUNT_TO_ACCESS_ST)
                            .setPositiveButton(R.string.BTN_CANCEL, null)
                            .show();
                    return false;
                }
                AppDelegate.getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Sections")
                        .setAction("Scheduled")
                        .build());
                index = TAB_SCHEDULED;
                break;
            case com.brivivik.androidphone_free.R.id.btnSettings:
                AppDelegate.getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Sections")
                        .setAction("Settings")
                        .build());
                index = TAB_SETTINGS;
                break;
            default:
                index = TAB_ACCOUNTS;
                break;
        }
        // Passing null arguments keeps existing tab fragments unchanged; false goes back to the
        // navigation listener, true after the switch.
        tapSelectFragment(index, null, false);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters: the network policy is set before setupActivity runs manager work on the main
     * thread, and observers are registered after the tabs and badges are set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both values are set before super.onCreate so the base activity already sees them while
        // it initialises.
        screenName = "Main Menu";
        isActivityAllowedToSwipeBack = false; // no swipe back gesture

        super.onCreate(savedInstanceState);

        setContentView(com.brivivik.androidphone_free.R.layout.activity_main);

        enableNetworkOnMainThread();
        isMainWindow = true;

        // The database and billing setup runs on a background thread; setupActivity below does not
        // wait for it.
        new SetupDbAndIabTask().execute();
        BillingManager.sharedInstance().checkActiveSubscriptions(null);

        setupActivity();

        // Each name must match a branch in notifDetected to have an effect; onDestroy and
        // onBackPressed remove all of them at once.
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_LOGOUT_PASSWORD_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_COUNT_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_BALANCE_FALL_UNDER_LIMIT");
        ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGETS_WARNING");
        ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGETS_EXCEEDED_COUNT_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ALL_DATA_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SWITCHED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SETTINGS_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_LOW_CLIENT_APP_VERSION");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_STARTED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_PROGRESS");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_PROGRESS_MESSAGE");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_ENDED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENT_LANGUAGE_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_STARTED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_ENDED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_BULK_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_YI_OB_DISCONNECTED_ON_SUBSCRIPTION_EXPIRE");
        ObdeTraManager.addObserver(this, "MWM_SYNC_RECEIPTS_SYNC_UPDATE_STARTED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ONLINE_BANK_USER_STATUS_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGETS_PERIOD_CHECK_STARTED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_OB_ACCOUNT_BALANCE_MISSMATCH_AFTER_FETCH");
        ObdeTraManager.addObserver(this, "MWM_EVENT_USER_PROTECTION_PASSWORD_CHANGED");
        setupShortcuts();
        checkCrashLog();
    }

    /**
     * Builds two dynamic launcher shortcuts, income "id1" and expense "id2", on API 25 and above.
     * Each launches a two-intent stack, the main activity and then the transaction editor, so
     * backing out of the editor lands on the main screen.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    private void setupShortcuts() {
        // adding shortcuts for AddExpense and AddIncome
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            // Account choice for both shortcuts: the first quick-expense account if any, else the
            // only account when exactly one exists, else a flag telling the editor to ignore the
            // account setting. With no quick accounts and two accounts, the flag is set.
            ArrayList<Account> lqea = ObdeTraManager.sharedManager().getQuickExpenseTransactionAccounts();
            List<Account> activeAccounts = ObdeTraManager.sharedManager().getUser().getAccounts();

            List<ShortcutInfo> shortcuts = new ArrayList<>();

            // Create the Add Income shortcut intent
            String title = getResources().getString(R.string.LBL_ACTIONSHEET_TRANS2);
            Intent addIncomeShortcutIntent = Intent.makeMainActivity(getComponentName());


            Intent addIncomeIntent = new Intent(this, TransactionVCActivity.class);
            addIncomeIntent.setAction(Intent.ACTION_MAIN);
            addIncomeIntent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerIncome);
            addIncomeIntent.putExtra("EXTRA_IS_QUICK", true);
            if (lqea.size() > 0) {
                addIncomeIntent.putExtra("EXTRA_ACCOUNT_ID", lqea.get(0).getId());
            } else if (activeAccounts.size() == 1) {
                addIncomeIntent.putExtra("EXTRA_ACCOUNT_ID", activeAccounts.get(0).getId());
            } else {
                addIncomeIntent.putExtra("EXTRA_IGNORE_ACCOUNT_SETTING", true);
            }



            TaskStackBuilder taskStackAddIncome = TaskStackBuilder.create(this);
            taskStackAddIncome.addNextIntent(addIncomeShortcutIntent);
            taskStackAddIncome.addNextIntent(addIncomeIntent);

            ShortcutInfo shortcutAddIncome =
                    new ShortcutInfo.Builder(this, "id1")
                            .setShortLabel(title)
                            .setLongLabel(title)
                            .setIcon(Icon.createWithResource(this, com.brivivik.androidphone_free.R.drawable.menu_icon_income))
                            .setIntents(taskStackAddIncome.getIntents())
                            .build(); // Add these shortcuts to the list

            shortcuts.add(shortcutAddIncome);


            // Create the Add Expense shortcut intent
            title = getResources().getString(R.string.LBL_EXPENSE_TITLE2);
            Intent addExpenseShortcutIntent = Intent.makeMainActivity(getComponentName());
            Intent addExpenseIntent = new Intent(this, TransactionVCActivity.class);
            addExpenseIntent.setAction(Intent.ACTION_MAIN);
            addExpenseIntent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerExpense);
            addExpenseIntent.putExtra("EXTRA_IS_QUICK", true);
            if (lqea.size() > 0) {
                addExpenseIntent.putExtra("EXTRA_ACCOUNT_ID", lqea.get(0).getId());
            } else if (activeAccounts.size() == 1) {
                addExpenseIntent.putExtra("EXTRA_ACCOUNT_ID", activeAccounts.get(0).getId());
            } else {
                addExpenseIntent.putExtra("EXTRA_IGNORE_ACCOUNT_SETTING", true);
            }


            TaskStackBuilder taskStackAddExpense = TaskStackBuilder.create(this);
            taskStackAddExpense.addNextIntent(addExpenseShortcutIntent);
            taskStackAddExpense.addNextIntent(addExpenseIntent);

            ShortcutInfo shortcutAddExpense =
                        new ShortcutInfo.Builder(this, "id2")
                            .setShortLabel(title)
                            .setLongLabel(title)
                            .setIcon(Icon.createWithResource(this, com.brivivik.androidphone_free.R.drawable.menu_icon_expense))
                            .setIntents(taskStackAddExpense.getIntents())
                            .build(); // Add these shortcuts to the list

            shortcuts.add(shortcutAddExpense);
            // setDynamicShortcuts replaces the previous set, so calling this on every onCreate
            // keeps just these two shortcuts with stable ids.
            shortcutManager.setDynamicShortcuts(shortcuts);
        }

    }

    /**
     * Results marked "showScheduledView" switch to the scheduled tab with the transaction to
     * convert and return without forwarding. Request code 765 with RESULT_OK shows a dialog whose
     * message and button resource ids come from the result extras.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent params) {
        super.onActivityResult(requestCode, resultCode, params);
        if (params != null && params.hasExtra("showScheduledView")) {
            Bundle paramsBundle = new Bundle();
            paramsBundle.putSerializable("EXTRA_TRANSACTION_TO_CONVERT", params.getSerializableExtra("EXTRA_TRANSACTION_TO_CONVERT"));
            tapSelectFragment(TAB_SCHEDULED, paramsBundle, false);
            return;
        } else if (requestCode == 765 && resultCode == RESULT_OK && params != null) {
            new AlertDialog.Builder(this).
                    setMessage(params.getIntExtra("dialog_message", 0)).
                    setNegativeButton(params.getIntExtra("dialog_negative", 0), null).
                    show();
        }
        // All other results, including the 765 case after its dialog, are forwarded to the visible
        // fragment.
        if (selectedFragment != null) {
            selectedFragment.onActivityResult(requestCode, resultCode, params);
        }

    }

    /**
     * Pops the selected tab's stack down to its root and shows it, unless it is already shown.
     * Uses commit rather than commitAllowingStateLoss, so it must run before the activity state is
     * saved.
     */
    public void popToTopOfStack() {
        while (mStacks.get(getSelectedTabIndex()).size() > 1) {
            mStacks.get(getSelectedTabIndex()).pop();
        }
        Fragment newFragment = mStacks.get(getSelectedTabIndex()).peek();
        if (selectedFragment == newFragment) return;
        selectedFragment = (MainScreenFragment)newFragment;
        FragmentTransaction fts = getSupportFragmentManager().beginTransaction();
        fts.replace(com.brivivik.androidphone_free.R.id.realtabcontent, selectedFragment);
        fts.commit();
    }

    /**
     * Needs at least two entries in the current tab's stack: element size-2 becomes visible before
     * the top is popped. For example [A, B, C] shows B and leaves [A, B]. onBackPressed calls it
     * only when that holds.
     */
    public void popFragments() {
        int currentPosition = getSelectedTabIndex();
        selectedFragment = (MainScreenFragment) mStacks.get(currentPosition).elementAt(mStacks.get(currentPosition).size() - 2);
        mStacks.get(currentPosition).pop();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(com.brivivik.androidphone_free.R.id.realtabcontent, selectedFragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Trims every stack except settings to its root. When settings is selected nothing else
     * changes; otherwise the accounts root is shown and the accounts item selected, or only the
     * item is selected if that stack is empty.
     */
    private void resetFragmentsStack() {
        for (Integer i : mStacks.keySet()) {
            if (i != TAB_SETTINGS) while (mStacks.get(i).size() > 1) mStacks.get(i).pop();
        }

        if (getSelectedTabIndex() == TAB_SETTINGS) return;
        if (mStacks.get(TAB_ACCOUNTS).empty()) {
            BottomNavigationViewController.getInstance(this).setSelectedItem(TAB_ACCOUNTS);
            return;
        }

        MainScreenFragment newFragment = (MainScreenFragment) mStacks.get(TAB_ACCOUNTS).get(0);
        if (selectedFragment == newFragment) return;

        selectedFragment = newFragment;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(com.brivivik.androidphone_free.R.id.realtabcontent, selectedFragment);
        fragmentTransaction.commitAllowingStateLoss();
        BottomNavigationViewController.getInstance(this).setSelectedItem(TAB_ACCOUNTS);
    }

    /**
     * add true pushes onto the tab's stack; add false re-shows a fragment already in the stack.
     * selectedFragment is updated after the transaction is committed, as the fragment then shown.
     */
    private void pushFragment(int index, MainScreenFragment fragment, boolean add) {
        if (add) {
            mStacks.get(index).push(fragment);
        }
        // Tags the fragment with its tab index before the transaction replaces the container
        // content.
        fragment.setContainerId(index);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(com.brivivik.androidphone_free.R.id.realtabcontent, fragment);
        ft.commitAllowingStateLoss();
        selectedFragment = fragment;
    }

    /**
     * Pushes onto whichever tab the navigation bar shows, so callers that need a given tab must
     * select it first.
     */
    public void pushFragment(MainScreenFragment fragment, boolean add) {
        pushFragment(getSelectedTabIndex(), fragment, add);
    }

    /**
     * Removes this activity and the shared manager from all observed notifications, and disposes
     * any billing helper held, logging a failure instead of throwing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ObdeTraManager.removeObserver(this);
        ObdeTraManager.removeObserver(ObdeTraManager.sharedManager());

        if (iabHelper != null) {
            try {
                iabHelper.dispose();
                iabHelper = null;
            } catch(Exception e) {
                Log.e("mw activity", "Destroying helper error." );
            }

        }
    }

    /**
     * Each resume attaches the navigation view to its container, installs a listener wrapping this
     * activity, and keeps the soft keyboard hidden without resizing; a resume runnable follows
     * after 300 ms.
     */
    @Override
    public void onResume() {
        super.onResume();
        BottomNavigationViewController viewController = BottomNavigationViewController.getInstance(this);
        viewController.addToContainer((ViewGroup)findViewById(com.brivivik.androidphone_free.R.id.bottom_navigation));
        viewController.setListener(new ObdeTraNavigationItemListener(this));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        new Handler().postDelayed(new ResumeRunnable(this),300);
    }

    /**
     * Static bridge used by the navigation listener; it returns what trySwitchTab returns.
     */
    static boolean onBottomNavigationItemSelected(ObdeTraActivity activity, MenuItem item) {
        return activity.trySwitchTab(item);
    }

    /**
     * Each pending flag is cleared before its screen is shown, so it appears once; signup is
     * checked first, so login waits when both are set.
     */
    static void showSignupOrLoginIfPending(ObdeTraActivity activity) {
                if (AppDelegate.getContext().getShouldShowSignup()) {
                    AppDelegate.getContext().setShouldShowSignup(false);
                    activity.showSignup();
                } else if (AppDelegate.getContext().getShouldShowLogin()) {
                    AppDelegate.getContext().setShouldShowLogin(false);
                    activity.showLogin(null, null, true);
                }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onTapBack(Fragment fragment) {
    }

    /**
     * Only disables the clicked view; nothing else is done with the click.
     */
    @Override
    public void onClick(View view) {
        view.setEnabled(false);
    }

    /**
     * Back is ignored while the lock screen is up. Inside a tab it pops one fragment; at a tab
     * root it removes all observers before the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (passwordScreenVisible) return;
        if (mStacks.get(getSelectedTabIndex()).size() > 1) {
            popFragments();
        }
        else {
            ObdeTraManager.removeObserver(this);
            super.onBackPressed();
        }
    }

    /**
     * Hides or shows the bar and its divider together; GONE also frees their layout space.
     */
    public void showBottomNavigation(boolean show) {
        ((ViewGroup)findViewById(com.brivivik.androidphone_free.R.id.bottom_navigation)).setVisibility(show?View.VISIBLE:View.GONE);
        findViewById(com.brivivik.androidphone_free.R.id.bottom_divider).setVisibility(show?View.VISIBLE:View.GONE);
    }

    /**
     * Each of these show methods skips a duplicate of the fragment already visible and selects the
     * settings tab before pushing, so the public pushFragment adds to the settings stack.
     */
    public void showSyncbitsSettings() {
        if (selectedFragment instanceof SYNCbitsSettingsFragment) return;
        if (getSelectedTabIndex() != TAB_SETTINGS)
            BottomNavigationViewController.getInstance(this).setSelectedItem(TAB_SETTINGS);
        SYNCbitsSettingsFragment syncbitsSettingsFragment = new SYNCbitsSettingsFragment();
        pushFragment(syncbitsSettingsFragment, true);
    }

    public void showSignup() {
        if (selectedFragment instanceof SyncCreateAccountSettingsViewFragment) return;
        if (getSelectedTabIndex() != TAB_SETTINGS)
            BottomNavigationViewController.getInstance(this).setSelectedItem(TAB_SETTINGS);
        SyncCreateAccountSettingsViewFragment settingsFragment = new SyncCreateAccountSettingsViewFragment();
        pushFragment(settingsFragment, true);
    }

    public void showLogin(String email, String password, boolean subscribe) {
        showLogin(email, password, subscribe, false);
    }

    /**
     * Only a non-empty email, a non-empty password and true flags go into the bundle, so the login
     * fragment sees missing keys rather than empty values.
     */
    public void showLogin(String email, String password, boolean subscribe, boolean cleanSync) {
        if (selectedFragment instanceof SyncLoginToAccountFragment) return;
        if (getSelectedTabIndex() != TAB_SETTINGS)
            BottomNavigationViewController.getInstance(this).setSelectedItem(TAB_SETTINGS);
        SyncLoginToAccountFragment settingsFragment = new SyncLoginToAccountFragment();

        Bundle bundle = new Bundle();
        if (email != null && email.length() > 0) {
            bundle.putString("ARG_SYNC_ACCOUNT_EMAIL", email);
        }

        if (password != null && password.length() > 0) {
            bundle.putString("ARG_SYNC_ACCOUNT_PASSWORD", password);
        }

        if (subscribe) {
            bundle.putBoolean("ARG_SYNC_JOIN_NEWSLETTER", subscribe);
        }

        if (cleanSync) {
            bundle.putBoolean("ARG_SYNC_CLEAN_SYNC", cleanSync);
        }

        settingsFragment.setArguments(bundle);
        pushFragment(settingsFragment, true);
    }

    /**
     * The intent only carries the fragment class name and its extras. The class needs a public
     * no-argument constructor and must extend MainScreenFragment; any failure is logged and
     * nothing is pushed.
     */
    public void startFragment(Intent intent) {
        String className = intent.getComponent().getClassName();
        try {
            Class fragmentClass = Class.forName(className);
            MainScreenFragment fragment = (MainScreenFragment) fragmentClass.newInstance();
            Bundle bundleOfArguments = intent.getExtras();
            fragment.setArguments(bundleOfArguments);
            pushFragment(fragment, true);
        } catch (Exception ex) {
            Log.e("startActivityForResult",  "failed to instantiante an object for class name:" + className, ex);
        }
    }

    private void setBudgetBadge(int budgetsExceededCount) {
        BottomNavigationViewController.getInstance(this).setBudgetBadge(budgetsExceededCount);
    }

    private void setScheduledBadge(int scheduledTransactionsCount) {
        BottomNavigationViewController.getInstance(this).setScheduledBadge(scheduledTransactionsCount);
    }

    /**
     * apply writes asynchronously, unlike the commit calls elsewhere in this class.
     */
    private void saveMode(int mode) {
        SharedPreferences sharedPreferences = getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(kAppModeSettingsKey, mode);
        editor.apply();
    }

    /**
     * Sends an analytics event, then opens the subscriptions screen as a fragment on the current
     * tab with "EXTRA_OPEN_AS_MODAL" set.
     */
    @Override
    protected void presentSubscriptionsSettings() {
        AppDelegate.getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Subscriptions")
                .setAction("No Subscription Alert / Subscribe")
                .build());
        Intent intent = new Intent(this, SubscriptionsSettingsFragment.class);
        intent.putExtra("EXTRA_OPEN_AS_MODAL", true);
        startFragment(intent);
    }

    /**
     * Runs off the main thread: the library context, alarm receiver class and database are set up
     * before the manager's internal observers and the periodic sync job are registered.
     */
    class SetupDbAndIabTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            com.obdetra.libmoneywiz.AppDelegate.setContext(getApplicationContext());
            com.obdetra.libmoneywiz.AppDelegate.currentAPNClass = APNSchedTransAlarmReceiver.class;
            com.obdetra.libmoneywiz.AppDelegate.initializeDB();

            ObdeTraManager.sharedManager().addInternalObservers();
            BackgroundSyncJob.scheduleJobPeriodic();
            // Any exception from restoring subscriptions or the online banking check is swallowed,
            // so the reset of syncing flags below still runs.
            try {
                this.restoreSubscriptions();
                ObdeTraActivity.checkOnlineBankingAndSubscriptions(false, ObdeTraActivity.this);
            } catch (Exception ex) {

            }

            // Online bank accounts still marked as syncing at startup are set back to false and
            // saved.
            User user = ObdeTraManager.sharedManager().getUser();
            ArrayList<OnlineBankAccount> listOnlineBankAccounts = user.getAllOnlineBankAccounts();
            if (listOnlineBankAccounts != null && listOnlineBankAccounts.size() > 0) {
                for (OnlineBankAccount oba : listOnlineBankAccounts) {
                    if (oba.isSyncing()) {
                        oba.setSyncing(false);
                        ObdeTraManager.sharedManager().updateEntity(oba);
                    }
                }
            }
            return true;
        }

        /**
         * The result is not used; nothing waits for this task to finish.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }

        // after the Play Store subscriptions are loaded, reports purchases that are not synced yet
        private void restoreSubscriptions() {
            // The listener is a shared singleton, so repeated calls do not create new listener
            // objects.
            BillingManager.sharedInstance().loadSubscriptionsFromPlayStore(SubscriptionsDataLoadedListener.INSTANCE);
        }

        /**
         * The three product details are not used; the completion runnable is posted to the main
         * looper.
         */
        static void _lambda$restoreSubscriptions$2(PurchaseProductDetails firstDetails, PurchaseProductDetails secondDetails, PurchaseProductDetails thirdDetails) {
            new Handler(Looper.getMainLooper()).post(SetupDbAndIabCompletionRunnable.INSTANCE);
        }

        /**
         * Reads the list of subscriptions already synced and the Play Store client, then queries
         * inventory asynchronously with a listener that carries both.
         */
        static void _lambda$null$1() {
                final ArrayList<String> synced = ObdeTraManager.sharedManager().getCommonSettings().getSyncedPaidSubscriptions();
                final IabHelper iabHelper = BillingManager.sharedInstance().getPlayStoreClient();
                iabHelper.queryInventoryAsync(new InventoryQueryFinishedListener(iabHelper, synced));
        }

        /**
         * Collects purchases the client reports that are not in the synced list; a null list of
         * purchases leaves nothing to do.
         */
        static void _lambda$null$0(IabHelper iabHelper, ArrayList<String> synced, IabResult result, Inventory inventory) {
                    ArrayList<String> toAsorb = new ArrayList<>();
                    ArrayList<String> unsynced = iabHelper.getAllPurchases();
                    if (unsynced != null) {
                        for (String s : unsynced) {
                            if (!synced.contains(s)) {
                                toAsorb.add(s);
                            }
                        }
                    }

                    for (String subscriptionToAsorb : toAsorb) {
                        // "com.obdetra.standard3" maps to "standard", the monthly premium id to
                        // "monthly", and any other id to "annual"; only the standard id gets
                        // "mw3-android-standard", all others "mw-premium". For example the monthly
                        // id yields "monthly" and "mw-premium".
                        String subType = subscriptionToAsorb.equals("com.obdetra.standard3") ?  "standard" : (subscriptionToAsorb.equals("com.obdetra.android.free.premium_new.1month") ? "monthly" : "annual");
                        String mwSubscriptionId = subscriptionToAsorb.equals("com.obdetra.standard3") ?  "mw3-android-standard" : "mw-premium";
                        Date expiryDate = iabHelper.expiryDateForProduct(subscriptionToAsorb);
                        ObdeTraManager.sharedManager().addSubscriptionId(subscriptionToAsorb, expiryDate);
                        ObdeTraManager.sharedManager().submitSubscriptionInfoToSilverWiz(subscriptionToAsorb);
                        // The purchase token and time are reported only when the client returns a
                        // Purchase for that id; the subscription is recorded and submitted either
                        // way.
                        Purchase p = iabHelper.getPurchase(subscriptionToAsorb);
                        if (p != null) {
                            User u = ObdeTraManager.sharedManager().getUser();
                            MWBilling.sharedBilling().informPurchaseId(p.getToken(), mwSubscriptionId, u.getSyncLogin(), new Date(p.getPurchaseTime()), expiryDate, "active", subType);
                        }
                    }
        }
    }
}
