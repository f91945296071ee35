/*
 * Shows the wizard page where each imported category is linked to a user category or an option.
 * `onCreate` binds the table and hands it the importer held by the application object. The
 * picker's result arrives in `onActivityResult` and is routed to the table, which forwards it to
 * the pressed cell. `reloadData` fills the table, off the main thread behind a progress dialog
 * when the data is large. `tapNext` copies the link list into the importer, stores the importer
 * back on the application and asks the listener for the next step.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_2_CategoriesLinks;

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
import com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.SelectCategoriesFlatActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImportCategoriesLinkViewActivity extends ImportWizardPageViewController implements View.OnClickListener {
    private ImportCategoriesLinkTableView importCategoriesLinkTableView;
    private List<Category> categoriesArray = new ArrayList<Category>();

    private ProgressDialog dialog;
    
    private TextView leftLabel;
    private TextView rightLabel;
    
    private List<Object> linkedCategoriesArray(){
        return importCategoriesLinkTableView.getLinkedCategoriesArray();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results of the category picker are handled here; other results go to the base
		// class.
		if ((requestCode == SelectCategoriesFlatActivity.ACTIVITY_RESULT_PICK_CATEGORIES)) {
			if (resultCode == RESULT_OK) {
	            // Each branch that ends without a usable selection calls `setEndPerformingTask`,
	            // so the cell's guard clears and the button can be tapped again.
	            if (data.hasExtra("action")) {
	            	if (data.getStringExtra("action").equals("categoryDidSelected")){
	            		Category category = (Category) data.getSerializableExtra("category");
	            		if (category != null){
	            			importCategoriesLinkTableView.categoryDidSelected(category);
	            		}
	            		else{
	            			importCategoriesLinkTableView.setEndPerformingTask();
	            		}
	            	}
	            	else if (data.getStringExtra("action").equals("optionalValueDidSelected")) {
	            		// The value is -1 when the extra is absent.
	            		int valueObject = data.getIntExtra("valueObject", -1);
	            		importCategoriesLinkTableView.optionalValueDidSelected(valueObject);
	            	}
	            	else{
	            		importCategoriesLinkTableView.setEndPerformingTask();
	            	}
	            }
	            else{
	            	importCategoriesLinkTableView.setEndPerformingTask();
	            }
			}
			else{
				importCategoriesLinkTableView.setEndPerformingTask();
			}
		}
		else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		tapNext();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        screenName = "Settings / Import / Wizard / Step 4 - Categories Link";
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_import_categories_links_activity);

        setOnImportWizardPageViewControllerListener(mOnImportWizardPageViewControllerListener);

        importCategoriesLinkTableView = (ImportCategoriesLinkTableView)findViewById(R.id.importCategoriesLinkTableView);
        importCategoriesLinkTableView.setParentActivity(this);
        nextStepButton = (Button)findViewById(R.id.nextStepButton);
        nextStepButton.setOnClickListener(this);

        // Called after `setContentView` because the override looks up the help text and header
        // labels.
        setImporter(((AppDelegate)getApplication()).getImporter());
    }

    @Override
	public void onResume() {
		super.onResume();
		// Both labels are assigned in `setImporter`, which `onCreate` calls before this runs.
		leftLabel.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
    	rightLabel.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
	}
    
    /* Private Methods*/
    private class ReloadDataTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	        importCategoriesLinkTableView.setImporter(importer);
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
	        importCategoriesLinkTableView.reloadTableData();
			super.onPostExecute(result);
		}
		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the background work and dismissed in `onPostExecute`.
			dialog = new ProgressDialog(ImportCategoriesLinkViewActivity.this);
			dialog.setMessage(getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_IMPORT_STEP2_TITLE));
			dialog.setCancelable(false);
			dialog.show();
		}
    }

    @Override
    protected void reloadData() {
    	if (categoriesArray != null && importer!=null && importer.categoriesArray!=null){
    		// A product of user categories and import categories above 1000 runs the work as a
    		// task. For example, 40 × 30 = 1200 uses the task, while 20 × 30 = 600 runs inline.
    		if (categoriesArray.size()*importer.categoriesArray.size()>1000){
    			new ReloadDataTask().execute();
    		}
    		else{
    	        importCategoriesLinkTableView.setImporter(importer);
    		}
    	}
    	else{
    		// Checks for the table as well, since it is bound only in `onCreate`.
    		if (importer != null && importCategoriesLinkTableView != null)
    			importCategoriesLinkTableView.setImporter(importer);
    	}
    }

    @Override
    protected void setImporter(FinanceDataImporter importer) {
        super.setImporter(importer);
        // Takes the text after the last dot, uppercased; "data.qif" gives "QIF". With no dot,
        // `lastIndexOf` gives -1, so the whole string is used.
        String sourceFileExt = importer.importSourceURL.substring(importer.importSourceURL.lastIndexOf(".") + 1).toUpperCase(Locale.getDefault());
        TextView lblHelpMessage = (TextView)findViewById(R.id.lblHelpMessage);
        lblHelpMessage.setText(getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_IMPORT_STEP2_HELP, sourceFileExt));
        
        View view = findViewById(R.id.viewHeader);
    	leftLabel = (TextView) view.findViewById(R.id.leftLabel);
    	leftLabel.setText(sourceFileExt);
    	rightLabel = (TextView) view.findViewById(R.id.rightLabel);
    	rightLabel.setText(R.string.app_name);
    }
    @Override
    protected void tapNext() {
        super.tapNext();

        List<Object> linkedCategories = linkedCategoriesArray();
        boolean canGoNext = false;
        // The page can advance when any entry is non-null.
        for (int i=0; i<linkedCategories.size();++i){
            if (linkedCategories.get(i) != null){
                canGoNext = true;
            }
        }
        if (canGoNext){
            // A copy, so later edits in the table do not change the importer's list.
            ArrayList<Object> linkedCategoriesArray = new ArrayList<Object>();
            linkedCategoriesArray.addAll(linkedCategoriesArray());
            importer.linkedCategoriesArray = linkedCategoriesArray;

            ((AppDelegate)getApplication()).setImporter(importer);

            if (mOnImportWizardPageViewControllerListener != null){
                mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantNextStep(this);
            }
        }
    }
}
