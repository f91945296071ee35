/*
 * Runs the create, edit and duplicate screen for transactions. It reads the intent extras to pick
 * a transaction kind, builds the matching group of form fragments and a tab strip for switching
 * between them, and sends save, back, keyboard and activity-result events to the active form.
 * initControllers adds every form of the chosen group to one container and removes tabs that do
 * not apply. updateInterfaceForTransactionType hides all forms, shows one, and copies the entered
 * data across through convertTransaction. The shared state is type, genericController (the form
 * that commits and discards) and currentFragment (the visible form). onCreate must set the tab,
 * edit, duplicate, budget and account fields before initControllers runs, and its delayed runnable
 * then opens the form for type and loads the bundle data.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.General;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CreateEdit.Transactions.AdjustBalance.AdjustBalanceTransactionVC;
import com.obdetra.androidphone.CreateEdit.Transactions.General.Regular.TransactionsBaseVC;
import com.obdetra.androidphone.CreateEdit.Transactions.General.Regular.TransactionsStepsVC;
import com.obdetra.androidphone.CreateEdit.Transactions.General.ScheduledTransactions.ScheduledTransactionsBaseVC;
import com.obdetra.androidphone.CreateEdit.Transactions.Income.IncomeTransactionVC;
import com.obdetra.androidphone.CreateEdit.Transactions.Income.ScheduledIncomeTransactionVC;
import com.obdetra.androidphone.CreateEdit.Transactions.Investment.InvestmentBuyTransactionVC;
import com.obdetra.androidphone.CreateEdit.Transactions.Investment.InvestmentExchangeTransactionVC;
import com.obdetra.androidphone.CreateEdit.Transactions.Investment.InvestmentSellTransactionVC;
import com.obdetra.androidphone.CreateEdit.Transactions.Refund.RefundTransactionVCFragment;
import com.obdetra.androidphone.CreateEdit.Transactions.RefundFromIncome.RefundFromIncomeTransactionVCFragment;
import com.obdetra.androidphone.CreateEdit.Transactions.Transfer.BudgetsTransferTransactionVC;
import com.obdetra.androidphone.CreateEdit.Transactions.Transfer.ScheduledTransferTransactionVC;
import com.obdetra.androidphone.CreateEdit.Transactions.Transfer.TransferTransactionVC;
import com.obdetra.androidphone.CreateEdit.Transactions.Withdraw.ExpenseTransactionVC;
import com.obdetra.androidphone.CreateEdit.Transactions.Withdraw.ScheduledExpenseTransactionVC;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.CustomObjects.PullToSaveView;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.androidphone.CustomUi.Helpers.ImageListViewControllerHelper;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionRepeatField;
import com.obdetra.androidphone.analytics.HitBuilders;
import com.obdetra.androidphone.services.APNSchedTransAlarmReceiver;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

import static com.obdetra.androidphone.CreateEdit.Transactions.General.TransactionVCActivity.TransactionViewControllerType.*;

/**
 * Acts as the delegate for every hosted form, so forms reach the pull-to-save view, the custom
 * keyboard, the edit target and the done button through these overrides. It also listens for
 * keyboard events and for the manager's password notifications.
 */
public class TransactionVCActivity extends ProtectedActivity implements
        View.OnClickListener,
        TransactionsBaseVC.TransactionsBaseVCDelegate,
        CustomKeyboardManager.OnCustomKeyboardListener,
        NotificationObserver {

    public static final int ACTIVITY_RESULT_REFUND_FROM_INCOME = 604;
    public static final int ACTIVITY_RESULT_CREATE_TRANSACTION = 765;
    /**
     * Intent extra keys. Callers fill them in; this activity reads them in onCreate and passes the
     * whole extras bundle on to most forms as fragment arguments.
     */
    public static final String EXTRA_RETURN_DIALOG_MESSAGE = "dialog_message";
    public static final String EXTRA_RETURN_DIALOG_NEGATIVE = "dialog_negative";
    public static final String EXTRA_ENABLE_WITHDRAW_ONLY = "EXTRA_ENABLE_WITHDRAW_ONLY";
    public static final String EXTRA_TRANSACTION_BUDGET_ID = "EXTRA_TRANSACTION_BUDGET_ID";
    /**
     * Holds one of the TransactionViewControllerType ints. When it is absent, onCreate falls back
     * to expense.
     */
    public static final String EXTRA_TRANSACTION_TYPE = "EXTRA_TRANSACTION_TYPE";
    public static final String EXTRA_TRANSACTION_TO_EXECUTE_DATE = "EXTRA_TRANSACTION_TO_EXECUTE_DATE";
    public static final String EXTRA_SCHEDULED_TRANSACTION_TO_EXECUTE = "EXTRA_SCHEDULED_TRANSACTION_TO_EXECUTE";
    /**
     * Its value is read as a ScheduledTransactionHandler when EXTRA_IS_SCHEDULED is true and as a
     * Transaction otherwise. Its presence alone turns on edit mode.
     */
    public static final String EXTRA_TRANSACTION_TO_EDIT = "EXTRA_TRANSACTION_TO_EDIT";
    public static final String EXTRA_TRANSACTION_TO_DUPLICATE = "EXTRA_TRANSACTION_TO_DUPLICATE";
    public static final String EXTRA_TRANSACTION_FROM_BUDGET = "EXTRA_TRANSACTION_FROM_BUDGET";
    /**
     * When present, the transfer tab is relabelled and the transfer form is built as a
     * budget-to-budget transfer.
     */
    public static final String EXTRA_TRANSACTION_BUDGET = "EXTRA_TRANSACTION_BUDGET";
    /**
     * The adjust-balance form and its tab exist only when this extra holds an account.
     */
    public static final String EXTRA_ACCOUNT = "EXTRA_ACCOUNT";
    public static final String EXTRA_INVESTMENT_HOLDING = "EXTRA_INVESTMENT_HOLDING";
    public static final String EXTRA_WITHDRAW_TRANSACTION_TO_REFUND = "EXTRA_WITHDRAW_TRANSACTION_TO_REFUND";
    public static final String EXTRA_ACCOUNT_ID = "EXTRA_ACCOUNT_ID";
    public static final String EXTRA_IS_SCHEDULED = "EXTRA_IS_SCHEDULED";
    public static final String EXTRA_IS_QUICK = "EXTRA_IS_QUICK";
    public static final String EXTRA_COMES_FROM_WIDGET = "EXTRA_COMES_FROM_WIDGET";
    public static final String EXTRA_IGNORE_ACCOUNT_SETTING = "EXTRA_IGNORE_ACCOUNT_SETTING";
    public static final String EXTRA_TRANSACTION_TO_CONVERT = "EXTRA_TRANSACTION_TO_CONVERT";
    /**
     * Kind constants. The same ints are set as tab tags in onCreate, so a tag maps a tab to its
     * form in onTabSelected and trySelectTab.
     */
    public static final class TransactionViewControllerType
    {
        public static final int TransactionViewControllerExpense = 0;
        public static final int TransactionViewControllerIncome = 1;
        public static final int TransactionViewControllerTransfer = 2;
        public static final int TransactionViewControllerRefund = 3;
        public static final int TransactionViewControllerRefundFromIncome = 4;
        public static final int TransactionViewControllerAdjustBalance = 5;
        public static final int TransactionViewControllerBudgetsTransfer = 6;
        public static final int TransactionViewControllerSell = 7;
        public static final int TransactionViewControllerBuy = 8;
        public static final int TransactionViewControllerExchange = 9;
    }
    /**
     * The kind shown now. It is set from the extras in onCreate and changed on each tab switch in
     * updateInterfaceForTransactionType.
     */
    private int type = TransactionViewControllerType.TransactionViewControllerExpense;


    /**
     * Set only when EXTRA_IS_SCHEDULED is true and the edit key holds a scheduled handler; forms
     * read it through getStTransactionToEdit.
     */
    private ScheduledTransactionHandler stTransactionToEdit;
    private boolean isScheduled = false;
    /**
     * True when the edit key is present, but forced back to false when a non-scheduled duplicate
     * is requested.
     */
    private boolean isEditMode = false;
    private Transaction transactionToEdit = null;
    private Transaction transactionToDuplicate = null;
    /**
     * The forms that tabs switch between. initControllers creates only those of the chosen group,
     * and the rest stay null, which the hide and setup loops check for.
     */
    private TransactionsStepsVC transferController;
    private TransactionsStepsVC withdrawController;
    private TransactionsStepsVC depositController;
    private AdjustBalanceTransactionVC adjustBalanceController;
    private InvestmentBuyTransactionVC buyController;
    private InvestmentSellTransactionVC sellController;
    private InvestmentExchangeTransactionVC exchangeController;
    /**
     * Budget from the extras. It makes the transfer form a budget transfer and serves as the
     * default source budget.
     */
    private Budget transactionBudget;
    protected CustomKeyboardManager mCustomKeyboard;
    /**
     * Created in initControllers and handed to forms through getPullToSaveView.
     */
    private PullToSaveView viewPullToSave;
    /**
     * Account from the extras. It is the fallback account when leaving a budget transfer for a
     * form that has no account selected.
     */
    private Account transactionAccount;
    private TabLayout tabLayout;

    private ImageButton btnDone;
    private TextView lblTitle;
    /**
     * Taken from layout positions 0 to 6 in onCreate. moveTabToPosition replaces a Tab object, so
     * these fields must be reassigned after each move, or later removeTab and trySelectTab calls
     * would act on a detached tab.
     */
    private TabLayout.Tab btnFilter1Expense;
    private TabLayout.Tab btnFilter2Income;
    private TabLayout.Tab btnFilter3Transfer;
    private TabLayout.Tab btnFilter4AdjustBalance;
    private TabLayout.Tab btnFilter5Exchange;
    private TabLayout.Tab btnFilter6Buy;
    private TabLayout.Tab btnFilter7Sell;

    /**
     * The form that receives commitChanges, discardChanges and setupDataFromBundle. After each tab
     * switch it is the form converted to.
     */
    private TransactionsStepsVC genericController; // used for abstract use
    /**
     * The fragment shown last. onActivityResult forwards results to it.
     */
    Fragment currentFragment;

    /**
     * Copies what the user entered in fromController into toController and returns toController as
     * the new active form. The cast at the end needs toController to be a TransactionsStepsVC. The
     * adjust-balance, sell and buy targets receive nothing, and only the return value changes.
     */
    private TransactionsStepsVC convertTransaction(TransactionsStepsVC fromController, TransactionsBaseVC toController, int fromType, int toType, ArrayList<?> defaultAccounts, boolean scheduledFlow) {

        // adjust balance and investment screens keep their own data
        if (toType != TransactionViewControllerAdjustBalance &&
            toType != TransactionViewControllerSell      &&
            toType != TransactionViewControllerBuy         ){

            fromController.convertTextToTag();

            ArrayList<Object> defaultAccountArray = null;

            // This applies only when moving to or from a budget transfer. For example, going from
            // expense to a budget transfer passes a one-item list holding the budget, not the
            // expense form's accounts. Otherwise the given defaultAccounts are passed through
            // unchanged.
            Object defaultAccountOrBudget = getDefaultAccountOrBudget(fromController, toController);

            if (defaultAccountOrBudget != null) {
                if (defaultAccountOrBudget instanceof Account) {
                    defaultAccountArray = new ArrayList<>();
                    defaultAccountArray.add((Account) defaultAccountOrBudget);
                    defaultAccounts = defaultAccountArray;
                }
                else if (defaultAccountOrBudget instanceof Budget){
                    defaultAccountArray = new ArrayList<>();
                    defaultAccountArray.add((Budget) defaultAccountOrBudget);
                    defaultAccounts = defaultAccountArray;
                }
            }

            // Each value comes from the source form except the description, which
            // getDefaultDescription picks.
            toController.updateWithAccounts(defaultAccounts,
                    getDefaultDescription(fromController,toController),
                    fromController.getPayee(),
                    fromController.getAmount(),
                    fromController.getTransactionCurrency(),
                    fromController.getCategories(),
                    fromController.getTransactionDate(),
                    fromController.getImages(),
                    fromController.getChecqueString(),
                    fromController.getMemo(),
                    fromController.getTagsNames(),
                    fromController.getInvestmentSymbol()
            );

            // Repeat settings are copied field by field. Both forms must be
            // ScheduledTransactionsBaseVC subclasses here, or the casts throw ClassCastException.
            if (scheduledFlow){
                TransactionRepeatField fromRepeat = ((ScheduledTransactionsBaseVC)fromController).getRepeatBox();
                TransactionRepeatField toRepeat = ((ScheduledTransactionsBaseVC)toController).getRepeatBox();
                toRepeat.setInstallments(fromRepeat.getInstallments());
                toRepeat.setRepeatDuration(fromRepeat.getRepeatDuration());
                toRepeat.setRepeatTimeUnit(fromRepeat.getRepeatTimeUnit());
                toRepeat.setIsAutopay(fromRepeat.isAutopay());
                toRepeat.setIsRepeat(fromRepeat.isRepeat());
            }
        }

        return (TransactionsStepsVC)toController;
    }



    /**
     * Returns the single account or budget that should replace the carried-over account list, or
     * null to keep that list. Moving into a budget transfer prefers the target's own source
     * budget, then the activity's budget. Moving out of one prefers the target's account, then the
     * account from the extras.
     */
    private Object getDefaultAccountOrBudget(TransactionsStepsVC fromController, TransactionsBaseVC toController){
        if (toController instanceof BudgetsTransferTransactionVC) {
            BudgetsTransferTransactionVC controller = (BudgetsTransferTransactionVC)toController;
            if (controller.getTransactionFromBudget() != null)
                return controller.getTransactionFromBudget();
            else if (transactionBudget != null)
                return transactionBudget;
        }
        else if (fromController instanceof BudgetsTransferTransactionVC) {
            // The target's account is cast to Account, so the target form must return an Account
            // or null here.
            Account account = (Account) toController.getTransactionAccount();
            if (account != null) {
                return account;
            } else if (transactionAccount != null) {
                return transactionAccount;
            }
        }
        return null;
    }

    /**
     * True for the three transfer forms: regular, scheduled and budget.
     */
    private boolean isTransfer(TransactionsBaseVC controller){
        return controller instanceof TransferTransactionVC
                || controller instanceof ScheduledTransferTransactionVC
                || controller instanceof BudgetsTransferTransactionVC;
    }

    /**
     * When either side is a transfer, the target keeps its own description. For example, expense
     * to income carries the expense description across, while expense to transfer leaves the
     * transfer form's description as it was.
     */
    private String getDefaultDescription(TransactionsStepsVC fromController, TransactionsBaseVC toController){
        if (isTransfer(fromController) || isTransfer(toController))
            return toController.getTransactionDescription();
        else
            return fromController.getTransactionDescription();
    }

    /**
     * Holds the same three exclusions as the check inside convertTransaction. The source type is
     * not consulted.
     */
    private boolean canConvertTransactionTo(int fromType, int toType){
        return toType!=TransactionViewControllerAdjustBalance && toType!=TransactionViewControllerSell && toType!=TransactionViewControllerBuy;
    }

    /**
     * Builds the adjust-balance form only when the extras hold an account, and returns null
     * otherwise; callers treat null as a reason to drop that tab. Unlike the other forms, its
     * arguments are a new bundle with only three entries, not the whole extras. It also stores the
     * form in the field.
     */
    private AdjustBalanceTransactionVC initAdjustBalanceController() {

        Bundle arguments = getIntent().getExtras();
        Bundle bundle;

        if (arguments != null && arguments.getSerializable(EXTRA_ACCOUNT) != null) {
            bundle = new Bundle();
            bundle.putBoolean(EXTRA_IS_SCHEDULED, false);
            bundle.putInt(EXTRA_TRANSACTION_TYPE, TransactionViewControllerAdjustBalance);
            bundle.putSerializable(EXTRA_ACCOUNT, arguments.getSerializable(EXTRA_ACCOUNT));
        } else
            return null;

        adjustBalanceController = new AdjustBalanceTransactionVC();
        adjustBalanceController.setArguments(bundle);
        adjustBalanceController.setTransactionsBaseVCDelegate(this);

        return adjustBalanceController;
    }

    /**
     * Does nothing if the form already exists, so repeat calls keep the first instance and its
     * data.
     */
    private void initBuyViewController() {
        if (buyController != null)
            return;

        buyController = new InvestmentBuyTransactionVC();
        buyController.setArguments(getIntent().getExtras());
        buyController.setTransactionsBaseVCDelegate(this);
    }

    private void initSellViewController() {
        if (sellController != null)
            return;

        sellController = new InvestmentSellTransactionVC();
        sellController.setArguments(getIntent().getExtras());
        sellController.setTransactionsBaseVCDelegate(this);
    }

    private void initExchangeViewController() {
        if (exchangeController != null)
            return;

        exchangeController = new InvestmentExchangeTransactionVC();
        exchangeController.setArguments(getIntent().getExtras());
        exchangeController.setTransactionsBaseVCDelegate(this);
    }

    /**
     * Builds the forms for one of three tabbed groups and adds them all to R.id.fragmentMain in a
     * single transaction: exchange with expense, income and transfer; expense, income and
     * transfer; or buy and sell with expense, income and transfer. The remaining types (refund,
     * refund from income, budgets transfer, adjust balance) show a single form with a title and no
     * tabs.
     */
    private void initControllers() {

        RelativeLayout fragmentMain = (RelativeLayout) findViewById(R.id.contentView);

        viewPullToSave = new PullToSaveView(this);

        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // A negative top margin equal to the view's height places the pull-to-save view just above
        // the visible area.
        layoutParams.topMargin = -(int)getResources().getDimension(R.dimen.heightViewPull2Save);

        fragmentMain.addView(viewPullToSave, layoutParams);

        adjustBalanceController = initAdjustBalanceController();

        // The exchange group is also chosen for a transfer whose edited or duplicated transaction
        // belongs to a forex account.
        if (type == TransactionViewControllerExchange ||
                (type == TransactionViewControllerTransfer && (transactionToEdit != null && transactionToEdit.getAccount().isForexAccount() ||
                 transactionToDuplicate != null && transactionToDuplicate.getAccount().isForexAccount()))) {

            initExchangeViewController();

            withdrawController = isScheduled ?
                    new ScheduledExpenseTransactionVC() :
                    new ExpenseTransactionVC();
            withdrawController.setArguments(getIntent().getExtras());
            withdrawController.setTransactionsBaseVCDelegate(this);

            depositController = isScheduled ?
                    new ScheduledIncomeTransactionVC() :
                    new IncomeTransactionVC();
            depositController.setArguments(getIntent().getExtras());
            depositController.setTransactionsBaseVCDelegate(this);

            transferController = isScheduled ?
                    new ScheduledTransferTransactionVC() :
                    new TransferTransactionVC();
            transferController.setArguments(getIntent().getExtras());
            transferController.setTransactionsBaseVCDelegate(this);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragmentMain, withdrawController);
            transaction.add(R.id.fragmentMain, depositController);
            transaction.add(R.id.fragmentMain, transferController);
            if (adjustBalanceController != null) {
                transaction.add(R.id.fragmentMain, adjustBalanceController);
            } else {
                // With no account in the extras there is no adjust-balance form, so its tab is
                // removed.
                tabLayout.removeTab(btnFilter4AdjustBalance);
            }
            tabLayout.removeTab(btnFilter6Buy);
            tabLayout.removeTab(btnFilter7Sell);
            // Puts the exchange tab first. The field is reassigned because moveTabToPosition
            // returns a new Tab.
            btnFilter5Exchange = moveTabToPosition(btnFilter5Exchange, 0);
            transaction.add(R.id.fragmentMain, exchangeController);
            // commitAllowingStateLoss commits even if the activity state has already been saved,
            // instead of throwing.
            transaction.commitAllowingStateLoss();

            // This is only the starting form. The delayed updateInterfaceForTransactionType(type)
            // in onCreate moves to the form for type and converts from this one.
            genericController = withdrawController;

        } else if (type == TransactionViewControllerExpense || type == TransactionViewControllerIncome || type == TransactionViewControllerTransfer) {

            lblTitle.setVisibility(View.GONE);

            withdrawController = isScheduled ?
                                        new ScheduledExpenseTransactionVC() :
                                        new ExpenseTransactionVC();
            withdrawController.setArguments(getIntent().getExtras());
            withdrawController.setTransactionsBaseVCDelegate(this);

            depositController = isScheduled ?
                                        new ScheduledIncomeTransactionVC()  :
                                        new IncomeTransactionVC();
            depositController.setArguments(getIntent().getExtras());
            depositController.setTransactionsBaseVCDelegate(this);

            // A budget in the extras turns the transfer tab into a budget transfer, regardless of
            // isScheduled.
            if (transactionBudget == null) {
                transferController = isScheduled ?
                                new ScheduledTransferTransactionVC() :
                                new TransferTransactionVC();
            } else {
                transferController = new BudgetsTransferTransactionVC();
            }
            transferController.setArguments(getIntent().getExtras());
            transferController.setTransactionsBaseVCDelegate(this);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragmentMain, withdrawController);
            transaction.add(R.id.fragmentMain, depositController);
            transaction.add(R.id.fragmentMain, transferController);
            if (adjustBalanceController != null)
                transaction.add(R.id.fragmentMain, adjustBalanceController);
            else
                tabLayout.removeTab(btnFilter4AdjustBalance);

            tabLayout.removeTab(btnFilter5Exchange);
            tabLayout.removeTab(btnFilter6Buy);
            tabLayout.removeTab(btnFilter7Sell);
            transaction.commitAllowingStateLoss();

            genericController = withdrawController;

            // Without a budget, transfers need at least two accounts. For example, a user with one
            // account never sees the transfer tab.
            boolean haveManageAccounts = ObdeTraManager.sharedManager().getUser().getAccounts().size() > 1;
            if (transactionBudget == null && !haveManageAccounts)
               tabLayout.removeTab(btnFilter3Transfer);

        } else if (type == TransactionViewControllerSell || type == TransactionViewControllerBuy) {

            initBuyViewController();
            initSellViewController();

            withdrawController = isScheduled ?
                    new ScheduledExpenseTransactionVC() :
                    new ExpenseTransactionVC();
            withdrawController.setArguments(getIntent().getExtras());
            withdrawController.setTransactionsBaseVCDelegate(this);

            depositController = isScheduled ?
                    new ScheduledIncomeTransactionVC() :
                    new IncomeTransactionVC();
            depositController.setArguments(getIntent().getExtras());
            depositController.setTransactionsBaseVCDelegate(this);

            transferController = isScheduled ?
                    new ScheduledTransferTransactionVC() :
                    new TransferTransactionVC();
            transferController.setArguments(getIntent().getExtras());
            transferController.setTransactionsBaseVCDelegate(this);


            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragmentMain, buyController);
            transaction.add(R.id.fragmentMain, sellController);
            transaction.add(R.id.fragmentMain, withdrawController);
            transaction.add(R.id.fragmentMain, depositController);
            transaction.add(R.id.fragmentMain, transferController);
            if (adjustBalanceController != null)
                transaction.add(R.id.fragmentMain, adjustBalanceController);
            else
                tabLayout.removeTab(btnFilter4AdjustBalance);

            // Buy goes to position 0 and sell to position 1, so both come before the expense tab.
            btnFilter6Buy = moveTabToPosition(btnFilter6Buy, 0);
            btnFilter7Sell = moveTabToPosition(btnFilter7Sell,1);
            tabLayout.removeTab(btnFilter5Exchange);

            transaction.commitAllowingStateLoss();

            genericController = buyController;

        }  else {
            // Single-form types hide the tab strip and show a title instead.
            tabLayout.setVisibility(View.GONE);
            lblTitle.setVisibility(View.VISIBLE);

            if (type == TransactionViewControllerAdjustBalance) {
                lblTitle.setText(R.string.LBL_ACTIONSHEET_TRANS4);

                if (adjustBalanceController == null)
                    adjustBalanceController = initAdjustBalanceController();

                genericController = adjustBalanceController;
            } else {
                // Clearing the field keeps the setup loop in onCreate from loading data into an
                // adjust-balance form that is never added.
                adjustBalanceController = null;
            }

            if (type == TransactionViewControllerRefund)  {
                lblTitle.setText(R.string.LBL_REFUND);
                genericController = new RefundTransactionVCFragment();
            } else if (type == TransactionViewControllerRefundFromIncome)  {
                lblTitle.setText(com.obdetra.libmoneywiz.R.string.LBL_CONVERT_TO_REFUND);
                genericController = new RefundFromIncomeTransactionVCFragment();
            } else if (type == TransactionViewControllerBudgetsTransfer) {
                lblTitle.setText(com.obdetra.libmoneywiz.R.string.LBL_TRANSFER_TITLE);
                genericController = new BudgetsTransferTransactionVC();
            }

            genericController.setArguments(getIntent().getExtras());
            genericController.setTransactionsBaseVCDelegate(this);

            // replace, not add, so only this one form sits in the container.
            // executePendingTransactions attaches it before onCreate continues.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentMain, genericController)
                    .commitAllowingStateLoss();

            getSupportFragmentManager().executePendingTransactions();

            // Single-form types set currentFragment here, because
            // updateInterfaceForTransactionType returns early for most of them.
            currentFragment = (Fragment)genericController;
        }

    }

    /**
     * TabLayout cannot move a tab, so the text and tag are copied into a new tab inserted at the
     * index without selecting it, and the old tab is removed. Icons and custom views are not
     * copied. Callers must keep the returned tab in place of the old one.
     */
    private TabLayout.Tab moveTabToPosition(TabLayout.Tab tab, int newPositionIndex){
        TabLayout.Tab addedTab = tabLayout.newTab();
        addedTab.setText(tab.getText());
        addedTab.setTag(tab.getTag());
        tabLayout.addTab(addedTab, newPositionIndex, false);
        tabLayout.removeTab(tab);
        return addedTab;
    }

    @Override
    public View getContainerViewSuggestions() {
        return findViewById(R.id.scrollviewHistorySuggestions);
    }

    @Override
    public void didEndEditing(EditText textField) {

    }

    /**
     * When a form field gains focus, clears the inherited default-keyboard flag and hides the
     * suggestions container.
     */
    @Override
    public void didBeginEditing(EditText textField) {
        focusCameFromDefaultKeyboard = false;
        getContainerViewSuggestions().setVisibility(View.GONE);
    }

    @Override
    public PullToSaveView getPullToSaveView() {
        return viewPullToSave;
    }

    @Override
    public ScheduledTransactionHandler getStTransactionToEdit() {
        return stTransactionToEdit;
    }

    @Override
    public Transaction getTransactionToEdit() {
        return transactionToEdit;
    }

    /**
     * Shows a forward arrow while the form has further steps, and the done image otherwise.
     */
    @Override
    public void updateDoneButtonTitle(boolean forward) {
        if (forward) {
            btnDone.setImageResource(R.drawable.bgd_btn_forward_button);
        } else {
            btnDone.setImageResource(R.drawable.bgd_btn_done_button);
        }
    }

    @Override
    public boolean isAdBannedShouldBeVisible() {
        // The ad banner is never shown on this screen.
        return false;
    }

    @Override
    public View getViewMarginTop() {
        return findViewById(R.id.viewMarginTop);
    }

    @Override
    public boolean isEditMode() {
        return isEditMode;
    }

    @Override
    public void setIsEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
    }

    @Override
    public CustomKeyboardManager getCustomKeyboardManager() {
        return mCustomKeyboard;
    }

    /**
     * Switches the visible form to aType. It picks the next form, prepares transfer defaults,
     * hides every form, selects the matching tab, shows the new form and carries the entered data
     * across. The early return tests the current type, not aType, so refund, refund-from-income
     * and budgets-transfer screens never switch.
     */
    private void updateInterfaceForTransactionType(int aType)
    {
        if (type != TransactionViewControllerExpense &&
                type != TransactionViewControllerIncome &&
                type != TransactionViewControllerTransfer &&
                type != TransactionViewControllerAdjustBalance &&
                type != TransactionViewControllerExchange &&
                type != TransactionViewControllerSell &&
                type != TransactionViewControllerBuy)
            return;

        // Accounts chosen in the current form are carried to the next one unless a branch below
        // replaces them.
        ArrayList<Account> selectedAccountsIds = new ArrayList<>();
        if (genericController != null){
            selectedAccountsIds = genericController.getTransactionAccountsArray();
        }

        TransactionsStepsVC nextController = null;
        if (aType == TransactionViewControllerExpense) {
            nextController = withdrawController;
        } else if(aType == TransactionViewControllerIncome) {
            nextController = depositController;
            // if coming from the transfer tab, its destination account is selected by default
            if ( type == TransactionViewControllerTransfer &&
                 transferController.getTransactionToAccount()  != null ){

                // Going from transfer to income preselects the transfer's destination account. For
                // example, a transfer from A to B switched to income starts on account B.
                selectedAccountsIds = new ArrayList<>();
                selectedAccountsIds.add(transferController.getTransactionToAccount());
            }
        } else if (aType == TransactionViewControllerTransfer) {
            // A regular transfer needs at least two accounts. Otherwise an alert is shown and type
            // records the transfer, but the forms and tabs are left unchanged.
            if (!(transferController instanceof BudgetsTransferTransactionVC)){
                //transaction
                if ( ObdeTraManager.sharedManager().getUser().getAccounts().size() <= 1 ) {
                    showNeedTwoAccountForTransferAlertView();
                    type = aType;
                    return;
                }

                // The first account carried over from the previous form becomes the transfer's
                // destination account; an empty or null selection clears it.
                if (selectedAccountsIds != null && selectedAccountsIds.size() > 0) {
                    transferController.setTransactionToAccount(selectedAccountsIds.get(0));
                } else {
                    transferController.setTransactionToAccount(null);
                }
            }
            else if( transferController instanceof BudgetsTransferTransactionVC){
                //budget transfer
                List<Budget> transferBudgets = ObdeTraManager.sharedManager().getUser().getBudgets();

                Budget budget = transactionBudget ;
                if (transferBudgets.size() > 0) {
                    if ( budget == null) {
                        budget = transferBudgets.get(0) ;
                    }
                    ((BudgetsTransferTransactionVC)transferController).setTransactionFromBudget(budget);
                } else {
                    ((BudgetsTransferTransactionVC)transferController).setTransactionFromBudget(null);
                }

            }
            nextController = transferController;

        } else if (aType == TransactionViewControllerBuy) {
            nextController = buyController;
        } else if (aType == TransactionViewControllerSell) {
            nextController = sellController;
        } else if (aType == TransactionViewControllerExchange) {
            nextController = exchangeController;
        } else if (aType == TransactionViewControllerAdjustBalance) {
            nextController = adjustBalanceController;
        }

        // The previous type is kept for the conversion at the end, because type is overwritten
        // next.
        int oldType = type;
        type = aType;

        // Every existing form is hidden in one transaction and the chosen form is shown in a
        // second one, so exactly one form is visible afterward.
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();


        if (withdrawController != null) {
            trans.hide(withdrawController);
        }

        if (depositController != null) {
            trans.hide(depositController);
        }

        if (transferController != null) {
            trans.hide(transferController);
        }

        if (buyController != null) {
            trans.hide(buyController);
        }

        if (sellController != null) {
            trans.hide(sellController);
        }

        if (exchangeController != null) {
            trans.hide(exchangeController);
        }

        if (adjustBalanceController != null) {
            trans.hide(adjustBalanceController);
        }

        trans.commitAllowingStateLoss();



        // Only the tab whose Integer tag equals aType is selected. Removed tabs are still checked
        // through their fields.
        trySelectTab( btnFilter1Expense, aType );
        trySelectTab( btnFilter2Income, aType );
        trySelectTab( btnFilter3Transfer, aType );
        trySelectTab( btnFilter4AdjustBalance, aType );
        trySelectTab( btnFilter5Exchange, aType );
        trySelectTab( btnFilter6Buy, aType );
        trySelectTab( btnFilter7Sell, aType );

        if (type == TransactionViewControllerExpense) {
            currentFragment = withdrawController;
        } else if (type == TransactionViewControllerIncome) {
            currentFragment = depositController;
        } else if (type == TransactionViewControllerTransfer) {
            currentFragment = transferController;
        } else if (type == TransactionViewControllerBuy) {
            currentFragment = buyController;
        } else if (type == TransactionViewControllerSell) {
            currentFragment = sellController;
        } else if (type == TransactionViewControllerExchange) {
            currentFragment = exchangeController;
        } else if (type == TransactionViewControllerAdjustBalance) {
            currentFragment = adjustBalanceController;
        }

        getSupportFragmentManager()
                .beginTransaction()
                .show(currentFragment)
                .commitAllowingStateLoss();


        // Data is copied only when the target differs from the current form and
        // convertTransaction's rules allow it. Otherwise the target simply becomes the active
        // form.
        if (nextController != null && genericController != nextController) {
            if (canConvertTransactionTo(oldType, type)) {
                genericController = convertTransaction(genericController, nextController, oldType, type, selectedAccountsIds, isScheduled);
            } else {
                genericController = nextController;
            }
        } else {
            genericController = nextController;
        }


    }

    /**
     * Compares the unboxed Integer tag with the state, and skips tabs with no tag.
     */
    private void trySelectTab(TabLayout.Tab tab, int state) {
        if ( tab.getTag() != null && (Integer)tab.getTag() == state )
            tab.select();
    }

    /**
     * The custom keyboard is hidden while the password screen is up. Acceptance clears the
     * suppression that onCreate sets for widget launches when a password exists.
     */
    @Override
    public void notifDetected(String notificationName, Object object, Object object2) {
        if (notificationName.equals("MWM_EVENT_PASSWORD_SCREEN_SHOWN")) {
            if (mCustomKeyboard != null) {
                mCustomKeyboard.hideCustomKeyboard();
            }
        }
        if (notificationName.equals("MWM_EVENT_PASSWORD_ACCEPTED")) {
            mCustomKeyboard.setForceNotShowKeyboard(false);
        }
    }

    /**
     * Results go only to the visible form, 200 ms later through a main-thread Handler; super is
     * not called. If no form is current, the result is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (currentFragment != null) {
            new Handler().postDelayed(() -> {
                currentFragment.onActivityResult(requestCode, resultCode, data);
            }, 200);
        }
    }

    /**
     * The first back press closes an open custom keyboard. Otherwise the active form decides
     * through discardChanges, and only a true result lets the activity close.
     */
    @Override
    public void onBackPressed() {
        if (mCustomKeyboard.isCustomKeyboardVisible())
            mCustomKeyboard.hideCustomKeyboard();
        else {
            if (genericController.discardChanges()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the done button starts a save, and clicks on views whose tag is an Integer are
        // ignored.
        if (!(v.getTag() instanceof Integer) && v == btnDone){
            doneAction();
        }
    }

    /**
     * Depends on the TabLayout's first child being the LinearLayout strip of tab views. A touch
     * listener that returns true consumes every touch, so tabs can no longer be tapped, though
     * code can still select them.
     */
    @Override
    public void disableTabNavigation() {
        LinearLayout tabStrip = ((LinearLayout)tabLayout.getChildAt(0));
        for(int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setOnTouchListener((v, event) -> true);
        }
    }

    /**
     * Sends an analytics event named by type, and types without a branch report Unknown Type. It
     * then asks the active form to commit its changes.
     */
    private void doneAction() {
        if (type == TransactionViewControllerAdjustBalance) {
            screenName = "Create Transaction / Adjust Balance";
        } else if (type == TransactionViewControllerBudgetsTransfer) {
            screenName = "Create Transaction / Budget Transfer";
        } else if (type == TransactionViewControllerExpense) {
            screenName = "Create Transaction / Expense";
        } else if (type == TransactionViewControllerIncome) {
            screenName = "Create Transaction / Income";
        } else if (type == TransactionViewControllerRefund) {
            screenName = "Create Transaction / Refund";
        } else if (type == TransactionViewControllerRefundFromIncome) {
            screenName = "Create Transaction / Refund From Income";
        } else if (type == TransactionViewControllerTransfer) {
            screenName = "Create Transaction / Transfer";
        } else if (type == TransactionViewControllerBuy) {
            screenName = "Create Transaction / Investment Buy";
        } else if (type == TransactionViewControllerSell) {
            screenName = "Create Transaction / Investment Sell";
        } else {
            screenName = "Create Transaction / Unknown Type";
        }

        String label = "";
        if (isScheduled) label = "scheduled";

        AppDelegate.getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Create Transaction")
                .setAction(screenName)
                .setLabel(label)
                .build());

        // The button is disabled before commitChanges and re-enabled after 500 ms, so taps within
        // that window are ignored.
        btnDone.setEnabled(false);
        genericController.commitChanges();

        btnDone.postDelayed(new Runnable() {
            @Override
            public void run() {
                btnDone.setEnabled(true);
            }
        }, 500);
    }

    /**
     * Order matters here. type is read before super.onCreate so screenName matches it. The tab
     * fields and the edit, duplicate, budget and account fields are set before initControllers,
     * and form setup waits 200 ms in a delayed runnable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        if ( extras != null )
        {
            type = extras.getInt(EXTRA_TRANSACTION_TYPE, TransactionViewControllerExpense);
        }


        if (type == TransactionViewControllerAdjustBalance) {
            screenName = "New Transaction / Adjust Balance";
        } else if (type == TransactionViewControllerBudgetsTransfer) {
            screenName = "New Transaction / Budget Transfer";
        } else if (type == TransactionViewControllerRefund) {
            screenName = "New Transaction / Refund";
        } else if (type == TransactionViewControllerRefundFromIncome) {
            screenName = "New Transaction / Refund From Income";
        } else if (type == TransactionViewControllerBuy) {
            screenName = "New Transaction / Investment Buy";
        } else if (type == TransactionViewControllerSell) {
            screenName = "New Transaction / Investment Sell";
        } else if (type == TransactionViewControllerExchange) {
            screenName = "New Transaction / Investment Exchange";
        } else {
            screenName = "New Transaction / Expense | Income | Transfer";
        }

        super.onCreate(savedInstanceState);
        setContentView( R.layout.layout_transactions_vc_activity );

        findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());

        // If the library context or the cached user list is missing, the database and shared
        // manager are initialized here, before any form reads user data.
        if( com.obdetra.libmoneywiz.AppDelegate.getContext() == null || DatabaseLayer.getSharedLayer().dbCache.arrayCachedUsers == null ) {

            com.obdetra.libmoneywiz.AppDelegate.setContext(getApplicationContext());
            com.obdetra.libmoneywiz.AppDelegate.currentAPNClass = APNSchedTransAlarmReceiver.class;
            com.obdetra.libmoneywiz.AppDelegate.initializeDB();

            ObdeTraManager.sharedManager().complexInit();

            ObdeTraManager.sharedManager().getUser();
        }

        if ( extras != null )
        {

            // type is read again, and isScheduled is read for the first time; initControllers uses
            // both to choose between scheduled and regular forms.
            type = extras.getInt(EXTRA_TRANSACTION_TYPE, TransactionViewControllerExpense);
            isScheduled = extras.getBoolean(EXTRA_IS_SCHEDULED, false);
        }

        lblTitle = (TextView) findViewById(R.id.lblTitle);
        tabLayout = (TabLayout)findViewById(R.id.tabLayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if(tab.isSelected()) {
                    int newType = (int) tab.getTag();
                    updateInterfaceForTransactionType(newType);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Assumes the layout declares seven tabs in this order. The tags tie each tab to a type
        // constant that onTabSelected passes to updateInterfaceForTransactionType.
        btnFilter1Expense = tabLayout.getTabAt(0);
        btnFilter2Income = tabLayout.getTabAt(1);
        btnFilter3Transfer  = tabLayout.getTabAt(2);
        btnFilter4AdjustBalance  = tabLayout.getTabAt(3);
        btnFilter5Exchange  = tabLayout.getTabAt(4);
        btnFilter6Buy  = tabLayout.getTabAt(5);
        btnFilter7Sell  = tabLayout.getTabAt(6);
        btnFilter1Expense.setTag(TransactionViewControllerExpense);
        btnFilter2Income.setTag(TransactionViewControllerIncome);
        btnFilter3Transfer.setTag(TransactionViewControllerTransfer);
        btnFilter4AdjustBalance.setTag(TransactionViewControllerAdjustBalance);
        btnFilter5Exchange.setTag(TransactionViewControllerExchange);
        btnFilter6Buy.setTag(TransactionViewControllerBuy);
        btnFilter7Sell.setTag(TransactionViewControllerSell);

        btnDone = (ImageButton) findViewById( R.id.btnDone );
        btnDone.setOnClickListener(this);

        // Both observers are removed in onDestroy through removeObserver(this).
        ObdeTraManager.addObserver(this, "MWM_EVENT_PASSWORD_SCREEN_SHOWN" );
        ObdeTraManager.addObserver(this, "MWM_EVENT_PASSWORD_ACCEPTED" );


        mCustomKeyboard = new CustomKeyboardManager(this, R.id.viewParent, R.id.viewSpaceForKeyboard, false);
        mCustomKeyboard.addOnCustomKeyboardListener( this );

        if ( extras != null )
        {
            // all below can be nil
            setIsEditMode( extras.containsKey( EXTRA_TRANSACTION_TO_EDIT ) );

            // Duplication applies only to non-scheduled flows and turns edit mode off. A scheduled
            // flow with a duplicate key stays in edit mode.
            if ( extras.containsKey(EXTRA_TRANSACTION_TO_DUPLICATE ) && !extras.getBoolean(EXTRA_IS_SCHEDULED, false)) {
                setIsEditMode( false );
                transactionToDuplicate =  (Transaction)extras.getSerializable(EXTRA_TRANSACTION_TO_DUPLICATE);
            }



            // The same edit key is deserialized as either a scheduled handler or a plain
            // transaction, depending on EXTRA_IS_SCHEDULED.
            if ( extras.getBoolean(EXTRA_IS_SCHEDULED, false) ) {
                stTransactionToEdit = (ScheduledTransactionHandler)extras.getSerializable(EXTRA_TRANSACTION_TO_EDIT);
            } else {
                transactionToEdit = (Transaction)extras.getSerializable(EXTRA_TRANSACTION_TO_EDIT);
            }

            // On a widget launch for a user with a protection password, the custom keyboard is
            // suppressed until the password-accepted notification arrives.
            if ( extras.getBoolean(EXTRA_COMES_FROM_WIDGET,false) )
            {
                String pass = ObdeTraManager.sharedManager().getUser().getProtectionPassword();
                if (pass!=null && pass.length()>0)
                    mCustomKeyboard.setForceNotShowKeyboard( true );
            }

            if ( extras.containsKey( EXTRA_TRANSACTION_BUDGET ) )
            {
                transactionBudget = (Budget)extras.getSerializable(EXTRA_TRANSACTION_BUDGET);
                btnFilter3Transfer.setText( com.obdetra.libmoneywiz.R.string.LBL_BUDGET_TRANSFER );
            }
            if( extras.containsKey( EXTRA_ACCOUNT ) )
            {
                transactionAccount = (Account)extras.getSerializable(EXTRA_ACCOUNT);
            }
        }

        // Must run after the fields above are set, because it reads type, isScheduled,
        // transactionToEdit, transactionToDuplicate, transactionBudget, lblTitle and every tab
        // field.
        initControllers();

        // After 200 ms it opens the form for type, converting from the initial form, and loads the
        // bundle into that form. For a brand-new transaction it also loads the bundle into every
        // other form, so switching tabs shows prefilled data; the transfer form also gets the
        // budget.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                updateInterfaceForTransactionType(type);
                genericController.setupDataFromBundle();

                if ( stTransactionToEdit == null && transactionToDuplicate == null && transactionToEdit == null ) {

                    if ( buyController != null && buyController != genericController ) {
                        buyController.setupDataFromBundle();
                    }

                    if ( sellController != null && sellController != genericController ) {
                        sellController.setupDataFromBundle();
                    }

                    if ( exchangeController != null && exchangeController != genericController ) {
                        exchangeController.setupDataFromBundle();
                    }

                    if ( adjustBalanceController != null && adjustBalanceController != genericController) {
                        adjustBalanceController.setupDataFromBundle();
                    }

                    if ( withdrawController != null && withdrawController != genericController ) {
                        withdrawController.setupDataFromBundle();
                    }

                    if ( depositController != null && depositController != genericController ) {
                        depositController.setupDataFromBundle();
                    }

                    if ( transferController != null && transferController != genericController) {
                        transferController.setupDataFromBundle();
                        transferController.setTransactionFromBudget(transactionBudget);
                    }
                }

                // After another 400 ms the form focuses its first empty field, unless the password
                // screen is visible.
                genericController.getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // do not activate field if password screen is activated
                        if (!passwordScreenVisible)
                            genericController.activateEmptyField();
                    }
                }, 400);
            }
        }, 200);

        // Runs the transaction committed in initControllers now, so the forms are attached before
        // onCreate returns.
        getSupportFragmentManager().executePendingTransactions();

        // A withdraw-only request removes the income tab, but only outside the scheduled flow.
        if ( extras != null
                && !isScheduled
                && extras.getBoolean(EXTRA_ENABLE_WITHDRAW_ONLY, false) ) {

            tabLayout.removeTab(btnFilter2Income);
        }
    }

    /**
     * Shown when a regular transfer is chosen while the user has at most one account.
     */
    private void showNeedTwoAccountForTransferAlertView() {
        new AlertDialog.Builder(this)
                .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_NEED_TWO_ACCONTS_FOR_TRANSFER)
                .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, null)
                .show();
    }

    @Override
    public void onDestroy()
    {
        // Unregisters this activity from the manager's notifications, matching the addObserver
        // calls in onCreate.
        ObdeTraManager.removeObserver(this);
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // For request code 10002, the camera opens only when the first permission is granted. A
        // cancelled request delivers empty arrays and does nothing.
        switch (requestCode) {
            case 10002: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ImageListViewControllerHelper.openCamera(this);
                }
                return;
            }
        }
    }

}
