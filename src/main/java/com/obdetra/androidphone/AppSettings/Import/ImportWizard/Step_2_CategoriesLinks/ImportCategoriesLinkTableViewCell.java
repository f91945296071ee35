/*
 * Draws one row that pairs an imported category name, indented by depth, with a tappable text
 * showing its current link. A tap records this cell in a static field and starts the category
 * picker for a result on the parent activity. The activity routes the result through the table
 * back to this cell, which notifies its listener (the table) and updates the text.
 * `isPerformingTask` blocks a second launch until a result or `setEndPerformingTask` clears it,
 * and `setParentActivity` and `setImportCategory` must have run before a tap because the intent
 * uses both.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_2_CategoriesLinks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.SelectCategoriesFlatActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Import.FDICategory;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;

public class ImportCategoriesLinkTableViewCell extends RelativeLayout implements View.OnClickListener {
    private Activity parentActivity;
    /**
     * The row position; its parity chooses the background.
     */
    private int indexPath = -1;
    private FDICategory importCategory;

    private TextView importAccountLabel;
    private TextView linkedAccountButton;
    private RelativeLayout parentView;

    /**
     * Set when the picker is launched and cleared by any of the three result methods.
     */
    private boolean isPerformingTask = false;
    
    /**
     * Shared by all cells and holding the one that most recently launched the picker, so a result
     * arriving at the activity can find its cell.
     */
    private static ImportCategoriesLinkTableViewCell buttonLinkedPressedCell;
    
    public ImportCategoriesLinkTableViewCell(Context context) {
        super(context);
        commonInit();
    }

    public ImportCategoriesLinkTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public ImportCategoriesLinkTableViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    private void commonInit(){
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching and then added, so the layout's root gets layout params from
        // this parent.
        View view = inflater.inflate(R.layout.cell_import_categories_link, this, false);
        addView(view);

        importAccountLabel = (TextView)view.findViewById(R.id.importOptionLabel);
        linkedAccountButton = (TextView)view.findViewById(R.id.linkedOptionButton);
        linkedAccountButton.setOnClickListener(this);

        parentView = (RelativeLayout)view.findViewById(R.id.parentView);

        // Skips the custom font in the layout editor preview.
        if (!isInEditMode()){
            GraphicsHelper.applyCustomFont(getContext(), this);
        }
    }


    /* Getters & Setters */
    public static ImportCategoriesLinkTableViewCell getButtonLinkedPressedAtCell() {
        return buttonLinkedPressedCell;
    }

    private void tapLinkedCategoryButton(){
    	if (isPerformingTask){
    		return;
    	}
    	isPerformingTask = true;
    	buttonLinkedPressedCell = ImportCategoriesLinkTableViewCell.this;
    	// Values and labels go in matching order: 1 pairs with the create-category label and 0
    	// with the don't-link label. This matches the display arrays, where index 0 is don't-link
    	// and 1 is create.
    	ArrayList<Integer> optionalValues = new ArrayList<Integer>();
    	optionalValues.add(1);
    	optionalValues.add(0);
    	ArrayList<String> optionalLabels = new ArrayList<String>();
    	optionalLabels.add(getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_IMPORT_CREATE_CATEGORY));
    	optionalLabels.add(getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_DONT_LINK));
    	Intent i = new Intent(parentActivity, SelectCategoriesFlatActivity.class);
        // Limits the picker to categories of the same kind, expense or income, as the import
        // category.
        i.putExtra("categoryTypeMask", importCategory.isExpense()?Category.CategoryTypeEnum.CategoryTypeExpenses:Category.CategoryTypeEnum.CategoryTypeIncomes);
        i.putExtra("multiselect", false);
        // Parent categories become selectable only when the import category itself has children.
        i.putExtra("isParentCategoriesSelectable", importCategory.getChildCategories().size()>0);
        i.putExtra("optionalValues", optionalValues);
        i.putExtra("optionalLabels", optionalLabels);
        i.putExtra("lblTitle", getResources().getString(R.string.SETTINGS_TITLE_CATEGORIES));
        // The result is delivered to `parentActivity.onActivityResult`, not to this view.
        parentActivity.startActivityForResult(i, SelectCategoriesFlatActivity.ACTIVITY_RESULT_PICK_CATEGORIES);
    }
    /**
     * Clears the guard and lets the listener store the link before the text changes.
     */
    public void categoryDidSelected(Category category){
    	isPerformingTask = false;
    	if (mOnImportCategoriesLinkTableViewCellListener != null){
    		mOnImportCategoriesLinkTableViewCellListener.didSelectLinkedCategory(ImportCategoriesLinkTableViewCell.this, category, importCategory);
    	}
    	linkedAccountButton.setText(category.getName());
    }
    public FDICategory getImportCategory() {
		return importCategory;
	}

	public void optionalValueDidSelected(int valueObject) {
		isPerformingTask = false;
    	if (mOnImportCategoriesLinkTableViewCellListener != null){
    		mOnImportCategoriesLinkTableViewCellListener.didSelectLinkedOption(ImportCategoriesLinkTableViewCell.this, valueObject, importCategory);
    	}
    	String[] options = new String[2];
    	options[0]= getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_DONT_LINK);
    	options[1]= getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_IMPORT_CREATE_CATEGORY);
    	// `valueObject` must be 0 (don't link) or 1 (create category) to index this array.
    	linkedAccountButton.setText(options[valueObject]);
	}
    public void setEndPerformingTask(){
    	isPerformingTask = false;
    }
	public void setImportCategory(FDICategory importAccount, int optionalValue, int indexPath) {
		this.indexPath = indexPath;
		this.importCategory = importAccount;
		importAccountLabel.setText(this.importCategory.getName());

		// setup margins
		RelativeLayout.LayoutParams relativeParams = ((RelativeLayout.LayoutParams) importAccountLabel.getLayoutParams());
		// The indent is 10dp plus 10dp per ancestor, converted to pixels; for example,
		// `parentsCount` 2 gives 30dp.
		int margins = (int)GraphicsHelper.pxFromDp(getContext(), 10 + this.importCategory.parentsCount()*10);
		relativeParams.setMargins(margins, 0, 0, 0);
		importAccountLabel.setLayoutParams(relativeParams);

    	String[] options = new String[2];
    	options[0]= getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_DONT_LINK);
    	options[1]= getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_IMPORT_CREATE_CATEGORY);
		// `optionalValue` must be 0 or 1, as in the option arrays above.
		linkedAccountButton.setText(options[optionalValue]);
		// setup alternative color
		if (this.indexPath % 2==0){
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		}
		else{
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
		}
	}
	public void setImportCategory(FDICategory importCategory, Category linkedCategory, int indexPath) {
		this.indexPath = indexPath;
		this.importCategory = importCategory;
		importAccountLabel.setText(this.importCategory.getName());

		// setup margins
		RelativeLayout.LayoutParams relativeParams = ((RelativeLayout.LayoutParams) importAccountLabel.getLayoutParams());
		int margins = (int)GraphicsHelper.pxFromDp(getContext(), 10 + this.importCategory.parentsCount()*10);
		relativeParams.setMargins(margins, 0, 0, 0);
		importAccountLabel.setLayoutParams(relativeParams);

		// A null category leaves the button text as it was.
		if (linkedCategory != null){
			linkedAccountButton.setText(linkedCategory.getName());
		}
		// setup alternative color
		if (this.indexPath % 2==0){
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		}
		else{
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
		}
	}

	public void setOnImportCategoriesLinkTableViewCellListener(OnImportCategoriesLinkTableViewCellListener onImportCategoriesLinkTableViewCellListener) {
		this.mOnImportCategoriesLinkTableViewCellListener = onImportCategoriesLinkTableViewCellListener;
	}

	public void setParentActivity(Activity parentActivity) {
		this.parentActivity = parentActivity;
	}


	/* Listeners */
	@Override
	public void onClick(View v) {
		tapLinkedCategoryButton();
	}
	/**
	 * Implemented by the table. A cell reports the chosen category or option together with its
	 * import category, so the listener can find the row's index.
	 */
	public interface OnImportCategoriesLinkTableViewCellListener{
		public void didSelectLinkedCategory(ImportCategoriesLinkTableViewCell cell, Category category, FDICategory importAccount);
		public void didSelectLinkedOption(ImportCategoriesLinkTableViewCell cell, int optionIndex, FDICategory importAccount);
	}
	private OnImportCategoriesLinkTableViewCellListener mOnImportCategoriesLinkTableViewCellListener;

}
