/*
 * Shows a sorted list of tags and plain-string names with checkmarks, built on
 * CheckTableViewController. InnerAdapter lays out the rows: an optional-labels row, a select-all
 * row when multiple selection is on, then one row per entry of tagsArray. tableIndexOfTags maps a
 * row position back to an index in that array. onItemClick toggles entries in checkedTagsArray in
 * multiple mode. In single mode it replaces the list with the tapped entry and calls didSelectTag
 * on the listener. The owner sets the lists and mode, then calls reloadTableData to redraw.
 */
package com.obdetra.androidphone.ObjectTables.Tags;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.obdetra.androidphone.AppSettings.Payees.PayeeCell;
import com.obdetra.androidphone.CustomObjects.DragableSortListView.DragSortItemView;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.ObjectTables.CellFilterSingleButton;
import com.obdetra.androidphone.ObjectTables.CheckTableViewController;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TagsSelectTableView extends CheckTableViewController 
	implements AdapterView.OnItemClickListener {
	
	private InnerAdapter adapter;
	/**
	 * Rows currently shown, in sorted order; setTagsArray replaces them wholesale.
	 */
	private ArrayList<Object> tagsArray = new ArrayList<Object>();
	/**
	 * Selected entries, compared by equals. The list may hold entries that are not in tagsArray at
	 * the moment, such as those hidden by a filter.
	 */
	private ArrayList<Object> checkedTagsArray = new ArrayList<Object>();
	private boolean isMultipleSelectionAllowed;
	private List<Integer> optionalValuesArray = new ArrayList<Integer>();
	private List<String> optionalLabelsArray = new ArrayList<String>();
	
	public void setOptionalValuesArray(ArrayList<Integer> array, ArrayList<String> labelsArray) {
		optionalValuesArray = array;
		optionalLabelsArray = labelsArray;
	}
	
	public void setOnTagsSelectTableViewListener(OnTagsSelectTableViewListener listener) {
		mOnTagsSelectTableViewListener = listener;
	}
	private OnTagsSelectTableViewListener mOnTagsSelectTableViewListener;
	
	public static interface OnTagsSelectTableViewListener {
		public void didSelectTag(Object object);
		public void didSelectOptionValue(Integer integer);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<Object> getCheckedTagsArray() {
		return checkedTagsArray;
	}

	public ArrayList<Object> getTagsArray() {
		return tagsArray;
	}

	public boolean isMultipleSelectionAllowed() {
		return isMultipleSelectionAllowed;
	}

	public void setIsMultipleSelectionAllowed(boolean isMultipleSelectionAllowed) {
		this.isMultipleSelectionAllowed = isMultipleSelectionAllowed;
	}

	/**
	 * Keeps the given list itself, so later taps change the caller's list as well.
	 */
	public void setCheckedTagsArray(ArrayList<Object> checkedTagsArray) {
		this.checkedTagsArray = checkedTagsArray;
	}

	/**
	 * Sorts the given list in place, then copies it into tagsArray. Names compare ignoring case.
	 * Entries that are neither Tag nor String sort as an empty name, ahead of every non-empty
	 * name.
	 */
	public void setTagsArray(ArrayList<Object> tagsArray) {
		Collections.sort(tagsArray, new Comparator<Object>() {
	        @Override
	        public int compare(Object object1, Object object2) {
	        	String s1 = "";
	        	if (object1 instanceof Tag) {
	        		s1 = ((Tag)object1).getName();
	        	} else if (object1 instanceof String) {
	        		s1 = (String)object1;
	        	}
	        	String s2 = "";
	        	if (object2 instanceof Tag) {
	        		s2 = ((Tag)object2).getName();
	        	} else if (object2 instanceof String) {
	        		s2 = (String)object2;
	        	}
	            return s1.compareToIgnoreCase(s2);
	        }
	    });
		this.tagsArray.clear();
		this.tagsArray.addAll(tagsArray);
	}
	
	public TagsSelectTableView(Context context) {
		super(context);
		commonInit();
	}
	
	private void commonInit() {
		setDivider(null);
		setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
		setSelector(android.R.color.transparent);
		adapter = new InnerAdapter(getContext(), 0, 0);
		setAdapter(adapter);
		setOnItemClickListener(this);
	}
	
	public void reloadTableData() {
		if (null != adapter) adapter.notifyDataSetChanged();
	}
	
	/**
	 * Converts a list row to an index in tagsArray by subtracting the rows above the tags.
	 * Example: with no optional labels and multiple selection on, select-all is row 0, so row 1
	 * maps to tag 0.
	 */
	private int tableIndexOfTags(int row) {
		return row - optionalLabelsArray.size() 
				- (isMultipleSelectionAllowed ? 1 : 0)
				- (typeInCondition() ? 1 : 0);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows that are filter buttons take no action.
		if (view instanceof CellFilterSingleButton) {
			return;
		}
		
		// The clicked view is searched for a TagTableViewCell child. Rows without one change no
		// selection but still reload.
		ViewGroup tagsCell = getCellFromConvertView((DragSortItemView)view);
		
		if (tagsCell instanceof TagTableViewCell) {
			// In single selection mode a tap records the tag as the only choice and reports it.
			if (isMultipleSelectionAllowed) {
				int index = tableIndexOfTags(position);
				Object object = tagsArray.get(index);
				
				// Toggles the entry: an unchecked one is added and a checked one removed. The
				// checkmark is updated before the reload.
				boolean isChecked = checkedTagsArray.contains(object);
				((TagTableViewCell)tagsCell).setIsChecked(!isChecked);
				if (!isChecked) {
					checkedTagsArray.add(object);
				} else {
					checkedTagsArray.remove(object);
				}
				refreshSelectAllButton();
			} else {
				Object object = tagsArray.get(tableIndexOfTags(position));
				checkedTagsArray.clear();
				checkedTagsArray.add(object);
				if (mOnTagsSelectTableViewListener != null) {
					mOnTagsSelectTableViewListener.didSelectTag(object);
				}
			}
		}
		reloadTableData();
	}
	
	@Override
	protected ViewGroup getCellFromConvertView(DragSortItemView dragSortItemView) {
		// Returns the first TagTableViewCell child, or null if there is none.
		for (int i = 0; i < dragSortItemView.getChildCount(); i++) {
			if (dragSortItemView.getChildAt(i) instanceof TagTableViewCell) {
				return (TagTableViewCell)dragSortItemView.getChildAt(i);
			}
		}
		return null;
	}

	@Override
	protected boolean hasAllItemsSelected() {
		// tagsArray holds only the rows the search filter shows; checked tags it hides stay
		// checked and do not count.
		return checkedTagsArray.containsAll(tagsArray);
	}
	
	/**
	 * Acts only on the shown rows: if all are checked they are all unchecked. Otherwise, removing
	 * before adding keeps each shown entry in the list exactly once. Checked entries hidden by the
	 * filter are left alone.
	 */
	@Override
	protected void tapSelectAllButton() {
		if (hasAllItemsSelected()) {
			checkedTagsArray.removeAll(tagsArray);
		} else {
			checkedTagsArray.removeAll(tagsArray);
			checkedTagsArray.addAll(tagsArray);
		}
		
		reloadTableData();
	}
	
	/**
	 * Always false, so the type-in row is never counted, never chosen as a view type and adds no
	 * offset.
	 */
	private boolean typeInCondition() {
		return false;
	}
	
	private class InnerAdapter extends ArrayAdapter<Object> {

		/**
		 * Row types returned by getItemViewType. getViewTypeCount reports all four, so convertView
		 * is reused only for a row of the same type.
		 */
		private static final int VIEW_TYPE_SECTION_OPTIONAL_LABELS = 0;
		private static final int VIEW_TYPE_SECTION_SELECT_ALL = 1;
		private static final int VIEW_TYPE_SECTION_TYPEIN = 2;
		private static final int VIEW_TYPE_SECTION_TAGS = 3;
		
		public InnerAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}
		
		@Override
		public int getCount() {
			// The select-all row is added only when at least one row exists. Example: three tags,
			// no labels and multiple selection on give four rows.
			int count = tagsArray.size() + optionalLabelsArray.size();
			if (count > 0 && isMultipleSelectionAllowed) {
				count += 1;
			}
			if (typeInCondition()) {
				count +=1 ;
			}
			return count;
		}
		
		@Override
		public int getViewTypeCount() {
			return 4;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Equals 1 when optional labels exist, making position 0 the labels row. Because
			// typeInCondition is false, the type-in check never matches and the select-all row
			// comes next.
			int positionInTypeInCondition = (optionalLabelsArray.size() > 0 ? 1 : 0);
			if (position < positionInTypeInCondition) {
				// optional condition
				return VIEW_TYPE_SECTION_OPTIONAL_LABELS;
			} else if (typeInCondition() && position <  positionInTypeInCondition + 1) {
				// typein key
				return VIEW_TYPE_SECTION_TYPEIN;
			} else if (isMultipleSelectionAllowed && position < (typeInCondition() ? 2 : 1) + positionInTypeInCondition) {
				// select all
				return VIEW_TYPE_SECTION_SELECT_ALL;
			} else {
				return VIEW_TYPE_SECTION_TAGS;
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			if (type == VIEW_TYPE_SECTION_TAGS) {
				// position becomes a tagsArray index from here on.
				position = tableIndexOfTags(position);
				// The cast holds because only views of this row type are handed back as
				// convertView.
				TagTableViewCell cell = (TagTableViewCell)convertView;	
				if (cell == null) {
					cell = new TagTableViewCell(getContext(), parent);
				}
				cell.setTagObject(tagsArray.get(position));
				// The checkmark is set on every bind, so a reused cell does not keep the previous
				// row's state.
				cell.setIsChecked(checkedTagsArray.contains(tagsArray.get(position)));
				if (!isInEditMode()) {
					GraphicsHelper.applyCustomFont(getContext(), cell);
				}
				return cell;
			} else if (type == VIEW_TYPE_SECTION_OPTIONAL_LABELS){
				PayeeCell cellPayee = (PayeeCell)convertView;
				if (cellPayee == null) {
					cellPayee = new PayeeCell(getContext());
				}
				cellPayee.setupCell(optionalLabelsArray.get(position), position);
				return cellPayee;
			} else if (type == VIEW_TYPE_SECTION_SELECT_ALL){
				return getSelectAllCell(convertView, parent);
			}

			return null;
		}
	}

}
