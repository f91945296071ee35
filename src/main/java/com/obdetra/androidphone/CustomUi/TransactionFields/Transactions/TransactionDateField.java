/*
 * Edits a transaction date and, optionally, a separate receive date, reusing the two-button
 * account field layout with its buttons serving as date buttons. Each button records in
 * isReceiveSelection which date is being edited, hides the soft keyboard and opens a custom
 * date-time picker. The picker's onDateSelected callback reads that flag to store the result in
 * the right date. The showDate and showTime flags decide both how button text is formatted and
 * which title the label gets, and each setter refreshes the labels. While the receive part is
 * hidden, reads of the receive date fall back to the transaction date.
 */
package com.obdetra.androidphone.CustomUi.TransactionFields.Transactions;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.DateTimePickerCustom;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.brivivik.androidphone_free.R;

import java.util.Date;

public class TransactionDateField extends DialogFieldView implements View.OnClickListener,
DateTimePickerCustom.OnDateTimePickerListener {
	
	private Button dateBtn, receiveBtn;
	private TextView receiveTitle;
	private View receiveSection;
	
	private Date transactionDate;
	/**
	 * Kept even while the receive part is hidden; getRecieveDate ignores it then.
	 */
	private Date recieveDate;
	
	private boolean showTime;
	private boolean showDate = true;
    private boolean showRecievePart;
    
    /**
     * Set by the tap handlers before the picker opens and read by onDateSelected, so the picked
     * date goes to whichever button opened the picker last.
     */
    private boolean isReceiveSelection;
    
	public TransactionDateField(Context context, ViewGroup rootView) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Uses the account field layout; its from button, to button and to section serve as the
		// date button, receive button and receive section.
		View inflatedView = inflater.inflate(R.layout.custom_transaction_account_field, this, false);
		
		// Attach to current root view
		this.addView(inflatedView);
		
		titleLabel = (TextView) inflatedView.findViewById(R.id.titleLabel);
		titleLabel.setText(com.obdetra.libmoneywiz.R.string.LBL_SCHD_INCOME_LBL6);
		
		receiveTitle = (TextView) inflatedView.findViewById(R.id.toAccountTitle);
		receiveTitle.setText(com.obdetra.libmoneywiz.R.string.LBL_TRANSFER_LBL10);
		
		dateBtn = (Button) inflatedView.findViewById(R.id.accountFromBtn);
		dateBtn.setOnClickListener(this);
		
		receiveBtn = (Button) inflatedView.findViewById(R.id.accountToBtn);
		receiveBtn.setOnClickListener(this);
		
		receiveSection = inflatedView.findViewById(R.id.toAccountSection);
		
		// Both dates start as the same current moment, so isValid holds from the start.
		setTransactionDate(new Date());
		setReceiveDate(getTransactionDate());
	}
	
	//region Methods
    public boolean getShowTime() {
    	return this.showTime; 
    }
    
    public void setShowTime(boolean showTime) {
    	this.showTime = showTime;
    	
    	// Both button texts are rebuilt because their format depends on both flags.
    	updateBtnTitle(this.dateBtn, this.getTransactionDate());
        updateBtnTitle(this.receiveBtn, this.getRecieveDate());
    	updateTitleLblText();
    }
    
	public boolean getShowDate() {
    	return this.showDate;
    }
    
	public void setShowDate(boolean showDate) {
    	this.showDate = showDate;
    	
    	updateBtnTitle(this.dateBtn, this.getTransactionDate());
        updateBtnTitle(this.receiveBtn, this.getRecieveDate());
    	updateTitleLblText();
    }
    
    public void setShowReceivePart(boolean showReceivePart) {
        this.showRecievePart = showReceivePart;
        
        if (showReceivePart) {
            receiveSection.setVisibility(View.VISIBLE);
        }
        else {
            receiveSection.setVisibility(View.GONE);
        }
        updateTitleLblText();
    }
    
    public Date getTransactionDate() {
    	return this.transactionDate;
    }
    
	public void setTransactionDate(Date transactionDate) {
		this.transactionDate = transactionDate;
		updateBtnTitle(dateBtn, this.transactionDate);
	}
	
	public Date getRecieveDate() {
		// Example: with the receive part hidden, this returns the transaction date even if an
		// older receive date is stored.
		return this.showRecievePart ? this.recieveDate : this.getTransactionDate();
	}
	
	public void setReceiveDate(Date recieveDate) {
		this.recieveDate = recieveDate;
		updateBtnTitle(receiveBtn, this.recieveDate);
	}
	
    public void swapDates() {
    	Date savedDate = this.getTransactionDate();
        
        // Goes through getRecieveDate, so with the receive part hidden both fields end up holding
        // the transaction date.
        this.setTransactionDate(this.getRecieveDate());
        this.setReceiveDate(savedDate);
    }
    //endregion
	
    //region Private methods
    private void updateTitleLblText() {
    	
    	// With the receive part shown, the transfer titles win whatever the date and time flags
    	// say; if both flags are false, the label keeps its previous text.
    	if (showRecievePart) {
            titleLabel.setText(com.obdetra.libmoneywiz.R.string.LBL_TRANSFER_LBL8);
            receiveTitle.setText(com.obdetra.libmoneywiz.R.string.LBL_TRANSFER_LBL10);
        }
        else
        {
            if(showDate && showTime) {
                titleLabel.setText(com.obdetra.libmoneywiz.R.string.LBL_SCHD_INCOME_LBL6);
            } else if(showTime && (!showDate)) {
                titleLabel.setText(com.obdetra.libmoneywiz.R.string.BTN_TIME);
            } else if(showDate && (!showTime)) {
            	titleLabel.setText(com.obdetra.libmoneywiz.R.string.BTN_DATE);
            }
        }
    }
    
    private void updateBtnTitle(Button btn, Date date) {

    	String value = "";
        // With both flags false, none of the branches runs and the button text becomes empty.
        if(showDate && showTime) {
        	value = DateHelper.stringValue(date);
        } else if(showTime && (!showDate)) {
        	value = DateHelper.stringTimeValue(date);
        } else if(showDate && (!showTime)) {
        	value = DateHelper.stringDateValue(date);
        }
        btn.setText(value);
    }
    
    private void receiveDateTapped() {
        isReceiveSelection = true;

        showDatePickerFrom();
    }
    
    private void dateTapped() {
        isReceiveSelection = false;
        
        showDatePickerFrom();
    }

    private void showDatePickerFrom() {
        
        // We have to hide the keyboard
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        Activity activity = (Activity)this.getContext();
        
        // The soft keyboard is hidden using the focused view's window token; nothing happens if no
        // view has focus.
        if (activity.getCurrentFocus() != null) {
            imm.showSoftInputFromInputMethod(activity.getCurrentFocus().getWindowToken(), 0);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
        
        // Listeners hear of the coming change here, and again in onDateSelected before the picked
        // date is stored.
        this.delegateNotifyFieldWillChange();
        
        DateTimePickerCustom dateTimePickerCustom = new DateTimePickerCustom(getContext());
        
        dateTimePickerCustom.setShowTimePicker(this.showTime);
        dateTimePickerCustom.setShowDatePicker(this.showDate);
        // The picker starts from the date of the button that opened it and takes that button's
        // current text as its title.
        dateTimePickerCustom.setDate(isReceiveSelection ? this.getRecieveDate() : this.getTransactionDate());
        dateTimePickerCustom.setOnDateTimePickerCustom(this);
        
        if (isReceiveSelection) {
        	dateTimePickerCustom.setTitle(receiveBtn.getText().toString());
        }
        else 
        {
            dateTimePickerCustom.setTitle(dateBtn.getText().toString());
        }
        
        dateTimePickerCustom.show();
    }
    //endregion
    
    //region Overrides
    @Override
    public boolean isAllowedToBeFirstResponder() {
    	return true;
    }
    
    @Override
    public boolean becomeFirstResponder() {
    	this.dateTapped();
        return true;
    }
    
    @Override
    public boolean hasValue() {
    	// Needs a transaction date, and a receive date only while the receive part is shown.
    	return this.getTransactionDate() != null && (!this.showRecievePart || (this.getRecieveDate() != null));
    }
    
    @Override
    public boolean isValid() {
        if (this.showRecievePart) {
            // The receive date must not precede the transaction date: paid on the 10th and
            // received on the 9th fails, while received on the 10th or later passes. A hidden
            // receive part is never checked.
            if (this.recieveDate == null || this.recieveDate.compareTo(this.transactionDate) < 0) {
                return false;
            }
        }
        return true;
    }
    
    @Override
	public void onClick(View v) {
		
		// Views are matched by identity; a click from any other view is ignored.
		if (v == dateBtn) {
			this.dateTapped();
		}
		else
		{
			if (v == receiveBtn) {
				this.receiveDateTapped();
			}
		}
	}
    
    @Override
    public View getViewForDataValidator()
    {
        return dateBtn;
    }
    
	@Override
	public void onDateSelected(DateTimePickerCustom sender, Date date) {
		this.delegateNotifyFieldWillChange();

		// The flag set by the last tap decides which date the picked value replaces, and the
		// setter refreshes that button.
		if (isReceiveSelection) {
			setReceiveDate(date);
			
		}
		else
		{
			setTransactionDate(date);
		}
		
	}
	//endregion
}
