/*
 * Shows the payees found in an import file as an alphabetical list with pinned letter headers, and
 * lets each one be linked to an existing payee, a payee name or an import option. setImporter
 * drives the work: it fills linkedPayeesArray with one entry per row, reloadData builds the
 * matching listDataGrouped rows, and setupPayeesLinks replaces default entries with automatic
 * matches before the adapter is refreshed. Both lists are indexed by the same row position,
 * headers included, so the adapter and the cell callbacks read and write linkedPayeesArray by that
 * position. Cell callbacks and the didSelect methods overwrite entries as the user changes a link.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_3_PayeesLink;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.PinnedSectionListView;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.obdetra.libmoneywiz.Import.SimilarPayeesDetector;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ImportPayeesLinkTableView extends PinnedSectionListView implements ImportPayeesLinkTableViewCell.OnImportPayeesLinkTableViewCellListener {
	/**
	 * While false, the adapter reports zero rows, so the list never draws from half-built arrays
	 * during setImporter.
	 */
	private boolean isAvailableForDrawing;
	
	private FinanceDataImporter importer;

	private List<Object> linkedPayeesArray; //per row: null for headers, Integer import option, String payee name or Payee
	/**
	 * Chooses in setupPayeesLinks between exact name matching only (false) and exact plus
	 * similar-name matching (true); it must be set before setImporter to take effect.
	 */
	private boolean needToDetectSimilarPayees;
	/**
	 * Sorted common names produced by similar-payee detection; each cell receives this list when
	 * the adapter first creates it.
	 */
	private  ArrayList<String> additionalPayeesNameArray;
	private  List<Payee> createdInthisControlSimilarPayeesArray;
	/**
	 * Option stored for rows whose name is not a None or N/A label; every constructor sets it to
	 * 1.
	 */
	private  int DEFULT_PAYEE_IMPORT_OPTION = 1;
	
	private Activity parentActivity;
	
	/**
	 * Rows shown by the adapter: first is 0 for a letter header with the letter as second, or 1
	 * for a payee row with the import name as second.
	 */
	private List<Pair<Integer, Object>> listDataGrouped;
	
	private InnerAdapter adapter;
	
	public ImportPayeesLinkTableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		linkedPayeesArray = new ArrayList<Object>();
		additionalPayeesNameArray = new ArrayList<String>();
		
		DEFULT_PAYEE_IMPORT_OPTION  = 1;
		
		listDataGrouped = new ArrayList<Pair<Integer,Object>>();
		
		commonInit();
	}
	
	public ImportPayeesLinkTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		linkedPayeesArray = new ArrayList<Object>();
		additionalPayeesNameArray = new ArrayList<String>();
		
		DEFULT_PAYEE_IMPORT_OPTION  = 1;
		
		listDataGrouped = new ArrayList<Pair<Integer,Object>>();
		
		commonInit();
	}
	
	public ImportPayeesLinkTableView(Context context) {
		// Delegates to the base class with null attributes.
		super(context,null);
		
		linkedPayeesArray = new ArrayList<Object>();
		additionalPayeesNameArray = new ArrayList<String>();
		
		DEFULT_PAYEE_IMPORT_OPTION  = 1;
		
		listDataGrouped = new ArrayList<Pair<Integer,Object>>();
		
		commonInit();
		
	}
	/**
	 * Sets up the list look (no dividers, transparent selector, no shadow) and attaches the
	 * adapter; the resource ids of 0 are never inflated because getView is overridden.
	 */
	private void commonInit() {
		setDivider(null);
		setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
		setSelector(android.R.color.transparent);
		this.setShadowVisible(false);
		
		adapter = new InnerAdapter(getContext(), 0, 0);
		setAdapter(adapter);
		
	}
	
	public void setParentActivity(Activity activity){
		parentActivity = activity;
	}
	
	private List<String> importPayeesArray()
	{
		return importer.payeesArray;
	}
	
	/**
	 * Deletes each recorded payee through the shared manager, then always leaves a fresh empty
	 * list, so a second call deletes nothing.
	 */
	public void removeAllCreatedInthisControlSimilarPayeesAndInItializeStorageForThesePayees()
	{
		if (createdInthisControlSimilarPayeesArray != null) {
			for (Payee pName : createdInthisControlSimilarPayeesArray) {
				ObdeTraManager.sharedManager().deletePayee(pName);
			}
			
			createdInthisControlSimilarPayeesArray.clear();
			createdInthisControlSimilarPayeesArray = null;
		}
		
		createdInthisControlSimilarPayeesArray = new ArrayList<Payee>();
	}
	
	public void setNeedToDetectSimilarPayees(boolean need) {
		needToDetectSimilarPayees = need;
	}
	public boolean getNeedToDetectSimilarPayees() {
		return needToDetectSimilarPayees;
	}
	/**
	 * Returns true when the name, lowercased, equals the None button label or the N/A label in any
	 * language code listed by the language manager. Each code becomes a Locale (a code with a
	 * hyphen gives language and country from its first two parts), and a Resources object for that
	 * locale reads both strings. Null codes are skipped.
	 */
	private boolean isEqualToNone(String payee) {
		
		List<String>availableCodesLanguages = LanguageSwitcherManager.sharedManager().codesArray;
		for (String oneLang : availableCodesLanguages) {
			Locale oneLocale = null;
			
			if (oneLang == null) {
				continue;
			}
			
			if (oneLang.indexOf("-") != -1) {
				String arr1 = StringsHelper.customSplitFromString(oneLang, "-")[0];
				String arr2 = StringsHelper.customSplitFromString(oneLang, "-")[1];
				oneLocale = new Locale(arr1,arr2);
			} else {
				oneLocale = new Locale(oneLang);
			}
			
			Configuration config = new Configuration();
			config.locale = oneLocale;
			Resources res = new Resources(getResources().getAssets(), getResources().getDisplayMetrics(), config);
			
			String labelNone = res.getString(R.string.BTN_NONE);
			String labelNA = res.getString(R.string.LBL_NA);
			
			if (payee.toLowerCase(oneLocale).equals(labelNone.toLowerCase(oneLocale)) 
			|| payee.toLowerCase(oneLocale).equals(labelNA.toLowerCase(oneLocale))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the first payee row whose name equals obj, or -1; header rows are skipped, so a name
	 * equal to a header letter is never matched there. With rows [A, Amy, Ann, B, Bob], "Ann"
	 * gives 2.
	 */
	private int indexOfListDataGrouped(Object obj)
	{
		for (int i = 0; i < listDataGrouped.size(); i++) {
			if (listDataGrouped.get(i).first == 1) {
				if (listDataGrouped.get(i).second.equals(obj)) {
					return i;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Adds a header whenever the uppercased first letter differs from the previous name's. Names
	 * must be non-empty for substring(0,1); an unsorted list yields repeated headers, which
	 * setImporter reproduces the same way, so rows stay aligned.
	 */
	private void reloadData(){
		String sLetter = "";
		
		listDataGrouped.clear();
		
		for (String oName : importer.payeesArray) {
			
			String letter = oName.substring(0,1).toUpperCase(Locale.getDefault());
			
			if (!sLetter.equals(letter)) {
				sLetter = letter;
				
				listDataGrouped.add(new Pair<Integer, Object>(0, sLetter));
			}
			
			listDataGrouped.add(new Pair<Integer, Object>(1, oName));
		}
	}
	
	/**
	 * Fills links in tiers; each name settled by an earlier tier is dropped from
	 * notSettedPayeesArray, so later tiers leave it alone.
	 */
	private void setupPayeesLinks()
	{
		List<Payee> userPayees = ObdeTraManager.sharedManager().getUser().getPayees();
		
		List<String> notSettedPayeesArray = new ArrayList<String>();
		
		if (importer.payeesArray != null) {
			notSettedPayeesArray.addAll(importPayeesArray());
		}
		
		
		if (importer.payeesArray != null) {
			//Сначала импортируемые плательщики проверяются на связь с существующими. Это правило имеет самый большой приоритет.
			// Если это условие выполняется, то все дальнейшие проверки пропускаются.
			for (String pName : importPayeesArray()) {
				for (Payee payee : userPayees) {
					if (payee.isLinkedWithImportPayee(pName)) {
						int index = indexOfListDataGrouped(pName);
						if (index != -1) {
							// The link is stored as the payee's name String, not the Payee object.
							linkedPayeesArray.set(index, payee.getName());
							
							notSettedPayeesArray.remove(pName);
							break;
						}
					}
				}
			}
		}
		
		// Exact-name matching: each user payee claims the first unsettled import name equal to its
		// name and stores the Payee object itself.
		if (!needToDetectSimilarPayees) {
			if (importer.payeesArray != null) {
				for (Payee payee: userPayees) {
					
					String needRemoveString = null;
					for (String pName : notSettedPayeesArray) {
						if (payee.getName().equals(pName)) {
							
							int index = indexOfListDataGrouped(pName);
							if (index == -1) {
								continue;
							}
							
							linkedPayeesArray.set(index, payee);
							
							needRemoveString = pName;
							break;
						}
					}
					
					if (needRemoveString != null) {
						notSettedPayeesArray.remove(needRemoveString);
					}
				}
			}
		} else {
			// Similar mode stores names only. An exact match uses the existing name; otherwise the
			// detector may return a common part shared with other import or existing names.
			ArrayList<String> payeesNameExistsArray = new ArrayList<String>();
			for (Payee payee : userPayees) {
				payeesNameExistsArray.add(payee.getName());
			}
			ArrayList<String> additionalPayeeName = new ArrayList<String>();
			
			for (String pName : notSettedPayeesArray) {
				
				String needRemoveString = null;
				
				
				for (String pCmpName : payeesNameExistsArray) {
					if (pCmpName.equals(pName)) {
						
						int index = indexOfListDataGrouped(pName);
						if (index == -1) {
							// This continue only moves on to the next existing name, so the import
							// name can still reach the similarity check.
							continue;
						}
						
						
						linkedPayeesArray.set(index, pCmpName);
						
						needRemoveString = pName;
						break;
					}
				}
				
				if (needRemoveString == null) {
					String sName = SimilarPayeesDetector.sharedInstance().nilOrCommonPartOfPayeeName(pName, importer.payeesArray, payeesNameExistsArray);
					
					if (sName != null && sName.length() > 0) {
						
						int index = indexOfListDataGrouped(pName);
						if (index == -1) {
							// Skips to the next import name.
							continue;
						}
						
						linkedPayeesArray.set(index, sName);
						
						// Adding the common part to the existing names lets a later import name
						// with exactly that text match it in the exact step.
						if (!payeesNameExistsArray.contains(sName)) {
							payeesNameExistsArray.add(sName);
						}
						
						if (!additionalPayeeName.contains(sName)) {
							additionalPayeeName.add(sName);
						}
						
					}
				}
			}
			
			// Replaces the previous additional names even when none were found, leaving an empty
			// list.
			additionalPayeesNameArray = additionalPayeeName;
			Collections.sort(additionalPayeesNameArray);
		}
	}
	
	/**
	 * Blocks drawing, then rebuilds linkedPayeesArray with the same header rule as reloadData: a
	 * null per header, 0 for names that read as None or N/A in some language, the default option
	 * otherwise. Example: Amy, Ann, None gives null, 1, 1, null, 0. It then builds the rows,
	 * applies automatic links, re-enables drawing and refreshes.
	 */
	public void setImporter(FinanceDataImporter financeImporter) {
		importer = financeImporter;
		
		isAvailableForDrawing = false;
		
		Locale originalLocale = Locale.getDefault();
		Configuration config = getResources().getConfiguration();
		
		if (importer.payeesArray != null) {
			linkedPayeesArray.clear();
			
			String sLetter = "";
			for (int i = 0; i < importer.payeesArray.size(); i++) {
				String letter = importer.payeesArray.get(i).substring(0,1).toUpperCase(Locale.getDefault());
				
				if (!sLetter.equals(letter)) {
					sLetter = letter;
					linkedPayeesArray.add(null);
				}
				
				if (isEqualToNone(importer.payeesArray.get(i))) {
					linkedPayeesArray.add(0);
				} else {
					linkedPayeesArray.add(DEFULT_PAYEE_IMPORT_OPTION);
				}
			}
		}
		
		config.locale = originalLocale;
		Resources res = new Resources(getResources().getAssets(), getResources().getDisplayMetrics(), config);
		res.getString(R.string.BTN_NONE);
		
		reloadData();
		setupPayeesLinks();
		
		isAvailableForDrawing = true;
		
		reloadTableData();
	}
	
	/** The cell's row in the grouped list, letter headers included. */
	private int indexPathForCell(ImportPayeesLinkTableViewCell cell)
	{
		return cell.getIndexPath();
	}
	
	
	//CELL
	@Override
	public void didSelectLinkedOption(
			ImportPayeesLinkTableViewCell cell, int linkedOption, String payeeName) {
		// payeeName must be one of the import names; otherwise the index is -1 and set throws.
		int index = indexOfListDataGrouped(payeeName);
		linkedPayeesArray.set(index,linkedOption);
	}
	
	@Override
	public void didSelectLinkedPayee(ImportPayeesLinkTableViewCell cell,
			String payeeName, String importPayeeName) {
		// Skips the write when the first row already holding this name is the cell's own row.
		if (linkedPayeesArray.indexOf(payeeName) == indexPathForCell(cell)) {
			return;
		}
		
		int indexOfImportPayee = indexOfListDataGrouped(importPayeeName);
		linkedPayeesArray.set(indexOfImportPayee, payeeName);
	}

	/**
	 * Forwards the chosen name to the cell returned by getButtonLinkedPressedAtCell and stores it
	 * at that cell's row.
	 */
	public void didSelectPayeeName(String payeeName)  {
		ImportPayeesLinkTableViewCell cell = ImportPayeesLinkTableViewCell.getButtonLinkedPressedAtCell();
		cell.didSelectPayeeName(payeeName);
		
		linkedPayeesArray.set(cell.getIndexPath(),payeeName);
	}

	public void didSelectOptionValue(int index) {
		// Only forwards the option index to the cell; linkedPayeesArray is updated later through
		// didSelectLinkedOption if the cell reports it.
		ImportPayeesLinkTableViewCell cell = ImportPayeesLinkTableViewCell.getButtonLinkedPressedAtCell();
		cell.didSelectOptionValue(index);
	}
	
	public void setEndPerformingTask() {
		ImportPayeesLinkTableViewCell cell = ImportPayeesLinkTableViewCell.getButtonLinkedPressedAtCell();
		cell.setEndPerformingTask();
	}
	
	public List<Object> getLinkedPayeesArray() {
		return linkedPayeesArray;
	}

	/**
	 * Posts notifyDataSetChanged to the UI thread, so it can be called from any thread; the view's
	 * context must be an Activity for the cast.
	 */
	public void reloadTableData() {
		if (adapter != null) {
			((Activity)getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
		
	}
	
	
	//ADAPTER
	private class InnerAdapter extends ArrayAdapter<String> implements PinnedSectionListView.PinnedSectionListAdapter {
		
		public static final int VIEW_TYPE_HEADER = 0;
		public static final int VIEW_TYPE_PAYEE_CELL = 1;

		public InnerAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}
		
		@Override
		public int getCount() {
			if (!isAvailableForDrawing) {
				return 0;
			}
			return listDataGrouped.size();
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			// Only header rows stay pinned while scrolling.
			if(viewType == 0) { return true; }
			else { return false; }
		}

		@Override
		public int getItemViewType(int position) {
			// The row type is the first value of the grouped pair, matching VIEW_TYPE_HEADER or
			// VIEW_TYPE_PAYEE_CELL.
			return listDataGrouped.get(position).first;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (getItemViewType(position) == VIEW_TYPE_HEADER) {
				if (view == null) {
					LayoutInflater inflater = LayoutInflater.from(getContext());
					view = inflater.inflate(R.layout.header_pinned_listview, parent, false);
				}
				TextView text = (TextView) view.findViewById(R.id.txtHeader);
				text.setTypeface(Typeface.SANS_SERIF,Typeface.BOLD);
				text.setText((String)listDataGrouped.get(position).second);
				
				return view;
			} else { //VIEW_TYPE_PAYEE_CELL

				ImportPayeesLinkTableViewCell cell = null;
				
				// Reuses a recycled view only if it is a cell; additional names are handed over
				// only when a cell is first created.
				if (view instanceof ImportPayeesLinkTableViewCell) {
					cell = (ImportPayeesLinkTableViewCell) view;
				}
				
				if (cell == null ) {
					cell = new ImportPayeesLinkTableViewCell(getContext());
					
					cell.setAdditionalPayeesNameArray(additionalPayeesNameArray);
				}
				
				
				cell.setParentActivity(parentActivity);
				cell.setOnImportPayeesLinkTableViewCellListener(ImportPayeesLinkTableView.this);
				
				Object oLinked = null;
				
				// Guards against linkedPayeesArray being shorter than the grouped rows; a missing
				// entry falls through to the Integer branch.
				if (linkedPayeesArray.size() > position) {
					oLinked = linkedPayeesArray.get(position);
				}
				
				if (oLinked instanceof Payee) {
					Payee payee = (Payee) oLinked;
					cell.setImportPayee((String)listDataGrouped.get(position).second, payee, position);
				} else if (oLinked instanceof String) {
					String linkedValue = (String) oLinked;
					
					cell.setImportPayee((String)listDataGrouped.get(position).second, linkedValue, position);
				} else {
					// Reached for Integer entries; a null or missing entry makes the cast or get
					// fail, which is logged, and the cell is returned without this row's data.
					try {
						cell.setImportPayee((String)listDataGrouped.get(position).second, ((Integer) linkedPayeesArray.get(position)).intValue(), position);
					} catch (Exception e) {
						Log.e("asd", "error: at: "+position + "; error:"+e.getMessage());
					}
					
				}
				
				return cell;
			}
		}
	}
}
