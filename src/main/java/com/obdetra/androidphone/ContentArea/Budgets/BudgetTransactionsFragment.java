/*
 * Shows one budget's transactions, with two tappable balance panels above the list and cleared,
 * pending and scheduled filter buttons. The budget comes in serialized in the fragment arguments
 * through newInstance. onViewCreated builds the search header, the table controller and its
 * container, then setBudget pushes the budget into the title, table, filter buttons, panels and
 * avatar. ObdeTraManager notifications are moved onto the UI thread by notifDetected and sent to
 * one handler per event, and both panels are then recomputed. The inherited isPerformingTask flag
 * works as a tap lock shared by the panel-mode picker, the action sheet and the new-transaction
 * flow.
 */
package com.obdetra.androidphone.ContentArea.Budgets;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.ContentArea.Accounts.Filters.TransactionsSortSelectorViewActivity;
import com.obdetra.androidphone.ContentArea.Accounts.TransactionsTableView.AccountTransactionsTableViewController;
import com.obdetra.androidphone.ContentArea.Accounts.TransactionsTableView.RegularTransactionsTableViewCell;
import com.obdetra.androidphone.ContentArea.Budgets.TransactionsTableView.BudgetTransactionsTableViewController;
import com.obdetra.androidphone.ContentArea.Transactions.MWContentBaseViewController;
import com.obdetra.androidphone.CreateEdit.Budgets.Create.CreateBudgetActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.General.TransactionVCActivity;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.CircularImageView;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomUi.FilterButtonsController;
import com.obdetra.androidphone.ObjectTables.TransactionsSearchViewCell;
import com.obdetra.androidphone.services.MWRatingsReminderVC;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.UserGravatar;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Observes manager events, handles clicks on the header views and receives choices from the
 * panel-mode action sheet, so the fragment itself is passed as the listener in each of those
 * places.
 */
public class BudgetTransactionsFragment extends MainScreenFragment implements NotificationObserver, View.OnClickListener, ActionSheetLikeViewButtons.OnActionSheetListener {

    /**
     * Set only through setBudget and null until the arguments are read in onViewCreated;
     * updateBalanceLabels and the intents built here dereference or send it.
     */
    private Budget budget;

    private FilterButtonsController filterButtonsController;
    private MWContentBaseViewController containerTransactions;
    private BudgetTransactionsTableViewController transactionsTableViewController;
    /**
     * Created in the constructor so it already exists when onViewCreated hands it to the table
     * controller.
     */
    private TransactionsTableViewControllerListener mOnTransactionsTableViewControllerListener;
    private ProgressBar transactionSearchActivityIndicator;
    private TextView emptySearchMessageLabel;
    private TransactionsSearchViewCell searchCell;

    private View btnEdit;
    private CircularImageView btnSettings;
    private ImageView avatarBorder;
    private ImageButton btnPrevious;
    private FloatingActionButton btnAdd;
    private TextView lblUsedAmount;
    private TextView lblUsed;
    private TextView lblBudgetedAmount;
    private TextView lblBudgeted;

    /**
     * Created lazily by runAvatarAnimStart and reused for every later sync.
     */
    private ObjectAnimator animSync;

    private RelativeLayout contentView;

    /**
     * Holds the panel-mode picker currently shown; the action sheet callbacks and its dismiss
     * listener close it through this field.
     */
    private AlertDialog dialog;

    public BudgetTransactionsFragment() {
        mOnTransactionsTableViewControllerListener = new TransactionsTableViewControllerListener();
    }

    /**
     * Stores the budget under the "budget" key, which onViewCreated reads back. Keeping it in the
     * arguments lets a recreated fragment find the same budget.
     */
    public static BudgetTransactionsFragment newInstance(Budget budget) {
        BudgetTransactionsFragment instance = new BudgetTransactionsFragment();
        Bundle extras = new Bundle();
        extras.putSerializable("budget", budget);
        instance.setArguments(extras);

        return instance;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // searchCell is null before onViewCreated has run, so a configuration change that arrives
        // earlier is skipped.
        if(this.searchCell != null) {
            this.searchCell.recomputeSearchCellSize();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        AppDelegate.getAnalyticsTracker().setScreenName("View Budget");

        super.onViewCreated(view, savedInstanceState);

        btnEdit = view.findViewById(R.id.btnEdit);
        btnEdit.setOnClickListener(this);
        btnSettings = (CircularImageView)view.findViewById(R.id.btnSettings);
        btnPrevious = (ImageButton)view.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(this);
        btnAdd = (FloatingActionButton) view.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(this);
        avatarBorder = (ImageView)view.findViewById(R.id.avatarBorder);
        lblUsedAmount = (TextView)view.findViewById(R.id.lblUsedAmount);
        lblUsedAmount.setOnClickListener(this);
        lblUsed = (TextView)view.findViewById(R.id.lblUsed);
        lblUsed.setOnClickListener(this);
        lblBudgetedAmount = (TextView)view.findViewById(R.id.lblBudgetedAmount);
        lblBudgetedAmount.setOnClickListener(this);
        lblBudgeted = (TextView)view.findViewById(R.id.lblBudgeted);
        lblBudgeted.setOnClickListener(this);
        // Placeholder text shown until the budget arrives; updateBalanceLabels replaces it with
        // the stored panel mode's label.
        lblBudgeted.setText(com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_BUDGETED);
        // At this point budget is still null, so only the user avatar is set; setBudget calls this
        // again to put the tinted budget icon on top.
        setupGravatar();
        view.findViewById(R.id.emptyTimePeriodMessageLabel).setVisibility(View.INVISIBLE);
        this.transactionSearchActivityIndicator = (ProgressBar)view.findViewById(R.id.transactionSearchActivityIndicator);
        this.emptySearchMessageLabel = (TextView)view.findViewById(R.id.emptySearchMessageLabel);
        this.emptySearchMessageLabel.setVisibility(View.INVISIBLE);
        this.contentView = (RelativeLayout)view.findViewById(R.id.contentView);

        List<View> headers = new ArrayList<>();
        this.searchCell = new TransactionsSearchViewCell(getContext(), this.contentView);
        // The search header shows only the search field, with its filter and sort toggles turned
        // off.
        this.searchCell.setFilterShow(false);
        this.searchCell.setSortShow(false);
        this.searchCell.setupView();
        headers.add(this.searchCell);

        // The same bare View is given to the table controller and to the container's setTable, so
        // both work on one table instance.
        View transactionTableView = new View(getContext());
        this.transactionsTableViewController = new BudgetTransactionsTableViewController(getContext(), transactionTableView);

        this.transactionsTableViewController.setGroupPendingForecasted(true);

        // Search progress from the table comes back through this listener to toggle the spinner
        // and the empty-search label.
        this.transactionsTableViewController.setOnTransactionsTableViewControllerListener(mOnTransactionsTableViewControllerListener);

        this.transactionsTableViewController.setOnRegularTransactionsViewClickListener(
                RegularTransactionsTableViewCell.defaultItemClickListener(this.transactionsTableViewController));

        View amountLayout = view.findViewById(R.id.amountLayout);
        amountLayout.setTag("amountLayout");
        amountLayout.setClickable(true);
        amountLayout.setOnClickListener(this);

        // The container is configured through chained setters and setupView is called last, after
        // the table, headers and ratings reminder are in place.
        containerTransactions = new MWContentBaseViewController(this.getContext())
                .setShowBottomBar(false)
                .setTable(this.transactionsTableViewController, transactionTableView)
                .setListHeaders(headers, 66)
                .setRatingsReminder((MWRatingsReminderVC)view.findViewById(R.id.viewRatingsReminder))
                .setupView();

        RelativeLayout.LayoutParams tableParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Puts the transaction list below the ratings reminder view and lets it fill the rest of
        // contentView.
        tableParams.addRule(RelativeLayout.BELOW, R.id.viewRatingsReminder);
        contentView.addView(containerTransactions, tableParams);

        // The sort bundle carries the current sort field and direction so the sort selector opens
        // on the current state.
        containerTransactions.setOnMWContentBaseViewListener(new MWContentBaseViewController.AbstractContentBaseViewListener() {
            @Override
            public Intent getTopBarSortBundle(MWContentBaseViewController vc) {
                Intent intent = new Intent();
                intent.putExtra("sortField", BudgetTransactionsFragment.this.transactionsTableViewController.getSortByFieldName());
                intent.putExtra("sortAsc", BudgetTransactionsFragment.this.transactionsTableViewController.isAscending());
                intent.putExtra("lblTitle", getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_SORT));
                return intent;
            }

            @Override
            public void onActivityResult(MWContentBaseViewController vc, int requestCode, int resultCode, Intent data){
                // Results the container receives are passed on to the fragment's own
                // onActivityResult handling.
                BudgetTransactionsFragment.this.onActivityResult(requestCode, resultCode, data);
            }
        });

        View btnCleared = view.findViewById(R.id.btnCleared);
        View btnPending = view.findViewById(R.id.btnPending);
        View btnScheduled = view.findViewById(R.id.btnScheduled);
        // The three status buttons are passed in a fixed order: cleared, pending, scheduled.
        this.filterButtonsController = new FilterButtonsController(getContext(), new View[]{btnCleared, btnPending, btnScheduled});
        // A new status mask is applied both to the table and to the budget's balance display mode,
        // and both panels are then redrawn from their stored modes so they follow the new mask.
        this.filterButtonsController.setTransactionFilterStatusListener(new FilterButtonsController.TransactionFilterStatusListener() {
            @Override
            public void onFilterStatusChanged(int filterMask) {
                BudgetTransactionsFragment.this.transactionsTableViewController.setTransactionFilterStatusMask(filterMask);
                budget.setBalanceDisplayMode(filterMask);
                updateBalanceLabels(ObdeTraManager.sharedManager().getUser().getAppSettings().getBudgetTransactionsPanel1Mode(), lblUsedAmount, lblUsed);
                updateBalanceLabels(ObdeTraManager.sharedManager().getUser().getAppSettings().getBudgetTransactionsPanel2Mode(), lblBudgetedAmount, lblBudgeted);
            }
        });
        // Starts from the table's current mask; setBudget later re-initializes the buttons from
        // the budget's stored display mode.
        this.filterButtonsController.initialize(this.transactionsTableViewController.getTransactionFilterStatusMask());

        Bundle extras = getArguments();
        // Without the key the budget stays null and setBudget is never called here.
        if (extras.containsKey("budget")) {
            setBudget((Budget) extras.getSerializable("budget"));
        }

        // Registered only after the views and controllers exist; onDestroy removes these
        // registrations.
        ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SWITCHED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ALL_DATA_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_NEW_PERIOD_STARTED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_SORTING_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ONLINE_ACCOUNT_SYNC_STARTED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ONLINE_ACCOUNT_SYNC_ENDED");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_account_transactions_contentview_activity, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the table's child views and the table controller from the manager's observers as
        // well as the fragment itself, so none of them receive events after destruction.
        for(int i = 0; i < this.transactionsTableViewController.getChildCount(); i++) {
            ObdeTraManager.removeObserver(this.transactionsTableViewController.getChildAt(i));
        }
        ObdeTraManager.removeObserver(this.transactionsTableViewController);
        ObdeTraManager.removeObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume shows changes made in activities launched from this screen.
        transactionsTableViewController.reloadTableData();
    }

    /**
     * Opens a picker of the five panel modes for the tapped panel. The tap lock blocks a second
     * picker while one is open. The tapped label is stored as the sheet's tag so
     * onActionSheetClickedButtonAtIndex knows which panel to update, and the current mode is
     * preselected. For example, a stored mode of DaysLeft matches ids[2] and preselects the third
     * title.
     */
    public void tapModeSelect(View labelView, int selectedMode) {

        if(isPerformingTask) {
            return;
        }
        isPerformingTask = true;

        ActionSheetLikeViewButtons actionSheet = new ActionSheetLikeViewButtons(getContext());
        // titles and ids are parallel arrays, and their order must also match the arrays in
        // onActionSheetClickedButtonAtIndex, which map a button index back to a mode; reorder all
        // of them together.
        int titles[] = {R.string.LBL_USED, com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_REMAINING, com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_BALANCE_LBL3, com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_BALANCE_LBL4, com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_BUDGETED};
        int idx = -1;
        int[] ids = {AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeUsed, AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeRemaining, AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeDaysLeft, AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeDailyAllowance, AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeBudgeted};

        // There is no break, but each entry in ids is a different mode, so at most one index
        // matches. A mode outside the list, such as Empty, leaves idx at -1 and nothing is
        // preselected.
        for(int i = 0; i < ids.length; i++) {
            if(ids[i] == selectedMode) {
                idx = i;
            }
        }

        actionSheet.setButtonTitles(titles);
        actionSheet.setCancelButtonTitle(com.obdetra.libmoneywiz.R.string.BTN_CANCEL);
        actionSheet.setOnActionSheetListener(this);
        actionSheet.setTag(labelView);
        if(idx >= 0) {
            actionSheet.setSelectedIndex(idx);
        }

        this.dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                .setTitle(com.obdetra.libmoneywiz.R.string.LBL_BUDGET_PANEL_MODES)
                .setView(actionSheet)
                .show();

        // Releases the tap lock however the picker closes, including back presses and taps outside
        // the dialog.
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isPerformingTask = false;
                BudgetTransactionsFragment.this.dialog.dismiss();
            }
        });
    }

    /**
     * The sheet's tag selects the branch: a panel-1 label, a panel-2 label, or anything else. For
     * the panels, buttonIndex indexes the same mode order as tapModeSelect, so index 3 becomes
     * DailyAllowance. Otherwise index 0 opens budget editing and any other index opens a budget
     * transfer. The lock is released at once for the panel and edit branches, and 3 seconds later
     * for the transfer.
     */
    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons sender, int buttonIndex) {

        if(sender.getTag() == this.lblUsed || sender.getTag() == this.lblUsedAmount) {
            setPanel1Mode(new int[] {AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeUsed, AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeRemaining, AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeDaysLeft, AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeDailyAllowance, AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeBudgeted}[buttonIndex]);
            isPerformingTask = false;
        } else if(sender.getTag() == this.lblBudgeted || sender.getTag() == this.lblBudgetedAmount) {
            setPanel2Mode(new int[] {AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeUsed, AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeRemaining, AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeDaysLeft, AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeDailyAllowance, AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeBudgeted}[buttonIndex]);
            isPerformingTask = false;
        } else {
            if(buttonIndex == 0) {
                Intent intent = new Intent(getContext(), CreateBudgetActivity.class);
                intent.putExtra("isEditMode", true);
                intent.putExtra("budgetToEdit", this.budget);
                startActivity(intent);
                isPerformingTask = false;
            } else {
                Intent intent = new Intent(getContext(), TransactionVCActivity.class);
                intent.putExtra("EXTRA_IS_SCHEDULED", false);
                intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerBudgetsTransfer);
                intent.putExtra("EXTRA_TRANSACTION_FROM_BUDGET", this.budget);
                // The result is handled in onActivityResult under
                // ACTIVITY_RESULT_CREATE_TRANSACTION, which shows the dialog described by the
                // returned extras.
                startActivityForResult(intent, TransactionVCActivity.ACTIVITY_RESULT_CREATE_TRANSACTION);
                // Release the tap lock after 3 seconds
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isPerformingTask  = false;
                    }
                }, 3000);
            }
        }

        // Dismissing the dialog also fires the dismiss listener set in tapModeSelect.
        this.dialog.dismiss();
    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons sender) {
        isPerformingTask = false;
        this.dialog.dismiss();
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it saves the new mode through the manager
     * and redraws only panel 1.
     */
    private void setPanel1Mode(int mode) {
        if(mode == ObdeTraManager.sharedManager().getUser().getAppSettings().getBudgetTransactionsPanel1Mode()) {
            return;
        }

        ObdeTraManager.sharedManager().setBudgetTransactionPanel1Mode(mode);
        updateBalanceLabels(mode, lblUsedAmount, lblUsed);
    }

    /**
     * Same as setPanel1Mode, but for the second panel and its two labels.
     */
    private void setPanel2Mode(int mode) {
        if(mode == ObdeTraManager.sharedManager().getUser().getAppSettings().getBudgetTransactionsPanel2Mode()) {
            return;
        }

        ObdeTraManager.sharedManager().setBudgetTransactionPanel2Mode(mode);
        updateBalanceLabels(mode, lblBudgetedAmount, lblBudgeted);
    }

    @Override
    public void notifDetected(final String notificationName, final Object notifObject, final Object notificationData) {

        // After the fragment is detached there is no activity to post to, so the event is dropped.
        if(getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Names are compared in order and the first match handles the event; an
                // unregistered name matches nothing but still leads to the panel refresh below.
                if (notificationName.equals("MWM_EVENT_USER_SWITCHED")) {
                    BudgetTransactionsFragment.this.onUserSwitched(notifObject);
                } else if (notificationName.equals("MWM_EVENT_ALL_DATA_DELETED")) {
                    BudgetTransactionsFragment.this.onAllDataDeleted(notifObject);
                } else if (notificationName.equals("MWM_EVENT_BUDGET_CREATED")) {
                    BudgetTransactionsFragment.this.onBudgetCreated(notifObject);
                } else if (notificationName.equals("MWM_EVENT_BUDGET_CHANGED")) {
                    BudgetTransactionsFragment.this.onBudgetChanged(notifObject);
                } else if (notificationName.equals("MWM_EVENT_BUDGET_DELETED")) {
                    BudgetTransactionsFragment.this.onBudgetDeleted(notifObject);
                } else if (notificationName.equals("MWM_EVENT_BUDGET_NEW_PERIOD_STARTED")) {
                    BudgetTransactionsFragment.this.onBudgetNewPeriodStarted(notifObject);
                } else if (notificationName.equals("MWM_EVENT_TRANSACTION_CREATED")) {
                    BudgetTransactionsFragment.this.onTransactionCreated(notifObject);
                } else if (notificationName.equals("MWM_EVENT_TRANSACTION_CHANGED")) {
                    BudgetTransactionsFragment.this.onTransactionChanged(notifObject);
                } else if (notificationName.equals("MWM_EVENT_TRANSACTION_DELETED")) {
                    BudgetTransactionsFragment.this.onTransactionDeleted(notifObject);
                } else if (notificationName.equals("MWM_EVENT_TRANSACTION_SORTING_CHANGED")) {
                    BudgetTransactionsFragment.this.notifyChangeSort(notifObject);
                } else if(notificationName.equals("MWM_EVENT_ONLINE_ACCOUNT_SYNC_STARTED")) {
                    BudgetTransactionsFragment.this.startAvatarAnimOnSyncUpdateStarted(notifObject);
                } else if(notificationName.equals("MWM_EVENT_ONLINE_ACCOUNT_SYNC_ENDED")) {
                    BudgetTransactionsFragment.this.stopAvatarAnimOnSyncUpdateEnded();
                }

                // After every event both panels are recalculated from their stored modes, so used
                // and remaining amounts follow transaction and budget changes.
                BudgetTransactionsFragment.this.updateBalanceLabels(
                        ObdeTraManager.sharedManager().getUser().getAppSettings().getBudgetTransactionsPanel1Mode(), lblUsedAmount, lblUsed);
                BudgetTransactionsFragment.this.updateBalanceLabels(
                        ObdeTraManager.sharedManager().getUser().getAppSettings().getBudgetTransactionsPanel2Mode(), lblBudgetedAmount, lblBudgeted);
            }
        });
    }

    /**
     * Only the search callbacks change the UI here, by showing or hiding the spinner; the other
     * callbacks do nothing.
     */
    private class TransactionsTableViewControllerListener implements AccountTransactionsTableViewController.OnTransactionsTableViewControllerListener {

        @Override
        public void wantMakeScheduledTransaction(Transaction scheduledTransaction) {

        }

        @Override
        public void didStartSearchForData() {
            BudgetTransactionsFragment.this.transactionSearchActivityIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        public void searchResultChanged(List<Transaction> foundedTransactions, boolean searchWasEnded, boolean isSearching) {
            // Both views are hidden on every search result, whether or not anything was found.
            BudgetTransactionsFragment.this.transactionSearchActivityIndicator.setVisibility(View.INVISIBLE);

            BudgetTransactionsFragment.this.emptySearchMessageLabel.setVisibility(View.INVISIBLE);
        }

        @Override
        public void reconcileTapped() {

        }

        @Override
        public void transactionDidSelected(Transaction transaction) {

        }
    }

    /**
     * Fills one panel for the given AppSettings mode. Money values go through formatSideBarBalance
     * with the budget's currency, and the result is then passed to
     * formatAmountWithCurrencyFixForAED. A mode not listed below leaves both texts unchanged and
     * only resets the amount color to white.
     */
    private void updateBalanceLabels(int type, TextView lblAmount, TextView lblDesc) {

        lblAmount.setTextColor(getResources().getColor(R.color.white));

        switch (type) {
            case AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeEmpty: {
                // Empty mode leaves the amount blank and shows a prompt to tap and choose a mode.
                lblDesc.setText(com.obdetra.libmoneywiz.R.string.LBL_TAP_TO_SET_BUDGET_PANEL_MODE);
                lblAmount.setText("");
                break;
            }
            case AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeUsed: {
                lblDesc.setText(R.string.LBL_USED);

                double expenses = ObdeTraManager.sharedManager().budgetExpenses(this.budget);
                // Any value below 0.00001, negatives included, is shown as zero. For example, -3.5
                // and 0.000004 both display as 0.
                if(expenses < 0.00001) {
                    expenses = 0;
                }

                lblAmount.setText(NumberFormatHelper.formatAmountWithCurrencyFixForAED(
                        NumberFormatHelper.formatSideBarBalance(expenses, this.budget.getCurrencyName()), this.budget.getCurrencyName()));

                break;
            }
            case AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeRemaining: {
                lblDesc.setText(com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_REMAINING);

                lblAmount.setText(NumberFormatHelper.formatAmountWithCurrencyFixForAED(
                        NumberFormatHelper.formatSideBarBalance(budgetRemainingAmount(), this.budget.getCurrencyName()), this.budget.getCurrencyName()));
                break;
            }
            case AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeDaysLeft: {
                lblDesc.setText(com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_BALANCE_LBL3);
                // Shows the day count followed by the same label string used as the description.
                lblAmount.setText(this.budget.budgetDaysLeft() + " " + getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_BALANCE_LBL3));
                break;
            }
            case AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeDailyAllowance: {
                lblDesc.setText(com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_BALANCE_LBL4);

                // Remaining money is clamped to at least zero and then divided by the days left.
                // For example, 150 remaining over 10 days gives 15, and -20 remaining gives 0.
                // When there are zero days the result stays 0, so there is no division by zero.
                int days = this.budget.budgetDaysLeft();
                double amount = budgetRemainingAmount();
                if(amount <= 0) {
                    amount = 0;
                }
                double result = 0;
                if(days != 0){
                    result = amount / days;
                }

                lblAmount.setText(NumberFormatHelper.formatAmountWithCurrencyFixForAED(
                        NumberFormatHelper.formatSideBarBalance(result, this.budget.getCurrencyName()), this.budget.getCurrencyName()));

                break;
            }
            case AppSettings.BudgetBallancePanelModeEnum.BudgetBallancePanelModeBudgeted: {
                lblDesc.setText(com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_BUDGETED);

                // The budgeted amount comes from the active period's balance including transfers.
                lblAmount.setText(NumberFormatHelper.formatAmountWithCurrencyFixForAED(
                        NumberFormatHelper.formatSideBarBalance(this.budget.activePeriodBalanceWithTransfers(), this.budget.getCurrencyName()), this.budget.getCurrencyName()));
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The container sees every result first, before this method's own handling.
        containerTransactions.onActivityResult(requestCode, resultCode, data);

        // A sort result is applied to the table, the list is rebuilt and the new sort is
        // broadcast. Because this fragment also observes that event, notifyChangeSort then
        // receives the same values back.
        if(requestCode == TransactionsSortSelectorViewActivity.ACTIVITY_RESULT_OBJECT_TABLES_SORT) {
            if(resultCode == Activity.RESULT_OK) {
                if(data.hasExtra("sortAsc")) {
                    this.transactionsTableViewController.setAscending(data.getBooleanExtra("sortAsc", false));
                }
                if(data.hasExtra("sortField")) {
                    this.transactionsTableViewController.setSortByFieldName(data.getStringExtra("sortField"));
                }
                this.transactionsTableViewController.updateTransactionsArray();

                // The keys "isAsc" and "fieldName" are the ones notifyChangeSort reads. isAsc
                // falls back to the current direction when the extra is missing, and a null
                // fieldName is ignored by the receiver.
                Map notif = new HashMap();
                notif.put("isAsc", data.getBooleanExtra("sortAsc", this.transactionsTableViewController.isAscending()));
                notif.put("fieldName", data.getStringExtra("sortField"));
                ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_TRANSACTION_SORTING_CHANGED", notif);
            }
        } else if(requestCode == TransactionVCActivity.ACTIVITY_RESULT_CREATE_TRANSACTION) {
            if(resultCode == Activity.RESULT_OK && data != null){
                // The message and the button text are string resource ids passed back in the
                // "dialog_message" and "dialog_negative" extras.
                new AlertDialog.Builder(getContext())
                        .setMessage(data.getIntExtra("dialog_message", 0))
                        .setNegativeButton(data.getIntExtra("dialog_negative", 0), null)
                        .show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {

        // Views are matched by identity. The edit button starts the same edit-mode intent as
        // action sheet index 0.
        if(v == this.btnEdit) {

            Intent intent = new Intent(getContext(), CreateBudgetActivity.class);
            intent.putExtra("isEditMode", true);
            intent.putExtra("budgetToEdit", this.budget);
            startActivity(intent);
            isPerformingTask = false;

        } else if(v == this.btnPrevious) {
            getActivity().onBackPressed();

        } else if(v == this.btnAdd) {
            tapNewTransaction();

        } else if(v == this.lblUsedAmount || v == this.lblUsed) {
            // The label and the amount of a panel open the same picker, preselected with that
            // panel's stored mode.
            tapModeSelect(v, ObdeTraManager.sharedManager().getUser().getAppSettings().getBudgetTransactionsPanel1Mode());

        } else if(v == this.lblBudgetedAmount || v == this.lblBudgeted) {
            tapModeSelect(v, ObdeTraManager.sharedManager().getUser().getAppSettings().getBudgetTransactionsPanel2Mode());
        }
    }

    /**
     * Starts an expense for this budget with the withdraw-only flag set. The tap lock blocks
     * repeated launches and is released by a Handler 3000 ms later.
     */
    private void tapNewTransaction() {
        if(isPerformingTask) {
            return;
        }
        isPerformingTask = true;
        Intent intent = new Intent(getContext(), TransactionVCActivity.class);
        intent.putExtra("EXTRA_TRANSACTION_BUDGET", budget);
        intent.putExtra("EXTRA_ENABLE_WITHDRAW_ONLY", true);
        intent.putExtra("EXTRA_IS_SCHEDULED", false);
        intent.putExtra("EXTRA_TRANSACTION_TYPE", TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerExpense);
        startActivityForResult(intent, TransactionVCActivity.ACTIVITY_RESULT_CREATE_TRANSACTION);
        // Release the tap lock after 3 seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isPerformingTask  = false;
            }
        }, 3000);
    }

    /**
     * Shows the user avatar first; if the budget's icon file loads as a bitmap, it replaces the
     * avatar, tinted white. The icon size is 42 dp converted to pixels.
     */
    private void setupGravatar() {
        Bitmap userAvatar = new UserGravatar().avatarImage(getContext(), R.drawable.icon_large_transparent, R.drawable.avatar_anonymous);
        this.btnSettings.setIconSize((int)GraphicsHelper.pxFromDp(getContext(), 42f));
        this.btnSettings.setImageBitmap(userAvatar);

        if(this.budget != null) {
            Bitmap bmp = GraphicsHelper.getBitmapFromFile(getContext(), this.budget.getIconFileName());
            if (bmp != null) {
                int color = getResources().getColor(R.color.white);
                this.btnSettings.setImageBitmap(GraphicsHelper.bitmapWithColorFilterApplied(bmp, color));
            }
        }
        // A tap on the avatar opens the sync settings through onGravatarClicked.
        this.btnSettings.setOnClickListener(v -> onGravatarClicked(this, v));
        this.btnSettings.setBackgroundResource(R.drawable.avatar_round_outline);
    }

    /**
     * Needs the fragment's view and the table and filter controllers, because it uses getView and
     * both controllers; it can only run after onViewCreated has built them. It updates, in order,
     * the title, the table's budget, the filter buttons, the help view, the scroll position, both
     * panels and the avatar.
     */
    private void setBudget(Budget budget) {
        this.budget = budget;

        TextView lblTitle = (TextView)getView().findViewById(R.id.lblTitle);
        lblTitle.setText(budget.getName());

        this.transactionsTableViewController.setBudget(budget);

        this.filterButtonsController.initialize(this.budget.getBalanceDisplayMode());

        // A budget with no linked transactions shows the help view instead of an empty list.
        if(budget.transactionsLinks().size() <= 0){
            showHelpView();
        } else {
            hideHelpView();
        }

        // Resets the list to the top, so a new budget or period is not shown mid-scroll.
        this.transactionsTableViewController.scrollTo(0, 0);

        updateBalanceLabels(ObdeTraManager.sharedManager().getUser().getAppSettings().getBudgetTransactionsPanel1Mode(), lblUsedAmount, lblUsed);
        updateBalanceLabels(ObdeTraManager.sharedManager().getUser().getAppSettings().getBudgetTransactionsPanel2Mode(), lblBudgetedAmount, lblBudgeted);

        setupGravatar();
    }

    /**
     * When the budget has no transactions left, the search string is cleared and the list rebuilt,
     * so the list is not left filtered by a search. The help view then follows the link count.
     */
    private void onTransactionDeleted(Object notifObject) {
        if (ObdeTraManager.sharedManager().transactionsForBudget(this.transactionsTableViewController.getBudget()).size() <= 0) {
            this.transactionsTableViewController.setSearchString("");
            this.transactionsTableViewController.updateTransactionsArray();
        }

        if (this.transactionsTableViewController.getBudget().transactionsLinks().size() <= 0){
            showHelpView();
        } else {
            hideHelpView();
        }
    }

    /**
     * Unlike deletion, the list is always rebuilt first; the empty-budget check and help toggle
     * then run as in onTransactionDeleted.
     */
    private void onTransactionChanged(Object notifObject) {
        this.transactionsTableViewController.updateTransactionsArray();
        
        if(ObdeTraManager.sharedManager().transactionsForBudget(this.transactionsTableViewController.getBudget()).size() <= 0) {
            this.transactionsTableViewController.setSearchString("");
            this.transactionsTableViewController.updateTransactionsArray();
        }

        if(this.transactionsTableViewController.getBudget().transactionsLinks().size() <= 0){
            showHelpView();
        } else {
            hideHelpView();
        }
    }

    private void onTransactionCreated(Object notifObject) {
        // The notification object is expected to be the new Transaction.
        Transaction t = (Transaction) notifObject;

        // The help view is hidden only when the new transaction falls into the budget's active
        // period. The list is rebuilt and reloaded either way.
        if(ObdeTraManager.sharedManager().isBudgetAcceptTransactionForActivePeriod(this.transactionsTableViewController.getBudget(), t)) {
            hideHelpView();
        }

        this.transactionsTableViewController.updateTransactionsArray();
        this.transactionsTableViewController.reloadTableData();
    }

    private void onBudgetNewPeriodStarted(Object notifObject) {
        // The budget sent with the event replaces the current one and is applied through
        // setBudget.
        Budget budget = (Budget)notifObject;
        setBudget(budget);
    }

    private void onBudgetDeleted(Object notifObject) {
        Budget budget = (Budget)notifObject;
        
        // Budgets are compared by their id's long value, and the screen closes only when the
        // deleted budget is the one on display.
        if(this.transactionsTableViewController.getBudget() != null && this.transactionsTableViewController.getBudget().getId().longValue() == budget.getId().longValue()) {
            getActivity().onBackPressed();
        }
    }

    private void onBudgetChanged(Object notifObject) {
        Budget budget = (Budget)notifObject;

        // Changes to other budgets are ignored; a matching id replaces the shown budget with the
        // updated object.
        if(budget != null && budget.getId().longValue() == this.budget.getId().longValue()) {
            setBudget(budget);
        }

        if(this.transactionsTableViewController.getBudget().transactionsLinks().size() <= 0) {
            showHelpView();
        } else {
            hideHelpView();
        }
    }

    private void onBudgetCreated(Object notifObject) {
        // nothing to do
    }

    private void onAllDataDeleted(Object notifObject) {
        // The budget on screen no longer exists, so the screen closes by going back.
        getActivity().onBackPressed();
    }

    private void onUserSwitched(Object notifObject) {
        // After a user switch the screen shows that user's selected budget from AppSettings.
        Budget budget = ObdeTraManager.sharedManager().getUser().getAppSettings().selectedBudget();
        setBudget(budget);
    }

    /**
     * Amounts in (-0.005, 0] become exactly zero. For example, -0.003 becomes 0, while -0.01 is
     * kept.
     */
    private double budgetRemainingAmount() {
        double amount = this.budget.remainingAmount();
        if(amount > -0.005 && amount <= 0) {
            amount = 0;
        }
        return amount;
    }

    private void showHelpView() {
    }

    private void hideHelpView() {
    }

    private void startAvatarAnimOnSyncUpdateStarted(Object data) {
        // The animation start is posted to the avatar border view's message queue.
        avatarBorder.post(new Runnable() {
            @Override
            public void run() {
                runAvatarAnimStart(BudgetTransactionsFragment.this);
            }
        });
    }

    private void stopAvatarAnimOnSyncUpdateEnded() {
        avatarBorder.post(new Runnable() {
            @Override
            public void run() {
                runAvatarAnimStop(BudgetTransactionsFragment.this);
            }
        });
    }

    /**
     * Rotates the avatar border from 45 to 360 degrees, repeating forever with 3000 ms per turn.
     */
    private void initAnimSync() {
        animSync = ObjectAnimator.ofFloat(avatarBorder, "rotation", 45f, 360f);
        animSync.setRepeatCount(ObjectAnimator.INFINITE);
        animSync.setDuration(3000);
    }

    /**
     * Accepts only HashMap payloads. A missing key leaves that sort setting unchanged, and the
     * list is not rebuilt here.
     */
    private void notifyChangeSort(Object notifObject) {
        if (notifObject instanceof HashMap) {
            HashMap userInfo = (HashMap) notifObject;
            Boolean isAsc = (Boolean) userInfo.get("isAsc");
            if(isAsc != null) {
                this.transactionsTableViewController.setAscending(isAsc);
            }

            String fieldName = (String) userInfo.get("fieldName");
            if(fieldName != null) {
                this.transactionsTableViewController.setSortByFieldName(fieldName);
            }
        }
    }

    /**
     * Static helpers take the fragment as self; showSyncbitsSettings is inherited from the base
     * fragment.
     */
    public static void onGravatarClicked(BudgetTransactionsFragment self, View gravatar) {
        self.showSyncbitsSettings();
    }

    /**
     * The animator is created on first use; the border drawable is then switched to the sync style
     * and the rotation started.
     */
    public static void runAvatarAnimStart(BudgetTransactionsFragment self) {
        if(self.animSync == null) {
            self.initAnimSync();
        }
        self.avatarBorder.setBackgroundResource(R.drawable.avatar_border_sync);
        self.animSync.start();
    }

    /**
     * Safe to call before any sync started, because a missing animator is skipped and only the
     * normal border is restored.
     */
    public static void runAvatarAnimStop(BudgetTransactionsFragment self) {
        if(self.animSync != null) {
            self.animSync.cancel();
        }
        self.avatarBorder.setBackgroundResource(R.drawable.avatar_border);
    }
}
