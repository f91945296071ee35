/*
 * Lists the importer's duplicate transactions, one row per duplicate, and writes the option the
 * user picks back into the importer. The adapter reads three parallel lists on the importer at the
 * same position: the imported transaction, the existing transaction it matches, and the option
 * chosen for it. This view is the listener of every row. When a row reports a choice, the imported
 * transaction's index is looked up, the option at that index is replaced, and the list is redrawn.
 * Until setImporter is called with an importer that has the lists, the list shows only its header.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_4_DuplicateTransactions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.brivivik.androidphone_free.R;

public class ImportTransactionsDuplicatesTableView extends ListView implements ImportTransactionsDuplicatesTableViewCell.OnImportTransactionsDuplicatesTableViewCellListener {
	private FinanceDataImporter importer;
	private InnerAdapter adapter;
	
	public ImportTransactionsDuplicatesTableView(Context context) {
		super(context);
		commonInit();
	}
	
	public ImportTransactionsDuplicatesTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	public ImportTransactionsDuplicatesTableView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}
	
	private void commonInit() {
		
		setDivider(null);
		setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        setSelector(android.R.color.transparent);
		
		LayoutInflater  mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated with this list as parent but not attached, so the header gets list layout
		// params and is then added as a header row.
		View v = mInflater.inflate(R.layout.header_import_transactions_duplicates, this, false);
		addHeaderView(v);
		
		// The custom font is skipped in the layout editor preview.
		if(!isInEditMode()) {
			GraphicsHelper.applyCustomFont(getContext(), v);
		}
		
		// No resource or backing items are used, because count and rows come entirely from the
		// overrides below.
		adapter = new InnerAdapter(getContext(), 0, 0);
		setAdapter(adapter);
	}
	
	private class InnerAdapter extends ArrayAdapter<String> {

		public InnerAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}
		
		@Override
		public int getCount() {
			// A missing importer or list gives an empty list, so getView is never reached without
			// data.
			if (importer == null || importer.duplicateImportTransactionsArray == null) {
				return 0;
			} else {
				return importer.duplicateImportTransactionsArray.size();
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImportTransactionsDuplicatesTableViewCell reuseView = null;
			// A recycled row is reused when given. Otherwise a new row is built.
			if (convertView instanceof ImportTransactionsDuplicatesTableViewCell) {
				reuseView = (ImportTransactionsDuplicatesTableViewCell)convertView;
			}
			
			if (reuseView == null) {
				reuseView = new ImportTransactionsDuplicatesTableViewCell(getContext());
	        }
			
			// Set on every bind, because a recycled row may be shown for any position.
			reuseView.setOnImportTransactionsDuplicatesTableViewCellListener(ImportTransactionsDuplicatesTableView.this);
			// All three lists are indexed by the same position, so they must be at least as long
			// as duplicateImportTransactionsArray or get throws. The stored Integer option is
			// unboxed here.
			reuseView.setImportTransaction(importer.duplicateImportTransactionsArray.get(position), 
					importer.duplicateTransactionsArray.get(position), 
					importer.duplicateTransactionsOptionsArray.get(position).intValue(), 
					position);
			
			return reuseView;
		}
	}
	
	private void reloadTableData() {
		adapter.notifyDataSetChanged();
	}
	
	// Delegation
	
	@Override
	public void didSelectOption(
			ImportTransactionsDuplicatesTableViewCell cell,
			int importOption, FDITransaction importTransaction,
			Transaction duplicateTransaction) {
		
		// The row's position is not reported, so the row is found by matching the imported
		// transaction with indexOf, which compares by equals.
		int index = importer.duplicateImportTransactionsArray.indexOf(importTransaction);
		importer.duplicateTransactionsOptionsArray.set(index, Integer.valueOf(importOption));

		// Redrawing rebinds the rows, so the option button text now comes from the updated list.
		reloadTableData();
	}
	
	// API
	
	public void setImporter(FinanceDataImporter importer) {
		// Only the reference is kept, so option changes land directly in the importer's own list.
		this.importer = importer;
		reloadTableData();
	}
}
