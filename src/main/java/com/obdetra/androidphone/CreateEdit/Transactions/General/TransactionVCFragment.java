/*
 * Runs the screen that creates or edits a transaction. onViewCreated reads the fragment arguments
 * and brings up the library and database if they are not ready. It then builds child transaction
 * controllers for the requested type and places them in one container, showing one at a time under
 * a tab strip. Selecting a tab calls updateInterfaceForTransactionType, which hides every child,
 * shows the one for that tab and, for some switches, copies the entered values from the previously
 * active controller (genericController) into the new one. The done button has the active
 * controller commit. Children call back through the delegate methods for the shared keyboard, the
 * pull-to-save view, the edit flag and the items being edited.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.General;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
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

/**
 * Every child controller created below gets this fragment as its TransactionsBaseVCDelegate. The
 * fragment also observes the two password-screen events so the custom keyboard stays out of the
 * way while the password screen is up.
 */
public class TransactionVCFragment extends MainScreenFragment
    implements
        View.OnClickListener,
        TransactionsBaseVC.TransactionsBaseVCDelegate,
        CustomKeyboardManager.OnCustomKeyboardListener,
        NotificationObserver {

    /**
     * Argument keys. The child controllers receive this same arguments Bundle through
     * setArguments(getArguments()), so most of these keys are read by them as well as here.
     */
    public static final String EXTRA_ACCOUNT = "EXTRA_ACCOUNT";
    public static final String EXTRA_IS_QUICK = "EXTRA_IS_QUICK";
    public static final String EXTRA_TRANSACTION_FROM_BUDGET = "EXTRA_TRANSACTION_FROM_BUDGET";
    public static final String EXTRA_IGNORE_ACCOUNT_SETTING = "EXTRA_IGNORE_ACCOUNT_SETTING";
    public static final String EXTRA_IS_SCHEDULED = "EXTRA_IS_SCHEDULED";
    public static final String EXTRA_COMES_FROM_WIDGET = "EXTRA_COMES_FROM_WIDGET";
    public static final String EXTRA_ACCOUNT_ID = "EXTRA_ACCOUNT_ID";
    public static final String EXTRA_SCHEDULED_TRANSACTION_TO_EXECUTE = "EXTRA_SCHEDULED_TRANSACTION_TO_EXECUTE";
    public static final String EXTRA_TRANSACTION_TYPE = "EXTRA_TRANSACTION_TYPE";
    public static final String EXTRA_TRANSACTION_TO_DUPLICATE = "EXTRA_TRANSACTION_TO_DUPLICATE";
    public static final String EXTRA_TRANSACTION_BUDGET = "EXTRA_TRANSACTION_BUDGET";
    public static final String EXTRA_INVESTMENT_HOLDING = "EXTRA_INVESTMENT_HOLDING";
    public static final String EXTRA_TRANSACTION_BUDGET_ID = "EXTRA_TRANSACTION_BUDGET_ID";
    public static final String EXTRA_ENABLE_WITHDRAW_ONLY = "EXTRA_ENABLE_WITHDRAW_ONLY";
    public static final String EXTRA_WITHDRAW_TRANSACTION_TO_REFUND = "EXTRA_WITHDRAW_TRANSACTION_TO_REFUND";
    public static final String EXTRA_TRANSACTION_TO_EDIT = "EXTRA_TRANSACTION_TO_EDIT";
    public static final String EXTRA_TRANSACTION_TO_EXECUTE_DATE = "EXTRA_TRANSACTION_TO_EXECUTE_DATE";
    public static final String EXTRA_TRANSACTION_TO_CONVERT = "EXTRA_TRANSACTION_TO_CONVERT";

    public static final String EXTRA_RETURN_DIALOG_MESSAGE =  "dialog_message";
    public static final String EXTRA_RETURN_DIALOG_NEGATIVE = "dialog_negative";

    public static final int ACTIVITY_RESULT_CREATE_TRANSACTION = 765;
    public static final int ACTIVITY_RESULT_REFUND_FROM_INCOME = 604;

    /**
     * One of the TransactionViewControllerType constants. It starts as the requested type from the
     * arguments, then updateInterfaceForTransactionType overwrites it with each selected tab, so
     * by the time doneAction runs it names the tab in use.
     */
    private int type = TransactionViewControllerType.TransactionViewControllerExpense;
    /**
     * Selects the Scheduled* variants of the expense, income and transfer controllers, turns on
     * copying of repeat settings on tab switches, and adds the "scheduled" label to the analytics
     * event.
     */
    private boolean isScheduled = false;
    /**
     * True when the arguments carry a transaction to edit. It is forced back to false when a
     * non-scheduled transaction is duplicated. Children read and change it through isEditMode and
     * setIsEditMode.
     */
    private boolean isEditMode = false;
    private Transaction transactionToEdit = null;
    private Transaction transactionToDuplicate = null;
    /**
     * When present, the transfer tab is relabelled and built as a BudgetsTransferTransactionVC,
     * and this budget becomes the transfer's source budget.
     */
    private Budget transactionBudget;

    private TextView lblTitle;
    /**
     * Created in onViewCreated and shared with every child through getCustomKeyboardManager.
     */
    protected CustomKeyboardManager mCustomKeyboard;

    /**
     * Filled only when EXTRA_IS_SCHEDULED is set; otherwise the same argument key fills
     * transactionToEdit instead.
     */
    private ScheduledTransactionHandler stTransactionToEdit;

    private PullToSaveView viewPullToSave;

    /**
     * The child currently shown. It is the only child that receives forwarded onActivityResult
     * calls.
     */
    private Fragment currentFragment;

    /**
     * Which of these get created depends on the branch taken in initControllers, and any of them
     * may stay null. genericController is the active one: it loads bundle data first, its values
     * are copied on a tab switch, and it commits on done.
     */
    private TransactionsStepsVC withdrawController;
    private TransactionsStepsVC depositController;
    private TransactionsStepsVC transferController;
    private InvestmentBuyTransactionVC buyController;
    private InvestmentSellTransactionVC sellController;
    private InvestmentExchangeTransactionVC exchangeController;
    private AdjustBalanceTransactionVC adjustBalanceController;
    private TransactionsStepsVC genericController;

    /**
     * References kept to the individual tabs because tabs are removed and moved, which shifts
     * their indexes. Each tab's tag holds the type constant it selects.
     */
    private TabLayout tabLayout;
    private TabLayout.Tab btnFilter1Expense;
    private TabLayout.Tab btnFilter2Income;
    private TabLayout.Tab btnFilter3Transfer;
    private TabLayout.Tab btnFilter4AdjustBalance;
    private TabLayout.Tab btnFilter5Exchange;
    private TabLayout.Tab btnFilter6Buy;
    private TabLayout.Tab btnFilter7Sell;

    private ImageButton btnDone;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.layout_transactions_vc_activity, container, false);
    }

    @Override
    public void onDestroy() {
        // Undoes the two addObserver calls made in onViewCreated, so the manager stops calling
        // notifDetected on this fragment.
        ObdeTraManager.removeObserver(this);
        super.onDestroy();
    }

    /**
     * Hides the keyboard when the password screen appears. Once the password is accepted, it
     * clears the setForceNotShowKeyboard(true) that onViewCreated sets for widget launches with a
     * protection password.
     */
    @Override
    public void notifDetected(String s, Object o, Object o1) {
        if (s.equals("MWM_EVENT_PASSWORD_SCREEN_SHOWN")) {
            if(mCustomKeyboard != null) {
                mCustomKeyboard.hideCustomKeyboard();
            }
        }
        if(s.equals("MWM_EVENT_PASSWORD_ACCEPTED")) {
            mCustomKeyboard.setForceNotShowKeyboard(false);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The steps below run in a fixed order: analytics name, library initialisation, tab setup,
        // keyboard, argument parsing, then initControllers. initControllers reads the fields the
        // parsing step fills, and the first interface update is posted to run after this method
        // returns.
        super.onViewCreated(view, savedInstanceState);

        final Bundle extras = getArguments();

        if (extras != null) {
            // Read here only to choose the analytics screen name; it is read again below together
            // with the scheduled flag.
            type = extras.getInt(EXTRA_TRANSACTION_TYPE, TransactionViewControllerType.TransactionViewControllerExpense);
        }

        // Expense, Income, Transfer and any other unlisted type share one screen name; the seven
        // listed types get their own.
        if(type == TransactionViewControllerType.TransactionViewControllerAdjustBalance){
            screenName = "New Transaction / Adjust Balance";
        }else if(type == TransactionViewControllerType.TransactionViewControllerBudgetsTransfer){
            screenName = "New Transaction / Budget Transfer";
        }else if(type == TransactionViewControllerType.TransactionViewControllerRefund){
            screenName = "New Transaction / Refund";
        }else if(type == TransactionViewControllerType.TransactionViewControllerRefundFromIncome){
            screenName = "New Transaction / Refund From Income";
        }else if(type == TransactionViewControllerType.TransactionViewControllerBuy){
            screenName = "New Transaction / Investment Buy";
        }else if(type == TransactionViewControllerType.TransactionViewControllerSell){
            screenName = "New Transaction / Investment Sell";
        }else if(type == TransactionViewControllerType.TransactionViewControllerExchange){
            screenName = "New Transaction / Investment Exchange";
        }else{
            screenName = "New Transaction / Expense | Income | Transfer";
        }

        //Close button
        view.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button uses the activity's normal back handling.
                getActivity().onBackPressed();
            }
        });

        //Initialize the library and database if they are not ready yet
        if(com.obdetra.libmoneywiz.AppDelegate.getContext() == null || DatabaseLayer.getSharedLayer().dbCache.arrayCachedUsers == null) {

            com.obdetra.libmoneywiz.AppDelegate.setContext(getActivity().getApplicationContext());
            com.obdetra.libmoneywiz.AppDelegate.currentAPNClass = APNSchedTransAlarmReceiver.class;

            com.obdetra.libmoneywiz.AppDelegate.initializeDB();

            ObdeTraManager.sharedManager().complexInit();

            ObdeTraManager.sharedManager().getUser();
        }

        if (extras != null) {
            type = extras.getInt(EXTRA_TRANSACTION_TYPE, TransactionViewControllerType.TransactionViewControllerExpense);
            isScheduled = extras.getBoolean(EXTRA_IS_SCHEDULED, false);
        }

        lblTitle = (TextView) view.findViewById(R.id.lblTitle);

        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        // Each tab's tag is a type constant set below, so selecting a tab switches the visible
        // controller to that type.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if(tab.isSelected()) {
                    final int tab_type = (int) tab.getTag();
                    updateInterfaceForTransactionType(tab_type);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Assumes the layout declares seven tabs in this order: expense, income, transfer, adjust
        // balance, exchange, buy, sell.
        btnFilter1Expense = tabLayout.getTabAt(0);
        btnFilter2Income = tabLayout.getTabAt(1);
        btnFilter3Transfer = tabLayout.getTabAt(2);
        btnFilter4AdjustBalance = tabLayout.getTabAt(3);
        btnFilter5Exchange = tabLayout.getTabAt(4);
        btnFilter6Buy = tabLayout.getTabAt(5);
        btnFilter7Sell = tabLayout.getTabAt(6);

        btnFilter1Expense.setTag(TransactionViewControllerType.TransactionViewControllerExpense);
        btnFilter2Income.setTag(TransactionViewControllerType.TransactionViewControllerIncome);
        btnFilter3Transfer.setTag(TransactionViewControllerType.TransactionViewControllerTransfer);
        btnFilter4AdjustBalance.setTag(TransactionViewControllerType.TransactionViewControllerAdjustBalance);
        btnFilter5Exchange.setTag(TransactionViewControllerType.TransactionViewControllerExchange);
        btnFilter6Buy.setTag(TransactionViewControllerType.TransactionViewControllerBuy);
        btnFilter7Sell.setTag(TransactionViewControllerType.TransactionViewControllerSell);

        btnDone = (ImageButton) view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);

        ObdeTraManager.addObserver(this, "MWM_EVENT_PASSWORD_SCREEN_SHOWN");
        ObdeTraManager.addObserver(this, "MWM_EVENT_PASSWORD_ACCEPTED");

        // The cast requires the hosting activity to be a ProtectedActivity.
        mCustomKeyboard = new CustomKeyboardManager((ProtectedActivity) getActivity(), R.id.viewParent, R.id.viewSpaceForKeyboard, false);
        mCustomKeyboard.addOnCustomKeyboardListener(this);

        //Parse arguments
        if (extras != null) {
            // Edit mode depends only on whether the key is present, not on its value.
            isEditMode = extras.containsKey(EXTRA_TRANSACTION_TO_EDIT);

            // Duplicating a non-scheduled transaction turns off edit mode. The copy source is kept
            // in transactionToDuplicate.
            if (extras.containsKey(EXTRA_TRANSACTION_TO_DUPLICATE) && !extras.getBoolean(EXTRA_IS_SCHEDULED, false)) {
                isEditMode = false;
                transactionToDuplicate = (Transaction) extras.getSerializable(EXTRA_TRANSACTION_TO_DUPLICATE);
            }

            // The same EXTRA_TRANSACTION_TO_EDIT key holds a ScheduledTransactionHandler for
            // scheduled items and a Transaction otherwise. The flag decides which cast runs.
            if (extras.getBoolean(EXTRA_IS_SCHEDULED, false)) {
                stTransactionToEdit = (ScheduledTransactionHandler) extras.getSerializable(EXTRA_TRANSACTION_TO_EDIT);
            } else {
                transactionToEdit = (Transaction) extras.getSerializable(EXTRA_TRANSACTION_TO_EDIT);
            }


            // A widget launch for a user with a non-empty protection password keeps the keyboard
            // from showing until MWM_EVENT_PASSWORD_ACCEPTED arrives.
            if(extras.getBoolean(EXTRA_COMES_FROM_WIDGET, false)) {

                String password = ObdeTraManager.sharedManager().getUser().getProtectionPassword();

                if (password != null && password.length() > 0) {
                    mCustomKeyboard.setForceNotShowKeyboard(true);
                }
            }

            if(extras.containsKey(EXTRA_TRANSACTION_BUDGET)) {
                transactionBudget = (Budget)extras.getSerializable(EXTRA_TRANSACTION_BUDGET);
                // With a budget present, the transfer tab is labelled as a budget transfer.
                // initControllers builds the matching controller for it.
                btnFilter3Transfer.setText(com.obdetra.libmoneywiz.R.string.LBL_BUDGET_TRANSFER);
            }
        }

        //Initialize the controllers
        initControllers();

        Handler handler = new Handler();
        // Runs after onViewCreated returns. By then executePendingTransactions below has attached
        // the child fragments, so their views exist when the first update and setupDataFromBundle
        // run.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Shows the controller for the requested type and selects its tab. For the tabbed
                // types this also makes that controller the genericController before it loads its
                // bundle data.
                updateInterfaceForTransactionType(type);

                genericController.setupDataFromBundle();

                // When editing or duplicating, only the active controller loads bundle data.
                // Otherwise every other existing controller loads it too, so switching tabs finds
                // the same preset data, and the transfer controller also receives the argument
                // budget.
                if (stTransactionToEdit != null || transactionToDuplicate != null || transactionToEdit != null) {
                } else {
                    if (buyController != null && buyController != genericController) {
                        buyController.setupDataFromBundle();
                    }

                    if (sellController != null && sellController != genericController) {
                        sellController.setupDataFromBundle();
                    }

                    if (exchangeController != null && exchangeController != genericController) {
                        exchangeController.setupDataFromBundle();
                    }

                    if (adjustBalanceController != null && adjustBalanceController != genericController) {
                        adjustBalanceController.setupDataFromBundle();
                    }

                    if (withdrawController != null && withdrawController != genericController) {
                        withdrawController.setupDataFromBundle();
                    }

                    if (depositController != null && depositController != genericController) {
                        depositController.setupDataFromBundle();
                    }

                    if (transferController != null && transferController != genericController) {
                        transferController.setupDataFromBundle();
                        transferController.setTransactionFromBudget(transactionBudget);
                    }
                }

                // Focuses the first empty field of the active controller 400 ms after the first
                // update, posted on that controller's view.
                genericController.getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        genericController.activateEmptyField();
                    }
                }, 400);
            }
        });

        // Runs the child fragment transactions committed in initControllers now instead of leaving
        // them queued.
        getChildFragmentManager().executePendingTransactions();

        // A withdraw-only request for a non-scheduled transaction removes the income tab.
        if (extras != null && !isScheduled && extras.getBoolean(EXTRA_ENABLE_WITHDRAW_ONLY, false)) {
            tabLayout.removeTab(btnFilter2Income);
        }
    }

    /**
     * Sends an analytics event whose action is the screen name for the current type and whose
     * label is "scheduled" or empty. Exchange, like any unlisted type, is reported as "Unknown
     * Type". It then asks the active controller to commit.
     */
    private void doneAction() {
        if(type == TransactionViewControllerType.TransactionViewControllerAdjustBalance){
            screenName = "Create Transaction / Adjust Balance";
        }else if(type == TransactionViewControllerType.TransactionViewControllerBudgetsTransfer){
            screenName = "Create Transaction / Budget Transfer";
        }else if(type == TransactionViewControllerType.TransactionViewControllerExpense){
            screenName = "Create Transaction / Expense";
        }else if(type == TransactionViewControllerType.TransactionViewControllerIncome){
            screenName = "Create Transaction / Income";
        }else if(type == TransactionViewControllerType.TransactionViewControllerRefund){
            screenName = "Create Transaction / Refund";
        }else if(type == TransactionViewControllerType.TransactionViewControllerRefundFromIncome){
            screenName = "Create Transaction / Refund From Income";
        }else if(type == TransactionViewControllerType.TransactionViewControllerTransfer){
            screenName = "Create Transaction / Transfer";
        }else if(type == TransactionViewControllerType.TransactionViewControllerBuy){
            screenName = "Create Transaction / Investment Buy";
        }else if(type == TransactionViewControllerType.TransactionViewControllerSell){
            screenName = "Create Transaction / Investment Sell";
        }else{
            screenName = "Create Transaction / Unknown Type";
        }

        String labelToTrack = "";
        if(isScheduled){
            labelToTrack = "scheduled";
        }

        AppDelegate.getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Create Transaction")
                .setAction(screenName)
                .setLabel(labelToTrack)
                .build());

        // The button stays disabled for 500 ms around commitChanges, so a second tap in that
        // window does not start another commit.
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
     * For request code 10002 the camera opens only if the first result is a grant. A denial, an
     * empty result array or any other code does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 10002: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ImageListViewControllerHelper.openCamera(getActivity());
                }

                return;
            }
        }
    }

    /**
     * Returns null, and leaves the field untouched, when the arguments carry no account. The
     * adjust balance tab exists only with an account. It expects getArguments() to be non-null.
     */
    private AdjustBalanceTransactionVC initAdjustBalanceController() {
        final Bundle extras = getArguments();

        if(extras.getSerializable(EXTRA_ACCOUNT) == null) return null;

        // Builds its own Bundle instead of sharing the arguments: it is always non-scheduled,
        // typed as adjust balance, and only the account is copied over.
        Bundle arguments = new Bundle();
        arguments.putBoolean(TransactionVCFragment.EXTRA_IS_SCHEDULED, false);
        arguments.putInt(TransactionVCFragment.EXTRA_TRANSACTION_TYPE, TransactionViewControllerType.TransactionViewControllerAdjustBalance);
        arguments.putSerializable(TransactionVCFragment.EXTRA_ACCOUNT, extras.getSerializable(TransactionVCFragment.EXTRA_ACCOUNT));

        adjustBalanceController = new AdjustBalanceTransactionVC();
        adjustBalanceController.setArguments(arguments);
        adjustBalanceController.setTransactionsBaseVCDelegate(this);

        return adjustBalanceController;
    }

    /**
     * Creates the controller only once. Unlike adjust balance, it receives the full shared
     * arguments.
     */
    private void initExchangeViewController() {
        if(exchangeController != null) return;

        exchangeController = new InvestmentExchangeTransactionVC();
        exchangeController.setArguments(getArguments());
        exchangeController.setTransactionsBaseVCDelegate(this);
    }

    private void initBuyViewController() {
        if(buyController != null) return;

        buyController = new InvestmentBuyTransactionVC();
        buyController.setArguments(getArguments());
        buyController.setTransactionsBaseVCDelegate(this);
    }

    private void initSellViewController() {
        if(sellController != null) return;

        sellController = new InvestmentSellTransactionVC();
        sellController.setArguments(getArguments());
        sellController.setTransactionsBaseVCDelegate(this);
    }

    /**
     * Chooses one of four layouts. Exchange and forex transfers get exchange plus
     * expense/income/transfer tabs. Expense, income and transfer get those three tabs. Buy and
     * sell get buy/sell plus expense/income/transfer tabs. Every other type gets a single untabbed
     * controller. The tabbed branches add all their children to fragmentMain and later toggle them
     * with hide and show.
     */
    private void initControllers() {
        RelativeLayout contentView = (RelativeLayout) getView().findViewById(R.id.contentView);

        // The negative top margin equals the view's own height, so it starts placed just above the
        // top edge of the content.
        viewPullToSave = new PullToSaveView(getContext());
        RelativeLayout.LayoutParams pullToSaveParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pullToSaveParams.topMargin = -(int)getResources().getDimension(R.dimen.heightViewPull2Save);
        contentView.addView(viewPullToSave, pullToSaveParams);

        // Built up front for every branch. It is null when no account argument was given, and the
        // tabbed branches then drop the adjust balance tab.
        adjustBalanceController = initAdjustBalanceController();

        // Example: editing a Transfer whose account isForexAccount() takes this branch, as does a
        // duplicate of one, so forex transfers open with the exchange tab available.
        if (type == TransactionViewControllerType.TransactionViewControllerExchange
                || (type == TransactionViewControllerType.TransactionViewControllerTransfer &&
                transactionToEdit != null && transactionToEdit.getAccount().isForexAccount())
                || (type == TransactionViewControllerType.TransactionViewControllerTransfer &&
                transactionToDuplicate != null && transactionToDuplicate.getAccount().isForexAccount())) {

            // Expense, income and transfer controllers are still built here, so those tabs keep
            // working next to exchange.
            initExchangeViewController();

            withdrawController = isScheduled ? new ScheduledExpenseTransactionVC() : new ExpenseTransactionVC();
            withdrawController.setArguments(getArguments());
            withdrawController.setTransactionsBaseVCDelegate(this);

            depositController = isScheduled ? new ScheduledIncomeTransactionVC() : new IncomeTransactionVC();
            depositController.setArguments(getArguments());
            depositController.setTransactionsBaseVCDelegate(this);

            transferController = isScheduled ? new ScheduledTransferTransactionVC() : new TransferTransactionVC();
            transferController.setArguments(getArguments());
            transferController.setTransactionsBaseVCDelegate(this);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            transaction.add(R.id.fragmentMain, withdrawController);
            transaction.add(R.id.fragmentMain, depositController);
            transaction.add(R.id.fragmentMain, transferController);

            if (adjustBalanceController != null) {
                transaction.add(R.id.fragmentMain, adjustBalanceController);
            } else {
                tabLayout.removeTab(btnFilter4AdjustBalance);
            }

            tabLayout.removeTab(btnFilter6Buy);
            tabLayout.removeTab(btnFilter7Sell);

            // moveTabToPosition returns a new Tab object. The field is reassigned so later
            // removeTab and trySelectTab calls refer to the tab actually in the strip.
            btnFilter5Exchange = moveTabToPosition(btnFilter5Exchange, 0);

            transaction.add(R.id.fragmentMain, exchangeController);
            transaction.commitAllowingStateLoss();

            // Withdraw starts as the active controller. The posted update then switches to the
            // controller for the requested type, copying values from it as it does so.
            genericController = withdrawController;
        } else if (type == TransactionViewControllerType.TransactionViewControllerExpense ||
                type == TransactionViewControllerType.TransactionViewControllerIncome ||
                type == TransactionViewControllerType.TransactionViewControllerTransfer) {

            lblTitle.setVisibility(View.GONE);

            withdrawController = isScheduled ? new ScheduledExpenseTransactionVC() : new ExpenseTransactionVC();
            withdrawController.setArguments(getArguments());
            withdrawController.setTransactionsBaseVCDelegate(this);

            depositController = isScheduled ? new ScheduledIncomeTransactionVC() : new IncomeTransactionVC();
            depositController.setArguments(getArguments());
            depositController.setTransactionsBaseVCDelegate(this);

            // With a budget, the transfer controller is always a BudgetsTransferTransactionVC,
            // whether or not the transaction is scheduled.
            if(transactionBudget == null) {
                transferController = isScheduled ? new ScheduledTransferTransactionVC() : new TransferTransactionVC();
            } else {
                transferController = new BudgetsTransferTransactionVC();
            }

            transferController.setArguments(getArguments());
            transferController.setTransactionsBaseVCDelegate(this);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            transaction.add(R.id.fragmentMain, withdrawController);
            transaction.add(R.id.fragmentMain, depositController);
            transaction.add(R.id.fragmentMain, transferController);

            if (adjustBalanceController != null) {
                transaction.add(R.id.fragmentMain, adjustBalanceController);
            } else {
                tabLayout.removeTab(btnFilter4AdjustBalance);
            }

            tabLayout.removeTab(btnFilter5Exchange);
            tabLayout.removeTab(btnFilter6Buy);
            tabLayout.removeTab(btnFilter7Sell);

            transaction.commitAllowingStateLoss();

            genericController = withdrawController;

            // Example: a user with a single account and no budget sees only the expense and income
            // tabs, plus adjust balance when an account was passed.
            if (transactionBudget == null && ObdeTraManager.sharedManager().getUser().getAccounts().size() <= 1) {
                tabLayout.removeTab(btnFilter3Transfer);
            }
        } else if (type != TransactionViewControllerType.TransactionViewControllerBuy
                && type != TransactionViewControllerType.TransactionViewControllerSell) {

            tabLayout.setVisibility(View.GONE);
            lblTitle.setVisibility(View.VISIBLE);

            if (type == TransactionViewControllerType.TransactionViewControllerAdjustBalance) {
                lblTitle.setText(R.string.LBL_ACTIONSHEET_TRANS4);

                // Retries the build here; it stays null again if there is still no account
                // argument.
                if (adjustBalanceController == null) {
                    adjustBalanceController = initAdjustBalanceController();
                }

                genericController = adjustBalanceController;
            } else {
                // Other single-screen types drop the controller built earlier, because this branch
                // never adds it to the fragment manager.
                adjustBalanceController = null;
            }

            if (type == TransactionViewControllerType.TransactionViewControllerRefund) {
                lblTitle.setText(R.string.LBL_REFUND);
                genericController = new RefundTransactionVCFragment();
            } else if (type == TransactionViewControllerType.TransactionViewControllerRefundFromIncome) {
                lblTitle.setText(com.obdetra.libmoneywiz.R.string.LBL_CONVERT_TO_REFUND);
                genericController = new RefundFromIncomeTransactionVCFragment();
            } else if (type == TransactionViewControllerType.TransactionViewControllerBudgetsTransfer) {
                lblTitle.setText(com.obdetra.libmoneywiz.R.string.LBL_TRANSFER_TITLE);
                genericController = new BudgetsTransferTransactionVC();
            }

            // For adjust balance, this replaces the reduced Bundle set in
            // initAdjustBalanceController with the full arguments.
            genericController.setArguments(getArguments());
            genericController.setTransactionsBaseVCDelegate(this);

            // Replaces the container content and runs the transaction at once. currentFragment is
            // set here because updateInterfaceForTransactionType returns early for the refund and
            // budget transfer types.
            getChildFragmentManager().beginTransaction().replace(R.id.fragmentMain, genericController).commitAllowingStateLoss();
            getChildFragmentManager().executePendingTransactions();

            currentFragment = genericController;
        } else {
            // Buy and sell are built together with expense, income and transfer, so all five share
            // the container.
            initBuyViewController();
            initSellViewController();

            withdrawController = isScheduled ? new ScheduledExpenseTransactionVC() : new ExpenseTransactionVC();
            withdrawController.setArguments(getArguments());
            withdrawController.setTransactionsBaseVCDelegate(this);

            depositController = isScheduled ? new ScheduledIncomeTransactionVC() : new IncomeTransactionVC();
            depositController.setArguments(getArguments());
            depositController.setTransactionsBaseVCDelegate(this);

            transferController = isScheduled ? new ScheduledTransferTransactionVC() : new TransferTransactionVC();
            transferController.setArguments(getArguments());
            transferController.setTransactionsBaseVCDelegate(this);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            transaction.add(R.id.fragmentMain, buyController);
            transaction.add(R.id.fragmentMain, sellController);
            transaction.add(R.id.fragmentMain, withdrawController);
            transaction.add(R.id.fragmentMain, depositController);
            transaction.add(R.id.fragmentMain, transferController);

            if (adjustBalanceController != null) {
                transaction.add(R.id.fragmentMain, adjustBalanceController);
            } else {
                tabLayout.removeTab(btnFilter4AdjustBalance);
            }

            // Buy is moved to index 0 first, then sell to index 1, giving the order buy, sell,
            // then the remaining tabs. The exchange tab is removed.
            btnFilter6Buy = moveTabToPosition(btnFilter6Buy, 0);
            btnFilter7Sell = moveTabToPosition(btnFilter7Sell, 1);
            tabLayout.removeTab(btnFilter5Exchange);

            transaction.commitAllowingStateLoss();

            // Buy starts as the active controller. The posted update moves to sell if that was the
            // requested type.
            genericController = buyController;
        }
    }

    @Override
    public CustomKeyboardManager getCustomKeyboardManager() {
        return mCustomKeyboard;
    }

    @Override
    public boolean isEditMode() {
        return isEditMode;
    }

    @Override
    public void setIsEditMode(boolean isEdit) {
        isEditMode = isEdit;
    }

    @Override
    public PullToSaveView getPullToSaveView() {
        return viewPullToSave;
    }

    @Override
    public View getContainerViewSuggestions() {
        // Looked up on every call, so it needs the fragment's view to exist.
        return getView().findViewById(R.id.scrollviewHistorySuggestions);
    }

    @Override
    public View getViewMarginTop() {
        return getView().findViewById(R.id.viewMarginTop);
    }

    /**
     * true shows the forward image and false shows the done image. The children decide which one
     * applies.
     */
    @Override
    public void updateDoneButtonTitle(boolean b) {
        if (b) {
            btnDone.setImageResource(R.drawable.bgd_btn_forward_button);
        } else {
            btnDone.setImageResource(R.drawable.bgd_btn_done_button);
        }
    }

    @Override
    public void didEndEditing(EditText editText) {}

    @Override
    public void onClick(View view) {
        // Views tagged with an Integer are ignored here; only the done button triggers an action.
        if(view.getTag() instanceof Integer) { }
        else if(view == btnDone) doneAction();
    }

    @Override
    public Transaction getTransactionToEdit() {
        return transactionToEdit;
    }

    @Override
    public ScheduledTransactionHandler getStTransactionToEdit() {
        return stTransactionToEdit;
    }

    @Override
    public void didBeginEditing(EditText editText) {
        // Hides the history suggestions while any child field is being edited.
        getContainerViewSuggestions().setVisibility(View.GONE);
    }

    /**
     * Moves a tab by making a copy with the same text and tag, inserting it at toPosition without
     * selecting it, and removing the original. Only text and tag carry over. Example: exchange at
     * index 4 moved to 0 is inserted at 0, the original shifts to 5 and is then removed.
     */
    private TabLayout.Tab moveTabToPosition(TabLayout.Tab tab, int toPosition){
        TabLayout.Tab replacement = tabLayout.newTab();
        replacement.setText(tab.getText());
        replacement.setTag(tab.getTag());

        tabLayout.addTab(replacement, toPosition, false);
        tabLayout.removeTab(tab);

        return replacement;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the child currently shown gets the result. Nothing happens if none has been set.
        if(currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showNeedTwoAccountForTransferAlertView() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(com.obdetra.libmoneywiz.R.string.ALERT_NEED_TWO_ACCONTS_FOR_TRANSFER).setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, null).show();
    }

    /**
     * The TabLayout's first child is its tab strip. Each tab view gets a touch listener that
     * returns true and so consumes the touch, which stops taps from switching tabs. Selection from
     * code through trySelectTab still works.
     */
    @Override
    public void disableTabNavigation(){
        LinearLayout tabStrip = ((LinearLayout)tabLayout.getChildAt(0));
        for(int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    /**
     * Tabs without a tag are skipped. Otherwise the tab is selected only when its tag equals the
     * given type.
     */
    private void trySelectTab(TabLayout.Tab tab, int selectedType){
        if(tab.getTag() != null && (int)tab.getTag() == selectedType){
            tab.select();
        }
    }

    /**
     * Runs only while the current type is a tabbed one; refund, refund from income and budget
     * transfer return at once. It takes the accounts from the active controller, picks the
     * destination controller, adjusts the transfer setup, hides every child, shows the one for the
     * new type and, where allowed, copies entered values into the destination. Selecting the tab
     * inside can re-enter this method through the tab listener with the same type.
     */
    private void updateInterfaceForTransactionType(int tabType) {
        boolean allowedToUpdate = false;
        allowedToUpdate |= type == TransactionViewControllerType.TransactionViewControllerExpense;
        allowedToUpdate |= type == TransactionViewControllerType.TransactionViewControllerIncome;
        allowedToUpdate |= type == TransactionViewControllerType.TransactionViewControllerTransfer;
        allowedToUpdate |= type == TransactionViewControllerType.TransactionViewControllerAdjustBalance;
        allowedToUpdate |= type == TransactionViewControllerType.TransactionViewControllerSell;
        allowedToUpdate |= type == TransactionViewControllerType.TransactionViewControllerBuy;
        allowedToUpdate |= type == TransactionViewControllerType.TransactionViewControllerExchange;

        if (!allowedToUpdate) return;

        ArrayList<Account> transactionAccounts = new ArrayList<>();

        if(genericController != null)
        {
            // The accounts from the active controller become the destination's accounts unless the
            // income case below replaces them.
            transactionAccounts = genericController.getTransactionAccountsArray();
        }

        TransactionsBaseVC descController = null;

        if (tabType == TransactionViewControllerType.TransactionViewControllerExpense) {
            descController = withdrawController;
        } else if (tabType == TransactionViewControllerType.TransactionViewControllerIncome) {
            descController = depositController;

            //When switching from Transfer to Income, keep the transfer's destination account
            if (type == TransactionViewControllerType.TransactionViewControllerTransfer && transferController.getTransactionToAccount() != null) {
                transactionAccounts = new ArrayList<>();
                transactionAccounts.add(transferController.getTransactionToAccount());
            }
        } else if (tabType == TransactionViewControllerType.TransactionViewControllerTransfer) {
            descController = transferController;

            // A regular transfer needs at least two accounts. With one or none, the alert is shown
            // and type is set to transfer, but the method returns before any child is hidden or
            // shown or genericController changes.
            if (!(transferController instanceof BudgetsTransferTransactionVC)) {
                if (ObdeTraManager.sharedManager().getUser().getAccounts().size() <= 1) {
                    showNeedTwoAccountForTransferAlertView();
                    type = tabType;
                    return;
                }

                // The first account of the active controller is passed to setTransactionToAccount;
                // with no accounts it is cleared.
                if (transactionAccounts != null && transactionAccounts.size() > 0)
                    transferController.setTransactionToAccount(transactionAccounts.get(0));
                else
                    transferController.setTransactionToAccount(null);
            } else {
                // For a budget transfer the source budget is the argument budget if one was given,
                // else the user's first budget, or null when the user has none.
                List<Budget> budgets = ObdeTraManager.sharedManager().getUser().getBudgets();

                if (budgets.size() > 0) {
                    transferController.setTransactionFromBudget((transactionBudget == null ? budgets.get(0) : transactionBudget));
                } else {
                    transferController.setTransactionFromBudget(null);
                }
            }
        } else if (tabType == TransactionViewControllerType.TransactionViewControllerBuy) {
            descController = buyController;
        } else if (tabType == TransactionViewControllerType.TransactionViewControllerSell) {
            descController = sellController;
        } else if (tabType == TransactionViewControllerType.TransactionViewControllerExchange) {
            descController = exchangeController;
        } else if (tabType == TransactionViewControllerType.TransactionViewControllerAdjustBalance) {
            descController = adjustBalanceController;
        }

        type = tabType;

        // Hides every existing child in one transaction. The child for the new type is shown in a
        // separate transaction below.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        if (withdrawController != null) {
            transaction.hide(withdrawController);
        }

        if (depositController != null) {
            transaction.hide(depositController);
        }

        if (transferController != null) {
            transaction.hide(transferController);
        }

        if (buyController != null) {
            transaction.hide(buyController);
        }

        if (sellController != null) {
            transaction.hide(sellController);
        }

        if (exchangeController != null) {
            transaction.hide(exchangeController);
        }

        if (adjustBalanceController != null) {
            transaction.hide(adjustBalanceController);
        }

        transaction.commitAllowingStateLoss();

        trySelectTab(btnFilter1Expense, type);
        trySelectTab(btnFilter2Income, type);
        trySelectTab(btnFilter3Transfer, type);
        trySelectTab(btnFilter4AdjustBalance, type);
        trySelectTab(btnFilter5Exchange, type);
        trySelectTab(btnFilter6Buy, type);
        trySelectTab(btnFilter7Sell, type);

        // Picks the child to show from the new type; adjust balance is null when no account was
        // passed.
        if(type == TransactionViewControllerType.TransactionViewControllerExpense){
            currentFragment = withdrawController;
        } else if(type == TransactionViewControllerType.TransactionViewControllerIncome){
            currentFragment = depositController;
        } else if(type == TransactionViewControllerType.TransactionViewControllerTransfer){
            currentFragment = transferController;
        } else if(type == TransactionViewControllerType.TransactionViewControllerBuy){
            currentFragment = buyController;
        } else if(type == TransactionViewControllerType.TransactionViewControllerSell){
            currentFragment = sellController;
        } else if(type == TransactionViewControllerType.TransactionViewControllerExchange){
            currentFragment = exchangeController;
        } else if(type == TransactionViewControllerType.TransactionViewControllerAdjustBalance){
            currentFragment = adjustBalanceController;
        }

        getChildFragmentManager().beginTransaction().show(currentFragment).commitAllowingStateLoss();

        // Values are copied only when switching to a different controller, and not into adjust
        // balance, buy, sell or transfer. Example: an amount typed on Expense carries over to
        // Income, but not to Transfer.
        if (descController != null && genericController != descController &&
                type != TransactionViewControllerType.TransactionViewControllerAdjustBalance &&
                type != TransactionViewControllerType.TransactionViewControllerBuy &&
                type != TransactionViewControllerType.TransactionViewControllerSell &&
                type != TransactionViewControllerType.TransactionViewControllerTransfer) {
            // Called on the source controller before its tag names are read.
            genericController.convertTextToTag();

            descController.updateWithAccounts(transactionAccounts,
                    genericController.getTransactionDescription(),
                    genericController.getPayee(),
                    genericController.getAmount(),
                    genericController.getTransactionCurrency(),
                    genericController.getCategories(),
                    genericController.getTransactionDate(),
                    genericController.getImages(),
                    genericController.getChecqueString(),
                    genericController.getMemo(),
                    genericController.getTagsNames(),
                    genericController.getInvestmentSymbol());

            if (isScheduled) {
                // When scheduled, both controllers must be ScheduledTransactionsBaseVC. The repeat
                // box settings are copied field by field: installments, duration, time unit,
                // autopay and the repeat flag.
                TransactionRepeatField repeatField = ((ScheduledTransactionsBaseVC)genericController).getRepeatBox();
                TransactionRepeatField myRepeatField = ((ScheduledTransactionsBaseVC)descController).getRepeatBox();
                myRepeatField.setInstallments(repeatField.getInstallments());
                myRepeatField.setRepeatDuration(repeatField.getRepeatDuration());
                myRepeatField.setRepeatTimeUnit(repeatField.getRepeatTimeUnit());
                myRepeatField.setIsAutopay(repeatField.isAutopay());
                myRepeatField.setIsRepeat(repeatField.isRepeat());
            }
        }

        // The destination becomes the active controller, which requires it to be a
        // TransactionsStepsVC. It is null if no controller matched the tab type.
        genericController = (TransactionsStepsVC) descController;
    }

    /**
     * Type constants stored in EXTRA_TRANSACTION_TYPE and in the tab tags. Expense, 0, is the
     * default when the argument is missing.
     */
    public final static class TransactionViewControllerType {
        public final static int TransactionViewControllerExpense = 0;
        public final static int TransactionViewControllerIncome = 1;
        public final static int TransactionViewControllerTransfer = 2;
        public final static int TransactionViewControllerRefund = 3;
        public final static int TransactionViewControllerRefundFromIncome = 4;
        public final static int TransactionViewControllerAdjustBalance = 5;
        public final static int TransactionViewControllerBudgetsTransfer = 6;
        public final static int TransactionViewControllerSell = 7;
        public final static int TransactionViewControllerBuy = 8;
        public final static int TransactionViewControllerExchange = 9;
    }
}
