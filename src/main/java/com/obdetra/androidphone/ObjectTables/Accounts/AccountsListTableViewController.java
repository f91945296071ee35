/*
 * Shows the current user's accounts as a drag-sortable list, optionally grouped under collapsible
 * account-group headers, with optional leading rows (option labels, a multi-select switch, a
 * select-all row) and a trailing net-worth row. updateAccountsArray rebuilds two lists from the
 * shared manager: objects, the visible rows in order, and real, every listed account including
 * those hidden in collapsed groups. InnerAdapter maps a list position to an objects index through
 * objectRow. Taps select accounts or toggle groups, long presses open a per-account action sheet,
 * drops send a new display order to the shared manager, and delete dialogs report back through
 * onClick. Manager events registered in the constructor reach notifDetected, which rebuilds the
 * rows on the UI thread.
 */
package com.obdetra.androidphone.ObjectTables.Accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.obdetra.androidphone.AppSettings.AccountsBudgets.CreateAccountsGroupViewActivity;
import com.obdetra.androidphone.CreateEdit.Accounts.Create.CreateAccountWizardPageViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.General.TransactionVCActivity;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.DragableSortListView.DragSortItemView;
import com.obdetra.androidphone.CustomObjects.DragableSortListView.DragSortListView;
import com.obdetra.androidphone.CustomObjects.OnEditActionListener;
import com.obdetra.androidphone.CustomUi.TransactionFields.Accounts.DialogSwitchFieldView;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.obdetra.androidphone.ObjectTables.CheckTableViewController;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the listener for drops, taps, long presses, the action sheet, group cells, delete
 * dialogs, manager notifications and the multi-select switch, so all of those callbacks land in
 * methods of this one class and share its fields.
 */
public class AccountsListTableViewController extends CheckTableViewController implements
        DragSortListView.DropListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionSheetLikeViewButtons.OnActionSheetListener, GroupAccountsTableViewCell.GroupAccountTableViewCellListener, DialogInterface.OnClickListener, NotificationObserver, DialogFieldView.DialogFieldListener
{
    /**
     * When false, no group header rows are added and every group's accounts are listed even if the
     * group is collapsed.
     */
    private boolean showGroups = true;
    /**
     * When true, accounts of collapsed groups are still listed and group cells are drawn as
     * expanded; changing it through setIsAlwaysExpanded rebuilds the rows.
     */
    private boolean isAlwaysExpanded;
    /**
     * Gates the trailing empty-string row that InnerAdapter renders as VIEW_TYPE_NET_WORTH; that
     * row is added only while the user has at least one account.
     */
    private boolean showNetworth = false;
    private boolean isUpdateNetWorthRequired = true;
    /**
     * Chooses, in getView, between the base class's select-all cell and an empty placeholder View
     * for the select-all row.
     */
    private boolean showSelectAllButton = true;
    /**
     * Adds one leading select-all row, counted by getCount and subtracted by objectRow, and makes
     * account taps toggle membership instead of replacing the selection.
     */
    private boolean accountsMultiselectAllowed = false;

    /**
     * True only while drop is sending the new order to the shared manager.
     */
    private boolean internalDisplayOrderChange = false;

    /**
     * Defaults to true: long presses are ignored, and account and group cells use their minified
     * look, with account cells showing checkmarks for the selection.
     */
    private boolean presentMinifiedUI = true;
    private boolean presentDarkUI = false;

    /**
     * When false, reloadData clears the collapsed flag of every account group.
     */
    private boolean canCollapseGroup = true;

    /**
     * Kept equal to isEditing by setInEditState; drop and commitEdit do nothing while it is false.
     */
    private boolean canMove = true;

    /**
     * Adds one leading row at list position 0 that displays cellMultiSelectSwitchField.
     */
    private boolean showMultiSelectSwitchView = false;


    /**
     * Selected accounts in the order they were chosen; setAccountsMultiselectAllowed relies on
     * that order to keep the last one, while getSelectedAccounts hands out a name-sorted copy.
     */
    private ArrayList<Account> selectedAccounts = new ArrayList<>();
    /**
     * Accounts left out of every row; setAccounts fills it with the user's accounts minus the ones
     * to show.
     */
    private ArrayList<Account> excludedAccounts = new ArrayList<>();

    private OnAccountsListTableViewControllerListener mOnAccountsListTableViewControllerListener;

    /**
     * Visible rows in display order: ungrouped accounts first, then each group header followed by
     * its accounts when expanded, then an optional empty string for net worth. Index it with
     * objectRow(position), not with a raw list position.
     */
    private ArrayList<Object> objects = new ArrayList<>();
    /**
     * Every account that passed the exclusion filter, including those in collapsed groups, without
     * duplicates; select-all compares against and copies this list.
     */
    private ArrayList<Account> real = new ArrayList<>();

    /**
     * Labels for the leading option rows; each label produces one row at the top of the list.
     */
    private List<String> optionalLabelsArray = new ArrayList<>();
    /**
     * Values reported through didSelectOptionValue when an option row is tapped; looked up with
     * realRow(position), while labels are read by raw position.
     */
    private List<Integer> optionalValuesArray = new ArrayList<>();
    private AccountsListNetworthTableViewCell cellNetworth;

    private boolean isEditing = false;

    /**
     * Button values for the action sheet's edit and delete entries, appended after the
     * transaction-type values.
     */
    private static final int ActionEdit = 100;
    private static final int ActionDelete = 101;

    /**
     * Account whose row opened the action sheet, read back when a sheet button is chosen.
     */
    private Account accountLongClicked = null;
    private int alertViewIndexPath;

    /**
     * Action-sheet dialog opened by onItemLongClick; the button, cancel and dismiss paths all call
     * dismiss on it.
     */
    private AlertDialog dialog;

    /**
     * One switch view created in the constructor and returned as-is for the switch row, so its
     * checked state survives row recycling; its changes arrive in dialogFieldDidChanged.
     */
    private DialogSwitchFieldView cellMultiSelectSwitchField;


    /**
     * At most one of these two is non-null after onAccountDelete or onGroupDelete, because each
     * clears the other; onClick consumes and clears it.
     */
    private Account accountToDeleteRef;
    private AccountGroup accountGroupToDeleteRef;

    /**
     * Kept so onClick can tell which confirmation dialog a button press came from by comparing
     * instances.
     */
    private AlertDialog deleteAccountAlertView;
    private AlertDialog deleteAccountGroupAlertView;
    /**
     * True while the action sheet is open, so further long presses are ignored; cleared on
     * dismiss, cancel, button choice and by a 3-second timer.
     */
    private boolean isPerformingTask;


    /**
     * Single adapter whose count and row types are computed from objects, the option labels and
     * the leading-row flags.
     */
    private InnerAdapter adapter;

    /**
     * Rebuilds the rows only when the flag actually changes, because it decides whether collapsed
     * groups contribute account rows.
     */
    public void setIsAlwaysExpanded(boolean isAlwaysExpanded) {
        if (this.isAlwaysExpanded == isAlwaysExpanded) {
            return;
        }
        this.isAlwaysExpanded = isAlwaysExpanded;

        updateAccountsArray();
    }

    /**
     * Returns the number of total accounts
     */
    public int getNumberOfAccounts() {
        // Counts the user's accounts straight from the shared manager, so excluded accounts are
        // included in the total.
        return ObdeTraManager.sharedManager()
                              .getUser()
                              .getAccounts()
                              .size();
    }

    /**
     * Returns selected accounts
     */
    public ArrayList<Account> getSelectedAccounts() {
        // Works on a copy so sorting by name, and any change the caller makes, never reorders the
        // internal selection, whose order matters when multi-select is switched off.
        ArrayList<Account> accountsClone = new ArrayList<Account>(this.selectedAccounts);

        Collections.sort(accountsClone, Account.comparatorByName);

        return accountsClone;
    }

    /**
     * Deselects all the accounts
     */
    private void deselectAllAccounts() {
        this.selectedAccounts.clear();

        // Only notifies the adapter; rows are not rebuilt, since the selection affects only
        // checkmarks.
        this.reloadTableData();
    }

    /**
     * Sets up the list look, the drag and tap listeners, the shared multi-select switch and the
     * adapter, then subscribes to manager events. The context is later cast to Activity for
     * runOnUiThread and startActivityForResult, so it must be an Activity.
     */
    public AccountsListTableViewController(Context context) {
        super((context));

        // list setup
        this.setDivider(null);
        this.setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        this.setSelector(android.R.color.transparent);
        this.setDividerHeight(0);
        this.setDivider(new ColorDrawable(Color.TRANSPARENT));

        // 10dp padding on the left, top and right and 18dp at the bottom; with clipToPadding off,
        // rows scroll into the padding instead of being cut at its edge.
        this.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  10, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  10, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  10, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  18, getResources().getDisplayMetrics()));
        this.setClipToPadding(false);
        this.setClipChildren(false);
        this.setScrollBarSize(0);

        this.setDropListener(this);
        this.setOnItemClickListener(this);
        this.setOnItemLongClickListener(this);

        // Always true here since the field starts null; the switch is created once and reused for
        // the whole life of the list.
        if (cellMultiSelectSwitchField == null)
        {
            this.cellMultiSelectSwitchField = new DialogSwitchFieldView(getContext());
            this.cellMultiSelectSwitchField.getTitleLabel().setText(R.string.LBL_SPLIT_TR_IN_MULTIPLE_ACCOUNTS);
            this.cellMultiSelectSwitchField.setDialogFieldListener(this);
        }

        // Resource ids are 0 because getView builds every row view itself.
        adapter = new InnerAdapter(context, 0 , 0);
        this.setAdapter(adapter);


        // objects is still empty at this point, so the list shows no account rows until
        // updateAccountsArray runs, directly or through reloadData or a rebuilding setter.
        this.reloadTableData();

        // Each event registered here is dispatched in notifDetected; an event without a branch
        // there is received but ignored.
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNTGROUP_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNTGROUP_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNTGROUP_DELETED");

        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_DISPLAY_ORDER_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_BALLANCE_CHANGED");

        ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_ENDED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_ENDED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SWITCHED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CREATED");

        ObdeTraManager.addObserver(this, "MWM_EVENT_INVESTMENT_HOLDING_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_INVESTMENT_HOLDING_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_INVESTMENT_HOLDING_DELETED");
    }


    /**
     * Redraws from the current objects without rebuilding it; call updateAccountsArray or
     * reloadData when accounts, groups or flags have changed.
     */
    public void reloadTableData() {
        this.adapter.notifyDataSetChanged();
    }

    private void hideMultiSelectSwitch() {
        if (this.cellMultiSelectSwitchField != null) {
            // Shrinks the shared switch view to 1 px high instead of detaching it, so
            // showMultiSelectSwitch can bring it back by resizing the same instance.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            this.cellMultiSelectSwitchField.setLayoutParams(params);
        }
    }

    private void showMultiSelectSwitch() {
        if (this.cellMultiSelectSwitchField != null){
            // Restores the switch to the standard form-field height taken from the dimension
            // resources.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) this.getResources().getDimension(R.dimen.heightComponentForm));
            this.cellMultiSelectSwitchField.setLayoutParams(params);
        }
    }

    /**
     * Full refresh: rebuilds the rows, applies the no-collapse rule to the groups, checks the
     * selection against single-select mode, and redraws.
     */
    public void reloadData() {
        this.updateAccountsArray();

        if (!this.canCollapseGroup) {
            for (AccountGroup group : ObdeTraManager.sharedManager().getAccountGroups()) {
                // Clears the collapsed flag on the shared group objects themselves, not on a copy
                // held by this list.
                group.setIsCollapsed(false);
            }
        }

        if (!this.accountsMultiselectAllowed && this.selectedAccounts.size() > 1) {
            this.selectAccount(this.selectedAccounts.get(0));
        }

        this.reloadTableData();

    }

    /**
     * Rebuilds objects and real from scratch: groups claim their accounts in display order,
     * ungrouped accounts are then placed before all group rows, and the net-worth marker goes
     * last. Ends with an adapter redraw.
     */
    private void updateAccountsArray() {
        this.objects.clear();
        this.real.clear();

        ObdeTraManager mwmSharedManager = ObdeTraManager.sharedManager();

        User user = mwmSharedManager.getUser();
        // Two copies: allAccounts decides whether the net-worth row appears, tempAccounts is
        // sorted and shrinks as groups claim accounts.
        ArrayList<Account> allAccounts = new ArrayList<>(user.getAccounts());
        ArrayList<Account> tempAccounts = new ArrayList<>(allAccounts);

        // Sorting first means each group's accounts and the ungrouped ones come out in display
        // order, then by name.
        Collections.sort(tempAccounts, Account.comparatorByDisplayOrderAndName);
        tempAccounts.removeAll(excludedAccounts);

        ArrayList<AccountGroup> accountGroups = mwmSharedManager.getAccountGroups();
        ArrayList<Account> tempAccountsForThisGroup = new ArrayList<>();

        for (AccountGroup accountGroup : accountGroups) {
            // Iterates over a copy because tempAccounts is modified inside the loop; removing from
            // the list being iterated would throw ConcurrentModificationException.
            ArrayList<Account> tempAccountsForThisGroupCopy = new ArrayList<>(tempAccounts);

            tempAccountsForThisGroup.clear();

            for (Account a : tempAccountsForThisGroupCopy) {
                if (excludedAccounts.contains(a)) {
                    tempAccounts.remove(a);

                    continue;
                }

                // Unboxing both ids to long compares values; == on two Long objects would compare
                // references. Accounts whose group id matches no group stay in tempAccounts and
                // end up as ungrouped rows.
                if (a.getGroupId() != null && ((long) a.getGroupId()) == ((long) accountGroup.getId())) {
                    tempAccountsForThisGroup.add(a);

                    tempAccounts.remove(a);
                }
            }

            if (this.showGroups) {
                // Group header row; with showGroups off the group's accounts are listed without
                // it.
                this.addObject(accountGroup);
            }


            // Accounts become rows when the group is expanded, when headers are hidden, or when
            // isAlwaysExpanded is set.
            if (!accountGroup.getIsCollapsed() || !this.showGroups || this.isAlwaysExpanded) {
                this.addObjectsFromArray(new ArrayList<>(tempAccountsForThisGroup));
            }


            // real receives the group's accounts whether or not they are visible, so select-all
            // also covers collapsed groups.
            for (Account account : tempAccountsForThisGroup) {
                this.addObjectForce(account);
            }

            // The count is the group's total number of listed accounts, independent of collapse.
            accountGroup.setCount(tempAccountsForThisGroup.size());
        }

        // Moves the group rows after the ungrouped accounts. Example: group G1 is collapsed and
        // holds A and B, C has no group. The loop leaves objects [G1] and real [A, B]; this step
        // gives objects [C, G1] and real [A, B, C], plus a trailing "" when net worth is shown.
        ArrayList<Object> tempObjects = new ArrayList<>(this.objects);

        this.objects.clear();

        if (tempAccounts.size() > 0) {
            this.addObjectsFromArray(new ArrayList<>(tempAccounts));

            for (Account a : tempAccounts) {
                this.addObjectForce(a);
            }
        }

        this.addObjectsFromArray(tempObjects);

        if (this.showNetworth && allAccounts.size() > 0) {
            // The empty string is the net-worth marker; addObject lets strings through without the
            // duplicate check.
            this.addObject("");
        }

        this.reloadTableData();

    }

    /**
     * Shows only the given accounts by excluding all the others; null excludes every account.
     * Accounts created after this call are not in the exclusion list and will show. Rows are not
     * rebuilt here, so call reloadData afterwards.
     */
    public void setAccounts(ArrayList<Account> accounts) {
        this.excludedAccounts = new ArrayList<>(ObdeTraManager.sharedManager()
                                                               .getUser()
                                                               .getAccounts());

        if (accounts != null) {
            this.excludedAccounts.removeAll(accounts);
        }
    }

    /**
     * Appends a row unless an equal non-string object is already present; strings skip the check
     * so marker rows are always added.
     */
    private void addObject(Object object) {
        boolean isObject = true;

        if (object instanceof String) {
            isObject = true;
        }
        else if (this.objects.contains(object)) {
            isObject = false;
        }

        if (isObject) {
            this.objects.add(object);
        }

    }

    /**
     * Records an account in real once, whether or not it has a visible row.
     */
    private void addObjectForce(Account object) {
        if (!this.real.contains(object)) {
            this.real.add(object);
        }
    }

    private void addObjectsFromArray(ArrayList<Object> objects) {
        for (Object o : objects) {
            this.addObject(o);
        }
    }

    /**
     * Rebuilds only on change, since the flag decides whether headers appear and whether collapse
     * hides accounts.
     */
    public void setShowGroups(boolean showGroups) {
        if (this.showGroups == showGroups) {
            return;
        }
        this.showGroups = showGroups;

        this.updateAccountsArray();

    }

    public void setShowNetworth(boolean show) {
    }

    /**
     * Edit mode enables dragging and makes taps open editors; cells pick up the new state the next
     * time getView runs for them.
     */
    public void setInEditState(boolean isEditing)
    {

        this.isEditing = isEditing;
        this.canMove = isEditing;


        this.setDragEnabled(isEditing);
    }

    public void setOnAccountsListTableViewControllerListener(OnAccountsListTableViewControllerListener listener) {
        this.mOnAccountsListTableViewControllerListener = listener;
    }

    /**
     * Replaces the selection by copying into the existing list, so the caller's list is not kept;
     * null clears it. Nothing is redrawn here. Passing selectedAccounts itself would empty it,
     * because clear runs before addAll, which is why selectAccount and deselectAccount pass
     * copies.
     */
    public void setSelectedAccounts(ArrayList<Account> accounts) {
        if (accounts == null) {
            this.selectedAccounts.clear();
        }
        else {
            this.selectedAccounts.clear();
            this.selectedAccounts.addAll(accounts);
        }

        if (this.isAlwaysExpanded) {
            return;
        }

    }

    /**
     * Finds the first group or account cell inside the drag wrapper; returns null for wrappers
     * holding any other row, such as option, switch or select-all rows.
     */
    @Override
    protected ViewGroup getCellFromConvertView(DragSortItemView convertView) {

        int index = 0;
        for (index = 0; index < convertView.getChildCount(); index++) {
            if (convertView.getChildAt(index) instanceof GroupAccountsTableViewCell) {
                return (GroupAccountsTableViewCell) convertView.getChildAt(index);
            }
            else if (convertView.getChildAt(index) instanceof AccountsListTableViewCell) {
                return (AccountsListTableViewCell) convertView.getChildAt(index);
            }
        }

        return null;
    }

    /**
     * Values pair with the option labels by index; the list passed in must not be null, since
     * addAll is called on it.
     */
    public void setOptionalValuesArray(List<Integer> optionalValuesArray) {
        this.optionalValuesArray.clear();
        this.optionalValuesArray.addAll(optionalValuesArray);
    }

    public void setOptionalLabelsArray(List<String> optionalLabelsArray) {
        this.optionalLabelsArray.clear();
        this.optionalLabelsArray.addAll(optionalLabelsArray);
    }

    public boolean isInEditState() {
        return this.isEditing;
    }

    @Override
    protected boolean hasAllItemsSelected() {
        // Compares sizes only, against real, so accounts in collapsed groups count toward all
        // being selected.
        return this.selectedAccounts.size() == this.real.size();
    }

    @Override
    protected void tapSelectAllButton() {
        // Toggles: when every listed account is selected the selection is cleared, otherwise it
        // becomes a copy of real. Example: real has 3 accounts and 1 is selected, so a tap selects
        // all 3 and a second tap clears them.
        if (this.real.size() == this.selectedAccounts.size()) {
            this.setSelectedAccounts(null);
        }
        else {
            this.setSelectedAccounts(this.real);
        }

        this.reloadData();

        this.refreshSelectAllButton();
    }

    private void deselectAccount(Account account) {
        // Removes from a copy and hands it to setSelectedAccounts, which clears the live list
        // before copying.
        ArrayList<Account> accounts = new ArrayList<Account>(this.selectedAccounts);

        accounts.remove(account);

        this.setSelectedAccounts(accounts);
    }

    /**
     * runOnUiThread runs the rebuild at once when already on the UI thread and posts it there
     * otherwise, so adapter data changes only on the UI thread.
     */
    private void onAccountOrderChanged(final Object object) {
        ((Activity) this.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountsListTableViewController.this.reloadData();
            }
        });

    }

    /**
     * Public entry point for setting the checked accounts: stores them, rebuilds and redraws, then
     * updates the select-all button.
     */
    public void setCheckedAccounts(ArrayList<Account> accounts) {
        this.setSelectedAccounts(accounts);

        this.reloadData();

        this.refreshSelectAllButton();
    }

    public void setShowSelectAllButton(boolean showSelectAllButton) {
        this.showSelectAllButton = showSelectAllButton;
    }

    /**
     * Switching multi-select off with a selection keeps only the most recently selected account,
     * so a selection [A, B, C] becomes [C]. The switch view is synced to the new flag, then the
     * rows are rebuilt because the select-all row appears or disappears.
     */
    public void setAccountsMultiselectAllowed(boolean nAccountsMultiselectAllowed) {
        if (this.accountsMultiselectAllowed != nAccountsMultiselectAllowed) {
            if (!nAccountsMultiselectAllowed && !this.selectedAccounts.isEmpty()) {
                Account lastSelectedAccount = this.selectedAccounts.get(this.selectedAccounts.size() - 1);

                this.deselectAllAccounts();

                this.selectAccount(lastSelectedAccount);
            }

            this.accountsMultiselectAllowed = nAccountsMultiselectAllowed;

            if (this.cellMultiSelectSwitchField != null)
            {
                this.cellMultiSelectSwitchField.setChecked(this.accountsMultiselectAllowed);
            }

            this.reloadData();
        }
    }

    public void setShowMultiSelectSwitchView(boolean showMultiSelectSwitchView)
    {
        // With at most one object row the flag is forced off; otherwise it follows the argument.
        if (this.objects.size() <= 1)
            this.showMultiSelectSwitchView = false;
        else
            this.showMultiSelectSwitchView = showMultiSelectSwitchView;

        // Keeps the switch's checked state in step with the multi-select flag before the view is
        // resized.
        this.cellMultiSelectSwitchField.setChecked(this.accountsMultiselectAllowed);

        if (showMultiSelectSwitchView)
            this.showMultiSelectSwitch();
        else
            this.hideMultiSelectSwitch();
    }

    /**
     * Null is ignored and an already selected account is not added twice; the copy is needed for
     * the same reason as in deselectAccount.
     */
    private void selectAccount(Account account) {
        if (account == null) {
            return;
        }

        ArrayList<Account> accounts = new ArrayList<Account>(this.selectedAccounts);

        if (!this.selectedAccounts.contains(account)) {
            accounts.add(account);
        }

        this.setSelectedAccounts(accounts);
    }

    @Override
    public void commitEdit(OnEditActionListener.TableViewCellEditStyle editingStyle, int indexPath) {
        if (!this.canMove) {
            return;
        }

        if (editingStyle == OnEditActionListener.TableViewCellEditStyle.TableViewCellEditingStyleDelete) {

            if (this.objectRow(indexPath) >= this.objects.size()) {
                return;
            }
            Object object = this.objects.get(this.objectRow(indexPath));

            // save to memory alert view index path
            this.alertViewIndexPath = indexPath;

            if (object instanceof Account) {
                this.onAccountDelete((Account) object);
            }
            else if (object instanceof AccountGroup) {
                this.onGroupDelete((AccountGroup) object);
            }

        }

    }

    /**
     * Converts a list position into an objects index by removing the leading rows. Example: switch
     * shown, multi-select on and two option labels, so position 5 maps to 5 - 1 - 1 - 2 = 1.
     * Leading rows give negative results, which onItemClick treats as not being object rows.
     */
    private int objectRow(int row) {
        return row - (this.showMultiSelectSwitchView ? 1 : 0) - (this.accountsMultiselectAllowed ? 1 : 0) - this.optionalLabelsArray.size();
    }

    /**
     * Subtracts one when the switch row or the select-all row is present, and still only one when
     * both are; onItemClick uses it to index optionalValuesArray. Example: multi-select on,
     * position 1 gives 0.
     */
    private int realRow(int row) {
        return row - (!this.accountsMultiselectAllowed && !this.showMultiSelectSwitchView ? 0 : 1);
    }

    /**
     * Acts only in edit mode; the cell's type decides between the group editor and the account
     * wizard.
     */
    private void doEdit(View cellView) {
        if (!this.isEditing) {
            return;
        }

        if (cellView instanceof GroupAccountsTableViewCell) {
            this.doEditGroup((GroupAccountsTableViewCell) cellView);
        }
        else if (cellView instanceof AccountsListTableViewCell) {
            this.onAccountEdit(((AccountsListTableViewCell) cellView).getAccount());
        }
    }

    private void doEditGroup(GroupAccountsTableViewCell cell) {

        final AccountGroup accountGroup = cell.getAccountGroup();

        this.onGroupEdit(accountGroup);
    }

    @Override
    public void drop(int from, int to) {
        if (!this.canMove) {
            return;
        }

        if (to == from) {
            return;
        }


        this.internalDisplayOrderChange = true;

        if (this.objects.get(this.objectRow(from)) instanceof Account) {
            Account accountThatMoves = (Account) this.objects.get(this.objectRow(from));

            Integer newGroupIndex = 0;

            // Moving up, the dropped row takes the target's place and pushes it down, so the
            // owning header is searched from the row above the target; moving down, the search
            // starts at the target row itself.
            int deltaRow = from < to ? 0 : -1;

            newGroupIndex = -1;

            // Walks up to the nearest group header; -1 means the drop landed above every header,
            // among the ungrouped accounts.
            n:
            for (int t = (this.objectRow(to) + deltaRow);  t >= 0; --t) {
                if (this.objects.get(t) instanceof AccountGroup) {
                    newGroupIndex = t;
                    break n;
                }
            }

            // Get the id of the new group
            Long idGroup = null;
            if (newGroupIndex != -1) {
                idGroup = ((AccountGroup) this.objects.get(newGroupIndex)).getId();
            }
            ObdeTraManager mwmSharedManager = ObdeTraManager.sharedManager();

            AccountGroup newGroup = null;

            // A header whose id is -1 is treated like no group.
            if (idGroup != null && idGroup != -1) {
                newGroup = DatabaseLayer.getSharedLayer()
                                        .fetchAccountGroupById(idGroup, accountThatMoves.getUser());
            }

            // No correction when moving down into a different group, otherwise shift by one
            int contactCorrecrion = -1;
            // Example: objects [G2, C, G1, A, B], C in G2 dragged from 1 to 4. The header found is
            // G1 at index 2, C changes group so the correction is 0, and the position is (4 - 2) +
            // 0 = 2, after A and B. Within one group, [G1, A, B, C] with C dragged from 3 to 1:
            // header at 0, correction -1, position (1 - 0) - 1 = 0.
            if (from < to) {
                if (newGroup != null && accountThatMoves.getGroupId() != null && ((long) accountThatMoves.getGroupId()) != ((long) newGroup.getId())) {
                    contactCorrecrion = 0;
                }
            }

            Integer newPozition;

            // A collapsed target shows no account rows to aim at, so the account takes index size
            // - 1 of that group's account list, and the group is expanded afterwards so the moved
            // account is visible.
            if (newGroup != null && newGroup.getIsCollapsed()) {
                newPozition = newGroup.getAccounts()
                                      .size() - 1;
            }
            else {
                if (newGroupIndex != -1) {
                    newPozition = (this.objectRow(to) - newGroupIndex) + contactCorrecrion;
                }
                else {
                    // Without a header above, the position is the plain objects index among the
                    // ungrouped rows at the top.
                    newPozition = this.objectRow(to);
                }
            }

            mwmSharedManager.updateAccount(accountThatMoves, newPozition, newGroup);

            if (newGroup != null) {
                newGroup.setIsCollapsed(false);
            }
        }
        else if (this.objects.get(this.objectRow(from)) instanceof AccountGroup) {
            ObdeTraManager mwmSharedManager = ObdeTraManager.sharedManager();

            ArrayList<AccountGroup> accountGroups = mwmSharedManager.getAccountGroups();

            AccountGroup previousGroup = null;

            // Looks for the header strictly above the target row; the dragged group goes right
            // after that group in the manager's group order, or first when there is none. Example:
            // groups [G1, G2, G3] shown as [G1, a, G2, b, G3, c]; G3 dragged from 4 to 2 finds G1
            // at index 0, so previousIndex is 1 and G3 becomes second.
            for (int t = this.objectRow(to) - 1; t >= 0; --t) {
                if (this.objects.get(t) instanceof AccountGroup) {
                    previousGroup = (AccountGroup) this.objects.get(t);
                    break;
                }
            }

            int previousIndex = 0;

            if (previousGroup != null) {
                previousIndex = accountGroups.indexOf(previousGroup) + 1;
            }
            else {
                previousIndex = 0;
            }

            // Edge case - we move the group above previous group
            if (from < previousIndex) {
                previousIndex = previousIndex - 1;
            }

            // Keep the index from going negative
            if (previousIndex < 0) {
                previousIndex = 0;
            }


            AccountGroup accountGroup = (AccountGroup) this.objects.get(this.objectRow(from));

            mwmSharedManager.updateAccountGroup(accountGroup, previousIndex);
        }


        // Rebuilds the rows and redraws so the list matches the manager's new order before the
        // flag is reset.
        this.reloadData();

        this.internalDisplayOrderChange = false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (position >= adapter.getCount()) {
            return;
        }

        if (this.accountsMultiselectAllowed && position == 0) {
            return;
        }

        // Option rows come first in the list, so positions below the label count are option rows.
        if (position < this.optionalLabelsArray.size()) {
            if (this.mOnAccountsListTableViewControllerListener != null) {
                this.mOnAccountsListTableViewControllerListener.didSelectOptionValue(this, this.optionalValuesArray.get(this.realRow(position)));
            }
            return;
        }

        if (this.objectRow(position) < 0)
        {
            return;
        }

        Object object = this.objects.get(this.objectRow(position));


        if (object instanceof AccountGroup) {

            AccountGroup accountGroup = (AccountGroup) object;

            if (this.isEditing) {
                this.doEdit(this.getCellFromConvertView((DragSortItemView) view));
            }
            else {
                // Flips the model's collapsed flag; the visible rows follow on the next
                // updateAccountsArray.
                accountGroup.setIsCollapsed(!accountGroup.getIsCollapsed());

                if (this.mOnAccountsListTableViewControllerListener != null) {
                    this.mOnAccountsListTableViewControllerListener.groupDidSelected(this, accountGroup);
                }
            }

        }
        else if (object instanceof Account) {

            if (this.isEditing) {
                this.onAccountEdit((Account) object);
            }
            else {
                // In single-select mode the selection is cleared first, so tapping an account
                // always leaves it as the only selection, even when it was already selected.
                if (!this.accountsMultiselectAllowed) {
                    this.deselectAllAccounts();
                }

                boolean isChecked = false;

                if (!this.selectedAccounts.contains(object)) {
                    this.selectAccount((Account) object);

                    isChecked = true;
                }
                else {
                    this.deselectAccount((Account) object);
                }

                // In multi-select mode the checkmark is updated directly on the tapped cell
                // instead of redrawing the whole list.
                if (this.accountsMultiselectAllowed) {
                    AccountsListTableViewCell cell = (AccountsListTableViewCell) this.getCellFromConvertView((DragSortItemView) view);
                    cell.showCheckmark(isChecked);
                }

                this.refreshSelectAllButton();

                if (this.mOnAccountsListTableViewControllerListener != null) {

                    // accountDidSelected is sent in single-select mode and, in multi-select mode,
                    // only while the switch is off.
                    if (!this.accountsMultiselectAllowed ||
                            !cellMultiSelectSwitchField.isChecked())
                    {
                        this.mOnAccountsListTableViewControllerListener.accountDidSelected(this, (Account) object);
                    }
                }
            }

        }
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (this.isPerformingTask || this.presentMinifiedUI) {
            return true;
        }


        if (this.adapter.getItemViewType(position) != 3) {
            return true;
        }

        this.accountLongClicked = (Account) this.objects.get(this.objectRow(position));

        this.alertViewIndexPath = position;

        if (this.accountLongClicked == null) {
            return true;
        }

        this.isPerformingTask = true;

        ActionSheetLikeViewButtons as = new ActionSheetLikeViewButtons(getContext());
        // Titles and values come from two parallel builders and must keep the same length and
        // order, since a button's index selects both.
        int[] labels = getSupportedTransactionTypes(this.accountLongClicked);
        ArrayList<Integer> values = getSupportedTransactionTypesValues(this.accountLongClicked);

        as.setButtonTitles(labels);
        as.setButtonValues(values);

        as.setCancelButtonTitle(R.string.BTN_CANCEL);

        as.setOnActionSheetListener(this);
        as.setTag("CUSTOM");

        this.dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                .setTitle(R.string.BTN_OPTIONS)
                .setView(as)
                .show();

        // Any dismissal clears isPerformingTask so later long presses work again.
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                AccountsListTableViewController.this.isPerformingTask = false;
                AccountsListTableViewController.this.dialog.dismiss();
            }
        });

        return true;
    }

    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheetView, int buttonIndex) {
        final Account accountToProcess = this.accountLongClicked;

        // Backup reset of the long-press guard after 3 seconds; the normal reset happens at the
        // end of this method.
        Handler tmp = new Handler();
        tmp.postDelayed(new Runnable() {
            @Override
            public void run() {
                AccountsListTableViewController.this.isPerformingTask = false;
            }
        }, 3000);

        int value = actionSheetView.getButtonValue(buttonIndex);
        if (value == TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerExpense) {
            Intent spendingIntent = new Intent(getContext(), TransactionVCActivity.class);

            spendingIntent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerExpense);
            spendingIntent.putExtra("EXTRA_IS_SCHEDULED", false);
            spendingIntent.putExtra("EXTRA_ACCOUNT", accountToProcess);

            ((Activity) getContext()).startActivityForResult(spendingIntent, 765);
        }
        else if (value == TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerIncome) {
            Intent spendingIntent = new Intent(getContext(), TransactionVCActivity.class);

            spendingIntent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerIncome);
            spendingIntent.putExtra("EXTRA_IS_SCHEDULED", false);
            spendingIntent.putExtra("EXTRA_ACCOUNT", accountToProcess);

            ((Activity) getContext()).startActivityForResult(spendingIntent, 765);
        }
        else if (value == TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerTransfer) {
            // A transfer needs a second account, so with one account or none only an alert is
            // shown.
            if (ObdeTraManager.sharedManager()
                               .getUser()
                               .getAccounts()
                               .size() <= 1) {
                new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                        .setMessage(R.string.ALERT_NEED_TWO_ACCONTS_FOR_TRANSFER)
                        .setPositiveButton(R.string.BTN_CANCEL, null)
                        .show();
            }
            else {
                Intent spendingIntent = new Intent(getContext(), TransactionVCActivity.class);

                spendingIntent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerTransfer);
                spendingIntent.putExtra("EXTRA_IS_SCHEDULED", false);
                spendingIntent.putExtra("EXTRA_ACCOUNT", accountToProcess);

                ((Activity) getContext()).startActivityForResult(spendingIntent, 765);
            }
        }
        else if (value == TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerAdjustBalance) {
            Intent spendingIntent = new Intent(getContext(), TransactionVCActivity.class);

            spendingIntent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerAdjustBalance);
            spendingIntent.putExtra("EXTRA_IS_SCHEDULED", false);
            spendingIntent.putExtra("EXTRA_ACCOUNT", accountToProcess);

            ((Activity) getContext()).startActivityForResult(spendingIntent, 765);
        }
        else if (value == ActionEdit) {
            // isEditing is true only for the duration of startActivityForResult, which returns
            // without waiting for the wizard.
            boolean oldValue = this.isEditing;
            this.isEditing = true;

            Intent i = new Intent(getContext(), CreateAccountWizardPageViewActivity.class);

            i.putExtra("isEditMode", true);
            i.putExtra("accountToEdit", accountToProcess);
            i.putExtra("EXTRA_ACCOUNT_CLASS", accountToProcess.getAccountType());
            ((Activity) getContext()).startActivityForResult(i, 668);
            this.isEditing = oldValue;
        }
        else if (value == ActionDelete) {
            this.onAccountDelete(accountToProcess);
        }
        else {
            // Values without a dedicated branch, such as buy, sell and exchange, are passed
            // through unchanged as the transaction type.
            Intent spendingIntent = new Intent(getContext(), TransactionVCActivity.class);

            spendingIntent.putExtra("EXTRA_TRANSACTION_TYPE", value);
            spendingIntent.putExtra("EXTRA_IS_SCHEDULED", false);
            spendingIntent.putExtra("EXTRA_ACCOUNT", accountToProcess);

            ((Activity) getContext()).startActivityForResult(spendingIntent, 765);
        }
        this.isPerformingTask = false;
        this.dialog.dismiss();
    }

    // Values are the transaction types handled in onActionSheetClickedButtonAtIndex, in title order
    private ArrayList<Integer> getSupportedTransactionTypesValues(Account account) {
        ArrayList<Integer> buttonValuesArray = new ArrayList<>();

        if (account != null && account.getAccountType()
                                      .equals("InvestmentAccount")) {

            buttonValuesArray.add(TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerBuy);
            buttonValuesArray.add(TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerSell);

            buttonValuesArray.add(TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerExpense);
            buttonValuesArray.add(TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerIncome);
            buttonValuesArray.add(TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerTransfer);
            buttonValuesArray.add(TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerAdjustBalance);

            buttonValuesArray.add(ActionEdit);
            buttonValuesArray.add(ActionDelete);
        }

        else if (account != null && account.getAccountType()
                                           .equals("ForexAccount")) {
            buttonValuesArray.add(TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerExchange);

            buttonValuesArray.add(TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerExpense);
            buttonValuesArray.add(TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerIncome);
            buttonValuesArray.add(TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerTransfer);
            buttonValuesArray.add(TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerAdjustBalance);

            buttonValuesArray.add(ActionEdit);
            buttonValuesArray.add(ActionDelete);
        }

        else {
            buttonValuesArray.add(TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerExpense);
            buttonValuesArray.add(TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerIncome);
            buttonValuesArray.add(TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerTransfer);
            buttonValuesArray.add(TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerAdjustBalance);

            buttonValuesArray.add(ActionEdit);
            buttonValuesArray.add(ActionDelete);
        }
        return buttonValuesArray;
    }

    /**
     * Titles match getSupportedTransactionTypesValues index by index: 8 entries for investment
     * accounts, 7 for forex accounts and 6 otherwise, including for a null account.
     */
    private int[] getSupportedTransactionTypes(Account account) {
        int[] buttonTitles = {R.string.LBL_EXPENSE_TITLE2,
                R.string.LBL_ACTIONSHEET_TRANS2,
                R.string.LBL_ACTIONSHEET_TRANS3,
                R.string.LBL_ACTIONSHEET_TRANS4,
                R.string.BTN_EDIT,
                R.string.BTN_DELETE};
        if (account != null && account.getAccountType()
                                      .equals("InvestmentAccount")) {
            buttonTitles = new int[]{R.string.BTN_BUY, R.string.BTN_SELL, R.string.LBL_EXPENSE_TITLE2,
                    R.string.LBL_ACTIONSHEET_TRANS2, R.string.LBL_ACTIONSHEET_TRANS3,
                    R.string.LBL_ACTIONSHEET_TRANS4, R.string.BTN_EDIT, R.string.BTN_DELETE};

        }

        else if (account != null && account.getAccountType()
                                           .equals("ForexAccount")) {
            buttonTitles = new int[]{R.string.BTN_EXCHANGE, R.string.LBL_EXPENSE_TITLE2,
                    R.string.LBL_ACTIONSHEET_TRANS2, R.string.LBL_ACTIONSHEET_TRANS3,
                    R.string.LBL_ACTIONSHEET_TRANS4, R.string.BTN_EDIT, R.string.BTN_DELETE};

        }

        return buttonTitles;
    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheetView) {
        this.isPerformingTask = false;
        this.dialog.dismiss();
    }


    @Override
    public void startFragmentForResult(Intent intent, int requestCode) {
        throw new RuntimeException("Not Implemented, Get parent MainScreenFragment then call StartFragmentForResult.");
    }


    private void onAllDataDeleted(final Object object) {
        this.selectedAccounts.clear();
        this.reloadData();

        this.reloadTableData();
    }

    @Override
    public void dialogFieldDidChanged(DialogFieldView dialogFieldView) {

        if (dialogFieldView == this.cellMultiSelectSwitchField){
            this.setAccountsMultiselectAllowed(this.cellMultiSelectSwitchField.isChecked());

            if (this.cellMultiSelectSwitchField.isChecked()){
                SharedPreferences prefs = getContext().getSharedPreferences("MW_PREFFS", Activity.MODE_PRIVATE);
                boolean alreadParsed = prefs.getBoolean("ALERT_ACCOUNTS_SPLIT", false);
                if (!alreadParsed){
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("ALERT_ACCOUNTS_SPLIT", true);
                    editor.apply();

                    com.obdetra.androidphone.CustomObjects.AlertDialog.Builder msg = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext());
                    msg.setMessage(R.string.ALERT_ACCOUNTS_SPLIT);
                    msg.setNegativeButton(R.string.BTN_DISMISS, null );
                    msg.show();
                }
            }
        }
    }

    @Override
    public boolean dialogFieldWillChange(DialogFieldView dialogFieldView) {
        return false;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (dialogInterface == this.deleteAccountAlertView) {
            if (i == -1) {
                Account accountToDelete = this.accountToDeleteRef;

                ObdeTraManager.sharedManager()
                        .deleteAccount(accountToDelete);

                this.accountToDeleteRef = null;
            }
            else {
                this.accountToDeleteRef = null;
            }
        }
        else if (dialogInterface == this.deleteAccountGroupAlertView) {
            if (i == -1) {
                AccountGroup group = this.accountGroupToDeleteRef;

                // Accounts are detached from the group by setting their group id to -1 before the
                // group itself is deleted.
                for (Account account : group.getAccounts()) {
                    account.setGroupId(-1l);
                }

                ObdeTraManager.sharedManager()
                        .deleteAccountGroup(group);

                this.accountGroupToDeleteRef = null;
                // Rebuilds at once so the detached accounts show as ungrouped rows.
                this.reloadData();
            }
            else {
                this.accountGroupToDeleteRef = null;
            }
        }
    }

    private void onGroupEdit(AccountGroup accountGroup) {
        // Predefined groups cannot be edited; the others open the group editor in edit mode.
        if (accountGroup.isPredefined()) {
            return;
        }

        Intent i = CreateAccountsGroupViewActivity.newIntent(getContext(), true, accountGroup);
        getContext().startActivity(i);
    }

    private void onGroupDelete(AccountGroup accountGroup) {
        // Clears the account reference so onClick sees only the group; both dialog buttons report
        // to this object's onClick.
        AccountsListTableViewController.this.accountToDeleteRef = null;

        AccountsListTableViewController.this.accountGroupToDeleteRef = accountGroup;

        String gName = AccountsListTableViewController.this.accountGroupToDeleteRef.getName();
        String title = AccountsListTableViewController.this.getResources().getString(R.string.LBL_DELETE_ACCOUNT_GROUP_FORMAT, gName);
        String message = AccountsListTableViewController.this.getResources().getString(R.string.ALERT_THERE_IS_NO_UNDO);

        AccountsListTableViewController.this.deleteAccountGroupAlertView = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.BTN_CANCEL, this)
                .setPositiveButton(R.string.BTN_DELETE, this)
                .show();
    }

    private void onAccountEdit(Account account) {
        Intent i = new Intent(this.getContext(), CreateAccountWizardPageViewActivity.class);

        i.putExtra("isEditMode", true);
        i.putExtra("accountToEdit", account);
        i.putExtra("EXTRA_ACCOUNT_CLASS", account.getAccountType());

        // Opened with startActivity, unlike the action-sheet edit entry, which uses
        // startActivityForResult.
        getContext().startActivity(i);
    }

    private void onAccountDelete(Account account) {
        // Builds the confirmation text: a delete-transactions warning when the account has history
        // or scheduled transactions, an extra line when any history entry is a transfer, and
        // always the no-undo notice. Example with a transfer: an empty line, the delete warning,
        // the transfer warning, then the no-undo notice, each on its own line.
        AccountsListTableViewController.this.accountToDeleteRef = account;
        AccountsListTableViewController.this.accountGroupToDeleteRef = null;


        String aName = AccountsListTableViewController.this.accountToDeleteRef.getName();
        String title = AccountsListTableViewController.this.getResources().getString(R.string.ALERT_SURE_YOU_WANT_TO_DELETE_ACCOUNTNAME_ACCOUNT, aName);
        String message = "";
        if (AccountsListTableViewController.this.accountToDeleteRef.transactionsHistoryCount() > 0 ||
                AccountsListTableViewController.this.accountToDeleteRef.scheduledTransactions()
                                                                       .size() > 0) {
            // The empty first argument makes the message start with a line break.
            message = String.format("%s\n%s\n", "", AccountsListTableViewController.this.getResources().getString(R.string.ALERT_BEWARE_DELETE_TRANSACTIONS));

            boolean b = false;

            // Transaction type 4 is a transfer
            for (Transaction t : AccountsListTableViewController.this.accountToDeleteRef.transactionsHistory()) {
                // Matches by enum type or by any of three transfer type names; the first match
                // ends the search.
                if (t.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeTransfer || t.getTransactionType()
                                                 .equals("TransferBudgetTransaction") || t.getTransactionType()
                                                                                          .equals("TransferDepositTransaction") || t.getTransactionType()
                                                                                                                                    .equals("TransferWithdrawTransaction")) {
                    b = true;
                    break;
                }
            }

            if (b) {
                message = String.format("%s%s\n", message, AccountsListTableViewController.this.getResources().getString(R.string.ALERT_THIS_INCLUDE_TRANSFER_TRANSACTIONS));
            }
        }

        message = String.format("%s%s", message, AccountsListTableViewController.this.getResources().getString(R.string.ALERT_THERE_IS_NO_UNDO));

        AccountsListTableViewController.this.deleteAccountAlertView = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.BTN_CANCEL, this)
                .setPositiveButton(R.string.BTN_DELETE, this)
                .show();
    }

    /**
     * Group events rebuild the rows on the UI thread and leave the selection as it is.
     */
    private void onGroupChanged(final Object object) {
        ((Activity) AccountsListTableViewController.this.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountsListTableViewController.this.updateAccountsArray();
            }
        });
    }

    private void onGroupCreated(final Object object) {
        ((Activity) AccountsListTableViewController.this.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountsListTableViewController.this.updateAccountsArray();
            }
        });
    }

    @Override
    public void showAccountGroupTransactions(AccountGroup group) {
        if (this.mOnAccountsListTableViewControllerListener != null) {
            this.mOnAccountsListTableViewControllerListener.showAccountGroupTransactions(this, group);
        }
    }

    private void onGroupDeleteNotify(final Object object) {
        ((Activity) AccountsListTableViewController.this.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountsListTableViewController.this.updateAccountsArray();
            }
        });
    }

    @Override
    public void notifDetected(String eventName, final Object sender, Object parameters) {
        if (eventName.equals("MWM_EVENT_ACCOUNTGROUP_CHANGED")) {
            this.onGroupChanged(sender);
        }
        else if (eventName.equals("MWM_EVENT_ACCOUNTGROUP_CREATED")) {
            this.onGroupCreated(sender);
        }
        else if (eventName.equals("MWM_EVENT_ACCOUNTGROUP_DELETED")) {
            this.onGroupDeleteNotify(sender);
        }

        else if (eventName.equals("MWM_EVENT_ACCOUNT_CREATED")) {
            this.onAccountChanged(sender);
        }
        else if (eventName.equals("MWM_EVENT_ACCOUNT_DISPLAY_ORDER_CHANGED")) {
            onAccountOrderChanged(sender);
        }
        else if (eventName.equals("MWM_EVENT_ACCOUNT_CHANGED")) {
            this.onAccountChanged(sender);
        }
        else if (eventName.equals("MWM_EVENT_ACCOUNT_DELETED")) {
            this.onAccountDeleted(sender);
        }
        else if (eventName.equals("MWM_EVENT_USER_SWITCHED")) {
            this.onUserSwitched(sender);
        }
        else if (eventName.equals("MWM_EVENT_USER_SWITCHED")) {
            this.onAllDataDeleted(sender);
        }
        else if (eventName.equals("MWM_EVENT_TRANSACTION_CREATED")) {
            this.onTransactionCreated(sender);
        }

        if (eventName.equals("MWM_EVENT_ACCOUNT_CREATED") ||
                eventName.equals("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED") ||
                eventName.equals("MWM_EVENT_ACCOUNT_DELETED") ||
                eventName.equals("MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED") ||
                eventName.equals("MWM_EVENT_IMPORT_ENDED") ||
                eventName.equals("MWM_EVENT_SYNC_UPDATE_ENDED") ||
                eventName.equals("MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED") ||
                eventName.equals("MWM_EVENT_INVESTMENT_HOLDING_CREATED") ||
                eventName.equals("MWM_EVENT_INVESTMENT_HOLDING_CHANGED") ||
                eventName.equals("MWM_EVENT_INVESTMENT_HOLDING_DELETED")) {


            ((Activity) this.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AccountsListTableViewController.this.updateAccountsArray();
                }
            });

        }
    }

    /**
     * Clears the selection before rebuilding so none of the previous user's accounts stay
     * selected.
     */
    private void onUserSwitched(final Object object) {
        ((Activity) this.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountsListTableViewController.this.selectedAccounts.clear();
                AccountsListTableViewController.this.reloadData();

                AccountsListTableViewController.this.reloadTableData();
            }
        });
    }

    /**
     * Rebuilds, checks the selection and redraws on the UI thread.
     */
    private void onAccountChanged(final Object object) {
        ((Activity) this.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountsListTableViewController.this.isUpdateNetWorthRequired = true;

                AccountsListTableViewController.this.reloadData();

            }
        });
    }

    private void onAccountDeleted(final Object object) {
        ((Activity) this.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountsListTableViewController.this.reloadData();
            }
        });
    }

    /**
     * Rebuilds for every created transaction except a TransferBudgetTransaction; a sender that is
     * not a Transaction is ignored.
     */
    private void onTransactionCreated(final Object object) {
        if (object instanceof Transaction && !((Transaction) object).getTransactionType()
                                                                     .equals("TransferBudgetTransaction")) {
            ((Activity) this.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AccountsListTableViewController.this.updateAccountsArray();
                }
            });
        }
    }

    private void onExpandGroup(GroupAccountsTableViewCell cell) {
        if (!this.canCollapseGroup) {
            return;
        }

        AccountGroup accountGroup = cell.getAccountGroup();

        accountGroup.setIsCollapsed(!accountGroup.getIsCollapsed());
    }

    /**
     * Minified mode detaches the long-click listener; onItemLongClick also checks the flag.
     */
    public void setPresentMinifiedUI(boolean presentMinifiedUI) {
        this.presentMinifiedUI = presentMinifiedUI;

        if (this.presentMinifiedUI) {
            this.setOnItemLongClickListener(null);
        }
        else {
            this.setOnItemLongClickListener(this);
        }
    }

    public void setPresentDarkUI(boolean presentDarkUI) {
        this.presentDarkUI = presentDarkUI;
    }

    public String updateNetWorthLabel(Object userr) {
        return null;
    }

    /**
     * Callbacks from the list to its owner; every call site checks for a null listener first.
     */
    public interface OnAccountsListTableViewControllerListener {
        /**
         * Sent after an account tap in single-select mode, or in multi-select mode while the
         * switch is off.
         */
        void accountDidSelected(AccountsListTableViewController sender, Account account);

        /**
         * Sent after a tap outside edit mode has flipped a group's collapsed flag.
         */
        void groupDidSelected(AccountsListTableViewController sender, AccountGroup group);

        void accountGotDeletedFromSidebar(AccountsListTableViewController sender);

        void showAccountGroupTransactions(AccountsListTableViewController sender, AccountGroup group);

        /**
         * Receives the value paired with a tapped option row.
         */
        void didSelectOptionValue(AccountsListTableViewController sender, Integer value);
    }

    /**
     * Lays out rows as option labels, then the switch row, then the select-all row, then objects;
     * the flags and the label count decide how many leading rows exist.
     */
    private class InnerAdapter extends ArrayAdapter<Object> {
        private static final int VIEW_TYPE_UNDEFINED = -1;
        private static final int VIEW_TYPE_OPTIONAL = 0;
        private static final int VIEW_TYPE_SELECT_ALL_BUTTON = 1;
        private static final int VIEW_TYPE_GROUP = 2;
        private static final int VIEW_TYPE_ACCOUNT = 3;
        private static final int VIEW_TYPE_NET_WORTH = 4;
        private static final int VIEW_TYPE_MULTISELECT_SWITCH = 5;

        public InnerAdapter(Context context, int resource,int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public int getCount() {
            // Example: two option labels, switch shown, multi-select on and five objects give 2 +
            // 1 + 1 + 5 = 9 rows.
            return AccountsListTableViewController.this.objects.size()
                    + AccountsListTableViewController.this.optionalLabelsArray.size()
                    + ((AccountsListTableViewController.this.showMultiSelectSwitchView) ? 1 : 0)
                    + ((AccountsListTableViewController.this.accountsMultiselectAllowed)? 1: 0);
        }

        @Override
        public int getViewTypeCount() {
            // Six recyclable types, 0 to 5; VIEW_TYPE_UNDEFINED is -1, the value of
            // AdapterView.ITEM_VIEW_TYPE_IGNORE, so such views are not recycled.
            return VIEW_TYPE_MULTISELECT_SWITCH+1;
        }

        @Override
        public int getItemViewType(int position) {
            // Order matters: option rows are tested before the switch, and position 0 is the
            // switch when shown, so without option labels the select-all row moves to position 1
            // when both are present. Remaining positions are mapped through objectRow; a string
            // row counts as net worth only while showNetworth is set.
            if (position < 0 || position >= getCount())  {
                return VIEW_TYPE_UNDEFINED;
            } else if (position < AccountsListTableViewController.this.optionalLabelsArray.size()) {
                return VIEW_TYPE_OPTIONAL;
            } else if ((position == 0 && AccountsListTableViewController.this.showMultiSelectSwitchView)) {
                return VIEW_TYPE_MULTISELECT_SWITCH;
            } else if ((position == 0 && AccountsListTableViewController.this.accountsMultiselectAllowed) ||
                    (position == 1 && AccountsListTableViewController.this.accountsMultiselectAllowed && AccountsListTableViewController.this.showMultiSelectSwitchView)) {
                return VIEW_TYPE_SELECT_ALL_BUTTON;
            } else if (AccountsListTableViewController.this.objects.get(AccountsListTableViewController.this.objectRow(position)) instanceof AccountGroup) {
                return VIEW_TYPE_GROUP;
            } else if (AccountsListTableViewController.this.objects.get(AccountsListTableViewController.this.objectRow(position)) instanceof Account) {
                return VIEW_TYPE_ACCOUNT;
            } else if (AccountsListTableViewController.this.objects.get(AccountsListTableViewController.this.objectRow(position)) instanceof String && AccountsListTableViewController.this.showNetworth) {
                return VIEW_TYPE_NET_WORTH;
            }
            return VIEW_TYPE_UNDEFINED;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int viewType = this.getItemViewType(position);

            if (viewType == VIEW_TYPE_OPTIONAL) {
                // Reuses the old view only if it is an option cell; the label is read by raw
                // position.
                AccountsCheckTableViewCell cell = convertView instanceof AccountsCheckTableViewCell ?
                        (AccountsCheckTableViewCell) convertView : null;

                if (cell == null) {
                    cell = new AccountsCheckTableViewCell(getContext());
                }
                cell.setOptionValue(0, AccountsListTableViewController.this.optionalLabelsArray.get(position), position);
                return cell;
            }

            else if (this.getItemViewType(position) == VIEW_TYPE_MULTISELECT_SWITCH)
            {
                // The same switch instance is returned every time instead of building or recycling
                // a view.
                return AccountsListTableViewController.this.cellMultiSelectSwitchField;
            }

            else if (viewType == VIEW_TYPE_SELECT_ALL_BUTTON) {
                if (AccountsListTableViewController.this.showSelectAllButton) {
                    return AccountsListTableViewController.this.getSelectAllCell(convertView, parent);
                } else {
                    // An empty view keeps the select-all position occupied when the button is
                    // hidden.
                    return new View(getContext());

                }
            }

            else if (viewType == VIEW_TYPE_GROUP)
            {
                AccountGroup group = (AccountGroup) AccountsListTableViewController.this.objects.get(AccountsListTableViewController.this.objectRow(position));

                // The cast relies on convertView being either a group cell or null.
                GroupAccountsTableViewCell cell = (GroupAccountsTableViewCell) convertView;
                if (cell == null) {
                    cell = new GroupAccountsTableViewCell(getContext(), parent);
                }
                if (AccountsListTableViewController.this.presentMinifiedUI) {
                    cell.presentMinifiedUI();
                }


                // isAlwaysExpanded overrides the group's own collapsed flag for display.
                if (AccountsListTableViewController.this.isAlwaysExpanded) {
                    cell.setIsShowAccounts(true);
                }else{
                    cell.setIsShowAccounts(!group.getIsCollapsed());
                }

                cell.setGroup(group, AccountsListTableViewController.this.isAlwaysExpanded);
                cell.setIsEditState(isEditing);
                cell.setIndexPath(position);
                cell.setOnEditActionListener(AccountsListTableViewController.this);

                return cell;
            }

           else if (viewType == VIEW_TYPE_ACCOUNT)
            {
                boolean isLast = false;
                boolean isBeforeGroup = true;

                Account account = (Account) AccountsListTableViewController.this.objects.get(AccountsListTableViewController.this.objectRow(position));
                AccountGroup group = account.getAccountGroup();

                AccountsListTableViewCell cell = (AccountsListTableViewCell) convertView;
                if (cell == null) {
                    cell = new AccountsListTableViewCell(getContext(), parent);

                }

                CardView root = cell.getContentCard();
                // Inside an expanded group the cards use -8dp top and bottom margins so
                // neighbouring cards overlap into one stack; the last account of the group, where
                // the next row is not an account, gets a 5dp bottom margin instead.
                if ((group != null && !group.getIsCollapsed()) ||
                        (group != null && AccountsListTableViewController.this.isAlwaysExpanded)) {
                    int nextIndex = AccountsListTableViewController.this.objectRow(position) + 1;
                    if (AccountsListTableViewController.this.objects.size() > nextIndex && AccountsListTableViewController.this.objects.get(nextIndex) instanceof Account) {
                        isLast = false;
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) root.getLayoutParams();                  // use MarginLayoutParams here
                        params.setMargins(
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -8, getResources().getDisplayMetrics()),
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -8, getResources().getDisplayMetrics()));
                        root.requestLayout();

                    }
                    else {
                        isLast = true;
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) root.getLayoutParams();                  // use MarginLayoutParams here
                        params.setMargins(
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -8, getResources().getDisplayMetrics()),
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
                        root.requestLayout();
                    }
                }else {
                    // Otherwise an account continues a run when the row above is an account; the
                    // first of a run gets a 3dp top margin instead of -8dp, and that result is
                    // passed to setAccount as isBeforeGroup.
                    boolean showWhatsDisplayOrder = false;
                    if (position == 0 || (AccountsListTableViewController.this.objectRow(position) - 1 < 0)) {
                        showWhatsDisplayOrder = false;
                    }
                    else {
                        Object o = AccountsListTableViewController.this.objects.get(AccountsListTableViewController.this.objectRow(position) - 1);

                        if (o instanceof Account) {
                            showWhatsDisplayOrder = true;
                        }
                    }
                    isBeforeGroup = showWhatsDisplayOrder;

                    int topMargin = -8;
                    int bottomMargin = -8;
                    if (!showWhatsDisplayOrder) {
                        topMargin = 3;
                    } else {
                        topMargin = -8;
                    }

                    when: {
                        // Bottom margin becomes 5dp when this is the only row, the last row, or
                        // the row before a group header; otherwise it stays -8dp.
                        if (AccountsListTableViewController.this.objects.size() == 1) {
                            isLast = true;
                            break when;
                        }

                        if (AccountsListTableViewController.this.objects.size() == AccountsListTableViewController.this.objectRow(position) + 1) {
                            isLast = true;
                            break when;
                        }

                        if (AccountsListTableViewController.this.objects.size() > AccountsListTableViewController.this.objectRow(position) + 1 &&
                                AccountsListTableViewController.this.objects.get(AccountsListTableViewController.this.objectRow(position) + 1) instanceof AccountGroup) {
                            isLast = true;
                            break when;
                        }

                        break when;
                    }

                    if (isLast) {
                        bottomMargin = 5;
                    }
                    else {
                        bottomMargin = -8;
                    }


                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) root.getLayoutParams();                  // use MarginLayoutParams here

                    params.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, topMargin, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottomMargin, getResources().getDisplayMetrics()));
                    root.requestLayout();
                }


                // Minified and multi-select modes both show the selection checkmark; multi-select
                // also hides the arrow, and INVISIBLE keeps its space in the layout.
                if (AccountsListTableViewController.this.presentMinifiedUI) {
                    cell.presentMinifiedUI();
                    cell.showCheckmark(AccountsListTableViewController.this.selectedAccounts.contains(account));
                }
                if (AccountsListTableViewController.this.accountsMultiselectAllowed) {
                    cell.getArrowImage().setVisibility(View.INVISIBLE);
                    cell.showCheckmark(AccountsListTableViewController.this.selectedAccounts.contains(account));
                }

                cell.setAccount(account, isLast, isBeforeGroup);
                cell.setIsEditState(AccountsListTableViewController.this.isEditing);
                cell.setIndexPath(position);
                cell.setOnEditActionListener(AccountsListTableViewController.this);

                return cell;
            }
           return null;
        }
    }
}
