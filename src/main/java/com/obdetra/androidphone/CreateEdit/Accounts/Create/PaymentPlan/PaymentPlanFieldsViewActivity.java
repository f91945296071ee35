/*
 * Collects a loan's payment-plan settings (paying account, principal and interest categories,
 * payee and plan type) into one options map received from the caller, and hands that map back as
 * the result when the done button is tapped. That map is the only shared state: onCreate seeds
 * each field from it, dialogFieldDidChanged writes each change back through the private setters,
 * and onResume or the schedule button build a "PaymentPlan" schedule from its amount, APR, month
 * count, dates and currency when none is stored yet. The schedule button opens
 * PaymentPlanViewActivity with that schedule, and an edited schedule coming back replaces the
 * stored one. Results of field dialogs go first to the field recorded in dialogFieldWillChange.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.PaymentPlan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.DialogPushFieldView;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.DialogValuePickerField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionAccountField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionCategoryField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionPayeeField;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlan;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlanItem;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PaymentPlanFieldsViewActivity extends ProtectedActivity implements View.OnClickListener, DialogPushFieldView.OnDialogPushListener, DialogFieldView.DialogFieldListener, DialogFieldView.TransactionDataSelectorFieldListener
{
	/**
	 * Key of the options map both in the starting intent and in the result intent built by
	 * onClick.
	 */
	public static final String EXTRA_PAYMENT_PLAN_OPTIONS = "EXTRA_PAYMENT_PLAN_OPTIONS";
	/**
	 * When present, this account is left out of the accounts offered for payments.
	 */
	public static final String EXTRA_EDITING_ACCOUNT = "EXTRA_EDITING_ACCOUNT";
	/**
	 * Read into shouldUpdatePaymentPlan, which onActionButtonTapped sets to false after generating
	 * a new schedule.
	 */
	public static final String EXTRA_SHOULD_UPDATE_PAYMENT_PLAN = "EXTRA_SHOULD_UPDATE_PAYMENT_PLAN";
	
	public static final int ACTIVITY_RESULT_PAYMENT_PLAN = 0x2A7; // 671
	
	/**
	 * Every setting lives here under string keys such as "AccountForPayment",
	 * "CategoryForPrincipal", "PayeeName", "PlanType" and "PaymentPlan"; a missing key means
	 * nothing is chosen, and the map is replaced by the caller's one when that extra is present.
	 */
	private HashMap<String, Object> paymentPlanOptions = new HashMap<String, Object>();
	private Account editingAccount;
	private boolean shouldUpdatePaymentPlan;
	
	private LinearLayout viewContainerFields;
	private ImageButton doneButton;
	private TransactionAccountField accountLoanSelectAccount;
	private TransactionCategoryField accountLoanCategoryForPrincipal;
	private TransactionCategoryField accountLoanCategoryForInterest;
	private TransactionPayeeField accountLoanPayee;
	private DialogValuePickerField accountLoanPlanType;

	// Payment Schedule button
	private DialogPushFieldView accountPushDetails;
	/**
	 * Field whose dialog is open, kept so onActivityResult can offer it the result before handling
	 * the schedule screen.
	 */
	private DialogFieldView fieldTriggeringModalSelection;
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_payment_plan_fields_activity);
		
		// Without extras the map stays empty, no account is excluded and the flag stays false.
		Bundle extras = getIntent().getExtras();
		
		if (extras != null)
		{
			if (extras.containsKey(EXTRA_PAYMENT_PLAN_OPTIONS))
				paymentPlanOptions = (HashMap<String, Object>)extras.getSerializable(EXTRA_PAYMENT_PLAN_OPTIONS);
			
			if (extras.containsKey(EXTRA_EDITING_ACCOUNT))
        		editingAccount = (Account)extras.getSerializable(EXTRA_EDITING_ACCOUNT);
		
			if (extras.containsKey(EXTRA_SHOULD_UPDATE_PAYMENT_PLAN))
        		shouldUpdatePaymentPlan = extras.getBoolean(EXTRA_SHOULD_UPDATE_PAYMENT_PLAN);
		}
		
		
		viewContainerFields = (LinearLayout)findViewById(R.id.viewContainerFields);
		doneButton = (ImageButton)findViewById(R.id.doneButton);
		// Taps on done go to onClick, which returns the map.
		doneButton.setOnClickListener(this);
		
		/** CONFIGURE TRANSACTION ACCOUNT FIELD **/
		accountLoanSelectAccount = new TransactionAccountField(this, viewContainerFields);
		accountLoanSelectAccount.setDialogFieldListener(this);
		// A single selection is allowed, so only the first selected account is ever read in
		// dialogFieldDidChanged.
		accountLoanSelectAccount.setNeedsTwoSections(false);
		accountLoanSelectAccount.setAllowMultipleSelection(false);
		accountLoanSelectAccount.getTitleLabel().setText(com.obdetra.libmoneywiz.R.string.LABEL_ACCOUNT_USED_FOR_PAYMENTS);
		
		// The field takes a list, so the stored account is wrapped as a one-element selection.
		if(paymentPlanOptions.containsKey("AccountForPayment"))
		{
			ArrayList<Account> selectedAccounts = new ArrayList<Account>();
			
			Account accountForPayment = (Account)paymentPlanOptions.get("AccountForPayment");
			
			selectedAccounts.add(accountForPayment);
    		
			accountLoanSelectAccount.setSelectedAccounts(selectedAccounts);
		}
				
		if(editingAccount != null)
		{
			List<Account> availableAccounts = ObdeTraManager.sharedManager().getUser().accountsArray();
			
			// Taking out the account being edited keeps it from being chosen as its own payment
			// account; the field then gets a new list built from what remains.
			availableAccounts.remove(editingAccount);
			
			accountLoanSelectAccount.setAvailableAccounts(new ArrayList<Account>(availableAccounts));
		}
		
		viewContainerFields.addView(accountLoanSelectAccount);
		
		
		/** CONFIGURE TRANSACTION CATEGORY FIELD FOR PRINCIPAL **/
		accountLoanCategoryForPrincipal = new TransactionCategoryField(this, viewContainerFields);
		accountLoanCategoryForPrincipal.setDialogFieldListener(this);
		// Selection starts cleared and is set below only if the map holds a category.
		accountLoanCategoryForPrincipal.setSelectedCategories(null);
		accountLoanCategoryForPrincipal.setMultiselect(false);
		accountLoanCategoryForPrincipal.setCategoryMask(Category.CategoryTypeEnum.CategoryTypeExpenses); // TODO: maybe need to search for category that is an income category
				
		accountLoanCategoryForPrincipal.getTitleLabel().setText(com.obdetra.libmoneywiz.R.string.LABEL_CATEGORY_PRINCIPAL);
		
		// Same one-element wrapping as for the account, using the stored principal category.
		if(paymentPlanOptions.containsKey("CategoryForPrincipal"))
		{
			ArrayList<Category> selectedCategories = new ArrayList<Category>();
			
			Category categoryForPrincipal = (Category)paymentPlanOptions.get("CategoryForPrincipal");
			
			selectedCategories.add(categoryForPrincipal);
    		
			accountLoanCategoryForPrincipal.setSelectedCategories(selectedCategories);
		}
		
		viewContainerFields.addView(accountLoanCategoryForPrincipal);
		
		
		/** CONFIGURE TRANSACTION CATEGORY FIELD FOR INTERST **/
		accountLoanCategoryForInterest = new TransactionCategoryField(this, viewContainerFields);
		accountLoanCategoryForInterest.setDialogFieldListener(this);
		accountLoanCategoryForInterest.setSelectedCategories(null);
		accountLoanCategoryForInterest.setMultiselect(false);
		accountLoanCategoryForInterest.setCategoryMask(Category.CategoryTypeEnum.CategoryTypeExpenses); // TODO: maybe need to search for category that is a expense category
		accountLoanCategoryForInterest.getTitleLabel().setText(com.obdetra.libmoneywiz.R.string.LABEL_CATEGORY_INTEREST);
		
		// Same one-element wrapping, using the stored interest category.
		if(paymentPlanOptions.containsKey("CategoryForInterest"))
		{
			ArrayList<Category> selectedCategories = new ArrayList<Category>();
			
			Category categoryForInterest = (Category)paymentPlanOptions.get("CategoryForInterest");
			
			selectedCategories.add(categoryForInterest);
    		
			accountLoanCategoryForInterest.setSelectedCategories(selectedCategories);
		}
		
		viewContainerFields.addView(accountLoanCategoryForInterest);
		
		
		/** CONFIGURE TRANSACTION PAYEE FIELD **/
		accountLoanPayee = new TransactionPayeeField(this, viewContainerFields);
		// The payee field reports both a picked suggestion through didSelectObject and an edit
		// through dialogFieldDidChanged; suggestions show in the layout's history scroll view.
		accountLoanPayee.setTransactionDataSelectorFieldListener(this);
		accountLoanPayee.setDialogFieldListener(this);
		accountLoanPayee.setScrollviewHistorySuggestions(findViewById(R.id.scrollviewHistorySuggestions));
				
		// Restored only when stored; setPayeeName never stores a null or empty name.
		if(paymentPlanOptions.containsKey("PayeeName"))
			accountLoanPayee.setPayee((String)paymentPlanOptions.get("PayeeName"));
		
		viewContainerFields.addView(accountLoanPayee);
		
		
		/** CONFIGURE TRANSACTION PLAN TYPE FIELD **/
		int numberOfPlanTypes = 2;

		ArrayList<String> titles = new ArrayList<String>(numberOfPlanTypes);
		ArrayList<Integer> values = new ArrayList<Integer>(numberOfPlanTypes);
		
		for(int i = 0; i < numberOfPlanTypes; i++)
		{
			titles.add(PaymentPlan.planTypeNameForPlanType(i));
			values.add(i);
		}
		
		// Defaulting to type 0 makes sure the key exists, because setSelectedValue below and
		// onActionButtonTapped both unbox this value.
		if (!paymentPlanOptions.containsKey("PlanType"))
			paymentPlanOptions.put("PlanType", 0);
		
		accountLoanPlanType = new DialogValuePickerField(this, viewContainerFields);
		accountLoanPlanType.setTransactionDataSelectorFieldListener(this);
		accountLoanPlanType.setDialogFieldListener(this);
		accountLoanPlanType.getTitleLabel().setText(R.string.LABEL_PLAN_TYPE);
		accountLoanPlanType.setTitlesAndValues(titles, values);
		accountLoanPlanType.setSelectedValue((Integer)paymentPlanOptions.get("PlanType"));
		
		viewContainerFields.addView(accountLoanPlanType);
		
		
		/** CONFIGURE PAYMENT SCHEDULE BUTTON **/
		accountPushDetails = new DialogPushFieldView(this, viewContainerFields);
		// This row is not a value field; tapping it calls onActionButtonTapped, which opens the
		// schedule screen.
		accountPushDetails.getTitleLabel().setText(com.obdetra.libmoneywiz.R.string.LBL_PAYMENT_SCHEDULE);
		accountPushDetails.setOnDialogPushListener(this);
		
		viewContainerFields.addView(accountPushDetails);
		
		/** ADD THE LAST HORIZONTAL LINE BELOW THE PUSH FIELD VIEW **/
		View line = new View(this);
		
		line.setBackgroundResource(R.drawable.form_control_container);
		
		// Closing divider under the last row, 1 dp tall, converted to pixels and cut to an int.
		viewContainerFields.addView(line, 
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						(int)GraphicsHelper.pxFromDp(this, 1)));
	}
	
	@Override
	public void onResume()
    {
		super.onResume();
		
		// The schedule is built only when none is stored, so a schedule passed in or returned
		// edited from the schedule screen survives later resumes.
		if(!paymentPlanOptions.containsKey("PaymentPlan"))
		{
			double principalAmount = 0;
			
			// Amounts must be stored as Double and month counts as Integer, or these casts throw;
			// a missing key leaves 0 or null.
			if(paymentPlanOptions.containsKey("PrincipalAmount"))
				principalAmount = (Double)paymentPlanOptions.get("PrincipalAmount");
			
			double apr = 0;
			
			if(paymentPlanOptions.containsKey("APR"))
				apr = (Double)paymentPlanOptions.get("APR");
			
			int numberOfMonths = 0;
			if(paymentPlanOptions.containsKey("NumberOfMonths"))
				numberOfMonths = (Integer)paymentPlanOptions.get("NumberOfMonths");
			
			Date startDate = null;
			
			if(paymentPlanOptions.containsKey("StartDate"))
				startDate = (Date)paymentPlanOptions.get("StartDate");
			
			Date firstDueDate = null;
			
			if(paymentPlanOptions.containsKey("FirstDueDate"))
				firstDueDate = (Date)paymentPlanOptions.get("FirstDueDate");
			
			String paymentCurrency = null;
			
			if(paymentPlanOptions.containsKey("PrincipalCurrency"))
				paymentCurrency = (String)paymentPlanOptions.get("PrincipalCurrency");
				
			
			ArrayList<PaymentPlanItem> paymentPlan = Account.generatePaymentPlan(principalAmount, apr, numberOfMonths, startDate, firstDueDate, paymentCurrency);
	       
			// Storing the result makes this whole block a no-op on every later resume.
			paymentPlanOptions.put("PaymentPlan", paymentPlan);
		}
    }
	
	
	/**
	 * Each optional setter puts a non-null value and removes the key on null, so containsKey stays
	 * the test for whether something is chosen.
	 */
	private void setCategoryForPrincipal(Category categoryForPrincipal)
	{	
		if (categoryForPrincipal != null)
			paymentPlanOptions.put("CategoryForPrincipal", categoryForPrincipal);
		else
			paymentPlanOptions.remove("CategoryForPrincipal");
	}
	
	private void setCategoryForInterest(Category catetoryForInterest)
	{	
		if (catetoryForInterest != null)
			paymentPlanOptions.put("CategoryForInterest", catetoryForInterest);
		else
			paymentPlanOptions.remove("CategoryForInterest");
	}
	
	private void setAccountForPayments(Account accountForPayments)
	{	
		if (accountForPayments != null)
			paymentPlanOptions.put("AccountForPayment", accountForPayments);
		else
			paymentPlanOptions.remove("AccountForPayment");
	}
	
	/**
	 * Plan type is always stored, never removed, matching the default set in onCreate.
	 */
	private void setPlanType(int planType)
	{	
		paymentPlanOptions.put("PlanType", planType);
	}
	
	private void setPayeeName(String payeeName)
	{	
		// Null or empty names both remove the key, so "" is never stored.
		if(payeeName != null && payeeName.length() > 0)
			paymentPlanOptions.put("PayeeName", payeeName);
		else
			paymentPlanOptions.remove("PayeeName");
	}

	@Override
	public void onClick(View v)
	{
		Intent returnIntent = new Intent();
		
		// Payee text is read from the field here, so the returned map holds what the field shows
		// at the moment done is tapped.
		setPayeeName(accountLoanPayee.getPayee());
			
		returnIntent.putExtra(EXTRA_PAYMENT_PLAN_OPTIONS, paymentPlanOptions);
		
		// The result must be set before onBackPressed finishes the activity.
		setResult(RESULT_OK, returnIntent);
		
		onBackPressed();
	}
	
	@Override
	public void dialogFieldDidChanged(DialogFieldView dialogFieldView)
	{
		// Fields are told apart by identity, since all of them share this one listener.
		if (dialogFieldView == accountLoanSelectAccount)
		{
			// The first selected account is stored; a null or empty selection passes null, which
			// removes the key.
			setAccountForPayments(accountLoanSelectAccount.getSelectedAccounts() != null && accountLoanSelectAccount.getSelectedAccounts().size() > 0 ? (Account)accountLoanSelectAccount.getSelectedAccounts().get(0) : null);
		}
		else if(dialogFieldView == accountLoanCategoryForPrincipal)
		{
			setCategoryForPrincipal(accountLoanCategoryForPrincipal.getSelectedCategories() != null && accountLoanCategoryForPrincipal.getSelectedCategories().size() > 0 ? accountLoanCategoryForPrincipal.getSelectedCategories().get(0) : null);
		}
		else if(dialogFieldView == accountLoanCategoryForInterest)
		{
			setCategoryForInterest(accountLoanCategoryForInterest.getSelectedCategories() != null && accountLoanCategoryForInterest.getSelectedCategories().size() > 0 ? accountLoanCategoryForInterest.getSelectedCategories().get(0) : null);
		}
		else if(dialogFieldView == accountLoanPayee)
		{
			setPayeeName(accountLoanPayee.getPayee());
		}
		else if(dialogFieldView == accountLoanPlanType)
		{
			// The picked index, 0 or 1, becomes the stored plan type.
			setPlanType(accountLoanPlanType.getSelectedValue());
		}
	}

	@Override
	public boolean dialogFieldWillChange(DialogFieldView dialogFieldView)
	{
		// Called before a field opens its dialog; returning false does not change
		// fieldTriggeringModalSelection being recorded.
		this.fieldTriggeringModalSelection = dialogFieldView;
		
		return false;
	}

	@Override
	public void didSelectObject(DialogFieldView dialogFieldView, Object data)
	{
		// not implemented
	}

	@Override
	public void onActionButtonTapped(DialogPushFieldView button)
	{
		// Same schedule build as onResume, for when this runs before a schedule exists; it also
		// clears shouldUpdatePaymentPlan.
		if (!paymentPlanOptions.containsKey("PaymentPlan"))
		{
			double principalAmount = 0;
			
			if(paymentPlanOptions.containsKey("PrincipalAmount"))
				principalAmount = (Double)paymentPlanOptions.get("PrincipalAmount");
			
			double apr = 0;
			
			if(paymentPlanOptions.containsKey("APR"))
				apr = (Double)paymentPlanOptions.get("APR");
			
			int numberOfMonths = 0;
			if(paymentPlanOptions.containsKey("NumberOfMonths"))
				numberOfMonths = (Integer)paymentPlanOptions.get("NumberOfMonths");
			
			Date startDate = null;
			
			if(paymentPlanOptions.containsKey("StartDate"))
				startDate = (Date)paymentPlanOptions.get("StartDate");
			
			Date firstDueDate = null;
			
			if(paymentPlanOptions.containsKey("FirstDueDate"))
				firstDueDate = (Date)paymentPlanOptions.get("FirstDueDate");
			
			String paymentCurrency = null;
			
			if(paymentPlanOptions.containsKey("PrincipalCurrency"))
				paymentCurrency = (String)paymentPlanOptions.get("PrincipalCurrency");
				
			
			ArrayList<PaymentPlanItem> paymentPlan = Account.generatePaymentPlan(principalAmount, apr, numberOfMonths, startDate, firstDueDate, paymentCurrency);
	       
			paymentPlanOptions.put("PaymentPlan", paymentPlan);
			
			shouldUpdatePaymentPlan = false;
		}
		
		Intent intent = new Intent(this, PaymentPlanViewActivity.class);
        
        // Plan type 0 is sent as true, any other type as false; for example type 1 gives false.
        intent.putExtra(PaymentPlanViewActivity.EXTRA_EQUAL_PAYMENTS, (Integer)paymentPlanOptions.get("PlanType") == 0);
        intent.putExtra(PaymentPlanViewActivity.EXTRA_PAYMENT_PLAN, (ArrayList<PaymentPlanItem>)paymentPlanOptions.get("PaymentPlan"));		
        // The schedule screen checks its principal total against this amount before it will
        // return.
        intent.putExtra(PaymentPlanViewActivity.EXTRA_PAYMENT_AMOUNT, (Double)paymentPlanOptions.get("PrincipalAmount"));
        
        startActivityForResult(intent, PaymentPlanViewActivity.ACTIVITY_RESULT_PAYMENT_PLAN_VIEW);
	}
	
	@Override
	public void startFragmentForResult(Intent intent, int requestCode)
    {
    	// Throws every time; child screens are started with startActivityForResult and answered in
    	// onActivityResult.
    	throw new RuntimeException("Not Implemented, Change this class from Activity to Fragment then call StartFragmentForResult.");
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
				
		// The result goes first to the field that opened a dialog; the schedule result is handled
		// only when no field is recorded or that field returns false.
		if(fieldTriggeringModalSelection == null || (fieldTriggeringModalSelection != null && !fieldTriggeringModalSelection.onActivityResult_2(requestCode, resultCode, data)))
		{
			if(requestCode == PaymentPlanViewActivity.ACTIVITY_RESULT_PAYMENT_PLAN_VIEW)
			{
    			// A cancelled schedule screen leaves the stored schedule unchanged.
    			if (resultCode == RESULT_OK)
    			{
        			if (data != null && data.hasExtra(PaymentPlanViewActivity.EXTRA_PAYMENT_PLAN))
        			{
        				// The edited schedule replaces the stored one, and onResume will not
        				// rebuild it while the key exists.
        				paymentPlanOptions.put("PaymentPlan", (ArrayList<PaymentPlanItem>)data.getSerializableExtra(PaymentPlanViewActivity.EXTRA_PAYMENT_PLAN));
            		}
    			}
			}
		}
	}
}
