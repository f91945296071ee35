/*
 * Shows payees in a pinned-section list grouped under first-letter headers, with optional option
 * rows, a select-all row and a row offering the typed search text as a new payee. reloadData
 * rebuilds listDataGrouped, which the adapter was given at construction, from payeesArray, the
 * option labels, the search string and the flags, then notifies the adapter. Setters such as
 * setPayees and setOptionalValues only notify the adapter, so the rows change only once reloadData
 * runs, for example through setSearchString or showSelectAllButton. Clicks are routed by row type
 * to the listener or toggle checked items; edit mode opens an editor on click and a delete prompt
 * on long click.
 */
package com.obdetra.androidphone.ObjectTables.Payees;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;

import com.obdetra.androidphone.AppSettings.Payees.PayeeCell;
import com.obdetra.androidphone.AppSettings.Payees.PayeesCreateSettingsFragment;
import com.obdetra.androidphone.AppSettings.Payees.PayeesGroupedAdapter;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.PinnedSectionListView;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PayeesSelectTableViewController extends PinnedSectionListView implements NotificationObserver,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	/**
	 * Held upper-cased in the default locale so it can be compared with upper-cased payee names.
	 */
	private String searchString = "";

	private OnPayeesSelectTableViewListener mOnPayeesSelectTableViewListener;

	private boolean isSelectAllButtonVisible;

	private boolean typeInPayeeTypeFeature;

	private PayeesGroupedAdapter adapter;

	/**
	 * The text as typed, kept for the type-in row and for didWriteNewString.
	 */
	private String searchStringOriginal = "";

	/**
	 * Parallel to optionalLabelsArray: the option row showing label i reports value i.
	 */
	private List<Integer> optionalValuesArray = new ArrayList<Integer>();

	private List<String> optionalLabelsArray = new ArrayList<String>();

	/**
	 * Each pair holds a row type (0 option, 1 select-all, 2 header, 3 payee, 4 typed-in text) and
	 * its data; the adapter reads this same list, so it is cleared and refilled in place.
	 */
	private List<Pair<Integer, Object>> listDataGrouped = new ArrayList<Pair<Integer, Object>>();

	/**
	 * Holds Payee objects and plain name strings mixed together; the notification handlers keep it
	 * sorted by name.
	 */
	private List<Object> payeesArray = new ArrayList<Object>();

	private boolean isMultiSelectEnabled = true;

	private ArrayList<Object> checkedPayeesArray = new ArrayList<Object>();

	/**
	 * For each section header, its row position in listDataGrouped, used by selectItemAtIndex for
	 * fast-scroll jumps.
	 */
	private List<Integer> listSideIndexesMaped = new ArrayList<Integer>();

	private boolean editMode = false;

	/**
	 * Set by a long click and read by deletePayeeAtIndex once the dialog is confirmed.
	 */
	private Payee payeeAskingForDeletion = null;

	public PayeesSelectTableViewController(Context context)
	{
		super(context, null);

		commonInit();
	}

	public PayeesSelectTableViewController(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		commonInit();
	}

	public PayeesSelectTableViewController(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		commonInit();
	}

	// Init list
	private void commonInit()
	{
		setDivider(null);
		setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
		setSelector(android.R.color.transparent);
		setShadowVisible(false);
		adapter = new PayeesGroupedAdapter(getContext(), listDataGrouped);
		setAdapter(adapter);

		// Only taps are handled here; long clicks are registered by enableEditMode.
		setOnItemClickListener(this);

		ObdeTraManager.addObserver(this, "MWM_EVENT_PAYEE_CREATED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_PAYEE_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_PAYEE_DELETED");
	}

	/**
	 * Matches a row holding the same object or a name string equal to the payee's name ignoring
	 * case, and scrolls only to the first match.
	 */
	private void scrollToPayee(Payee payee)
	{
		for(int i = 0; i< adapter.getCount(); i++)
		{
			Object ob = adapter.getItem(i);
			if(ob== null)
			{
				continue;
			}
			
			if(ob.equals(payee)|| (ob instanceof String&& ((String)ob).equalsIgnoreCase(payee.getName())))
			{
				final int row_index = i;
				// The 600 ms delay lets the list lay out the rebuilt rows first; the offset is the
				// header's height so the row is not hidden under the pinned header, and no scroll
				// happens if the top child has no header view.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						if ( getChildCount() > 0 ) {
							View childView = getChildAt(0);
							View txtViewHeader = childView.findViewById(R.id.txtHeader);

							if(txtViewHeader != null)
							{
								smoothScrollToPositionFromTop(row_index, txtViewHeader.getMeasuredHeight());
							}
						}
					}
				}, 600);
				break;
			}
		}
	}

	/**
	 * True only when the feature is on, the search is non-blank and no entry's upper-cased name
	 * equals it exactly; for search "AC" and payee "Acme", "ACME" differs from "AC", so the
	 * type-in row is offered.
	 */
	private boolean typeInCondition()
	{
		boolean contains = false;
		boolean contain_any = false;

		if (typeInPayeeTypeFeature == false)
		{
			return false;
		}

		if (searchString != null && !searchString.trim().equals(""))
		{
			contain_any = true;
		}

		Locale current = Locale.getDefault();
		for (int i = 0; i < payeesArray.size(); i++)
		{
			if (payeesArray.get(i) instanceof Payee)
			{
				if (((Payee) payeesArray.get(i)).getName().toUpperCase(current).equals(searchString))
				{
					contains = true;
					break;
				}
			}
			else if (payeesArray.get(i) instanceof String)
			{
				if (((String) payeesArray.get(i)).toUpperCase(current).equals(searchString))
				{
					contains = true;
					break;
				}
			}
		}

		return contain_any && !contains;
	}

	/**
	 * Deletes the payee chosen by the last long click and rebuilds the rows.
	 */
	public void deletePayeeAtIndex()
	{
		ObdeTraManager.sharedManager().deletePayee(payeeAskingForDeletion);

		reloadData();
	}

	public void enableEditMode()
	{
		editMode = true;

		setOnItemLongClickListener(this);
	}

	public ArrayList<Object> getCheckedPayeesArray()
	{
		return checkedPayeesArray;
	}

	public List<String> getPayeesNamesArray()
	{
		return adapter.getPayeesNamesArray();
	}

	/**
	 * Notifications may arrive off the main thread, so the work is posted to the UI thread; this
	 * needs the view's context to be an Activity.
	 */
	@Override
	public void notifDetected(final String notificationName, final Object notifObject, Object extra)
	{
		((Activity) getContext()).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (notificationName.equals("MWM_EVENT_PAYEE_CREATED"))
				{
					Payee payee = (Payee) notifObject;
					List<Object> current = adapter.getPayeesArray();
					current.add(payee);
					Collections.sort(current, SelectPayeesViewActivity.payeeNamesComparator);
					payeesArray = current;

					reloadData();

					scrollToPayee(payee);
				}
				else if (notificationName.equals("MWM_EVENT_PAYEE_CHANGED"))
				{
					Payee payee = (Payee) notifObject;
					List<Object> current = adapter.getPayeesArray();
					// Removing then re-adding makes the changed payee sort into its new place if
					// its name changed.
					current.remove(payee);
					current.add(payee);
					Collections.sort(current, SelectPayeesViewActivity.payeeNamesComparator);
					payeesArray = current;

					reloadData();
				}
				else if (notificationName.equals("MWM_EVENT_PAYEE_DELETED"))
				{
					Payee payee = (Payee) notifObject;
					List<Object> current = adapter.getPayeesArray();
					current.remove(payee);
					Collections.sort(current, SelectPayeesViewActivity.payeeNamesComparator);
					payeesArray = current;

					reloadData();
				}
			}
		});
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int pos, long id)
	{
		if (editMode)
		{
			// Only payee cells can be edited; header and option rows are ignored.
			if (!(view instanceof PayeeCell))
				return;

			Intent editLabelIntent = new Intent(getContext(), PayeesCreateSettingsFragment.class);
			editLabelIntent.putExtra("isEditMode", true);
			editLabelIntent.putExtra("lblTitle", getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_EDIT_PAYEE));
			if (adapter.getItem(pos) instanceof Payee)
			{
				editLabelIntent.putExtra("payee", (Payee) (adapter.getItem(pos)));
			}
			((ObdeTraActivity) getContext()).startFragment(editLabelIntent);

			return;
		}

		if (mOnPayeesSelectTableViewListener != null)
		{
			// cell types: 0 option, 1 select-all button, 2 header, 3 payee, 4 typed-in search string
			int cellType = adapter.getItemViewType(pos);
			if (cellType == 2 || cellType == 1)
			{
				return;
			}
			else if (cellType == 4)
			{
				mOnPayeesSelectTableViewListener.didWriteNewString(this, searchStringOriginal);
				return;
			}
			else if (isMultiSelectEnabled && cellType == 3)
			{
				Object item = adapter.getItem(pos);

				if (item instanceof Payee)
				{
					if (checkedPayeesArray.contains(item))
					{
						checkedPayeesArray.remove((Payee) item);
					}
					else
					{
						checkedPayeesArray.add((Payee) item);
					}
					adapter.setCheckedPayeesArray(checkedPayeesArray);
					reloadTableData();
				}
				else if (item instanceof String)
				{
					if (checkedPayeesArray.contains(item))
					{
						checkedPayeesArray.remove((String) item);
					}
					else
					{
						checkedPayeesArray.add((String) item);
					}
					adapter.setCheckedPayeesArray(checkedPayeesArray);
					reloadTableData();
				}
			}
			else
			{
				Object item = adapter.getItem(pos);

				if (cellType == 3)
				{
					if (item instanceof Payee)
					{
						mOnPayeesSelectTableViewListener.didSelectPayeeName(this, ((Payee) item).getName());
					}
					else if (item instanceof String)
					{
						mOnPayeesSelectTableViewListener.didSelectPayeeName(this, (String) item);
					}
				}
				else if (cellType == 0)
				{
					// Options are mapped from row position to value by subtracting the first
					// option row, which shifts when select-all or type-in rows sit above it; with
					// no such rows and labels A and B, the header is row 0, A row 1, B row 2, so a
					// tap on row 2 gives value 1.
					int firstOptionIndex = -1;
					for (int i = 0; i < listDataGrouped.size(); i++)
					{
						if (listDataGrouped.get(i).first == 0)
						{
							firstOptionIndex = i;
							break;
						}
					}

					firstOptionIndex = firstOptionIndex >= 0 ? firstOptionIndex : 0;

					mOnPayeesSelectTableViewListener.didSelectOptionValue(this, optionalValuesArray.get(pos -
							firstOptionIndex));
				}
			}
		}
	}

	/**
	 * Returns true for any payee cell, consuming the long press, but only real Payee objects get
	 * the delete prompt; plain name strings cannot be deleted here.
	 */
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int pos, final long id)
	{
		if (!(view instanceof PayeeCell))
			return false;

		if (adapter.getItem(pos) != null)
		{
			if (adapter.getItem(pos) instanceof Payee)
			{
				payeeAskingForDeletion = (Payee) (adapter.getItem(pos));

				new AlertDialog.Builder(getContext())
						.setMessage(com.obdetra.libmoneywiz.R.string.ALERT_DELETE_PAYEE)
						.setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, null)
						.setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_DELETE, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								deletePayeeAtIndex();
							}
						}).show();
			}
		}

		return true;
	}

	public void reloadData()
	{
		listDataGrouped.clear();

		// Counts the options header plus its option rows, so payee header positions start after
		// them.
		int startOptionsIndex = 0;
		if (optionalLabelsArray.size() > 0)
		{
			listDataGrouped.add(new Pair<Integer, Object>(2, getResources().getString(
					com.obdetra.libmoneywiz.R.string.BTN_OPTIONS)));
			for (String value : optionalLabelsArray)
			{
				listDataGrouped.add(new Pair<Integer, Object>(0, value));
			}
			startOptionsIndex = optionalLabelsArray.size() + 1;
		}

		String currentHeader = "";
		listSideIndexesMaped.clear();
		
		for (int i = 0; i < payeesArray.size(); i++)
		{
			String sectionName = "";
			if (payeesArray.get(i) instanceof Payee)
			{
				sectionName = ((Payee) (payeesArray.get(i))).getName();
			}
			else if (payeesArray.get(i) instanceof String)
			{
				sectionName = (String) payeesArray.get(i);
			}

			// Takes the first character as the section letter. An empty name, which payees added
			// through notifications can have, stays in the current section.
			String headerStr = sectionName.length() > 0 ? sectionName.substring(0, 1).toUpperCase(Locale.getDefault()) : currentHeader;
			if (!currentHeader.equals(headerStr))
			{
				listDataGrouped.add(new Pair<Integer, Object>(2, headerStr));
				
				//fast scroll list side indexes mapping...
				listSideIndexesMaped.add(i+listSideIndexesMaped.size()+startOptionsIndex);

				currentHeader = headerStr;
			}

			// Filtering is a case-insensitive substring match, but headers are still added for
			// every letter and pruned afterwards.
			if (searchString != null && !searchString.trim().equals(""))
			{
				if (sectionName.toUpperCase(Locale.getDefault()).contains(searchString))
				{
					listDataGrouped.add(new Pair<Integer, Object>(3, payeesArray
							.get(i)));
				}
			}
			else
			{
				listDataGrouped.add(new Pair<Integer, Object>(3, payeesArray.get(i)));
			}
		}

		if (searchString != null && !searchString.trim().equals(""))
		{
			// Starts after the options section so the options header is never pruned.
			int startHeaderFilter = (optionalLabelsArray.size() > 0) ? optionalLabelsArray.size() + 1 : optionalLabelsArray
					.size();
			List<Pair<Integer, Object>> toRemove = new ArrayList<Pair<Integer, Object>>();
			for (int i = startHeaderFilter; i < listDataGrouped.size(); i++)
			{
				// Drops headers left with no matching payees, meaning a header at the end or
				// directly followed by another header; the first test short-circuits so i + 1 is
				// never read past the end.
				if ((listDataGrouped.get(i).first == 2 && i == listDataGrouped.size() - 1)
						|| (listDataGrouped.get(i).first == 2 && listDataGrouped.get(i + 1).first == 2))
				{
					toRemove.add(listDataGrouped.get(i));
				}
			}

			listDataGrouped.removeAll(toRemove);
		}

		// Inserted at the top, then every header position moves down by one; select-all is
		// inserted afterwards, so it ends up above the type-in row.
		if (typeInCondition())
		{
			listDataGrouped.add(0, new Pair<Integer, Object>(4,
					searchStringOriginal));

			for (int i = 0; i < listSideIndexesMaped.size(); i++)
			{
				listSideIndexesMaped.set(i, listSideIndexesMaped.get(i) + 1);
			}
		}

		if (isSelectAllButtonVisible)
		{
			listDataGrouped.add(0, new Pair<Integer, Object>(1, "_selectAllButton_"));
			
			for(int i=0; i<listSideIndexesMaped.size(); i++)
			{
				listSideIndexesMaped.set(i, listSideIndexesMaped.get(i)+1);
			}
		}
		
		reloadTableData();
	}

	public void reloadTableData()
	{
		adapter.notifyDataSetChanged();
		// The fast-scroll index is shown only for lists longer than 100 rows.
		setFastScrollEnabled(adapter.getCount() > 100);
	}

	/**
	 * index is a section index, not a row; an index past the last section throws from the list,
	 * and a row past the end is clamped to the row count.
	 */
	public void selectItemAtIndex(int index)
	{
		int readjustedIndex = listSideIndexesMaped.get(index);
		int countVal = adapter.getCount();
		setSelection(readjustedIndex > countVal ? countVal : readjustedIndex);
	}

	/**
	 * The same list object is shared with the adapter, so later toggles in onItemClick change the
	 * caller's list too.
	 */
	public void setCheckedPayeesArray(ArrayList<Object> checkedPayeesArray)
	{
		this.checkedPayeesArray = checkedPayeesArray;
		adapter.setCheckedPayeesArray(this.checkedPayeesArray);
	}

	public void setMultiSelect(boolean multiSelect)
	{
		this.isMultiSelectEnabled = multiSelect;
	}

	public void setOnPayeesSelectTableViewListener(OnPayeesSelectTableViewListener listener)
	{
		mOnPayeesSelectTableViewListener = listener;
	}

	public void setOptionalValues(List<Integer> optionalValues, List<String> optionalLabels)
	{
		optionalLabelsArray.clear();
		optionalValuesArray.clear();

		optionalLabelsArray.addAll(optionalLabels);
		optionalValuesArray.addAll(optionalValues);

		reloadTableData();
	}

	/**
	 * Stores the caller's list and removes entries with empty names from it directly.
	 */
	public void setPayees(List<Object> payeesArray)
	{
		this.payeesArray = payeesArray;

		// cleanup payees string w/o length.
		List<Object> toRemove = new ArrayList<Object>();
		for (Object payee : this.payeesArray)
		{
			if (payee instanceof Payee)
			{
				if (((Payee) payee).getName().length() == 0)
				{
					toRemove.add(payee);
				}
			}
			else if (payee instanceof String)
			{
				if(((String)payee).length() == 0)
				{
					toRemove.add(payee);
				}
			}
		}

		this.payeesArray.removeAll(toRemove);

		reloadTableData();
	}

	/**
	 * The search string must not be null, since it is upper-cased before use.
	 */
	public void setSearchString(String searchString)
	{
		this.searchString = searchString.toUpperCase(Locale.getDefault());
		this.searchStringOriginal = searchString;

		reloadData();
	}

	public void setTypeInPayeeTypeFeature(boolean gvalue)
	{
		typeInPayeeTypeFeature = gvalue;

		reloadTableData();
	}

	public void showSelectAllButton(boolean selectAll)
	{
		isSelectAllButtonVisible = selectAll;

		reloadData();
	}

	/**
	 * Receives the chosen option value, a chosen payee name, or the typed text when the type-in
	 * row is tapped.
	 */
	public interface OnPayeesSelectTableViewListener
	{
		public void didSelectOptionValue(PayeesSelectTableViewController viewController, Integer optionValue);

		public void didSelectPayeeName(PayeesSelectTableViewController viewController, String payeeName);

		public void didWriteNewString(PayeesSelectTableViewController viewController, String newString);
	}
}
