/*
 * Modal screen that hosts a TransactionsFilterSelectView and turns its first filter pick into the
 * activity result. onCreate passes the whole launch extras to the view, so the caller's EXTRA_
 * keys choose the visible pages and starting masks. A pick comes back through
 * onFilterActionIntercepted, which returns RESULT_OK and closes, while the back button closes
 * without setting a result.
 */
package com.obdetra.androidphone.ObjectTables.TransactionFilterPopup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ModalActivity;
import com.brivivik.androidphone_free.R;

public class TransactionsFilterSelectViewActivity extends ModalActivity implements View.OnClickListener, TransactionsFilterSelectView.OnTransactionsFilterSelectViewListener
{
	/**
	 * The view reads several of these keys by literal string, so their values must stay in step
	 * with it.
	 */
	public final static String EXTRA_LBL_TITLE = "lblTitle";
	
	public final static String EXTRA_TOGGLE_REFUNDS_BUTTON_VISIBILITY = "toggleRefundsButtonVisibility";
	
	public final static String EXTRA_HIDE_SEGMENTED_BAR_BUTTONS = "hideSegmentedBarButtons";
	
	public final static String EXTRA_TRANSACTION_PERIOD = "transactionPeriod";
	public final static String EXTRA_TRANSACTION_STATUS = "transactionStatus";
	public final static String EXTRA_TRANSACTION_TYPE = "transactionType";
	
	public final static String EXTRA_MAKE_SAME_HEIGHT = "EXTRA_MAKE_SAME_HEIGHT";
	
	
	public final static String EXTRA_TRANSACTION_STATUS_ENABLED = "transactionStatusEnabled";
	public final static String EXTRA_HIDE_STATUS_FILTER = "hideStatusFilter";
	public final static String EXTRA_HIDE_PERIOD_FILTER = "hidePeriodFilter";
	public final static String EXTRA_FOR_SCHEDULED = "EXTRA_FOR_SCHEDULED";
	
	public static final int ACTIVITY_RESULT_OBJECT_TABLES_FILTERS = 160;
	
	private Button btnBack;
	private RelativeLayout viewContent;
	
	@Override
	public void onClick(View v) 
	{	
		// Only the back button is handled; it closes the screen without setting a result.
		if (v == btnBack)
		{
			super.onBackPressed();
			return;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_modal_template);
		
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		// A pick closes the screen at once, so Done is not needed; INVISIBLE keeps its layout
		// space.
		findViewById(R.id.btnDone).setVisibility(View.INVISIBLE);
		
		Intent intent = getIntent();
		// The launch intent must carry extras, since containsKey is called on them without a null
		// check.
		Bundle data = intent.getExtras();

		if (data.containsKey(EXTRA_LBL_TITLE))	((TextView) findViewById(R.id.lblTitle)).setText(data.getString(EXTRA_LBL_TITLE));

		
		viewContent = (RelativeLayout) findViewById(R.id.viewContent);
		
		TransactionsFilterSelectView filterView = new TransactionsFilterSelectView(this);
		// The listener and bundle are set before the view is added, so the pages are built with
		// the bundle already in place.
		filterView.setOnTransactionsFilterSelectViewListener(this);
		filterView.setBundle(data);
		
		viewContent.addView(filterView);
    }


	@Override
	public void onFilterActionIntercepted(TransactionsFilterSelectView view, Bundle resultBundle) 
	{
		Intent data = new Intent();
		data.putExtras(resultBundle);
		// The result carries only the key just picked, for example transactionType with its mask.
		setResult(RESULT_OK, data);
		super.onBackPressed();
	}
}
