/*
 * Lists a small, evenly spread sample of the importer's transactions, so the user can check how
 * dates read under the chosen format. setImporter gathers the transactions of every account, picks
 * at most ten and notifies the adapter. InnerAdapter reads that sample list directly and builds or
 * reuses one sample cell per row, shown below a fixed header view.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_0.DateFormat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.libmoneywiz.Import.FDIAccount;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

public class ImportTransactionDateFormatSampleTableViewController extends ListView {
	// UI STuff
	private InnerAdapter adapter;
	
	// DATA
	private FinanceDataImporter importer;
	private List<FDITransaction> transactionsArray;
	
	public ImportTransactionDateFormatSampleTableViewController(Context context){
		super(context);
		commonInit();
	}
	public ImportTransactionDateFormatSampleTableViewController(Context context, AttributeSet attrs){
		super(context, attrs);
		commonInit();
	}
	public ImportTransactionDateFormatSampleTableViewController(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		commonInit();
	}

	private void commonInit(){
		setDivider(null);
		setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
		setSelector(android.R.color.transparent);
		setScrollingCacheEnabled(false);
		setPersistentDrawingCache(ViewGroup.PERSISTENT_SCROLLING_CACHE);
		
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View headerView = layoutInflater.inflate(R.layout.header_import_transaction_date_format, this, false);
		// The header is added before setAdapter, an order that older Android versions require for
		// addHeaderView.
		addHeaderView(headerView);
		
		adapter = new InnerAdapter(getContext());
		setAdapter(adapter);
	}
	
	private void reloadTableData(){
		adapter.notifyDataSetChanged();
	}
	
	///
	///	SETUP stuff
	///
	public void setImporter(FinanceDataImporter importer1){
		importer = importer1;
		
		// fetch only 10 transactions (just as sample)
		List<FDITransaction> txnsRaw = new ArrayList<FDITransaction>();
		// Accounts with a null transactionsArray are skipped; the rest are joined in account
		// order.
		for(FDIAccount fdiAccount : importer.accountsArray()){
			if (fdiAccount.transactionsArray != null)
				txnsRaw.addAll(fdiAccount.transactionsArray);
		}
		int maxEntries = 10;
		if(maxEntries > txnsRaw.size())
			maxEntries = txnsRaw.size();
		
		transactionsArray = new ArrayList<FDITransaction>(maxEntries);
		
		// The step spreads the picks over the whole list. With 35 transactions, maxEntries is 10
		// and step is 3, giving indices 0, 3, ..., 27. With 5 transactions, step is 1 and all are
		// taken. With none, step is clamped to 1 and the loop runs zero times. Because step is
		// size divided by maxEntries, rounded down, the largest index stays below size.
		int step = 0;
		if(maxEntries != 0)
			step = txnsRaw.size() / maxEntries;
		if( step < 1 ) step = 1;
		
		for( int  i = 0; i < maxEntries; i++ ){
			transactionsArray.add(txnsRaw.get(i * step));
		}
		
		reloadTableData();
	}

	
	///
	/// Table View Data Source/Delegate
	///
	private class InnerAdapter extends ArrayAdapter<String>{

		public InnerAdapter(Context context) {
			super(context, 0, 0);
		}

		@Override
		public int getCount() {
			// The ArrayAdapter's own item list stays empty; the count comes from transactionsArray
			// and is zero before setImporter runs.
			return (transactionsArray != null)?transactionsArray.size():0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView only when it is already a sample cell.
			ImportTransactionDateFormatSampleTableViewCell cell = null;
			if(convertView instanceof ImportTransactionDateFormatSampleTableViewCell)
				cell = (ImportTransactionDateFormatSampleTableViewCell)convertView;
			if(cell == null)
				cell = new ImportTransactionDateFormatSampleTableViewCell(getContext());
			
			// position is relative to the adapter and does not count the header, so row parity in
			// the cell starts at the first sample.
			cell.setImportTransaction(transactionsArray.get(position), position);
			
			return cell;
		}
		
	}
}
