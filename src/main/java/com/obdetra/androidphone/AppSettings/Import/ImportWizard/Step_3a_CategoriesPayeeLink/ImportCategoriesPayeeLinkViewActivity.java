/*
 * Hosts the import wizard step where each distinct imported payee is linked to one of the user's
 * categories or left unlinked. onCreate wires up the list view and the Next button, then passes
 * the importer held by the application object to setImporter, which labels the header columns with
 * the file's extension in upper case and with the app name. reloadData fills the list, and moves
 * that work behind a blocking progress dialog when existing payees times imported payees exceeds
 * 1000. Category picks come back through onActivityResult and are passed on to the list. tapNext
 * stores the chosen links on the importer before asking the wizard listener for the next step.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_3a_CategoriesPayeeLink;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.ImportWizardPageViewController;
import com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.SelectCategoriesFlatActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.Locale;

public class ImportCategoriesPayeeLinkViewActivity extends ImportWizardPageViewController implements View.OnClickListener {
	private ImportCategoriesPayeesLinkTableView importCategoriesLinkTableView;
	private ProgressDialog dialog;
	private TextView leftLabel;
	private TextView rightLabel;
	
	public ImportCategoriesPayeeLinkViewActivity() {
		super();
	}
	
	/**
	 * Returns the list view's own array rather than a snapshot, holding one Category or Integer
	 * option per valid payee row.
	 */
	private ArrayList<Object> linkedCategoriesArray() {
		return importCategoriesLinkTableView.linkedCategoriesArray();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful picker results are handled here; a cancelled pick or any other request
		// code goes to the superclass.
		switch (requestCode) {
		case SelectCategoriesFlatActivity.ACTIVITY_RESULT_PICK_CATEGORIES:
			if (resultCode == Activity.RESULT_OK) {
		    	
		    	// The picker reports either a concrete category or an optional value whose index
		    	// matches the labels the cell offered, where 0 means not linked. Both go to the
		    	// cell that last opened the picker.
		    	if (data.hasExtra("action")) {
					
					if (data.getStringExtra("action").equals("categoryDidSelected")) {
				    	Category category = (Category) data.getSerializableExtra("category");
				    	importCategoriesLinkTableView.categoryDidSelected(category);
					}
					
					if (data.getStringExtra("action").equals("optionalValueDidSelected")) {
						// -1 is the fallback when the extra is missing.
						int valueObject = data.getIntExtra("valueObject", -1);
						importCategoriesLinkTableView.optionalValueDidSelected(valueObject);
					}
		    	}
			    return;
			}
			super.onActivityResult(requestCode, resultCode, data);
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		// Any click this activity receives advances the wizard, and the Next button is the only
		// view that registers it.
		tapNext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
  		screenName = "Settings / Import / Wizard / Step 6 - Categories Payee Link";
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_import_categories_payess_link_activity);
		
		setOnImportWizardPageViewControllerListener(mOnImportWizardPageViewControllerListener);
		
		importCategoriesLinkTableView = (ImportCategoriesPayeesLinkTableView) findViewById(R.id.importCategoriesLinkTableView);
		// The list and its cells start the category picker through this activity, so the result
		// arrives in onActivityResult here.
		importCategoriesLinkTableView.setParentActivity(this);
		
		nextStepButton = (Button) findViewById(R.id.nextStepButton);
		nextStepButton.setOnClickListener(this);
		
		// setImporter looks up the header labels, so it must run after setContentView, and
		// onResume relies on the labels being assigned by then.
		setImporter(((AppDelegate)getApplication()).getImporter());
	}
	
	@Override
	public void onResume() {        
        super.onResume();
        
        leftLabel.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        rightLabel.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
    }
	
	@Override
	protected void reloadData() {		
		// Example: 50 existing payees and 30 imported payees give 1500, which is above 1000, so
		// the list is filled in the background task. 20 and 30 give 600, and the list is filled
		// inline.
		if (ObdeTraManager.sharedManager().getUser().getPayees().size() * importer.payeesArray.size() > 1000) { 
			(new ReloadDataTask()).execute();
		} else {
			importCategoriesLinkTableView.setImporter(importer);
		}
	}	
	
	@Override
	protected void setImporter(FinanceDataImporter importer) {
		super.setImporter(importer);
		
		// Takes the text after the last dot, so "data.qif" gives "QIF". With no dot, lastIndexOf
		// returns -1 and the whole path is used.
		String fileExtension = importer.importSourceURL.substring(importer.importSourceURL.lastIndexOf(".") + 1);
		fileExtension = fileExtension.toUpperCase(Locale.getDefault());
		
		View viewHeader = findViewById(R.id.viewHeader);
		
		leftLabel = (TextView)viewHeader.findViewById(R.id.leftLabel);		
		leftLabel.setText(fileExtension);		
		rightLabel = (TextView)viewHeader.findViewById(R.id.rightLabel);
		rightLabel.setText(R.string.app_name);
	}
	
	protected void tapNext()
	{
		super.tapNext();
		
		// super.tapNext runs first. The links are then copied onto the importer, and the importer
		// is put back on the application object for the next step to read.
		importer.linkedPayeesCategoriesArray = linkedCategoriesArray();

		((AppDelegate)this.getApplication()).setImporter(importer);
	            
		if (mOnImportWizardPageViewControllerListener != null)
			mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantNextStep(this);
	}
	
	/**
	 * Fills the list off the main thread while a dialog that cannot be cancelled blocks input.
	 */
	private class ReloadDataTask extends AsyncTask<String, Void, Boolean> { 		
		private ListAdapter adapter;

	    @Override
	    protected void onPreExecute() {
	    	// The rows read the lists that doInBackground fills, so the table has no adapter until
	    	// the task has finished and cannot lay out rows from half-filled lists.
	    	adapter = importCategoriesLinkTableView.getAdapter();
	    	importCategoriesLinkTableView.setAdapter(null);
	    	
	    	dialog = new ProgressDialog(ImportCategoriesPayeeLinkViewActivity.this);      
	      	dialog.setMessage(String.format(Locale.getDefault(),"%s...", getResources().getString(R.string.LBL_LOADING_TEXT)));
	    	dialog.setCancelable(false);
	    	dialog.show();
	    }
	    
		@Override
		protected Boolean doInBackground(String... params) { 
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			
			importCategoriesLinkTableView.setImporter(importer);
	        return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {		
			dialog.dismiss();
			// The saved adapter is restored and told to refresh, so rows are built from the filled
			// lists.
			importCategoriesLinkTableView.setAdapter(adapter);
			importCategoriesLinkTableView.reloadTableData();
			
	        super.onPostExecute(success);
		}
	}	
}
