/*
 * Shows the current user's budgets in a sidebar list, optionally only the critical ones, with an
 * optional select-all row first and an optional totals row last, and supports drag reordering,
 * multi-select checkmarks, a long-press options sheet and a delete confirmation. Budgets flow from
 * the manager's current user into budgetsArray, which InnerAdapter reads directly. Manager
 * notifications reach notifDetected, are moved onto the UI thread, adjust budgetsArray and end in
 * reloadTableData, which refilters, re-sorts and refreshes the adapter. checkedBudgets holds the
 * multi-select state, and the listener interface reports selections, deletions and, in
 * critical-only mode, data changes to the owner.
 */
package com.obdetra.androidphone.ObjectTables.Budgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.obdetra.androidphone.CreateEdit.Transactions.General.TransactionVCActivity;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.DragableSortListView.DragSortItemView;
import com.obdetra.androidphone.CustomObjects.DragableSortListView.DragSortListView;
import com.obdetra.androidphone.CustomObjects.OnEditActionListener;
import com.obdetra.androidphone.ObjectTables.CheckTableViewController;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.brivivik.androidphone_free.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SideBarBudgetsTableViewController extends CheckTableViewController implements NotificationObserver, OnEditActionListener,AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionSheetLikeViewButtons.OnActionSheetListener {

	/**
	 * When true, reloadData keeps only budgets that pass isBudgetShouldBeDisplayed;
	 * setShowCriticalBudgetsOnly is the only writer and reloads at once.
	 */
	private boolean showCriticalBudgetsOnly = false;
	/**
	 * Adds the select-all row at position 0, which shifts every budget row down by one (see
	 * objectsRow). It also turns on checkmarks and stops single taps from being reported to the
	 * listener.
	 */
	private boolean budgetsMultiselectAllowed;
	/**
	 * Turns off the long-press menu and is also required for checkmarks to be drawn in getView.
	 */
	private boolean presentMinifiedUI;
	private boolean showTotalsCell;
	/**
	 * In edit state, taps are forwarded to the listener instead of toggling checks, and the
	 * adapter drops the extra rows.
	 */
	private boolean isEditing = false;

	/**
	 * Index into budgetsArray of the budget the delete confirmation acts on; set by commitEdit or
	 * the action sheet before the dialog is shown.
	 */
	private int alertViewIndexPath = -1;
	/**
	 * The adapter holds this same list object, so it is only changed in place (clear, add, set,
	 * remove) and never reassigned.
	 */
	private List<Budget> budgetsArray = new ArrayList<Budget>();
	/**
	 * setCheckedBudgets replaces the contents, so the list returned by getCheckedBudgets stays the
	 * same object.
	 */
	private ArrayList<Budget> checkedBudgets = new ArrayList<Budget>();

	private AlertDialog deleteBudgetAlertView;
	private InnerAdapter adapter;

	private SideBarBudgetsTableViewControllerListener mSideBarBudgetsTableViewControllerListener;

	private DialogListener dialogListener;

	private DragSortListView.DropListener onDrop =  new DragSortListView.DropListener() {

		@Override
		public void drop(int from, int to) {
			// A drop whose target equals the list size is ignored. Otherwise the manager moves the
			// budget, and the list is rebuilt only when the display-order notification comes back.
			if (to != budgetsArray.size()) {
				Budget budget = budgetsArray.get(from);
				ObdeTraManager.sharedManager().updateBudget(budget, to);
			}
		}
	};

	/**
	 * Cached totals row, null until the adapter first builds it; notifDetected refreshes its
	 * labels directly without a full reload.
	 */
	private BudgetsListTotalsTVCell totalsCell;
	private AlertDialog dialog;
	/**
	 * Stops a second options dialog from opening while one is up; cleared on dismiss, on any sheet
	 * button and on cancel.
	 */
	private boolean isPerformingTask = false;

	/**
	 * Remembered from the long press so the action sheet callback knows which budget it applies
	 * to.
	 */
	private Budget budgetLongClicked = null;
	private int indexItemLongClicked = -1;

	/**
	 * Implemented by the owner of the sidebar to react to selection, deletion and filtered-data
	 * changes.
	 */
	public interface SideBarBudgetsTableViewControllerListener {
		void budgetDidSelectedFromSideBar(Budget budget, boolean isInEditMode);
		void budgetGotDeletedFromSidebar();
		void notifyDataSetChanged();
	}

	/**
	 * The super constructor gets no objects, so ArrayAdapter's own storage stays empty and the
	 * counting and lookup overrides read items and budgetsArray instead. With multiselect and
	 * totals on and 3 budgets there are 5 rows: 0 is select-all, 1 to 3 are budgets and 4 is
	 * totals.
	 */
	private class InnerAdapter extends ArrayAdapter<Budget> {

		private static final int VIEW_TYPE_SELECT_ALL_BUTTON = 0;
		private static final int VIEW_TYPE_BUDGET = 1;
		private static final int VIEW_TYPE_TOTALS = 2;

		private List<Budget> items;

		public InnerAdapter(Context context, int resource, int textViewResourceId, List<Budget> objects) {
			super(context, resource, textViewResourceId);
			items = objects;
		}

		@Override
		public int getCount() {
			// In edit state the extra rows are dropped, so the count equals the budget count.
			if (isInEditState()) {
				return items.size();
			}
			return items.size() + (showTotalsCell ? 1 : 0) + (budgetsMultiselectAllowed ? 1 : 0);
		}

		@Override
		public Budget getItem(int position) {
			// Indexes budgetsArray with the raw index, so callers pass an already converted index,
			// as onItemLongClick does through objectsRow.
			return budgetsArray.get(position);
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {

			// Checked before the totals case, so with multiselect on, position 0 is always the
			// select-all row.
			if (position == 0 && budgetsMultiselectAllowed) {
				return VIEW_TYPE_SELECT_ALL_BUTTON;
			}

			// Totals is the last position, and only outside edit state. With a count of 5,
			// position 4 is totals.
			if (!isInEditState() && (position == getCount() - 1) && showTotalsCell) {
				return VIEW_TYPE_TOTALS;
			}

			return VIEW_TYPE_BUDGET;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			if (getItemViewType(position) == VIEW_TYPE_SELECT_ALL_BUTTON) {
				return getSelectAllCell(convertView, parent);
			}

			if (getItemViewType(position) == VIEW_TYPE_TOTALS) {
				// A recycled totals view is reused; otherwise the cached one is kept, and a new
				// one is created only the first time, so notifDetected can update it later.
				if (convertView instanceof BudgetsListTotalsTVCell) {
					totalsCell = (BudgetsListTotalsTVCell) convertView;
				}

				if (totalsCell == null) {
					totalsCell = new BudgetsListTotalsTVCell(getContext());
				}

				totalsCell.updateBottomLabels();

				return totalsCell;
			}

			SideBarBudgetsTableViewCell cell = null;
			// convertView may belong to another row type, so it is reused only when it is a budget
			// cell.
			if(convertView instanceof SideBarBudgetsTableViewCell){
				cell = (SideBarBudgetsTableViewCell)convertView;
			}
			
			if(cell == null){
				cell = new SideBarBudgetsTableViewCell(getContext());
			}

			// With multiselect on, position 1 maps to budgetsArray index 0.
			Budget budget = budgetsArray.get(objectsRow(position));

			cell.setBudget(budget, position);
			cell.setInEditState(isEditing);
			cell.setOnEditActionListener(SideBarBudgetsTableViewController.this);

			// Checkmarks are managed only in multiselect mode and shown only for checked budgets
			// in the minified UI.
			if (budgetsMultiselectAllowed) {
				if (checkedBudgets.contains(budget) && presentMinifiedUI)
					cell.showCheckmark(true);
				else
					cell.showCheckmark(false);
			}

			return cell;
		}

	}

	/**
	 * Shared by both buttons of the delete dialog, but only the positive button of the current
	 * deleteBudgetAlertView deletes. Removal from the list waits for the manager's deletion
	 * notification in onBudgetDeleted.
	 */
	private class DialogListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if ((dialog == deleteBudgetAlertView) && (which == AlertDialog.BUTTON_POSITIVE)) {
				Budget budget = budgetsArray.get(alertViewIndexPath);
				ObdeTraManager.sharedManager().deleteBudget(budget);
			}
		}
	}

	/**
	 * Converts a list position to a budgetsArray index by subtracting the select-all row when
	 * present; with multiselect, position 3 becomes 2.
	 */
	private int objectsRow(int position) {
		return position - (budgetsMultiselectAllowed ? 1 : 0);
	}

	public SideBarBudgetsTableViewController(Context context) {
		super(context);
		commonInit();
	}

	/**
	 * The adapter is bound to budgetsArray while it is still empty; budgets appear after the first
	 * reloadTableData or a budget notification.
	 */
	private void commonInit(){

		setDivider(null);
        setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        setSelector(android.R.color.transparent);

		adapter = new InnerAdapter(getContext(), R.layout.cell_sidebar_budgets, 0, budgetsArray);
		setAdapter(adapter);

		setOnItemClickListener(this);
		setOnItemLongClickListener(this);

		dialogListener = new DialogListener();

		// Each event registered here is dispatched in notifDetected and dropped again in
		// unregisterReceiver.
		ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SWITCHED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_ALL_DATA_DELETED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_CREATED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_DELETED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_DISPLAY_ORDER_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_BUDGETS_DISPLAY_ORDER_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGETS_EXCEEDED_COUNT_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_ENDED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_ENDED");

		setDropListener(onDrop);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver();
	}

	private void unregisterReceiver(){
		// Every current child view is unregistered from the manager before this view itself.
		for (int i = 0; i < getChildCount(); i++){
			ObdeTraManager.removeObserver(getChildAt(i));
		}

		ObdeTraManager.removeObserver(this);
	}

	/**
	 * Callers set alertViewIndexPath first. The dialog reference is kept so DialogListener can
	 * tell this dialog apart from others.
	 */
	private void tapDeleteAccount() {
		deleteBudgetAlertView = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
			.setMessage(com.obdetra.libmoneywiz.R.string.ALERT_DELETE_BUDGET)
			.setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, dialogListener)
			.setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_DELETE, dialogListener)
			.show();
	}

	/**
	 * Takes the user's budgets, drops those that fail the display filter, then sorts the rest
	 * ascending by displayOrder into budgetsArray.
	 */
	private void reloadData(){
		budgetsArray.clear();

		List<Budget> budgets = ObdeTraManager.sharedManager().getUser().getBudgets();

		// Walks backwards so removing index i does not shift entries that have not been checked
		// yet.
		for (int i = budgets.size() - 1; i >= 0; i--) {
			Budget budget = budgets.get(i);

			if (!isBudgetShouldBeDisplayed(budget)) {
				budgets.remove(i);
			}
		}

		budgetsArray.addAll(ArrayHelper.sortBudgetArray(budgets, "displayOrder", true));
	}

	/**
	 * Reports only whether any budgets are shown; the select-all and totals rows are not counted.
	 */
	public boolean isEmpty(){
		return budgetsArray.isEmpty();
	}

	/**
	 * Fills the list without the critical filter, but reloadTableData then rebuilds it through
	 * reloadData, so the filter still applies in the end.
	 */
	private void onUserSwitched() {
		budgetsArray.clear();

		List<Budget> budgets = ObdeTraManager.sharedManager().getUser().getBudgets();
		budgetsArray.addAll(ArrayHelper.sortBudgetArray(budgets, "displayOrder", true));

		reloadTableData();
	}

	// A budget counts as critical when less than 10% of its active period balance remains
	private boolean isBudgetShouldBeDisplayed(Budget budget) {
		if (!showCriticalBudgetsOnly) {
			return true;
		} else {
			// With an active period balance of 500 the limit is 50: a remaining amount of 40 is
			// shown, and one of 60 is hidden.
			if (budget.remainingAmount().doubleValue() < (budget.activePeriodBalanceWithTransfers()*0.1)) {
				return true;
			} else {
				return false;
			}
		}
	}

	private void onAllDataDeleted() {
		budgetsArray.clear();
		reloadTableData();
	}

	/**
	 * The budget is appended at once and the refresh runs 100 ms later; that reload rebuilds the
	 * list from the manager, so the appended entry ends up in sorted position.
	 */
	private void onBudgetCreated(final Object notifObject) {
		Budget budget = (Budget)notifObject;
		budgetsArray.add(budgetsArray.size(), budget);
		postDelayed(new Runnable() {

			@Override
			public void run() {
				reloadTableData();
			}
		}, 100);
	}

	/**
	 * Matches by id, not by object identity. Even when no entry matches, the list is reloaded and
	 * the listener is told of the deletion.
	 */
	private void onBudgetDeleted(Object notifObject) {
		Budget budget = (Budget)notifObject;
		int index = -1;

		for( int i = 0; i < budgetsArray.size(); i++ ) {
			Budget b = budgetsArray.get(i);
			if( b!= null && b.getId().longValue() == budget.getId().longValue() ) {
				index = i;
				break;
			}
		}

		if( index >= 0 ) {
			budgetsArray.remove(index);
		}

		reloadTableData();

		if (mSideBarBudgetsTableViewControllerListener !=null) mSideBarBudgetsTableViewControllerListener.budgetGotDeletedFromSidebar();
	}

	/**
	 * Budgets not in the list, for example ones hidden by the critical filter, are ignored without
	 * a reload. Otherwise the entry is replaced and the reload is posted to a later pass of the UI
	 * loop.
	 */
	private void onBudgetInfoChanged(final Object notifObject) {
		Budget budget = (Budget)notifObject;

		int index = -1;

		for( int i = 0; i < budgetsArray.size(); i++ ) {
			Budget b = budgetsArray.get(i);
			if( b!= null && b.getId().longValue() == budget.getId().longValue() ) {
				index = i;
				break;
			}
		}

		if( -1 == index) return;
		budgetsArray.set(index, budget);

		post(new Runnable() {

			@Override
			public void run() {
				reloadTableData();
			}
		});
	}

	/**
	 * Like onSyncUpdateBudgetDisplayOrderChanged, it refills unfiltered and relies on
	 * reloadTableData to apply the filter.
	 */
	private void onBudgetDisplayOrderChanged() {
		budgetsArray.clear();
		List<Budget> budgets = ObdeTraManager.sharedManager().getUser().getBudgets();

		budgetsArray.addAll(ArrayHelper.sortBudgetArray(budgets, "displayOrder", true));
		reloadTableData();
	}

	private void onSyncUpdateBudgetDisplayOrderChanged() {
		budgetsArray.clear();
		List<Budget> budgets = ObdeTraManager.sharedManager().getUser().getBudgets();
		budgetsArray.addAll(ArrayHelper.sortBudgetArray(budgets, "displayOrder", true));
		reloadTableData();
	}

	/**
	 * May be called off the UI thread, so the work is moved onto it through the Activity; the
	 * view's context must therefore be an Activity. Several events only refresh the totals labels.
	 */
	@Override
	public void notifDetected(final String notificationName, final Object notifObject, final Object extra) {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (notificationName.equals("MWM_EVENT_USER_SWITCHED")) {
					onUserSwitched();
					if( totalsCell != null ) totalsCell.updateBottomLabels();
				} else if (notificationName.equals("MWM_EVENT_ALL_DATA_DELETED")) {
					onAllDataDeleted();
				} else if (notificationName.equals("MWM_EVENT_BUDGET_CREATED")) {
					onBudgetCreated(notifObject);
					if( totalsCell != null ) totalsCell.updateBottomLabels();
				} else if (notificationName.equals("MWM_EVENT_BUDGET_CHANGED")) {
					onBudgetInfoChanged(notifObject);
					if( totalsCell != null ) totalsCell.updateBottomLabels();
				} else if (notificationName.equals("MWM_EVENT_BUDGET_DELETED")) {
					onBudgetDeleted(notifObject);
					if( totalsCell != null ) totalsCell.updateBottomLabels();
				} else if (notificationName.equals("MWM_EVENT_BUDGET_DISPLAY_ORDER_CHANGED")) {
					onBudgetDisplayOrderChanged();
				} else if( notificationName.equals("MWM_EVENT_SYNC_UPDATE_BUDGETS_DISPLAY_ORDER_CHANGED")) {
					onSyncUpdateBudgetDisplayOrderChanged();
				} else if (notificationName.equals("MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED")) {
					if( totalsCell != null ) totalsCell.updateBottomLabels();
				} else if(notificationName.equals("MWM_EVENT_BUDGETS_EXCEEDED_COUNT_CHANGED")) {
					if( totalsCell != null ) totalsCell.updateBottomLabels();
				} else if( notificationName.equals("MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED") ) {
					if( totalsCell != null ) totalsCell.updateBottomLabels();
				} else if (notificationName.equals("MWM_EVENT_IMPORT_ENDED")) {
					if( totalsCell != null ) totalsCell.updateBottomLabels();
				} else if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_ENDED")) {
					if( totalsCell != null ) totalsCell.updateBottomLabels();
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps past the row count and on the select-all row are ignored. A tap on the totals row
		// fails the size check below, because its converted index equals budgetsArray.size().
		if (position >= adapter.getCount() || budgetsMultiselectAllowed && position == 0) return;

		if (objectsRow(position) < budgetsArray.size()) {
			Budget budget = budgetsArray.get(objectsRow(position));
			// In edit state a tap opens the budget through the listener and leaves the checks
			// alone.
			if (isEditing) {
				if (mSideBarBudgetsTableViewControllerListener != null) {
					mSideBarBudgetsTableViewControllerListener.budgetDidSelectedFromSideBar(budget, isInEditState());
				}
			} else {

				// Toggles the check state of the tapped budget and records which way it went for
				// the checkmark below.
				boolean checked = false;
				if (!checkedBudgets.contains(budget)) {
					checkBudget(budget);
					checked = true;
				} else {
					uncheckBudget(budget);
				}


				// Updates the tapped cell's checkmark in place instead of rebuilding the list; the
				// row view is expected to be a DragSortItemView wrapping the budget cell.
				if (budgetsMultiselectAllowed) {
					((SideBarBudgetsTableViewCell)getCellFromConvertView((DragSortItemView) view)).showCheckmark(checked);
				}

				refreshSelectAllButton();

				// In multiselect mode the owner reads getCheckedBudgets instead of receiving
				// single selections.
				if (mSideBarBudgetsTableViewControllerListener != null && !budgetsMultiselectAllowed) {
					mSideBarBudgetsTableViewControllerListener.budgetDidSelectedFromSideBar(budget, isInEditState());
				}

			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Ignored while a dialog is open or in the minified UI. True is returned in every case, so
		// the long press is consumed.
		if(!isPerformingTask && !presentMinifiedUI) {

			int itemViewType = adapter.getItemViewType(position);

			if( itemViewType != InnerAdapter.VIEW_TYPE_BUDGET) return true;

			// getItem takes a budgetsArray index, so the position is converted first.
			budgetLongClicked = adapter.getItem(objectsRow(position));

			if (budgetLongClicked == null) return true;

			isPerformingTask = true;

			indexItemLongClicked = objectsRow(position);

            ActionSheetLikeViewButtons actionSheet =  new ActionSheetLikeViewButtons(getContext());
            // The order of these titles defines indices 0 to 3 handled in
            // onActionSheetClickedButtonAtIndex.
            actionSheet.setButtonTitles(new int[]{com.obdetra.libmoneywiz.R.string.LBL_EXPENSE_TITLE2, com.obdetra.libmoneywiz.R.string.LBL_BUDGET_TRANSFER, com.obdetra.libmoneywiz.R.string.BTN_EDIT, com.obdetra.libmoneywiz.R.string.BTN_DELETE});
			actionSheet.setCancelButtonTitle(com.obdetra.libmoneywiz.R.string.BTN_CANCEL);
            actionSheet.setOnActionSheetListener(this);
            actionSheet.setTag("CUSTOM");
            dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext()).setTitle(com.obdetra.libmoneywiz.R.string.BTN_OPTIONS).setView(actionSheet).show();
            // However the dialog closes, the flag is cleared so a new long press can open it
            // again.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isPerformingTask = false;
                    SideBarBudgetsTableViewController.this.dialog.dismiss();
                }
            });


		}

		return true;
	}

    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet,
                                                  int buttonIndex) {
        Budget budget = budgetLongClicked;
        // Index 0 opens a withdrawal-only transaction for the budget and preselects the account
        // when the budget monitors exactly one.
        if ((buttonIndex == 0)) {

            Intent intent = new Intent(getContext(), TransactionVCActivity.class);
            intent.putExtra("EXTRA_TRANSACTION_BUDGET", budget);
            intent.putExtra("EXTRA_ENABLE_WITHDRAW_ONLY", true);
            if (budget.accountsToMonitor().size() == 1) {
                intent.putExtra("EXTRA_ACCOUNT", (Serializable) budget.accountsToMonitor().get(0));
            }
            getContext().startActivity(intent);
        } else if (buttonIndex == 1) {
            // A transfer needs at least two budgets; the count covers all of the user's budgets,
            // not just the ones shown.
            if (budget.getUser().getBudgets().size() == 1) {
                new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                        .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_NEED_TWO_BUDGETS_FOR_TRANSFER)
                        .setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, null)
                        .show();
                return;
            } else {
                Intent intent = new Intent(getContext(), TransactionVCActivity.class);
                intent.putExtra("EXTRA_TRANSACTION_BUDGET", budget);
                intent.putExtra("EXTRA_ENABLE_WITHDRAW_ONLY", true);
                intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerTransfer);
                getContext().startActivity(intent);
            }
        }
        else if (buttonIndex == 2) {
            // Edit mode is switched on only for the call, so the listener receives true, and the
            // previous state is then restored.
            boolean prevStatus = isEditing;
            isEditing = true;
            if (mSideBarBudgetsTableViewControllerListener != null) {
                mSideBarBudgetsTableViewControllerListener.budgetDidSelectedFromSideBar(budget, isInEditState());
            }
            isEditing = prevStatus;
        } else if (buttonIndex == 3) {
            // Delete uses the index saved at long-press time.
            alertViewIndexPath = indexItemLongClicked;
            tapDeleteAccount();
        }
        isPerformingTask = false;
        dialog.dismiss();
    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
        isPerformingTask = false;
        dialog.dismiss();
    }

    /**
     * Each row is wrapped by the drag-sort view; the first child that is a budget cell is
     * returned, or null if there is none.
     */
    @Override
	protected ViewGroup getCellFromConvertView(DragSortItemView convertView) {
		for (int i = 0; i < convertView.getChildCount(); i++) {
			if (convertView.getChildAt(i) instanceof SideBarBudgetsTableViewCell) {
				return (SideBarBudgetsTableViewCell)convertView.getChildAt(i);
			}
		}
		return null;
	}

    /**
     * Only the delete style is handled, and it asks for confirmation before deleting.
     */
    @Override
	public void commitEdit(TableViewCellEditStyle style, int indexPath) {

		if(style == TableViewCellEditStyle.TableViewCellEditingStyleDelete){
			alertViewIndexPath = indexPath;
			tapDeleteAccount();
		}
	}

    /**
     * Rebuilds and redraws the list. The owner is told as well, but only in critical-only mode,
     * where the shown set can change.
     */
    public void reloadTableData() {
    	reloadData();

    	adapter.notifyDataSetChanged();

    	if (mSideBarBudgetsTableViewControllerListener != null && showCriticalBudgetsOnly)
    		mSideBarBudgetsTableViewControllerListener.notifyDataSetChanged();

    }

    public boolean isInEditState() {
    	return isEditing;
    }

    public int getNumberOfBudgets(){
    	return ObdeTraManager.sharedManager().getUser().getBudgetsCount();
	}

	public void setOnSideBarBudgetsTableViewControllerListener(SideBarBudgetsTableViewControllerListener listener){
		mSideBarBudgetsTableViewControllerListener = listener;
	}

	/**
	 * Drag is enabled together with edit state; nothing is reloaded here, so rows redraw on the
	 * next adapter refresh.
	 */
	public void setInEditState(boolean isInEditMode) {
		setDragEnabled(isInEditMode);
		isEditing = isInEditMode;
	}

	/**
	 * Detaching the long-click listener keeps the options menu from opening in the minified UI.
	 */
	public void setPresentMinifiedUI(boolean presentMinifiedUI) {

		this.presentMinifiedUI = presentMinifiedUI;

		if (presentMinifiedUI) {
			setOnItemLongClickListener(null);
		} else {
			setOnItemLongClickListener(this);
		}

	}

	/**
	 * Changes the row mapping but does not reload; it takes effect on the next adapter refresh.
	 */
	public void setBudgetsMultiselectAllowed(boolean budgetsMultiselectAllowed) {
		this.budgetsMultiselectAllowed = budgetsMultiselectAllowed;
	}

	public void setShowCriticalBudgetsOnly(boolean showCriticalBudgetsOnly) {
		this.showCriticalBudgetsOnly = showCriticalBudgetsOnly;
		reloadTableData();
	}

	/**
	 * Like the multiselect flag, it takes effect on the next adapter refresh.
	 */
	public void setShowTotalsCell(boolean showTotalsCell) {
		this.showTotalsCell = showTotalsCell;
	}

	/**
	 * Works on a copy and then replaces the contents through setCheckedBudgets.
	 */
	private void uncheckBudget(Budget sidebarViewElement) {
		ArrayList<Budget> budgets = new ArrayList<Budget>(checkedBudgets);
		budgets.remove(sidebarViewElement);
		setCheckedBudgets(budgets);
	}

	/**
	 * A null budget is ignored, and a budget that is already checked is not added twice.
	 */
	private void checkBudget(Budget budget) {
		if (budget == null) return;

		ArrayList<Budget> budgets = new ArrayList<Budget>(checkedBudgets);
		if (!checkedBudgets.contains(budget))
			budgets.add(budget);

		setCheckedBudgets(budgets);
	}

	public ArrayList<Budget> getCheckedBudgets() {
		return checkedBudgets;
	}

	/**
	 * Null clears the selection; any other list replaces the contents while keeping the same list
	 * object.
	 */
	public void setCheckedBudgets(ArrayList<Budget> checkedBudgetss) {
		if (checkedBudgetss == null) {
			checkedBudgets.clear();
		} else {
			checkedBudgets.clear();
			checkedBudgets.addAll(checkedBudgetss);
		}
	}

	/**
	 * Compares sizes only: if the counts match, everything is unchecked; otherwise every shown
	 * budget is checked.
	 */
	@Override
	protected void tapSelectAllButton() {
		if (budgetsArray.size() == checkedBudgets.size())
			setCheckedBudgets(null);
		else
			setCheckedBudgets(new ArrayList<Budget>(budgetsArray));

		reloadTableData();

		refreshSelectAllButton();
	}

	@Override
	protected boolean hasAllItemsSelected() {
		return (checkedBudgets.size() == budgetsArray.size()) ;
	}

}
