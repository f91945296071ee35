/*
 * Shows a button holding the chosen categories. On tap, it launches the flat category selector
 * with the current selection, the type mask and, optionally, a whitelist of categories together
 * with all their ancestors. The result returns through onActivityResult_2, which stores the
 * checked list and refreshes the button. When on-the-fly creation is allowed and the user checked
 * nothing but typed search text, the text is either matched to an existing category or offered for
 * creation in a dialog, whose answer arrives in onClick(DialogInterface, int).
 * createNewCategoryName carries the typed name between those two steps.
 */
package com.obdetra.androidphone.CustomUi.TransactionFields.Transactions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.SelectCategoriesFlatActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

public class TransactionCategoryField extends DialogFieldView implements View.OnClickListener, DialogInterface.OnClickListener
{ 
	public Button categoryBtn;
	
	/**
	 * When non-empty, this list limits which categories the picker offers; null or empty means no
	 * limit is sent.
	 */
	private ArrayList<Category> availableCategories;  
	private ArrayList<Category> selectedCategories;
	
	private boolean allowCreationOfCategoryOnTheGo;
	/**
	 * Category type bits sent to the picker and used when looking up or creating a category by
	 * name.
	 */
	private int categoryMask;
	/**
	 * Lets the picker offer multi-select; defaults to true.
	 */
	private boolean isMultiselect = true;
	/**
	 * Typed search text, held from the activity result until the create dialog is answered.
	 */
	private String createNewCategoryName;
	
	public TransactionCategoryField(Context context, ViewGroup rootView) {
		super(context);
		
		selectedCategories = new ArrayList<Category>();
		availableCategories = new ArrayList<Category>();
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching, then added explicitly, so the root's layout params are
		// resolved against this view first.
		View inflatedView = inflater.inflate(R.layout.custom_transaction_category_field, this, false);
		
		// Attach to current root view
		this.addView(inflatedView);
		
		titleLabel = (TextView) inflatedView.findViewById(R.id.titleLabel);
		
		((TextView)inflatedView.findViewById(R.id.descriptionField)).setEnabled(false);
		
		categoryBtn = (Button) inflatedView.findViewById(R.id.categoryBtn);
		categoryBtn.setText(R.string.BTN_NONE);
		
		categoryBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View sender) {
		this.categoryTapped();
	}
	
	
	//region Logical
	public boolean isMultiselect() {
		return isMultiselect;
	}
    
	public void setMultiselect(boolean isMultiselect) {
		this.isMultiselect = isMultiselect;
	}
	
    public void setAllowCreationOfCategoryOnTheGo(boolean canCode)
    {
    	this.allowCreationOfCategoryOnTheGo = canCode;
    }
    
    public void setCategoryMask(int mask) {
    	this.categoryMask = mask;
    }
    
    public void setSelectedCategories(ArrayList<Category> ary) {
    	this.selectedCategories = ary;

    	// The button title is built from the list treated as expense categories.
    	this.categoryBtn.setText(StringsHelper.buttonExTitleFromChildCategoriesArray(ary, Category.CategoryTypeEnum.CategoryTypeExpenses));
    }
    
    public void setAvailableCategories(ArrayList<Category> ary) {
    	this.availableCategories = ary;
    }
    
    public ArrayList<Category> getSelectedCategories() {
    	return this.selectedCategories;
    }
    
    @Override
    public View getViewForDataValidator() {
    	return this.categoryBtn;
    }
    
	private void categoryTapped() {

		// Focus moves to the button first, and listeners hear of the coming change before the
		// picker opens.
		categoryBtn.requestFocus();
		
		delegateNotifyFieldWillChange();
		
		Intent selectCategories = new Intent(getContext(), SelectCategoriesFlatActivity.class);
		
		selectCategories.putExtra("lblTitle", this.getResources().getString(R.string.LBL_INCOME_LBL5));
		selectCategories.putExtra("categoryTypeMask", categoryMask);
		selectCategories.putExtra("isParentCategoriesSelectable", false);
		selectCategories.putExtra("allowCreateCategoryFromSearch", true);
		
		if (isMultiselect) {
			// The picker starts in multi-select only when more than one category is already
			// selected: 2 selected gives true, while 1 or 0 gives false. The mode switch is still
			// shown in both cases.
			selectCategories.putExtra("multiselect", selectedCategories!=null?(selectedCategories.size()>1?true:false):false);
	        selectCategories.putExtra("showMultiSelectSwitchView", true);
		}
	    else {
	    	selectCategories.putExtra("multiselect", false);
	        selectCategories.putExtra("showMultiSelectSwitchView", false);
	    }
		
		selectCategories.putExtra("checkCategories", selectedCategories);
		
		// The whitelist goes out as is, and a second list that also holds every ancestor of each
		// whitelisted category goes out as showOnlyCategories.
		if (availableCategories != null && availableCategories.size() > 0) {
			selectCategories.putExtra("forcedCategoriesToShow", availableCategories);
	
			List<Category> catArray = new ArrayList<Category>();
			catArray.addAll(availableCategories);
			
			for (Category i_cat : availableCategories) {
				// Walk up from each category, collecting all of its ancestors
				Category cat = null;
				do
				{
					// Trace for category C under B under root A: the first pass takes B and adds
					// it. B has a parent, so the loop runs again, takes A and adds it, then stops
					// because A has no parent. The -1 check keeps ancestors shared by several
					// categories from being added twice.
					cat = cat!= null?cat.getParentCategory():i_cat.getParentCategory();
					if ((cat!=null) && (Category.arrayContainsObject(catArray, cat) == -1) ) {
						catArray.add(cat);
					}

				}while(cat != null ? (cat != null ? (cat.getParentCategory() != null) : false) : false);
				
			}
			// Copied into an ArrayList because the extra must be a Serializable list type.
			ArrayList<Category> catList = new ArrayList<Category>();
			catList.addAll(catArray);
			selectCategories.putExtra("showOnlyCategories", catList);
		}
		
		Activity mainActivity = ((Activity)getContext());
		// The reply is handled by onActivityResult_2 under this request code.
		mainActivity.startActivityForResult(selectCategories, SelectCategoriesFlatActivity.ACTIVITY_RESULT_PICK_CATEGORIES);
	}
    //endregion
	
	//region Overrides
	@Override
	public boolean isAllowedToBeFirstResponder() {
		return true;
	}
	
	@Override
	public boolean becomeFirstResponder() {
		this.categoryTapped();
	    // Opens the picker and reports false, whereas the cheque and date fields return true.
	    return false;
	}
	
	@Override
	public boolean hasValue() {
		return selectedCategories != null && !selectedCategories.isEmpty();
	}

	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == SelectCategoriesFlatActivity.ACTIVITY_RESULT_PICK_CATEGORIES) {
			
			// A cancelled picker changes nothing and sends no notification, but the request code
			// is still consumed.
			if (resultCode == Activity.RESULT_OK) {
				this.setSelectedCategories((ArrayList<Category>) data.getSerializableExtra("checkedCategoriesArray"));
				
				// The create path runs only when creation is allowed, nothing was checked and the
				// search text is non-empty. For example, checking nothing after typing Taxi enters
				// it.
				if ( allowCreationOfCategoryOnTheGo && this.selectedCategories.size() == 0 && data.hasExtra("searchText") && data.getStringExtra("searchText").length() > 0) {
					createNewCategoryName = data.getStringExtra("searchText");
					
					User user = ObdeTraManager.sharedManager().getUser();
					
					// When the validator rejects the name, the category is fetched by that name
					// and mask and selected at once. When the validator accepts the name, the
					// typed text is shown on the button and the user is asked whether to create
					// it.
					if (!DataValidatorHelper.validateCategoryName(createNewCategoryName, null, this.categoryMask)) {
						Category category = ObdeTraManager.sharedManager().getCategoryUser(user, createNewCategoryName, null, this.categoryMask);
						ArrayList<Category> categoryAry = new ArrayList<Category>();
						categoryAry.add(category);
						
						this.setSelectedCategories(categoryAry);
					}
					else 
					{
						this.categoryBtn.setText(createNewCategoryName);
						
						// Category doesn't exist, we can create a new one
						AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

						alert.setMessage(com.obdetra.libmoneywiz.R.string.ALERT_SHOULD_WE_CREATE_CATEGORY);
						alert.setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, this);
						alert.setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_CREATE, this);

						alert.show();
					}
		        }
				
				// Runs even while the create dialog is still open, and fieldDidPressNext follows.
				delegateNotifyFieldDidChanged();
				fieldDidPressNext();
			}
			return true;
		}
		
		return false;
	}

	@Override
	public void onClick(DialogInterface arg0, int buttonIdx) {
		// Dialog answers are ignored unless on-the-fly creation is enabled.
		if (!this.allowCreationOfCategoryOnTheGo) {
			 return;
		}
		
		// -1 is DialogInterface.BUTTON_POSITIVE, the Create button; it creates the category with a
		// fixed icon name and the field's mask. Any other index, including Cancel, falls to the
		// else branch.
		if (buttonIdx == -1) {
			// Create
			Category category = ObdeTraManager.sharedManager().createCategoryForUser(ObdeTraManager.sharedManager().getUser(), createNewCategoryName, "mw2_category_icon_179", null, this.categoryMask);
			ArrayList<Category> categoryAry = new ArrayList<Category>();
			categoryAry.add(category);
	    		this.setSelectedCategories(categoryAry);
			delegateNotifyFieldDidChanged();
		}
	    else // Cancel
        {
	    		// Cancel only resets the label; the empty selection stored from the activity
	    		// result stays, so hasValue remains false.
	    		this.categoryBtn.setText(R.string.BTN_NONE);
        }
	}
	//endregion
}
