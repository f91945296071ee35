/*
 * Drives a two-page form for creating or editing one account of the class named in the launching
 * intent, and returns the resulting Account to the caller as the activity result. onCreate reads
 * the extras and builds the pager, whose adapter inflates each page and assigns the view fields
 * that most other methods read; initAccountFields is then posted to fill those fields, from the
 * account being edited or from defaults. Child pickers for currency, budgets, icon, group, loan
 * duration, payment plan, initial trades and online banking report back through onActivityResult,
 * which writes into shared fields such as accountCurrencyName, accountBudgetsArray,
 * selectedAccountGroupId and paymentPlanOptions. tapDone validates, may ask a confirmation through
 * DialogListener, then calls createAccount or editAccount and closes through accountDidCreated or
 * accountDidEdited.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CreateEdit.Accounts.Create.InvestmentAccounts.InitialInvestmentTradesListActivity;
import com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts.SelectOnlineBankDataProviderVC;
import com.obdetra.androidphone.CreateEdit.Accounts.Create.PaymentPlan.PaymentPlanFieldsViewActivity;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.UIThemedTextFieldMultisize;
import com.obdetra.androidphone.CustomUi.ButtonsGroupController.ButtonsGroupControllerActivity;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.androidphone.CustomUi.TransactionFields.Accounts.DialogAmountAndCurrenyField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Accounts.DialogSwitchFieldView;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.DialogPushFieldView;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionDateField;
import com.obdetra.androidphone.ObjectTables.Budgets.BudgetsListTableViewSelectorActivity;
import com.obdetra.androidphone.ObjectTables.Categories.CategoriesIconsSelector.CategoriesIconsSelectorActivity;
import com.obdetra.androidphone.ObjectTables.CreditCards.AccountCreditCardsTableViewController;
import com.obdetra.androidphone.ObjectTables.Currencies.CurrencySelectTableViewController;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.AuxFiles.InvestmentTransactionDTO;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlan;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlanItem;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Utils.MWAccountBallance;
import com.obdetra.libmoneywiz.R.string;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.Currency;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import com.brivivik.androidphone_free.R;
import com.brivivik.androidphone_free.R.id;
import com.brivivik.androidphone_free.R.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The form's state lives in this activity's fields, and the pager adapter fills them from the
 * inflated page layouts. Fields that belong to one account class, such as the credit limit, APR
 * and loan dates, stay null for every other class, so each access to them is guarded either by a
 * class check or by a null check.
 */
public class CreateAccountWizardPageViewActivity extends ProtectedActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, CheckBoxButton.OnChangeAttemptListener, CustomKeyboardManager.OnCustomKeyboardListener, DialogPushFieldView.OnDialogPushListener, DialogFieldView.DialogFieldListener, TextWatcher {

    /**
     * Request code for the currency picker; onActivityResult matches on it to read the chosen
     * "currencyNameSelected" extra.
     */
    private static final int ACTIVITY_RESULT_SELECT_CURRENCY = 530;
    public static final String EXTRA_ACCOUNT_CLASS = "EXTRA_ACCOUNT_CLASS";
    /**
     * Result extra that carries the account after it is disconnected from online banking; it is
     * set just before the activity finishes with RESULT_OK.
     */
    public static final String EXTRA_ONLINE_ACCOUNT_DISCONNECTED = "onlineAccount_disconnected";
    public static final String EXTRA_ACCOUNT_TO_EDIT = "accountToEdit";
    public static final String EXTRA_IS_EDIT_MODE = "isEditMode";
    /**
     * Result extras written by accountDidCreated and accountDidEdited: the account itself, plus a
     * flag that is true for a new account and false for an edited one.
     */
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_CREATE = "created";
    private LinearLayout layoutPageControls;

    /**
     * Created lazily by the first instantiateItem call and shared by every numeric field on all
     * pages. onBackPressed and focusInvalidField dereference it, so they depend on the pager
     * having built at least one page.
     */
    private CustomKeyboardManager mCustomKeyboard;

    //General tab
    private ScrollView scrollViewSectionGeneral;
    private EditText accountNameTextField;
    private UIThemedTextFieldMultisize accountCreditLimitTextField;
    private UIThemedTextFieldMultisize accountOpeningBalanceTextField;
    private TextView accountOpeningBalanceFieldTitle;
    private DialogAmountAndCurrenyField accountCurrentBalanceField;

    private Button accountCurrencyButton;
    private CheckBoxButton accountAutoclearTransactionsSwitch;
    private TextView btnDisplayMode1;
    private TextView btnDisplayMode2;
    private TransactionDateField investmentCashAsOfDateField;

    private String accountCurrencyName;
    private String selectedIconFileName;
    /**
     * Defaults to an empty string, not null, so the many accountClass.equals checks do not throw
     * when the launching intent has no class extra; none of the class-specific branches then
     * match.
     */
    private String accountClass = "";
    private boolean isEditMode = false;
    /**
     * Starts at -1, which matches no display mode, so the first setAccountCreditInfoDisplayMode
     * call is never skipped by its same-value early return.
     */
    private int creditInfoDisplayMode = -1;

    /**
     * Budgets that will monitor the account. New accounts of ordinary classes start with every
     * budget, edit mode loads the account's current budgets, and the budget picker result replaces
     * the whole list.
     */
    private List<Budget> accountBudgetsArray = new ArrayList<Budget>();
    /**
     * Never reassigned in this class, so createAccount and editAccount always pass 0 as the
     * payment due day.
     */
    private int accountPaymentDueDayNum = 0;

    // -- PAY Credit card stuff
    private CheckBoxButton accountCreditCardsExpireField;

    //Additional tab
    private EditText accountDescTextField;
    private CheckBoxButton accountCheckbookRegisterSwitch;
    private Button btnAccountGroup;
    private CheckBoxButton includeInNetworthSwitch;
    private RelativeLayout accountBudgetsFrameView;
    private Button accountBudgetButton;
    private ImageButton doneButton;
    private TextView iconButton;
    private ImageView imgAccountIcon;
    private View removeIconButton;

    //Credit Cards section
    private AccountCreditCardsTableViewController creditCardTableViewController;

    // Balance alerts
    private UIThemedTextFieldMultisize accountBalanceAlertAmountField;
    private Button accountBalanceAlertCurrencyButton;

    /**
     * Set only when EXTRA_IS_EDIT_MODE is true. Edit-only paths and the page builder dereference
     * it without a null check, and the page builder uses its nullness to tell edit mode from
     * create mode.
     */
    private Account accountToEdit;

    /**
     * Watches only the credit limit field. The activity itself watches the opening balance field
     * for loan accounts and in edit mode.
     */
    private TextChangedListener textChangedListener = new TextChangedListener();

    // View pager
    private ImageView[] dotsImageView;
    /**
     * The adapter caches pages 0 and 1. The pager both shows the pages and is searched directly
     * for child views when the online-banking switches are inserted.
     */
    private ContentScrollPagerAdapter adapter;
    private ViewPager contentScrollViewAdvanced;
    private TabLayout tablayout;
    /**
     * Drives the adapter's page count, the number of tabs and the number of page dots, so all
     * three stay in step.
     */
    private static final int pagesCount = 2;

    private UIThemedTextFieldMultisize accountAPRTextField;
    private Button accountLoanDurationBtn;
    /**
     * Loan duration in months; 0 means none has been chosen yet, and validateAccountInfo flags the
     * duration button in that case.
     */
    private int accountLoanDurationSelectedValue = 0;
    private TransactionDateField accountLoanStartDate;
    private TransactionDateField accountLoanFirstDueDate;
    /**
     * Loan payment plan settings keyed by string, such as "PaymentPlan", "CategoryForPrincipal",
     * "CategoryForInterest", "AccountForPayment", "PayeeName" and "PlanType". The map is filled
     * from the edited account or from this form, and the payment plan screen's result replaces it
     * wholesale.
     */
    private HashMap<String, Object> paymentPlanOptions = new HashMap<String, Object>();

    /**
     * -1 stands for "no group". The field starts at -2 so that the first
     * setSelectedAccountGroupId(-1) call is not treated as "no change" and the button label is
     * actually set.
     */
    private long selectedAccountGroupId = -2;

    /**
     * Created only when an online-banking account is edited. While they are null, editAccount
     * keeps the account's stored auto-categorize settings.
     */
    private DialogSwitchFieldView accountAutoCategorizeOBTransactionsField;
    private DialogSwitchFieldView accountAutoCreateNewOBCategoriesField;

    private DialogPushFieldView accountPushDetails;

    private AlertDialog dialog;
    /**
     * Kept so DialogListener can tell the budget-deletion confirmation apart from the "register
     * past transactions" dialogs, which share the same listener.
     */
    private AlertDialog editDeleteEmptyBudgetsAlertView;

    /**
     * Set by the positive button of the budget alert so that the re-run of tapDone skips that
     * alert and continues to save.
     */
    private boolean deleteEmptyBudgetsConfirmed;

    private DialogListener dialogListener =  new DialogListener();
    /**
     * Set whenever the loan principal or the plan inputs change, and passed to the payment plan
     * screen as EXTRA_SHOULD_UPDATE_PAYMENT_PLAN.
     */
    private boolean shouldUpdatePaymentPlan = false;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate because getAccountScreenName needs
        // accountClass, and screenName is assigned before the base class's onCreate runs.
        Bundle extras = getIntent().getExtras();
        isEditMode = extras.getBoolean(EXTRA_IS_EDIT_MODE, false);
        if(isEditMode){
            accountToEdit = (Account) extras.getSerializable(EXTRA_ACCOUNT_TO_EDIT);
        }
        if(extras.containsKey(EXTRA_ACCOUNT_CLASS)){
            accountClass = extras.getString(EXTRA_ACCOUNT_CLASS);
        }
        screenName = getAccountScreenName();
        super.onCreate(savedInstanceState);

        setContentView(layout.layout_create_account_activity);

        // The toolbar back button goes through the overridden onBackPressed, so it also hides the
        // custom keyboard or steps back a page before it cancels.
        findViewById(id.btnBack).setOnClickListener((v) -> CreateAccountWizardPageViewActivity.this.onBackPressed());

        contentScrollViewAdvanced = findViewById(id.contentScrollViewAdvanced);
        adapter = new ContentScrollPagerAdapter();
        // Builds the credit-card list and balance-alert views ahead of time so that
        // creditCardTableViewController, the alert fields and the expiry switch exist. The first
        // of these calls also creates mCustomKeyboard. The pager itself only pages through
        // pagesCount pages.
        adapter.instantiateItem(contentScrollViewAdvanced, 2);
        adapter.instantiateItem(contentScrollViewAdvanced, 3);
        contentScrollViewAdvanced.setAdapter(adapter);

        tablayout = (TabLayout) findViewById(id.tabLayout);
        tablayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                contentScrollViewAdvanced.setCurrentItem(tab.getPosition(), true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Two listeners are registered: one keeps the tab highlight in sync while swiping, and the
        // activity's own listener hides keyboards and moves the page dot.
        contentScrollViewAdvanced.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tablayout));
        contentScrollViewAdvanced.addOnPageChangeListener(CreateAccountWizardPageViewActivity.this);

        // Adds one tab per adapter page, so only the first pagesCount titles of tabsTitles ever
        // appear.
        tablayout.removeAllTabs();    // Remove all the Tabs you had before (if you had any).
        for (int i = 0; i < adapter.getCount(); i++) {
            tablayout.addTab(tablayout.newTab().setText(adapter.getPageTitle(i)));
        }

        layoutPageControls = findViewById(R.id.layoutPageControls);
        // Must run after layoutPageControls is found, because it adds the dot views to that
        // layout.
        createDotPanel();

        doneButton = (ImageButton) findViewById(id.btnDone);
        doneButton.setOnClickListener(this);
        // Investment and forex accounts show a forward arrow, because Done opens the initial
        // trades list instead of saving at once.
        if(accountClass.equals("InvestmentAccount") || accountClass.equals("ForexAccount"))
            doneButton.setImageResource(R.drawable.bgd_btn_forward_button);

        List<Budget> allBudgets = ObdeTraManager.sharedManager().getUser().getBudgets();

        // New checking, saving, cash and credit accounts start monitored by every existing budget.
        // Investment, forex and loan accounts start with none. With no budgets at all, the list
        // stays empty.
        if (allBudgets.size() > 0) {
            accountBudgetsArray.clear();
            if (!accountClass.equals("InvestmentAccount") && !accountClass.equals("ForexAccount") && !accountClass.equals("LoanAccount")) {
                accountBudgetsArray.addAll(allBudgets);
            }
        }
        updateTitle();
        // Posted so that it runs after the pager has laid out and built pages 0 and 1. Before
        // that, the fields it reads, such as the opening balance field and the currency button,
        // are still null.
        doneButton.post(()-> CreateAccountWizardPageViewActivity.initAccountFields(CreateAccountWizardPageViewActivity.this));
    }

    /**
     * Sets the default currency first. For credit cards it also rewrites the opening balance as a
     * negative figure. Edit mode then loads the account into the form; create mode only refreshes
     * the budgets button title.
     */
    static public void initAccountFields(CreateAccountWizardPageViewActivity outerInstance) {
        outerInstance.setAccountCurrencyName(ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency());
        if (outerInstance.accountClass != null && outerInstance.accountClass.equals("CreditCardAccount")) {
            // Missing or unparsable text becomes 0; any parsed value has its sign flipped before
            // it is formatted behind the leading minus sign.
            Double bal = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(outerInstance.accountOpeningBalanceTextField.getText().toString()));
            if (bal == null)
                bal = (double) 0;
            else
                bal = -bal;

            // POS input style formats the number as the text field expects it. Otherwise the
            // number is formatted as a currency number with the 0 argument.
            if (ObdeTraManager.sharedManager().getUser().getAppSettings().usePOSInputStyle().getBooleanValue()) {
                outerInstance.accountOpeningBalanceTextField.setTextWithoudListeners("-" + NumberFormatHelper.formatTextFieldNumber(bal, outerInstance.accountCurrencyName));
            } else {
                outerInstance.accountOpeningBalanceTextField.setTextWithoudListeners("-" + NumberFormatHelper.stringFromCurrencyNumber(bal, 0));
            }
        }

        if(outerInstance.isEditMode){
            outerInstance.setAccountToEdit();
        }else{
            outerInstance.updateBudgetsButtonTitle();
        }
    }

    /**
     * OnlineAccount and any unrecognised class leave the title as the layout set it. Each known
     * class picks its edit or create string from isEditMode.
     */
    private void updateTitle(){
        TextView lblTitle = findViewById(R.id.lblTitle);
        if (accountClass.equals("BankChequeAccount")) {
            lblTitle.setText(isEditMode ? string.EDIT_CHECKING_ACCOUNT_TITLE : string.CREATE_CHECKING_ACCOUNT_TITLE);
        } else if (accountClass.equals("BankSavingAccount")) {
            lblTitle.setText(isEditMode ? string.EDIT_SAVING_ACCOUNT_TITLE : string.CREATE_SAVING_ACCOUNT_TITLE);
        } else if (accountClass.equals("CashAccount")) {
            lblTitle.setText(isEditMode ? string.EDIT_CASH_ACCOUT_TITLE : string.CREATE_CASH_ACCOUT_TITLE);
        } else if (accountClass.equals("CreditCardAccount")) {
            lblTitle.setText(isEditMode ? string.EDIT_CREDIT_ACCOUT_TITLE : string.CREATE_CREDIT_ACCOUT_TITLE);
        } else if (accountClass.equals("LoanAccount")) {
            lblTitle.setText(isEditMode ? string.EDIT_LOANS_ACCOUNT_TITLE : string.CREATE_LOANS_ACCOUNT_TITLE);
        } else if (accountClass.equals("InvestmentAccount")) {
            lblTitle.setText(isEditMode ? string.EDIT_INVESTMENT_ACCOUNT_TITLE : string.CREATE_INVESTMENT_ACCOUNT_TITLE);
        } else if (accountClass.equals("ForexAccount")) {
            lblTitle.setText(isEditMode ? string.EDIT_FOREX_ACCOUNT_TITLE : string.CREATE_FOREX_ACCOUNT_TITLE);
        }
    }

    /**
     * Builds one dot per page inside layoutPageControls, with a 6 dp left margin on each dot after
     * the first, then marks dot 0 as selected.
     */
    private void createDotPanel() {
        dotsImageView = new ImageView[pagesCount];
        for (int index = 0; index < pagesCount; index++) {
            dotsImageView[index] = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            if (index > 0) {
                params.leftMargin = (int) GraphicsHelper.pxFromDp(this, 6);
            }
            params.gravity = android.view.Gravity.CENTER;
            dotsImageView[index].setLayoutParams(params);
            dotsImageView[index].setAdjustViewBounds(true);
            dotsImageView[index].setScaleType(ImageView.ScaleType.FIT_CENTER);
            dotsImageView[index].setImageResource(R.drawable.dot_pad_unselected_01);
            layoutPageControls.addView(dotsImageView[index]);
        }

        setSelectedDotIndex(0);
    }

    /**
     * Resets every dot to unselected before marking one, so exactly one dot shows as selected. The
     * index must be below pagesCount.
     */
    private void setSelectedDotIndex(int newSelectedIndex) {

        for (ImageView iv : dotsImageView) {
            iv.setImageResource(R.drawable.dot_pad_unselected_01);
        }

        dotsImageView[newSelectedIndex].setImageResource(R.drawable.dot_pad_selected_01);
    }


    /**
     * Returns the analytics-style screen name for the class. It falls back to "Unknown Type" when
     * there are no extras or the class is not listed.
     */
    private String getAccountScreenName() {
        if (getIntent().getExtras() != null) {

            if (accountClass.equals("BankChequeAccount")) {
                return "New Account / Checking";
            }

            if (accountClass.equals("BankSavingAccount")) {
                return "New Account / Savings";
            }

            if (accountClass.equals("CreditCardAccount")) {
                return "New Account / Credit";
            }

            if (accountClass.equals("CashAccount")) {
                return "New Account / Cash";
            }
            if (accountClass.equals("LoanAccount")) {
                return "New Account / Loan";
            }
            if(accountClass.equals("OnlineAccount")){
                return "New Account / Online Banking";
            }
            if(accountClass.equals("InvestmentAccount")){
                return "New Account / Investment";
            }
            if(accountClass.equals("ForexAccount")) {
                return "New Account / Forex";
            }
        }

        return "New Account / Unknown Type";
    }

    /**
     * Static entry points that the button lambdas in setAccountToEdit route through; they forward
     * to the instance tap handlers.
     */
    public static void onConnectOnlineClick(CreateAccountWizardPageViewActivity outerInstance, View view) {
        outerInstance.tapConnectOnlineAccount();
    }

    public static void onDisconnectOnlineClick(CreateAccountWizardPageViewActivity outerInstance, View view) {
       outerInstance.tapDisconnectOnlineAccount();
    }

    /**
     * Copies the edited account into the form fields. It also rebuilds the loan payment plan
     * options and adds the online-banking controls to the pages. Called once, from
     * initAccountFields, after the pages exist.
     */
    private void setAccountToEdit() {
        ((TextView) findViewById(id.lblTitle)).setText(string.EDIT_CHECKING_ACCOUNT_TITLE);

        // The currency can be changed only while the opening balance can still be edited, or for
        // forex accounts.
        boolean editPossible = accountToEdit.canOpeningBalanceBeEdited() || accountToEdit.isForexAccount();

        Account account = accountToEdit;

        updateTitle();
        accountNameTextField.setText(account.getName());
        accountNameTextField.setSelection(account.getName().length());
        accountDescTextField.setText(account.getInfo());

         // Fills the opening balance with the account's stored opening balance, formatted for its
         // currency, and puts the cursor at the end.
         if(accountOpeningBalanceTextField != null) {
            String s = NumberFormatHelper.formatTextFieldNumber(account.getOpeningBalance(), accountToEdit.getCurrencyName());
            accountOpeningBalanceTextField.setText(s);
            accountOpeningBalanceTextField.setSelection(s.length());
        }else{
             String limit = NumberFormatHelper.formatTextFieldNumber(account.getCreditLimit(), accountToEdit.getCurrencyName());
             accountCreditLimitTextField.setText(limit);

             String balance = NumberFormatHelper.formatTextFieldNumber(account.getBallance(), account.getCurrencyName());
             accountOpeningBalanceTextField.setText(balance);
             accountOpeningBalanceTextField.setSelection(balance.length());
         }

        if (accountToEdit.getAccountType().equals("CreditCardAccount")) {
            String limit = NumberFormatHelper.formatTextFieldNumber(account.getCreditLimit(), account.getCurrencyName());
            accountCreditLimitTextField.setText(limit);

            // The account's current balance comes from the balance dictionary under
            // "BalanceNumber"; in available-balance mode it is shown in the read-only current
            // balance field.
            Double availableBallance = ((Double) MWAccountBallance.balanceDictionaryForAccount(accountToEdit).get("BalanceNumber"));

            // In available-balance mode the opening figure shown is opening balance plus credit
            // limit. For example, an opening balance of -300 with a limit of 1000 shows 700. The
            // field titles switch to the available-balance labels.
            if (accountToEdit.getInfoDisplayMode().intValue() == Account.CreditCardAccountBalanceDisplayModeEnum.CreditCardAccountBalanceDisplayModeAvailableBalance) {
                Double openingBalance = account.getOpeningBalance() + account.getCreditLimit();
                accountOpeningBalanceFieldTitle.setText(string.LBL_OPENING_AVAILABLE_BALANCE);
                accountOpeningBalanceTextField.setHint(string.LBL_OPENING_AVAILABLE_BALANCE);
                accountOpeningBalanceTextField.setTextWithoudListeners(NumberFormatHelper.formatTextFieldNumber(openingBalance, accountToEdit.getCurrencyName()));
                accountCurrentBalanceField.setTitleLabelText(getResources().getString(string.LBL_CURRENT_AVAILABLE_BALANCE));
                accountCurrentBalanceField.setTitleLabelPlaceholder(getResources().getString(string.LBL_CURRENT_AVAILABLE_BALANCE));
                accountCurrentBalanceField.setFromAmount(availableBallance);

            }
        } else if (accountClass.equals("InvestmentAccount")) {
            investmentCashAsOfDateField.setTransactionDate(accountToEdit.getCashAsOfDate());
        }
        // Applies the account's currency to the buttons and amount fields, then disables the
        // currency button when editPossible is false.
        setAccountCurrencyName(account.getCurrencyName());
        accountCurrencyButton.setEnabled(editPossible);

        // Passes update=false so that only the mode buttons are toggled. The balance text has
        // already been converted above and must not be shifted by the limit a second time.
        setAccountCreditInfoDisplayMode(accountToEdit.getInfoDisplayMode(), false);

        accountAutoclearTransactionsSwitch.setChecked(account.getClearTransactionOnCreation());
        accountCheckbookRegisterSwitch.setChecked(account.getEnableCheckbookRegister());
        includeInNetworthSwitch.setChecked(accountToEdit.getIncludeInNetworth());

        // Replaces the default budget list with the budgets that monitor this account now. The
        // budgets row is hidden when the user has no budgets at all.
        List<Budget> monitoredBudegts = ObdeTraManager.sharedManager().budgetsForAccount(accountToEdit);
        accountBudgetsArray.clear();
        accountBudgetsArray.addAll(monitoredBudegts);
        if (ObdeTraManager.sharedManager().getUser().getBudgetsCount() <= 0) {
            accountBudgetsFrameView.setVisibility(View.GONE);
        } else {
            accountBudgetsFrameView.setVisibility(View.VISIBLE);
        }

        updateBudgetsButtonTitle();

        setSelectedAccountGroupId(account.getGroupId());
        setSelectedIconFileName(accountToEdit.getIconFileName());

        // For loans, rebuilds paymentPlanOptions from the stored plan so that the payment plan
        // screen and editLoanAccount get the same keys a new loan would have. The principal is
        // taken from the account's credit limit.
        if(accountToEdit.getAccountType().equals("LoanAccount")) {
            PaymentPlan paymentPlan = accountToEdit.getPaymentPlan();
            Payee payee = paymentPlan.getPayee();

            if(payee != null && payee.getName().length() > 0)
                paymentPlanOptions.put("PayeeName", payee.getName());

            paymentPlanOptions.put("CategoryForInterest", paymentPlan.getCategoryInterest());
            paymentPlanOptions.put("CategoryForPrincipal", paymentPlan.getCategoryPrincipal());
            paymentPlanOptions.put("AccountName", accountToEdit.getName());
            paymentPlanOptions.put("APR", paymentPlan.getApr() != null ? paymentPlan.getApr() : 0.0d);
            paymentPlanOptions.put("FirstDueDate", paymentPlan.getFirstDueDate());
            paymentPlanOptions.put("StartDate", paymentPlan.getStartDate());
            paymentPlanOptions.put("PlanType", paymentPlan.getPlanType());
            paymentPlanOptions.put("PrincipalAmount", accountToEdit.getCreditLimit());
            paymentPlanOptions.put("PrincipalCurrency", accountToEdit.getCurrencyName());
            paymentPlanOptions.put("NumberOfMonths", paymentPlan.getDurationMonths());


            Account accountPayments = paymentPlan.getAccountPayments();
            if(accountPayments != null)
                paymentPlanOptions.put("AccountForPayment", accountPayments);

            ArrayList<PaymentPlanItem> paymentPlanItems = paymentPlan.getPaymentPlanItems();
            // The plan items are sorted by date in place before they are stored under
            // "PaymentPlan".
            Collections.sort(paymentPlanItems, PaymentPlanItem.comparatorByDate);
            paymentPlanOptions.put("PaymentPlan", paymentPlanItems);

            String apr = NumberFormatHelper.stringFromCurrencyNumber(paymentPlan.getApr());
            accountAPRTextField.setText(apr);

            String principalAmount = NumberFormatHelper.formatTextFieldNumber(accountToEdit.getCreditLimit(), accountToEdit.getCurrencyName());
            accountOpeningBalanceTextField.setText(principalAmount);

            accountLoanStartDate.setTransactionDate(paymentPlan.getStartDate());
            accountLoanFirstDueDate.setTransactionDate(paymentPlan.getFirstDueDate());

            // Sets the duration label and value from the plan's month count, so validation sees a
            // non-zero duration; then refreshes the remaining-amount field.
            setSelectedDuration(paymentPlan.getDurationMonths());
            recalculateRemainingAmountLoanAccount();
        }

        //lets make some stuff dynamic
        if(scrollViewSectionGeneral != null){
            LinearLayout mainContent = (LinearLayout) scrollViewSectionGeneral.getChildAt(0);

            Button btnConnectOnlineAccountField = mainContent.findViewById(R.id.btnConnectOnlineAccountField);
            // The button is looked up by id first, so a second pass reuses it instead of adding
            // another one.
            if(btnConnectOnlineAccountField == null) {
                btnConnectOnlineAccountField = new Button(this, null, R.style.formContainerViewEnd);
                btnConnectOnlineAccountField.setId(R.id.btnConnectOnlineAccountField);
                btnConnectOnlineAccountField.setTextColor(getResources().getColorStateList(R.color.white));
                btnConnectOnlineAccountField.setGravity(Gravity.CENTER);
                btnConnectOnlineAccountField.setBackgroundResource(R.drawable.bgd_selector_blue_capsule);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (int)getResources().getDimension(R.dimen.heightBigActionButton));

                lp.setMargins((int)GraphicsHelper.pxFromDp(this, 32), (int)GraphicsHelper.pxFromDp(this, 15), (int)GraphicsHelper.pxFromDp(this, 32), 15);

                mainContent.addView(btnConnectOnlineAccountField, lp);
            }

            // Accounts that are not online get a "connect" button. Online accounts get a
            // "disconnect" button, a status text and two auto-categorization switches.
            if(!accountToEdit.isOnlineAccount()) {
                btnConnectOnlineAccountField.setText(string.LBL_CONNECT_TO_ONLINE_BANKING);
                btnConnectOnlineAccountField.setOnClickListener( (view) -> CreateAccountWizardPageViewActivity.onConnectOnlineClick(CreateAccountWizardPageViewActivity.this, view));
            }else{
                btnConnectOnlineAccountField.setText(string.LBL_DISCONNECT_ONLINE_BANKING);
                btnConnectOnlineAccountField.setOnClickListener( (view) -> CreateAccountWizardPageViewActivity.onDisconnectOnlineClick(CreateAccountWizardPageViewActivity.this, view));

                String reportInfo = ObdeTraManager.sharedManager().reportInfoForOnlinBankAccount(accountToEdit.getOnlineBankAccount());

                EditText infoView = new EditText(this);
                infoView.setGravity(Gravity.CENTER);
                infoView.setText(reportInfo);
                infoView.setTextSize(11);
                infoView.setTextColor(getResources().getColor(R.color.grey85));
                infoView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                // TYPE_NULL with selectable text makes the status report read-only but still
                // copyable.
                infoView.setInputType(InputType.TYPE_NULL);
                infoView.setSingleLine(false);
                infoView.setTextIsSelectable(true);
                infoView.setLines(2);

                LinearLayout.LayoutParams info_container_lp = new LinearLayout.LayoutParams(
                         LinearLayout.LayoutParams.MATCH_PARENT,
                         LinearLayout.LayoutParams.WRAP_CONTENT);
                         info_container_lp.setMargins(0, (int)GraphicsHelper.pxFromDp(this, -1), 0, 0);
                mainContent.addView(infoView, info_container_lp);

                // The online-banking switches go into the inner layout of the pager's first child
                // view.
                LinearLayout advancedAccountFormPage1 = ((LinearLayout)((ScrollView) contentScrollViewAdvanced.getChildAt(0)).getChildAt(0));

                // The switches are inserted just after the separator view. If the separator is not
                // in that layout, they go after the second-to-last child: with 10 children,
                // indexInsert is 9 and the switches land at 10 and 11.
                int indexInsert = advancedAccountFormPage1.indexOfChild(findViewById(id.viewSeparator));
                if(indexInsert == -1)indexInsert = advancedAccountFormPage1.getChildCount() - 1;

                accountAutoCategorizeOBTransactionsField = new DialogSwitchFieldView(this);
                accountAutoCategorizeOBTransactionsField.getTitleLabel().setText(string.LBL_AUTO_CATEGORIZE_TRANSACTIONS);
                accountAutoCategorizeOBTransactionsField.setChecked(accountToEdit.getAutoCategorizeOBTransactions());
                accountAutoCategorizeOBTransactionsField.setDialogFieldListener(this);
                advancedAccountFormPage1.addView(accountAutoCategorizeOBTransactionsField, indexInsert + 1);

                accountAutoCreateNewOBCategoriesField = new DialogSwitchFieldView(this);
                accountAutoCreateNewOBCategoriesField.getTitleLabel().setText(string.LBL_AUTO_CREATE_NEW_CATEGORIES);
                accountAutoCreateNewOBCategoriesField.setChecked(accountToEdit.getAutoCreateNewOBCategories());
                advancedAccountFormPage1.addView(accountAutoCreateNewOBCategoriesField, indexInsert + 2);

                // Called once by hand so that the auto-create switch is hidden at the start when
                // auto-categorize is off.
                dialogFieldDidChanged(accountAutoCategorizeOBTransactionsField);
            }
        }
   }


    /*
     * View.OnClickListener
     */
    @Override
    public void onClick(View view) {
        // One click handler serves every tappable view the adapter wires to the activity,
        // dispatching by identity against the stored fields.
        if (view == accountCurrencyButton) {
            tapCurrency();
        }  else if (view == btnDisplayMode1) {
            setAccountCreditInfoDisplayMode(Account.CreditCardAccountBalanceDisplayModeEnum.CreditCardAccountBalanceDisplayModeBalance);
        }  else if (view == btnDisplayMode2) {
            setAccountCreditInfoDisplayMode(Account.CreditCardAccountBalanceDisplayModeEnum.CreditCardAccountBalanceDisplayModeAvailableBalance);
        } else if (view == accountBudgetButton) {
            tapBudgets();
        } else if (view == iconButton) {
            Intent intent = new Intent(this, CategoriesIconsSelectorActivity.class);
            intent.putExtra("lblTitle", getResources().getString(string.LBL_ACCOUNT_ICON));
            if(selectedIconFileName != null)
                intent.putExtra("EXTRA_SELECTED_ICON_FILE_NAME", selectedIconFileName);
            startActivityForResult(intent, CategoriesIconsSelectorActivity.ACTIVITY_RESULT_CATEGORIES_ICON_SELECTOR);
        } else if (view == removeIconButton) {
            setSelectedIconFileName(null);
        } else if (view == btnAccountGroup) {
            ArrayList<AccountGroup> accGroups = ObdeTraManager.sharedManager().getAccountGroups();
            // Slot 0 is the "None" entry with value -1. Group k in the list goes to slot k+1, so
            // three groups give arrays of length 4.
            String[] items = new String[accGroups.size() + 1]; // 1 for none element
            long[] values = new long[accGroups.size() + 1]; // 1 for none element

            items[0] = getResources().getString(R.string.BTN_NONE);
            values[0] = -1;
            for (int i = 1; i <= accGroups.size(); i++) {
                items[i] = accGroups.get(i - 1).getName();
                values[i] = accGroups.get(i - 1).getId();

                if (values[i] == selectedAccountGroupId)
                    selectedAccountGroupId = values[i];
            }

            // The group picker gets the current id as "selectedValue"; its answer comes back under
            // the ALTERNATIVE request code and is applied through setSelectedAccountGroupId.
            Intent intent = new Intent(this, ButtonsGroupControllerActivity.class);
            intent.putExtra("titles", items);
            intent.putExtra("values", values);
            intent.putExtra("selectedValue", selectedAccountGroupId);
            intent.putExtra("lblTitle", getResources().getString(string.LBL_PUT_IN_GROUP));
            startActivityForResult(intent, ButtonsGroupControllerActivity.ACTIVITY_RESULT_BUTTONS_GROUP_ALTERNATIVE);
        }
        else if(view == accountLoanDurationBtn){
            tapAccountLoanDurationButton();
        }
        else if (view == doneButton) {
            tapDone();
        }
    }

    /**
     * Hides any keyboard, then opens a list of loan durations counted in months. The current
     * choice is sent so it can be preselected, and the answer returns under the ALTERNATIVE_2
     * request code.
     */
    private void tapAccountLoanDurationButton() {
        tapDoneKeyboard();

        String[] dateTitles=new String[480];
        int[] dateValues=new int[480];

        // Slot k holds k+2 months, so slot 0 is "2 months" and slot 478 is "480 months"; the value
        // array holds the bare month count.
        for (int index = 2; index <= 480; ++index) {
            dateTitles[index - 2] = String.format("%d %s", index, getResources().getString(R.string.LBL_MONTHS).toLowerCase(Locale.getDefault()));
            dateValues[index - 2] = index;
        }

        Intent intent=new Intent(this, ButtonsGroupControllerActivity.class);
        intent.putExtra("titles", dateTitles);
        intent.putExtra("values", dateValues);
        intent.putExtra("selectedValue", accountLoanDurationSelectedValue);
        intent.putExtra("lblTitle", getResources().getString(string.LBL_DURATION));

        startActivityForResult(intent, ButtonsGroupControllerActivity.ACTIVITY_RESULT_BUTTONS_GROUP_ALTERNATIVE_2);
    }

    /**
     * Opens the online bank provider picker for the edited account. The result, under request code
     * 668, is passed straight back to this activity's caller.
     */
    private void tapConnectOnlineAccount() {
        Intent intent = new Intent(this, SelectOnlineBankDataProviderVC.class);
        intent.putExtra("EXTRA_ACTION_TYPE", 2);
        intent.putExtra("EXTRA_ACCOUNT_TO_CONNECT", accountToEdit);

        startActivityForResult(intent, 668);
    }

    /**
     * Stores the month count and shows it as, for example, "12 months", with the months label
     * lowercased for the default locale.
     */
    private void setSelectedDuration(int duration) {
        accountLoanDurationSelectedValue = duration;
        accountLoanDurationBtn.setText(String.format("%d %s", duration, getResources().getString(R.string.LBL_MONTHS).toLowerCase(Locale.getDefault())));
    }

    /**
     * Ignores null and an unchanged id. -1 shows "None". Any other id shows the matching group's
     * name.
     */
    private void setSelectedAccountGroupId(Long groupId) {
        // null is passed
        if (groupId == null)
            return;

        // no change in value
        if (selectedAccountGroupId == groupId)
            return;

        selectedAccountGroupId = groupId;

        // none is selected
        if (groupId == -1) {
            btnAccountGroup.setText(R.string.BTN_NONE);
            return;
        }

        // If no group has the id, the stored id still changes but the button keeps its previous
        // label.
        List<AccountGroup> accGroups = ObdeTraManager.sharedManager().getAccountGroups();
        for (AccountGroup group : accGroups) {
            if (group.getId().longValue() == groupId.longValue()) {
                btnAccountGroup.setText(group.getName());
                return;
            }
        }
    }

    /**
     * Null or empty clears the image, hides the remove button and shows "None". Otherwise the
     * ".png" suffix is stripped, so "bank.png" is stored as "bank", and used as the key into the
     * categories resource map.
     */
    private void setSelectedIconFileName(String iconFileName) {
        selectedIconFileName = iconFileName;

        if (selectedIconFileName == null || selectedIconFileName.equals("")) {
            removeIconButton.setVisibility(View.INVISIBLE);
            imgAccountIcon.setImageResource(0);
            iconButton.setText(R.string.BTN_NONE);
        } else {
            selectedIconFileName = selectedIconFileName.replace(".png", "");
            imgAccountIcon.setImageResource(AppDelegate.categoriesMapResources.get(selectedIconFileName));
            iconButton.setText("");
            removeIconButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The one-argument form is used for user taps and recalculates the balance text;
     * setAccountToEdit uses update=false to toggle only the buttons.
     */
    private void setAccountCreditInfoDisplayMode(int mode) {
        setAccountCreditInfoDisplayMode(mode, true);
    }

    private void setAccountCreditInfoDisplayMode(int mode, boolean update) {

        // Returns at once when the mode is unchanged. It also returns when no display-mode buttons
        // exist, which is every class but credit cards, so the mode stays -1 for them.
        if (creditInfoDisplayMode == mode) {
            return;
        }

        if (btnDisplayMode1 == null) {
            return;
        }

        creditInfoDisplayMode = mode;

        btnDisplayMode1.setSelected(false);
        btnDisplayMode2.setSelected(false);

        if (creditInfoDisplayMode == Account.CreditCardAccountBalanceDisplayModeEnum.CreditCardAccountBalanceDisplayModeBalance) {
            btnDisplayMode1.setSelected(true);
        } else {
            btnDisplayMode2.setSelected(true);
        }

        if (!update) {
            return;
        }

        // Moving to available balance adds the limit to the typed opening balance: -500 with a
        // limit of 2000 becomes 1500. Text is written without firing listeners, so the limit
        // watcher does not react.
        if (creditInfoDisplayMode == Account.CreditCardAccountBalanceDisplayModeEnum.CreditCardAccountBalanceDisplayModeAvailableBalance) {
            Double bal = NumberHelper.parseDouble(accountOpeningBalanceTextField.getText().toString());
            if (bal == null)
                bal = 0d;
            Double limit = NumberHelper.parseDouble(accountCreditLimitTextField.getText().toString());
            if (limit == null)
                limit = 0d;

            bal += limit;
            accountOpeningBalanceTextField.setTextWithoudListeners(NumberFormatHelper.formatTextFieldNumber(bal, accountCurrencyButton.getText().toString()));
            accountOpeningBalanceTextField.setHint(string.LBL_OPENING_AVAILABLE_BALANCE);
            accountOpeningBalanceFieldTitle.setText(string.LBL_OPENING_AVAILABLE_BALANCE);
            if (accountCurrentBalanceField != null) {
                accountCurrentBalanceField.setTitleLabelText(getResources().getString(string.LBL_CURRENT_AVAILABLE_BALANCE));
            }

        } else {
            Double bal = NumberHelper.parseDouble(accountOpeningBalanceTextField.getText().toString());
            if (bal == null)
                bal = 0d;
            Double limit = NumberHelper.parseDouble(accountCreditLimitTextField.getText().toString());
            if (limit == null)
                limit = 0d;

            // Moving back to balance subtracts the limit, so 1500 with a limit of 2000 returns to
            // -500.
            bal -= limit;

            accountOpeningBalanceTextField.setTextWithoudListeners(NumberFormatHelper.formatTextFieldNumber(bal, accountCurrencyButton.getText().toString()));
            accountOpeningBalanceTextField.setHint(string.LBL_OPENING_BALANCE);
            accountOpeningBalanceFieldTitle.setText(string.LBL_OPENING_BALANCE);
            if (accountCurrentBalanceField != null)
                accountCurrentBalanceField.setTitleLabelText(getResources().getString(R.string.LBL_CASH_ACCOUNT_TEXT4));
            recalculateCurrentBalanceTextField();
        }
    }

    private void recalculateCurrentBalanceTextField() {

    }

    /**
     * Stores the currency name, then pushes it to every field that formats amounts. The button
     * shows the currency's code when one is known, and the raw name otherwise.
     */
    private void setAccountCurrencyName(String accountCurrencyName) {
        this.accountCurrencyName = accountCurrencyName;

        Currency curCurrency = CurrenciesHelper.getCurrencyForCurrencyCode(accountCurrencyName);
        String curCurrencyCode = accountCurrencyName;
        if (curCurrency != null && curCurrency.code != null && curCurrency.code.length() > 0) {
            curCurrencyCode = curCurrency.code;
        }

        accountCurrencyButton.setText(curCurrencyCode);

        if (accountClass.equals("CreditCardAccount")) {
            if (accountBalanceAlertCurrencyButton != null) {
                accountBalanceAlertCurrencyButton.setText(curCurrencyCode);
            }
        }

        // Credit cards also format the limit field in the account currency; every other class only
        // has the opening balance field.
        if (accountClass.equals("CreditCardAccount")) {
            accountCreditLimitTextField.setCurrency(this.accountCurrencyName);
            accountOpeningBalanceTextField.setCurrency(this.accountCurrencyName);
        } else {
            accountOpeningBalanceTextField.setCurrency(accountCurrencyName);
        }

        if (accountCurrentBalanceField != null) {
            accountCurrentBalanceField.setFromCurrency(this.accountCurrencyName);
        }
    }

    /**
     * Hides the keyboards, then opens the currency list with the current button text preselected
     * and a manage-currencies button shown. Forex accounts may also pick crypto currencies.
     */
    private void tapCurrency() {
        tapDoneKeyboard();

        Bundle intentBundle = new Bundle();
        intentBundle.putBoolean("showManageCurrenciesButton", true);
        intentBundle.putString("currentCurrency", accountCurrencyButton.getText().toString());

        if(accountClass.equals("ForexAccount"))
            intentBundle.putBoolean("with_crypto", true);

        intentBundle.putString("lblTitle", getString(string.SETTINGS_TITLE_CURRENCIES));

        Intent intent = new Intent(this, CurrencySelectTableViewController.class);
        intent.putExtras(intentBundle);

        startActivityForResult(intent, ACTIVITY_RESULT_SELECT_CURRENCY);
    }

    /**
     * Guarded by isPerformingTask so that a double tap cannot open two sheets. The flag is cleared
     * on cancel, on dismiss and after an option is chosen.
     */
    private void tapDisconnectOnlineAccount() {
        if(isPerformingTask)
            return;

        isPerformingTask = true;
        ActionSheetLikeViewButtons sheetLikeViewButtons = new ActionSheetLikeViewButtons(this);
        sheetLikeViewButtons.setButtonTitles(new int[] {string.LBL_DISCONNECT_AND_DELETE_ONLINE_TRANSACTIONS, string.LBL_DISCONNECT});
        sheetLikeViewButtons.setCancelButtonTitle(string.BTN_CANCEL);
        sheetLikeViewButtons.setOnActionSheetListener(new ActionSheetLikeViewButtons.OnActionSheetListener() {
            @Override
            public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int index) {
                // Index 1 is the plain disconnect; every other index, which here is 0, also
                // deletes the online transactions. Both paths then return the account to the
                // caller and finish.
                boolean deleteTransactions = (index != 1);
                ObdeTraManager.sharedManager().disconnectAccountFromOnlineBaniking(accountToEdit, deleteTransactions);
                isPerformingTask = false;
                dialog.dismiss();
                Intent intent = new Intent();
                intent.putExtra(EXTRA_ONLINE_ACCOUNT_DISCONNECTED, accountToEdit);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
                isPerformingTask = false;
                dialog.dismiss();
            }
        });
        sheetLikeViewButtons.setTag("CUSTOM");

        // The action sheet is the dialog's content view, so dismissing it from the sheet callbacks
        // needs this dialog reference.
        dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this).setMessage(string.ALERT_DISCONNECT_ONLINE_ACCOUNT).setView(sheetLikeViewButtons).show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isPerformingTask = false;
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends a copy of the current budget list, so the picker's checks start from it without
     * sharing the list object; multiselect is allowed.
     */
    private void tapBudgets() {
        Intent intent = new Intent(this, BudgetsListTableViewSelectorActivity.class);
        intent.putExtra("checkBudgets", new ArrayList<>(accountBudgetsArray));
        intent.putExtra("EXTRA_LBL_TITLE", getResources().getString(string.LBL_MONITORED_BY_BUDGETS));
        intent.putExtra("budgetsMultiselectAllowed", true);
        startActivityForResult(intent, BudgetsListTableViewSelectorActivity.ACTIVITY_RESULT_PICK_BUDGETS);
    }

    /**
     * The button title is derived from the budget list; call this after every change to
     * accountBudgetsArray.
     */
    private void updateBudgetsButtonTitle() {
        String btnTitle = StringsHelper.buttonExTitleFromBudgetsArray(accountBudgetsArray);
        accountBudgetButton.setText(btnTitle);
    }

    /**
     * Each branch handles one picker's result by request code. Unknown codes go to the base class,
     * and the credit card creation code is accepted and ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == ACTIVITY_RESULT_SELECT_CURRENCY) {
            if (resultCode == RESULT_OK) {
                // This applies the new currency as setAccountCurrencyName does, except that the
                // credit card alert currency button is not touched. It also adjusts the right
                // padding of the opening balance field.
                accountCurrencyName = data.getStringExtra("currencyNameSelected");

                Currency curCurrency = CurrenciesHelper.getCurrencyForCurrencyCode(accountCurrencyName);
                String curCurrencyCode = accountCurrencyName;
                if (curCurrency != null && curCurrency.code != null && curCurrency.code.length() > 0) {
                    curCurrencyCode = curCurrency.code;
                }
                accountCurrencyButton.setText(curCurrencyCode);

                String currency = data.getStringExtra("currencyNameSelected");

                accountOpeningBalanceTextField.setCurrency(currency);
                if (accountCreditLimitTextField != null) {
                    accountCreditLimitTextField.setCurrency(accountCurrencyName);
                }

                if (accountCurrentBalanceField != null) {
                    accountCurrentBalanceField.setFromCurrency(accountCurrencyName);
                }

                // Crypto currencies get only 5 dp of right padding in the opening balance field;
                // other currencies use the form's standard button padding.
                if(CurrenciesHelper.isCryptoCurrency(accountCurrencyName)){
                    accountOpeningBalanceTextField.setPadding(0, 0, (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics())), 0);
                }else{
                    accountOpeningBalanceTextField.setPadding(0, 0, (int)getResources().getDimension(R.dimen.formControlButton_paddingRight), 0);
                }
            }
        } else if (requestCode == BudgetsListTableViewSelectorActivity.ACTIVITY_RESULT_PICK_BUDGETS) {
            if (resultCode == RESULT_OK) {
                ArrayList<Budget> resultBudgetsArray;
                resultBudgetsArray =  new ArrayList<>();
                // The picker's list replaces the current budgets entirely, then the button title
                // is refreshed.
                ArrayList<Budget> temp = (ArrayList<Budget>) data.getSerializableExtra("checkBudgets");

                resultBudgetsArray.addAll(temp);
                accountBudgetsArray.clear();
                accountBudgetsArray.addAll(resultBudgetsArray);
                updateBudgetsButtonTitle();
            }
        } else if (requestCode == CategoriesIconsSelectorActivity.ACTIVITY_RESULT_CATEGORIES_ICON_SELECTOR) {
            if (resultCode == RESULT_OK) {
                setSelectedIconFileName(data.getStringExtra("EXTRA_SELECTED_ICON_FILE_NAME"));
            }
        } else if (requestCode == 668) {
            // Any data from the online bank flow, whatever its result code, is forwarded as this
            // activity's result. super.onBackPressed then closes without this class's back
            // handling.
            if (data != null) {
                setResult(resultCode, data);
                super.onBackPressed();
            }
        } else if (requestCode == InitialInvestmentTradesListActivity.ACTIVITY_RESULT_INVESTMENT_TRADES_LIST) {
            if (resultCode == RESULT_OK) {
                // After the initial trades screen returns, the investment or forex account is
                // created with those trades and the activity closes with it.
                if (data.hasExtra("EXTRA_INITIAL_TRADES_TRANSACTIONS")) {

                    ArrayList<InvestmentTransactionDTO> trades = null;
                    trades = (ArrayList<InvestmentTransactionDTO>) data.getSerializableExtra("EXTRA_INITIAL_TRADES_TRANSACTIONS");
                    Account account = createAccount(false, trades);
                    accountDidCreated(account);

                }
            }
        } else if (requestCode == PaymentPlanFieldsViewActivity.ACTIVITY_RESULT_PAYMENT_PLAN) {
            if (resultCode == RESULT_OK) {
                // The payment plan screen hands back the whole options map, which replaces the
                // local one.
                if (data.hasExtra("EXTRA_PAYMENT_PLAN_OPTIONS"))
                    paymentPlanOptions = (HashMap<String, Object>) data.getSerializableExtra("EXTRA_PAYMENT_PLAN_OPTIONS");
            }
        }
        else if(requestCode == ButtonsGroupControllerActivity.ACTIVITY_RESULT_BUTTONS_GROUP_ALTERNATIVE_2){
            if (resultCode == RESULT_OK) {
                // Both selector results need "selectedValue" and "indexPath". Duration is read as
                // an int and the group id as a long, matching the array types sent.
                if(data.hasExtra("selectedValue") && data.hasExtra("indexPath")){
                    int value = data.getIntExtra("selectedValue",-1);
                    setSelectedDuration(value);
                }
            }
        }
        else if (requestCode == ButtonsGroupControllerActivity.ACTIVITY_RESULT_BUTTONS_GROUP_ALTERNATIVE) {
            if (resultCode == RESULT_OK) {
                if(data.hasExtra("selectedValue") && data.hasExtra("indexPath")){
                    long value = data.getLongExtra("selectedValue",-1);
                    setSelectedAccountGroupId(value);
                }
            }
        }
        else if (requestCode == CreateCreditCardActivity.ACTIVITY_RESULT_CREATE_CREDIT_CARD) {
            // Empty
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back is ignored while the password screen shows. Otherwise it hides an open, settled custom
     * keyboard, or steps back one page, and only on page 0 cancels the activity.
     */
    @Override
    public void onBackPressed() {
        if (passwordScreenVisible) {
            return;
        }

        if (mCustomKeyboard.isCustomKeyboardVisible() && !mCustomKeyboard.isAnimating()) {
            mCustomKeyboard.hideCustomKeyboard();
        } else {
            if(contentScrollViewAdvanced.getCurrentItem() != 0)
                contentScrollViewAdvanced.setCurrentItem(contentScrollViewAdvanced.getCurrentItem() - 1, true);
            else {
                setResult(RESULT_CANCELED);
                // Cards added in the credit card list but not yet tied to an account are deleted
                // on cancel.
                deleteTempCreditCards();
                finish();
           }
        }
    }

    /**
     * Deletes each listed credit card whose account id is null, meaning no saved account owns it
     * yet.
     */
    private void deleteTempCreditCards() {
        if (creditCardTableViewController != null) {
            if (creditCardTableViewController != null) {
                for (CreditCard creditCard : creditCardTableViewController.creditCardsArray()) {
                    if (creditCard.getAccountId() == null) {
                        ObdeTraManager.sharedManager().deleteCreditCard(creditCard);
                    }
                }
            }
        }
    }

    /**
     * Saves in this order: validate the general fields; in edit mode, confirm removal of budgets
     * that only this account feeds; validate loan fields; then edit or create. Paths that open a
     * dialog or a child screen return, and resume from its result.
     */
    private void tapDone() {

        tapDoneKeyboard();

        // On failure the form jumps to page 0, highlights every bad field and posts focus to the
        // first EditText among them. The posting lets the page switch finish first.
        List<View> fieldsToHighlight = validateAccountInfo();
        if (fieldsToHighlight.size() > 0) {
            contentScrollViewAdvanced.setCurrentItem(0, false);
            DataValidatorHelper.highlightInvalidDataViewArray(fieldsToHighlight);

            for (View v : fieldsToHighlight) {
                if (v instanceof EditText) {
                    EditText e = (EditText) v;
                    e.post(() -> focusInvalidField(CreateAccountWizardPageViewActivity.this, e));
                    break;
                }
            }
            return;
        }

        // Flags removed budgets that monitored only this account. Unless the user has already
        // confirmed, an alert is shown; its positive button sets deleteEmptyBudgetsConfirmed and
        // calls tapDone again.
        if(isEditMode){
            List<Object> budgetsRemoved =  null;
            if(accountToEdit != null)
                budgetsRemoved =  removedBudgetsMonitoredOnlyAccountToEdit(accountBudgetsArray);

           if(budgetsRemoved != null && budgetsRemoved.size() > 0 && !deleteEmptyBudgetsConfirmed){
                String message = null;
                if(budgetsRemoved.size() == 1)
                    message = getResources().getString(string.WRN_DELETE_ACCOUNT_WITH_ONLY_BUDGET);
                else if(budgetsRemoved.size() > 1)
                    message = getResources().getString(string.WRN_DELETE_ACCOUNT_WITH_ONLY_BUDGETS);

                editDeleteEmptyBudgetsAlertView = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this).setMessage(message).setNegativeButton(string.BTN_CANCEL, dialogListener).setPositiveButton(string.BTN_DELETE_BUDGETS, dialogListener).show();
                return;
            }
        }

        if (isEditMode) {
            //lets filter out invalid annd incomplete form

            Account account = null;

            // Loan edits also need a complete payment plan. A loan with transaction history is
            // saved directly. A loan without history first asks whether to register past
            // transactions, and DialogListener finishes the edit.
            if ("LoanAccount".equals(accountToEdit.getAccountType())) {

               List<View> loanFieldsToHighlight = validateLoanAccountInfo();

                if (loanFieldsToHighlight.size() > 0) {
                    contentScrollViewAdvanced.setCurrentItem(1, false);
                    new Handler().post(() -> highlightInvalidFields(loanFieldsToHighlight));
                    return;
                }

                if(accountToEdit.transactionsHistoryCount() > 0) {
                  account = editAccount(accountToEdit);
                  accountDidEdited(account);
                    return;
                }else{
                    com.obdetra.androidphone.CustomObjects.AlertDialog.Builder builder = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this);
                    builder.setMessage(string.ALERT_AUTOCREATE_PAST_TRANSACTIONS).setNegativeButton(string.BTN_DONT_REGISTER, dialogListener).setPositiveButton(string.BTN_REGISTER, dialogListener).show();
                    return;
                }
            }

            // Every other account class is saved directly with editAccount.
            account = editAccount(accountToEdit);
            accountDidEdited(account);
            return;
        }


        // New investment and forex accounts are not created here; the trades screen is opened with
        // object type 0 for investment and 1 for forex, and the account is created in
        // onActivityResult.
        if(accountClass.equals("InvestmentAccount") || accountClass.equals("ForexAccount") ){
            Intent intent = new Intent(this, InitialInvestmentTradesListActivity.class);
            intent.putExtra("EXTRA_CURRENCY_NAME", accountCurrencyName);
            intent.putExtra(EXTRA_ACCOUNT_CLASS, accountClass);

            if(accountClass.equals("InvestmentAccount") )
                intent.putExtra("EXTRA_INVESTMENT_OBJECT_TYPE", 0);
            else if(accountClass.equals("ForexAccount"))
                intent.putExtra("EXTRA_INVESTMENT_OBJECT_TYPE", 1);

            startActivityForResult(intent, InitialInvestmentTradesListActivity.ACTIVITY_RESULT_INVESTMENT_TRADES_LIST);
        }else if (accountClass.equals("LoanAccount")) {

            List<View> loanFieldsToHighlight = validateLoanAccountInfo();

            if (loanFieldsToHighlight.size() > 0) {
                contentScrollViewAdvanced.setCurrentItem(1, false);
                // The highlight runs 350 ms after the switch to page 1.
                new Handler().postDelayed(() -> DataValidatorHelper.highlightInvalidDataViewArray(loanFieldsToHighlight), 350);
                return;
            }

            // A loan without an interest category falls back to the expense "Others" category. If
            // that category is missing, it is created under no parent before being stored.
            Category categoryForInterest = paymentPlanOptions.containsKey("CategoryForInterest") ? (Category) paymentPlanOptions.get("CategoryForInterest") : null;
            if(categoryForInterest == null){
                categoryForInterest = ObdeTraManager.sharedManager().getExpenseOthersCategory();
                if(categoryForInterest == null)
                    categoryForInterest = ObdeTraManager.sharedManager().createOthersCategoryInCategory(null);

                paymentPlanOptions.put("CategoryForInterest", categoryForInterest);
             }

            com.obdetra.androidphone.CustomObjects.AlertDialog.Builder builder = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this);
            // The new loan is created from DialogListener: "Register" passes true and "Don't
            // register" passes false.
            builder.setMessage(string.ALERT_AUTOCREATE_PAST_TRANSACTIONS).setNegativeButton(string.BTN_DONT_REGISTER, dialogListener).setPositiveButton(string.BTN_REGISTER, dialogListener).show();
        }
        else {
            // Checking, saving, cash, credit card and any other class are created at once, with no
            // past-payment flag and no trades.
            accountDidCreated(createAccount(false, null));
        }
    }

    /**
     * Returns the budgets that are in the account's old list but not in newBudgets, narrowed to
     * the budgets that monitor only this account. If the helpers behave as their names say, old
     * {A,B,C}, new {A} and only-this {B} give {B}.
     */
    private List<Object> removedBudgetsMonitoredOnlyAccountToEdit(List<Budget> newBudgets){
        List<Object> newBudgetsObjs = new ArrayList<>();
        for(Budget b : newBudgets) {
            newBudgetsObjs.add(b);
        }

        List<Object> oldBudgetsObjs = new ArrayList<>();
        for(Budget b : accountToEdit.budgetsArray()) {
            oldBudgetsObjs.add(b);
        }

        List<Object> removedBudgwts = ArrayHelper.objectsRemovedFromArray(oldBudgetsObjs, newBudgetsObjs);
        List<Budget> budgetsMonitoredOnlyEdittedAcc = ObdeTraManager.sharedManager().budgetsMonitoredOnlyAccount(accountToEdit);
        List<Object> budgedtsMonitoredOnlyAccObjs = new ArrayList<>();

        for(Budget b:budgetsMonitoredOnlyEdittedAcc){
            budgedtsMonitoredOnlyAccObjs.add(b);
        }

        removedBudgwts = ArrayHelper.andArray(removedBudgwts, budgedtsMonitoredOnlyAccObjs);

        return removedBudgwts;
    }

    /**
     * Hides the system keyboard for the focused view and the custom keyboard. For credit cards it
     * also re-applies the account currency to the amount fields.
     */
    private void tapDoneKeyboard(){
        // Hide the soft keyboard of the focused view, if any
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if(view != null && imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        if(accountClass != null && accountClass.equals("CreditCardAccount")) {
            accountCreditLimitTextField.setCurrency(accountCurrencyName);
            if(accountOpeningBalanceTextField.getCurrency() != accountCurrencyName) {
                accountOpeningBalanceTextField.setCurrency(accountCurrencyName);
            }
        }

        if (mCustomKeyboard != null) {
            mCustomKeyboard.hideCustomKeyboard();
        }
    }


    /**
     * Collects the invalid views instead of stopping at the first, so all of them can be
     * highlighted at once. If any are invalid, it also moves to page 0 and dot 0.
     */
    private List<View> validateAccountInfo() {

        List<View> invalidViews = new ArrayList<View>();

        // The trimmed name is written back into the field, so the form shows exactly what is
        // checked and saved.
        accountNameTextField.setText(accountNameTextField.getText().toString().trim());
        if (!DataValidatorHelper.isNotEmpty(accountNameTextField.getText().toString())) {
            invalidViews.add(accountNameTextField);
        } else {
            // A non-empty name must not clash with another account's name. Edit mode passes the
            // edited account to the check. Each clash also shows an alert.
            if (isEditMode) {
                if (!DataValidatorHelper.validateAccountEditName(accountNameTextField.getText().toString(), accountToEdit)) {
                    invalidViews.add(accountNameTextField);
                    com.obdetra.androidphone.CustomObjects.AlertDialog.Builder builder = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this);
                    builder.setMessage(string.ALERT_ACCOUNT_WITH_SAME_NAME_EXIST).setPositiveButton(string.BTN_OK, null).show();
                }
            } else if (isEditMode == false) {
                if (!DataValidatorHelper.validateAccountName(accountNameTextField.getText().toString())) {
                    invalidViews.add(accountNameTextField);
                    com.obdetra.androidphone.CustomObjects.AlertDialog.Builder builder = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this);
                    builder.setMessage(string.ALERT_ACCOUNT_WITH_SAME_NAME_EXIST).setPositiveButton(string.BTN_OK, null).show();
                }
            }
        }

        // A hidden opening balance, as on forex accounts, is not checked.
        if (accountOpeningBalanceTextField != null && accountOpeningBalanceTextField.getVisibility() == View.VISIBLE) {
            if (!DataValidatorHelper.isNumber(accountOpeningBalanceTextField.getText().toString())) {
                invalidViews.add(accountOpeningBalanceTextField);
            }
        }

        if (accountCreditLimitTextField != null && accountClass.equals("CreditCardAccount")) {
            if (!DataValidatorHelper.isNumber(accountCreditLimitTextField.getText().toString())) {
                invalidViews.add(accountCreditLimitTextField);
            }
        }

        // A loan needs an APR above 0, a chosen duration, and a principal above 0 after number
        // formatting is stripped. An empty APR parses to null and is flagged.
        if(accountClass.equals("LoanAccount")){
            Double value = NumberHelper.parseDouble(accountAPRTextField.getText().toString());
            if(value == null || value <= 0)
                invalidViews.add(accountAPRTextField);

             if(accountLoanDurationSelectedValue == 0)
                invalidViews.add(accountLoanDurationBtn);

            value = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(accountOpeningBalanceTextField.getText().toString()));
            if(value == null || value <= 0)
                invalidViews.add(accountOpeningBalanceTextField);
        }


            if (invalidViews.size() > 0) {
                contentScrollViewAdvanced.setCurrentItem(0, true);
                setSelectedDotIndex(0);
            }

        return invalidViews;
    }

    /**
     * Flags the payment plan row when the plan items, either category or the paying account are
     * missing, or when both categories share a GID.
     */
    private List<View> validateLoanAccountInfo() {

        List<View> invalidViews = new ArrayList<View>();

        if (!(paymentPlanOptions.containsKey("PaymentPlan") && paymentPlanOptions.get("PaymentPlan") != null)) {
            invalidViews.add(accountPushDetails);
        }
        else{
            if(paymentPlanOptions.containsKey("CategoryForPrincipal") && paymentPlanOptions.get("CategoryForPrincipal") != null) {
                if(paymentPlanOptions.containsKey("CategoryForInterest") && paymentPlanOptions.get("CategoryForInterest") != null) {

                    Category principalCategory = (Category) paymentPlanOptions.get("CategoryForPrincipal");
                    Category interestCategory = (Category) paymentPlanOptions.get("CategoryForInterest");
                    if (principalCategory.getGID().equals(interestCategory.getGID()))
                        invalidViews.add(accountPushDetails);
                    else {

                        if (!paymentPlanOptions.containsKey("AccountForPayment") || paymentPlanOptions.get("AccountForPayment") == null)
                            invalidViews.add(accountPushDetails);
                    }
                }
                else
                    invalidViews.add(accountPushDetails);
            }
            else
                invalidViews.add(accountPushDetails);
        }

        return invalidViews;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Changing pages hides both keyboards and moves the page dot.
     */
    @Override
    public void onPageSelected(int position) {
        tapDoneKeyboard();
        setSelectedDotIndex(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean isAdBannedShouldBeVisible() {
        return false;
    }

    /**
     * Throws a RuntimeException on every call; this screen starts children with
     * startActivityForResult.
     */
    @Override
    public void startFragmentForResult(Intent intent, int requestCode) {
        throw new RuntimeException("Not Implemented, Change this class from Activity to Fragment then call StartFragmentForResult.");
    }

    /**
     * The name field gets the system keyboard and the opening balance field gets the custom
     * numeric keyboard; other fields get no focus.
     */
    public static void focusInvalidField(CreateAccountWizardPageViewActivity outerInstance, EditText field) {

        if (field == outerInstance.accountNameTextField) {
            field.requestFocus();
            InputMethodManager imm = (InputMethodManager) outerInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(field, 0);
        } else if (field == outerInstance.accountOpeningBalanceTextField) {
            outerInstance.mCustomKeyboard.showCustomKeyboard(field);
        }
    }

    static void highlightInvalidFields(List<View> invalidForminputViews) {
        DataValidatorHelper.highlightInvalidDataViewArray(invalidForminputViews);
    }

    /**
     * Reads every form value and calls the shared manager's creator for the class. Investment and
     * forex get the trades. Loans get the plan options and the isCreditCardPaid flag from the
     * registration dialog. Every other class goes to createAccountOfClass.
     */
    private Account createAccount(boolean isCreditCardPaid, ArrayList<InvestmentTransactionDTO> investmentTransactions) {
        // Line breaks in the name are replaced by spaces.
        String uiAccountName = accountNameTextField.getText().toString().trim().replace("\n", " ").replace("\r", " ");

        String uiAccountDescription = accountDescTextField.getText().toString();
        String uiCurrencyName = accountCurrencyName;
        Double uiAccountOpeningBalance =  0d;
        // The opening balance stays 0 unless its field is visible.
        if(accountOpeningBalanceTextField != null && accountOpeningBalanceTextField.getVisibility() == View.VISIBLE){
            uiAccountOpeningBalance = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(accountOpeningBalanceTextField.getText().toString()));
        }
        // Without a credit limit field the limit is 0. investmentAccountOpeningDate is parsed from
        // the opening balance text whatever the field's visibility.
        Double uiAccountCreditLimit = accountCreditLimitTextField != null ? NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(accountCreditLimitTextField.getText().toString())) : (double) 0;
        Double investmentAccountOpeningDate = accountOpeningBalanceTextField != null ? NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(accountOpeningBalanceTextField.getText().toString())) : (double) 0;

        Double warningBallanceAlertAmount = 0d;
        if (accountBalanceAlertAmountField != null) {
            warningBallanceAlertAmount = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(accountBalanceAlertAmountField.getText().toString()));
        }
        Boolean uiAccountClearTransactionsAutomatically = accountAutoclearTransactionsSwitch.isChecked();
        Boolean uiAccountEnableCheckbookRegister = accountCheckbookRegisterSwitch.isChecked();

        List<Budget> uiBudgetsArray = accountBudgetsArray;

        Boolean uiAccountIncordToTotalBallance = includeInNetworthSwitch.isChecked();
        Long groupId = selectedAccountGroupId;
        String iconFileName = selectedIconFileName;
        ArrayList<CreditCard> tempCreditCardArray = new ArrayList<CreditCard>();

        Account account = null;

        // Classes not listed here, such as checking, saving, cash and credit card, go to
        // createAccountOfClass. The credit display mode, the due day and a fixed estimated-balance
        // mode are passed to it.
        if(accountClass.equals("LoanAccount") || accountClass.equals("InvestmentAccount") || accountClass.equals("ForexAccount")) {

            if(accountClass.equals("InvestmentAccount")) {
                account = ObdeTraManager.sharedManager().createInvestmentAccountForUser(ObdeTraManager.sharedManager().getUser(), uiAccountName, uiAccountDescription,
                        uiAccountOpeningBalance, investmentCashAsOfDateField.getTransactionDate(), uiCurrencyName, groupId, true, uiAccountEnableCheckbookRegister,
                        uiAccountIncordToTotalBallance, iconFileName, investmentTransactions);

            }else if(accountClass.equals("ForexAccount")) {
                account = ObdeTraManager.sharedManager().createForexAccountForUser(ObdeTraManager.sharedManager().getUser(), uiAccountName, uiAccountDescription,
                        uiCurrencyName, groupId, true, uiAccountEnableCheckbookRegister,
                        uiAccountIncordToTotalBallance, iconFileName, investmentTransactions);
            }
            else if (accountClass.equals("LoanAccount")) {
                Double apr = 0d;

                if(accountAPRTextField != null){
                    apr = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(accountAPRTextField.getText().toString()));
                }

                account = ObdeTraManager.sharedManager().createLoanAccountForUser(ObdeTraManager.sharedManager().getUser(), uiAccountName, uiAccountDescription,
                        uiAccountOpeningBalance, uiCurrencyName, 1, groupId, uiAccountClearTransactionsAutomatically, uiAccountEnableCheckbookRegister, uiBudgetsArray,
                        uiAccountIncordToTotalBallance, iconFileName, tempCreditCardArray, warningBallanceAlertAmount, true,
                        apr, accountLoanDurationSelectedValue, accountLoanStartDate.getTransactionDate(), accountLoanFirstDueDate.getTransactionDate(), (Account)paymentPlanOptions.get("AccountForPayment"), (Category)paymentPlanOptions.get("CategoryForPrincipal"), (Category)paymentPlanOptions.get("CategoryForInterest"), (String)paymentPlanOptions.get("PayeeName"), (Integer)paymentPlanOptions.get("PlanType"), null, (ArrayList<PaymentPlanItem>)paymentPlanOptions.get("PaymentPlan"),null, isCreditCardPaid);
            }
        }
        else
            account = ObdeTraManager.sharedManager().createAccountOfClass(accountClass, ObdeTraManager.sharedManager().getUser(), uiAccountName, uiAccountDescription,
                    uiAccountOpeningBalance, uiAccountCreditLimit, investmentAccountOpeningDate, creditInfoDisplayMode, accountPaymentDueDayNum, uiCurrencyName, Account.BalanceDisplayModeEnum.BalanceDisplayModeCP,
                    uiAccountClearTransactionsAutomatically, uiAccountEnableCheckbookRegister, uiBudgetsArray,
                    uiAccountIncordToTotalBallance, groupId, iconFileName, tempCreditCardArray, warningBallanceAlertAmount, true);

        return account;
    }

    /**
     * Builds the same values as createAccount from the form, then calls the editor that matches
     * the class. The balance display mode is kept from the stored account.
     */
    private Account editAccount(Account account) {
        Account updatedAccount = null;

        String uiCurrencyName = accountCurrencyName;
        boolean uiAccountAutoCategorizeOBTransactions;
        boolean uiAccountUutoCreateNewOBCategories;

        // Without the online-banking switches, the stored auto-categorize settings are kept
        // unchanged.
        if (accountAutoCategorizeOBTransactionsField != null)
            uiAccountAutoCategorizeOBTransactions = accountAutoCategorizeOBTransactionsField.isChecked();
        else
            uiAccountAutoCategorizeOBTransactions = accountToEdit.getAutoCategorizeOBTransactions();

        if (accountAutoCategorizeOBTransactionsField != null)
            uiAccountUutoCreateNewOBCategories = accountAutoCreateNewOBCategoriesField.isChecked();
        else
            uiAccountUutoCreateNewOBCategories = accountToEdit.getAutoCreateNewOBCategories();

        // Unlike createAccount, the opening balance is read whenever the field exists, even if it
        // is hidden.
        Double uiAccountOpeningBalance = 0d;
        if (accountOpeningBalanceTextField != null) {
            uiAccountOpeningBalance = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(accountOpeningBalanceTextField.getText().toString()));
        }

        Double uiAccountCreditLimit = accountCreditLimitTextField != null ? NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(accountCreditLimitTextField.getText().toString())) : (double) 0;
        Double investmentAccountOpeningDate = accountOpeningBalanceTextField != null ? NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(accountOpeningBalanceTextField.getText().toString())) : (double) 0;

        Double warningBallanceAlertAmount = 0d;
        if (accountBalanceAlertAmountField != null) {
            warningBallanceAlertAmount = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(accountBalanceAlertAmountField.getText().toString()));
        }

        String uiAccountName = accountNameTextField.getText().toString().trim().replace("\n", " ").replace("\r", " ");
        String uiAccountDescription = accountDescTextField.getText().toString();

        int uiAccountEsimatedBallanceDisplayMode = accountToEdit.getBalanceDisplayMode();

        Boolean uiAccountClearTransactionsAutomatically = accountAutoclearTransactionsSwitch.isChecked();
        Boolean uiAccountEnableCheckbookRegister = accountCheckbookRegisterSwitch.isChecked();
        List<Budget> uiBudgetsArray = accountBudgetsArray;
        Boolean uiAccountIncordToTotalBallance = includeInNetworthSwitch.isChecked();
        Long groupId = selectedAccountGroupId;

        String iconFileName = selectedIconFileName;

        ArrayList<CreditCard> tempCreditCardArray = new ArrayList<CreditCard>();

        if (accountClass.equals("LoanAccount")) {
            Double apr = 0d;

            if (accountAPRTextField != null) {
                apr = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(accountAPRTextField.getText().toString()));
            }

            updatedAccount = ObdeTraManager.sharedManager().editLoanAccount(accountToEdit, uiAccountName, uiAccountDescription, uiAccountOpeningBalance, uiCurrencyName,
                    uiAccountEsimatedBallanceDisplayMode, groupId, uiAccountClearTransactionsAutomatically, uiAccountEnableCheckbookRegister,
                    uiBudgetsArray, uiAccountIncordToTotalBallance, iconFileName, tempCreditCardArray, warningBallanceAlertAmount, true,
                    apr, accountLoanDurationSelectedValue,
                    accountLoanStartDate.getTransactionDate(), accountLoanFirstDueDate.getTransactionDate(),
                    (Account)paymentPlanOptions.get("AccountForPayment"),
                    (Category)paymentPlanOptions.get("CategoryForPrincipal"),
                    (Category)paymentPlanOptions.get("CategoryForInterest"),
                    (String)paymentPlanOptions.get("PayeeName"),
                    (Integer)paymentPlanOptions.get("PlanType"),
                    (ArrayList<PaymentPlanItem>) paymentPlanOptions.get("PaymentPlan"), uiAccountAutoCategorizeOBTransactions, uiAccountUutoCreateNewOBCategories);
        } else if (accountClass.equals("InvestmentAccount")) {
            updatedAccount = ObdeTraManager.sharedManager().editInvestmentAccount(accountToEdit, uiAccountName, uiAccountDescription, uiAccountOpeningBalance, investmentCashAsOfDateField.getTransactionDate(), uiCurrencyName, groupId, true, uiAccountEnableCheckbookRegister, uiAccountIncordToTotalBallance, iconFileName, uiAccountAutoCategorizeOBTransactions, uiAccountUutoCreateNewOBCategories);
        } else if (accountClass.equals("ForexAccount")) {
            updatedAccount = ObdeTraManager.sharedManager().editForexAccount(accountToEdit, uiAccountName, uiAccountDescription, uiCurrencyName, groupId, true, uiAccountEnableCheckbookRegister, uiAccountIncordToTotalBallance, iconFileName, uiAccountAutoCategorizeOBTransactions, uiAccountUutoCreateNewOBCategories);
        } else {
            updatedAccount = ObdeTraManager.sharedManager().editAccount(accountToEdit, uiAccountName, uiAccountDescription, uiAccountOpeningBalance, uiAccountCreditLimit, investmentAccountOpeningDate, creditInfoDisplayMode, accountPaymentDueDayNum, uiCurrencyName,
                    uiAccountClearTransactionsAutomatically, uiAccountEnableCheckbookRegister, uiBudgetsArray, uiAccountIncordToTotalBallance, groupId, iconFileName,
                    tempCreditCardArray, warningBallanceAlertAmount, true, uiAccountAutoCategorizeOBTransactions, uiAccountUutoCreateNewOBCategories);
        }

        return updatedAccount;
    }

    /**
     * Blocks changing the credit card expiry alert switch unless every listed card has an expiry
     * date, and explains why in an alert. Other switches are always allowed.
     */
    @Override
    public boolean onCustomUiSwitchWillChangeToValue(CheckBoxButton checkBoxButton, boolean value) {

        if (checkBoxButton == accountCreditCardsExpireField) {
            if (!creditCardTableViewController.isAllCreditCardsExpireDateAvailable()) {
                new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this).setMessage(string.ALERT_CC_EXPIRE_DATES_REQUARED_TO_ENABLE).setPositiveButton(string.BTN_DISMISS, null).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Clears focusCameFromDefaultKeyboard, which onAccountNameFocusChange reads to decide whether
     * the name field's keyboard should be hidden.
     */
    @Override
    public void didBeginEditing(EditText textField) {
        focusCameFromDefaultKeyboard = false;
    }

    @Override
    public void didEndEditing(EditText textField) {

    }

    /**
     * Opens the payment plan screen only when the general fields are valid. It first copies the
     * current name, principal, currency, APR, duration and dates into paymentPlanOptions, so that
     * the screen builds the plan from them.
     */
    @Override
    public void onActionButtonTapped(DialogPushFieldView dialogPushFieldView) {
        List<View> fieldsToHighlight = validateAccountInfo();

        if(fieldsToHighlight.size() == 0) {
            Intent intent = new Intent(this,  PaymentPlanFieldsViewActivity.class);

            // Empty principal or APR text becomes 0. The APR text is parsed as typed, without
            // stripping number formatting.
            Double uiAccountOpeningBalance =  NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(accountOpeningBalanceTextField.getText().toString()));
            if(uiAccountOpeningBalance == null)uiAccountOpeningBalance = 0d;

            Double apr =  NumberHelper.parseDouble(accountAPRTextField.getText().toString());
            if(apr == null)apr = 0d;

            shouldUpdatePaymentPlan = true;

            paymentPlanOptions.put("AccountName", accountNameTextField.getText().toString());
            paymentPlanOptions.put("PrincipalAmount", uiAccountOpeningBalance);
            paymentPlanOptions.put("PrincipalCurrency", accountCurrencyName);
            paymentPlanOptions.put("APR", apr);
            paymentPlanOptions.put("NumberOfMonths", accountLoanDurationSelectedValue);
            paymentPlanOptions.put("StartDate", accountLoanStartDate.getTransactionDate());
            paymentPlanOptions.put("FirstDueDate", accountLoanFirstDueDate.getTransactionDate());

            intent.putExtra("EXTRA_SHOULD_UPDATE_PAYMENT_PLAN", shouldUpdatePaymentPlan);
            intent.putExtra("EXTRA_PAYMENT_PLAN_OPTIONS", paymentPlanOptions);
            intent.putExtra("EXTRA_EDITING_ACCOUNT", accountToEdit);

            startActivityForResult(intent, PaymentPlanFieldsViewActivity.ACTIVITY_RESULT_PAYMENT_PLAN);
        }else{
            // On failure the form moves to page 0 and highlights the bad fields instead of opening
            // the screen.
            contentScrollViewAdvanced.setCurrentItem(0, true);
            DataValidatorHelper.highlightInvalidDataViewArray(fieldsToHighlight);
        }
    }

    /**
     * Closes both keyboards before a dialog field opens its picker.
     */
    @Override
    public boolean dialogFieldWillChange(DialogFieldView dialogFieldView) {
        tapDoneKeyboard();
        return false;
    }

    /**
     * Keeps the auto-create switch visible only while auto-categorize is checked.
     */
    @Override
    public void dialogFieldDidChanged(DialogFieldView dialogFieldView) {
        if(dialogFieldView == accountAutoCategorizeOBTransactionsField)
            accountAutoCreateNewOBCategoriesField.setVisibility(accountAutoCategorizeOBTransactionsField.isChecked() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Reacts only to the opening balance field, and only in edit mode, where the current balance
     * field exists: it shifts the shown current balance by how far the typed opening balance moved
     * from the stored one.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if(s.hashCode() == accountOpeningBalanceTextField.getText().hashCode() && accountCurrentBalanceField != null){
            Double accountBallance = ((Double) MWAccountBallance.balanceDictionaryForAccount(accountToEdit).get("BalanceNumber"));
            Double currentOb = NumberHelper.parseDouble(accountOpeningBalanceTextField.getText().toString());
            if(currentOb == null)
                currentOb = 0d;

            // For example, a current balance of 800, a stored opening balance of 100 and a typed
            // 150 give an offset of 50 and a shown balance of 850.
            double offset = currentOb - accountToEdit.getOpeningBalance();
            accountBallance += offset;
            accountCurrentBalanceField.setFromAmount(accountBallance);
        }
    }

    /**
     * Updates the remaining amount shown in the current balance field from the typed principal.
     * Create mode uses the plan items; edit mode uses the stored limit and balance.
     */
    private void recalculateRemainingAmountLoanAccount() {

        if(accountCurrentBalanceField != null){
            Double currentOb = NumberHelper.parseDouble( accountOpeningBalanceTextField.getText().toString());
            if(currentOb == null)
                currentOb = 0d;

            if(!isEditMode) {
                double amount = Account.remainingAmountForPrincipalBalance(currentOb, (ArrayList<PaymentPlanItem>) paymentPlanOptions.get("PaymentPlan"));

                accountCurrentBalanceField.setFromAmount(amount);
            }else{

                // In edit mode the value shown is the negation of principal minus (limit plus
                // displayed balance): a principal of 10000, a limit of 10000 and a balance of
                // -4000 give 4000, shown as -4000.
                Double accountBallance = currentOb - (accountToEdit.getCreditLimit() + accountToEdit.balanceDisplayNumber());
                accountCurrentBalanceField.setFromAmount(-accountBallance);
            }
        }
    }

    /**
     * Builds the form pages on demand and stores their views in the activity's fields. Pages 0 and
     * 1 are cached in cards; positions 2 and 3 are built by onCreate directly.
     */
    class ContentScrollPagerAdapter extends PagerAdapter {

        /**
         * Holds four titles, but getCount returns pagesCount, so only the first two are used as
         * tab labels.
         */
        private String tabsTitles[] = new String[]{
                CreateAccountWizardPageViewActivity.this.getResources().getString(string.SETTINGS_BASIC_FORMS_TITLE),
                CreateAccountWizardPageViewActivity.this.getResources().getString(string.SETTINGS_EXTENDED_FORMS_TITLE),
                CreateAccountWizardPageViewActivity.this.getResources().getString(string.BTN_CARDS),
                CreateAccountWizardPageViewActivity.this.getResources().getString(string.BTN_ALERTS)};

        /**
         * Cache for pages 0 and 1, so that re-instantiating a page reuses the view and keeps the
         * fields typed into it.
         */
        private View[] cards = new View[2];

        public static void clearAccountName(ContentScrollPagerAdapter apa) {
            apa.outerActivity().accountNameTextField.setText("");
        }

        /**
         * Used only by credit and loan forms. Losing focus hides the system keyboard unless
         * focusCameFromDefaultKeyboard is set; gaining focus hides the custom keyboard and sets
         * that flag.
         */
        public static void onAccountNameFocusChange(ContentScrollPagerAdapter apa, View v, boolean hasFocus) {
            InputMethodManager imm = (InputMethodManager) apa.outerActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (!hasFocus && apa.outerActivity().focusCameFromDefaultKeyboard == false) {
                imm.hideSoftInputFromWindow(apa.outerActivity().accountNameTextField.getWindowToken(), 0);
            } else {
                apa.outerActivity().mCustomKeyboard.hideCustomKeyboard();
                apa.outerActivity().focusCameFromDefaultKeyboard = true;
            }
        }

        public static void showAccountNameKeyboard(ContentScrollPagerAdapter apa) {
            InputMethodManager imm = (InputMethodManager) apa.outerActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(apa.outerActivity().accountNameTextField, 0);
        }

        @Override
        public int getCount() {
            return CreateAccountWizardPageViewActivity.pagesCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabsTitles[position];
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Returns a cached page if there is one. Otherwise it inflates the page, binds its views
         * to the activity's fields and inserts it at index 0 of the container.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A cached view is removed and re-added at index 0, so the container never holds it
            // twice.
            if (position < cards.length && cards[position] != null) {
                container.removeView(cards[position]);
                container.addView(cards[position], 0);
                return cards[position];
            }

            View view = null;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (position < cards.length)
                view = cards[position];

            boolean registerPTML = false;

            // The first call creates the shared keyboard manager, whatever the position;
            // registerPTML is true for every class except credit cards and loans.
            if (mCustomKeyboard == null) {
                registerPTML = !accountClass.equals("CreditCardAccount") && !accountClass.equals("LoanAccount");

                mCustomKeyboard = new CustomKeyboardManager(CreateAccountWizardPageViewActivity.this, R.id.viewParent, R.id.viewSpaceForKeyboard, registerPTML);
                mCustomKeyboard.addOnCustomKeyboardListener(CreateAccountWizardPageViewActivity.this);
            }

            // Page 0 uses a credit card layout, a loan layout, or the common layout for all other
            // classes.
            if (position == 0) {
                if (accountClass.equals("CreditCardAccount")) {
                    view = inflater.inflate(R.layout.card_form_create_credit_card_account_wizzard_page1, container, false);
                } else if (accountClass.equals("LoanAccount")) {
                    view = inflater.inflate(R.layout.card_form_create_loan_account_wizzard_page1, container, false);
                } else {
                    view = inflater.inflate(R.layout.card_form_create_checque_account_wizzard_page1, container, false);
                }

                if (view instanceof ScrollView)
                    scrollViewSectionGeneral = (ScrollView) view;

                accountNameTextField = (EditText) view.findViewById(id.accountNameTextField);

                // Only credit and loan name fields get the focus handler that swaps between the
                // system and custom keyboards.
                if (accountClass.equals("CreditCardAccount") || accountClass.equals("LoanAccount")) {
                    accountNameTextField.setOnFocusChangeListener((v, hasFocus) -> onAccountNameFocusChange(ContentScrollPagerAdapter.this, v, hasFocus));
                }

                // A new account posts a request to show the keyboard on the name field once the
                // view is attached.
                if (accountToEdit == null)
                    accountNameTextField.post(() -> showAccountNameKeyboard(ContentScrollPagerAdapter.this));

                accountOpeningBalanceTextField = (UIThemedTextFieldMultisize) view.findViewById(id.accountOpeningBalanceTextField);
                accountCurrencyButton = (Button) view.findViewById(id.accountCurrencyButton);
                accountCurrencyButton.setOnClickListener(CreateAccountWizardPageViewActivity.this);
                // The currency starts as the user's default currency; initAccountFields and
                // setAccountToEdit set it again later.
                accountCurrencyName = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();
                Currency curCurrency = CurrenciesHelper.getCurrencyForCurrencyCode(accountCurrencyName);
                String curCurrencyCode = accountCurrencyName;
                if (curCurrency != null && curCurrency.code != null && curCurrency.code.length() > 0) {
                    curCurrencyCode = curCurrency.code;
                }
                accountCurrencyButton.setText(curCurrencyCode);

                accountAutoclearTransactionsSwitch = (CheckBoxButton) view.findViewById(id.accountAutoclearTransactionsSwitch);
                accountAutoclearTransactionsSwitch.setChecked(true);

                // Credit cards register both amount fields with the custom keyboard, start them at
                // zero (POS style) or empty, and watch the limit. Then balance mode is selected,
                // which recalculates the opening balance from the limit.
                if (accountClass.equals("CreditCardAccount")) {
                    accountCreditLimitTextField = (UIThemedTextFieldMultisize) view.findViewById(R.id.accountCreditLimitTextField);
                    accountOpeningBalanceFieldTitle = (TextView) view.findViewById(R.id.accountOpeningBalanceFieldTitle);

                    mCustomKeyboard.registerEditText(accountCreditLimitTextField, 1, true, false, 2, false);
                    mCustomKeyboard.registerEditText(accountOpeningBalanceTextField, 1, true, true, 2, false);

                    if (ObdeTraManager.sharedManager().getUser().getAppSettings().usePOSInputStyle().getBooleanValue()) {
                        accountCreditLimitTextField.setText(NumberFormatHelper.formatTextFieldNumber(0d, accountCurrencyName));
                        accountOpeningBalanceTextField.setText(NumberFormatHelper.formatTextFieldNumber(0d, accountCurrencyName));
                    }else{
                        accountOpeningBalanceTextField.setTextWithoudListeners("");
                    }
                    accountCreditLimitTextField.addTextChangedListener(textChangedListener);

                    btnDisplayMode1 = (TextView) view.findViewById(R.id.btnDisplayMode1);
                    btnDisplayMode1.setOnClickListener(CreateAccountWizardPageViewActivity.this);
                    btnDisplayMode2 = (TextView) view.findViewById(R.id.btnDisplayMode2);
                    btnDisplayMode2.setOnClickListener(CreateAccountWizardPageViewActivity.this);
                    setAccountCreditInfoDisplayMode(Account.CreditCardAccountBalanceDisplayModeEnum.CreditCardAccountBalanceDisplayModeBalance);
                }
                else {
                    // Every other class registers only the opening balance with the custom
                    // keyboard.
                    mCustomKeyboard.registerEditText(accountOpeningBalanceTextField, 1, true, true, 2, false);
                }

                // Loans forbid a negative principal, watch it so that the remaining amount can
                // follow, register APR with its own keyboard settings, and add start and first-due
                // date fields. Both dates start today and sit at positions 0 and 1 of their
                // container.
                if(accountClass.equals("LoanAccount")){
                    mCustomKeyboard.updateEditTextAllowsNegative(accountOpeningBalanceTextField, false);
                    accountOpeningBalanceTextField.addTextChangedListener(CreateAccountWizardPageViewActivity.this);

                    accountAPRTextField = (UIThemedTextFieldMultisize) view.findViewById(id.accountAPRTextField);
                    mCustomKeyboard.registerEditText(accountAPRTextField, 1, true, false, 8, false);
                    mCustomKeyboard.updateEditTextUsePOS(accountAPRTextField, false);

                    accountLoanDurationBtn = (Button) view.findViewById(id.accountLoanDurationBtn);
                    accountLoanDurationBtn.setOnClickListener(CreateAccountWizardPageViewActivity.this);

                    ViewGroup containerDate = (ViewGroup) view.findViewById(R.id.containerDate);

                    accountLoanStartDate = new TransactionDateField(CreateAccountWizardPageViewActivity.this, containerDate);
                    accountLoanStartDate.setDialogFieldListener(CreateAccountWizardPageViewActivity.this);
                    accountLoanStartDate.setShowReceivePart(false);
                    accountLoanStartDate.setTransactionDate(new Date());
                    accountLoanStartDate.setShowDate(true);
                    accountLoanStartDate.setShowTime(false);
                    accountLoanStartDate.getTitleLabel().setText(string.LBL_BUDGETS_LBL6);
                    containerDate.addView(accountLoanStartDate, 0);

                    accountLoanFirstDueDate = new TransactionDateField(CreateAccountWizardPageViewActivity.this, containerDate);
                    accountLoanFirstDueDate.setDialogFieldListener(CreateAccountWizardPageViewActivity.this);
                    accountLoanFirstDueDate.setShowReceivePart(false);
                    accountLoanFirstDueDate.setTransactionDate(new Date());
                    accountLoanFirstDueDate.setShowDate(true);
                    accountLoanFirstDueDate.setShowTime(false);
                    accountLoanFirstDueDate.getTitleLabel().setText(string.LBL_FIRST_DUE_DATE);

                    containerDate.addView(accountLoanFirstDueDate, 1);
                }
                else if(accountClass.equals("InvestmentAccount")){
                    // Investment forms drop the auto-pay row and append a date field for the cash
                    // balance, starting today, and rename the balance title.
                    ViewGroup lowerPartFormsContainer = (ViewGroup) (((ViewGroup) view).getChildAt(0));

                    int indexOfTransactionAutoPayField = lowerPartFormsContainer.indexOfChild(lowerPartFormsContainer.findViewById(R.id.accountTransactionAutoPayField));
                    lowerPartFormsContainer.removeViewAt(indexOfTransactionAutoPayField);

                    investmentCashAsOfDateField = new com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionDateField(CreateAccountWizardPageViewActivity.this, container);
                    investmentCashAsOfDateField.setDialogFieldListener(CreateAccountWizardPageViewActivity.this);
                    investmentCashAsOfDateField.setShowReceivePart(false);
                    investmentCashAsOfDateField.setTransactionDate(new Date());
                    investmentCashAsOfDateField.getTitleLabel().setText(string.LBL_CASH_BALANCE_AS_OF_DATE);

                    lowerPartFormsContainer.addView(investmentCashAsOfDateField);

                    // lblMessage3 labels the currency button; the cash balance is this account's opening balance.
                    TextView balanceTitle = lowerPartFormsContainer.findViewById(R.id.accountOpeningBalanceFieldTitle);
                    balanceTitle.setText(string.LBL_CASH_BALANCE);
                }
                else if(accountClass.equals("ForexAccount")){
                    // Forex forms drop the auto-pay row and hide the opening balance and its
                    // title, so validation skips it and createAccount uses 0.
                    ViewGroup lowerPartFormsContainer = (ViewGroup) (((ViewGroup) view).getChildAt(0));

                    int indexOfTransactionAutoPayField = lowerPartFormsContainer.indexOfChild(lowerPartFormsContainer.findViewById(R.id.accountTransactionAutoPayField));
                    lowerPartFormsContainer.removeViewAt(indexOfTransactionAutoPayField);

                    accountOpeningBalanceTextField.setVisibility(View.GONE);
                    view.findViewById(id.accountOpeningBalanceFieldTitle).setVisibility(View.GONE);

                    TextView messageLabel = lowerPartFormsContainer.findViewById(R.id.lblMessage3);
                    messageLabel.setText("Currency");
                }

                // When editing any class but investment and forex, a read-only current balance
                // field is added. It starts from the account's "BalanceNumber", and the opening
                // balance is watched so the field can follow it.
                if(accountToEdit != null && !accountClass.equals("InvestmentAccount") && !accountClass.equals("ForexAccount")) {
                    accountOpeningBalanceTextField.addTextChangedListener(CreateAccountWizardPageViewActivity.this);
                    LinearLayout viewTopComponnets = (LinearLayout) view.findViewById(id.viewTopComponents);
                    accountCurrentBalanceField = new DialogAmountAndCurrenyField(CreateAccountWizardPageViewActivity.this, viewTopComponnets);
                    accountCurrentBalanceField.setCustomKeyboardManager(mCustomKeyboard);
                    accountCurrentBalanceField.setupField();
                    accountCurrentBalanceField.setEnabled(false);
                    accountCurrentBalanceField.setIsCurrencyEnabled(false);

                    accountCurrentBalanceField.setAllowsNegative(true);
                    accountCurrentBalanceField.setTitleLabelText(getResources().getString(R.string.LBL_CASH_ACCOUNT_TEXT4));
                    accountCurrentBalanceField.setIsCurrencyConvertionDeprecated(true);

                    HashMap<String, Object> dict = MWAccountBallance.balanceDictionaryForAccount(accountToEdit);

                    if(dict.containsKey("BalanceNumber")) {
                        accountCurrentBalanceField.setFromAmount((Double) dict.get("BalanceNumber"));
                    }

                    // Credit cards place the field after the auto-clear row, loans at index 2, and
                    // other classes right after the amount section.
                    if(accountClass.equals("CreditCardAccount")) {
                        View autoCleatTransactionsView = view.findViewById(id.viewAutoClearTransactions);
                        viewTopComponnets.addView(accountCurrentBalanceField, viewTopComponnets.indexOfChild(autoCleatTransactionsView) + 1);
                    }else if(accountClass.equals("LoanAccount")) {
                        viewTopComponnets.addView(accountCurrentBalanceField, 2);
                    }else {
                        View ballanceSection = view.findViewById(id.amountSection);
                        viewTopComponnets.addView(accountCurrentBalanceField, viewTopComponnets.indexOfChild(ballanceSection) + 1);
                    }
                }

                // A new account's name is set to its hint, then a posted call clears it once the
                // current pass ends.
                if (accountToEdit == null) {
                    accountNameTextField.setText(accountNameTextField.getHint());
                    accountNameTextField.post(() -> clearAccountName(ContentScrollPagerAdapter.this));

                }
            } else if (position == 1) {
                // Page 1 binds the description, checkbook, group, net-worth, budgets and icon
                // controls. The group starts as "None" and net worth starts checked.
                view = inflater.inflate(R.layout.card_form_create_checque_account_wizzard_page2, container, false);
                accountDescTextField = (EditText) view.findViewById(id.accountDescTextField);
                accountCheckbookRegisterSwitch = (CheckBoxButton) view.findViewById(id.accountCheckbookRegisterSwitch);


                btnAccountGroup = (Button) view.findViewById(id.btnAccountGroup);
                btnAccountGroup.setOnClickListener(CreateAccountWizardPageViewActivity.this);
                setSelectedAccountGroupId((long) -1);


                includeInNetworthSwitch = (CheckBoxButton) view.findViewById(id.includeInNetworthSwitch);
                includeInNetworthSwitch.setChecked(true);

                accountBudgetsFrameView = (RelativeLayout) view.findViewById(id.accountBudgetsFrameView);
                accountBudgetButton = (Button) view.findViewById(id.accountBudgetButton);
                accountBudgetButton.setOnClickListener(CreateAccountWizardPageViewActivity.this);
                iconButton = (TextView) view.findViewById(id.iconButton);
                iconButton.setOnClickListener(CreateAccountWizardPageViewActivity.this);
                imgAccountIcon = (ImageView) view.findViewById(id.imgAccountIcon);
                removeIconButton = view.findViewById(id.removeIconButton);
                removeIconButton.setOnClickListener(CreateAccountWizardPageViewActivity.this);
                // The remove-icon button stays hidden until an icon is chosen through
                // setSelectedIconFileName.
                removeIconButton.setVisibility(View.INVISIBLE);

                String currentCount = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();

                // Checking accounts start with the checkbook register on when the user's default
                // currency is "USD".
                if (accountClass.equals("BankChequeAccount") && currentCount.equals("USD")) {
                    accountCheckbookRegisterSwitch.setChecked(true);
                }

                // Loans add a payment plan row before the last child of the scroll content that is
                // itself a ViewGroup. If no such child exists, index reaches -1 and addView
                // appends the row at the end.
                if(accountClass.equals("LoanAccount")) {
                    accountPushDetails = new DialogPushFieldView(CreateAccountWizardPageViewActivity.this, container);
                    accountPushDetails.setOnDialogPushListener(CreateAccountWizardPageViewActivity.this);
                    accountPushDetails.getTitleLabel().setText(string.LBL_PAYMENT_PLAN);

                    ViewGroup contentScrool = view.findViewById(R.id.contentScrool);
                    LinearLayout content = (LinearLayout) contentScrool.getChildAt(0);
                    int index = content.getChildCount() - 1;
                    while (index >= 0 && !(content.getChildAt(index) instanceof ViewGroup))
                        index--;

                    content.addView(accountPushDetails, index);
                }

            } else if (position == 2) {
                // Builds the credit card list inside the section's container, with the form's
                // horizontal margins on both sides.
                view = inflater.inflate(R.layout.card_form_create_account_credit_cards_section, container, false);

                LinearLayout viewContainer = (LinearLayout) view.findViewById(R.id.viewContainer);
                creditCardTableViewController = new AccountCreditCardsTableViewController(CreateAccountWizardPageViewActivity.this);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lp.setMargins((int) getResources().getDimension(R.dimen.marginFormHorizontal), 0, (int) getResources().getDimension(R.dimen.marginFormHorizontal), 0);
                viewContainer.addView(creditCardTableViewController, lp);

            } else if (position == 3) {
                // Builds the balance alert amount, starting at zero, its currency button, and the
                // card expiry switch, whose changes are checked by
                // onCustomUiSwitchWillChangeToValue.
                view = inflater.inflate(R.layout.card_form_create_account_create_account_alerts, container, false);
                accountBalanceAlertAmountField = (UIThemedTextFieldMultisize) view.findViewById(id.accountBalanceAlertAmountField);
                mCustomKeyboard.registerEditText(accountBalanceAlertAmountField, 1, true, true, 2, false);
                accountBalanceAlertAmountField.setText(NumberFormatHelper.formatTextFieldNumber(0d, accountCurrencyName));

                accountBalanceAlertCurrencyButton = (Button) view.findViewById(id.accountBalanceAlertCurrencyButton);

                accountCreditCardsExpireField = (CheckBoxButton) view.findViewById(id.accountCreditCardsExpireField);
                accountCreditCardsExpireField.setOnChangeAttemptListener(CreateAccountWizardPageViewActivity.this);
            }

            // The custom font is applied to the whole inflated page, including any views added
            // above.
            GraphicsHelper.applyCustomFont(CreateAccountWizardPageViewActivity.this, view);

            container.addView(view, 0);

            // Only positions below cards.length are cached; positions 2 and 3 are built afresh on
            // every call.
            if (position < cards.length)
                cards[position] = view;

            return view;
        }

        private CreateAccountWizardPageViewActivity outerActivity() {
            return CreateAccountWizardPageViewActivity.this;
        }

        /**
         * Removing the view does not clear the cache, so the next instantiateItem adds the same
         * view back.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * POSITION_NONE makes the pager treat every page as changed on a data set change and ask
         * for it again.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * No pager state is saved; the pages are rebuilt from the activity's fields.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

    }

    /**
     * Keeps the credit card amounts in step when the limit changes. The source field is found by
     * comparing hash codes.
     */
    private class TextChangedListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.hashCode() == accountCreditLimitTextField.getText().hashCode()) {

                if (accountCurrentBalanceField != null)
                    accountCurrentBalanceField.setFromCurrency(accountCurrencyName);

                if (accountBalanceAlertCurrencyButton != null) {
                    accountBalanceAlertCurrencyButton.setText(accountCurrencyName);
                }

                // In available-balance mode, a parsable change of limit sets the opening balance
                // to the new limit plus the stored opening balance, or plus 0 for a new account. A
                // limit of 2000 on a new card makes the opening balance 2000.
                if (creditInfoDisplayMode == Account.CreditCardAccountBalanceDisplayModeEnum.CreditCardAccountBalanceDisplayModeAvailableBalance) {
                    if (accountOpeningBalanceTextField != null && accountCreditLimitTextField != null) {
                        Double bal = NumberHelper.parseDouble(accountOpeningBalanceTextField.getText().toString());
                        Double limit = NumberHelper.parseDouble(accountCreditLimitTextField.getText().toString());

                        if (bal != null && limit != null) {
                            Double curBallance = 0d;
                            if (accountToEdit != null) {
                                curBallance = accountToEdit.getOpeningBalance();
                            }

                            limit += curBallance;
                            accountOpeningBalanceTextField.setTextWithoudListeners(NumberFormatHelper.formatTextFieldNumber(limit, accountCurrencyName));
                        }
                    }
                }

                recalculateCurrentBalanceTextField();
            } else if (s.hashCode() == accountOpeningBalanceTextField.getText().hashCode()) {
                if (accountBalanceAlertCurrencyButton != null) {
                    accountBalanceAlertCurrencyButton.setText(accountCurrencyName);
                }

                if(accountClass.equals("LoanAccount")){
                    shouldUpdatePaymentPlan = true;

                    if(accountToEdit != null) {
                        Double value = NumberHelper.parseDouble(accountOpeningBalanceTextField.getText().toString());
                        if (value == null)
                            value = 0d;

                        accountCurrentBalanceField.setFromAmount(accountToEdit.availableBalance() - value);
                    }
                }
                else {
                    recalculateCurrentBalanceTextField();
                }
            }
        }
    }

    /**
     * Serves the budget-deletion alert and the "register past transactions" dialogs, telling them
     * apart by the stored editDeleteEmptyBudgetsAlertView reference.
     */
    private class DialogListener implements DialogInterface.OnClickListener{

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {

            if(dialogInterface == editDeleteEmptyBudgetsAlertView) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    //lets not do anything
                }
                else if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Confirming re-runs tapDone with the flag set, so the alert is skipped and
                    // the save continues.
                    deleteEmptyBudgetsConfirmed = true;
                    tapDone();
                }
            }else {
                // Any button of a registration dialog saves. Edit mode edits whichever button is
                // pressed; create mode passes true to createAccount unless the negative button was
                // pressed. Each path also posts the matching account event.
                if (isEditMode) {
                    Account account = editAccount(accountToEdit);
                    accountDidEdited(account);
                    ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", account);
                } else {
                    Account account = createAccount((which != DialogInterface.BUTTON_NEGATIVE), null);
                    accountDidCreated(account);
                    ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_ACCOUNT_CREATED", account);
                }
            }
        }
    }

    /**
     * Returns the new account with EXTRA_CREATE true. super.onBackPressed closes the activity
     * without the keyboard and page stepping of this class's override, and without deleting
     * unsaved cards.
     */
    private void accountDidCreated(Account createdAccount){

        Intent intent = new Intent();
        intent.putExtra(EXTRA_ACCOUNT, createdAccount);
        intent.putExtra(EXTRA_CREATE, true);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
     }

     /**
      * Returns the edited account with EXTRA_CREATE false and closes through the base back
      * handling, as accountDidCreated does.
      */
     private void accountDidEdited(Account editedAccount) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_ACCOUNT, editedAccount);
        intent.putExtra(EXTRA_CREATE, false);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
     }

}
