/*
 * A wizard page where the user links each imported payee to an existing payee, a new payee or
 * nothing. onCreate wires the table view, the "detect similar payees" checkbox (on by default) and
 * the next button, then takes the importer from AppDelegate. setImporter fills the header and help
 * text with the source file's extension. Toggling the checkbox runs ReloadDataTask, which sorts
 * the importer's payees off the UI thread behind a progress dialog and then reloads the table.
 * Picker results are forwarded to the table view in onActivityResult. tapNext stores the non-null
 * links on the importer, puts it back in AppDelegate and asks the listener for the next step.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_3_PayeesLink;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.ImportWizardPageViewController;
import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.ObjectTables.Payees.SelectPayeesViewActivity;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ImportPayeesLinkViewActivity extends
		ImportWizardPageViewController implements View.OnClickListener, CheckBoxButton.OnCheckedChangeListener {

	private ProgressDialog dialog;

	private CheckBoxButton chkDetectSimilarPayees;
	private ImportPayeesLinkTableView importPayeesLinkTableView;
	
	// Returns the linked payees array from ImportPayeesLinkTableView
	private List<Object> linkedPayeesArray() {
		return importPayeesLinkTableView.getLinkedPayeesArray();
	}
	
	private TextView leftLabel;
	private TextView rightLabel;	

	// -//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-
	// -//-//-//-//-//-//-//-//-//- Override Methods -//-//-//-//-//-//-//-//
	// -//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A "payee" extra is checked before "optionValue". If the result is OK but has neither
		// extra, or is not OK at all, control falls through to setEndPerformingTask so the row
		// accepts taps again.
		switch(requestCode) {
		case SelectPayeesViewActivity.ACTIVITY_RESULT_PICK_PAYEE:
			if (resultCode == RESULT_OK) {
				if (data.hasExtra("payee")) {
					String payeeName = data.getStringExtra("payee");
					importPayeesLinkTableView.didSelectPayeeName(payeeName);
					break;
				}
				
				if (data.hasExtra("optionValue")) {
					int optionValue = data.getIntExtra("optionValue", -1);
					importPayeesLinkTableView.didSelectOptionValue(optionValue);
					break;
				}
			}
			
			importPayeesLinkTableView.setEndPerformingTask();
			break;
		
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Removes the similar payees the table view created before leaving the page.
		importPayeesLinkTableView.removeAllCreatedInthisControlSimilarPayeesAndInItializeStorageForThesePayees();

		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		tapNext();
	}

	@Override
	public void onCheckedChanged(CheckBoxButton buttonView, boolean isChecked) {
		// The new flag is set on the table first, because the reload rebuilds the rows from it.
		importPayeesLinkTableView.setNeedToDetectSimilarPayees(isChecked);

		reloadData();
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		screenName = "Settings / Import / Wizard / Step 5 - Payees Link";
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_import_payees_link_activity);

		setOnImportWizardPageViewControllerListener(mOnImportWizardPageViewControllerListener);

		importPayeesLinkTableView = (ImportPayeesLinkTableView) findViewById(R.id.importPayeesLinkTableView);
		// Matches the checkbox's initial checked state set below.
		importPayeesLinkTableView.setNeedToDetectSimilarPayees(true);
		importPayeesLinkTableView.setParentActivity(this);

		chkDetectSimilarPayees = (CheckBoxButton) findViewById(R.id.chkDetectSimilarPayees);
		chkDetectSimilarPayees.setChecked(true);
		// The listener is attached after setChecked(true), so the initial state does not go
		// through onCheckedChanged.
		chkDetectSimilarPayees.setOnCheckedChangeListener(this);
		
		nextStepButton = (Button) findViewById(R.id.nextStepButton);
		nextStepButton.setOnClickListener(this);
		
		AppDelegate appDelegate = (AppDelegate) getApplication();
		// Runs last because setImporter looks up views from the content view. It also assigns
		// leftLabel and rightLabel, which onResume uses.
		setImporter(appDelegate.getImporter());
	}

	@Override
	public void onResume() {
		super.onResume();
		
		leftLabel.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		rightLabel.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
	}

	@Override
	protected void reloadData() {
		ReloadDataTask task = new ReloadDataTask();
		task.execute();
	}

	@Override
	protected void setImporter(FinanceDataImporter importer) {
		super.setImporter(importer);
		
		// Takes the text after the last dot, in upper case: "data.qif" gives "QIF". With no dot,
		// lastIndexOf returns -1, so the whole string is used.
		String fileExtension = importer.importSourceURL.substring(importer.importSourceURL.lastIndexOf(".") + 1).toUpperCase(Locale.getDefault());
		
		TextView lblHelpMessage = (TextView) findViewById(R.id.lblHelpMessage);
		lblHelpMessage.setText(getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_IMPORT_STEP3_HELP, fileExtension));
		
		View viewHeader = findViewById(R.id.viewHeader);
		
		leftLabel = (TextView) viewHeader.findViewById(R.id.leftLabel);
		leftLabel.setText(fileExtension);
		
		rightLabel = (TextView) viewHeader.findViewById(R.id.rightLabel);
		rightLabel.setText(R.string.app_name);
	}

	@Override
	protected void tapNext() {
		// Null links are dropped and the page moves on only if at least one link remains. For
		// example, [null, A, null] proceeds with [A], while [null, null] returns here.
		super.tapNext();

		List<Object> tempArrLinkedPayees = linkedPayeesArray();
		List<Object> tempLinkedPayeesArray = new ArrayList<Object>();
		for (Object obj : tempArrLinkedPayees) {
			if (obj != null) {
				tempLinkedPayeesArray.add(obj);
			}
		}

		boolean canProceed = false;

		for (int i = 0; i < tempLinkedPayeesArray.size(); i++) {
			if (tempLinkedPayeesArray.get(i) != null) {
				canProceed = true;
			}
		}

		if (!canProceed) {
			return;
		}

		// With detection switched off, similar payees made by the table view are removed before
		// the links are saved.
		if (!this.importPayeesLinkTableView.getNeedToDetectSimilarPayees()) {
			this.importPayeesLinkTableView.removeAllCreatedInthisControlSimilarPayeesAndInItializeStorageForThesePayees();
		}

		ArrayList<Object> linkedPayeesArr = new ArrayList<Object>();
		linkedPayeesArr.addAll(tempLinkedPayeesArray);

		importer.linkedPayeesArray = linkedPayeesArr;

		AppDelegate appDelegate = (AppDelegate) getApplication();
		// Writes the importer back to AppDelegate, which is where onCreate gets it from.
		appDelegate.setImporter(importer);
		
		if (mOnImportWizardPageViewControllerListener != null)
			mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantNextStep(this);
	}
	
	// -//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-
	// -//-//-//-//-//-//-//-//-//- Async tasks -//-//-//-//-//-//-//-//-//-//-
	// -//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-

	private class ReloadDataTask  extends AsyncTask<String, Void, Boolean> {

		/**
		 * Set in onPreExecute on the UI thread before the background work starts.
		 */
		private Date startDate;
		
		protected Boolean doInBackground(final String... args) {
			// Sorts payeesArray in place by natural order, then hands the importer to the table.
			// If less than a second has passed it sleeps a full second more, so the dialog shows
			// for at least a second. Work taking 200 ms ends after about 1200 ms. An interrupt
			// just ends the sleep early.
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			
			Collections.sort(importer.payeesArray);
			importPayeesLinkTableView.setImporter(importer);
			
			if (new Date().getTime() - startDate.getTime() < 1000) {
				try {
					Thread.sleep(1000);
				}
				catch (InterruptedException e) {}
			}
	    	
	    	return true;
	    } 
	    
	    protected void onPostExecute(final Boolean success) {
	    	// Runs on the UI thread: it closes the dialog, then rebuilds the rows from the
	    	// importer set in the background.
	    	dialog.dismiss();
	    	importPayeesLinkTableView.reloadTableData();
	    	
			super.onPostExecute(success);
	    }

		protected void onPreExecute() {
			// The dialog cannot be cancelled, which keeps the user from using the page while the
			// sort runs.
			startDate = new java.util.Date();
			dialog= new ProgressDialog(ImportPayeesLinkViewActivity.this);
			dialog.setMessage(getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_IMPORT_STEP3_TITLE));
			dialog.setCancelable(false);
			dialog.show();
	    }
	}
}
