/*
 * Shows a scrollable list of scheduled transactions grouped under date header rows and lets the
 * user act on one through an action sheet. Any reload goes through updateTransactionsArray. That
 * starts a search on the shared ObdeTraManager with this object as the delegate.
 * searchThreadDidFinishSearchWithResultScheduled then passes the result to updateTable, which
 * flattens it into transactionsAndDates, the mixed list InnerAdapter renders. Filter masks are
 * kept in SharedPreferences, while sort field and direction live in the user's AppSettings.
 * commonInit must run before any reload, because it creates the backing list and the adapter.
 */
package com.obdetra.androidphone.ContentArea.Scheduled.STScrollViewController;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.obdetra.androidphone.ContentArea.Accounts.Filters.TransactionsSortSelectorViewActivity;
import com.obdetra.androidphone.ContentArea.Transactions.TransactionsListViewController;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.ObjectTables.TransactionFilterPopup.TransactionsFilterSelectViewActivity;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.SearchHandlers.SearchThreadDelegate;
import com.obdetra.libmoneywiz.Core.SearchHandlers.SearchThreadHandler;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScheduledTransactionsListViewController extends TransactionsListViewController implements
        SearchThreadDelegate, NotificationObserver, ActionSheetLikeViewButtons.OnActionSheetListener {

    /**
     * Sort field name constant; commonInit takes the actual sort field from the user's app
     * settings instead.
     */
    public static final String DEFAULT_SORT_FIELD_NAME = "firstWaitingExecuteDate";

    /**
     * Receives search start and result callbacks and the action-sheet choices; every call site
     * checks it for null, so the list still works with no listener set.
     */
    protected ScheduledTransactionsListViewController.OnScheduledTransactionsListViewControllerListener mOnScheduledTransactionsListViewControllerListener;

    /**
     * Handler of the most recently tapped row, set in onItemClick and passed to whichever listener
     * method the chosen action-sheet button maps to.
     */
    private ScheduledTransactionHandler selectedTransactionHandler;
    /**
     * Backing list for the adapter: String entries are date headers and
     * ScheduledTransactionHandler entries are rows, each header placed before the rows that share
     * its label.
     */
    private List<Object> transactionsAndDates;
    /**
     * Guard that keeps a second tap from opening another action sheet; set on a row tap and
     * cleared by a button, cancel, dismissal or a tap that hits no row cell.
     */
    private boolean isPerformingTask;
    private boolean isSearchMode = false;

    public interface OnScheduledTransactionsListViewControllerListener {
        void scheduledScrollViewControllerDidStartSearch(ScheduledTransactionsListViewController scheduledScrollViewController);

        /**
         * cashFlowValid receives the search thread's shouldUpdateRunningBalance flag, and
         * isMainThread is passed as false from this class.
         */
        void searchResultChanged(ScheduledTransactionsListViewController scheduledScrollViewController, List<ScheduledTransactionHandler> filteredTransactions, boolean cashFlowValid, boolean isMainThread);

        void wantExecuteTransaction(ScheduledTransactionsListViewController scheduledScrollViewController, ScheduledTransactionHandler scheduledTransaction);

        void wantSkipTransaction(ScheduledTransactionsListViewController scheduledScrollViewController, ScheduledTransactionHandler scheduledTransaction);

        void wantEditTransaction(ScheduledTransactionsListViewController scheduledScrollViewController, ScheduledTransactionHandler scheduledTransaction);

        void wantDeleteTransaction(ScheduledTransactionsListViewController scheduledScrollViewController, ScheduledTransactionHandler scheduledTransaction);

        void wantDuplicateTransaction(ScheduledTransactionsListViewController scheduledScrollViewController, ScheduledTransactionHandler scheduledTransaction);

        /**
         * Asked for the calendar's date when search mode is switched off in setIsSearchMode.
         */
        Date getCalendarViewControllerDateToShow();

    }

    /**
     * Filter masks start as "all" and are overwritten by loadFilters only when a stored value
     * exists.
     */
    private int transactionFilterStatusMask = Transaction.TransactionStatusEnum.TransactionStatusAll;
    protected int transactionFilterPeriodMask = Transaction.TransactionPeriodEnum.TransactionPeriodAll;
    int heightCalendarContainer = 0;
    /**
     * Set by didSelectDate and to null while in search mode.
     */
    protected Date transactionsDateToShow = new Date();
    /**
     * When true, the overdue waiting-count notification triggers reloads and search results are
     * replaced by the overdue-only list.
     */
    private boolean showOverdue = false;

    public ScheduledTransactionsListViewController(Context context, AttributeSet attrs,
                                                   int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setShowOverdue(boolean showOverdue) {
        this.showOverdue = showOverdue;

    }

    public ScheduledTransactionsListViewController(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public ScheduledTransactionsListViewController(Context context, View view) {
        super(context, view);

    }

    /**
     * Each name registered here has a matching branch in notifDetected, so adding an event needs
     * both places changed.
     */
    private void addNotifications() {
        // Notifications
        ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SWITCHED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ALL_DATA_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SETTINGS_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED");
    }

    /**
     * Counts handlers with at least one waiting execution; for waiting counts 0, 2 and 1 it
     * returns 2.
     */
    private int countOverdues(List<ScheduledTransactionHandler> source) {
        int count = 0;
        for (ScheduledTransactionHandler schedule : source) {
            if (schedule.getWaitingExecutesCount() > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the localized today or yesterday label, otherwise the formatted date; a null date
     * that passes both checks yields an empty string, so the one today label groups every time of
     * day under a single header.
     */
    private String getTransactionDateString(Date transactionDate) {
        String result = "";
        if (DateHelper.isTodayDate(transactionDate)) {
            result = getContext().getString(R.string.BTN_TODAY);
        } else if (DateHelper.isYesterdayDate(transactionDate)) {
            result = getContext().getString(R.string.LBL_YESTERDAY);
        } else if (transactionDate != null) {
            result = DateHelper.stringDateValue(transactionDate);
        }
        return result;
    }

    /**
     * The notification object is ignored; every handled event triggers a full new search.
     */
    private void onDataReload(Object notifObject) {
        updateTransactionsArray();
    }

    /**
     * Notifies the adapter of a data change, which redraws the whole list, not only the visible
     * rows.
     */
    private void updateCellsInVisibleRange() {
        adapter.notifyDataSetChanged();

    }

    /**
     * Each label is compared only with the previous header, so rows must arrive ordered by date
     * for the groups to stay contiguous. Example: dates today, today, later day give ["Today", A,
     * B, "<later date>", C]. An empty source leaves only an empty list.
     */
    private void updateTable(List<ScheduledTransactionHandler> source) {

        transactionsAndDates.clear();

        if (source.size() > 0) {
            String headerText = getTransactionDateString(source.get(0).firstWaitingExecuteDate());
            transactionsAndDates.add(headerText);

            transactionsAndDates.add(source.get(0));

            if (source.size() > 1) {
                for (int i = 1; i < source.size(); i++) {
                    String transactionDateString
                            = getTransactionDateString(source.get(i).firstWaitingExecuteDate());
                    if (!transactionDateString.equals(headerText)) {
                        transactionsAndDates.add(transactionDateString);
                        headerText = transactionDateString;
                    }
                    transactionsAndDates.add(source.get(i));
                }

            }
        }
        updateCellsInVisibleRange();
    }


    /**
     * Returns early while updates are disabled; commonInit brackets its setup calls with disable
     * and enable so that no search starts midway.
     */
    private void updateTransactionsArrayAll() {

        if (!isTransactionsArrayUpdateEnabled()) return;

        // The current masks are saved so that the widening below affects only the search call and
        // is undone right after it.
        int oldTransactionTypeFilter = transactionFilterTypeMask;
        int oldTransactionFilterStatusMask = transactionFilterStatusMask;
        int oldTransactionPeriodFilterMask = transactionFilterPeriodMask;

        // While searching, all filters are temporarily widened
        if (searchString != null && searchString.length() > 0) {
            transactionFilterTypeMask = Transaction.TransactionTypeEnum.TransactionTypeAll;
            transactionFilterStatusMask = Transaction.TransactionStatusEnum.TransactionStatusAll;
            transactionFilterPeriodMask = Transaction.TransactionPeriodEnum.TransactionPeriodAll;
        }

        // The listener hears that a search is starting before the search request is made.
        if (mOnScheduledTransactionsListViewControllerListener != null) {
            mOnScheduledTransactionsListViewControllerListener.scheduledScrollViewControllerDidStartSearch(this);
        }


        // Only the type mask, sort field, search string and direction are passed. The result comes
        // back through searchThreadDidFinishSearchWithResultScheduled because this object is the
        // delegate.
        ObdeTraManager.sharedManager().startSearchThreadForScheduledTransactionsType(transactionFilterTypeMask, null, sortByFieldName, searchString, isAscending, this);


        transactionFilterTypeMask = oldTransactionTypeFilter;
        transactionFilterStatusMask = oldTransactionFilterStatusMask;
        transactionFilterPeriodMask = oldTransactionPeriodFilterMask;
    }

    /**
     * Keeps only handlers with waiting executions by collecting the others and removing them from
     * the manager's list. Example: waiting counts A=2, B=0, C=1 give resultArray [B] and a table
     * of [A, C]. removeAll acts on the very list object the manager returned.
     */
    private void updateTransactionsArrayOverdue() {

        List<ScheduledTransactionHandler> originalArray = ObdeTraManager.sharedManager().scheduledTransactionsHandlersArray();
        List<ScheduledTransactionHandler> resultArray = new ArrayList<ScheduledTransactionHandler>();

        for (ScheduledTransactionHandler scheduledTransactionHandler : originalArray) {
            if (scheduledTransactionHandler.getWaitingExecutesCount() > 0)
                ; // overdue, keep it
            else
                resultArray.add(scheduledTransactionHandler);
        }
        originalArray.removeAll(resultArray);

        updateTable(originalArray);
    }


    /**
     * Runs the superclass setup first, then applies padding and scroll settings, registers for
     * notifications, and loads filter and sort settings before creating the adapter.
     */
    protected void commonInit() {
        super.commonInit();
        // Converts 75dp to pixels for the screen density; at density 2.0 this gives 150 pixels.
        int paddingDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                75.0F, getResources().getDisplayMetrics());
        setPadding(0, 0, 0, paddingDp);
        // With clipping off, rows draw inside the bottom padding as they scroll, so the last row
        // can scroll clear of that band.
        setClipToPadding(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        addNotifications();

        // Updates are disabled around the filter and sort setters so that none of them starts a
        // search during setup.
        disableTransactionArrayUpdate();
        setSearchString("");
        loadFilters();
        setSortByFieldName(ObdeTraManager.sharedManager().getUser().getAppSettings().getScheduledTransactionsHistorySortAttr());
        setAscending(ObdeTraManager.sharedManager().getUser().getAppSettings().getScheduledTransactionsHistorySortAsc());
        enableTransactionArrayUpdate();

        // The backing list must exist before any search result arrives, because updateTable clears
        // it and the adapter reads it.
        transactionsAndDates = new ArrayList<Object>();
        // Resource ids are 0 because getView is overridden and never inflates a layout.
        adapter = new InnerAdapter(getContext(), 0, 0);
        setAdapter(adapter);
        setOnItemClickListener(this);
    }


    /**
     * Stores the selected calendar date and refreshes the list.
     */
    public void didSelectDate(Date date) {
        setTransactionsDateToShow(date);
    }

    protected int getAdapterCount() {
        return transactionsAndDates.size();
    }

    protected View getCellForRowAtPosition(int numberRow, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * Picks a header or row cell by view type and reuses convertView only when it is already that
     * cell class, so recycled views from the other type are never rebound.
     */
    protected View getAdapterView(int position, View convertView, ViewGroup parent) {
        int type = adapter.getItemViewType(position);
        if (type == 0) {
            ScheduledTransactionsScrollViewHeaderCell headerCell;
            if (convertView != null && convertView instanceof ScheduledTransactionsScrollViewHeaderCell)
                headerCell = (ScheduledTransactionsScrollViewHeaderCell)convertView;
            else
                headerCell = new ScheduledTransactionsScrollViewHeaderCell(getContext());
            String headerDate = (String)adapter.getItem(position);
            headerCell.setDate(headerDate);
            return headerCell;
        } else {
            ScheduledTransactionsScrollViewCell scheduledTransactionCell;
            if (convertView != null && convertView instanceof ScheduledTransactionsScrollViewCell)
                scheduledTransactionCell = (ScheduledTransactionsScrollViewCell)convertView;
            else
                scheduledTransactionCell = new ScheduledTransactionsScrollViewCell(getContext());
            ScheduledTransactionHandler scheduledTransaction = (ScheduledTransactionHandler)adapter.getItem(position);
            scheduledTransactionCell.setScheduledTransaction(scheduledTransaction, position);
            return scheduledTransactionCell;
        }
    }

    public int getTransactionFilterTypeMask() {
        return transactionFilterTypeMask;
    }

    /**
     * Headers appear only together with rows, so an empty backing list means no transactions are
     * shown.
     */
    public boolean isEmpty() {
        return transactionsAndDates.isEmpty();
    }

    protected boolean isNecessaryToAddCalendarContainer() {
        return true;
    }

    public boolean isSearchMode() {
        return isSearchMode;
    }

    /**
     * Reads each mask only if its key exists, leaving the current value otherwise; the keys must
     * match those written by saveFilters.
     */
    protected void loadFilters() {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        if (sharedPreferences.contains("tr_st_tbl_filter_type")) {
            transactionFilterTypeMask = sharedPreferences.getInt("tr_st_tbl_filter_type", Transaction.TransactionTypeEnum.TransactionTypeAll);
        }
        if (sharedPreferences.contains("tr_st_tbl_filter_status")) {
            transactionFilterStatusMask = sharedPreferences.getInt("tr_st_tbl_filter_status", Transaction.TransactionStatusEnum.TransactionStatusAll);
        }
        if (sharedPreferences.contains("tr_st_tbl_filter_period")) {
            transactionFilterPeriodMask = sharedPreferences.getInt("tr_st_tbl_filter_period", Transaction.TransactionPeriodEnum.TransactionPeriodAll);
        }
    }

    /**
     * Notifications may arrive on any thread, so handling is posted to the UI thread; this
     * requires the view's context to be an Activity.
     */
    public void notifDetected(final String notificationName, final Object notifObject, Object arg) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (notificationName.equals("MWM_EVENT_USER_SWITCHED")) {
                    onDataReload(notifObject);
                } else if (notificationName.equals("MWM_EVENT_ALL_DATA_DELETED")) {
                    onDataReload(notifObject);
                } else if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_CREATED")) {
                    onDataReload(notifObject);
                } else if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED")) {
                    onDataReload(notifObject);
                } else if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_DELETED")) {
                    onDataReload(notifObject);
                } else if (notificationName.equals("MWM_EVENT_USER_SETTINGS_CHANGED")) {
                    onDataReload(notifObject);
                } else if (notificationName.equals("MWM_EVENT_USER_SETTINGS_CHANGED")) {
                    onDataReload(notifObject);
                } else if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED")) {
                    if (showOverdue)
                        onDataReload(notifObject);
                }
            }
        });
    }

    /**
     * Button indexes follow the title order set in onItemClick: 0 execute, 1 skip, 2 edit, 3
     * delete, 4 duplicate. The guard is cleared and the dialog closed even when no listener is
     * set.
     */
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheetButtons, int buttonIndex) {
        if (mOnScheduledTransactionsListViewControllerListener != null) {
            if (buttonIndex == 0) {
                mOnScheduledTransactionsListViewControllerListener.wantExecuteTransaction(this, selectedTransactionHandler);
            } else if (buttonIndex == 1) {
                mOnScheduledTransactionsListViewControllerListener.wantSkipTransaction(this, selectedTransactionHandler);
            } else if (buttonIndex == 2) {
                mOnScheduledTransactionsListViewControllerListener.wantEditTransaction(this, selectedTransactionHandler);
            } else if (buttonIndex == 3) {
                mOnScheduledTransactionsListViewControllerListener.wantDeleteTransaction(this, selectedTransactionHandler);
            } else if (buttonIndex == 4) {
                mOnScheduledTransactionsListViewControllerListener.wantDuplicateTransaction(this, selectedTransactionHandler);
            }
        }
        isPerformingTask = false;
        dialog.dismiss();
    }

    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheetButtons) {
        isPerformingTask = false;
        dialog.dismiss();
    }

    /**
     * A sort result updates AppSettings and the current sort, then saves and re-searches only if
     * at least one extra was present. A filter result applies only the transaction type.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == TransactionsSortSelectorViewActivity.ACTIVITY_RESULT_OBJECT_TABLES_SORT) {
            if (resultCode == Activity.RESULT_OK) {
                boolean modified = false;
                AppSettings appSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();
                if (intent.hasExtra("sortField")) {
                    String sortField = intent.getStringExtra("sortField");
                    appSettings.setScheduledTransactionsHistorySortAttr(sortField);
                    setSortByFieldName(sortField);
                    modified = true;
                }
                if (intent.hasExtra("sortAsc")) {
                    boolean isAscending = intent.getBooleanExtra("sortAsc", false);
                    appSettings.setScheduledTransactionsHistorySortAsc(isAscending);
                    setAscending(isAscending);
                    modified = true;
                }
                if (modified) {
                    // The settings entity is updated and saved before the re-search, so the stored
                    // sort matches what is shown.
                    ObdeTraManager.sharedManager().updateEntity(appSettings);
                    ObdeTraManager.sharedManager().saveData();
                    updateTransactionsArray();
                }
            }
        } else if (requestCode == TransactionsFilterSelectViewActivity.ACTIVITY_RESULT_OBJECT_TABLES_FILTERS) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent.hasExtra("transactionType")) {
                    int transactionType = intent.getIntExtra("transactionType", Transaction.TransactionTypeEnum.TransactionTypeAll);
                    // Applied through the superclass setter, which receives the type from the
                    // filter screen or "all" when the extra has no value.
                    setTransactionFilterTypeMask(transactionType);
                }
            }
        }
    }

    /**
     * Only row cells open the action sheet; a header tap clears the guard at once. The position is
     * shifted by the list's header view count, because the adapter's indexes don't include those
     * views.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (isPerformingTask) return;
        isPerformingTask = true;
        if (v instanceof ScheduledTransactionsScrollViewCell) {
            position = position - getHeaderViewsCount();
            ScheduledTransactionsScrollViewCell cell = (ScheduledTransactionsScrollViewCell) v;
            selectedTransactionHandler = (ScheduledTransactionHandler) adapter.getItem(position);
            ActionSheetLikeViewButtons targetView = new ActionSheetLikeViewButtons(getContext());
            targetView.setButtonTitles(new int[]{R.string.BTN_EXECUTE, R.string.BTN_SKIP_SCHEDULED_TRANSACTION, R.string.BTN_EDIT, R.string.BTN_DELETE, R.string.BTN_DUPLICATE});
            targetView.setCancelButtonTitle(R.string.BTN_CANCEL);
            targetView.setOnActionSheetListener(this);
            targetView.setTag("CUSTOM");
            // The dialog title is built as "description (amount)" from the tapped cell's labels.
            dialog = new AlertDialog.Builder(getContext())
                    .setTitle(String.format("%s (%s)", cell.getDescriptionLabel().getText(), cell.getAmountLabel().getText()))
                    .setView(targetView)
                    .show();
            // Dismissing by back or an outside tap also clears the guard, so the next tap can open
            // a new sheet.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isPerformingTask = false;
                    ScheduledTransactionsListViewController.this.dialog.dismiss();
                }
            });
        } else {
            isPerformingTask = false;
        }
    }

    /**
     * commit writes the three masks synchronously before returning, under the keys loadFilters
     * reads.
     */
    protected void saveFilters() {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putInt("tr_st_tbl_filter_type", transactionFilterTypeMask);
        prefsEditor.putInt("tr_st_tbl_filter_status", transactionFilterStatusMask);
        prefsEditor.putInt("tr_st_tbl_filter_period", transactionFilterPeriodMask);
        prefsEditor.commit();
    }

    public void setOnScheduledTransactionsListViewControllerListener(OnScheduledTransactionsListViewControllerListener listener) {
        this.mOnScheduledTransactionsListViewControllerListener = listener;
    }

    public void searchThreadDidFinishSearchWithResult(SearchThreadHandler sender, List<Transaction> filteredTransactions, boolean shouldUpdateRunningBalance) {
    }

    /**
     * In overdue mode the table is rebuilt from the manager's full list, yet the listener still
     * receives the raw search result.
     */
    public void searchThreadDidFinishSearchWithResultScheduled(SearchThreadHandler sender, List<ScheduledTransactionHandler> filteredScheduledTransactions, boolean shouldUpdateRunningBalance) {
        if (showOverdue) {
            updateTransactionsArrayOverdue();
        } else {
            updateTable(filteredScheduledTransactions);
        }
        if (mOnScheduledTransactionsListViewControllerListener != null) {
            mOnScheduledTransactionsListViewControllerListener.searchResultChanged(this, filteredScheduledTransactions, shouldUpdateRunningBalance, false);
        }
    }

    /**
     * Entering search mode clears the date; leaving it restores the calendar's date only when a
     * listener is set, otherwise the date stays as it was.
     */
    public void setIsSearchMode(boolean isSearchMode) {
        this.isSearchMode = isSearchMode;
        if (isSearchMode) {
            transactionsDateToShow = null;
        } else if (mOnScheduledTransactionsListViewControllerListener != null) {
            transactionsDateToShow = mOnScheduledTransactionsListViewControllerListener.getCalendarViewControllerDateToShow();
        }
    }

    public void setTransactionsDateToShow(Date date) {
        transactionsDateToShow = date;
        updateTransactionsArray();
    }

    /**
     * Public entry point for every reload; it always runs the full search path.
     */
    public void updateTransactionsArray() {
        updateTransactionsArrayAll();
    }

    /**
     * Serves transactionsAndDates to the list, with two view types that tell headers and rows
     * apart.
     */
    protected class InnerAdapter extends ArrayAdapter {
        public InnerAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public int getCount() {
            return getAdapterCount();
        }

        @Override
        public Object getItem(int position) {
            return transactionsAndDates.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            // String entries map to the header type 0, which getAdapterView checks as a literal 0.
            if (transactionsAndDates.get(position) instanceof String) {
                return VIEW_TYPE_HEADER_DATE;
            }
            return VIEW_TYPE_TRANSACTION;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getAdapterView(position, convertView, parent);
        }

        @Override
        public int getViewTypeCount() {
            // Two view types let ListView keep header and row views in separate recycling pools.
            return 2;
        }

        private static final int VIEW_TYPE_HEADER_DATE = 0;
        private static final int VIEW_TYPE_TRANSACTION = 1;
    }
}
