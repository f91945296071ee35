/*
 * Runs the date-format step of the import wizard: it shows sample transactions from the importer,
 * lets the user pick one of the importer's acceptable date formats, and applies that format on
 * Next. onCreate takes the importer from AppDelegate, and setImporter chooses the starting format.
 * The format button opens ButtonsGroupControllerActivity, and the choice comes back through
 * onActivityResult. tapNext asks the importer to recalculate its dates with the chosen format. If
 * that succeeds, it stores the importer back on AppDelegate and asks the listener for the next
 * step.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_0.DateFormat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.ImportWizardPageViewController;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomUi.ButtonsGroupController.ButtonsGroupControllerActivity;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.obdetra.libmoneywiz.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImportDateFormatSelectViewActivity extends ImportWizardPageViewController implements View.OnClickListener {

	//	UI stuff
	private ImportTransactionDateFormatSampleTableViewController transactionsSamplesTableView;
	/**
	 * Shows the chosen format upper-cased; tapping it opens the format picker.
	 */
	private Button dateFormatButton;
	
	// DATA
	private String dateFormatStr = "MM/dd/YYYY";
	
	///
	/// Lifecycle
	///
	@Override
	public void onCreate(Bundle savedInstanceState) {
		screenName = "Settings / Import / Wizard / Step 2 - Date Format";
		super.onCreate(savedInstanceState);
		
		setContentView(com.brivivik.androidphone_free.R.layout.layout_import_date_format_select_activity);
		
		// retrieve controls
		dateFormatButton = (Button)findViewById(com.brivivik.androidphone_free.R.id.dateFormatButton);
		dateFormatButton.setOnClickListener(this);
		
		
		nextStepButton = (Button)findViewById(com.brivivik.androidphone_free.R.id.nextStepButton);
		nextStepButton.setOnClickListener(this);
		
		
		transactionsSamplesTableView = (ImportTransactionDateFormatSampleTableViewController)findViewById(com.brivivik.androidphone_free.R.id.transactionsSamplesTableView);
		
		
		//	DATA
		setImporter(((AppDelegate)getApplication()).getImporter());
	}
	
	@Override
	public void onResume() {
		super.onResume();

		dateFormatDidSelected(dateFormatStr); // just to recalculate button title txt
	}

	//
	//	SETUP stuff
	//
	@Override
	protected void setImporter(FinanceDataImporter importer) {
		super.setImporter(importer);
		
		// Picks the starting format in priority order: a format already stored on the importer,
		// then the first acceptable format, then the bad-date-format alert text as a placeholder.
		if( this.importer.transactionsDatesFormat != null ){
			dateFormatDidSelected(this.importer.transactionsDatesFormat);
		}
		else if( this.importer.transactionsAcceptableDatesFormats.size() > 0 ){
			dateFormatDidSelected(this.importer.transactionsAcceptableDatesFormats.get(0));
		}
		else
			dateFormatDidSelected(getResources().getString(R.string.ALERT_BAD_DATE_FORMAT));
	}
	
	@Override
	protected void reloadData(){
		// Hands the importer to the sample list, which takes a new sample of transactions and
		// redraws.
		transactionsSamplesTableView.setImporter(importer);
	}

	//	Date format
	private void dateFormatDidSelected(String dateFormatStr1){
		dateFormatStr = dateFormatStr1;
		
		// Upper-casing is for display only; dateFormatStr keeps the original case, so "dd.MM.yyyy"
		// shows as "DD.MM.YYYY" but reaches the importer unchanged.
		String dateFrmtBtnTitle1 = dateFormatStr.toUpperCase(Locale.getDefault());
		
		// update button title
		dateFormatButton.setText(dateFrmtBtnTitle1);
	}
	
	//
	//	 tap function
	//
	private void tapDateFormat(){
		List<String> dateFormats = new ArrayList<String>();
		List<String> dateFromatsValues = new ArrayList<String>();
		// Two parallel lists: titles are upper-cased for display and values keep the raw format,
		// so the picker returns the value with its original case.
		dateFromatsValues.addAll(importer.transactionsAcceptableDatesFormats);
		for(String format : importer.transactionsAcceptableDatesFormats){
			dateFormats.add(format.toUpperCase(Locale.getDefault()));
		}
		
		// With no acceptable formats the picker still gets one entry, the alert text, as both its
		// title and its value.
		if( dateFormats.size() <= 0 ){
			dateFormats.add(getResources().getString(R.string.ALERT_BAD_DATE_FORMAT));
			dateFromatsValues.add(getResources().getString(R.string.ALERT_BAD_DATE_FORMAT));
		}
		String[] titles = new String[dateFormats.size()];
		for(int i = 0 ; i < dateFormats.size() ; i++){
			titles[i] = dateFormats.get(i);
		}
		
		String[] values = new String[dateFromatsValues.size()];
		for(int i = 0 ; i < dateFromatsValues.size() ; i++){
			values[i] = dateFromatsValues.get(i);
		}
		Intent buttonGroupIntent = new Intent(this, ButtonsGroupControllerActivity.class);
		buttonGroupIntent.putExtra("titles", titles);
		buttonGroupIntent.putExtra("values", values);
		buttonGroupIntent.putExtra("lblTitle", getResources().getString(R.string.LBL_SELECT_DATE_FORMAT));
		// The result comes back to onActivityResult under this same request code.
		startActivityForResult(buttonGroupIntent, ButtonsGroupControllerActivity.ACTIVITY_RESULT_BUTTONS_GROUP);
	}
	
	/**
	 * Advances only when the importer accepts the format. In that case the updated importer is
	 * stored back on AppDelegate and the listener, if set, is asked for the next step. Otherwise
	 * an alert is shown and the page stays where it is.
	 */
	@Override
	protected void tapNext ()
	{
		// recalculate dates
		if( importer.recalculateDatesUsingFormat(dateFormatStr) ){
			// save importer
			((AppDelegate)getApplication()).setImporter(importer);
			
			// next step
            if ( mOnImportWizardPageViewControllerListener != null )
            {
            	mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantNextStep(this);
            }
		}
		else{
			//alert about bad format
			new AlertDialog.Builder(this)
			.setMessage(R.string.ALERT_BAD_DATE_FORMAT)
			.setNegativeButton(R.string.BTN_DISMISS, null)
			.show();
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view identity between the two buttons registered in onCreate.
		if(v==nextStepButton){
			tapNext();
		}
		else if (v==dateFormatButton){
			tapDateFormat();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( requestCode == ButtonsGroupControllerActivity.ACTIVITY_RESULT_BUTTONS_GROUP){
			// A cancelled picker, or a result missing either extra, leaves the current format
			// unchanged.
			if( resultCode == Activity.RESULT_OK && data.hasExtra("selectedValue") && data.hasExtra("indexPath")){
				String selectedValue = data.getStringExtra("selectedValue");
				dateFormatDidSelected(selectedValue);
			}
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
	
}
