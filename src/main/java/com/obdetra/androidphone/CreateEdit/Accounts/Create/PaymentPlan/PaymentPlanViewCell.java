/*
 * A table row for a payment plan. The row inflates its cell layout into itself and can be set up
 * as a header, a data row or a footer. As a header it shows column titles and is disabled. As a
 * data row it shows an item's date and amounts in that item's currency. As a footer it shows a
 * total and drops the separator and background. The accessory button is hidden only after
 * setIsHeader or setisFooter stores its flag, because setupAccessoryButton reads those flags.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.PaymentPlan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlanItem;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.brivivik.androidphone_free.R;

public class PaymentPlanViewCell extends RelativeLayout
{
	public boolean isHeader;
	public boolean isFooter;
	
	private View viewParent;
	private LinearLayout viewTextViews;
	private View viewSeparator;
	private View accesoryButton;
	
	private TextView lblDate;
	private TextView lblInterest;
	private TextView lblPrincipalAmount;
	private TextView lblPaymentAmount;
	
	public PaymentPlanViewCell(Context context, ViewGroup parent) {
		super(context);
		
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false, so the parent only supplies layout params; the inflated view
        // becomes this cell's child rather than the parent's.
        View v = vi.inflate(R.layout.cell_payment_plan_view, parent, false);
        
        addView(v);
        
        viewParent = v.findViewById(R.id.viewParent);
        viewTextViews = (LinearLayout) v.findViewById(R.id.viewTextViews);
        viewSeparator = v.findViewById(R.id.viewSeparator);
        accesoryButton = v.findViewById(R.id.accesoryButton);
        
        lblDate = (TextView) v.findViewById(R.id.lblDate);
        lblInterest = (TextView) v.findViewById(R.id.lblInterest);
        lblPrincipalAmount = (TextView) v.findViewById(R.id.lblPrincipalAmount);
        lblPaymentAmount = (TextView) v.findViewById(R.id.lblPaymentAmount);
        
        // The interest and principal labels get weight zero so they take no share of the extra row
        // width.
        LinearLayout.LayoutParams params0 = (LinearLayout.LayoutParams) lblInterest.getLayoutParams();
        params0.weight=0;
        lblInterest.setLayoutParams(params0);

        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) lblPrincipalAmount.getLayoutParams();
        params1.weight=0;
        lblPrincipalAmount.setLayoutParams(params1);	
           
        // The weight sum leaves out the two zero-weight labels; with four children, for example,
        // the sum is 2, split between the date and payment columns.
        viewTextViews.setWeightSum(viewTextViews.getChildCount() - 2);
	}
	
	
	private void setupAccessoryButton()
	{
		// This only ever hides the button; nothing in this class makes it visible again.
		if(isHeader || isFooter)
		{
			accesoryButton.setVisibility(GONE);
		}
	}
	
	public void setDateText(String value)
	{
		lblDate.setText(value);
	}
	
	public void setIsHeader(boolean value)
	{
		isHeader = value;
		lblDate.setText(com.obdetra.libmoneywiz.R.string.BTN_DATE);
		lblPrincipalAmount.setText(com.obdetra.libmoneywiz.R.string.LBL_PRINCIPAL_AMOUNT);
		lblInterest.setText(com.obdetra.libmoneywiz.R.string.LBL_INTEREST);
		lblPaymentAmount.setText(com.obdetra.libmoneywiz.R.string.LBL_PAYMENT_AMOUNT);
		
		// The disabled header row does not react to touches as a data row would.
		setEnabled(false);
		setupAccessoryButton();
	}
	
	public void setPaymentPlanItem(PaymentPlanItem paymentPlanItem)
	{
		lblDate.setText(DateHelper.stringDateValue(paymentPlanItem.getDate()));
		lblPaymentAmount.setText(NumberFormatHelper.stringFromCurrencyNumber(paymentPlanItem.getPaymentAmount(),paymentPlanItem.getCurrencyName()));		
		lblInterest.setText(NumberFormatHelper.stringFromCurrencyNumber(paymentPlanItem.getInterestAmount(),paymentPlanItem.getCurrencyName()));
		lblPrincipalAmount.setText(NumberFormatHelper.stringFromCurrencyNumber(paymentPlanItem.getPrincipalAmount(),paymentPlanItem.getCurrencyName()));		
	}
	
	public void setTotalValueText(String value)
	{
		// Only the payment column is set; the other labels keep whatever text they already hold.
		lblPaymentAmount.setText(value);
	}	

	public void setisFooter(boolean value)
	{
		isFooter = value;
		viewSeparator.setVisibility(INVISIBLE);	
		// Resource id 0 removes the background instead of loading a drawable.
		viewParent.setBackgroundResource(0);
		
		setupAccessoryButton();
	}


}
