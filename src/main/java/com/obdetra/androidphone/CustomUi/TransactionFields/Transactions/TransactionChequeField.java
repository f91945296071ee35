/*
 * Holds a cheque number typed through the app's custom numeric keyboard, plus an optional Next
 * button that asks a delegate for the following cheque number and fills it in. setupField
 * registers the text box with the keyboard manager, which must first be supplied through
 * setCustomKeyboardManager. becomeFirstResponder then shows that keyboard. isValid accepts an
 * empty box or a hidden Next button; otherwise it needs the parsed value, truncated to a long, to
 * be at least 1.
 */
package com.obdetra.androidphone.CustomUi.TransactionFields.Transactions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.brivivik.androidphone_free.R;

public class TransactionChequeField extends DialogFieldView implements View.OnClickListener {
	private EditText descriptionField;
	private Button btnNext;
	
	/**
	 * Supplies the next cheque number when Next is tapped; may stay null, in which case Next does
	 * nothing.
	 */
	private TransactionDataSelectorFieldDelegate mTransactionDataSelectorFieldDelegate;
	
	public TransactionChequeField(Context context, ViewGroup rootView) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflatedView = inflater.inflate(R.layout.custom_transaction_cheque_field, this, false);
        
        // Attach to current root view
        this.addView(inflatedView);
        
        titleLabel = (TextView) inflatedView.findViewById(R.id.titleLabel);
        descriptionField = ((EditText)inflatedView.findViewById(R.id.descriptionField));
        descriptionField.setHint("#"); 
        
        btnNext = (Button)inflatedView.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
	}
	
	public void setTransactionDataSelectorFieldDelegate(TransactionDataSelectorFieldDelegate t) {
		mTransactionDataSelectorFieldDelegate = t;
	}
	
	public boolean isNextEnabled() {
		// The Next button's visibility also decides whether isValid checks the number at all.
		return btnNext.getVisibility() != View.GONE;
	}

	public void setIsNextEnabled(boolean nextEnabled) {
		if (nextEnabled) {
			btnNext.setVisibility(View.VISIBLE);
		}
		else {
			btnNext.setVisibility(View.GONE);
		}
	}
	
	public String getCheckNumber() {
		return descriptionField.getText().toString();
	}
	
	public void setCheckNumber(String number) {
		descriptionField.setText(number);
	}
	
	@Override
	public boolean isValid() {
		String checkNumberRaw = descriptionField.getText().toString().trim();
		
		if (!checkNumberRaw.equals("") && isNextEnabled()) {
			long checkNumber = 0;
			
			try {
				// Example: "42" gives 42 and passes, "0" and "0.5" truncate to 0 and fail, and
				// text that cannot be parsed throws and fails.
				Double d = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(checkNumberRaw));
				checkNumber = d.longValue();
			}
			catch (Exception exception) {
				return false;
			}
			
			return checkNumber >= 1;
		}
		
	// Empty text, or a hidden Next button, is accepted without parsing.
	return true;
	}
	
	//region Overrides
	@Override
	public boolean becomeFirstResponder() {
		if (mCustomKeyboard != null) {
			mCustomKeyboard.showCustomKeyboard(descriptionField);
		}

		return true;
	}
	
	@Override
	public View getViewForDataValidator()
	{
		return this.descriptionField;
	}

	@Override
	public boolean isAllowedToBeFirstResponder() {
		return true;
	}
	
	@Override
	public boolean isFirstResponderAKeyboard() {
		return true;
	}
	
	@Override
	public boolean hasValue() {
		return getCheckNumber().length() > 0;
	}
	
	@Override
	public void onClick(View v) {
		addNewCheque();
	}
	
	private void addNewCheque() {
		String chequeNumber = "";
		// With no delegate, or when it returns null or an empty string, the current text stays as
		// it was.
		if (mTransactionDataSelectorFieldDelegate != null) {
			chequeNumber = mTransactionDataSelectorFieldDelegate.checkFieldNeedsNextCheck();
		}
		
		if (chequeNumber == null || chequeNumber.equals("")) {
			return;
		}
		
		setCheckNumber(chequeNumber);
	}
	
	@Override
	public void setupField () {
		if (mCustomKeyboard != null) {
			// Does nothing until setCustomKeyboardManager has supplied a manager, so that call
			// must come before setupField.
			mCustomKeyboard.registerEditText(descriptionField, 1, false, false, 0, true);
		}
	}
	
	@Override
    public void setCustomKeyboardManager(CustomKeyboardManager mgr)
    {
		mCustomKeyboard = mgr;
    }
	//endregion
	
	//region Delegate
    public interface TransactionDataSelectorFieldDelegate {
    	/**
    	 * Returns the cheque number to fill in, or null or an empty string to leave the field
    	 * unchanged.
    	 */
    	String checkFieldNeedsNextCheck();
    }
    //endregion
}
