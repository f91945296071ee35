/*
 * Shows the transactions of one account, of an account group or of all accounts as a list with
 * month headers, and keeps that list current. A search is started through ObdeTraManager in
 * updateTransactionsArray and its result comes back in searchThreadDidFinishSearchWithResult,
 * which applies the period filter and fills transactionsArray and transactionsAllTimeArray.
 * reloadTableData then rebuilds listGroupedTransactions, the only list InnerAdapter reads.
 * Notifications from ObdeTraManager are handled on the UI thread and either patch the arrays or
 * start a new search. Filters and sort order persist in shared preferences, the expanded row
 * persists per account in AppDelegate, and a one-second timer publishes the visible account.
 */
package com.obdetra.androidphone.ContentArea.Accounts.TransactionsTableView;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.ContentArea.Accounts.AccountDetailsFragment;
import com.obdetra.androidphone.ContentArea.Reports.TableView.CustomReportTransactionTableViewCell;
import com.obdetra.androidphone.ContentArea.Transactions.TransactionsListViewController;
import com.obdetra.androidphone.CreateEdit.Transactions.General.TransactionVCActivity;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.ObjectTables.CelllTransactionsSearchFiltered;
import com.obdetra.androidphone.ObjectTables.TransactionFilterPopup.TransactionsFilterSelectViewActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Core.SearchHandlers.SearchThreadDelegate;
import com.obdetra.libmoneywiz.Core.SearchHandlers.SearchThreadHandler;
import com.obdetra.libmoneywiz.Core.SearchHandlers.TransactionsBalanceResults;
import com.obdetra.libmoneywiz.Core.SearchHandlers.TransactionsBalanceResultsDelegate;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.UI.TransactionCellArranger;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * List view for transactions. It serves as search delegate, balance delegate, click and long-click
 * listener, action-sheet listener and cell callback at once. Fields such as adapter,
 * selectedCellDataID, searchString, sortByFieldName, transactionFilterTypeMask and
 * transactionArrayUpdateDisabled are not declared here and come from
 * TransactionsListViewController.
 */
public class AccountTransactionsTableViewController extends TransactionsListViewController implements NotificationObserver, AdapterView.OnItemClickListener, SearchThreadDelegate, TransactionsBalanceResultsDelegate, AdapterView.OnItemLongClickListener, ActionSheetLikeViewButtons.OnActionSheetListener, RegularTransactionsTableViewCell.OnTransactionsTableViewCell, TransactionTableViewCellV2.DataProvider {

    /**
     * Month grouping, the pending and forecast sections and the getItem lookup in
     * listGroupedTransactions all depend on the sort field being exactly this value.
     */
    private static final String DEFAULT_SORT_FIELD_NAME = "date";

    /**
     * When true, saveFilters writes nothing and a search string does not widen the masks. Search
     * results are cut down to "WithdrawTransaction" entries, a tap only selects a row, and a long
     * click is consumed without effect.
     */
    private boolean isReadOnly;

    protected TransactionCellArranger cellArranger;

    protected OnTransactionsTableViewControllerListener mOnTransactionsTableViewControllerListener;

    /**
     * Rows left after the period filter. The list may end with one null entry, which is drawn as
     * the "list is filtered" label row by cellBottomInfo.
     */
    protected List<Transaction> transactionsArray = new ArrayList<Transaction>();
    /**
     * Rows the adapter actually shows: String month or section headers, transactions, and null for
     * the label row. It is rebuilt from transactionsArray on every reloadTableData.
     */
    protected List<Object> listGroupedTransactions = new ArrayList<Object>();
    /**
     * Search result before the period filter. When its size differs from the count in
     * transactionsArray, notifyDelegate_AboutSearchThreadChange appends the label row.
     */
    protected List<Transaction> transactionsAllTimeArray = new ArrayList<Transaction>();
    /**
     * Recomputed on every reloadTableData by checkNeedToShowCurrency.
     */
    protected boolean isCurrencyNeedToDisplay;
    /**
     * Running balances per transaction. It is created only in setAccount for an account with an id
     * and stays null otherwise, in which case every cell gets a balance of 0.0.
     */
    public TransactionsBalanceResults balances;
    private Account account = null;

    /**
     * Accounts of the last transfer alert. onActionSheetClickedButtonAtIndex opens the first for
     * button 0 and the second for any other index.
     */
    private Account transferFromAccountAlertView;
    private Account transferToAccountAlertView;
    /**
     * Cell view drawn as selected most recently. A tap on another row collapses and deselects it
     * first. Because list views recycle cells, it may by then show a different transaction.
     */
    private RegularTransactionsTableViewCell previousSelectedCell = null;

    /**
     * Stays true until the first search result has been handled. While true, collapsing a row
     * keeps the saved expanded id, and firstTimeLoadCheck scrolls to that id.
     */
    private boolean isFirstTimeLoad = true;

    /**
     * Passed unchanged to both search calls. The period mask is never sent to the search; it is
     * applied locally to the result.
     */
    protected int currentFilterReconcile;
    /**
     * Read by searchThreadDidFinishSearchWithResult and onTransactionCreated through
     * Transaction.fromDateForPeriod to get the earliest date shown.
     */
    protected int transactionFilterPeriodMask;
    /**
     * Sent to the single-account search only; the all-accounts search is given 0 instead. It is
     * not stored in preferences, so each new instance starts from TransactionStatusAll.
     */
    protected int transactionFilterStatusMask;

    /**
     * One shared view returned for every row that is neither a header nor a transaction, which in
     * practice means the trailing null label row.
     */
    private CelllTransactionsSearchFiltered cellBottomInfo;

    /**
     * Switches the search to many accounts. It also lets create, change and delete notifications
     * for any account update this list, and makes balances use loadAllAccounts.
     */
    private boolean transactionSearchInAllAccounts;
    /**
     * When set, an all-accounts search covers only this group's accounts instead of every account
     * of the user.
     */
    private AccountGroup selectedAccountGroup;
    /**
     * Throttles the past-transaction alert to one per second. The time is updated even when the
     * alert is suppressed. For example, creations 0.6 s apart show no further alert however many
     * arrive in a row, because each one moves the mark forward.
     */
    private Date lastAlertShownTime = new Date();
    private boolean ignoreRunningBalance;
    /**
     * When true, computeGroupByMonthModelData puts a forecasted section and a pending section
     * ahead of the month-grouped rows, and those month groups keep only rows whose status is 2.
     */
    private boolean groupPendingForecasted = false;
    /**
     * A single-thread scheduler created by startLastViewedByUserDateTimer. It is shut down on
     * detach and recreated on attach.
     */
    private ScheduledExecutorService lastViewedByUserDateTimer;

    public interface OnTransactionsTableViewControllerListener {
        /**
         * noTransactionsInAccount is true when there is no account or its history count is 0.
         * showAllTransactionsPlaceholderRow is true when the unfiltered search found rows but none
         * passed the period filter.
         */
        public void searchResultChanged(List<Transaction> transactionsArray, boolean noTransactionsInAccount, boolean showAllTransactionsPlaceholderRow);
        public void reconcileTapped();
        public void didStartSearchForData();
        public void transactionDidSelected(Transaction transaction);
        public void wantMakeScheduledTransaction(Transaction transaction);
    }

    public AccountTransactionsTableViewController(Context context, View view) {
        super(context, view);
    }

    public AccountTransactionsTableViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public AccountTransactionsTableViewController(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * The label cell is created before the adapter, because getCellForRowAtPosition returns it for
     * label rows. The masks first get defaults; loadFilters then overwrites type, period and sort
     * from preferences. The status mask keeps its default because it is never stored.
     */
    @Override
    protected void commonInit() {
        super.commonInit();

        cellBottomInfo = new CelllTransactionsSearchFiltered(getContext());
        cellBottomInfo.setupCell(R.string.ALERT_SEARCH_TRANSACTIOS_FILTERED, 0);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Subclasses that supply their own adapter return false from isNecessaryToAddAdapter and
        // skip this one.
        if (isNecessaryToAddAdapter()) {
            adapter = new InnerAdapter(getContext(), 0, 0, inflater);
            setAdapter(adapter);
        }
        currentFilterReconcile = 1;

        // The first loadFilters and setSearchString run between the disable and enable calls. With
        // the flag set, updateTransactionsArray returns at once.
        disableTransactionArrayUpdate();
        setSearchString("");
        transactionFilterTypeMask = Transaction.TransactionTypeEnum.TransactionTypeAll;
        transactionFilterStatusMask = Transaction.TransactionStatusEnum.TransactionStatusAll;
        transactionFilterPeriodMask = Transaction.TransactionPeriodEnum.TransactionPeriodLast90Days;
        loadFilters();
        enableTransactionArrayUpdate();
        loadFilters();
        setSearchString("");
        // Registers the notification names handled in notifDetected.
        addNotifications();

        startLastViewedByUserDateTimer();

        // While no account is set, updateAccountLastViewedByUserDate returns at once, so here it
        // only has an effect if an account already exists.
        updateAccountLastViewedByUserDate();
    }

    /**
     * Ticks first after one second and then one second after each run ends. Each tick only posts
     * onUpdateContentVisibleAccountTimer to the main looper, so
     * Account.setContentViewVisibleAccounts is always called on the UI thread.
     */
    private void startLastViewedByUserDateTimer() {
        lastViewedByUserDateTimer = Executors.newScheduledThreadPool(1);

        lastViewedByUserDateTimer.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        onUpdateContentVisibleAccountTimer();
                    }

                });
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Restarts the timer after onDetachedFromWindow shut it down. The null/isShutdown check avoids
     * a second scheduler when commonInit already started one.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (lastViewedByUserDateTimer == null || lastViewedByUserDateTimer.isShutdown()) {
            startLastViewedByUserDateTimer();
        }
    }

    /**
     * shutdownNow stops further ticks. Runnables already posted to the main looper are not removed
     * and can still run once.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (lastViewedByUserDateTimer != null) {
            lastViewedByUserDateTimer.shutdownNow();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Reads four values from the "MW_PREFFS" file. When nothing is stored, the type is
     * TransactionTypeAll, the period is TransactionPeriodLast90Days, the sort field is "date" and
     * the order is descending.
     */
    @Override
    protected void loadFilters() {
        SharedPreferences preffs = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);

        this.transactionFilterTypeMask = preffs.getInt("tr_tbl_filter_type", Transaction.TransactionTypeEnum.TransactionTypeAll);
        this.transactionFilterPeriodMask = preffs.getInt("tr_tbl_filter_period", Transaction.TransactionPeriodEnum.TransactionPeriodLast90Days);
        sortByFieldName = preffs.getString("tr_tbl_sort_field", DEFAULT_SORT_FIELD_NAME);
        isAscending = preffs.getBoolean("tr_tbl_sort_asc", false);
    }

    /**
     * Writes the same four keys that loadFilters reads. commit() writes synchronously before
     * returning. A read-only list returns first, so its filter changes are never stored.
     */
    protected void saveFilters() {
        if (isReadOnly) {
            return;
        }
        SharedPreferences preffs = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preffs.edit();
        edit.putInt("tr_tbl_filter_type", transactionFilterTypeMask);
        edit.putInt("tr_tbl_filter_period", transactionFilterPeriodMask);
        edit.putString("tr_tbl_sort_field", sortByFieldName);
        edit.putBoolean("tr_tbl_sort_asc", isAscending());
        edit.commit();
    }

    /**
     * Subclass hook. When it returns false, searchThreadDidFinishSearchWithResult copies every
     * result row without applying the period filter.
     */
    protected boolean isFilterAllow() {
        return true;
    }

    protected boolean isNecessaryToAddAdapter() {
        return true;
    }

    /**
     * Needs a non-null account. setAccount calls it only after checking that the account and its
     * id exist. Both values are keyed by the account id: one is the expanded transaction id, the
     * other a date in milliseconds.
     */
    protected void loadLastExpandedObject() {
        lastExpandedTransactionBeforeExitId = ((AppDelegate) getContext().getApplicationContext()).getExpandedObject(AppDelegate.ExpandedObjectType.Account, account.getId());
        lastExpandedStExecuteDateBeforeExit = ((AppDelegate) getContext().getApplicationContext()).getExpandedObject(AppDelegate.ExpandedObjectType.StExecutesCount, account.getId());
    }

    /**
     * With no account the values are stored under id 0, so an all-accounts list without an account
     * shares one slot.
     */
    protected void saveExpandedObject(boolean isExpand) {
        long accountId = 0;
        if (account != null) {
            accountId = account.getId();
        }
        ((AppDelegate) getContext().getApplicationContext()).putExpandedObject(AppDelegate.ExpandedObjectType.Account, accountId, lastExpandedTransactionBeforeExitId, isExpand);
        ((AppDelegate) getContext().getApplicationContext()).putExpandedObject(AppDelegate.ExpandedObjectType.StExecutesCount, accountId, lastExpandedStExecuteDateBeforeExit, isExpand);
    }

    public boolean ignoreRunningBalance() {
        return ignoreRunningBalance;
    }

    /**
     * Returns the live list itself, which may end with the null label row.
     */
    public List<Transaction> getTransactionsArray() {
        return transactionsArray;
    }

    protected void addNotifications() {
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_STARTED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_ENDED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_STARTED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_ENDED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SETTINGS_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_ENTERED_RECONCILE");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_EXITED_RECONCILE");
        ObdeTraManager.addObserver(this, "MWM_EVENT_CATEGORY_UPDATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_BULK_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED");

    }

    /**
     * May be called on any thread. The work runs through runOnUiThread, so nothing happens when
     * the context is not an Activity. Names without a branch are ignored.
     */
    public void notifDetected(final String notificationName, final Object notifObject, final Object userInfo) {

        if (getContext() == null) {
            return;
        }
        if (!(getContext() instanceof Activity)) {
            return;
        }

        ((Activity) getContext()).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A creation first patches the arrays, then may offer the transfer alert for
                // transfers between two other accounts.
                if (notificationName.equals("MWM_EVENT_TRANSACTION_CREATED")) {
                    onTransactionCreated(notifObject);
                    checkIfTransferBetweenAccountsOtherThanThisOne(notifObject, userInfo);
                } else if (notificationName.equals("MWM_EVENT_TRANSACTION_CHANGED")) {
                    onTransactionChanged(notifObject);
                } else if (notificationName.equals("MWM_EVENT_TRANSACTION_DELETED")) {
                    onTransactionDeleted(notifObject);
                } else if (notificationName.equals("MWM_EVENT_TRANSACTION_BULK_DELETED")) {
                    updateTransactionsArray();
                } else if (notificationName.equals("MWM_EVENT_ACCOUNT_CHANGED")) {
                    onAccountChanged(notifObject);
                } else if (notificationName.equals("MWM_EVENT_ACCOUNT_DELETED")) {
                    onAccountDeleted(notifObject);
                } else if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_STARTED")) {
                    onSyncUpdateStarted(notifObject);
                } else if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_ENDED")) {
                    onSyncUpdateEnded(notifObject);
                } else if (notificationName.equals("MWM_EVENT_IMPORT_STARTED")) {
                    onImportStarted(notifObject);
                } else if (notificationName.equals("MWM_EVENT_IMPORT_ENDED")) {
                    onImportEnded(notifObject);
                } else if (notificationName.equals("MWM_EVENT_USER_SETTINGS_CHANGED")) {
                    onUsersSettingsChanged(notifObject);
                } else if (notificationName.equals("MWM_EVENT_ACCOUNT_ENTERED_RECONCILE")) {
                    onEnterReconcile(notifObject);
                } else if (notificationName.equals("MWM_EVENT_ACCOUNT_EXITED_RECONCILE")) {
                    onExitReconcile(notifObject);
                } else if (notificationName.equals("MWM_EVENT_CATEGORY_UPDATED")) {
                    onCategoryUpdated(notifObject);
                } else if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED")) {
                    // Unlike the bulk-delete branch, this branch also redraws the current rows
                    // right away, before the new search result arrives.
                    updateTransactionsArray();
                    reloadTableData();
                }
            }

        });

    }

    /**
     * Offers to open either side of a new transfer. It applies only to the
     * "TransferWithdrawTransaction" side, only when userInfo carries no scheduled-transaction
     * handler, only outside a sync, and only when the shown account is neither side. For example,
     * while account C is shown, a transfer from A to B brings up a sheet with "Open A" and "Open
     * B".
     */
    private void checkIfTransferBetweenAccountsOtherThanThisOne(Object object, Object userInfo) {
        final Transaction t = (Transaction) object;

        ScheduledTransactionHandler stHandler = null;
        // Any userInfo that is not a HashMap, or a map without that key, leaves stHandler null and
        // lets the alert through.
        if (userInfo instanceof HashMap) {
            stHandler = (ScheduledTransactionHandler) ((HashMap) userInfo).get("MWM_EVENT_USER_INFO_SCHEDULED_TRANSACTION");
        }

        if ((stHandler == null) && t.getTransactionType().equals("TransferWithdrawTransaction") && !ObdeTraActivity.isSyncUpdate) {
            // An all-accounts list without an account never shows this alert, because account must
            // be non-null.
            if ((account != null) && (t.getAccountId().longValue() != account.getId().longValue()) && (t.getRecipientAccountId().longValue() != account.getId().longValue())) {

                transferFromAccountAlertView = t.getAccount();
                transferToAccountAlertView = t.getRecipientAccount();

                final String title = getResources().getString(R.string.ALERT_SUCCESSFUL_TRANSFER_A_B, t.getAccount().getName(), t.getRecipientAccount().getName());
                String btnFrom = String.format("%s %s", getResources().getString(R.string.BTN_OPEN), t.getAccount().getName());
                String btnTo = String.format("%s %s", getResources().getString(R.string.BTN_OPEN), t.getRecipientAccount().getName());
                final ActionSheetLikeViewButtons buttons = new ActionSheetLikeViewButtons(getContext());
                buttons.setButtonTitles(new String[]{btnFrom, btnTo});
                buttons.setCancelButtonTitle(R.string.BTN_OK);
                buttons.setOnActionSheetListener(this);
                // The "CUSTOM" tag is what onActionSheetClickedButtonAtIndex checks before opening
                // an account.
                buttons.setTag("CUSTOM");

                Handler handler = new Handler(Looper.getMainLooper());

                // The dialog is built 500 ms later on the main looper and stored in the inherited
                // dialog field. The action-sheet callbacks dismiss that field.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        dialog = new AlertDialog.Builder(getContext())
                                .setTitle(title).setView(buttons).show();

                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                dialog.dismiss();
                            }

                        });
                    }

                }, 500);

                //0 - from account, 1 - to account
            }
        }
    }

    /**
     * Acts only when the changed account is the one shown. It redraws the rows and reloads
     * balances at once, without the 100 ms delay that reloadShowBalanceArray adds. No new search
     * is started.
     */
    private void onAccountChanged(Object notifObject) {
        if (account != null) {
            Account acc = (Account) notifObject;
            if (acc.getId().longValue() == account.getId().longValue()) {
                reloadTableData();
                reloadShowBalanceArrayDelayed();
            }
        }
    }

    /**
     * When the shown account is deleted, the selection and both arrays are cleared and the empty
     * list is redrawn without a new search.
     */
    private void onAccountDeleted(Object notifObject) {
        if (account != null) {
            Account acc = (Account) notifObject;
            if (acc != null && acc.getId().longValue() == account.getId().longValue()) {
                selectedCellDataID = 0;
                transactionsArray.clear();
                transactionsAllTimeArray.clear();
                reloadTableData();
                reloadShowBalanceArrayDelayed();
            }
        } else if (transactionSearchInAllAccounts) {
            // The account's transactions went without a notice each: its rows leave the list here
            // (the search starts nothing once no account is left).
            transactionsArray.clear();
            transactionsAllTimeArray.clear();
            reloadTableData();
            updateTransactionsArray();
        }
    }

    /**
     * Expects an Integer notification object. A value of 1 turns off array updates until
     * onSyncUpdateEnded; any other value leaves them as they are.
     */
    private void onSyncUpdateStarted(Object notifObject) {
        boolean isSyncRunning = ((Integer) notifObject == 1);
        if (isSyncRunning) {
            disableTransactionArrayUpdate();
        }
    }

    /**
     * Accepts either an Integer equal to 1 or a Boolean true as the end signal; any other object
     * leaves updates disabled. The end runs one new search to make up for the events that were
     * ignored during the sync.
     */
    private void onSyncUpdateEnded(Object object) {
        boolean finished = false;
        if (object instanceof Integer) {
            finished = ((Integer) object == 1);
        } else if (object instanceof Boolean) {
            finished = (Boolean) object;
        }
        if (finished) {
            enableTransactionArrayUpdate();
            updateTransactionsArray();
            reloadShowBalanceArray();
        }
    }

    /**
     * While an import runs, the create, change and delete handlers return early. onImportEnded
     * then runs one full search instead.
     */
    private void onImportStarted(Object notifObject) {
        disableTransactionArrayUpdate();
    }

    private void onImportEnded(Object notifObject) {
        enableTransactionArrayUpdate();
        updateTransactionsArray();
        reloadShowBalanceArray();
    }

    /**
     * Settings affect only how rows are drawn, so the rows are regrouped and redrawn without a new
     * search.
     */
    private void onUsersSettingsChanged(Object notifObject) {
        reloadTableData();
    }

    /**
     * Clears the selection and scrolls to the top. The redraw comes 300 ms later; in reconcile
     * mode getCellForRowAtPosition then draws every cell collapsed and unselected.
     */
    private void onEnterReconcile(Object notifObject) {
        currentFilterReconcile = 1;
        selectedCellDataID = 0;
        scrollTo(0, 0);

        postDelayed(new Runnable() {

            @Override
            public void run() {
                reloadTableData();
            }

        }, 300);
    }

    /**
     * Leaving reconcile mode starts a new search after 300 ms, so reconciled flags changed in the
     * meantime are read again.
     */
    private void onExitReconcile(Object notifObject) {
        currentFilterReconcile = 1;
        postDelayed(new Runnable() {

            @Override
            public void run() {
                updateTransactionsArray();
            }

        }, 300);

    }

    private void onCategoryUpdated(Object notifObject) {
        reloadTableData();
    }

    /**
     * Takes effect at the next updateTransactionsArray; no search is started here.
     */
    public void setCurrentFilterReconcile(int currentFilterReconcile) {
        this.currentFilterReconcile = currentFilterReconcile;
    }

    /**
     * Ignored while updates are disabled. A new transaction of the shown account becomes the
     * selected, expanded row. Then comes a scope check. If the transaction is dated before the
     * period start, the alert may show and the row is not added; otherwise it is appended to both
     * arrays. The search started at the end replaces both arrays with sorted results.
     */
    private void onTransactionCreated(Object object) {

        if (transactionArrayUpdateDisabled) {
            return;
        }
        Transaction t = (Transaction) object;

        Account acc = t.getAccount();

        // Selection uses equals on the account, while the scope check below compares ids.
        if (acc != null && acc.equals(account)) {
            selectedCellDataID = t.getId();
            selectedCellIsMaximized = true;

        }

        if ((account != null && acc != null && acc.getId().longValue() == account.getId().longValue()) || transactionSearchInAllAccounts) {

            Date fromDate = Transaction.fromDateForPeriod(transactionFilterPeriodMask);

            // For example, a transaction dated one day before fromDateForPeriod falls outside the
            // shown period: it triggers the alert, subject to the one-second throttle, and is not
            // added.
            if (DateHelper.isDateEarlierThanDate(t.getDate(), fromDate)) {
                if (new Date().getTime() - lastAlertShownTime.getTime() > 1000) {
                    new AlertDialog.Builder(getContext()).setMessage(
                            R.string.ALERT_PAST_TRANSACTION_CREATED).setPositiveButton(R.string.BTN_DISMISS, null).show();
                }
                lastAlertShownTime = new Date();
            } else {
                transactionsArray.add(t);
                transactionsAllTimeArray.add(t);
            }
        }
        reloadShowBalanceArray();
        updateTransactionsArray();
    }

    /**
     * Ignored while updates are disabled. The index is taken before the scope check, so a
     * transaction that left the shown account but is still found in transactionsArray also
     * triggers a new search, and that search drops it. Balances reload 2000 ms later in every
     * case, even when no search was started.
     */
    private void onTransactionChanged(Object object) {
        if (transactionArrayUpdateDisabled) {
            return;
        }
        Transaction t = (Transaction) object;

        int index = transactionsArray != null ? transactionsArray.indexOf(t) : -1;
        if ((t.getAccountId() != null && account != null && (t.getAccountId().longValue() == account.getId().longValue())) || transactionSearchInAllAccounts) {
            selectedCellDataID = 0;
            updateTransactionsArray();
        } else if (index != -1) {
            selectedCellDataID = 0;
            updateTransactionsArray();
        }


        postDelayed(new Runnable() {

            @Override
            public void run() {
                reloadShowBalanceArray();
            }

        }, 2000);


    }

    /**
     * Ignored while updates are disabled or when the object is not a Transaction. The scan resets
     * selectedCellDataID to 0 as soon as any listed row carries that id, and it skips the null
     * label row.
     */
    private void onTransactionDeleted(Object object) {
        if (transactionArrayUpdateDisabled) {
            return;
        }
        if (!(object instanceof Transaction)) {
            return;
        }

        Transaction transactionToDelet = (Transaction) object;

        Iterator<Transaction> iter = transactionsArray.iterator();

        while (iter.hasNext()) {


            Transaction checkT = iter.next();
            if (checkT == null) {
                continue;
            }
            if (selectedCellDataID == checkT.getId()) {
                selectedCellDataID = 0;
                break;
            }

        }

        // The unfiltered list is updated first, so the size comparison in
        // notifyDelegate_AboutSearchThreadChange sees the new count.
        if (transactionToDelet != null) {
            int indexOfDeleted = transactionsAllTimeArray != null ? transactionsAllTimeArray.indexOf(transactionToDelet) : -1;
            if (indexOfDeleted != -1) {
                transactionsAllTimeArray.remove(indexOfDeleted);
            }
        }
        int indexOfDeleted = transactionsArray != null ? transactionsArray.indexOf(transactionToDelet) : -1;
        // Only a row that is actually shown causes a redraw, a deselect callback to the listener
        // and a recheck of the label row. A balance reload and a full search follow either way.
        if (indexOfDeleted != -1) {
            transactionsArray.remove(indexOfDeleted);
            reloadTableData();
            if (mOnTransactionsTableViewControllerListener != null) {
                mOnTransactionsTableViewControllerListener.transactionDidSelected(null);
            }
            notifyDelegate_AboutSearchThreadChange();
        }
        reloadShowBalanceArray();

        updateTransactionsArray();

    }

    /**
     * Waits 100 ms before reloading balances, so the reload runs after work already queued on the
     * view.
     */
    private void reloadShowBalanceArray() {
        postDelayed(new Runnable() {

            @Override
            public void run() {
                reloadShowBalanceArrayDelayed();
            }

        }, 100);
    }

    /**
     * Does nothing until setAccount has created balances. When the reload is done,
     * balancesUpdated, the delegate method, redraws the rows.
     */
    private void reloadShowBalanceArrayDelayed() {
        if (balances != null) {
            if (transactionSearchInAllAccounts) {
                balances.loadAllAccounts();
            } else {
                balances.load();
            }
        }

    }

    /**
     * set account and make initial fetch, and reload table data
     *
     * @param acc account
     */

    public void setAccount(Account acc) {
        // Balances are created before the search starts, so the first drawn rows already carry
        // running balances. A null account leaves any previous balances object in place.
        account = acc;

        if (account != null && account.getId() != null) {
            balances = TransactionsBalanceResults.createWithAccount(account);
            balances.delegate = this;
            loadLastExpandedObject();
        }

        // Restores the row expanded before the list was last left. It uses the id and date read by
        // loadLastExpandedObject, and is skipped for read-only lists and for a stored id of 0.
        if ((this.lastExpandedTransactionBeforeExitId != null) && (this.lastExpandedTransactionBeforeExitId != 0) && !isReadOnly()) {
            selectedCellDataID = this.lastExpandedTransactionBeforeExitId;
            selectedExecuteDate = this.lastExpandedStExecuteDateBeforeExit;
            selectedCellIsMaximized = true;
        }

        reloadShowBalanceArray();

        updateTransactionsArray();

        updateAccountLastViewedByUserDate();
    }

    /**
     * A null group starts no search. The next all-accounts search then falls back to every account
     * of the user.
     */
    public void setAccountGroup(AccountGroup accountGroup) {
        selectedAccountGroup = accountGroup;
        if (selectedAccountGroup != null) {
            updateTransactionsArray();
        }
    }

    /**
     * Returns at once while updates are disabled. With a non-empty search string in an editable
     * list, the masks are widened to All for this call only and restored at the end, so the stored
     * filters stay unchanged. For example, a type mask for expenses and the search "rent" search
     * every type, and the mask afterwards again reads expenses.
     */
    public void updateTransactionsArray() {
        if (transactionArrayUpdateDisabled) {
            return;
        }

        int mask = transactionFilterTypeMask;
        int status = transactionFilterStatusMask;
        int period = transactionFilterPeriodMask;

        if ((searchString!=null) && (searchString.length() > 0 && !isReadOnly)) {
            transactionFilterTypeMask = Transaction.TransactionTypeEnum.TransactionTypeAll;
            transactionFilterStatusMask = Transaction.TransactionStatusEnum.TransactionStatusAll;
            transactionFilterPeriodMask = Transaction.TransactionPeriodEnum.TransactionPeriodAll;
        }

        // Tells the listener before the search starts. The result arrives later through
        // searchThreadDidFinishSearchWithResult.
        if (mOnTransactionsTableViewControllerListener != null) {
            mOnTransactionsTableViewControllerListener.didStartSearchForData();
        }

        // Only the type mask and, for one account, the status mask reach the search. The period is
        // applied afterwards in searchThreadDidFinishSearchWithResult, which skips it while a
        // search string is set.
        if (!transactionSearchInAllAccounts) {
            ObdeTraManager.sharedManager().startSearchThreadForAccountTransactionsV2(account, transactionFilterTypeMask,
                    transactionFilterStatusMask, sortByFieldName, searchString, isAscending, this, currentFilterReconcile);

        } else {
            List<Account> list = null;

            if (selectedAccountGroup != null) {
                list = selectedAccountGroup.getAccounts();
            } else {
                list = ObdeTraManager.sharedManager().getUser().getAccounts();
            }

            ObdeTraManager.sharedManager().startSearchThreadForAllAccountsTransactionsV2(list,
                    transactionFilterTypeMask, 0,
                    sortByFieldName, searchString, isAscending, this, currentFilterReconcile);
        }

        transactionFilterTypeMask = mask;
        transactionFilterStatusMask = status;
        transactionFilterPeriodMask = period;

    }

    @Override
    public Account getAccount() {
        return account;
    }

    public AppSettings getAppSettings() {
        return appSettings;
    }

    public int getTransactionFilterPeriodMask() {
        return transactionFilterPeriodMask;
    }

    public int getTransactionFilterStatusMask() {
        return transactionFilterStatusMask;
    }

    public int getTransactionFilterTypeMask() {
        return transactionFilterTypeMask;
    }

    /**
     * Each of these setters stores the filters and then searches again.
     */
    public void setTransactionFilterPeriodMask(int periodMask) {
        transactionFilterPeriodMask = periodMask;
        saveFilters();
        updateTransactionsArray();
    }

    public void setTransactionFilterStatusMask(int statusMask) {
        transactionFilterStatusMask = statusMask;
        saveFilters();
        updateTransactionsArray();
    }

    /**
     * Reads rows from listGroupedTransactions. It has three view types so the list recycles
     * header, transaction and label views separately; getItemViewType decides which one a row
     * uses.
     */
    public class InnerAdapter extends ArrayAdapter<Object> {
        protected LayoutInflater layoutInflater;
        protected static final int VIEW_HEADER = 0;
        protected static final int VIEW_TRANSACTION = 1;
        protected static final int VIEW_BOTTOM_INFO = 2;

        public InnerAdapter(Context context, int resource, int textViewResourceId, LayoutInflater inflater) {
            super(context, resource, textViewResourceId);
            layoutInflater = inflater;
        }

        @Override
        public int getCount() {
            if (listGroupedTransactions == null) {
                return 0;
            }
            return listGroupedTransactions.size();
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * A negative position gives null; onItemLongClick can pass one after subtracting header
         * views. Under a sort field other than "date", listGroupedTransactions is a straight copy
         * of transactionsArray, so reading transactionsArray at the same index gives the same
         * element.
         */
        @Override
        public Object getItem(int position) {
            if (position < 0) return null;
            if (sortByFieldName != null && !sortByFieldName.equals(DEFAULT_SORT_FIELD_NAME))
                return transactionsArray.get(position);
            return listGroupedTransactions.get(position);
        }

        /**
         * Headers and the label row report -1, so firstTimeLoadCheck can only match transaction
         * rows.
         */
        @Override
        public long getItemId(int position) {
            if (getItemViewType(position) == VIEW_TRANSACTION && getItem(position) instanceof Transaction) {
                return ((Transaction) getItem(position)).getId();
            }
            return -1;
        }

        /**
         * The type comes from the element's class: a String is a header, a Transaction is a cell,
         * and null is the label row.
         */
        @Override
        public int getItemViewType(int position) {

            if (listGroupedTransactions.get(position) != null && listGroupedTransactions.get(position) instanceof String) {
                return VIEW_HEADER;
            } else if (listGroupedTransactions.get(position) != null && listGroupedTransactions.get(position) instanceof Transaction) {
                return VIEW_TRANSACTION;
            }
            return VIEW_BOTTOM_INFO;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCellForRowAtPosition(position, convertView, parent);
        }

        public LayoutInflater getLayoutInflater() {
            return layoutInflater;
        }
    }

    /**
     * Because the view type is checked first, a recycled header view is always a header layout. A
     * recycled transaction cell is collapsed without animation when it is expanded but its new row
     * is not the selected, maximized one. A null transaction or the label row falls through to
     * cellBottomInfo.
     */
    protected View getCellForRowAtPosition(int position, View convertView, ViewGroup parent) {

        if (adapter.getItemViewType(position) == InnerAdapter.VIEW_HEADER) {
            View view = convertView;
            if (view == null) {
                view = ((InnerAdapter) adapter).getLayoutInflater().inflate(com.brivivik.androidphone_free.R.layout.header_grouped_listview, parent, false);
            }
            ((TextView) view.findViewById(com.brivivik.androidphone_free.R.id.txtHeader)).setText((String) adapter.getItem(position));
            return view;
        } else if (adapter.getItemViewType(position) == InnerAdapter.VIEW_TRANSACTION) {

            final Transaction t = (Transaction) adapter.getItem(position);

            if (t != null) {
                RegularTransactionsTableViewCell c = null;
                if (convertView instanceof RegularTransactionsTableViewCell) {
                    c = (RegularTransactionsTableViewCell) convertView;
                }
                if (c == null) {
                    c = new RegularTransactionsTableViewCell(getContext());
                }

                if (c.isCellInSecondState() && !(isSelectedTransaction(t) && selectedCellIsMaximized)) {
                    c.setCellStateFirstWithoutAnimation();
                }

                c.setOnTransactionsTableViewCell(AccountTransactionsTableViewController.this);
                // Rows get 0.0 as their balance when no balances object exists.
                c.setTransactionWithBalance(t, position, balances != null ? balances.balanceForTransaction(t) : Double.valueOf(0.0));
                c.setupCellForSearchInAllAccounts(transactionSearchInAllAccounts);

                // In reconcile mode, when the subclass allows it, every cell is drawn collapsed
                // and unselected, whatever the selection.
                if (((AppDelegate) ((Activity) getContext()).getApplication()).isInReconcileMode() && isReconciledFunctionalityEnabled()) {
                    c.setCellStateFirstWithoutAnimation();
                    c.setSelectedCell(false, false);
                } else {
                    if (isSelectedTransaction(t) && selectedCellIsMaximized) {
                        c.setCellStateSecondWithoutAnimation();
                        // previousSelectedCell follows the view that currently shows the
                        // selection, so the next tap can collapse it.
                        previousSelectedCell = c;
                    }
                    c.setSelectedCell(isSelectedTransaction(t) && selectedCellIsMaximized, false);
                }

                return c;
            }

        }

        return cellBottomInfo;
    }

    protected boolean isReconciledFunctionalityEnabled() {
        return true;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    protected boolean isSaveExpandObjectFunctionalityEnabled() {
        return true;
    }

    /**
     * Only taps on transaction cells are handled. A read-only list only moves the selection. In
     * reconcile mode a tap calls setTransactionReconciled, after a confirmation when the row is
     * already reconciled. Otherwise the tapped cell toggles between collapsed and expanded.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {

        if (!(view instanceof RegularTransactionsTableViewCell)) {
            return;
        }

        // corrected position, this include all position, including section header and title(if exists)
        position -= getHeaderViewsCount();

        // tap on header or title, no need to do anything
        if (position < 0) {
            return;
        }

        Transaction t;
        // getTransactionDTO is assigned to a Transaction, so report cells give a TransactionDTO
        // here. isSelectedTransaction compares it by id and date.
        if (view instanceof CustomReportTransactionTableViewCell) {
            CustomReportTransactionTableViewCell reportCell = (CustomReportTransactionTableViewCell) view;
            t = reportCell.getTransactionDTO();
        } else {
            RegularTransactionsTableViewCell cell = (RegularTransactionsTableViewCell) view;
            t = cell.getTransaction();
        }

        if (isReadOnly) {
            // In a read-only list, a tap on the row that is already selected does nothing.
            // Otherwise the old cell is deselected and redrawn, and the new one toggles its
            // selected state.
            if (!isSelectedTransaction(t) || selectedCellDataID == 0) {
                if (previousSelectedCell != null) {
                    previousSelectedCell.setSelectedCell(false, isReadOnly);
                    previousSelectedCell.refreshCell();
                }
                RegularTransactionsTableViewCell cell = (RegularTransactionsTableViewCell) view;
                cell.setSelectedCell(!cell.isSelectedCell(), isReadOnly);
                previousSelectedCell = cell;
                selectedCellDataID = cell.getTransactionId();
                selectedExecuteDate = t.getDate().getTime();

                if (mOnTransactionsTableViewControllerListener != null) {
                    mOnTransactionsTableViewControllerListener.transactionDidSelected(t);
                }
            }
            return;
        }

        if (t != null && ((AppDelegate) ((Activity) getContext()).getApplication()).isInReconcileMode() && isReconciledFunctionalityEnabled()) {
            if (t.getReconciled()) {
                final Transaction reconciledTransaction = t;
                new AlertDialog.Builder(getContext()).setMessage(
                        R.string.ALERT_UNRECONCILE_RECONCILED_TRANSACTION).setNegativeButton(R.string.BTN_CANCEL, null).setPositiveButton(R.string.BTN_SET_AS_NOT_RECONCILED,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ObdeTraManager.sharedManager().setTransactionReconciled(reconciledTransaction);
                                reloadTableData();
                            }
                        }).show();
            } else {
                ObdeTraManager.sharedManager().setTransactionReconciled(t);
                reloadTableData();
            }
        } else {

            // Before the new cell toggles, the previously selected cell is deselected, its
            // animation is cancelled, and it is collapsed if it was expanded.
            if (selectedCellDataID != 0 && previousSelectedCell != null) {
                previousSelectedCell.setSelectedCell(false, isReadOnly);
                previousSelectedCell.refreshCell();
                previousSelectedCell.cancelExpandAnimation();
                if (previousSelectedCell.isCellInSecondState()) {
                    previousSelectedCell.toggleCellState();
                }
            }

            if (mOnTransactionsTableViewControllerListener != null) {
                mOnTransactionsTableViewControllerListener.transactionDidSelected(t);
            }

            RegularTransactionsTableViewCell cell = (RegularTransactionsTableViewCell) view;
            // Computed before the toggle: a cell that did not report the second state becomes the
            // maximized selection.
            selectedCellIsMaximized = !cell.isCellInSecondState();

            cell.toggleCellState();

            cell.setSelectedCell(!cell.isCellInSecondState(), isReadOnly);
            previousSelectedCell = cell;

            // Lines that read isCellInSecondState after toggleCellState treat false as the
            // expanding case. A false result stores the row id and date and may scroll; a true
            // result clears them.
            if (!cell.isCellInSecondState()) {
                lastExpandedTransactionBeforeExitId = cell.getTransactionId();
                lastExpandedStExecuteDateBeforeExit = cell.transaction.getDate().getTime();

                // Row edges in pixels, from 44 dp per row with 108 dp added for the bottom. For
                // position 3 with no header views, top is pxFromDp(132) and bottom is
                // pxFromDp(240). When bottom passes the measured height, the list scrolls to the
                // next row after 280 ms.
                int bottom  = (int) GraphicsHelper.pxFromDp(getContext(),(position +getHeaderViewsCount())* 44 + 108);
                int top = (int) GraphicsHelper.pxFromDp(getContext(),(position  + getHeaderViewsCount())* 44);


                if (bottom > getMeasuredHeight()) {
                    final int finalPos = position + getHeaderViewsCount() + 1;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            smoothScrollToPosition(finalPos);
                        }
                    }, 280);
                } else if (getScrollY() < top) {
                    final int finalPos = position + getHeaderViewsCount() - 1;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            smoothScrollToPosition(finalPos);
                        }
                    }, 280);
                }
            }

            // The selection is recorded on collapse as well as on expand, so redraws keep the row
            // highlighted.
            this.selectedCellDataID = cell.getTransactionId();
            selectedExecuteDate = t.getDate().getTime();

            // During the first load a collapse does not clear the stored id, so the row restored
            // at start stays the saved one.
            if (isSaveExpandObjectFunctionalityEnabled()) {
                if (cell.isCellInSecondState() == true) {
                    if (!isFirstTimeLoad) {
                        lastExpandedTransactionBeforeExitId = 0L;
                        lastExpandedStExecuteDateBeforeExit = 0L;
                    }
                } else {
                    lastExpandedTransactionBeforeExitId = cell.getTransactionId();
                    lastExpandedStExecuteDateBeforeExit = cell.transaction.getDate().getTime();
                }
                saveExpandedObject(cell.isCellInSecondState());
            }
        }
    }

    /**
     * Runs after every search result, but only the first one can scroll: the posted runnable turns
     * isFirstTimeLoad off. The scan compares adapter item ids with the stored id and moves to the
     * first match, adjusted for header views.
     */
    protected void firstTimeLoadCheck() {
        if ((lastExpandedTransactionBeforeExitId != null) && isFirstTimeLoad && (lastExpandedTransactionBeforeExitId != 0) && !isReadOnly()) {
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                if (adapter.getItemId(i) == lastExpandedTransactionBeforeExitId) {
                    setSelection(i - getHeaderViewsCount());
                    break;
                }
            }
        }

        post(new Runnable() {

            @Override
            public void run() {
                isFirstTimeLoad = false;
            }

        });
    }

    /**
     * Replaces both arrays with the new result. A read-only list keeps only "WithdrawTransaction"
     * rows. The period filter keeps rows on or after the period start; it is skipped for the All
     * period, while a search string is set, or when isFilterAllow is false. For example, 10
     * results with 4 inside the period give 4 visible rows, 10 in the all-time list, and then the
     * label row.
     */
    public void searchThreadDidFinishSearchWithResult(SearchThreadHandler searchThreadHandler, List<Transaction> array, boolean isFiltered) {

        transactionsArray.clear();

        List<Transaction> arrayForData = array;
        if (isReadOnly()) {
            arrayForData = new ArrayList<Transaction>();

            for (Transaction t : array) {
                if (t.getTransactionType().equals("WithdrawTransaction")) {
                    arrayForData.add(t);
                }
            }
        }

        if (isFilterAllow()) {
            if (transactionFilterPeriodMask == Transaction.TransactionPeriodEnum.TransactionPeriodAll) {
                transactionsArray.addAll(arrayForData);
            } else {
                if (searchString != null && searchString.length() > 0) {
                    transactionsArray.addAll(arrayForData);
                } else {

                    List<Transaction> trasactionAddArray = new ArrayList<Transaction>();
                    Date fromDate = Transaction.fromDateForPeriod(transactionFilterPeriodMask);

                    for (Transaction t : arrayForData) {
                        if (DateHelper.isDateLaterOrSameAsDate(t.getDate(), fromDate)) {
                            trasactionAddArray.add(t);
                        }
                    }
                    transactionsArray.addAll(trasactionAddArray);
                }
            }
        } else {
            transactionsArray.addAll(arrayForData);
        }

        transactionsAllTimeArray.clear();

        // The all-time list gets the rows from before the period filter but after the read-only
        // cut, so the size comparison covers the same kind of rows.
        transactionsAllTimeArray.addAll(arrayForData);

        reloadTableData();

        // firstTimeLoadCheck is posted so it runs after reloadTableData, when the adapter already
        // counts the new rows.
        post(new Runnable() {

            @Override
            public void run() {
                firstTimeLoadCheck();
            }
        });

        // Adds or removes the label row and reports the result to the listener.
        notifyDelegate_AboutSearchThreadChange();

    }

    /**
     * Results for scheduled transactions are not used by this list.
     */
    @Override
    public void searchThreadDidFinishSearchWithResultScheduled(SearchThreadHandler searchThreadHandler, List<ScheduledTransactionHandler> array, boolean isFiltered) {

    }

    /**
     * Every change to transactionsArray must go through here to reach the screen. Fast scroll
     * turns on at 100 adapter rows, headers and label row included.
     */
    public void reloadTableData() {
        computeGroupByMonthModelData();
        isCurrencyNeedToDisplay = checkNeedToShowCurrency();
        adapter.notifyDataSetChanged();
        setFastScrollEnabled(adapter.getCount() >= 100);
    }

    /**
     * With grouping on, the sections come in this order: forecasted, pending, then month groups of
     * rows with status 2. Without it, every row goes into month groups.
     */
    private void computeGroupByMonthModelData() {
        listGroupedTransactions.clear();
        if (groupPendingForecasted) {
            computeGroupByMonthModelData(Transaction.TransactionStatusEnum.TransactionStatusForecasted);
            computeGroupByMonthModelData(Transaction.TransactionStatusEnum.TransactionStatusPending);
            computeGroupByMonthModelDataCleared(true);
        } else {
            computeGroupByMonthModelDataCleared(false);
        }
    }

    /**
     * Works only under the "date" sort. The first scan only finds out whether any row has this
     * status, so an empty section gets no header. Pending rows are titled with LBL_FILTER_STATUS1
     * and any other status with LBL_REPORT_FORECAST. Null rows never match, so the label row stays
     * out of these sections.
     */
    private void computeGroupByMonthModelData(final int state) {
        if (sortByFieldName.equals(DEFAULT_SORT_FIELD_NAME)) {
            int firstIndex = -1;
            for (int i = 0; i < transactionsArray.size(); i++) {
                Object obj = transactionsArray.get(i);
                if (obj != null) {
                    if (isStateMatch(obj, state)) {
                        firstIndex = i;
                        break;
                    }
                }
            }
            
            if (firstIndex != -1) {
                if (state == Transaction.TransactionStatusEnum.TransactionStatusPending) {
                    listGroupedTransactions.add(getResources().getString(R.string.LBL_FILTER_STATUS1));
                } else {
                    listGroupedTransactions.add(getResources().getString(com.brivivik.androidphone_free.R.string.LBL_REPORT_FORECAST));
                }
                for (int i = 0; i < transactionsArray.size(); i++) {
                    Object obj = transactionsArray.get(i);

                    if (obj != null) {
                        if (isStateMatch(obj, state)) {
                            listGroupedTransactions.add(obj);
                        }
                    }
                }

            }
        }
    } 

    /**
     * A header is inserted whenever a row's month or year differs from the previous header's. This
     * relies on the search result already being in date order; otherwise the same month can get
     * several headers. A null row is copied as it is and does not start a group. Under any other
     * sort, the rows, nulls included, are copied without headers.
     */
    private void computeGroupByMonthModelDataCleared(boolean isFilterState) {
        if (sortByFieldName.equals(DEFAULT_SORT_FIELD_NAME)) {
            Calendar currentGroup = null;
            Date now = new Date();
            Calendar today = Calendar.getInstance();
            today.setTime(now);

            // Calendar.add moves across the year boundary, so when today is in January, December
            // of the year before is titled LAST_MONTH.
            Calendar nowMonthAgo = Calendar.getInstance();
            nowMonthAgo.setTime(now);
            nowMonthAgo.add(Calendar.MONTH, -1);

            for (int i = 0; i < transactionsArray.size(); i++) {
                Object obj = transactionsArray.get(i);

                if (obj == null) {
                    listGroupedTransactions.add(obj);
                    continue;
                }
                if (isFilterState) {
                    boolean isCleared = isStateMatch(obj, 2);
                    if (!isCleared) {
                        continue;
                    }
                }
                Calendar current = Calendar.getInstance();
                current.setTime(getDate(obj));

                if (currentGroup == null || currentGroup.get(Calendar.MONTH) != current.get(Calendar.MONTH) || currentGroup.get(Calendar.YEAR) != current.get(Calendar.YEAR)) {

                    String headerTitle;

                    // Titles go from near to far: THIS_MONTH, LAST_MONTH, then the month name
                    // alone within the current year, and "MMMM, yyyy" for earlier years. For
                    // example, a row from the same month two years ago gets the month name
                    // followed by a comma and the year.
                    if (current.get(Calendar.YEAR) == today.get(Calendar.YEAR) && current.get(Calendar.MONTH) == today.get(Calendar.MONTH)) {
                        headerTitle = getResources().getString(com.brivivik.androidphone_free.R.string.THIS_MONTH);
                    } else if (current.get(Calendar.YEAR) == nowMonthAgo.get(Calendar.YEAR) && current.get(Calendar.MONTH) == nowMonthAgo.get(Calendar.MONTH)) {
                        headerTitle = getResources().getString(com.brivivik.androidphone_free.R.string.LAST_MONTH);
                    } else if (current.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                        headerTitle = new SimpleDateFormat("MMMM", Locale.getDefault()).format(getDate(obj));
                    } else {
                        headerTitle = new SimpleDateFormat("MMMM, yyyy", Locale.getDefault()).format(getDate(obj));
                    }

                    listGroupedTransactions.add(headerTitle);
                    currentGroup = Calendar.getInstance();
                    currentGroup.setTime(getDate(obj));
                }

                listGroupedTransactions.add(obj);
            }
        } else {
            listGroupedTransactions.addAll(transactionsArray);
        }
    }

    /**
     * Returns null for any element that is neither type; callers pass only non-null rows.
     */
    private Date getDate(Object obj) {
        Date date = null;
        if (obj instanceof Transaction) {
            date = ((Transaction) obj).getDate();
        } else if (obj instanceof TransactionDTO) {
            date = ((TransactionDTO) obj).getDate();
        }
        return date;
    }

    private boolean isStateMatch(Object obj, final int state) {
        boolean isMatch = false;
        if (obj instanceof Transaction) {
            Transaction tr = (Transaction) obj;
            isMatch = tr.getStatus() == state;
        } else if (obj instanceof TransactionDTO) {
            TransactionDTO tr = (TransactionDTO) obj;
            isMatch = tr.getStatus() == state;
        }
        return isMatch;
    }

    public boolean getCurrencyNeedToDisplay() {
        return isCurrencyNeedToDisplay;
    }

    /**
     * Only all-accounts lists can show currencies. The test counts distinct currency names across
     * every account of the user, not only the listed rows or the selected group. For example, one
     * account in dollars and one in euros gives true.
     */
    private boolean checkNeedToShowCurrency() {

        if (transactionSearchInAllAccounts) {
            if (listGroupedTransactions == null) {
                return false;
            }

            Set<String> set = new HashSet<String>();

            for (Account acc : ObdeTraManager.sharedManager().getUser().getAccounts()) {
                set.add(acc.getCurrencyName());
            }

            if (set.size() > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the types named in the first test open the editor. The chain below picks the editor
     * mode; a type matching none of its branches starts the editor without EXTRA_TRANSACTION_TYPE.
     * The result returns to the hosting Activity under ACTIVITY_RESULT_CREATE_TRANSACTION.
     */
    public void tapEditTransaction(final Transaction t) {

        if (t.getTransactionType().equals("DepositTransaction") || t.getTransactionType().equals("WithdrawTransaction") || t.getTransactionType().equals("TransferWithdrawTransaction") || t.getTransactionType().equals("TransferDepositTransaction") || t.getTransactionType().equals("RefundTransaction") || t.getTransactionType().equals("ReconcileTransactionViewActivity") || t.transactionType() == 16) {

            Intent intent = new Intent(getContext(), TransactionVCActivity.class);

            intent.putExtra("EXTRA_IS_SCHEDULED", false);
            intent.putExtra("EXTRA_TRANSACTION_TO_EDIT", t);
            if (t.getTransactionType().equals("DepositTransaction")) {
                intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerIncome);

            } else if (t.getTransactionType().equals("WithdrawTransaction")) {
                intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerExpense);
            } else if (t.getTransactionType().equals("TransferWithdrawTransaction") || t.getTransactionType().equals("TransferDepositTransaction")) {
                intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerTransfer);
            } else if (t.getTransactionType().equals("RefundTransaction")) {
                intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerRefund);
            } else if (t.getTransactionType().equals("ReconcileTransaction")) {
                intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerAdjustBalance);
            } else if(t.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeTransferBudget) {
                intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerBudgetsTransfer);
            }


            ((Activity) getContext()).startActivityForResult(intent, TransactionVCActivity.ACTIVITY_RESULT_CREATE_TRANSACTION);
        }
    }

    @Override
    public void wantDuplicateTransactionActionStarted(
            RegularTransactionsTableViewCell sender, Transaction t,
            Intent startIntent) {
    }

    @Override
    public void wantEditTransactionActionStarted(
            RegularTransactionsTableViewCell sender, Transaction t,
            Intent startIntent) {
    }

    /**
     * Returning true consumes the long press: in reconcile mode, in a read-only list, and on
     * non-cell views. Returning false leaves it to the list when there is no transaction at the
     * adjusted position. Otherwise the cell's options open.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position,
                                   long id) {

        if (((AppDelegate) ((Activity) getContext()).getApplication()).isInReconcileMode()) {
            return true;
        }
        if (isReadOnly()) {
            return true;
        }

        if (!(view instanceof RegularTransactionsTableViewCell)) {
            return true;
        }

        if ((Transaction) adapter.getItem(position - getHeaderViewsCount()) == null) {
            return false;
        }
        RegularTransactionsTableViewCell cell = (RegularTransactionsTableViewCell) view;
        cell.tapOptionsButton(true);

        return true;
    }

    /**
     * Reacts only to sheets tagged "CUSTOM" by checkIfTransferBetweenAccountsOtherThanThisOne.
     * Inside ObdeTraActivity the account details fragment is pushed. In any other Activity, the
     * account is returned as the result under "accountDidSelectedFromSideBar" and the screen is
     * closed with onBackPressed.
     */
    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons s,
                                                  int index) {
        if (s.getTag().equals("CUSTOM")) {
            Account acc;

            if (index == 0) {
                acc = transferFromAccountAlertView;
            } else {
                acc = transferToAccountAlertView;
            }

            if (getContext() instanceof ObdeTraActivity) {
                AccountDetailsFragment fr = AccountDetailsFragment.newInstance(acc);
                ((ObdeTraActivity) getContext()).pushFragment(fr, true);
            } else {
                Intent intent = new Intent();

                intent.putExtra("accountDidSelectedFromSideBar", acc);
                ((Activity) getContext()).setResult(Activity.RESULT_OK, intent);
                ((Activity) getContext()).onBackPressed();
            }
            dialog.dismiss();
        }
    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons s) {
        dialog.dismiss();
    }

    public void wantMakeScheduledTransaction(RegularTransactionsTableViewCell sender, Transaction t) {
        if (mOnTransactionsTableViewControllerListener != null) {
            mOnTransactionsTableViewControllerListener.wantMakeScheduledTransaction(t);
        }
    }

    /**
     * After a refund, the editor may be reopened for the transaction returned in
     * "showEditDialogForTransaction", and a search runs 50 ms later. A filter result sets the type
     * when the "transactionType" extra is present and the period only when it is not. The status
     * mask is not read back here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TransactionVCActivity.ACTIVITY_RESULT_REFUND_FROM_INCOME) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    if(data.hasExtra("showEditDialogForTransaction")) {
                        tapEditTransaction((Transaction) data.getSerializableExtra("showEditDialogForTransaction"));
                    }
                }
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        updateTransactionsArray();
                    }
                }, 50);
            }
        } else if (requestCode == TransactionsFilterSelectViewActivity.ACTIVITY_RESULT_OBJECT_TABLES_FILTERS) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("transactionType")) {
                    setTransactionFilterTypeMask(data.getIntExtra("transactionType", Transaction.TransactionTypeEnum.TransactionTypeAll));
                } else if (data.hasExtra("transactionPeriod")) {
                    setTransactionFilterPeriodMask(data.getIntExtra("transactionPeriod", Transaction.TransactionPeriodEnum.TransactionPeriodAll));
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Loads the selected row from the database by id. An id of 0 or below gives null.
     */
    public Transaction getSelectedTransaction() {

        Transaction t = null;

        if (selectedCellDataID != 0 && selectedCellDataID > 0) {
            t = DatabaseLayer.getSharedLayer().getTransactionById(selectedCellDataID);
        }

        return t;
    }

    /**
     * The "sortField" and "sortAsc" extras carry the current sort to the sort picker.
     */
    public Intent getTopBarSortBundle() {

        Intent intent = new Intent();

        intent.putExtra("sortField", getSortByFieldName());
        intent.putExtra("sortAsc", isAscending());
        intent.putExtra("lblTitle", getResources().getString(R.string.LBL_SORT));

        return intent;
    }

    /**
     * "transactionType" and "transactionPeriod" are the same keys onActivityResult reads when the
     * filter screen returns.
     */
    public Intent getTopBarFilterBundle() {

        Intent i = new Intent();

        i.putExtra("transactionStatus", getTransactionFilterStatusMask());
        i.putExtra("transactionType", getTransactionFilterTypeMask());
        i.putExtra("transactionPeriod", getTransactionFilterPeriodMask());
        i.putExtra("lblTitle", getResources().getString(R.string.LBL_FILTERS));
        i.putExtra("EXTRA_MAKE_SAME_HEIGHT", true);
        i.putExtra("transactionStatusEnabled", true);


        return i;
    }

    public void clearTransactionsArray() {
        transactionsArray.clear();
        transactionsAllTimeArray.clear();
        reloadTableData();
    }

    /**
     * Appends at most one null. An empty list also gets one, which cellBottomInfo then draws as
     * the only row.
     */
    protected void showIncompleteTransactionsListLabel() {
        Transaction lastObject = null;

        if (transactionsArray.size() > 0) {
            lastObject = transactionsArray.get(transactionsArray.size() - 1);

            if (lastObject == null) //if labels exists
            {
                return; // do not add label
            }
        }

        transactionsArray.add(null);

        reloadTableData();
    }

    /**
     * On an empty list lastObject stays null as well; remove(null) then finds nothing and only the
     * redraw runs.
     */
    protected void hideIncompleteTransactionsListLabel() {
        Transaction lastObject = null;

        if (transactionsArray.size() > 0) {
            lastObject = transactionsArray.get(transactionsArray.size() - 1);
        }

        if (lastObject == null) { // a trailing null is the label row
            transactionsArray.remove(lastObject); // then remove it from tableview
            reloadTableData();
        }
    }

    /**
     * count leaves out a trailing null. For example, 4 visible rows plus the label, against 10
     * found, gives count 4, and the label stays. An empty visible list gives count -1, so 5 found
     * rows show the label and report showAllTransactionsPlaceholderRow as true.
     */
    protected void notifyDelegate_AboutSearchThreadChange() {
        setFastScrollEnabled(transactionsArray.size() >= 100);

        Transaction lastObject = null;

        if (transactionsArray.size() > 0) {
            lastObject = transactionsArray.get(transactionsArray.size() - 1);
        }

        int count = transactionsArray.size() - (lastObject == null ? 1 : 0); // transactions count without empty label

        if ((transactionsAllTimeArray.size() > 0) && (transactionsAllTimeArray.size() != count)) {
            showIncompleteTransactionsListLabel();
        } else {
            hideIncompleteTransactionsListLabel();
        }

        if (mOnTransactionsTableViewControllerListener != null) {
            mOnTransactionsTableViewControllerListener.searchResultChanged(transactionsArray, (account == null || account.transactionsHistoryCount() == 0), (transactionsAllTimeArray.size() > 0) && (count <= 0));
        }
    }

    public void setOnTransactionsTableViewControllerListener(
            OnTransactionsTableViewControllerListener l) {
        mOnTransactionsTableViewControllerListener = l;
    }

    public boolean getTransactionSearchInAllAccounts() {
        return transactionSearchInAllAccounts;
    }

    /**
     * Takes effect at the next search, notification or balance reload; no search is started here.
     */
    public void setTransactionSearchInAllAccounts(boolean transactionSearchInAllAccounts) {
        this.transactionSearchInAllAccounts = transactionSearchInAllAccounts;
    }

    public void balancesUpdated(TransactionsBalanceResults b) {
        reloadTableData();
    }

    /**
     * Plain transactions match by id alone. TransactionDTO rows must also match
     * selectedExecuteDate, so rows that share an id are told apart by date.
     */
    public boolean isSelectedTransaction(Transaction t) {
        if (!(t instanceof TransactionDTO)) {
            return selectedCellDataID != t.getId() ? false : true;
        }
        return (selectedCellDataID != t.getId() || selectedExecuteDate != t.getDate().getTime()) ? false : true;
    }

    /**
     * Every tick replaces the published list. It holds just the shown account when the app mode is
     * 0 and an account is set; otherwise it is null.
     */
    private void onUpdateContentVisibleAccountTimer() {
        List<Account> accounts = null;
        if (ObdeTraManager.sharedManager().getUser().getAppSettings().getAppMode() == 0 && account != null) {
            accounts = new ArrayList<Account>(Arrays.asList(account));
        }
        Account.setContentViewVisibleAccounts(accounts);
    }

    /**
     * Looks for any history entry marked new after the account's last-viewed date, or any marked
     * entry when the account was never viewed. Only then is the current time stored through
     * ObdeTraManager, so merely opening an account without new entries writes nothing.
     */
    protected void updateAccountLastViewedByUserDate() {
        if (account == null) {
            return;
        }

        if (appSettings.getAppMode() != 0) {
            return;
        }
        boolean containsNews = false;
        for (Transaction t : account.transactionsHistory()) {
            if (t.getMarkedAsNewSinceDate() != null && (account.getLastViewedByUserDate() == null || DateHelper.isDateLaterThanDate(t.getMarkedAsNewSinceDate(), account.getLastViewedByUserDate()))) {
                containsNews = true;
                break;
            }
        }

        if (containsNews) {
            ObdeTraManager.sharedManager().updateAccountLastViewedByUserDate(account, new Date());
        }
    }

    /**
     * Takes effect at the next reloadTableData.
     */
    public void setGroupPendingForecasted(boolean groupPendingForecasted) {
        this.groupPendingForecasted = groupPendingForecasted;
    }

    public void setIgnoreRunningBalance(boolean ignoreRunningBalance) {
        this.ignoreRunningBalance = ignoreRunningBalance;
    }

    /**
     * Clears the selection so no expanded row carries over. The flag itself applies from the next
     * search and the next tap.
     */
    public void setIsReadOnly(boolean value) {
        isReadOnly = value;
        selectedCellDataID = 0;
        selectedCellIsMaximized = false;
    }

    // Body of the delayed runnable in checkIfTransferBetweenAccountsOtherThanThisOne, as called by
    // AccountTransactionsTransferRunnable.
    static void showTransferDoneDialog(AccountTransactionsTableViewController controller, String title, ActionSheetLikeViewButtons buttons) {
        controller.dialog = new AlertDialog.Builder(controller.getContext())
                .setTitle(title).setView(buttons).show();

        controller.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                controller.dialog.dismiss();
            }

        });
    }
}
