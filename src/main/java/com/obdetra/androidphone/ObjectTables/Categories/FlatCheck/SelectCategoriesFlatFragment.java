/*
 * Offers the same category picker as SelectCategoriesFlatActivity, but as a fragment configured
 * through its arguments Bundle. onCreateView only inflates the modal template. onViewCreated
 * builds the controller, adds it to viewContent and runs prepareFromBundle before wiring the back
 * and done buttons. Results are handed over through setFragmentResult with Activity.RESULT_OK, and
 * the host activity's onBackPressed then dismisses the screen. Done returns the checked categories
 * and search text, a single pick returns that category, and an optional-value pick returns its
 * Integer.
 */
package com.obdetra.androidphone.ObjectTables.Categories.FlatCheck;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;

/**
 * Registered as the controller's listener in onViewCreated, so picks arrive through
 * categoryDidSelected and optionalValueDidSelected.
 */
public class SelectCategoriesFlatFragment extends MainScreenFragment implements View.OnClickListener, CategoriesFlatCheckTableViewController.OnCategoriesFlatCheckTableViewControllerListener {

	/********************************* OUTLETS *******************************/

	private RelativeLayout viewContent;
	private ImageButton btnDone;
	private Button btnBack;

	private TextView lblTitle;


	/**
	 * Created in onViewCreated, not in the constructor, so it is null until the view exists.
	 */
	private CategoriesFlatCheckTableViewController categoriesFlatCheckTableViewController;

	/**************************** EXTRAS  ********************************/

	public static final String EXTRA_LBL_TITLE = "lblTitle";
	/**
	 * Argument keys use the same strings as the activity's extras, so one Bundle can configure
	 * either screen. The type mask, parent-selectable, select-all-button and create-from-search
	 * keys are always applied with defaults; the rest act only when present.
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
	 * Result keys inside the Intent given to setFragmentResult.
	 */
	public static final String RETURN_CHECKED_CATEGORIES = "checkedCategoriesArray";
	public static final String RETURN_TEXT_SEARCH = "searchText";

	/************************* ACTIVITIES *****************************/

	public static final int ACTIVITY_RESULT_PICK_CATEGORIES = 541;
	public static final int ACTIVITY_RESULT_PICK_CATEGORIES_ALTERNATIVE = 551;

	/**
	 * Reads getArguments rather than intent extras. It depends on the controller and lblTitle made
	 * in onViewCreated, so it must not be called earlier, for example from onCreate.
	 */
	private void prepareFromBundle() {

	    Bundle b = this.getArguments();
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
			// The select-all flag also chooses the search cell's background.
			categoriesFlatCheckTableViewController.getSearchCell().setBackground(showSelectAllButton);

			if (b.containsKey(EXTRA_FORCED_CATEGORIES_TO_SHOW)) {
				categoriesFlatCheckTableViewController.setForcedCategoriesToShow((ArrayList<Category>)b.getSerializable(EXTRA_FORCED_CATEGORIES_TO_SHOW));
			}

			// Both keys must be present; with only one of them, no optional values are set.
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

			// Runs once every filter, mode and check setting above has reached the controller.
			categoriesFlatCheckTableViewController.reloadData();

			if(b.containsKey(EXTRA_EXCLUDE_FROM_DISPLAYED_CATEGORIES_THE_NEXT_CATEGORIES)) {
				// Passed between reloadData and reloadTableData; adding steps should keep this
				// ordering.
				categoriesFlatCheckTableViewController.excludeFromDisplayedCategoriesTheNextCategories((ArrayList<Category>)b.getSerializable(EXTRA_EXCLUDE_FROM_DISPLAYED_CATEGORIES_THE_NEXT_CATEGORIES));
			}

			categoriesFlatCheckTableViewController.reloadTableData();


			// Presence alone triggers select-all, whatever boolean is stored.
			if(b.containsKey(EXTRA_SELECT_ALL_CATEGORIES)) {
				categoriesFlatCheckTableViewController.selectAllCategories();
			}

			// Overrides the default title set in onViewCreated.
			if (b.containsKey(EXTRA_LBL_TITLE)) {
				lblTitle.setText(b.getString(EXTRA_LBL_TITLE));
			}

			categoriesFlatCheckTableViewController.setAllowCreateCategoryFromSearch(b.getBoolean(EXTRA_ALLOW_CREATE_CATEGORY_FROM_SEARCH, false));

		}

	}

	/**
	 * Sends the checked list and the search field's text. "action" is added only when the list is
	 * non-empty, so its absence tells the receiver nothing was checked. The result is stored
	 * before the activity's back press dismisses the fragment.
	 */
	private void tapDone() {

		Intent returnIntent = new Intent();
		returnIntent.putExtra(RETURN_CHECKED_CATEGORIES, categoriesFlatCheckTableViewController.getCheckedCategoriesArray());
		returnIntent.putExtra(RETURN_TEXT_SEARCH, categoriesFlatCheckTableViewController.getSearchCell().getTxtSearch().getText().toString());
		if(categoriesFlatCheckTableViewController.getCheckedCategoriesArray().size() > 0) {
			returnIntent.putExtra("action", "categoryDidSelected");
		}

		setFragmentResult(Activity.RESULT_OK,returnIntent);
		getActivity().onBackPressed();
	}

	/********************************* LIFECYCLE *******************************/

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container itself.
		return inflater.inflate(R.layout.layout_modal_template, container, false);
	}


	@Override
public void onViewCreated(View view , @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		viewContent = (RelativeLayout)view.findViewById(R.id.viewContent);
		lblTitle = (TextView)view.findViewById(R.id.lblTitle);

		// Default title, replaced only if the arguments carry EXTRA_LBL_TITLE.
		lblTitle.setText(R.string.LBL_INCOME_LBL5);

		// Built with the fragment's context, which exists here because the view has been created.
		categoriesFlatCheckTableViewController = new CategoriesFlatCheckTableViewController(getContext());
		categoriesFlatCheckTableViewController.setOnCategoriesFlatCheckTableViewControllerListener(this);

		// The controller takes the full area of viewContent.
		viewContent.addView(categoriesFlatCheckTableViewController, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		prepareFromBundle();

		btnBack = (Button)view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		btnDone = (ImageButton)view.findViewById(R.id.btnDone);
		btnDone.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		if (v==btnBack) {
			// Dismisses through the host activity without calling setFragmentResult, so no result
			// is set on this path.
			getActivity().onBackPressed();
		} else if (v==btnDone) {

			tapDone();

		}

	}

	@Override
	public void categoryDidSelected(Category category) {

		// A one-element list keeps RETURN_CHECKED_CATEGORIES in the same shape as after tapDone;
		// the category is also sent on its own under "category".
		ArrayList<Category> categories = new ArrayList<Category>();
		categories.add(category);

		Intent returnIntent = new Intent();
		returnIntent.putExtra("action", "categoryDidSelected");
		returnIntent.putExtra("category", category);

		returnIntent.putExtra(RETURN_CHECKED_CATEGORIES, categories);
		setFragmentResult(Activity.RESULT_OK,returnIntent);
		getActivity().onBackPressed();

	}

	@Override
	public void optionalValueDidSelected(Object valueObject) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("action", "optionalValueDidSelected");

		// Only Integer values are attached; any other type reaches the receiver as an action with
		// no valueObject.
		if(valueObject instanceof Integer) {
			returnIntent.putExtra("valueObject", (Integer)valueObject);
		}

		setFragmentResult(Activity.RESULT_OK,returnIntent);
		getActivity().onBackPressed();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The null check lets a controller without a search cell pass through a rotation or other
		// configuration change without a resize.
		if(categoriesFlatCheckTableViewController.getSearchCell() != null) {
			categoriesFlatCheckTableViewController.getSearchCell().recomputeSearchCellSize();
		}
	}
}
