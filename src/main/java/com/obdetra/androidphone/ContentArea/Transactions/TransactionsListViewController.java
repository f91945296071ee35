/*
 * A scrolling list view base class for transaction lists: it styles itself, listens to its own
 * item clicks and long clicks, and reads the current user's app settings once while being built.
 * Subclasses supply the adapter, the rebuild of the transaction array and the row views, while
 * this class holds the search, sort, type-filter and selection state they share. Changing the sort
 * field, the sort direction or the type mask calls saveFilters, and changing the type mask also
 * calls updateTransactionsArray. Results from the sort and filter picker activities arrive through
 * onActivityResult, which the hosting activity has to forward because a view receives no activity
 * results on its own.
 */
package com.obdetra.androidphone.ContentArea.Transactions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.obdetra.androidphone.ContentArea.Accounts.Filters.TransactionsSortSelectorViewActivity;
import com.obdetra.androidphone.CustomObjects.ObservableListView;
import com.obdetra.androidphone.ObjectTables.TransactionFilterPopup.TransactionsFilterSelectViewActivity;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.brivivik.androidphone_free.R;

public abstract class TransactionsListViewController extends ObservableListView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Not assigned in this class; while it is null, reloadTableData does nothing.
	 */
	protected BaseAdapter adapter;
	
	protected AppSettings appSettings;
	
	// all transaction types
	protected int transactionFilterTypeMask = Transaction.TransactionTypeEnum.TransactionTypeAll;


	public AlertDialog dialog;
	
	protected String searchString;
	protected String sortByFieldName;
	protected boolean isAscending;
	
	/*------------------------------------------- constructors -------------------------------------------*/

	
    public TransactionsListViewController(Context context, android.util.AttributeSet attrs, int defStyle){
        super (context, attrs, defStyle);
        commonInit();
    }
    public TransactionsListViewController(Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public TransactionsListViewController(Context context, View headerView) {
    	super(context);
    	if (headerView != null) {
    		addHeaderView(headerView);
    	}
    	
    	commonInit();
    }
    
    protected void commonInit() {
    	setDivider(null);
    	setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
    	setSelector(android.R.color.transparent);
    	
    	setItemsCanFocus(true);
    	
    	// Together with setItemsCanFocus, this lets focusable children inside a row take focus
    	// before the row itself, so they stay clickable inside the list.
    	setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    	
    	// A current user must already be available from the shared manager when any constructor
    	// runs; the settings object is fetched once and kept.
    	appSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();
    	
    	// The list handles its own item events, so subclasses change tap behaviour by overriding
    	// onItemClick and onItemLongClick.
    	setOnItemClickListener(this);
    	setOnItemLongClickListener(this);
    	
    	setBackgroundColor(ContextCompat.getColor(getContext (), R.color.tableDefaultBackground));
    }
    
    /**
     * Nothing in this class reads this flag except isTransactionsArrayUpdateEnabled, which reports
     * its inverse.
     */
    protected boolean transactionArrayUpdateDisabled;
    
    public void disableTransactionArrayUpdate() {
        transactionArrayUpdateDisabled = true;
    }
    
	public void enableTransactionArrayUpdate() {
        transactionArrayUpdateDisabled = false;
    }
    
    public abstract void updateTransactionsArray();
    
    public boolean isTransactionsArrayUpdateEnabled() {
        return transactionArrayUpdateDisabled == false;
    }

	/*------------------------------------ Highlighted / Selected / Expanded cell stuff ------------------------------------*/
    
    protected long selectedCellDataID = 0;
    protected long selectedExecuteDate = 0;
    protected boolean selectedCellIsMaximized = false;	
    protected Long lastExpandedTransactionBeforeExitId=null;
    /**
     * The id starts as null while its paired execute date starts at 0.
     */
    protected Long lastExpandedStExecuteDateBeforeExit = (long) 0;
    
    /*------------------------------------ Search related stuff ------------------------------------*/
	
	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		// Only stores the text; unlike the sort setters, it neither calls saveFilters nor
		// refreshes the list.
		this.searchString = searchString;
	}

	public String getSortByFieldName() {
		return sortByFieldName;
	}

	public void setSortByFieldName(String sortByFieldName) {
		this.sortByFieldName = sortByFieldName;
		saveFilters();
	}

	public boolean isAscending() {
		return isAscending;
	}

	public void setAscending(boolean isAscending) {
		this.isAscending = isAscending;
		saveFilters();
	}

	/*------------------------------------ TransactionType stuff ------------------------------------*/
	
	protected void loadFilters() {
	}
	
	/**
	 * Empty in this class, so the sort and type-mask setters only store their values unless a
	 * subclass overrides it.
	 */
	protected void saveFilters() {
	}
	
	public void setTransactionFilterTypeMask(int pTransactionFilterTypeMask) {
		transactionFilterTypeMask = pTransactionFilterTypeMask;
		
		saveFilters();
		// The rebuild runs after the field is set, so updateTransactionsArray already sees the new
		// mask.
		updateTransactionsArray();
	}
	
	/*------------------------------------ Activity callback stuff ------------------------------------*/
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches act only on RESULT_OK; any other request code is ignored here and not
        // passed on.
        if (requestCode == TransactionsSortSelectorViewActivity.ACTIVITY_RESULT_OBJECT_TABLES_SORT) { // sort order selected
            if (resultCode == Activity.RESULT_OK) {
                // If both extras arrive, the second call keeps the direction just chosen; without
                // one, it falls back to isAscending().
                if(data.hasExtra("sortAsc")){ ObdeTraManager.sharedManager().setTransactionSortField( getSortByFieldName(), data.getBooleanExtra("sortAsc", false));}
                if(data.hasExtra("sortField")){ ObdeTraManager.sharedManager().setTransactionSortField(data.getStringExtra("sortField"), data.getBooleanExtra("sortAsc", isAscending()));}
            }
        }
        
        else if (requestCode == TransactionsFilterSelectViewActivity.ACTIVITY_RESULT_OBJECT_TABLES_FILTERS) { // transaction type selected
	        if (resultCode == Activity.RESULT_OK) {
	            if (data.hasExtra("transactionType")) {
	            	// Goes through the setter rather than the field, so the new mask is also saved
	            	// and the array rebuilt.
	            	setTransactionFilterTypeMask(data.getIntExtra("transactionType", Transaction.TransactionTypeEnum.TransactionTypeAll));
	            }
	        }
        }
    }
    
    /**
     * The arguments match those of an adapter's getView: a position, a view that may be recycled,
     * and the parent.
     */
    protected abstract View getCellForRowAtPosition(int location, View cell, final ViewGroup parent);
    
    /*------------------------------------ onItemClick / onItemLongClick ------------------------------------*/
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Any tap only redraws the rows from the adapter's current data; the transaction array is
		// not rebuilt.
		reloadTableData();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false marks the long press as not handled by this list.
        return false;
    }
    
    public void reloadTableData() {
    	if (adapter != null) {
    		adapter.notifyDataSetChanged();
    	}
    }
}
