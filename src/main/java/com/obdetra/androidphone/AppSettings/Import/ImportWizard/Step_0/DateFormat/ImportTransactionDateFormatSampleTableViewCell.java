/*
 * Draws one sample row for the date-format step: a transaction's description, its date text, its
 * amount and a colored indicator line. Each constructor runs commonInit, which inflates the row
 * layout and looks up its views once. setImportTransaction then fills those views and is called
 * again each time the list adapter reuses the cell.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_0.DateFormat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.brivivik.androidphone_free.R;

public class ImportTransactionDateFormatSampleTableViewCell extends RelativeLayout {
	//	UI Stuff
	private RelativeLayout parentView;
	private TextView descLabel;
	private TextView dateLabel;
	private TextView amountLabel;
	private ImageView amountIndicatorImageView;
	
	//	DATA
	private FDITransaction transaction;
	
	public ImportTransactionDateFormatSampleTableViewCell(Context context) {
		super(context);
		commonInit();
	}

	public ImportTransactionDateFormatSampleTableViewCell( Context context, AttributeSet attrs ){
		super(context, attrs);
		commonInit();
	}
	
	public ImportTransactionDateFormatSampleTableViewCell( Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		commonInit();
	}
	
	private void commonInit(){
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with attachToRoot false and then added explicitly, so the inflated root becomes
		// a single child of this layout.
		View rootView = layoutInflater.inflate(R.layout.cell_import_transaction_date_format_sample, this, false);
		addView(rootView);
		
		// Setup UI controls
		parentView = (RelativeLayout)rootView.findViewById(R.id.parentView);
		descLabel = (TextView)rootView.findViewById(R.id.descLabel);
		dateLabel = (TextView)rootView.findViewById(R.id.datelabel);
		amountLabel = (TextView)rootView.findViewById(R.id.amountLabel);
		amountIndicatorImageView = (ImageView)rootView.findViewById(R.id.amountIndicatorImageView);

		// isInEditMode is true in the layout editor, and there the custom font is skipped.
		if(!isInEditMode())
			GraphicsHelper.applyCustomFont(getContext(), this);
	}

	public void setImportTransaction(FDITransaction transaction1, int row) {
		this.transaction = transaction1;

		descLabel.setText(transaction.getDesc());
		dateLabel.setText(transaction.getDateStr());
		// The amount is always formatted with the fixed currency code "USD".
		amountLabel.setText(NumberFormatHelper.formatTextFieldNumber(transaction.getAmount(), "USD"));
		// Zero counts as non-negative and gets the green line; only negative amounts get red.
		if(transaction.getAmount() >= 0)
			amountIndicatorImageView.setImageResource(R.drawable.vertical_line_green);
		else
			amountIndicatorImageView.setImageResource(R.drawable.vertical_line_red);
		
		// Alternates backgrounds by row parity: row 0 uses alternative1, row 1 uses alternative2,
		// and row 2 uses alternative1 again.
		if( row % 2 == 0 )
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		else
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);

	}

}
