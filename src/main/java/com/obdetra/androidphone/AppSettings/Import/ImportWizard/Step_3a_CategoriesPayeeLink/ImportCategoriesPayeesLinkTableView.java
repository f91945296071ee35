/*
 * Shows one row per valid imported payee together with the category link chosen for it.
 * setImporter takes the importer's unique payee list, appends the default option 0 for each row,
 * and then setupPayeesLinks preselects a category wherever a user payee of the same name is
 * already linked to a category of a fitting type. Raw list entries may be names or numbers, so row
 * positions and raw indexes differ and two helpers translate between them. Cells report picks by
 * payee name through the listener interface, and the activity reads linkedCategoriesArray when the
 * user moves on.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_3a_CategoriesPayeeLink;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_3a_CategoriesPayeeLink.ImportCategoriesPayeesLinkTableViewCell.OnImportCategoriesPayeesLinkTableViewCellListener;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

public class ImportCategoriesPayeesLinkTableView extends ListView implements OnImportCategoriesPayeesLinkTableViewCellListener {
	
	/**
	 * Option value meaning not linked; the cell uses it as an index into its label array, where 0
	 * is the not-linked label.
	 */
	private static final int DEFULT_PAYEE_CATEGORY_LINK_IMPORT_OPTION = 0;
	
	private Activity			parentActivity;
	
	/**
	 * Indexed by row position among valid payees: a Category once linked, otherwise the Integer
	 * option chosen.
	 */
	private ArrayList<Object>	linkedCategoriesArray;
	private FinanceDataImporter importer;
	/**
	 * Raw payee list from the importer; Number entries other than 1 are not shown as rows.
	 */
	List<Object> 				uniquePayeesArray;
		
	public ArrayList<Object> linkedCategoriesArray() {
		return linkedCategoriesArray;
	}
	
	private class InnerAdapter extends ArrayAdapter<String> {
		public InnerAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}
		
		@Override
		public int getCount() {
			// The row count leaves out invalid entries, so it can be smaller than
			// uniquePayeesArray.size().
			return computeCountValidPayeesArray();
		}
		
		@Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        
			ImportCategoriesPayeesLinkTableViewCell view = null;
			
			// Only cells are reused. Each reuse rebinds the activity, listener and importer
			// because the recycled cell may now show a different payee.
			if (convertView instanceof ImportCategoriesPayeesLinkTableViewCell) {
				view = (ImportCategoriesPayeesLinkTableViewCell) convertView;
			}
			
			if (view == null) {
				view = new ImportCategoriesPayeesLinkTableViewCell(getContext());
			}
			
			view.setParentActivity(parentActivity);
			view.setOnImportCategoriesPayeesLinkTableViewCellListener(ImportCategoriesPayeesLinkTableView.this);
			view.setImporter(importer);
			
			// position is a row number among valid payees and is mapped to a raw index before the
			// name is read. Example: for ["A", 0, "B"], row 1 maps to raw index 2, which is "B".
			String payeeName = (String) uniquePayeesArray.get(getCurrentIndexFromValidPayeesArray(position));
		    Object linkedCategory = null;
		    if (linkedCategoriesArray.size() >= position) {
			    linkedCategory = linkedCategoriesArray.get(position);
		    }
		    
		    // A Category shows its name; otherwise the entry is the Integer option that selects
		    // the button label.
		    if (linkedCategory instanceof Category) {
		    	view.setImportPayee(payeeName, payeeName, (Category)linkedCategory, position);
		    } else {
		    	view.setImportPayee(payeeName, payeeName, (Integer)linkedCategory, position);
		    }
		    
		    return view;
	    }
	}
	
	private InnerAdapter		adapter;
	
	public ImportCategoriesPayeesLinkTableView(Context context) {
		super(context);
		commonInit();
	}

	public ImportCategoriesPayeesLinkTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	public ImportCategoriesPayeesLinkTableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}
	
	public void setParentActivity(Activity parentActivity) {
		this.parentActivity = parentActivity;
	}
	
	private void commonInit() {		
		linkedCategoriesArray = new ArrayList<Object>();
		uniquePayeesArray = new ArrayList<Object>();
		
		setDivider(null);
		setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
		setSelector(android.R.color.transparent);	
		
		// The resource ids are 0 because getView builds its own cells and never uses the
		// ArrayAdapter's default inflation.
		adapter = new InnerAdapter(getContext(), 0, 0);
		setAdapter(adapter);
	}
	
	// A payee entry counts as valid if it is a name or a number equal to 1
	private int computeCountValidPayeesArray() {
		int count = 0;
		
		for (int i = 0; i < uniquePayeesArray.size(); i++) {
			boolean isValid = false;
			
			if (uniquePayeesArray.get(i) instanceof String) {
				isValid = true;
			}
			
			if (uniquePayeesArray.get(i) instanceof Number) {
				if (((Integer)uniquePayeesArray.get(i)) == 1) {
					isValid = true;
				}
			}
			
			if (isValid) {
				count++;
			}
		}
		
		return count;
	}	
	
	// Maps a position among the valid payees to its index in uniquePayeesArray (0 if not found)
	private int getCurrentIndexFromValidPayeesArray(int index) {
		// currentIndex counts the valid entries seen so far and starts at -1, so the first valid
		// entry is row 0. Example: for ["A", 0, "B"] with index 1, "A" gives 0, the Number 0 is
		// skipped, "B" gives 1, and the result is 2.
		int i = 0;
		int currentIndex = -1;
		int result = 0;
		
		for (i = 0; i < uniquePayeesArray.size(); i++) {
			boolean isValid = false;
			
			if (uniquePayeesArray.get(i) instanceof String) {
				isValid = true;
			}
			
			if (uniquePayeesArray.get(i) instanceof Number) {
				if (((Number)uniquePayeesArray.get(i)).intValue() == 1) {
					isValid = true;
				}
			}
			
			if (isValid) {
				currentIndex++;
				
				if (currentIndex == index) {
					result = i;
					break;
				}
			}
		}
		
		return result;
	}
	
	// Maps an index in uniquePayeesArray back to its position among the valid payees
	private int getOppositeOfCurrentIndexFromValidPayeesArray(int index) {
		int i = 0;
		int currentIndex = -1;
		
		// Counts valid entries up to and including index, then subtracts one. Example: for ["A",
		// 0, "B"], index 2 gives 1.
		for (i = 0; i <= index; i++) {
			boolean isValid = false;
			
			if (uniquePayeesArray.get(i) instanceof String) {
				isValid = true;
			}
			
			if (uniquePayeesArray.get(i) instanceof Number) {
				if (((Integer)uniquePayeesArray.get(i)) == 1) {
					isValid = true;
				}
			}
			
			if (isValid) {
				currentIndex++;
				
			}
		}
		
		return currentIndex;
	}
	
	/**
	 * For each valid row, finds the user's payee with that name, asks the importer which category
	 * types the imported transactions allow, and takes the first user category that has one of
	 * those type bits and is linked with the payee. Rows with no matching payee or no such
	 * category keep the default option.
	 */
	private void setupPayeesLinks() {
		User user = ObdeTraManager.sharedManager().getUser();
		
        List<Category> flatUserCategories = new ArrayList<Category>(user.getCategories());

		for (int i = 0; i < computeCountValidPayeesArray(); i++) {
			
			String importPayee;
			
			Object uniquePayee = uniquePayeesArray.get(getCurrentIndexFromValidPayeesArray(i));
			
			if (uniquePayee instanceof String) {
				importPayee = (String) uniquePayee;
			} else {
				continue;
			}
						
			Payee payeeWithName = ObdeTraManager.sharedManager().getPayeeWithName(user, importPayee);
			
			if (payeeWithName == null) {
				continue;
			}
			
			int categoriesTypeForImportPayeeName = importer.categoriesTypeForImportPayeeName(importPayee);
            			
   		 	for (Category category : flatUserCategories) {
                // Types are tested with a bitwise AND, so a mask covering every type accepts all
                // categories, while an expense-only mask skips income categories.
                if ((category.getType() & categoriesTypeForImportPayeeName) != 0){
	                if (payeeWithName.isLinkedWithCategory(category)) {
   		 				// i is the row position, which is how linkedCategoriesArray is indexed.
   		 				linkedCategoriesArray.set(i, category);
	                	break;
	                }
                }
		 	}
		}
	}
	
	public void reloadTableData() {
		adapter.notifyDataSetChanged();
	}
	
	public void setImporter(FinanceDataImporter importer) {
		this.importer = importer;
		uniquePayeesArray = this.importer.getUniquePayeesArray();

		// A default entry must exist for every row before setupPayeesLinks runs, because it
		// replaces entries with set().
		for (int i = 0; i < computeCountValidPayeesArray(); i++) {
			linkedCategoriesArray.add(DEFULT_PAYEE_CATEGORY_LINK_IMPORT_OPTION);
		}
		
		setupPayeesLinks();
	}
	
	public void categoryDidSelected(Category category) {
		// The picker result carries no row, so it goes to the cell whose button was tapped last,
		// as recorded in the cell class's static field.
		ImportCategoriesPayeesLinkTableViewCell pressedCell = ImportCategoriesPayeesLinkTableViewCell.getButtonLinkedPressedAtCell();
		pressedCell.categoryDidSelected(category);
	}
	
	public void optionalValueDidSelected(int value) {
		ImportCategoriesPayeesLinkTableViewCell pressedCell = ImportCategoriesPayeesLinkTableViewCell.getButtonLinkedPressedAtCell();
		pressedCell.optionalValueDidSelected(value);
	}
	
	@Override
	public void didSelectLinkedCategory(ImportCategoriesPayeesLinkTableViewCell view, Category category, String payeeName) {
		// The cell reports by payee name, so the name's raw index is converted back to a row
		// position for the array.
		int index = uniquePayeesArray.indexOf(payeeName);
		int currentOppositeIndex = getOppositeOfCurrentIndexFromValidPayeesArray(index);
		
		linkedCategoriesArray.set(currentOppositeIndex, category);
	}

	@Override
	public void didSelectLinkedOption(ImportCategoriesPayeesLinkTableViewCell view, int index, String payeeName) {
		int payeeIndex = uniquePayeesArray.indexOf(payeeName);
		int currentOppositeIndex = getOppositeOfCurrentIndexFromValidPayeesArray(payeeIndex);

		linkedCategoriesArray.set(currentOppositeIndex, index);
		
	}
}
