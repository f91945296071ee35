/*
 * Shows the transactions of one budget as a list, reusing the account transaction table and
 * narrowing it for budgets. setBudget stores the budget, restores the row that was expanded last
 * time and starts a background search through ObdeTraManager, passing this controller as the
 * search delegate; results come back through searchThreadDidFinishSearchWithResult, which hands
 * them to the parent. Model notifications are registered in addNotifications and handled on the UI
 * thread in notifDetected: budget, transaction and scheduled-transaction events re-run the search,
 * while payee events only redraw rows. Filter masks and sort order are kept in the MW_PREFFS
 * shared preferences, and commonInit resets the type and period filters to All.
 */
package com.obdetra.androidphone.ContentArea.Budgets.TransactionsTableView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.ContentArea.Accounts.TransactionsTableView.AccountTransactionsTableViewController;
import com.obdetra.androidphone.ContentArea.Accounts.TransactionsTableView.RegularTransactionsTableViewCell;
import com.obdetra.androidphone.ObjectTables.CelllTransactionsSearchFiltered;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.SearchHandlers.SearchThreadDelegate;
import com.obdetra.libmoneywiz.Core.SearchHandlers.SearchThreadHandler;
import com.brivivik.androidphone_free.R;

import java.util.List;

public class BudgetTransactionsTableViewController extends AccountTransactionsTableViewController implements NotificationObserver, SearchThreadDelegate, RegularTransactionsTableViewCell.OnTransactionsTableViewCell {
    /**
     * The budget whose transactions are listed; null until setBudget and again after that budget
     * is deleted, in which case updateTransactionsArray only empties the list.
     */
    private Budget budget;
    /**
     * Outer listener for status taps; each cell's own listener reads this field at click time, so
     * a listener set after rows are bound still receives taps.
     */
    private RegularTransactionsTableViewCell.OnItemClickListener onItemClickListener;

    /**
     * Builds rows of three kinds by view type: 0 is a section header whose item is a String, 1 is
     * a Transaction row, and any other type is the notice that search results are filtered.
     */
    private class InnerAdapter extends com.obdetra.androidphone.ContentArea.Accounts.TransactionsTableView.AccountTransactionsTableViewController.InnerAdapter {
        public InnerAdapter(Context context, int resource, int textViewResourceId, LayoutInflater inflater) {
            super(context, resource, textViewResourceId, inflater);
        }

        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // A recycled view is reused only when it is already the right class; otherwise a new
            // cell is created.
            if (getItemViewType(position) == 0) {
                if (convertView == null) {
                    convertView = this.layoutInflater.inflate(R.layout.header_grouped_listview, viewGroup, false);
                }
                ((TextView) convertView.findViewById(R.id.txtHeader)).setText((String) getItem(position));
            } else if (getItemViewType(position) == 1) {
                Transaction trans = (Transaction) getItem(position);
                RegularTransactionsTableViewCell objCell = null;
                if (convertView instanceof RegularTransactionsTableViewCell) {
                    objCell = (RegularTransactionsTableViewCell) convertView;
                }
                if (objCell == null) {
                    objCell = new RegularTransactionsTableViewCell(getContext());
                }
                boolean isSelected = false;
                // A recycled cell may still be expanded from the row it showed before; unless this
                // transaction is the selected, maximized one, it is collapsed without animation so
                // the expanded state does not leak onto another row.
                if (objCell.isCellInSecondState() && !(BudgetTransactionsTableViewController.this.isSelectedTransaction(trans) && BudgetTransactionsTableViewController.this.selectedCellIsMaximized)) {
                    objCell.setCellStateFirstWithoutAnimation();
                }
                RegularTransactionsTableViewCell cell = objCell;
                cell.setOnTransactionsTableViewCell(BudgetTransactionsTableViewController.this);
                // The budget is passed with the transaction and row position, so the cell is drawn
                // in the context of this budget.
                cell.setTransaction(trans, BudgetTransactionsTableViewController.this.budget, position);
                // Only the selected transaction, and only while selectedCellIsMaximized is true,
                // is shown expanded and marked selected; every other row ends up collapsed and
                // unselected.
                if (BudgetTransactionsTableViewController.this.isSelectedTransaction(trans) && BudgetTransactionsTableViewController.this.selectedCellIsMaximized) {
                    cell.setCellStateSecondWithoutAnimation();
                }
                if (BudgetTransactionsTableViewController.this.isSelectedTransaction(trans) && BudgetTransactionsTableViewController.this.selectedCellIsMaximized) {
                    isSelected = true;
                }
                cell.setSelectedCell(isSelected, false);
                cell.setItemClickListener(new RegularTransactionsTableViewCell.OnItemClickListener() {
                    public void onStatusClick() {
                        if (BudgetTransactionsTableViewController.this.onItemClickListener != null) {
                            BudgetTransactionsTableViewController.this.onItemClickListener.onStatusClick();
                        }
                    }
                });
                return cell;
            } else {
                CelllTransactionsSearchFiltered searchItemCell = null;
                if (convertView instanceof CelllTransactionsSearchFiltered) {
                    searchItemCell = (CelllTransactionsSearchFiltered) convertView;
                }
                if (searchItemCell == null) {
                    searchItemCell = new CelllTransactionsSearchFiltered(getContext());
                }
                searchItemCell.setupCell(com.obdetra.libmoneywiz.R.string.ALERT_SEARCH_TRANSACTIOS_FILTERED, position);
                return searchItemCell;
            }
            // Only the header branch falls through to here; the other two branches return their
            // cell directly.
            return convertView;
        }
    }

    public BudgetTransactionsTableViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BudgetTransactionsTableViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BudgetTransactionsTableViewController(Context context, View view) {
        super(context, view);
    }

    /**
     * postedObject is cast to Budget without a null check, so it must be a non-null Budget; ids
     * are compared as long values, so two separate objects with the same id still match.
     */
    private void onBudgetChanged(Object postedObject) {
        if (this.budget != null && ((Budget) postedObject).getId().longValue() == this.budget.getId().longValue()) {
            updateTransactionsArray();
        }
    }

    /**
     * When the shown budget is deleted, both lists are emptied and the budget is dropped, so any
     * later updateTransactionsArray call takes its null-budget path.
     */
    private void onBudgetDeleted(Object postedObject) {
        Budget trans = (Budget) postedObject;
        if (this.budget != null && trans != null && trans.getId().longValue() == this.budget.getId().longValue()) {
            this.budget = null;
            this.transactionsArray.clear();
            this.transactionsAllTimeArray.clear();
            reloadTableData();
        }
    }

    private void onScheduledTransactionSkipped() {
        updateTransactionsArray();
    }

    private void onTransactionDeleted(Object postedObject) {
        // The search is re-run only when the deleted transaction is one currently listed, which
        // the contains check decides by equals.
        if ((postedObject instanceof Transaction) && this.transactionsArray.contains(postedObject)) {
            updateTransactionsArray();
        }
    }

    /**
     * Payee changes do not change which transactions belong to the budget, so rows are redrawn
     * without starting a new search.
     */
    private void onUsersSettingsChanged(Object postedObject) {
        reloadVisibleCells();
    }

    /**
     * Reloads the whole table, not only the rows on screen.
     */
    private void reloadVisibleCells() {
        reloadTableData();
    }

    /**
     * Gives the Runnable in notifDetected a way to reach the parent's handling for events this
     * class does not handle itself.
     */
    private void superNotifDetected(String notifName, Object postedObject, Object userInfo) {
        super.notifDetected(notifName, postedObject, userInfo);
    }

    /**
     * The two reconcile events are removed rather than added, so this controller is not registered
     * for them here, in line with isReconciledFunctionalityEnabled returning false.
     */
    protected void addNotifications() {
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_PAYEE_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_PAYEE_DELETED");
        ObdeTraManager.removeObserver(this, "MWM_EVENT_ACCOUNT_ENTERED_RECONCILE");
        ObdeTraManager.removeObserver(this, "MWM_EVENT_ACCOUNT_EXITED_RECONCILE");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED");
    }

    protected void commonInit() {
        super.commonInit();
        // Turning array updates off and then on again leaves updates enabled before the search is
        // started below.
        disableTransactionArrayUpdate();
        enableTransactionArrayUpdate();
        setSearchString("");
        // The stored status filter and sort order are kept, but the type and period masks are then
        // forced to All and written back, so each init resets those two stored values.
        loadFilters();
        this.transactionFilterTypeMask = Transaction.TransactionTypeEnum.TransactionTypeAll;
        this.transactionFilterPeriodMask = Transaction.TransactionPeriodEnum.TransactionPeriodAll;
        saveFilters();
        // At this point a budget may not be set yet; in that case the update only clears the list.
        updateTransactionsArray();
        // The adapter is created after the first search is started, and notifications are
        // registered last.
        this.adapter = new InnerAdapter(getContext(), 0, 0, (LayoutInflater) getContext().getSystemService("layout_inflater"));
        setAdapter(this.adapter);
        addNotifications();
    }

    public Budget getBudget() {
        return this.budget;
    }

    /**
     * Returning false turns off the filter feature of the parent table for budget lists.
     */
    protected boolean isFilterAllow() {
        return false;
    }

    /**
     * Returning false turns off the reconcile feature of the parent table, matching the reconcile
     * events removed in addNotifications.
     */
    protected boolean isReconciledFunctionalityEnabled() {
        return false;
    }

    protected void loadFilters() {
        // Defaults when nothing is stored: all types, all statuses, last 90 days, sorted by "date"
        // in descending order. The filter keys carry the tr_bt_ prefix, while the sort keys use
        // tr_tbl_sort_.
        SharedPreferences preffs = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        this.transactionFilterTypeMask = preffs.getInt("tr_bt_tbl_filter_type", Transaction.TransactionTypeEnum.TransactionTypeAll);
        this.transactionFilterStatusMask = preffs.getInt("tr_bt_tbl_filter_status", Transaction.TransactionStatusEnum.TransactionStatusAll);
        this.transactionFilterPeriodMask = preffs.getInt("tr_bt_tbl_filter_period", Transaction.TransactionPeriodEnum.TransactionPeriodLast90Days);
        this.sortByFieldName = preffs.getString("tr_tbl_sort_field", "date");
        this.isAscending = preffs.getBoolean("tr_tbl_sort_asc", false);
    }

    /**
     * Requires a non-null budget, since both stored values are looked up by its id: one for the
     * expanded transaction and one for the scheduled execute date.
     */
    protected void loadLastExpandedObject() {
        AppDelegate appDel = (AppDelegate) getContext().getApplicationContext();
        this.lastExpandedTransactionBeforeExitId = appDel.getExpandedObject(AppDelegate.ExpandedObjectType.Budget, this.budget.getId());
        this.lastExpandedStExecuteDateBeforeExit = appDel.getExpandedObject(AppDelegate.ExpandedObjectType.StExecutesCountInBudget, this.budget.getId());
    }

    /**
     * Notifications may arrive on any thread, so handling is posted to the UI thread; the cast
     * requires the view's context to be an Activity.
     */
    public void notifDetected(final String notifName, final Object postedObject, final Object userInfo) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            public void run() {
                if (notifName.equals("MWM_EVENT_TRANSACTION_DELETED")) {
                    BudgetTransactionsTableViewController.this.onTransactionDeleted(postedObject);
                } else if (notifName.equals("MWM_EVENT_BUDGET_CHANGED")) {
                    BudgetTransactionsTableViewController.this.onBudgetChanged(postedObject);
                } else if (notifName.equals("MWM_EVENT_BUDGET_DELETED")) {
                    BudgetTransactionsTableViewController.this.onBudgetDeleted(postedObject);
                } else if (notifName.equals("MWM_EVENT_PAYEE_CHANGED")) {
                    BudgetTransactionsTableViewController.this.onUsersSettingsChanged(postedObject);
                } else if (notifName.equals("MWM_EVENT_PAYEE_DELETED")) {
                    BudgetTransactionsTableViewController.this.onUsersSettingsChanged(postedObject);
                } else if (notifName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED")) {
                    BudgetTransactionsTableViewController.this.onScheduledTransactionSkipped();
                } else {
                    BudgetTransactionsTableViewController.this.superNotifDetected(notifName, postedObject, userInfo);
                }
            }
        });
    }

    /**
     * tNext is the last list entry. Its count subtracts one only when tNext is null: an empty list
     * gives -1, five entries ending in a null give 4, and five non-null entries give 5.
     */
    protected void notifyDelegate_AboutSearchThreadChange() {
        Transaction tNext;
        if (this.transactionsArray.size() > 0) {
            tNext = this.transactionsArray.get(this.transactionsArray.size() - 1);
        } else {
            tNext = null;
        }
        int transactionsCount = this.transactionsArray.size() - (tNext == null ? 1 : 0);
        // The incomplete-list label is shown only when both counts are positive and differ. For
        // example, 10 all-time transactions against 4 listed shows it, while 10 against 10, or 0
        // listed, hides it.
        if (this.transactionsAllTimeArray.size() <= 0 || transactionsCount <= 0 || this.transactionsAllTimeArray.size() == transactionsCount) {
            hideIncompleteTransactionsListLabel();
        } else {
            showIncompleteTransactionsListLabel();
        }
        if (this.mOnTransactionsTableViewControllerListener != null) {
            // The second argument is true when the budget has no transaction links at all. The
            // third is true when transactions exist over all time but none pass the current
            // filters. A non-null budget is needed here.
            this.mOnTransactionsTableViewControllerListener.searchResultChanged(this.transactionsArray, this.budget.transactionsLinks().size() == 0, this.transactionsAllTimeArray.size() > 0 && transactionsCount <= 0);
        }
    }

    /**
     * Stores the expanded transaction id and the execute date under the budget's id, so
     * loadLastExpandedObject can restore them the next time this budget is shown.
     */
    protected void saveExpandedObject(boolean look) {
        AppDelegate appDel = (AppDelegate) getContext().getApplicationContext();
        appDel.putExpandedObject(AppDelegate.ExpandedObjectType.Budget, this.budget.getId(), this.lastExpandedTransactionBeforeExitId, look);
        appDel.putExpandedObject(AppDelegate.ExpandedObjectType.StExecutesCountInBudget, this.budget.getId(), this.lastExpandedStExecuteDateBeforeExit, look);
    }

    protected void saveFilters() {
        SharedPreferences.Editor edit = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE).edit();
        edit.putInt("tr_bt_tbl_filter_type", this.transactionFilterTypeMask);
        edit.putInt("tr_bt_tbl_filter_status", this.transactionFilterStatusMask);
        edit.putInt("tr_bt_tbl_filter_period", this.transactionFilterPeriodMask);
        edit.putString("tr_tbl_sort_field", this.sortByFieldName);
        edit.putBoolean("tr_tbl_sort_asc", isAscending());
        // commit writes synchronously; its success result is not checked.
        edit.commit();
    }

    public void searchThreadDidFinishSearchWithResult(SearchThreadHandler handler, List<Transaction> list, boolean allTime) {
        super.searchThreadDidFinishSearchWithResult(handler, list, allTime);
    }

    /**
     * t must be non-null, because its id and balance display mode are read. A stored expanded id
     * of 0 means nothing was expanded, so the selection is left unchanged.
     */
    public void setBudget(Budget t) {
        this.budget = t;
        loadLastExpandedObject();
        if (this.lastExpandedTransactionBeforeExitId != 0) {
            this.selectedCellDataID = this.lastExpandedTransactionBeforeExitId;
            this.selectedExecuteDate = this.lastExpandedStExecuteDateBeforeExit;
            this.selectedCellIsMaximized = true;
        }
        // The status filter follows the budget's balance display mode, which replaces the value
        // loaded from preferences.
        setTransactionFilterStatusMask(t.getBalanceDisplayMode());
        updateTransactionsArray();
    }

    public void setOnRegularTransactionsViewClickListener(RegularTransactionsTableViewCell.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void updateTransactionsArray() {
        if (isTransactionsArrayUpdateEnabled()) {
            // Nothing is done while updates are disabled or before the list exists.
            if (this.transactionsArray != null) {
                if (this.budget == null) {
                    this.transactionsArray.clear();
                    // Clearing the selection id means no row stays expanded once a later budget is
                    // shown.
                    this.selectedCellDataID = 0L;
                    reloadTableData();
                    return;
                }
                int oldFilterType = this.transactionFilterTypeMask;
                int oldFilterBalance = this.transactionFilterStatusMask;
                int oldFilterPeriod = this.transactionFilterPeriodMask;
                // A search ignores the filters; they are restored once the search has started
                if (this.searchString != null && this.searchString.length() > 0) {
                    this.transactionFilterTypeMask = Transaction.TransactionTypeEnum.TransactionTypeAll;
                    this.transactionFilterStatusMask = Transaction.TransactionStatusEnum.TransactionStatusAll;
                    this.transactionFilterPeriodMask = Transaction.TransactionPeriodEnum.TransactionPeriodAll;
                }
                if (this.mOnTransactionsTableViewControllerListener != null) {
                    this.mOnTransactionsTableViewControllerListener.didStartSearchForData();
                }
                // The period mask is saved and restored but not passed to the budget search; only
                // type, status, sort field, search text and order are passed.
                ObdeTraManager.sharedManager().startSearchThreadForBudgetTransactions(this.budget, this.transactionFilterTypeMask, this.transactionFilterStatusMask, this.sortByFieldName, this.searchString, this.isAscending, this);
                // Restoring right after the call keeps search-time overrides out of the stored
                // masks, so saveFilters never persists the All values used for a search.
                this.transactionFilterTypeMask = oldFilterType;
                this.transactionFilterStatusMask = oldFilterBalance;
                this.transactionFilterPeriodMask = oldFilterPeriod;
            }
        }
    }

    /**
     * Marks the duplicate screen's intent as withdraw-only before it is launched from a budget
     * row.
     */
    public void wantDuplicateTransactionActionStarted(RegularTransactionsTableViewCell cell, Transaction tran, Intent i) {
        i.putExtra("EXTRA_ENABLE_WITHDRAW_ONLY", true);
    }

    /**
     * Edits started from a budget row get the same withdraw-only extra as duplicates.
     */
    public void wantEditTransactionActionStarted(RegularTransactionsTableViewCell cell, Transaction tran, Intent i) {
        i.putExtra("EXTRA_ENABLE_WITHDRAW_ONLY", true);
    }
}
