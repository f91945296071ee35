/*
 * Builds the list of imported categories for the linking step and keeps `linkedCategoriesArray`,
 * which runs parallel to the importer's `categoriesArray`. Each entry is either a user Category or
 * an Integer option (0 or 1) for the import category at the same index. `setImporter` fills the
 * list with defaults, `setupCategoriesLinks` replaces defaults with categories already linked by
 * full name, and the adapter reads the list to draw each cell. Picker results come back through
 * the activity to the static pressed cell, whose listener calls here write the choice into the
 * list.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_2_CategoriesLinks;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Import.FDICategory;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImportCategoriesLinkTableView extends ListView implements ImportCategoriesLinkTableViewCell.OnImportCategoriesLinkTableViewCellListener {

	/**
	 * Option given to rows whose name does not mean "none"; the cell shows label index 1 for it,
	 * the create-category text.
	 */
	private static final Integer DEFULT_CATEGORY_IMPORT_OPTION = 1;
	private FinanceDataImporter importer;
	private InnerAdapter adapter;
	/**
	 * Index i belongs to `importer.categoriesArray` index i; the activity reads this list when the
	 * user moves to the next step.
	 */
	private List<Object> linkedCategoriesArray = new ArrayList<Object>();
	private Activity parentActivity;
	
	public ImportCategoriesLinkTableView(Context context) {
		super(context);
		commonInit();
	}
	public ImportCategoriesLinkTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}
	public ImportCategoriesLinkTableView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}

	private void commonInit(){
		setDivider(null);
		setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
		setSelector(android.R.color.transparent);

		// The resource ids are 0 because `getView` builds its own cells, and the adapter's own
		// array stays empty because `getCount` is overridden.
		adapter = new InnerAdapter(getContext(), 0, 0);
		setAdapter(adapter);
	}
	/* Getters & Setters */  
	public List<Object> getLinkedCategoriesArray() {
		return linkedCategoriesArray;
	}

	/**
	 * Forwards to the cell that last opened the picker, as recorded in a static field by its tap
	 * handler; it is null until some cell has been tapped.
	 */
	public void categoryDidSelected(Category category){
		ImportCategoriesLinkTableViewCell.getButtonLinkedPressedAtCell().categoryDidSelected(category);
	}

	public void optionalValueDidSelected(int valueObject){
		ImportCategoriesLinkTableViewCell.getButtonLinkedPressedAtCell().optionalValueDidSelected(valueObject);
	}

	public void setEndPerformingTask(){
		ImportCategoriesLinkTableViewCell.getButtonLinkedPressedAtCell().setEndPerformingTask();
	}

	private List<FDICategory> importCategoriesArray(){
		// Gives an empty list when the importer has no categories, so the copy in
		// `setupCategoriesLinks` can run.
		return importer.categoriesArray == null?new ArrayList<FDICategory>():importer.categoriesArray;
	}

	/**
	 * Builds each row's view fresh through `getView` with no recycled view and compares import
	 * categories with `equals`; returns -1 when no row matches. This creates one cell per row on
	 * every call.
	 */
	private int indexPathForCell(ImportCategoriesLinkTableViewCell cell){
		for (int i=0; i<adapter.getCount(); i++){
			View child = adapter.getView(i, null, this);
			if (child instanceof ImportCategoriesLinkTableViewCell){
				ImportCategoriesLinkTableViewCell currentCell = (ImportCategoriesLinkTableViewCell)child;
				if (currentCell.getImportCategory().equals(cell.getImportCategory()))
					return i;
			}
		}
		return -1;
	}
	
	/**
	 * For every language code in the switcher, builds Resources for that locale and compares
	 * `str`, lowercased in that locale, with that locale's `BTN_NONE` and `LBL_NA` strings.
	 * Returns true on the first match.
	 */
	private boolean isEqualToNone(String str){
		for (String code : LanguageSwitcherManager.sharedManager().codesArray){
			if(code == null){
				continue;
			}
			Locale myLocale;

			if(code.indexOf("-") != -1){
				// A code holding a hyphen is taken as language before it and country after it.
				String[] codes = StringsHelper.customSplitFromString(code, "-");
				myLocale = new Locale(codes[0], codes[1]);
			}else{
				myLocale = new Locale(code);
			}
			Configuration conf = new Configuration();
			conf.locale = myLocale;

			Resources res = new Resources(getResources().getAssets(), getResources().getDisplayMetrics(), conf);
			String none = res.getString(R.string.BTN_NONE);
			String na = res.getString(R.string.LBL_NA);
			if(str.toLowerCase(myLocale).equals(none.toLowerCase(myLocale)) || str.toLowerCase(myLocale).equals(na.toLowerCase(myLocale))){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * For each user category, finds the first import category of the same kind (expense or income)
	 * that the user category reports as linked by full name. It then writes the Category at that
	 * import category's index, replacing the default option.
	 */
	private void setupCategoriesLinks(){
		List<Category> accounts = ObdeTraManager.sharedManager().getUser().getCategories();
		List<FDICategory> importerAccounts = new ArrayList<FDICategory>();
		importerAccounts.addAll(importCategoriesArray());
		for (Category account : accounts) {
			String linkedImportAccountName = null;
			for (FDICategory importAccount : importerAccounts) {
				if (account.getType() == ((importAccount.isExpense())?Category.CategoryTypeEnum.CategoryTypeExpenses:Category.CategoryTypeEnum.CategoryTypeIncomes) && account.isLinkedWithImportCategory(importAccount.getFullName())	){
					int index = importer.categoriesArray.indexOf(importAccount);
					linkedCategoriesArray.set(index, account);
					linkedImportAccountName = importAccount.getFullName();
					break;
				}
			}
			if (linkedImportAccountName != null){
				importerAccounts.remove(linkedImportAccountName);
			}
		}
	}
	
	/**
	 * Appends one entry per import category: 0 when the name means none in any supported language,
	 * otherwise the default 1. It then applies existing links and redraws. For example, names
	 * "Food" and "None" give [1, 0], and a user category linked to "Food" turns this into
	 * [Category, 0].
	 */
	public void setImporter(FinanceDataImporter importer) {
		this.importer = importer;
		Locale myLocale = Locale.getDefault();
		Configuration conf = this.getResources().getConfiguration();
		for (int i =0; i<this.importer.categoriesArray.size(); i++){
			if(isEqualToNone(this.importer.categoriesArray.get(i).name)){
				this.linkedCategoriesArray.add(0);
			}else{
				this.linkedCategoriesArray.add(DEFULT_CATEGORY_IMPORT_OPTION);
			}
		}
		conf.locale = myLocale;
		new Resources(this.getResources().getAssets(), this.getResources().getDisplayMetrics(), conf).getString(R.string.BTN_NONE);
		setupCategoriesLinks();
		reloadTableData();
	}
	public void setParentActivity(Activity parentActivity) {
		this.parentActivity = parentActivity;
	}

	/* Public Methods */  
	public void reloadTableData(){
		adapter.notifyDataSetChanged();
	}

	/* Listeners */
	@Override
	public void didSelectLinkedCategory(ImportCategoriesLinkTableViewCell cell, Category category, FDICategory importCategory) {
		
		
		// If the chosen Category already sits in another row, that row goes back to the default
		// option and is redrawn before this row takes the category.
		int index = linkedCategoriesArray.indexOf(category);
		if(index == indexPathForCell(cell)){
			return;
		}
		if (index != -1){
			linkedCategoriesArray.set(index, DEFULT_CATEGORY_IMPORT_OPTION);
			reloadTableData();
		}
		index = importer.categoriesArray.indexOf(importCategory);
		linkedCategoriesArray.set(index, category);
	}

	@Override
	public void didSelectLinkedOption(ImportCategoriesLinkTableViewCell cell, int option, FDICategory importCategory) {
		// Stores the option number at the import category's index, in place of whatever Category
		// or option was there.
		int index = importer.categoriesArray.indexOf(importCategory);
		linkedCategoriesArray.set(index, option);
	}

	/* Inner Classes */
	private class InnerAdapter extends ArrayAdapter<String>{
		public InnerAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		@Override
		public int getCount() {
			// The row count equals the importer's category count, or 0 while no importer or array
			// is set.
			if (importer == null){
				return 0;
			}
			if (importer.categoriesArray == null)
				return 0;
			return importer.categoriesArray.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImportCategoriesLinkTableViewCell cell = null;
			if (convertView instanceof ImportCategoriesLinkTableViewCell){
				cell = (ImportCategoriesLinkTableViewCell)convertView;
			}
			if (cell==null){
				cell = new ImportCategoriesLinkTableViewCell(getContext());
			}

			cell.setOnImportCategoriesLinkTableViewCellListener(ImportCategoriesLinkTableView.this);
			cell.setParentActivity(parentActivity);

			// The entry type picks the cell setter: a Category shows its name, and anything else
			// is cast to Integer and used as the option index.
			Object object = linkedCategoriesArray.size() >= position ? linkedCategoriesArray.get(position) : null;
			if (object == null){
				object = null;
			}
			if (object instanceof Category){
				cell.setImportCategory(importer.categoriesArray.get(position), (Category)object, position);
			}
			else{
				cell.setImportCategory(importer.categoriesArray.get(position), (Integer)object, position);
			}
			return cell;
		}
	}

}
