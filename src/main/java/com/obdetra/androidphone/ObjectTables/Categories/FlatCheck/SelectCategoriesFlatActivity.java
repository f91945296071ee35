/*
 * Shows a modal screen that hosts a CategoriesFlatCheckTableViewController and returns the user's
 * category choice to the activity that started it. onCreate inflates the modal template, builds
 * the controller and places it in viewContent. prepareFromBundle then copies the intent extras
 * onto the controller, and only after that are the back and done buttons wired. A result leaves by
 * one of three paths: done returns the checked categories plus the search text, a single pick from
 * the controller returns that category, and an optional-value pick returns its Integer. Each path
 * sets RESULT_OK and then closes the screen.
 */
package com.obdetra.androidphone.ObjectTables.Categories.FlatCheck;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ModalActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;

/**
 * Registered as the controller's listener in onCreate, so the controller reports picks through
 * categoryDidSelected and optionalValueDidSelected.
 */
public class SelectCategoriesFlatActivity extends ModalActivity implements View.OnClickListener, CategoriesFlatCheckTableViewController.OnCategoriesFlatCheckTableViewControllerListener {

	/********************************* OUTLETS *******************************/

	private RelativeLayout viewContent;
	private ImageButton btnDone;
	private Button btnBack;

	private TextView lblTitle;


	/**
	 * Created once in onCreate; all setup in prepareFromBundle and every result read goes through
	 * this one instance.
	 */
	private CategoriesFlatCheckTableViewController categoriesFlatCheckTableViewController;

	/**************************** EXTRAS  ********************************/

	public static final String EXTRA_LBL_TITLE = "lblTitle";
	/**
	 * Keys read from the launching intent in prepareFromBundle. An absent key usually leaves the
	 * controller as it is. The type mask, parent-selectable, select-all-button and
	 * create-from-search keys are always applied, using the defaults given there.
	 */
	public static final String EXTRA_CATEGORY_TYPE_MASK = "categoryTypeMask";
	public static final String EXTRA_FORCED_CATEGORIES_TO_SHOW = "forcedCategoriesToShow";
	public static final String EXTRA_OPTIONAL_VALUES = "optionalValues";
	public static final String EXTRA_OPTIONAL_LABELS = "optionalLabels";
	public static final String EXTRA_UNSELECTABLE_CATEGORIES = "unselectableCategories"; 
	public static final String EXTRA_SHOW_ONLY_CATEGORIES = "showOnlyCategories"; 
	public static final String EXTRA_IS_PARENT_CATEGORIES_SELECTABLE = "isParentCategoriesSelectable"; 
	public static final String EXTRA_CATEGORIES_REPORT_MODE = "categoriesReportMode";
	public static final String EXTRA_CHECK_NONE_CATEGORY = "checkNoneCategory";
	public static final String EXTRA_CHECK_CATEGORIES = "checkCategories";
	public static final String EXTRA_EXCLUDE_FROM_DISPLAYED_CATEGORIES_THE_NEXT_CATEGORIES = "excludeFromDisplayedCategoriesTheNextCategories";
	public static final String EXTRA_MULTISELECT = "multiselect";
	public static final String EXTRA_SHOW_MULTISELECT_SWITCH = "showMultiSelectSwitchView";	
	public static final String EXTRA_SHOW_SELECT_ALL_BUTTON = "showSelectAllButton";
	public static final String EXTRA_SELECT_ALL_CATEGORIES = "selectAllCategories";
	public static final String EXTRA_ALLOW_CREATE_CATEGORY_FROM_SEARCH = "allowCreateCategoryFromSearch";

	/**
	 * Result keys: the checked list comes from tapDone, or a one-element list from
	 * categoryDidSelected.
	 */
	public static final String RETURN_CHECKED_CATEGORIES = "checkedCategoriesArray";
	public static final String RETURN_TEXT_SEARCH = "searchText";

	/************************* ACTIVITIES *****************************/

	public static final int ACTIVITY_RESULT_PICK_CATEGORIES = 541; 
	public static final int ACTIVITY_RESULT_PICK_CATEGORIES_ALTERNATIVE = 551;

	/**
	 * Needs both the controller and lblTitle to exist, so onCreate calls it only after creating
	 * them. With no extras at all, the controller and title keep their onCreate state.
	 */
	private void prepareFromBundle() {
		
	    Bundle b = this.getIntent().getExtras();
		if (b!=null) {
			
			if (b.containsKey(EXTRA_MULTISELECT)) {
				categoriesFlatCheckTableViewController.setMultiSelect(b.getBoolean(EXTRA_MULTISELECT));
			}
			
			if (b.containsKey(EXTRA_SHOW_MULTISELECT_SWITCH)) {
				categoriesFlatCheckTableViewController.setShowMultiSelectSwitchView(b.getBoolean(EXTRA_SHOW_MULTISELECT_SWITCH));
			}
			// A missing mask falls back to the expenses type.
			categoriesFlatCheckTableViewController.setCategoryType(b.getInt(EXTRA_CATEGORY_TYPE_MASK, Category.CategoryTypeEnum.CategoryTypeExpenses));
			
			categoriesFlatCheckTableViewController.setParentCategoriesSelectable(b.getBoolean(EXTRA_IS_PARENT_CATEGORIES_SELECTABLE, false));
			
			boolean showSelectAllButton = b.getBoolean(EXTRA_SHOW_SELECT_ALL_BUTTON, false);
			categoriesFlatCheckTableViewController.setShowSelectAllButton(showSelectAllButton);
			// The same flag also chooses the search cell's background.
			categoriesFlatCheckTableViewController.getSearchCell().setBackground(showSelectAllButton);
			
			if (b.containsKey(EXTRA_FORCED_CATEGORIES_TO_SHOW)) {
				categoriesFlatCheckTableViewController.setForcedCategoriesToShow((ArrayList<Category>)b.getSerializable(EXTRA_FORCED_CATEGORIES_TO_SHOW));
			}
			
			// Optional values are applied only as a pair: if either the values key or the labels
			// key is missing, neither list is passed on.
			boolean hasOptionalValues = b.containsKey(EXTRA_OPTIONAL_VALUES);
			boolean hasLbls =  b.containsKey(EXTRA_OPTIONAL_LABELS);
			if ( hasOptionalValues && hasLbls) {
				ArrayList<Integer> optionalValues = new ArrayList<Integer>();
				optionalValues = (ArrayList<Integer>)b.getSerializable(EXTRA_OPTIONAL_VALUES);
				ArrayList<String> optionalLabels = new ArrayList<String>();
				optionalLabels = (ArrayList<String>)b.getSerializable(EXTRA_OPTIONAL_LABELS);
				categoriesFlatCheckTableViewController.setOptionalValues(optionalValues, optionalLabels);
			}
			
			if (b.containsKey(EXTRA_UNSELECTABLE_CATEGORIES)) {
				categoriesFlatCheckTableViewController.unselectableCategories((ArrayList<Category>)b.getSerializable(EXTRA_UNSELECTABLE_CATEGORIES));
			}
			
			if (b.containsKey(EXTRA_SHOW_ONLY_CATEGORIES)) {
				categoriesFlatCheckTableViewController.showOnlyCategories((ArrayList<Category>)b.getSerializable(EXTRA_SHOW_ONLY_CATEGORIES));
			}
			
			if(b.containsKey(EXTRA_CATEGORIES_REPORT_MODE)) {
				categoriesFlatCheckTableViewController.setCategoriesReportMode(b.getBoolean(EXTRA_CATEGORIES_REPORT_MODE));
			}
			
			if(b.containsKey(EXTRA_CHECK_NONE_CATEGORY)) {
				categoriesFlatCheckTableViewController.setCheckNoneCategory(b.getBoolean(EXTRA_CHECK_NONE_CATEGORY));
			}
			
			if(b.containsKey(EXTRA_CHECK_CATEGORIES)) {
				categoriesFlatCheckTableViewController.checkCategories((ArrayList<Category>)b.getSerializable(EXTRA_CHECK_CATEGORIES));
			}
			
			// Runs only after the type, filters and checked categories have all been handed to the
			// controller.
			categoriesFlatCheckTableViewController.reloadData();
			
			// The exclusion list is handed over between reloadData and reloadTableData; keep that
			// order when adding steps.
			if(b.containsKey(EXTRA_EXCLUDE_FROM_DISPLAYED_CATEGORIES_THE_NEXT_CATEGORIES)) {
				categoriesFlatCheckTableViewController.excludeFromDisplayedCategoriesTheNextCategories((ArrayList<Category>)b.getSerializable(EXTRA_EXCLUDE_FROM_DISPLAYED_CATEGORIES_THE_NEXT_CATEGORIES));
			}

			categoriesFlatCheckTableViewController.reloadTableData();
			

			// Only the key's presence counts, so a stored false still selects every category.
			if(b.containsKey(EXTRA_SELECT_ALL_CATEGORIES)) {
				categoriesFlatCheckTableViewController.selectAllCategories();
			}
			
			// Replaces the default title set in onCreate.
			if (b.containsKey(EXTRA_LBL_TITLE)) {
				lblTitle.setText(b.getString(EXTRA_LBL_TITLE));
			}

			categoriesFlatCheckTableViewController.setAllowCreateCategoryFromSearch(b.getBoolean(EXTRA_ALLOW_CREATE_CATEGORY_FROM_SEARCH, false));
			
		}

	}

	/**
	 * The action extra is added only when at least one category is checked, so a receiver that
	 * sees no action knows the list is empty. setResult runs before the screen closes so the
	 * caller gets the data.
	 */
	private void tapDone() {
		
		Intent returnIntent = new Intent();
		returnIntent.putExtra(RETURN_CHECKED_CATEGORIES, categoriesFlatCheckTableViewController.getCheckedCategoriesArray());
		returnIntent.putExtra(RETURN_TEXT_SEARCH, categoriesFlatCheckTableViewController.getSearchCell().getTxtSearch().getText().toString());
		if(categoriesFlatCheckTableViewController.getCheckedCategoriesArray().size() > 0) {
			returnIntent.putExtra("action", "categoryDidSelected");
		}
		
		setResult(RESULT_OK,returnIntent);
		super.onBackPressed();
	}

	/********************************* LIFECYCLE *******************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_modal_template);
		
		viewContent = (RelativeLayout)findViewById(R.id.viewContent);

		lblTitle = (TextView)findViewById(R.id.lblTitle);
		// Default title, kept unless EXTRA_LBL_TITLE overrides it.
		lblTitle.setText(R.string.LBL_INCOME_LBL5);

		categoriesFlatCheckTableViewController = new CategoriesFlatCheckTableViewController(this);
		categoriesFlatCheckTableViewController.setOnCategoriesFlatCheckTableViewControllerListener(this);
		
		// The controller fills the whole content area of the modal template.
		viewContent.addView(categoriesFlatCheckTableViewController, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		prepareFromBundle();

		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		btnDone = (ImageButton)findViewById(R.id.btnDone);
		btnDone.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		if (v==btnBack) {

			// Closes without calling setResult, so the caller receives Android's default cancelled
			// result instead of RESULT_OK.
			super.onBackPressed();

		} else if (v==btnDone) {

			tapDone();

		}

	}

	@Override
	public void categoryDidSelected(Category category) {

		// Wraps the single pick in a list so the caller can read RETURN_CHECKED_CATEGORIES the
		// same way as after tapDone.
		ArrayList<Category> categories = new ArrayList<Category>();
		categories.add(category);

		Intent returnIntent = new Intent();
		returnIntent.putExtra("action", "categoryDidSelected");
		returnIntent.putExtra("category", category);

		returnIntent.putExtra(RETURN_CHECKED_CATEGORIES, categories);
		setResult(RESULT_OK,returnIntent);
		super.onBackPressed();

	}

	@Override
	public void optionalValueDidSelected(Object valueObject) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("action", "optionalValueDidSelected");

		// A value that is not an Integer is dropped; the caller then gets the action extra but no
		// valueObject.
		if(valueObject instanceof Integer) {
			returnIntent.putExtra("valueObject", (Integer)valueObject);
		}

		setResult(RESULT_OK,returnIntent);
		super.onBackPressed();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Resizes the search cell after a configuration change such as rotation, and skips the
		// resize when the controller has no search cell.
		if(categoriesFlatCheckTableViewController.getSearchCell() != null) {
			categoriesFlatCheckTableViewController.getSearchCell().recomputeSearchCellSize();
		}
	}
}
