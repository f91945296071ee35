/*
 * A wizard page that shows the list of duplicate transactions and a Next button. In onCreate it
 * inflates the layout, wires the button and takes the shared importer from the application object.
 * reloadData passes that importer to the list, which edits its option list in place. On Next, the
 * importer is stored back on the application object and the listener is asked for the next wizard
 * step.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_4_DuplicateTransactions;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.ImportWizardPageViewController;
import com.brivivik.androidphone_free.R;

public class ImportTransactionsDuplicatesViewActivity extends ImportWizardPageViewController implements View.OnClickListener {
	
	private ImportTransactionsDuplicatesTableView importTransactionsDuplicatesTableView;

	@Override
	public void onClick(View v) {
		tapNext();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		screenName = "Settings / Import / Wizard / Step 7 - Duplicate Transactions";
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_import_transactions_duplicates);
		
		setOnImportWizardPageViewControllerListener(mOnImportWizardPageViewControllerListener);
		
		// The list receives the importer in reloadData, so it must be found before the importer is
		// set below.
		importTransactionsDuplicatesTableView = (ImportTransactionsDuplicatesTableView)findViewById(R.id.importTransactionsDuplicatesTableView);
		
		nextStepButton = (Button)findViewById(R.id.nextStepButton);
		nextStepButton.setOnClickListener(this);
		
		// The importer is shared between wizard pages through the application object.
		setImporter(((AppDelegate)getApplication()).getImporter());
	}
	
	@Override
	protected void reloadData() {
		importTransactionsDuplicatesTableView.setImporter(importer);
	}
	
	@Override
	protected void tapNext() {
		// After the base handling, the importer, whose duplicate options the list has edited in
		// place, is stored back for the following page.
		super.tapNext();
		
		((AppDelegate)getApplication()).setImporter(importer);
		
		// Without a listener the page stays where it is.
		if (mOnImportWizardPageViewControllerListener != null) {
			mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantNextStep(this);
		}
	}
}
