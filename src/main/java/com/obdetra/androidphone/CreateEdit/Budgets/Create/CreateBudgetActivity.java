/*
 * Shows a form for creating a budget or editing an existing one, then saves it through the shared
 * ObdeTraManager. onCreate wires the views and a custom numeric keyboard and fills in defaults:
 * the default currency, every non-investment account except loan accounts, and a budget that
 * repeats every 1 month. In edit mode it instead loads the passed Budget on an io thread with
 * SetupEditDataTask and copies it into the form on the main thread. Picker screens for accounts,
 * currency, categories, icon and tags report back through onActivityResult, which updates the
 * fields the save reads. Tapping done validates the form, then SaveDataTask copies the fields on
 * the main thread, creates or updates the budget on an io thread, and closes the screen with
 * RESULT_OK.
 */
package com.obdetra.androidphone.CreateEdit.Budgets.Create;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.Constants;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.CustomObjects.DateTimePickerCustom;
import com.obdetra.androidphone.CustomObjects.UIThemedTextFieldMultisize;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.Tags.TransactionTagsField;
import com.obdetra.androidphone.ObjectTables.Accounts.AccountsListTableViewSelectorActivity;
import com.obdetra.androidphone.ObjectTables.Categories.CategoriesIconsSelector.CategoriesIconsSelectorActivity;
import com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.SelectCategoriesFlatActivity;
import com.obdetra.androidphone.ObjectTables.Currencies.CurrencySelectTableViewController;
import com.obdetra.androidphone.ObjectTables.Tags.SelectTagsViewActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AuxFiles.TagsPredicate;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.Currency;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import com.brivivik.androidphone_free.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements the click, switch, date picker, custom keyboard and action sheet listener interfaces,
 * so all of those callbacks arrive here and are told apart by comparing the source view or picker.
 */
public class CreateBudgetActivity extends ProtectedActivity
								  implements View.OnClickListener, CheckBoxButton.OnCheckedChangeListener,
											 DateTimePickerCustom.OnDateTimePickerListener,
											 CustomKeyboardManager.OnCustomKeyboardListener,
											 ActionSheetLikeViewButtons.OnActionSheetListener
												{

    /*Custom keyboard*/
    private CustomKeyboardManager mCustomKeyboard;

	private ImageButton doneButton;

	private Button accountsToMonitorButton;

	private EditText budgetNameTextField;

	/**
	 * Amount typed with the custom keyboard; at save its text has its formatting stripped before
	 * it is parsed as a double.
	 */
	private UIThemedTextFieldMultisize budgetAmountTextField;

	private Button currencyButton;

	/**
	 * Second currency label, shown next to the carried balance; setBudgetCurrencyName gives it the
	 * same text as currencyButton.
	 */
	private Button currencyCBFButton;

	private Button categoriesToMonitorButton;

	private Button btnRepeatTimeUnit;

	private View removeIconButton;
	private ImageView imgIcon;
	private TextView iconButton;
	/**
	 * Icon name without its ".png" suffix, or null for no icon; it goes straight into the create
	 * or update call.
	 */
	private String selectedIconFileName;

	private Button budgetStartDateButton;

	private Button budgetEndDateButton;

	private CheckBoxButton repeatSwitchView;

	private EditText budgetRepeatDurationTextField;

	private CheckBoxButton transferUnusedMoneySwitchView;

	private View carriedBalanceView;

	private UIThemedTextFieldMultisize budgetCarriedBlnTextField;

	/**
	 * Copied from repeatSwitchView in onCheckedChanged and again in tapDone, so the save always
	 * sees the switch's current state.
	 */
	private boolean budgetIsRepeat;
	private boolean budgetTransferMoneyEnabled;
	/**
	 * Never reassigned in this class, so the save always passes true under the previous-periods
	 * transfer key.
	 */
	private boolean budgetTransferMoneyFromPrevPeriodEnabled = true;
	/**
	 * Changed only through setBudgetCurrencyName, which also relabels both currency buttons and
	 * reformats the carried balance.
	 */
	private String budgetCurrencyName = "";
	private int selectedTimeUnit = 2; // 2 = months, 3 = weeks, 5 = days

	/**
	 * Last integer parsed from the duration field; a failed parse keeps the previous value.
	 */
	private int budgetRepeatDurationValue = 0;

	/**
	 * Time-unit dialog opened by tapChangeTimeUnit; the action sheet callbacks and its dismiss
	 * listener close it.
	 */
	private AlertDialog dialog;

	/**
	 * Request codes that match picker results in onActivityResult to the screen that was started.
	 */
	private static final int ACTIVITY_RESULT_PICK_CURRENCY = 622;
	private static final int ACTIVITY_RESULT_PICK_CATEGORIES = 624;

	/**
	 * The start and end date pickers share one callback; datePickerControllerSelected holds one of
	 * these two values so onDateSelected knows which date to set.
	 */
	private final int PICKER_START_DATE = 41;
	private final int PICKER_END_DATE = 42;

	private int datePickerControllerSelected;

	/**
	 * Set only in edit mode, from the intent extra; validateBudgetInfo treats a non-null value as
	 * "editing".
	 */
	private Budget budgetToEdit;
	private boolean isEditMode = false;

	/**
	 * Starts as the current moment including the time of day; a picked date replaces it with a
	 * timeless date.
	 */
	private Date budgetStartDate = new Date();
	/**
	 * Null until a date is picked; after that it holds midnight of the day after the chosen end
	 * day (see setBudgetEndDate).
	 */
	private Date budgetEndDate = null;

	/**
	 * Both lists are emptied and refilled in place rather than replaced, and SaveDataTask puts
	 * these same list objects into its parameter map.
	 */
	private List<Account> accountsToMonitorArray = new ArrayList<Account>();
	private List<Category> categoriesToMonitorArray = new ArrayList<Category>();

	/**
	 * Set while a categories picker, the time-unit dialog or a save is open, so repeated taps do
	 * not start a second one; each path clears it when it ends.
	 */
	private boolean isPerformingTask = false;

	private TransactionTagsField tagsPredicateField;

    public final static String EXTRA_IS_EDIT_MODE = "isEditMode";
    public final static String EXTRA_BUDGET_TO_EDIT = "budgetToEdit";

	@Override
	public void onCreate(Bundle savedInstanceState)  {
        screenName = "New Budget";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_create_budget_controller_activity);

		findViewById(R.id.btnBack).setOnClickListener(view -> onBackClicked(this, view));

		// The manager gets the parent view and the spacer that makes room for the keyboard; the
		// amount, duration and carried balance fields are registered with it below.
		mCustomKeyboard = new CustomKeyboardManager(this, R.id.viewParent, R.id.viewSpaceForKeyboard, false);
		mCustomKeyboard.addOnCustomKeyboardListener(this);

		doneButton = (ImageButton) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(this);

		accountsToMonitorButton = (Button) findViewById(R.id.accountsToMonitorButton);
		accountsToMonitorButton.setOnClickListener(this);

		budgetNameTextField = (EditText) findViewById(R.id.budgetNameTextField);
		// After 500 ms, focuses the name field and opens the system keyboard so the user can start
		// typing right away.
		budgetNameTextField.postDelayed(new Runnable() {
			@Override
			public void run() {
				budgetNameTextField.requestFocus();
				InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.showSoftInput(budgetNameTextField, 0);
			}
		}, 500);
		// Any focus change hides the fake placeholder. While focusCameFromDefaultKeyboard is true,
		// losing focus still keeps the system keyboard up and the custom one hidden;
		// didBeginEditing clears the flag once a custom-keyboard field starts editing.
		budgetNameTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				findViewById(R.id.txtNameFakePlaceholder).setVisibility(View.INVISIBLE);
				if (hasFocus || focusCameFromDefaultKeyboard) {
					imm.showSoftInput(budgetNameTextField, 0);
					mCustomKeyboard.hideCustomKeyboard();
					focusCameFromDefaultKeyboard = true;
				} else {
					imm.hideSoftInputFromWindow(budgetNameTextField.getWindowToken(), 0);
				}
			}
		});

		budgetAmountTextField = (UIThemedTextFieldMultisize) findViewById(R.id.budgetAmountTextField);
		mCustomKeyboard.registerEditText(budgetAmountTextField, 1, true, false, 2, false);

		currencyButton = (Button) findViewById(R.id.currencyButton);
		currencyButton.setOnClickListener(this);

		categoriesToMonitorButton = (Button) findViewById(R.id.categoriesToMonitorButton);
		categoriesToMonitorButton.setOnClickListener(this);

		// The tags field is built in code and placed directly after the categories row (child
		// index plus one) inside the scrolling form.
		ViewGroup root = (ViewGroup) findViewById(R.id.linearScrollviewForm);
		tagsPredicateField = new TransactionTagsField(this, null);
		tagsPredicateField.setScrollviewHistorySuggestions(findViewById(R.id.scrollviewHistorySuggestions));
		tagsPredicateField.setCustomKeyboardManager(mCustomKeyboard);

		int index = root.indexOfChild(root.findViewById(R.id.viewCategories));
		root.addView(tagsPredicateField, index+1);

		iconButton = (TextView) findViewById(R.id.iconButton);
		iconButton.setOnClickListener(this);
		imgIcon = (ImageView) findViewById(R.id.imgIcon);

		removeIconButton = findViewById(R.id.removeIconButton);
		removeIconButton.setOnClickListener(this);
		// Stays hidden until an icon is chosen; setSelectedIconFileName switches it on and off.
		removeIconButton.setVisibility(View.INVISIBLE);
		budgetStartDateButton = (Button) findViewById(R.id.budgetStartDateButton);
		budgetStartDateButton.setText(DateHelper.stringDateValue(budgetStartDate));
		budgetStartDateButton.setOnClickListener(this);

		budgetEndDateButton = (Button) findViewById(R.id.budgetEndDateButton);
		budgetEndDateButton.setOnClickListener(this);


		repeatSwitchView = (CheckBoxButton) findViewById(R.id.repeatSwitchView);
		repeatSwitchView.setOnCheckedChangeListener(this);
		// New budgets start as repeating; tapDone reads the switch again, so budgetIsRepeat
		// matches it whether or not setChecked calls the listener.
		repeatSwitchView.setChecked(true);


		budgetRepeatDurationTextField = (EditText) findViewById(R.id.budgetRepeatDurationTextField);
		mCustomKeyboard.registerEditText(budgetRepeatDurationTextField, 1, false, false, 0, true);
		mCustomKeyboard.updateEditTextUsePOS(budgetRepeatDurationTextField, false);

		// Every edit reruns refreshRepeatButton, so the unit label follows the number (singular or
		// plural) and a day count divisible by 7 is turned into weeks.
		budgetRepeatDurationTextField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				refreshRepeatButton(selectedTimeUnit);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		btnRepeatTimeUnit = (Button) findViewById(R.id.btnRepeatTimeUnit);
		btnRepeatTimeUnit.setOnClickListener(this);
		// Gives the unit button its first label before any text is typed.
		refreshRepeatButton(selectedTimeUnit);


		transferUnusedMoneySwitchView = (CheckBoxButton) findViewById(R.id.transferUnusedMoneySwitchView);
		transferUnusedMoneySwitchView.setOnCheckedChangeListener(this);


		carriedBalanceView = findViewById(R.id.carriedBalanceView);
		carriedBalanceView.setVisibility(View.GONE);

		budgetCarriedBlnTextField = (UIThemedTextFieldMultisize) findViewById(R.id.budgetCarriedBlnTextField);
		currencyCBFButton = (Button) findViewById(R.id.currencyCBFButton);
		currencyCBFButton.setOnClickListener(this);

		mCustomKeyboard.registerEditText(budgetCarriedBlnTextField, 1, true, true, 2, false);

		// Starts with the user's default currency; picking accounts that all share one currency
		// replaces it later.
		String defaultCurrency = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();
		this.setBudgetCurrencyName(defaultCurrency);

		// Carried balance starts at a formatted zero, so validation finds a number even if
		// transfer is switched on without typing.
		budgetCarriedBlnTextField.setText(NumberFormatHelper.formatNumber(0d, 2, false));

        // Defaults are a duration of 1 with unit 2 (months), matching the comment on
        // selectedTimeUnit.
        budgetRepeatDurationValue = 1;
        selectedTimeUnit = 2;

		// Rows start in the repeating layout: frequency shown, end date removed, carried balance
		// INVISIBLE so it keeps its space until transfer is switched on.
		findViewById(R.id.viewEndDate).setVisibility(View.GONE);
		findViewById(R.id.viewFrequency).setVisibility(View.VISIBLE);
		findViewById(R.id.carriedBalanceView).setVisibility(View.INVISIBLE);

		Bundle extras = getIntent().getExtras();

		if(extras!=null){
            // The stored flag changes only when the extra is present and true; otherwise the
            // screen stays in create mode.
            if (extras.getBoolean(EXTRA_IS_EDIT_MODE, false)){
                this.isEditMode = extras.getBoolean(EXTRA_IS_EDIT_MODE);
            }
		}

		if(isEditMode){
			this.findViewById(R.id.txtNameFakePlaceholder).setVisibility(View.INVISIBLE);
            this.budgetToEdit = (Budget) extras.getSerializable(EXTRA_BUDGET_TO_EDIT);
			TextView lblTitle =  (TextView) findViewById(R.id.lblTitle);
			lblTitle.setText(com.obdetra.libmoneywiz.R.string.LBL_TITLE_EDIT_BUDGET);

			// onPreExecute runs here on the main thread and shows the loading dialog before the
			// background work starts.
			final SetupEditDataTask setupTask = new SetupEditDataTask();
			setupTask.onPreExecute();

			// doInBackground runs on an io thread. doFinally comes after observeOn, so
			// onPostExecute runs on the main thread and fills the form whether loading succeeded
			// or threw.
			AppDelegate.newInstance().addDisposable( Observable
					.just(1)
					.map(integer -> setupTask.doInBackground())
					.observeOn(AndroidSchedulers.mainThread())
					.doFinally(setupTask::onPostExecute)
					.subscribeOn(Schedulers.io())
					.subscribe(result -> { },
							Throwable::printStackTrace));
		}
		else{

			// For a new budget, the default selection is every non-investment account whose type
			// is not "LoanAccount".
			List<Account> loanAccountsForEdit = new ArrayList<Account>();
			for (Account account : ObdeTraManager.sharedManager().getUser().nonInvestmentAccountsArray()) {
				if(!account.getAccountType().equals("LoanAccount")){
					loanAccountsForEdit.add(account);
				}
			}

			this.setAccountToMonitore(loanAccountsForEdit);
		}
	}

	@Override
	public boolean isAdBannedShouldBeVisible() {
		// Turns the ad banner off for this screen.
		return false;
	}

	@Override
	public void didBeginEditing(EditText editText) {
		// Lets the name field's focus listener hide the system keyboard on its next focus loss,
		// because a custom-keyboard field is now active.
		this.focusCameFromDefaultKeyboard = false;
    }

	@Override
	public void didEndEditing(EditText editText) {

	}

	@Override
	public void onBackPressed(){

		// Back does nothing while the password screen is showing.
		if (passwordScreenVisible) return;

		// The first back press closes a visible custom keyboard; a keyboard that is still
		// animating is ignored and the press closes the screen.
		if (mCustomKeyboard.isCustomKeyboardVisible() && ! mCustomKeyboard.isAnimating()) {
            mCustomKeyboard.hideCustomKeyboard();
	    } else {
	    	super.onBackPressed();
	    }
	}

	@Override
	public void onClick(View v) {
		if(v==this.accountsToMonitorButton){
			this.tapAccountsToMonitor();
		}
		else if(v==this.currencyButton){
			this.tapCurrency();
		}
		else if(v==this.categoriesToMonitorButton){
			this.tapCategoriesToMonitor();
		}
		else if(v==iconButton){
			// Closes both keyboards before starting the icon selector.
			tapDoneKeyboard();

			Intent intent = new Intent(this, CategoriesIconsSelectorActivity.class);
			intent.putExtra("lblTitle", getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_ACCOUNT_ICON));

			// The current icon is passed only when one is set.
			if (selectedIconFileName != null) {
				intent.putExtra("EXTRA_SELECTED_ICON_FILE_NAME", selectedIconFileName);
			}

			startActivityForResult(intent, CategoriesIconsSelectorActivity.ACTIVITY_RESULT_CATEGORIES_ICON_SELECTOR);
		}
		else if(v==removeIconButton){
			// Clearing the name resets the image, shows the "None" label and hides this button.
			setSelectedIconFileName(null);
		}
		else if(v==this.budgetStartDateButton){
			this.tapStartDate();
		}
		else if(v==this.budgetEndDateButton){
			this.tapEndDate();
		}
		else if(v==this.btnRepeatTimeUnit){
			this.tapChangeTimeUnit();
		}
		else if(v==this.doneButton){
			this.tapDone();
		}
	}

	@Override
	public void onCheckedChanged(CheckBoxButton buttonView, boolean isChecked) {
		if(buttonView==this.repeatSwitchView){
			budgetIsRepeat = repeatSwitchView.isChecked();

			// Repeating shows the frequency row and hides the end date; the carried balance row
			// follows the transfer switch. A one-off budget shows the end date and leaves the
			// carried balance row as it is.
			if(budgetIsRepeat){
				findViewById(R.id.viewFrequency).setVisibility(View.VISIBLE);
				findViewById(R.id.viewEndDate).setVisibility(View.GONE);

				if(this.transferUnusedMoneySwitchView.isChecked()){
					findViewById(R.id.carriedBalanceView).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.carriedBalanceView).setVisibility(View.INVISIBLE);
				}
			}
			else{
				findViewById(R.id.viewFrequency).setVisibility(View.GONE);
				findViewById(R.id.viewEndDate).setVisibility(View.VISIBLE);
			}
		}
		else if(buttonView==this.transferUnusedMoneySwitchView){
			budgetTransferMoneyEnabled = transferUnusedMoneySwitchView.isChecked();

			// The carried balance text is rebuilt on each toggle: it comes from the edited budget
			// or is 0, formatted with the currency in POS input style and with 0 decimals
			// otherwise.
			Double currencyNumber = 0d;

			if(this.budgetToEdit!=null){
				currencyNumber = this.budgetToEdit.getCarriedBalance();
			}

			String currencyNumberAsString = "";
			if (ObdeTraManager.sharedManager().getUser().getAppSettings().usePOSInputStyle().getBooleanValue()) {
				currencyNumberAsString = NumberFormatHelper.formatTextFieldNumber(
						currencyNumber,
						budgetCurrencyName);
			} else {
				currencyNumberAsString = NumberFormatHelper.formatNumber(
						currencyNumber, 0);
			}

			budgetCarriedBlnTextField.setText(currencyNumberAsString);

			if(budgetTransferMoneyEnabled){
				carriedBalanceView.setVisibility(View.VISIBLE);

			}
			else{
				// Turning transfer off also forces the text to "0", so a value typed earlier is
				// dropped.
				carriedBalanceView.setVisibility(View.INVISIBLE);
				budgetCarriedBlnTextField.setText("0");
			}
		}
	}

	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if( requestCode == AccountsListTableViewSelectorActivity.ACTIVITY_RESULT_PICK_ACCOUNTS ){
			if( resultCode == RESULT_OK){
				accountsToMonitorArray.clear();
				ArrayList<Account> checkAccounts = new ArrayList<>();
				// The returned list is copied and passed to setAccountToMonitore, which may also
				// change the budget currency.
				checkAccounts.addAll((ArrayList<Account>) data.getSerializableExtra("checkAccounts"));

				this.setAccountToMonitore(checkAccounts);
			}
		}
        else if (requestCode == ACTIVITY_RESULT_PICK_CURRENCY){
            if( resultCode == RESULT_OK){
                String currencyNameSelected = data.getStringExtra("currencyNameSelected");
                this.setBudgetCurrencyName(currencyNameSelected);

                // Cryptocurrencies get a 5 dp right padding on the amount field; every other
                // currency has its padding reset to zero.
                if(!CurrenciesHelper.isCryptoCurrency(currencyNameSelected)){
                    budgetAmountTextField.setPadding(0, 0, 0, 0);
                }else{
                    budgetAmountTextField.setPadding(0, 0, (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), 0);
                }
            }
        }
		else if( requestCode == ACTIVITY_RESULT_PICK_CATEGORIES){
			if( resultCode == RESULT_OK){
				categoriesToMonitorArray.clear();
				// The picker's checked list replaces the current one, and isPerformingTask, set by
				// tapCategoriesToMonitor, is cleared whether the user confirmed or cancelled.
				categoriesToMonitorArray.addAll((ArrayList<Category>) data.getSerializableExtra("checkedCategoriesArray"));
				isPerformingTask = false;

				String buttonTitle = StringsHelper.buttonExTitleFromChildCategoriesArray(this.categoriesToMonitorArray, Category.CategoryTypeEnum.CategoryTypeExpenses);
				categoriesToMonitorButton.setText(buttonTitle);

				// A title equal to the "None" string is shown in the lighter grey, and a real
				// selection in the darker grey.
				if (categoriesToMonitorButton.getText().toString().equals(getResources().getString(R.string.BTN_NONE))) {
					categoriesToMonitorButton.setTextColor(getResources().getColorStateList(R.color.grey130));
				} else {
					categoriesToMonitorButton.setTextColor(getResources().getColor(R.color.grey85));
				}

			}
			else{
				isPerformingTask = false;
			}
		}
		// This is a separate if, not part of the chain above; the request codes differ, so only
		// one branch matches.
		if (requestCode == CategoriesIconsSelectorActivity.ACTIVITY_RESULT_CATEGORIES_ICON_SELECTOR) {
			if( resultCode == RESULT_OK){
				String selectedIconFilePath = data.getStringExtra("EXTRA_SELECTED_ICON_FILE_NAME");

				setSelectedIconFileName(selectedIconFilePath);
			}

		}

		// Tag picker results go to the tags field; every other request code, including the ones
		// handled above, also reaches the base class.
		if(requestCode==SelectTagsViewActivity.ACTIVITY_RESULT_PICK_TAGS){
			tagsPredicateField.onActivityResult_2(requestCode, resultCode, data);
		}
		else{
			super.onActivityResult(requestCode, resultCode, data);
		}
    }

	private void setSelectedIconFileName(String fileName){
		selectedIconFileName = fileName;

		if (selectedIconFileName != null) {
			// The ".png" suffix is removed before lookup, so "food.png" and "food" point to the
			// same entry in AppDelegate.categoriesMapResources.
			selectedIconFileName = selectedIconFileName.replace(".png", "");
			imgIcon.setImageResource(AppDelegate.categoriesMapResources.get(selectedIconFileName));
			iconButton.setText("");

			removeIconButton.setVisibility(View.VISIBLE);
		}
		else {
			removeIconButton.setVisibility(View.INVISIBLE);
			// Resource 0 clears the image.
			imgIcon.setImageResource(0);
			iconButton.setText(R.string.BTN_NONE);
		}
	}

	private void setAccountToMonitore(List<Account> accountsArray){
		accountsToMonitorArray.clear();
		accountsToMonitorArray.addAll(accountsArray);

		// The button title comes from the whole list, and an empty list still updates it.
		String buttonTitle = StringsHelper.buttonExTitleFromAccountsArray(this.accountsToMonitorArray);
		accountsToMonitorButton.setText(buttonTitle);

		// The budget currency follows the accounts only when they all share one: two USD accounts
		// switch it to USD, while USD plus EUR leave the current currency as it is.
		if(this.accountsToMonitorArray.size()>0){
			boolean allCurrenciesAreEqual = true;
			Account firstAccountInArray = this.accountsToMonitorArray.get(0);

			for (Account account: this.accountsToMonitorArray) {
				if(!account.getCurrencyName().equals(firstAccountInArray.getCurrencyName())){
					allCurrenciesAreEqual = false;
					break;
				}
			}

			if(allCurrenciesAreEqual){
				this.setBudgetCurrencyName(firstAccountInArray.getCurrencyName());
			}
		}
	}

	private void setBudgetCurrencyName(String currencyName){
		budgetCurrencyName = currencyName;
		String currencyTitleToShow = currencyName;

		// The buttons show the Currency code when the lookup finds a non-empty one, and the raw
		// name otherwise.
		Currency currency = CurrenciesHelper.getCurrencyForCurrencyCode(budgetCurrencyName);
		if(currency!=null){
			if(currency.code!=null && currency.code.length()>0){
				currencyTitleToShow = currency.code;
			}
		}

		this.currencyButton.setText(currencyTitleToShow);
		this.currencyCBFButton.setText(currencyTitleToShow);

		budgetAmountTextField.setCurrency(currencyName);
		budgetCarriedBlnTextField.setCurrency(currencyName);

		// Reformats the carried balance for the new currency: input style 1 uses a plain 2-decimal
		// number, any other style a currency string. Writing without listeners avoids triggering
		// the field's watchers; a parse failure leaves the text unchanged.
		try {
			Double currencyNumber = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(budgetCarriedBlnTextField.getText().toString()));

			String currencyNumberAsString = "";

			if (ObdeTraManager.sharedManager().amountTextFieldInputStyle() == 1) {
				currencyNumberAsString = NumberFormatHelper.formatNumber(
						currencyNumber, 2, false);
			} else {
				currencyNumberAsString = NumberFormatHelper.stringFromCurrencyNumber(
						currencyNumber, 2);
			}
			budgetCarriedBlnTextField.setTextWithoudListeners(currencyNumberAsString);
		}catch (Exception e){
			//do nothing empty field
		}
    }

	private void setBudgetEndDate(Date budgetEndDate){

		// A pick on day D at any hour is stored as midnight at the start of D+1, an exclusive end.
		// The button shows D's last second (D 23:59:59), so the label reads D.
		Date timeLessDate = DateHelper.timelessDateFromDate(budgetEndDate);

		Calendar aCalendar = Calendar.getInstance();
		aCalendar.setTime(timeLessDate);
		aCalendar.add(Calendar.DATE, 1);

		Date nextDay = new Date(aCalendar.getTimeInMillis());

		aCalendar.setTime(nextDay);
		aCalendar.add(Calendar.SECOND, -1);

		Date lastSecondOfTheDay = new Date(aCalendar.getTimeInMillis());

		this.budgetEndDate = DateHelper.timelessDateFromDate(nextDay);

		String dateString = DateHelper.stringDateValue(lastSecondOfTheDay);

		this.budgetEndDateButton.setText(dateString);
	}

	//region ACTIONS

	private void daleyedDoneHandler(){

		// onPreExecute disables done, shows the progress dialog and copies the form into the
		// parameter map before any background work starts.
		final SaveDataTask asyncTask = new SaveDataTask();
        asyncTask.onPreExecute();

        // Same threading as the edit setup: the save runs on io, then the main thread hides the
        // progress dialog and closes the screen. If the save throws, the screen stays open.
        AppDelegate.newInstance().addDisposable( Observable
                .just(1)
                .map(integer -> asyncTask.doInBackground())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(result -> asyncTask.onPostExecute(),
                        throwable -> {
                            throwable.printStackTrace();
                            // The error path undoes what tapDone and onPreExecute set up, so the
                            // user can correct the data and press done again.
                            doneButton.setEnabled(true);
                            if (asyncTask.dialog.isShowing()) {
                                asyncTask.dialog.dismiss();
                            }
                            isPerformingTask = false;
                        }));
	}

	private void goBack() {
	    // RESULT_OK tells the caller a budget was saved. Calling super.onBackPressed directly
	    // skips this class's password and keyboard checks.
	    setResult(RESULT_OK);
	    CreateBudgetActivity.super.onBackPressed();
	}

	private void refreshRepeatButton(int aUnitIndex) {

		// Input is cut to three characters, for example "12345" becomes "123", which caps the
		// duration at 999; setText runs the text watcher again with the shorter text.
		if(this.budgetRepeatDurationTextField.getText().toString().length()>3){
			this.budgetRepeatDurationTextField.setText(this.budgetRepeatDurationTextField.getText().toString().substring(0,3));
		}

		try {
			String budgetRepeatDurationTextFieldString = this.budgetRepeatDurationTextField.getText().toString();
			this.budgetRepeatDurationValue = NumberHelper.parseDouble(budgetRepeatDurationTextFieldString).intValue();
		} catch (Exception e) {
		}

		//a number of days divisible by 7 is switched to weeks
		if(budgetRepeatDurationValue!=0 &&
				budgetRepeatDurationValue%7==0 &&
				selectedTimeUnit==5){

			// Example: 21 with unit 5 becomes 3 with unit 3. The setText call runs the watcher
			// again, and that second run sets the label for weeks, because this branch does not.
			selectedTimeUnit= 3;
			this.budgetRepeatDurationTextField.setText(Integer.toString(budgetRepeatDurationValue/7));
		}
		else{
			// A number that does not parse as an integer gives 0, so the label falls back to its
			// form for 0.
			String tmpStr = NumberFormatHelper.stripNumberFormatFromString(
								this.budgetRepeatDurationTextField.getText().toString());

			int theNumber = 0;
			try {
				theNumber = Integer.parseInt(tmpStr);
			} catch (NumberFormatException e) {
				theNumber = 0;
			}

			String repeatTitleString = StringsHelper.labelRepeat(aUnitIndex, theNumber);
			// Uppercases the first letter and lowercases the rest in the default locale.
			repeatTitleString = repeatTitleString.substring(0,1).toUpperCase(Locale.getDefault()) + repeatTitleString.substring(1).toLowerCase(Locale.getDefault());

			this.btnRepeatTimeUnit.setText(repeatTitleString);
		}
	}
	//endregion

    private void tapAccountsToMonitor() {
        tapDoneKeyboard();
        Intent intent = new Intent(this, AccountsListTableViewSelectorActivity.class);
        intent.putExtra("accountsMultiselectAllowed", true);
        intent.putExtra("presentDarkUI", true);
        intent.putExtra("presentMinifiedUI", true);

        // Every user account is offered, including loan accounts, even though the default
        // selection leaves loans out; the current selection is sent as a new ArrayList to
        // pre-check.
        intent.putExtra("setAccounts", new ArrayList<Account>(ObdeTraManager.sharedManager().getUser().accountsArray()));
        intent.putExtra("checkAccounts", new ArrayList<Account>(this.accountsToMonitorArray));

        intent.putExtra("EXTRA_LBL_TITLE", getResources().getString(R.string.LBL_RECONCILE_LBL1));
        startActivityForResult(intent, AccountsListTableViewSelectorActivity.ACTIVITY_RESULT_PICK_ACCOUNTS);
    }

	private void tapCategoriesToMonitor() {
		// The flag stays set until onActivityResult handles the categories result, so double taps
		// open only one picker.
		if(isPerformingTask){
			return;
		}

		isPerformingTask = true;

		tapDoneKeyboard();

		ArrayList<Category> copiedCheckedCategories = new ArrayList<Category>();
		copiedCheckedCategories.addAll(categoriesToMonitorArray);

		Bundle bundleCategories = new Bundle();

		// Only expense categories, multiselect with a select-all button; the same copy is sent as
		// the checked list and as the categories that must be shown.
		bundleCategories.putInt("categoryTypeMask", Category.CategoryTypeEnum.CategoryTypeExpenses);
		bundleCategories.putBoolean("showSelectAllButton", true);
		bundleCategories.putSerializable("checkCategories", copiedCheckedCategories);
		bundleCategories.putSerializable("forcedCategoriesToShow", copiedCheckedCategories);
		bundleCategories.putBoolean("multiselect", true);

		Intent intentEdit = new Intent(this, SelectCategoriesFlatActivity.class);

		intentEdit.putExtras(bundleCategories);

		startActivityForResult(intentEdit, ACTIVITY_RESULT_PICK_CATEGORIES);
	}

	private void tapChangeTimeUnit() {

		if(isPerformingTask){
			return;
		}
		isPerformingTask = true;

		tapDoneKeyboard();

		// The current number, or 0 if it does not parse, gives each unit option the matching
		// singular or plural label.
		int valueAsInt = 0;
		try {
			String tmpStr = NumberFormatHelper.stripNumberFormatFromString(this.budgetRepeatDurationTextField.getText().toString());

			valueAsInt = Integer.parseInt(tmpStr);
		} catch (Exception e) {

		}
		String repeatsUnitsString[] = new String[Constants.timeUnits.length];
		for(int i=0; i<Constants.timeUnits.length; i++){
			String repeatTitleString = StringsHelper.labelRepeat(Constants.timeUnits[i],valueAsInt);
			repeatTitleString = repeatTitleString.substring(0,1).toUpperCase(Locale.getDefault()) + repeatTitleString.substring(1).toLowerCase(Locale.getDefault());
			repeatsUnitsString[i] = repeatTitleString;
		}

		// Marks the current unit in the sheet; an unknown unit falls back to the first entry.
		int selectedIndex = 0;
		for(int j=0; j<Constants.timeUnits.length; j++){
			if(Constants.timeUnits[j]==this.selectedTimeUnit){
				selectedIndex = j;
				break;
			}
		}

		ActionSheetLikeViewButtons buttons = new ActionSheetLikeViewButtons(this);
		buttons.setButtonTitles(repeatsUnitsString);
		buttons.setCancelButtonTitle(com.obdetra.libmoneywiz.R.string.BTN_CANCEL);
		buttons.setSelectedIndex(selectedIndex);
		buttons.setOnActionSheetListener(this);
		buttons.setTag("CUSTOM");

		dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this).setTitle(com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_LBL8).setView(buttons).show();
		// Dismissing the dialog in any way clears the flag, so a dialog closed outside the sheet
		// buttons does not block later taps.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isPerformingTask = false;
                dialog.dismiss();
            }
        });
	}

	private void tapCurrency() {
		tapDoneKeyboard();

	    Bundle bundle = new Bundle();
	    bundle.putBoolean("showManageCurrenciesButton", true);
	    // Sends the label currently shown on currencyButton, which is the currency code or the raw
	    // name (see setBudgetCurrencyName).
	    bundle.putString("currentCurrency", currencyButton.getText().toString());
	    bundle.putString("lblTitle", getString(com.obdetra.libmoneywiz.R.string.SETTINGS_TITLE_CURRENCIES));

	    Intent intent = new Intent(this, CurrencySelectTableViewController.class);
	    intent.putExtras(bundle);
	    startActivityForResult(intent, ACTIVITY_RESULT_PICK_CURRENCY);
	}

	private void tapDone() {
		// Blocks a second save while one is in progress; the flag is cleared on invalid data or by
		// the error handler in daleyedDoneHandler.
		if(isPerformingTask){
			return;
		}
		isPerformingTask = true;

		tapDoneKeyboard();
		// Any text still typed in the tags field becomes a tag before the tag names are read for
		// the save.
		tagsPredicateField.convertTextToTag();

		this.budgetIsRepeat = repeatSwitchView.isChecked();

		this.budgetNameTextField.setText(this.budgetNameTextField.getText().toString().trim());

		List<View> viewsToHighLight = this.validateBudgetInfo();

		// All invalid views are highlighted, but only the first EditText among them gets focus
		// after 500 ms: the name field with the system keyboard, other fields with the custom
		// keyboard if registered.
		if(viewsToHighLight.size()>0){
			DataValidatorHelper.highlightInvalidDataViewArray(viewsToHighLight);

			for(int i=0; i<viewsToHighLight.size(); i++){
				View tmpView = viewsToHighLight.get(i);

				if(tmpView instanceof EditText){
					final EditText field = (EditText) tmpView;

					field.postDelayed(new Runnable() {
						@Override
						public void run() {

							if(field == budgetNameTextField){
								field.requestFocus();
								InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								manager.showSoftInput(field, 0);
							}
							else{
								if(mCustomKeyboard.isTextViewRegisteredForCustomKeyboard(field)){
									mCustomKeyboard.showCustomKeyboard(field);
								}
							}
						}
					},500);
					break;
				}
			}

			isPerformingTask = false;
			return;
		}

		if (!isEditMode && (budgetIsRepeat && budgetTransferMoneyEnabled)) {
			daleyedDoneHandler();
		}
		else if (isEditMode && (budgetIsRepeat ^ this.budgetToEdit.getIsRepeatable())) {
			daleyedDoneHandler();
		}
		else if (isEditMode && (budgetIsRepeat && this.budgetToEdit.getIsRepeatable() && budgetTransferMoneyEnabled && this.budgetToEdit.getIsPeriodMoneyTransferEnabled())) {
			daleyedDoneHandler();
		}
		else if (isEditMode && (budgetIsRepeat && budgetTransferMoneyEnabled && !this.budgetToEdit.getIsPeriodMoneyTransferEnabled())) {
			daleyedDoneHandler();
		}
		else if(isEditMode && (budgetIsRepeat && !budgetTransferMoneyEnabled && this.budgetToEdit.getIsPeriodMoneyTransferEnabled())) {
			daleyedDoneHandler();
		}
		else {
			this.daleyedDoneHandler();
		}
	}

    private void tapDoneKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the system keyboard through each text field's window token and also closes the
        // custom keyboard; every picker and the save call this first.
        imm.hideSoftInputFromWindow(budgetNameTextField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(budgetAmountTextField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(budgetRepeatDurationTextField.getWindowToken(), 0);

        mCustomKeyboard.hideCustomKeyboard();
    }

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void tapEndDate() {

		this.tapDoneKeyboard();

		// Marks the end date as the one onDateSelected should set, then opens a date-only picker
		// at the stored end date or at today when none is set.
		this.datePickerControllerSelected = PICKER_END_DATE;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime((this.budgetEndDate==null)?new Date():this.budgetEndDate);

		DateTimePickerCustom dtpc = new DateTimePickerCustom(this);
		dtpc.setOnDateTimePickerCustom(this);
		dtpc.setTitle(com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_LBL6);
		dtpc.setShowTimePicker(false);
		dtpc.setDate(calendar.getTime());
		dtpc.show();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void tapStartDate() {

		this.tapDoneKeyboard();

		// Marks the start date as the one onDateSelected should set, then opens a date-only picker
		// at the current start date.
		this.datePickerControllerSelected = PICKER_START_DATE;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime((this.budgetStartDate==null)?new Date():this.budgetStartDate);

		DateTimePickerCustom dtpc = new DateTimePickerCustom(this);
		dtpc.setOnDateTimePickerCustom(this);
		dtpc.setTitle(com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_LBL6);
		dtpc.setShowTimePicker(false);
		dtpc.setDate(calendar.getTime());
		dtpc.show();
	}


	//region VALIDATIONS

	private List<View> validateBudgetInfo(){

		// Gathers every view holding bad data; an empty result means the form may be saved. At
		// most one warning dialog is shown per call.
		List<View> invalidViews = new ArrayList<View>();

		boolean budgetAlreadyExists = false;

		this.budgetNameTextField.setText(this.budgetNameTextField.getText().toString().trim());

		// In edit mode the name is checked only when it changed, so keeping a budget's own name
		// does not count as a duplicate.
		if(this.budgetToEdit!=null){
			if(!this.budgetToEdit.getName().equals(this.budgetNameTextField.getText().toString()) && !DataValidatorHelper.validateBudgetName(this.budgetNameTextField.getText().toString())){
				invalidViews.add(budgetNameTextField);
			}
		}else{
			if(!DataValidatorHelper.isNotEmpty(this.budgetNameTextField.getText().toString())){

				invalidViews.add(budgetNameTextField);

			}else if (!DataValidatorHelper.validateBudgetName(this.budgetNameTextField.getText().toString()) ){

				// A duplicate name raises its own dialog and sets budgetAlreadyExists, which
				// suppresses the end-date warning below.
				budgetAlreadyExists = true;
				invalidViews.add(budgetNameTextField);

				new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this).setMessage(com.obdetra.libmoneywiz.R.string.WRN_BUDGET_WITH_SAME_NAME_EXIST).setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_OK, null).show();
			}
		}

		try {
			// An exception while checking is swallowed, which leaves the amount field unflagged.
			if(!DataValidatorHelper.isNumber(budgetAmountTextField.getText().toString())){
				invalidViews.add(budgetAmountTextField);
			}
		} catch (Exception e) {
			// do nothing
		}

		// At least one category and one account must be selected.
		if(this.categoriesToMonitorArray.size()<=0){
			invalidViews.add(this.categoriesToMonitorButton);
		}

		if(this.accountsToMonitorArray.size()<=0){
			invalidViews.add(this.accountsToMonitorButton);
		}

		if( this.budgetStartDate==null ){
			invalidViews.add(budgetStartDateButton);
		}

		// For a one-off budget a negative day count from start to end flags the end date and,
		// unless the name dialog is already up, warns that the end is before the start.
		if( !this.budgetIsRepeat &&
				DateHelper.daysBetweenFromDate(this.budgetStartDate, this.budgetEndDate)<0 ){
			invalidViews.add(this.budgetEndDateButton);

			if(!budgetAlreadyExists){
				new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this).setMessage(com.obdetra.libmoneywiz.R.string.WRN_BUDGET_END_DATE_IS_BEFORE_START_DATE).setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_OK, null).show();
			}
		}

		if(budgetIsRepeat){
			try {
				// Repeating budgets need an integer duration from 1 to 999; a parse exception is
				// swallowed and leaves the field unflagged.
				if( !DataValidatorHelper.isNumber(budgetRepeatDurationTextField.getText().toString())
						|| Integer.parseInt(budgetRepeatDurationTextField.getText().toString())<=0
						|| Integer.parseInt(budgetRepeatDurationTextField.getText().toString())>=1000){
					invalidViews.add(budgetRepeatDurationTextField);
				}
			} catch (Exception e) {
				// do nothing
			}

			// The carried balance must be a number only when transfer of unused money is on.
			if(budgetTransferMoneyEnabled){
				if( !DataValidatorHelper.isNumber(budgetCarriedBlnTextField.getText().toString()) ){
					invalidViews.add(budgetCarriedBlnTextField);
				}
			}
		}else{
			// One-off budgets need an end date that is not earlier than the start date.
			if(this.budgetEndDate==null){
				invalidViews.add(this.budgetEndDateButton);
			}
			else if(this.budgetStartDate!=null){
				if(this.budgetStartDate.after(this.budgetEndDate)){
					invalidViews.add(this.budgetEndDateButton);
				}
			}
		}

		return invalidViews;
	}
	//endregion

	// region ITEM ACTION SHEET DELEGATES METHODS

	@Override
	public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
		// Cancel only clears the flag and closes the dialog; the unit stays as it was.
		isPerformingTask = false;
		dialog.dismiss();
	}

	@Override
	public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex) {
		// The button index maps back to a unit value through Constants.timeUnits, the same array
		// used to build the titles.
		selectedTimeUnit = Constants.timeUnits[buttonIndex];
		refreshRepeatButton(selectedTimeUnit);
		isPerformingTask = false;
		dialog.dismiss();
	}
	// endregion

	@Override
	public void onDateSelected(DateTimePickerCustom dateTimePickCustom, Date date) {
		if (this.datePickerControllerSelected==PICKER_START_DATE) {
			// The start date is stored as a timeless date; the end date goes through
			// setBudgetEndDate for its exclusive-midnight form.
			this.budgetStartDate = DateHelper.timelessDateFromDate(date);
			this.budgetStartDateButton.setText(DateHelper.stringDateValue(this.budgetStartDate));
		}
		else if(this.datePickerControllerSelected==PICKER_END_DATE){
			this.setBudgetEndDate(DateHelper.timelessDateFromDate(date));
		}
	}

	/**
	 * Follows the AsyncTask method shape but is driven by the Rx chain in onCreate: onPreExecute
	 * on the main thread, doInBackground on io, onPostExecute on the main thread. The background
	 * step prepares strings and fills categoriesToMonitorArray and budgetStartDate; the
	 * main-thread step writes everything into the views.
	 */
	class SetupEditDataTask {

		private final ProgressDialog dialog = new ProgressDialog(CreateBudgetActivity.this);

		private String categoriesTitle = "";
		private List<Account> listAccountsForEdit = new ArrayList<Account>();
		private String budgetAmountStr = "";
		private String budgetCarriedBalance = "";
		private String budgetStartDateStr = "";
		private ArrayList<String> tagsNames = new ArrayList<String>();

		protected String doInBackground() {
			// The amount is formatted with the budget's own currency.
			this.budgetAmountStr = NumberFormatHelper.formatTextFieldNumber(budgetToEdit.getOpeningBalance(), budgetToEdit.getCurrencyName());

			if (ObdeTraManager.sharedManager().getUser().getAppSettings().usePOSInputStyle().getBooleanValue()) {
				this.budgetCarriedBalance = NumberFormatHelper.formatTextFieldNumber(
						budgetToEdit.getCarriedBalance(), budgetCurrencyName);
			} else {
				this.budgetCarriedBalance = NumberFormatHelper.formatNumber(
						budgetToEdit.getCarriedBalance(), 0);
			}

			listAccountsForEdit.addAll(budgetToEdit.accountsToMonitor());

			// The categories are appended to the list onPreExecute emptied, so they replace it
			// rather than add to it.
			categoriesToMonitorArray.addAll(budgetToEdit.categoriesToMonitor());

			this.categoriesTitle = StringsHelper.buttonExTitleFromChildCategoriesArray(categoriesToMonitorArray, Category.CategoryTypeEnum.CategoryTypeExpenses);

			budgetStartDate = budgetToEdit.getStartDate();

			this.budgetStartDateStr = DateHelper.stringDateValue(budgetStartDate);

			// The stored predicate string is turned back into tag names; a null predicate leaves
			// the list empty.
			TagsPredicate predicate = TagsPredicate.predicateWithTagNameBasedPredicateString(budgetToEdit.getTagsPredicateToMonitor());

			if (predicate!=null) {
				tagsNames = predicate.getPredicateTagsNames();
			}

			return "";
		}

		protected void onPostExecute() {

			dialog.dismiss();
			TextView lblTitle =  (TextView) findViewById(R.id.lblTitle);
			lblTitle.setText(com.obdetra.libmoneywiz.R.string.LBL_TITLE_EDIT_BUDGET);

			if(budgetToEdit!=null){
				// The currency is set first, so the amount and carried balance fields have it
				// before their texts are filled in.
				setBudgetCurrencyName(budgetToEdit.getCurrencyName());
				budgetNameTextField.setText(budgetToEdit.getName());
				budgetNameTextField.setSelection(budgetToEdit.getName().length());
				budgetAmountTextField.setText( budgetAmountStr );
				budgetAmountTextField.setSelection( budgetAmountTextField.getText().toString().length() );

				accountsToMonitorArray.clear();
				accountsToMonitorArray.addAll(budgetToEdit.accountsToMonitor());
				String buttonTitle = StringsHelper.buttonExTitleFromAccountsArray(accountsToMonitorArray);
				accountsToMonitorButton.setText(buttonTitle);

				categoriesToMonitorButton.setText(categoriesTitle);
				tagsPredicateField.setTagsNames(tagsNames);

				budgetStartDateButton.setText(budgetStartDateStr);

				CreateBudgetActivity.this.budgetIsRepeat = budgetToEdit.getIsRepeatable();
				CreateBudgetActivity.this.repeatSwitchView.setChecked(CreateBudgetActivity.this.budgetIsRepeat);
				// onCheckedChanged is called explicitly so the frequency, end date and carried
				// balance rows match the loaded value, whether or not setChecked fires the
				// listener.
				onCheckedChanged(CreateBudgetActivity.this.repeatSwitchView, CreateBudgetActivity.this.repeatSwitchView.isChecked());

				if(budgetIsRepeat){
					// The duration text goes in while the unit is still the default, then the
					// saved unit is applied. A budget saved as 14 with unit 5 is shown as 2 weeks
					// after refreshRepeatButton converts it.
					budgetRepeatDurationTextField.setText(budgetToEdit.getDuration()+"");
					budgetRepeatDurationTextField.setSelection( budgetRepeatDurationTextField.getText().toString().length() );

					CreateBudgetActivity.this.selectedTimeUnit = budgetToEdit.getDurationUnits();

					refreshRepeatButton(selectedTimeUnit);

					boolean transferValue = budgetToEdit.getIsPeriodMoneyTransferEnabled();
					CreateBudgetActivity.this.transferUnusedMoneySwitchView.setChecked(transferValue);
				}else{

					// The stored end is midnight after the last day; stepping back one second
					// lands inside that last day, and setBudgetEndDate derives the same stored
					// value and the label from it.
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(budgetToEdit.getEndDate());
					calendar.add(Calendar.SECOND, -1);

					Date lastSecondOfTheDay = new Date(calendar.getTimeInMillis());

					CreateBudgetActivity.this.setBudgetEndDate(lastSecondOfTheDay);

					CreateBudgetActivity.this.selectedTimeUnit = 2;
					CreateBudgetActivity.this.btnRepeatTimeUnit.setText(R.string.LBL_MONTHS);
				}

				// onCheckedChanged rewrites the carried balance text, or sets it to "0" when
				// transfer is off, so the precomputed string is written after it.
				CreateBudgetActivity.this.budgetTransferMoneyEnabled = budgetToEdit.getIsPeriodMoneyTransferEnabled();
				CreateBudgetActivity.this.transferUnusedMoneySwitchView.setChecked(budgetTransferMoneyEnabled);
				onCheckedChanged(CreateBudgetActivity.this.transferUnusedMoneySwitchView, CreateBudgetActivity.this.transferUnusedMoneySwitchView.isChecked());
				budgetCarriedBlnTextField.setText(budgetCarriedBalance);

				setSelectedIconFileName(budgetToEdit.getIconFileName());

				CreateBudgetActivity.this.budgetNameTextField.setSelection( CreateBudgetActivity.this.budgetNameTextField.getText().toString().length() );
			}
		}

		protected void onPreExecute() {

			// Both lists are emptied before loading, so the budget's entries are not added to any
			// selection made before.
			accountsToMonitorArray.clear();
			categoriesToMonitorArray.clear();

			dialog.setMessage(String.format("%s...", CreateBudgetActivity.this.getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOADING_TEXT)));
			// The loading dialog cannot be cancelled and stays up until onPostExecute.
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	/**
	 * Follows the AsyncTask method shape under the Rx chain in daleyedDoneHandler. onPreExecute
	 * copies the form into budgetParamsDict on the main thread, doInBackground reads it back by
	 * key on io and creates or updates the budget, and onPostExecute re-enables done, hides the
	 * dialog and closes the screen.
	 */
	class SaveDataTask  {

		private final ProgressDialog dialog = new ProgressDialog(CreateBudgetActivity.this);

		private HashMap<String, Object> budgetParamsDict = new HashMap<String, Object>();
		private Budget budget = null;

		 protected String doInBackground() {

            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            boolean broughtForward = false;

            boolean isRepeatable = (Boolean) budgetParamsDict.get("BUDGET_IS_REPEATABLE");
            String name = (String) budgetParamsDict.get("BUDGET_NAME");
            String comment = (String) budgetParamsDict.get("BUDGET_NOTES");
            String payee = (String) budgetParamsDict.get("BUDGET_DESCRIPTION");
            double amount = 0;
            amount = NumberHelper.parseDouble(
                    NumberFormatHelper.stripNumberFormatFromString((String) budgetParamsDict.get("BUDGET_BALANCE")));

            String currencyName = (String) budgetParamsDict.get("BUDGET_CURRENCY");
            List<Account> checkedAccounts = (List<Account>) budgetParamsDict.get("BUDGET_ACCOUNTS_TO_MONITOR");
            List<Category> checkedCategories = (List<Category>) budgetParamsDict.get("BUDGET_CATEGORIES_TO_MONITOR");
            Date startDate = (Date) budgetParamsDict.get("BUDGET_START_DATE");
            Date endDate = (Date) budgetParamsDict.get("BUDGET_END_DATE");

            Double carriedBalance = 0d;
            String carriedBalanceAsString = (String) budgetParamsDict.get("BUDGET_CARRIED_BALANCE");

            carriedBalance = NumberHelper.parseDouble(
                    NumberFormatHelper.stripNumberFormatFromString(carriedBalanceAsString));

            // A null parse result for the carried balance becomes 0.
            if (carriedBalance == null){
                carriedBalance = 0d;
            }

            // New budgets store the CPS display mode; in edit mode onPreExecute replaces it with
            // the edited budget's own mode.
            Integer balanceDisplayMode = (Integer) budgetParamsDict.get("BALANCE_DISPLAY_MODE");

            // Null when the tags field had no names, because the key is then never written.
            String tagsPredicateToMonitor = (String) budgetParamsDict.get("BUDGET_TRANSACTIONS_TAGS_PREDICATE");

            if(isRepeatable){
                // Duration keys exist only for repeating budgets, so they are read only in this
                // branch. Example: 2 weeks is stored as 14 with unit 5.
                int duration = Integer.parseInt( (String) budgetParamsDict.get("BUDGET_DURATION"));
                int durationUnit = (Integer) budgetParamsDict.get("BUDGET_DURATION_UNIT");

                // weeks are saved as days
                if(durationUnit==3){
                    duration = duration * 7;
                    durationUnit = 5;
                }

                broughtForward = (Boolean) budgetParamsDict.get("BUDGET_IS_TRANSFER_MONEY");
                boolean isCarryBlnFrwd = (Boolean) budgetParamsDict.get("BUDGET_IS_TRANSFER_MONEY_FROM_PREV_PERIODS");

                // Create or update is chosen by isEditMode, and the start date is passed without
                // its time of day.
                if (!isEditMode) {
                    budget = ObdeTraManager.sharedManager().createRepeatableBudgetWithName(name, comment,
                            payee, amount, carriedBalance, currencyName, checkedAccounts, checkedCategories, tagsPredicateToMonitor, DateHelper.timelessDateFromDate(startDate),
                            duration, durationUnit, broughtForward, isCarryBlnFrwd, selectedIconFileName);
               } else {

                    budget = ObdeTraManager.sharedManager()
                            .updateRepeatableBudget(budgetToEdit, name, comment, payee, amount,
                                    carriedBalance, balanceDisplayMode,
                                    currencyName, checkedAccounts, checkedCategories, tagsPredicateToMonitor,
                                    DateHelper.timelessDateFromDate(startDate), duration, durationUnit, broughtForward, broughtForward, selectedIconFileName);

                }

            } else {

                // The end date is already the exclusive midnight from setBudgetEndDate;
                // timelessDateFromDate is applied to it again.
                if(!isEditMode){
                    budget = ObdeTraManager.sharedManager().createBudgetWithName(
                            name, comment, payee, amount, currencyName, checkedAccounts, checkedCategories, tagsPredicateToMonitor, DateHelper.timelessDateFromDate(startDate), DateHelper.timelessDateFromDate(endDate), selectedIconFileName);
                }
                else{
                    budget = ObdeTraManager.sharedManager().updateBudget(
                            budgetToEdit, name, comment, payee, amount, balanceDisplayMode, currencyName, checkedAccounts, checkedCategories, tagsPredicateToMonitor,
                            DateHelper.timelessDateFromDate(startDate), DateHelper.timelessDateFromDate(endDate), selectedIconFileName);
                }
            }

			return "";
		}

		 protected void onPostExecute() {
			CreateBudgetActivity.this.doneButton.setEnabled(true );

			// Hides the progress dialog only if it is still showing before the screen closes.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			CreateBudgetActivity.this.goBack();
		}

		 protected void onPreExecute() {
            doneButton.setEnabled(false);
            dialog.setMessage(getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_LBL11));
            dialog.setCancelable(false);
            dialog.show();

			 // Line breaks in the name become spaces, for example "Food\nWeek" is saved as "Food
			 // Week".
			 String name = budgetNameTextField.getText().toString().replace("\n", " "  );
             name = name.replace("\r", " ");

            budgetParamsDict.put("BUDGET_NAME", name);
            budgetParamsDict.put("BUDGET_IS_REPEATABLE", budgetIsRepeat);
            // Notes are always empty and the description is always "Desc"; the form has no fields
            // for either.
            budgetParamsDict.put("BUDGET_NOTES", "");
            budgetParamsDict.put("BUDGET_DESCRIPTION", "Desc");
            budgetParamsDict.put("BUDGET_BALANCE", budgetAmountTextField.getText().toString());
            budgetParamsDict.put("BUDGET_CURRENCY", budgetCurrencyName);
            budgetParamsDict.put("BUDGET_ACCOUNTS_TO_MONITOR", accountsToMonitorArray);
            budgetParamsDict.put("BUDGET_CATEGORIES_TO_MONITOR", categoriesToMonitorArray);
            budgetParamsDict.put("BUDGET_START_DATE", budgetStartDate);
            budgetParamsDict.put("BUDGET_CARRIED_BALANCE", budgetCarriedBlnTextField.getText().toString());
            budgetParamsDict.put("BALANCE_DISPLAY_MODE", Account.BalanceDisplayModeEnum.BalanceDisplayModeCPS);

            // Tags are saved as one OR predicate string, so a transaction with any of the named
            // tags counts.
            if (!tagsPredicateField.getTagsNames().isEmpty()) {
				budgetParamsDict.put("BUDGET_TRANSACTIONS_TAGS_PREDICATE", TagsPredicate.ORPredicateStringFromTagsNames(tagsPredicateField.getTagsNames()));
			}

			if(isEditMode){
				budgetParamsDict.put("BUDGET_TO_EDIT", budgetToEdit);
				// Overwrites the CPS display mode set above with the edited budget's own mode.
				budgetParamsDict.put("BALANCE_DISPLAY_MODE", budgetToEdit.getBalanceDisplayMode());

				// A one-off budget gets only the end date; a repeating one gets the duration, unit
				// and transfer flags, the keys doInBackground reads for each kind.
				if(!budgetIsRepeat){
					budgetParamsDict.put("BUDGET_END_DATE", budgetEndDate);
				}else{
					budgetParamsDict.put("BUDGET_DURATION", NumberFormatHelper.stripNumberFormatFromString(budgetRepeatDurationTextField.getText().toString()));
					budgetParamsDict.put("BUDGET_DURATION_UNIT", selectedTimeUnit);
					budgetParamsDict.put("BUDGET_IS_TRANSFER_MONEY", budgetTransferMoneyEnabled);
					budgetParamsDict.put("BUDGET_IS_TRANSFER_MONEY_FROM_PREV_PERIODS", budgetTransferMoneyFromPrevPeriodEnabled);
				}
			}
			else{
				if(!budgetIsRepeat){
					budgetParamsDict.put("BUDGET_END_DATE", budgetEndDate);
				}else{
					budgetParamsDict.put("BUDGET_DURATION", NumberFormatHelper.stripNumberFormatFromString(budgetRepeatDurationTextField.getText().toString()));
					budgetParamsDict.put("BUDGET_DURATION_UNIT", selectedTimeUnit);
					budgetParamsDict.put("BUDGET_IS_TRANSFER_MONEY", budgetTransferMoneyEnabled);
					budgetParamsDict.put("BUDGET_IS_TRANSFER_MONEY_FROM_PREV_PERIODS", budgetTransferMoneyFromPrevPeriodEnabled);
				}

			}
		}
	}

	/**
	 * Sends the toolbar back button through onBackPressed, so the password and custom keyboard
	 * checks apply to it too.
	 */
	public static void onBackClicked(CreateBudgetActivity createBudgetActivity, View view) {
		createBudgetActivity.onBackPressed();
	}

}
