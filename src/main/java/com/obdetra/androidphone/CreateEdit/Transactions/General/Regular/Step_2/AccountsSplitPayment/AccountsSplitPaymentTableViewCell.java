/*
 * Shows one account as a row of a split-payment list: name, icon, a circle coloured by whether the
 * balance is negative, an editable amount and a lock toggle. setAccount fills the row and fixes
 * the currency and total that later edits use. Typing goes through a shared custom numpad.
 * didBeginEditing stores the starting amount, and onTextChanged reports each real edit to the
 * listener. The owner can then call lockIfChanged to lock rows whose amount differs from that
 * starting value.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.General.Regular.Step_2.AccountsSplitPayment;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.UIThemedTextFieldMultisize;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.Utils.MWAccountBallance;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.brivivik.androidphone_free.R;

import java.util.HashMap;

public class AccountsSplitPaymentTableViewCell extends RelativeLayout
		implements View.OnClickListener, CustomKeyboardManager.OnCustomKeyboardListener, TextWatcher
{
	/**
	 * Lets the owner keep every split consistent: it hears about lock toggles and amount edits,
	 * and it can refuse an edit through wantChangeSplitedPayment.
	 */
	public interface OnAccountsSplitPaymentTableViewCellListener {
		void didChangeLockOption(AccountsSplitPaymentTableViewCell cell, boolean isLocked);

		boolean wantChangeSplitedPayment(AccountsSplitPaymentTableViewCell cell);

		void didChangeSplitedPayment(AccountsSplitPaymentTableViewCell cell, double amount);

		void didTapAmountButton(AccountsSplitPaymentTableViewCell cell, boolean isTapped);
	}

	private double amount;
	/**
	 * The whole payment, used as the upper bound when checking a typed amount.
	 */
	private double totalPaymentAmount;
	/**
	 * The row's position, used only to alternate the background.
	 */
	private int indexPath;
	/**
	 * True between didBeginEditing and didEndEditing. onTextChanged ignores text changes outside
	 * that window.
	 */
	private boolean isReallyEditing;
	
	private boolean isLocked;
	private String currencyName;

	private RelativeLayout parentView;
	private ImageView iconImageView;
	private ImageView categoryFrame;
	private TextView nameLabel;
	private UIThemedTextFieldMultisize txtNumpad;
	private ImageView btnLock;
	
	private CustomKeyboardManager mCustomKeyboard;

	private OnAccountsSplitPaymentTableViewCellListener mOnAccountsSplitPaymentTableViewCellListener;

	public AccountsSplitPaymentTableViewCell(Context context) {
		super(context);
	}

	/**
	 * The keyboard manager is shared and passed in from outside. This cell registers its field
	 * with it and listens to it.
	 */
	public AccountsSplitPaymentTableViewCell(Context context, ViewGroup parent, CustomKeyboardManager customKeyboard)
	{
		super(context);
		
		//load layout
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.cell_flat_split_payment, parent, false);
		this.addView(v);		
		
		parentView = (RelativeLayout) v.findViewById(R.id.parentView);
		
		//UI Elements
		txtNumpad = (UIThemedTextFieldMultisize)v.findViewById(R.id.txtNumpad);
		txtNumpad.addTextChangedListener(this);
		 
		btnLock = (ImageView)this.findViewById(R.id.btnLock);
		btnLock.setOnClickListener(this); 
		
		nameLabel = (TextView)v.findViewById(R.id.nameLabel);
		categoryFrame = (ImageView)v.findViewById(R.id.categoryFrame);
		iconImageView = (ImageView)v.findViewById(R.id.iconImageView);
		
		//custom number pad
		mCustomKeyboard = customKeyboard;
		mCustomKeyboard.registerEditText(txtNumpad, 2, true, false, 2, false); 
		mCustomKeyboard.addOnCustomKeyboardListener(this);
		
		if(!this.isInEditMode())
			GraphicsHelper.applyCustomFont(getContext(), this);
	}
	
	private void onLockButtonTouched()
	{
		// Toggling always notifies the listener. Calling setIsLocked directly does not.
		setIsLocked(!isLocked);
		
		if (mOnAccountsSplitPaymentTableViewCellListener != null) {
			mOnAccountsSplitPaymentTableViewCellListener.didChangeLockOption(this, isLocked);
		}
	}
	
	private void setAmount(double value)
	{		 	 
		String formatedNumber = NumberFormatHelper.formatTextFieldNumber(value ,currencyName);
	 
		txtNumpad.setTextWithoudListeners(formatedNumber);
	}
	 
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}
	
	/**
	 * Null until the first edit starts, so lockIfChanged returns false for a row that was never
	 * edited.
	 */
	private Double amountBeforeLastEditing;

	@Override
	public void didBeginEditing(EditText editText) {
		// The keyboard listener is shared, so events for other rows' fields are ignored.
		if(editText != this.txtNumpad)
			return; 
		
		isReallyEditing = true;
		amountBeforeLastEditing = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(txtNumpad.getText().toString()));
		// The listener is called here without a null check, so it must be set before the user can
		// edit.
		if (this.mOnAccountsSplitPaymentTableViewCellListener.wantChangeSplitedPayment(this)) {
			SharedPreferences prefs = this.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
			 
			// The first edit goes to the listener's didTapAmountButton, and every later edit opens
			// the numpad directly. The flag is stored after either path, in private preferences.
			if(prefs.getBoolean("IsFirstResponder", false)){
				mCustomKeyboard.showCustomKeyboard(txtNumpad);
			}else{
				mOnAccountsSplitPaymentTableViewCellListener.didTapAmountButton(this, true);
			}
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("IsFirstResponder", true);
			editor.apply();
		}
		 
	}

	@Override
	public void didEndEditing(EditText editText) {
		isReallyEditing = false;
	}
	 
	public TextView getNameLabel() {
		return nameLabel;
	}
 
	public void hideKeyboard() {
		mCustomKeyboard.hideCustomKeyboard();
	}

	public boolean isLocked() {
		return isLocked;
	}
	
	/**
	 * Locks the row only when both the starting and the current text parse and the values differ.
	 * For example, 100 before and 120 now locks the row and returns true. An unparsable value on
	 * either side returns false.
	 */
	public boolean lockIfChanged()
	{
		Double currentAmount = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(txtNumpad.getText().toString()));
		
		if(amountBeforeLastEditing != null && currentAmount != null){
			if(amountBeforeLastEditing.doubleValue() != currentAmount.doubleValue()){
				setIsLocked(true);
				return true;
			}
		}
		
		return false;
	}
		
	@Override
	public void onClick(View view) {

		if(view == btnLock){
			onLockButtonTouched();
		}
		
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
		 
		if( text.hashCode() != txtNumpad.getText().hashCode() )
			return;
		
		// Text set while not editing, such as from setAccount, is not reported to the listener.
		if(!isReallyEditing)
			return;
		
		String raw = txtNumpad.getText().toString();
		raw = NumberFormatHelper.stripNumberFormatFromString(raw);
		
		// The amount is parsed after the formatting is stripped. The listener then receives it on
		// every real keystroke, even when it reaches the total.
		Double value = NumberHelper.parseDouble(raw);
		if(value == null)
			value = 0.0; // an unparsable amount counts as zero
		
		mOnAccountsSplitPaymentTableViewCellListener.didChangeSplitedPayment(this, value);
		
		//Check if amout over limit
		if (Math.abs(value) >= Math.abs(totalPaymentAmount) && raw != null && raw.length() > 0)
		{
			String subString = raw.substring(0, raw.length() - 1);  
			
			if (subString == null || subString.length() == 0)
				return;

			NumberHelper.parseDouble(subString);
		 
			return;
		}
		else {
			
			Double amountDouble = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(txtNumpad.getText().toString()));
			
			//rewrite the text unless the amount changed
			if (amountDouble == null || value == 0 || value.doubleValue() == amountDouble.doubleValue())
			{
				txtNumpad.setTextWithoudListeners(raw);
		    }
		}
	}
	
	public void recomputeLayout()
	{
	}
	
	/**
	 * Must run before editing, since it sets the currency used for formatting and the total used
	 * by onTextChanged.
	 */
	public void setAccount(Account account, double percentage, double totalAmount, String currencyName, int indexPath) {

		this.currencyName = currencyName; 
		this.indexPath = indexPath;
		
		nameLabel.setText(account.getName());
		this.totalPaymentAmount = totalAmount;
		txtNumpad.setCurrency(currencyName);
		// The percentage is out of 100. A total of 250 at 40 percent shows 250 * 40 / 100 = 100.
		amount = totalAmount * percentage / 100.0;
		setAmount(amount);

		String iconFileName = account.getIconFileName();
		// With no custom icon, a stock icon is picked by account type, and any unlisted type gets
		// the online icon.
		if (iconFileName == null || iconFileName.length() == 0) {

			if (account.getAccountType().equals("CashAccount")) {
				iconFileName = "create_account_cash_icon";
			}
			else if (account.getAccountType().equals("BankChequeAccount")) {
				iconFileName = "create_account_checking_icon";
			}
			else if (account.getAccountType().equals("CreditCardAccount")) {
				iconFileName = "create_account_credit_icon";
			}
			else if (account.getAccountType().equals("BankSavingAccount")) {
				iconFileName = "create_account_savings_icon";
			}
			else if (account.getAccountType().equals("LoanAccount")) {
				iconFileName = "create_account_loan_icon";
			}
			else if (account.getAccountType().equals("InvestmentAccount")) {
				iconFileName = "create_account_investment_icon";
			}
			else if (account.getAccountType().equals("ForexAccount")) {
				iconFileName = "create_account_forex_icon";
			}
			else {
				iconFileName = "create_account_online_icon";
			}
		}
		
		try {
			// The drawable id is looked up by name through reflection. If no drawable has that
			// name, the error is logged and the icon is left unchanged.
			int fileNameInt = R.drawable.class.getField(iconFileName).getInt(null);
			iconImageView.setImageResource(fileNameInt);
		} catch(Exception e) {
			Log.e("error", "Failure to get drawable id.", e);
		}
		
		// The balance counts as zero when the balance dictionary has no BalanceNumber entry.
		Double balance = 0.0;
		
		HashMap<String, Object> info = MWAccountBallance.balanceDictionaryForAccount(account);

		if (info.containsKey("BalanceNumber")) {
			balance = (Double)info.get("BalanceNumber");
		}
		
		GraphicsHelper.filledImageFrom(iconImageView, getResources().getColor(R.color.white));
		categoryFrame.setImageResource(R.drawable.shape_circle_grey);
		
		// The circle gets one style for a negative balance in the account's currency and another
		// style otherwise.
		if (NumberFormatHelper.isCurrencyNumberNegative(balance, account.getCurrencyName()))
			GraphicsHelper.filledIconBackgroundCircle(categoryFrame, 0);
		else
			GraphicsHelper.filledIconBackgroundCircle(categoryFrame, 3);
		
		// Even positions get the first background and odd positions the second, which gives the
		// list alternating rows.
		if(this.indexPath % 2 == 0)
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		else
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
	}

	public void setIsLocked(boolean aIsLocked)
	{
		// Only the stored flag and the icon and tint change here. The listener is not notified.
		isLocked = aIsLocked;
		if (isLocked) {
			
			btnLock.setImageResource(R.drawable.btn_locked);
			GraphicsHelper.filledImageFrom(btnLock, getContext().getResources().getColor(R.color.APP_COLOR_RED));
		}
		else {
			btnLock.setImageResource(R.drawable.btn_unlocked);
			GraphicsHelper.filledImageFrom(btnLock, getContext().getResources().getColor(R.color.APP_COLOR_GREEN));
		}
	}
	
	public void setOnAccountsSplitPaymentTableViewCellListener(
			OnAccountsSplitPaymentTableViewCellListener listener) {
		mOnAccountsSplitPaymentTableViewCellListener = listener;
	}
}
