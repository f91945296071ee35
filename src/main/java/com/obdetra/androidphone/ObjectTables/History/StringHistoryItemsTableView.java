/*
 * Lists history strings and can add one extra first row that offers the typed search text as a new
 * value. typeInCondition decides whether that row exists. getCount, getView, onItemClick and
 * onItemLongClick all use it to shift positions by one. Rows are built by an inner adapter that
 * reads the outer list directly, so setHistoryItems and setTypeInDescTypeFeature reload it through
 * notifyDataSetChanged. Taps are reported to a listener as either a new string or a selected item.
 * A long tap first shows a one-time hint and only on later long taps offers deletion through the
 * shared manager.
 */
package com.obdetra.androidphone.ObjectTables.History;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.ObjectTables.CellHistory;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StringHistoryItemsTableView extends ListView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	public interface OnStringHistoryItemsTableViewListener {
		void onDidWriteNewString(StringHistoryItemsTableView tableView, String newString);
		void onDidSelectStringHistoryItem(StringHistoryItemsTableView tableView, StringHistoryItem selectedItem);
	}
	
	//data
	
	private String theSearchString = "";
	private boolean typeInDescTypeFeature;
	private List<StringHistoryItem> stringHistoryItemsArray = new ArrayList<StringHistoryItem>();
	
	//delegate
	
	private OnStringHistoryItemsTableViewListener mOnStringHistoryItemsTableViewListener;
	
	//adapter
	
	private InnerAdapter adapter;
	
	public StringHistoryItemsTableView(Context context) {
		super(context);
		commonInit();
	}
	
	/**
	 * The three-argument constructor skips the adapter and listener setup in commonInit, so a view
	 * built that way shows no rows.
	 */
	public StringHistoryItemsTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}
	
	public StringHistoryItemsTableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private void commonInit() {
		setDivider(null);
		setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
		setSelector(android.R.color.transparent);
		
		// Resource ids of 0 are enough here because getView builds its own cells and getCount
		// reads the outer list, so the adapter's own array is never filled.
		adapter = new InnerAdapter(getContext(), 0, 0);
		setAdapter(adapter);
		
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
	}
	
	private void reloadTableData() {
		adapter.notifyDataSetChanged();
	}
	
	// true when the typed text is not yet in the history and is offered as an extra first row
	private boolean typeInCondition() {
		
		// An item counts as a match only when its class is exactly StringHistoryItem and its
		// upper-cased text equals the search string, which the setter has already upper-cased. For
		// example, a search for "tea" is stored as "TEA", and item "Tea" becomes "TEA", so no
		// extra row is shown. A blank search or a disabled feature also rules the row out.
		boolean itemExists = false;
		
		boolean searchWithFeature = (typeInDescTypeFeature && theSearchString != null && ! theSearchString.trim().equals(""));
		
		Locale loc = Locale.getDefault();
		
		for (int i = 0; i < stringHistoryItemsArray.size(); i++) {
			
			StringHistoryItem item = stringHistoryItemsArray.get(i);
			
			if(item.getClass() == StringHistoryItem.class && item.getString().toUpperCase(loc).equals(theSearchString))
			{
				itemExists = true;
				break;
			}
		}
		
		if(searchWithFeature && !itemExists) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public List<StringHistoryItem> getHistoryItems() {
		return stringHistoryItemsArray;
	}
	
	public String getTheSearchString() {
		return theSearchString;
	}
	
	public boolean isTypeInDescTypeFeature() {
		return typeInDescTypeFeature;
	}
	
	// OnItemClickListener
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position,
			long id) {
		if(position == 0 && typeInCondition()) {
			
			if(typeInDescTypeFeature) {
				if(mOnStringHistoryItemsTableViewListener != null) {
					mOnStringHistoryItemsTableViewListener.onDidWriteNewString(this, theSearchString);
				}
			}
			
		} else {

			// With the type-in row shown, list position 3 maps to stringHistoryItemsArray index 2.
			// Without it, positions map one to one.
			int subSelection = (typeInCondition()) ? 1 : 0;

			StringHistoryItem item = stringHistoryItemsArray.get(position - subSelection);
			
			if( item.getClass() == StringHistoryItem.class) {
				if(mOnStringHistoryItemsTableViewListener != null) {
					mOnStringHistoryItemsTableViewListener.onDidSelectStringHistoryItem(this, item);
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View v,
			final int indexPath, long id) {
		
		if(indexPath == 0 && typeInCondition()) {
			
			if(typeInDescTypeFeature) {
				if(mOnStringHistoryItemsTableViewListener != null) {
					mOnStringHistoryItemsTableViewListener.onDidWriteNewString(this, theSearchString);
				}
			}
			
			// Returning false leaves the long press on the type-in row unconsumed. Every other row
			// returns true.
			return false;
			
		} else { 
			
			SharedPreferences preferences = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
			// The flag starts false, so the first long press on an item only shows an explanatory
			// message and sets the flag. The delete sheet appears from the second long press
			// onward.
			if (preferences.getBoolean("DELETE_HISTORY_ITEM", false)) {

				String[] m_buttons = new String[] { getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_DELETE) };
				final ActionSheetLikeViewButtons sheet = new ActionSheetLikeViewButtons(getContext());
				sheet.setButtonTitles(m_buttons);
				sheet.setCancelButtonTitle(com.obdetra.libmoneywiz.R.string.BTN_CANCEL);
			
				sheet.setTag("CUSTOM");
				final AlertDialog dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext()).setTitle(com.obdetra.libmoneywiz.R.string.BTN_OPTIONS).setView(sheet).show();
				sheet.setOnActionSheetListener(new ActionSheetLikeViewButtons.OnActionSheetListener() {
	
					@Override
					public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheetLikeViewButtons, int buttonIndex) {
						// The offset is recomputed when the button is tapped rather than captured
						// at long-press time, so it reflects the current type-in state.
						int index = typeInCondition() ? 1 : 0;

						StringHistoryItem stringHistoryItem = stringHistoryItemsArray.get(indexPath - index);
						stringHistoryItemsArray.remove(stringHistoryItem);

						// The item is removed from this view's list, deleted through the shared
						// manager and saved before the rows reload. The hosting activity's own
						// copy of the list is not changed here.
						ObdeTraManager.sharedManager().dataAccessor.deleteManagedObject(stringHistoryItem);
						ObdeTraManager.sharedManager().saveData();
						reloadTableData();
						dialog.dismiss();
					}
	
					@Override
					public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheetLikeViewButtons) {
						dialog.dismiss();
					}
				});
	
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						dialog.dismiss();
					}
				});

			} else {
				com.obdetra.androidphone.CustomObjects.AlertDialog.Builder builder = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext());
				builder.setMessage(com.obdetra.libmoneywiz.R.string.DELETE_HISTORY_ITEM_ALERT_MESSAGE);
				builder.setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_OK, null);
				builder.show();
				// apply() writes the flag asynchronously, so the change shows in later reads of
				// these preferences without blocking the UI thread.
				preferences.edit().putBoolean("DELETE_HISTORY_ITEM", true).apply();
			}

			return true;
		}
	}
	
	//setters

	public void setHistoryItems(List<StringHistoryItem> history) {
		// The list is copied into this view's own list. A null history leaves the view empty
		// rather than failing.
		stringHistoryItemsArray.clear();
		if(history != null) {
			stringHistoryItemsArray.addAll(history);
		}
		reloadTableData();
	}
	
	public void setOnStringHistoryItemsTableViewListener(
			OnStringHistoryItemsTableViewListener mOnStringHistoryItemsTableViewListener) {
		this.mOnStringHistoryItemsTableViewListener = mOnStringHistoryItemsTableViewListener;
	}
	
	public void setTheSearchString(String theSearchString) {
		// Stored upper-cased with the default locale so typeInCondition can compare it with
		// upper-cased item text. The type-in row and onDidWriteNewString therefore show and return
		// the upper-case form. No reload happens here, so a setHistoryItems call must follow for
		// the change to show.
		this.theSearchString = theSearchString.toUpperCase(Locale.getDefault());
	}
	
	public void setTypeInDescTypeFeature(boolean typeInDescTypeFeature) {
		// Reloads because turning the feature on or off can add or remove the type-in row.
		this.typeInDescTypeFeature = typeInDescTypeFeature;

		reloadTableData();
	}
	
	// ------------------------------- ADAPTER ------------------------------------
	
	private class InnerAdapter extends ArrayAdapter<Object> {

		public InnerAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		@Override
		public int getCount() {
			
			int addend = 0;
			
			// The count is the history size plus one when the type-in row applies. For example,
			// four items with new typed text give five rows.
			int stringHistoryItemsArrayCount = stringHistoryItemsArray.size();
			boolean typeInCondition = typeInCondition();
			addend = typeInCondition ? 1 : 0;
			
			return stringHistoryItemsArrayCount + addend;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Reuses a recycled view only when it is already a CellHistory. Otherwise a new cell
			// is built.
			CellHistory historyCell = (convertView instanceof CellHistory) ? (CellHistory)convertView : null;
			
			if(historyCell == null) {
				historyCell = new CellHistory(getContext());
			}
			
			if(position == 0 && typeInCondition()) {
				
				// The placeholder label is set first and is then replaced by the search text when
				// the feature is on, so the placeholder stays only when the search is blank.
				historyCell.setupCell(getContext().getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_TRANSACTIONS_HISTORY_EMPTY), position);
				
				if(typeInDescTypeFeature)
				{
					historyCell.setupCell(theSearchString, position);
					
					if(theSearchString.trim().equals("") || theSearchString == null ) {
						historyCell.setupCell(getContext().getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_TRANSACTIONS_HISTORY_EMPTY), position);
					}
				}
				
			} else {
				
				int index = (typeInCondition()) ? 1 : 0;

				StringHistoryItem item = stringHistoryItemsArray.get(position - index);
				
				if(item.getClass() == StringHistoryItem.class) {
					historyCell.setupCell(item.getString(), position);
				}
			}
			
			// The custom font is skipped in the layout editor's preview.
			if(!isInEditMode()) {
				GraphicsHelper.applyCustomFont(getContext(), historyCell);
			}
			return historyCell;
		}
	}
}
