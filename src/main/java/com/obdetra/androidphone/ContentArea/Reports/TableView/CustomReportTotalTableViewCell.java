/*
 * Shows a totals row: a description and an amount formatted as currency with the currency's sign
 * appended after a space. setShowAmountSigns must be called before setDesc, since the flag is read
 * only while formatting.
 */
package com.obdetra.androidphone.ContentArea.Reports.TableView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.brivivik.androidphone_free.R;

public class CustomReportTotalTableViewCell extends RelativeLayout {

	/**
	 * Inflation root from the two-argument constructor; null in the XML constructors, where the
	 * inflated layout then gets no parent layout params.
	 */
	private ViewGroup mParent;

	private TextView descLabel;
	private TextView amountLabel;
	private boolean showAmountSigns;
	
	public CustomReportTotalTableViewCell(Context context, ViewGroup parent) {
		super(context);

		this.mParent = parent;
		commonInit();
	}

	public CustomReportTotalTableViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}

	public CustomReportTotalTableViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}
	
	private void commonInit() {
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.cell_custom_report_total, mParent, false);
		this.addView(view);

		descLabel = (TextView) view.findViewById(R.id.descLabel);
		amountLabel = (TextView) view.findViewById(R.id.amountLabel);
		
		// applyCustomFont
		if (!isInEditMode())
			GraphicsHelper.applyCustomFont(getContext(), this);

	}
	
	public void setDesc(String desc, Number amount, String currencyCode, int numberOfDigits) {
		
		descLabel.setText(desc);
		
		// The same showAmountSigns flag is passed for both boolean arguments, so one setting
		// drives both.
		String currencyNumber = NumberFormatHelper.stringFromCurrencyNumber(amount, currencyCode, showAmountSigns, showAmountSigns);
		
		String currencySign = ObdeTraManager.sharedManager().getSignFromCurrencyCode(currencyCode);
		
		// The result is the formatted number, one space, then the sign looked up for currencyCode,
		// so number text "12.50" with sign "€" gives "12.50 €".
		amountLabel.setText(String.format("%s %s", currencyNumber, currencySign));
	}
	
	public void setShowAmountSigns(boolean showAmountSigns) {
		this.showAmountSigns = showAmountSigns;
	}
	
}
