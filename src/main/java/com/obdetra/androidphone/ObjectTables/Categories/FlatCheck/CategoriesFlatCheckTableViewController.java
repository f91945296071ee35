/*
 * Presents a category hierarchy as a flat, checkable list. Each category row is an
 * ExpandedCategory in expandedCategoriesArray, and optional rows sit around them: a select-all
 * row, a multi-select switch and label rows before them, and a "create category" row at the end.
 * reloadData rebuilds allCategoriesArray through addCategories, then builds the visible rows with
 * loadMainCategories and expands the parents of checked categories with loadWithChecked. Typing in
 * the search header and tapping rows both edit checkedCategoriesArray and the row list, then call
 * reloadTableData. The flags set by the setters decide which rows exist, so set them before
 * reloadData or setMultiSelect.
 */
package com.obdetra.androidphone.ObjectTables.Categories.FlatCheck;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomUi.TransactionFields.Accounts.DialogSwitchFieldView;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.obdetra.androidphone.ObjectTables.CheckTableViewController;
import com.obdetra.androidphone.ObjectTables.TransactionsSearchViewCell;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryFake;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The controller is itself the list view: it calls setAdapter, addHeaderView and
 * getHeaderViewsCount on itself. Adapter positions therefore start after the search header, which
 * onItemClick subtracts before any other index math.
 */
public class CategoriesFlatCheckTableViewController extends CheckTableViewController implements TransactionsSearchViewCell.OnTransactionsSearchViewCellListener, AdapterView.OnItemClickListener, DialogFieldView.DialogFieldListener, CategoriesFlatCheckTableViewCell.OnCategoriesTableViewCellListener {

    /**
     * Holds no items of its own and reads every row from the parent's lists on each call, so any
     * change to those lists only shows after notifyDataSetChanged through reloadTableData.
     */
    private static class InnerAdapter extends ArrayAdapter<Account> {
        private static final int VIEW_TYPE_SELECT_ALL_BUTTON = 0;
        private static final int VIEW_TYPE_CATEGORY_CELL = 1;
        private static final int VIEW_TYPE_MULTISELECT_SWITCH = 2;
        private final CategoriesFlatCheckTableViewController parent;
        /**
         * Only written by getCount; it holds the last count reported to the list.
         */
        private int rowCount = 0;

        public InnerAdapter(CategoriesFlatCheckTableViewController context, int resourceId, int textViewResourceId) {
            super(context.getContext(), resourceId, textViewResourceId);
            this.parent = context;
        }

        @Override
        public int getCount() {
            // Rows are laid out as select-all, switch, label rows, categories, then the create
            // row. Example: select-all shown, switch hidden, 2 labels, 5 categories and the create
            // row shown gives 1 + 0 + 2 + 5 + 1 = 9.
            rowCount = parent.expandedCategoriesArray.size() + parent.optionalLabelsArray.size() + (parent.showSelectAllButton ? 1 : 0) + (parent.showMultiSelectSwitchView ? 1 : 0) + (parent.showSearchStringForNewCategory ? 1 : 0);
            return rowCount;
        }

        @Override
        public int getViewTypeCount() {
            // The list recycles a convertView only among rows of the same view type, so each cast
            // of convertView in getView receives a view of the kind that branch built.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 can be a non-category row. The switch gets that slot only while the
            // select-all row is hidden. Label rows and the create row use the category cell type
            // too.
            if (position == 0 && parent.showSelectAllButton) {
                return VIEW_TYPE_SELECT_ALL_BUTTON;
            } else if (position == 0 && parent.showMultiSelectSwitchView) {
                return VIEW_TYPE_MULTISELECT_SWITCH;
            } else {
                return VIEW_TYPE_CATEGORY_CELL;
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (getItemViewType(position) == VIEW_TYPE_SELECT_ALL_BUTTON) {
                // The select-all row's view comes from the inherited getSelectAllCell.
                return this.parent.getSelectAllCell(convertView, parent);
            } else if (getItemViewType(position) == VIEW_TYPE_MULTISELECT_SWITCH) {

                // Stored on the parent so dialogFieldDidChanged and onItemClick can compare views
                // by identity, and so hideMultiSelectSwitch and showMultiSelectSwitch can resize
                // it.
                this.parent.cellMultiSelectSwitchField = (DialogSwitchFieldView) convertView;

                if (this.parent.cellMultiSelectSwitchField == null) {
                    this.parent.cellMultiSelectSwitchField = new DialogSwitchFieldView(getContext());
                    // Title and listener are set only when the view is first built; a recycled
                    // switch keeps them.
                    this.parent.cellMultiSelectSwitchField.getTitleLabel().setText(com.obdetra.libmoneywiz.R.string.LBL_SPLIT_TR_IN_MULTIPLE_CATEGORIES);

                    this.parent.cellMultiSelectSwitchField.setDialogFieldListener(this.parent);
                }

                // Re-synced on every bind, so the switch follows multiselect even when the flag
                // was changed through setMultiSelect.
                this.parent.cellMultiSelectSwitchField.setChecked(this.parent.multiselect);
                this.parent.cellMultiSelectSwitchField.setDividerVisible(true);

                return this.parent.cellMultiSelectSwitchField;

            } else {
                CategoriesFlatCheckTableViewCell cell = (CategoriesFlatCheckTableViewCell) convertView;

                if (cell == null) {
                    cell = new CategoriesFlatCheckTableViewCell(getContext(), this.parent);
                }

                int offset = 0;
                int optionalLabelCount = 0;

                // Counts every row placed before the first category. Example: select-all and
                // switch both shown with 2 labels gives 4, so positions 0 to 3 are not categories.
                optionalLabelCount = this.parent.optionalLabelsArray.size() + (this.parent.showSelectAllButton ? 1 : 0) + (this.parent.showMultiSelectSwitchView ? 1 : 0);

                if (position < optionalLabelCount) {
                    // The label index subtracts both the select-all row and the switch row, the
                    // same way the click handler does.
                    cell.setOptionalLabel(this.parent.optionalLabelsArray.get(position - (this.parent.showSelectAllButton ? 1 : 0) - (this.parent.showMultiSelectSwitchView ? 1 : 0)), position);
                    // Label rows never show editing controls, whatever isEditing is.
                    cell.setIsEditing(false);
                } else {
                    // converts a list position into an index of expandedCategoriesArray
                    offset = (this.parent.showSelectAllButton ? -1 : 0) - this.parent.optionalLabelsArray.size() - (this.parent.showMultiSelectSwitchView ? 1 : 0);

                    // The create row holds a placeholder CategoryFake whose name comes from the
                    // localized format string and the trimmed search text. The placeholder lives
                    // only inside this cell and is put in no list. onItemClick builds the real
                    // category.
                    if (position == getCount() - 1 && this.parent.showSearchStringForNewCategory) {
                        Category newCategory = new CategoryFake();
                        newCategory.setName(this.parent.getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CREATE_CATEGORY_A, this.parent.cellSearch.getTxtSearch().getText().toString().trim()));
                        newCategory.setImageFileName("mw2_category_icon_179");
                        newCategory.setUser(ObdeTraManager.sharedManager().getUser());
                        ExpandedCategory expandedCategory = new ExpandedCategory();
                        expandedCategory.setCategory(newCategory);

                        cell.setCategory(expandedCategory, position);
                        cell.setIsEditing(false);
                        cell.showCheckmark(false);

                        // Uses base 2000 instead of 1000, so this tag cannot be read as a category
                        // index. This branch attaches no expand listener.
                        cell.getBtnExpand().setTag(position + 2000 + offset);

                        return cell;
                    }

                    // Example: select-all shown, switch hidden and 2 labels give offset -1 - 2 - 0
                    // = -3, so position 3 reads index 0 and position 7 reads index 4.
                    ExpandedCategory expandedCategory = this.parent.expandedCategoriesArray.get(position + offset);

                    cell.setCategory(expandedCategory, position);
                    cell.setIsEditing(this.parent.isEditing);
                    // arrayContainsObject returns the match index or -1, so any non-negative
                    // result means the category is checked.
                    cell.showCheckmark(Category.arrayContainsObject(this.parent.checkedCategoriesArray, expandedCategory.getCategory()) != -1);
                    // The tag stores the expandedCategoriesArray index plus 1000, because position
                    // + offset is that index. doExpandCategory subtracts 1000 to recover it.
                    // Example: index 2 is tagged 1002.
                    cell.getBtnExpand().setTag(position + 1000 + offset);
                    cell.getBtnExpand().setOnClickListener(this.parent.expandListener);
                    cell.setOnCategoriesTableViewCellListener(this.parent);
                }

                return cell;
            }
        }
    }

    /**
     * Every category that passes the type mask and the show-only filter, flattened parent-first.
     * Select-all and hasAllItemsSelected count against it. addCategories and reloadData lock on
     * this list while writing it.
     */
    protected List<Category> allCategoriesArray = new ArrayList<>();
    /**
     * The current selection. getCheckedCategoriesArray hands out a copy of it.
     */
    protected List<Category> checkedCategoriesArray = new ArrayList<>();
    /**
     * The category rows currently visible, in display order. The adapter maps each list position
     * onto this list using the row offset.
     */
    protected List<ExpandedCategory> expandedCategoriesArray = new ArrayList<>();
    private OnCategoriesFlatCheckTableViewControllerListener mOnCategoriesFlatCheckTableViewControllerListener;
    private boolean isEditing = false;
    /**
     * Set to true only by showOnlyCategories and cleared by no shown method. While set, rows are
     * limited to forcedBudgetsToShowArray and the ancestors of those categories.
     */
    private boolean showOnlySpecifiedCategoies = false;
    private InnerAdapter adapter;
    private TransactionsSearchViewCell cellSearch;
    private BtnExpandListener expandListener;
    /**
     * A bitmask. addCategories and loadMainCategories keep a category when its type shares a bit
     * with it. checkCategoriesWithoutReloading needs the type to equal it exactly.
     */
    private int categoryTypeMask;
    private boolean multiselect = false;
    private boolean allowCreateCategoryFromSearch;
    private boolean checkNoneCategory;
    private boolean isParentCategoriesSelectable = false;
    /**
     * Tapping an unchecked category in this list does nothing, but an already checked one can
     * still be unchecked.
     */
    private List<Category> unselectableCategories = new ArrayList<>();
    private List<Category> forcedCategoriesToShowArray = new ArrayList<>();
    /**
     * The filter list used by the show-only mode. showOnlyCategories fills it.
     */
    private List<Category> forcedBudgetsToShowArray = new ArrayList<>();
    private List<String> optionalLabelsArray = new ArrayList<>();
    /**
     * Pairs with optionalLabelsArray by index. onItemClick reports the value at the tapped label's
     * index.
     */
    private List<Integer> optionalValuesArray = new ArrayList<>();
    /**
     * The pseudo category for uncategorized items. reloadData creates it once, and it is listed
     * and checked only in report mode.
     */
    private Category withoutCategoryCat = null;
    /**
     * Kept trimmed and lowercased by txtSearch_TextChanged, so comparisons lowercase only the
     * category names.
     */
    private String currentSearchString = "";
    /**
     * When true, getCount adds one trailing row for creating a category from the search text.
     */
    private boolean showSearchStringForNewCategory = false;
    private boolean categoriesReportMode;
    private DialogSwitchFieldView cellMultiSelectSwitchField;
    private boolean showSelectAllButton;
    private boolean showMultiSelectSwitchView = false;

    public CategoriesFlatCheckTableViewController(Context context) {
        super(context);
	    commonInit();
    }

    /**
     * The search cell is created and added as a header before setAdapter is called, which older
     * ListView versions require for header views.
     */
    private void commonInit() {
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        setDivider(null);
        setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));

        setSelector(android.R.color.transparent);
        setOnItemClickListener(this);

        this.expandListener = new BtnExpandListener();


        // Lets the search field inside the header take focus before the list does.
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
	    cellSearch = new TransactionsSearchViewCell(getContext(), this);
        cellSearch.setOnTransactionsSearchViewCellListener(this);
        cellSearch.setSortShow(false);
        cellSearch.setFilterShow(false);
        cellSearch.setupView();


        {
	        // The keyboard is opened 100 ms after construction. The scroll listener is installed
	        // 500 ms after that, so only touch scrolls after that point close the keyboard.
	        postDelayed(new Runnable() {
		        public void run() {
			        cellSearch.startSoftKeyboard();

                    CategoriesFlatCheckTableViewController.this.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CategoriesFlatCheckTableViewController.this.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                                        cellSearch.txtSearchCloseKeyboard();
                                    }
                                }

                                @Override
                                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                                }
                            });
                        }
                    }, 500);
		        };
	        }, 100);

        }

        // Returns true in this class. Because the method is protected, an override can leave out
        // the header, and with it the position shift that onItemClick subtracts.
        if (showSearchView()) {
            cellSearch.setFlatStyleBackground(R.color.white);
            addHeaderView(cellSearch);
        }


        // The resource ids are 0 because getView builds every row in code and never inflates the
        // ArrayAdapter layout.
        adapter = new InnerAdapter(this, 0, 0);
        setAdapter(adapter);
    }

    public ArrayList<Category> getCheckedCategoriesArray() {
        return new ArrayList<Category>(checkedCategoriesArray);
    }

    public boolean isMultiselect() {
        return multiselect;
    }

    public boolean isParentCategoriesSelectable() {
        return isParentCategoriesSelectable;
    }

    public TransactionsSearchViewCell getSearchCell() {
        return this.cellSearch;
    }

    public boolean getShowSelectAllButton() {
        return showSelectAllButton;
    }

    /**
     * Walks the tree depth-first and adds each parent before its children, which are sorted by
     * display order. A category that fails the mask, or that is missing from
     * forcedBudgetsToShowArray in show-only mode, is skipped together with its whole subtree.
     * Example: mask matches "Home" but not "Income", so "Home", then its children in display
     * order, are added and nothing under "Income" is.
     */
    private void addCategories(List<Category> categoriesList) {
        for (Category cat : categoriesList) {
            if ((cat.getType() & categoryTypeMask) != 0) {
                if (showOnlySpecifiedCategoies) {
                    if (Category.arrayContainsObject(forcedBudgetsToShowArray, cat) == -1) {
                        // not contains in budgets
                        continue;
                    }
                }

                synchronized (this.allCategoriesArray) {
                    this.allCategoriesArray.add(cat);
                }
                addCategories(Category.sortCategoriesByDisplayOrder(cat.getChildCategories()));
            }
        }
    }

    /**
     * Appends descendants of the given category to the end of expandedCategoriesArray. That places
     * them right after their parent only because loadMainCategories calls it directly after
     * appending that parent. With isExpandAllSubcategories true, every descendant is listed
     * whether or not it matches the search.
     */
    private void automaticExpandCategoryLevels(Category category, boolean isExpandAllSubcategories) {
        for (Category cat : Category.sortCategoriesByDisplayOrder(category.getChildCategories())) {
            // In show-only mode a child stays only if it is forced itself or has a forced category
            // somewhere below it.
            if (showOnlySpecifiedCategoies && !(forcedBudgetsToShowArray.contains(cat) || isForcedContainSubcategoryOfCategory(cat))) {
                continue;
            }
            ExpandedCategory expandedCategory = new ExpandedCategory();
            expandedCategory.setCategory(cat);
            expandedCategory.setExpanded(false);

            // With an empty search categoryContainsSubcategoryWithSearch returns true, so every
            // child that passed the filter is listed.
            if (categoryContainsSubcategoryWithSearch(expandedCategory.getCategory()) || isExpandAllSubcategories) {
                if (expandedCategory.getCategory().getNumberOfChildCategories() > 0 && showOnlySpecifiedCategoies) {
                    expandedCategory.setExpanded(true);
                }

                if (currentSearchString.equals("")) {
                    // Duplicate rows are blocked with contains, which depends on
                    // ExpandedCategory's own equality.
                    if (!this.expandedCategoriesArray.contains(expandedCategory)) {
                        this.expandedCategoriesArray.add(expandedCategory);
                    }
                } else {
                    // During a search, a listed child that has children is marked expanded because
                    // its matching descendants are listed below it by the recursion.
                    if (expandedCategory.getCategory().getNumberOfChildCategories() > 0) {
                        expandedCategory.setExpanded(true);
                    }
                    if (!this.expandedCategoriesArray.contains(expandedCategory)) {
                        this.expandedCategoriesArray.add(expandedCategory);
                    }
                }

            } // end categoryContainsSubcategoryWithSearch

            // Recursion goes deeper only while searching, filtering or expanding everything.
            // Otherwise only the direct children of the category are added.
            if (!currentSearchString.equals("") || showOnlySpecifiedCategoies || isExpandAllSubcategories) {
                automaticExpandCategoryLevels(expandedCategory.getCategory(), isExpandAllSubcategories);
            }
        }
    }

    /**
     * Returns true for any category while the search is empty. A leaf matches when its name
     * contains the search text. A parent matches when any child passing the filter matches, at any
     * depth, or when its own name matches. Example: searching "foo" under "Home" with leaf "Food"
     * gives true for both "Food" and "Home". A null category gives false.
     */
    private boolean categoryContainsSubcategoryWithSearch(Category category) {
        if (currentSearchString.equals("")) {
            return true;
        }

        boolean result = false;

        List<Category> categories = new ArrayList<Category>();
        if (category != null) {
            categories = Category.sortCategoriesByDisplayOrder(category.getChildCategories());
        }

        if (categories.size() == 0) {
            if (category != null) {
                return category.getName().toLowerCase(Locale.getDefault()).contains(currentSearchString.toLowerCase(Locale.getDefault()));
            } else {
                return false;
            }
        }

        boolean isChildContainsKey = false;
        for (Category child : categories) {
            if (showOnlySpecifiedCategoies) {
                if (Category.arrayContainsObject(forcedBudgetsToShowArray, child) == -1) {
                    continue;
                }
            }

            // The first matching child ends the loop, so the remaining subtrees are not searched.
            isChildContainsKey = isChildContainsKey || categoryContainsSubcategoryWithSearch(child);
            if (isChildContainsKey) break;
        }

        result = isChildContainsKey || category.getName().toLowerCase(Locale.getDefault()).contains(currentSearchString.toLowerCase(Locale.getDefault()));

        return result;
    }

    /**
     * Only updates checkedCategoriesArray. The caller has to reload the table for the checkmarks
     * to appear.
     */
    public void checkCategories(ArrayList<Category> categoryArray) {
        checkCategoriesWithoutReloading(categoryArray);
    }

    private void checkCategoriesWithoutReloading(ArrayList<Category> categoryArray) {
        if (categoryArray != null) {
            // Removing the given categories first means re-adding them below cannot create
            // duplicates.
            this.checkedCategoriesArray.removeAll(categoryArray);
        }

        // In report mode with checkNoneCategory set, the uncategorized pseudo category joins the
        // selection. This is skipped while withoutCategoryCat is still null, which is the case
        // before the first reloadData.
        if (this.categoriesReportMode && this.checkNoneCategory) {
            if (Category.arrayContainsObject(checkedCategoriesArray, this.withoutCategoryCat) == -1) {
                if (this.withoutCategoryCat != null) {
                    this.checkedCategoriesArray.add(this.withoutCategoryCat);
                }
            }
        }


        if (categoryArray != null) {
            for (Category cat : categoryArray) {
                if (cat != null && cat.getType() != null) {
                    // getType returns an object, checked for null above and unboxed here. The
                    // category is checked only when its type equals the mask exactly, not when it
                    // merely shares a bit as in addCategories.
                    if (cat.getType() == categoryTypeMask) {
                        this.checkedCategoriesArray.add(cat);
                    }
                }
            }
        }
    }

    public void commitDelete(CategoriesFlatCheckTableViewCell cell) {

    }

    /**
     * Clears the whole selection, including the uncategorized pseudo category, then refreshes the
     * select-all button and the table.
     */
    private void deselectAllCategories() {
        this.checkedCategoriesArray.clear();
        refreshSelectAllButton();
        reloadTableData();
    }

    /**
     * Toggles the row whose index is carried in the button tag. Collapsing removes the visible
     * rows of every category returned by allChildCategories. That happens only when no checked
     * category among them has a visible row; otherwise the row stays expanded and nothing changes.
     * Expanding inserts the direct children directly after the row.
     */
    private void doExpandCategory(ImageView expandBtn) {
        // Expects a tag written by the adapter's category branch (index + 1000). A create-row tag
        // (base 2000) or any other tag would point at the wrong index.
        int catIndex = (Integer) expandBtn.getTag() - 1000; //TODO change this type of tag check
        int offset = optionalLabelsArray.size() + (this.showSelectAllButton ? 1 : 0);

        ExpandedCategory expandedCategory = this.expandedCategoriesArray.get(catIndex);
        if (expandedCategory.isExpanded()) {
            List<Category> childCategoryArray = expandedCategory.getCategory().allChildCategories();
            childCategoryArray = Category.sortCategoriesByDisplayOrder(childCategoryArray);

            boolean shouldCloseAll = true;
            // The labeled loop stops at the first checked descendant found with a visible row,
            // which sets shouldCloseAll to false.
            catsloop:
            for (Category cat : this.checkedCategoriesArray) {
                for (int j = 0; j < childCategoryArray.size(); j++) {
                    Category child = childCategoryArray.get(j);
                    if (child.getId() != null && cat.getId() != null && child.getId().longValue() == cat.getId().longValue()) {
                        for (int k = 0; k < this.expandedCategoriesArray.size(); k++) {
                            ExpandedCategory exCat = this.expandedCategoriesArray.get(k);
                            if (exCat.getCategory().getId().longValue() == child.getId().longValue()) {
                                shouldCloseAll = false;
                                break;
                            }
                        }
                        if (shouldCloseAll) {
                            continue catsloop;
                        } else {
                            break catsloop;
                        }
                    }
                }
            }


            if (shouldCloseAll) {
                List<Integer> indexPathArray = new ArrayList<Integer>();
                List<ExpandedCategory> objectsToRemove = new ArrayList<ExpandedCategory>();
                for (Category child : childCategoryArray) {
                    for (int j = 0; j < this.expandedCategoriesArray.size(); j++) {
                        ExpandedCategory exCat = this.expandedCategoriesArray.get(j);
                        // Matching uses Category.equals here, while the check above compares ids.
                        // Each child removes at most its first matching row.
                        if (exCat.getCategory() != null && exCat.getCategory().equals(child)) {
                            indexPathArray.add(j + offset);
                            objectsToRemove.add(this.expandedCategoriesArray.get(j));
                            break;
                        }
                    }
                }

                if (objectsToRemove.size() > 0) {
                    this.expandedCategoriesArray.removeAll(objectsToRemove);
                }

                expandedCategory.setExpanded(!expandedCategory.isExpanded());
            }

        } else {
            // currentSearchString is already lowercased, so only the name is lowercased here. The
            // non-short-circuit | evaluates both tests. With an empty search the top-parent test
            // is always true, so every child is inserted.
            boolean isMainCategoryContainsQuery = expandedCategory.getCategory().getName().toLowerCase(Locale.getDefault()).contains(currentSearchString);
            boolean isTopParentCatContainsQuery = categoryContainsSubcategoryWithSearch(expandedCategory.getCategory().getTopParent());
            boolean insertRecoursive = isMainCategoryContainsQuery | isTopParentCatContainsQuery;

            List<Category> childCategoryArray = Category.sortCategoriesByDisplayOrder(expandedCategory.getCategory().getChildCategories());
            for (Category child : childCategoryArray) {
                if (showOnlySpecifiedCategoies) {
                    if (Category.arrayContainsObject(forcedBudgetsToShowArray, child) == -1) {
                        continue;
                    }
                }


                ExpandedCategory exCategory = new ExpandedCategory();
                exCategory.setCategory(child);
                exCategory.setExpanded(false);

                if (categoryContainsSubcategoryWithSearch(child) || insertRecoursive) {

                    // The index is incremented before each insert, so children keep display order
                    // right after the parent. Example: a parent at index 4 with children A and B
                    // places A at 5 and B at 6.
                    catIndex++;
                    this.expandedCategoriesArray.add(catIndex, exCategory);
                }
            }

            expandedCategory.setExpanded(!expandedCategory.isExpanded());
        }

        // Both branches end with a reload so the adapter recounts rows and the tags are rebuilt
        // from the new indexes.
        reloadTableData();
    }

    @Override
    public void dialogFieldDidChanged(DialogFieldView cell) {
        if (cell == cellMultiSelectSwitchField) {
            setMultiSelect(cellMultiSelectSwitchField.isChecked());

            if (cellMultiSelectSwitchField.isChecked()) {
                SharedPreferences pref = getContext().getSharedPreferences(
                        "MW_PREFFS", Context.MODE_PRIVATE);

                boolean videoLinkShown = pref.getBoolean("ALERT_CATEGORIES_SPLIT", false);

                if (!videoLinkShown) {
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putBoolean("ALERT_CATEGORIES_SPLIT", true);
                    edit.apply();

                    new AlertDialog.Builder(getContext())
                            .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_CATEGORIES_SPLIT)
                            .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_DISMISS, null)
                            .show();
                }
            }
        }
    }

    @Override
    public boolean dialogFieldWillChange(DialogFieldView cell) {
        return false;
    }

    /**
     * Turns an exclusion list into an inclusion list: everything in allCategoriesArray except the
     * given categories goes to showOnlyCategories. A null list keeps every current category, but
     * it still switches on the show-only mode.
     */
    public void excludeFromDisplayedCategoriesTheNextCategories(ArrayList<Category> categoryArray) {
        ArrayList<Category> temp = new ArrayList<Category>();
        temp.addAll(this.allCategoriesArray);
        if (categoryArray != null) {
            temp.removeAll(categoryArray);

        }
        showOnlyCategories(temp);
    }


    /**
     * Searches the subtree under the category for any member of forcedBudgetsToShowArray. Direct
     * children are checked first, then the search recurses into each child.
     */
    private boolean isForcedContainSubcategoryOfCategory(Category category) {
        boolean result = false;

        if (this.forcedBudgetsToShowArray != null) {
            for (Category forcedCat : this.forcedBudgetsToShowArray) {
                List<Category> subcats = category.getChildCategories();
                if (subcats.contains(forcedCat)) {
                    return true;
                } else {
                    for (Category child : subcats) {
                        result = isForcedContainSubcategoryOfCategory(child);
                        if (result) {
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Rebuilds expandedCategoriesArray from the top categories. Without a search or filter, only
     * the top level is listed, with every row collapsed. With either one, matching and forced
     * descendants are added by automaticExpandCategoryLevels. A search then prunes rows that
     * neither match nor sit directly under a matching parent.
     */
    private void loadMainCategories() {
        List<Category> mainCategories = new ArrayList<Category>();

        mainCategories.addAll(ObdeTraManager.sharedManager().getTopCategories());

        // The uncategorized row is added only in report mode and only after reloadData has filled
        // allCategoriesArray.
        if (!this.allCategoriesArray.isEmpty() && this.categoriesReportMode) {
            mainCategories.add(this.withoutCategoryCat);
        }


        // Cleared before rebuilding, so any rows that were expanded by hand before this call are
        // closed again.
        this.expandedCategoriesArray.clear();

        boolean isContainsSearchString;
        ExpandedCategory expandedCategory;
        Locale currentLocale = Locale.getDefault();
        List<Category> unselectableCategoriesCopy = new ArrayList<Category>();
        for (Category cat : mainCategories) {

            if ((cat.getType() & categoryTypeMask) != 0) {

                // In show-only mode, a top category that is not forced itself stays only when a
                // forced category lies somewhere under it. It then acts as a heading for those
                // categories.
                if (showOnlySpecifiedCategoies && !forcedBudgetsToShowArray.contains(cat)) {
                    if (isForcedContainSubcategoryOfCategory(cat)) {
                        if (!unselectableCategoriesCopy.contains(cat)) {
                            if (!mainCategories.contains(cat)) {
                                unselectableCategoriesCopy.add(cat);
                            }
                        }
                    } else {
                        continue;
                    }
                }

                expandedCategory = new ExpandedCategory();
                expandedCategory.setCategory(cat);
                expandedCategory.setExpanded(false);

                // Every top row shown in show-only mode starts expanded, because its filtered
                // children are listed right below it.
                if (showOnlySpecifiedCategoies) {
                    expandedCategory.setExpanded(true);
                }

                if (categoryContainsSubcategoryWithSearch(expandedCategory.getCategory())) {
                    if ((expandedCategory.getCategory().getNumberOfChildCategories() > 0) && showOnlySpecifiedCategoies) {
                        expandedCategory.setExpanded(true);
                    }
                    if (currentSearchString.equals("")) {
                        if (!this.expandedCategoriesArray.contains(expandedCategory)) {
                            this.expandedCategoriesArray.add(expandedCategory);
                        }
                    } else {
                        if (expandedCategory.getCategory().getNumberOfChildCategories() > 0) {
                            expandedCategory.setExpanded(true);
                        }

                        if (!this.expandedCategoriesArray.contains(expandedCategory)) {
                            this.expandedCategoriesArray.add(expandedCategory);
                        }
                    }
                }

                // A top category whose own name matches passes true to
                // automaticExpandCategoryLevels, so its whole subtree is listed even where
                // children do not match.
                isContainsSearchString = currentSearchString.length() > 0 && expandedCategory.getCategory().getName().toLowerCase(currentLocale).contains(currentSearchString);

                if (isContainsSearchString) {
                    expandedCategory.setExpanded(true);
                }

                // With no search and no filter, the recursion is skipped, so children appear only
                // when a row is expanded by hand.
                if (currentSearchString.equals("") && !showOnlySpecifiedCategoies) {
                    continue;
                }

                automaticExpandCategoryLevels(expandedCategory.getCategory(), isContainsSearchString);

            }

        }

        unselectableCategories.addAll(unselectableCategoriesCopy);

        // Keeps rows that have children, match the search themselves, or sit directly under a
        // parent whose name matches. Example: searching "car" keeps the leaf "Insurance" under
        // "Car" but drops a leaf "Rent" whose parent "Home" does not match.
        if (currentSearchString.length() > 0) {
            List<ExpandedCategory> copy = new ArrayList<>();
            for (ExpandedCategory item : expandedCategoriesArray) {
                boolean containsSearchToken = item.getCategory().getNumberOfChildCategories() > 0 || item.getCategory().getName().toLowerCase(currentLocale).contains(currentSearchString);
                if (!containsSearchToken) {
                    Category parent = item.getCategory().getParentCategory();
                    if (parent != null) {
                        containsSearchToken = parent.getName().toLowerCase(currentLocale).contains(currentSearchString);
                    }
                }
                if (containsSearchToken) {
                    copy.add(item);
                }
            }
            // The field is replaced rather than edited in place. The adapter reads the field on
            // every call, so it sees the new list.
            expandedCategoriesArray = copy;
        }
    }

    /**
     * Makes sure each checked category is visible by expanding its ancestors from parentsArray.
     * Checked categories that are null, or whose names miss the active search, are skipped. A
     * parent row that was collapsed is marked expanded, and its filtered children are inserted
     * right after it.
     */
    private void loadWithChecked() {
        Locale currentLocale = Locale.getDefault();

        for (int i = 0; i < checkedCategoriesArray.size(); i++) {
            if (checkedCategoriesArray.get(i) == null) {
                continue;
            }

            String checkedName = checkedCategoriesArray.get(i).getName();
            if (!currentSearchString.equals("") && !checkedName.toLowerCase(currentLocale).contains(currentSearchString)) {
                continue;
            }

            List<Category> parentCategoryArray = checkedCategoriesArray.get(i).parentsArray();
            for (int j = 0; j < parentCategoryArray.size(); j++) {
                Category parent = parentCategoryArray.get(j);
                boolean isToExpand = true;
                int index = -1;
                for (int k = 0; k < this.expandedCategoriesArray.size(); k++) {
                    // index tracks k, so a match at k inserts children from k + 1. Without a
                    // match, index ends at size - 1, and the children are appended at the end of
                    // the list.
                    index++;
                    ExpandedCategory expandedCategory = this.expandedCategoriesArray.get(k);
                    if (expandedCategory.getCategory().equals(parent)) {
                        isToExpand = !expandedCategory.isExpanded();
                        expandedCategory.setExpanded(true);
                        this.expandedCategoriesArray.set(k, expandedCategory);
                        break;
                    }
                }

                // An ancestor already marked expanded is left alone, because its children are
                // assumed to be listed already.
                if (isToExpand) {
                    List<Category> subcategories = Category.sortCategoriesByDisplayOrder(parent.getChildCategories());
                    for (Category cat : subcategories) {
                        if (showOnlySpecifiedCategoies) {
                            if (Category.arrayContainsObject(forcedBudgetsToShowArray, cat) == -1) {
                                continue;
                            }
                        }

                        ExpandedCategory expandedCategory = new ExpandedCategory();
                        expandedCategory.setCategory(cat);
                        expandedCategory.setExpanded(false);
                        index++;
                        this.expandedCategoriesArray.add(index, expandedCategory);
                    }

                }
            }

        }
    }

    /**
     * Keeps the switch row in place but shrinks it to one pixel. It does nothing until getView has
     * created the switch.
     */
    private void hideMultiSelectSwitch() {
        if (cellMultiSelectSwitchField != null) {
            ViewGroup.LayoutParams params = cellMultiSelectSwitchField.getLayoutParams();
            params.height = 1;
            cellMultiSelectSwitchField.setLayoutParams(params);
        }
    }

    /**
     * Restores the switch to the standard form row height from the dimension resource.
     */
    private void showMultiSelectSwitch() {
        if (cellMultiSelectSwitchField != null) {
            ViewGroup.LayoutParams params = cellMultiSelectSwitchField.getLayoutParams();
            params.height = (int) getResources().getDimension(R.dimen.heightComponentForm);
            cellMultiSelectSwitchField.setLayoutParams(params);
        }
    }

    @Override
    public void keyboardDidDisappear(TransactionsSearchViewCell cell) {

    }

    @Override
    public void keyboardWillAppear(TransactionsSearchViewCell cell) {

    }

    @Override
    protected boolean hasAllItemsSelected() {
        if (!this.isParentCategoriesSelectable) {
            int allCategoriesWithNoChildCategories = 0;
            int checkedCategoriesWithNoChildCategories = 0;
            for (Category cat : allCategoriesArray) {
                if (cat.getNumberOfChildCategories() == 0) {
                    allCategoriesWithNoChildCategories++;
                }
            }

            for (Category cat : checkedCategoriesArray) {
                if (cat.getNumberOfChildCategories() == 0) {
                    checkedCategoriesWithNoChildCategories++;
                }
            }

            if (checkedCategoriesWithNoChildCategories != allCategoriesWithNoChildCategories) {
                return false;
            }
        } else {
            if (this.checkedCategoriesArray.size() != this.allCategoriesArray.size()) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void tapSelectAllButton() {
        // Setting this makes the uncategorized pseudo category join the selection, in report mode,
        // when selectAllCategories runs.
        this.checkNoneCategory = true;

        // Acts as a toggle. With everything selected it clears the selection and rebuilds the top
        // level. Otherwise it selects everything and expands the parents of all checked
        // categories.
        if (hasAllItemsSelected()) {
            deselectAllCategories();
            loadMainCategories();
            for (Category cat : checkedCategoriesArray) {
                if (cat instanceof CategoryFake) {
                    checkedCategoriesArray.remove(cat);
                }
            }
        } else {
            selectAllCategories();
            loadMainCategories();
            loadWithChecked();
        }

        reloadTableData();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Switch taps are handled by its DialogFieldListener, not here.
        if (view == cellMultiSelectSwitchField) {
            return;
        }

        // pos counts the search header, so the adapter position is pos minus the header count.
        // Header taps give a negative value and are ignored.
        int position = pos - getHeaderViewsCount();
        if (position > -1) { // position > -1 - ignore header clicking
            int viewType = adapter.getItemViewType(position);
            if (viewType == InnerAdapter.VIEW_TYPE_MULTISELECT_SWITCH) {
                return;
            }


            if (this.showSelectAllButton && position == 0) {
                return;
            }

            Category fakeNewCategory = null;

            // A tap on the create row creates and stores a real category at once. It uses the
            // untrimmed search text and the current type mask, and becomes the selected category
            // further down.
            if (position == adapter.getCount() - 1 && showSearchStringForNewCategory) {
                User user = ObdeTraManager.sharedManager().getUser();
                fakeNewCategory = ObdeTraManager.sharedManager().createCategoryForUser(user, cellSearch.getTxtSearch().getText().toString(), "mw2_category_icon_179",
                        null, this.categoryTypeMask);
            }

            // Uses the same label index math as the adapter. Example: select-all shown, switch
            // hidden and 2 labels map position 2 to value index 1.
            if (position < optionalLabelsArray.size() + (showSelectAllButton ? 1 : 0) + (showMultiSelectSwitchView ? 1 : 0)) {
                if (this.optionalLabelsArray.size() > 0) {
                    if (this.mOnCategoriesFlatCheckTableViewControllerListener != null) {
                        this.mOnCategoriesFlatCheckTableViewControllerListener.optionalValueDidSelected(optionalValuesArray.get(position - (this.showSelectAllButton ? 1 : 0) - (showMultiSelectSwitchView ? 1 : 0)));
                    }
                    return;
                }
            } else {
                // When labels exist, a category tap follows this shorter path and returns before
                // the toggle logic below. In single-select mode the previous selection is cleared
                // and the category is added; in both modes the listener is notified.
                if (this.optionalLabelsArray.size() > 0) {
                    Category cat = this.expandedCategoriesArray.get(position - this.optionalLabelsArray.size() - (this.showSelectAllButton ? 1 : 0) - (showMultiSelectSwitchView ? 1 : 0)).getCategory();

                    if (cat.getNumberOfChildCategories() > 0 && !this.isParentCategoriesSelectable) {
                        // A fresh cell is built with a null convertView just to read the expand
                        // button, whose tag carries the category index for doExpandCategory.
                        View cellView = adapter.getView(position, null, this);
                        if (cellView instanceof CategoriesFlatCheckTableViewCell) {
                            doExpandCategory(((CategoriesFlatCheckTableViewCell) cellView).getBtnExpand());
                        }
                    } else {
                        if (!this.multiselect) {
                            deselectAllCategories();
                        }
                        this.checkedCategoriesArray.add(cat);

                        // The tapped view may be the cell itself or a wrapper whose first child is
                        // the cell, so both shapes are handled.
                        if (view instanceof CategoriesFlatCheckTableViewCell) {
                            CategoriesFlatCheckTableViewCell cell = (CategoriesFlatCheckTableViewCell) view;
                            cell.showCheckmark(true);
                        } else if (view instanceof ViewGroup) {
                            ViewGroup grp = (ViewGroup) view;
                            if (grp.getChildAt(0) instanceof CategoriesFlatCheckTableViewCell) {
                                ((CategoriesFlatCheckTableViewCell)grp.getChildAt(0)).showCheckmark(true);
                            }
                        }

                        if (this.mOnCategoriesFlatCheckTableViewControllerListener != null) {
                            this.mOnCategoriesFlatCheckTableViewControllerListener.categoryDidSelected(cat);
                        }
                    }
                    return;
                }
            }

            Category selectedCat = null;
            int offset = 0;
            offset = (this.showSelectAllButton ? -1 : 0) - optionalLabelsArray.size() - (showMultiSelectSwitchView ? 1 : 0);
            if (fakeNewCategory != null) {
                selectedCat = fakeNewCategory;
            } else {
                selectedCat = this.expandedCategoriesArray.get(position + offset).getCategory();
            }

            // The unselectable list only blocks checking. A category that is already checked falls
            // through and is unchecked below.
            if (!this.checkedCategoriesArray.contains(selectedCat)) {
                if (this.unselectableCategories.contains(selectedCat)) {
                    return;
                }
            }

            boolean isChecked = false;


            // Unchecking updates the tapped cell and returns without reloading the table and
            // without notifying the listener.
            if (Category.arrayContainsObject(this.checkedCategoriesArray, selectedCat) != -1) { //unchecking and return
                int index = Category.arrayContainsObject(this.checkedCategoriesArray, selectedCat);
                this.checkedCategoriesArray.remove(index);
                if (view instanceof CategoriesFlatCheckTableViewCell) {
                    CategoriesFlatCheckTableViewCell cell = (CategoriesFlatCheckTableViewCell) view;
                    cell.showCheckmark(false);
                } else if (view instanceof ViewGroup) {
                    ViewGroup grp = (ViewGroup) view;
                    if (grp.getChildAt(0) instanceof CategoriesFlatCheckTableViewCell) {
                        ((CategoriesFlatCheckTableViewCell)grp.getChildAt(0)).showCheckmark(false);
                    }
                }

                refreshSelectAllButton();
                return;
            } else if (Category.arrayContainsObject(this.checkedCategoriesArray, selectedCat) == -1) {
                isChecked = true;
            }

            // In single-select mode, a parent that cannot be selected expands instead of being
            // checked.
            if (!isMultiselect()) {

                if (selectedCat.getNumberOfChildCategories() > 0 && !this.isParentCategoriesSelectable) {
                    if (selectedCat.getNumberOfChildCategories() > 0) {
                        View cellView = adapter.getView(position, null, this);
                        if (cellView instanceof CategoriesFlatCheckTableViewCell) {
                            doExpandCategory(((CategoriesFlatCheckTableViewCell) cellView).getBtnExpand());
                        }
                    }

                    return;
                }

                // clear the checkmarks of the previously selected categories
                CategoriesFlatCheckTableViewCell lastCell = null;


                // Removes the checkmarks of the previous selection. Each checked category's row
                // index becomes a position by subtracting offset. Example: with offset -3, index 2
                // becomes position 5.
                for (final Category category : this.checkedCategoriesArray) {
                    int catIndex = showSelectAllButton ? -1 : 0;
                    boolean found = false;
                    for (int i = 0; i < this.expandedCategoriesArray.size(); i++) {
                        ExpandedCategory expandedCategory = this.expandedCategoriesArray.get(i);
                        if (expandedCategory.getCategory().getId().longValue() == category.getId().longValue()) {
                            catIndex = i;
                            found = true;
                            break;
                        }
                    }

                    catIndex -= offset;

                    if (found) {
                        view = adapter.getView(catIndex, null, this);
                        if (view instanceof CategoriesFlatCheckTableViewCell) {
                            lastCell = (CategoriesFlatCheckTableViewCell) view;
                            lastCell.showCheckmark(false);
                        }

                        if (lastCell != null) {
                            lastCell.showCheckmark(false);
                        }
                    }
                } // end removing last selection

                // The selection is replaced rather than extended, so at most one category stays
                // checked.
                checkedCategoriesArray.clear();

                if (isChecked) {
                    checkedCategoriesArray.add(selectedCat);
                }

                if (adapter.getView(position, null, this) instanceof CategoriesFlatCheckTableViewCell) {
                    ((CategoriesFlatCheckTableViewCell) adapter.getView(position, null, this)).showCheckmark(isChecked);
                }

                if (this.mOnCategoriesFlatCheckTableViewControllerListener != null) {
                    this.mOnCategoriesFlatCheckTableViewControllerListener.categoryDidSelected(selectedCat);
                }

            } else { // multiselect
                // With parents not selectable, checking a leaf unchecks every checked ancestor up
                // the chain. Tapping a parent expands or collapses it instead of toggling it.
                if (!isParentCategoriesSelectable) {
                    boolean containsInChildren = false;
                    containsInChildren = (selectedCat.getNumberOfChildCategories() > 0);

                    if (isChecked && !containsInChildren) {
                        Category parent = selectedCat.getParentCategory();
                        while (parent != null) {
                            int indx = Category.arrayContainsObject(this.checkedCategoriesArray, parent);
                            if (indx != -1) {
                                this.checkedCategoriesArray.remove(indx);
                            }
                            int totalPoss = showSelectAllButton ? -1 : 0;
                            boolean find = false;
                            for (int parentPoss = 0; parentPoss < this.expandedCategoriesArray.size(); parentPoss++) {
                                ExpandedCategory expandedCategory = this.expandedCategoriesArray.get(parentPoss);
                                if (expandedCategory.getCategory().getId().longValue() == parent.getId().longValue()) {
                                    totalPoss = parentPoss;
                                    find = true;
                                    break;
                                }
                            }

                            totalPoss -= offset;

                            if (find) {
                                view = adapter.getView(totalPoss, null, this);
                                if (view instanceof CategoriesFlatCheckTableViewCell) {
                                    CategoriesFlatCheckTableViewCell lastCell = (CategoriesFlatCheckTableViewCell) view;
                                    lastCell.showCheckmark(false);
                                }

                            }
                            parent = parent.getParentCategory();
                        }
                    }


                    View viewCell = adapter.getView(position, null, this);

                    if (viewCell instanceof CategoriesFlatCheckTableViewCell) {
                        ((CategoriesFlatCheckTableViewCell) viewCell).showCheckmark(isChecked && !containsInChildren);
                    }

                    // Under an active search, a leaf is added only when its own name or some
                    // ancestor's name contains the search text. Otherwise it stays unchecked in
                    // the list even though its checkmark was drawn.
                    if (!containsInChildren) {
                        if (isChecked) {
                            if (!this.checkedCategoriesArray.contains(selectedCat)) {
                                if (currentSearchString.equals("")) {
                                    this.checkedCategoriesArray.add(selectedCat);
                                } else {
                                    boolean isContainsSearchString = false;
                                    Locale currentLocale = Locale.getDefault();
                                    isContainsSearchString = selectedCat.getName().toLowerCase(currentLocale).indexOf(currentSearchString.toLowerCase(currentLocale)) != -1;

                                    if (!isContainsSearchString) {
                                        List<Category> parentCategoryArray = selectedCat.parentsArray();
                                        boolean isParentWithNeedSearchStr = false;
                                        for (Category parent : parentCategoryArray) {
                                            isParentWithNeedSearchStr = parent.getName().toLowerCase(currentLocale).indexOf(currentSearchString.toLowerCase(currentLocale)) != -1;
                                            if (isParentWithNeedSearchStr) {
                                                break;
                                            }
                                        }

                                        if (isParentWithNeedSearchStr) {
                                            this.checkedCategoriesArray.add(selectedCat);
                                        }
                                    } else {
                                        this.checkedCategoriesArray.add(selectedCat);
                                    }
                                }
                            }
                        } else {
                            int indx = Category.arrayContainsObject(this.checkedCategoriesArray, selectedCat);
                            if (indx != -1) {
                                this.checkedCategoriesArray.remove(indx);
                            }
                        }
                    }

                    if (containsInChildren) {
                        if (viewCell instanceof CategoriesFlatCheckTableViewCell) {
                            doExpandCategory(((CategoriesFlatCheckTableViewCell) viewCell).getBtnExpand());
                        }
                    }
                } else { // if othe cat cheked -> all subcats checked
                    // With parents selectable, the tapped category and its direct children are
                    // checked or unchecked together; grandchildren are left as they are.
                    View viewCell = adapter.getView(position, null, this);

                    if (viewCell instanceof CategoriesFlatCheckTableViewCell) {
                        ((CategoriesFlatCheckTableViewCell) viewCell).showCheckmark(isChecked);
                    }

                    if (isChecked) {
                        this.checkedCategoriesArray.add(selectedCat);
                    } else {
                        int indx = Category.arrayContainsObject(this.checkedCategoriesArray, selectedCat);
                        if (indx != -1) {
                            this.checkedCategoriesArray.remove(indx);
                        }
                    }

                    for (Category child : selectedCat.getChildCategories()) {
                        int startingPosition = showSelectAllButton ? -1 : 0;
                        boolean found = false;
                        for (int viewPos = 0; viewPos < this.expandedCategoriesArray.size(); viewPos++) {
                            ExpandedCategory expandedCategory = this.expandedCategoriesArray.get(viewPos);
                            if (expandedCategory.getCategory().getId().longValue() == child.getId().longValue()) {
                                startingPosition = viewPos;
                                found = true;
                                break;
                            }
                        }

                        startingPosition -= offset;
                        if (found) {
                            View childView = adapter.getView(startingPosition, null, this);
                            if (childView instanceof CategoriesFlatCheckTableViewCell) {
                                CategoriesFlatCheckTableViewCell cell = (CategoriesFlatCheckTableViewCell) childView;
                                cell.showCheckmark(isChecked);
                            }
                        }

                        if (isChecked) {
                            if (Category.arrayContainsObject(this.checkedCategoriesArray, child) == -1) {
                                this.checkedCategoriesArray.add(child);
                            }
                        } else {
                            int index = Category.arrayContainsObject(this.checkedCategoriesArray, child);
                            if (index != -1) {
                                this.checkedCategoriesArray.remove(index);
                            }
                        }
                    }
                }
            }

            // Refreshes the select-all button and reloads after every path that did not return
            // early. A newly created category also clears the search text.
            refreshSelectAllButton();

            if (fakeNewCategory != null) {
                cellSearch.getTxtSearch().setText("");
            }
            reloadTableData();

        }

    }

    public void onSearchStateChanged(TransactionsSearchViewCell cell) {
    }

    public void onTopBarFilter(TransactionsSearchViewCell cell) {
    }

    public void onTopBarSort(TransactionsSearchViewCell cell) {
    }

    /**
     * Order matters: addCategories fills allCategoriesArray before loadMainCategories checks that
     * list for the uncategorized row, and loadWithChecked runs last, once the rows exist to
     * expand.
     */
    public void reloadData() {
        synchronized (allCategoriesArray) {

            this.allCategoriesArray.clear();
        }
        List<Category> mainCategories = new ArrayList<Category>();
        // A new uncategorized category is built on every call, but only the first one is kept, so
        // withoutCategoryCat keeps one identity for selection lookups.
        Category withoutCategoryService = ObdeTraManager.sharedManager().dataAccessor.createCategoryWithName(getResources().getString(R.string.LBL_UNCAT_TRANSACTIONS),
                null, null, 0, Category.CategoryTypeEnum.CategoryTypeAll);

        if (this.withoutCategoryCat == null) {
            this.withoutCategoryCat = withoutCategoryService;
        }

        mainCategories.addAll(ObdeTraManager.sharedManager().getTopCategories());

        if (this.categoriesReportMode) {
            mainCategories.add(this.withoutCategoryCat);
        }

        addCategories(mainCategories);

        loadMainCategories();
        loadWithChecked();

        refreshSelectAllButton();
    }

    public void reloadTableData() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Chooses leaves only unless parents are selectable. It goes through
     * checkCategoriesWithoutReloading, so the exact type-match rule applies, and the table is not
     * reloaded.
     */
    public void selectAllCategories() {
        ArrayList<Category> selectedCategories = new ArrayList<Category>();
        if (this.isParentCategoriesSelectable) {
            selectedCategories.addAll(this.allCategoriesArray);
        } else {
            for (Category cat : this.allCategoriesArray) {
                if (cat.getNumberOfChildCategories() == 0) {
                    selectedCategories.add(cat);
                }
            }
        }
        checkCategoriesWithoutReloading(selectedCategories);
        refreshSelectAllButton();
    }

    public void setAllowCreateCategoryFromSearch(boolean allowCreateCategoryFromSearch) {
        this.allowCreateCategoryFromSearch = allowCreateCategoryFromSearch;
    }

    public void setCategoriesReportMode(boolean categoriesReportMode) {
        this.categoriesReportMode = categoriesReportMode;
    }

    public void setCategoryType(int categoryType) {
        this.categoryTypeMask = categoryType;
    }

    public void setCheckNoneCategory(boolean checkNoneCategory) {
        this.checkNoneCategory = checkNoneCategory;
    }

    /**
     * Drag reordering follows the editing flag, and category cells read isEditing when they are
     * next bound.
     */
    public void setEditing(boolean isEditing) {
        this.isEditing = isEditing;
        this.setDragEnabled(isEditing);
    }

    public void setForcedCategoriesToShow(ArrayList<Category> newCategoriesArray) {
        this.forcedCategoriesToShowArray.clear();
        this.forcedCategoriesToShowArray.addAll(newCategoriesArray);
    }

    /**
     * Leaving multi-select keeps only the first checked category. The full rebuild then expands
     * the rows needed to show it.
     */
    public void setMultiSelect(boolean isMultiSelect) {
        this.multiselect = isMultiSelect;
        if (this.cellMultiSelectSwitchField != null) {
            this.cellMultiSelectSwitchField.setChecked(this.multiselect);
        }

        if (!this.multiselect && this.checkedCategoriesArray.size() > 0) {
            Category cat = this.checkedCategoriesArray.get(0);
            this.checkedCategoriesArray.clear();
            this.checkedCategoriesArray.add(cat);
        }

        reloadData();
        reloadTableData();
    }

    public void setOnCategoriesFlatCheckTableViewControllerListener(OnCategoriesFlatCheckTableViewControllerListener mOnCategoriesFlatCheckTableViewControllerListener) {
        this.mOnCategoriesFlatCheckTableViewControllerListener = mOnCategoriesFlatCheckTableViewControllerListener;
    }

    public void setOptionalLabelsArray(ArrayList<String> optionalLabelsArray) {
        // This replaces the labels, like setOptionalValues; each label pairs with the value at its
        // index.
        this.optionalLabelsArray.clear();
        this.optionalLabelsArray.addAll(optionalLabelsArray);
    }

    /**
     * Both lists are replaced together. onItemClick indexes the values with the label row's index,
     * so the two lists must have the same length.
     */
    public void setOptionalValues(ArrayList<Integer> optionalValues, ArrayList<String> optionalLabels) {
        optionalLabelsArray.clear();
        optionalValuesArray.clear();
        optionalLabelsArray.addAll(optionalLabels);
        optionalValuesArray.addAll(optionalValues);
    }

    public void setParentCategoriesSelectable(boolean isParentCategoriesSelectable) {
        this.isParentCategoriesSelectable = isParentCategoriesSelectable;
    }

    /**
     * Only the flag and the switch height change here. getCount and the row offsets pick up the
     * flag at the next reloadTableData.
     */
    public void setShowMultiSelectSwitchView(boolean showMultiSelectSwitchView) {
        this.showMultiSelectSwitchView = showMultiSelectSwitchView;
        if (showMultiSelectSwitchView) {
            showMultiSelectSwitch();
        } else {
            hideMultiSelectSwitch();
        }
    }

    public void setShowSelectAllButton(boolean showSelectAllButton) {
        this.showSelectAllButton = showSelectAllButton;
    }

    /**
     * Turns on the show-only mode for good and uses the given list as the filter.
     * allCategoriesArray is trimmed to that list, then reloadData rebuilds it with the filter
     * applied.
     */
    public void showOnlyCategories(ArrayList<Category> categoryArray) {
        this.showOnlySpecifiedCategoies = true;
        List<Category> destroyArray = new ArrayList<Category>(this.allCategoriesArray);
        if (categoryArray != null) {
            destroyArray.removeAll(categoryArray);

        }
        this.allCategoriesArray.removeAll(destroyArray);
        this.forcedBudgetsToShowArray.clear();
        this.forcedBudgetsToShowArray.addAll(categoryArray);

        reloadData();
    }

    protected boolean showSearchView() {
        return true;
    }

    @Override
    public void startFragmentForResult(Intent mIntent, int mRequestCode) {
        throw new RuntimeException("Not Implemented, Get parent MainScreenFragment then call StartFragmentForResult.");
    }

    public void txtSearch_TextChanged(TransactionsSearchViewCell transactionsSearchViewCell, String textSearch) {
        // The stored string is lowercased, so text that differs from it only in letter case still
        // passes this check and triggers a rebuild.
        if (currentSearchString.equals(textSearch.trim())) {
            return;
        }
        currentSearchString = textSearch.trim().toLowerCase(Locale.getDefault());
        // The create row appears only when creation is allowed and the manager returns no category
        // of this type for the search text.
        if (currentSearchString.length() > 0 && this.allowCreateCategoryFromSearch) {
            List<Category> allcategories = ObdeTraManager.sharedManager().getAllCategoriesWithType(categoryTypeMask, currentSearchString);
            showSearchStringForNewCategory = allcategories.isEmpty();
        } else {
            showSearchStringForNewCategory = false;
        }
        // The rows are rebuilt, then the checked categories' parents are expanded, before the
        // table reloads.
        loadMainCategories();
        loadWithChecked();
        reloadTableData();
    }

    /**
     * Replaces the whole list rather than adding to it.
     */
    public void unselectableCategories(ArrayList<Category> categories) {
        unselectableCategories.clear();
        unselectableCategories.addAll(categories);
    }

    /**
     * A single instance from commonInit serves the expand button of every category cell; the index
     * comes from the button's tag.
     */
    private class BtnExpandListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            doExpandCategory((ImageView) v);
        }
    }

    /**
     * Called only from onItemClick. categoryDidSelected fires for single-select choices, and for
     * any category tap while label rows exist. optionalValueDidSelected receives the Integer
     * paired with the tapped label. Multi-select toggles without labels send no callback.
     */
    public interface OnCategoriesFlatCheckTableViewControllerListener {
        public void categoryDidSelected(Category category);

        public void optionalValueDidSelected(Object value);
    }
}
