/*
 * Shows a reorderable, collapsible list of categories, lets the user delete them, and keeps its
 * rows in step with category events from the shared manager. Row data lives in lists held by the
 * base class: the expanded rows that map one to one to screen positions, all categories, and the
 * checked ones. Dragging a row works out a new parent and display order from its future neighbours
 * and saves them. Deleting a row either confirms and deletes in place, refuses with an alert, or
 * hands the category to the listener, which can later call back to drop the row locally. Events
 * are moved to the UI thread and turned into row removals and inserts, and the shared selfDelete
 * flag stops this view from handling events raised by its own changes.
 */
package com.obdetra.androidphone.AppSettings.Categories;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;

import com.obdetra.androidphone.CustomObjects.DragableSortListView.DragSortListView;
import com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.CategoriesFlatCheckTableViewCell;
import com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.CategoriesFlatCheckTableViewController;
import com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.ExpandedCategory;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoriesTableViewController extends CategoriesFlatCheckTableViewController implements AdapterView.OnItemClickListener , NotificationObserver {

    /**
     * Callbacks to the host: the category of a tapped row, and a category whose delete must be
     * handled elsewhere because transactions, plans or budgets use it.
     */
    public interface CategoriesTableViewControllerListener {
        void onCategoryDidSelected(Category selectedCategory);
        void categoryDidSelectedForRemove(Category selectedCategory);
    }

    private CategoriesTableViewControllerListener mCategoriesTableViewControllerListener;

    /**
     * Strips a category being deleted, and its descendants, from every budget that monitors them,
     * then deletes the category, while a modal horizontal progress bar is shown. Execute it with
     * three arguments in this order: the budget list, the list of categories to strip, and the
     * category to delete.
     */
    private class UpdateBudgetsWithNewCategoriesTask extends AsyncTask<Object, Object, Boolean> {
        private ProgressDialog dialog;
        private Category deletedCategory;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getContext());
            dialog.setMessage(getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_LBL11));
            dialog.setCancelable(false);
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Object... progress) {
            // Drops the character produced from the HTML entity out of the label so the budget
            // name can follow a colon. With progress (budget, 3, 10) the bar gets max 10 and
            // progress 3.
            String messageFormat = getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_LBL11).replace(Html.fromHtml("&#8230;"), "");

            Budget budget = (Budget) progress[0];
            dialog.setMessage(String.format("%s: %s", messageFormat, budget.getName()));

            int procces = (Integer) progress[1];
            int maxProcces = (Integer) progress[2];
            dialog.setMax(maxProcces);
            dialog.setProgress(procces);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            List<Budget> foundedBudgets = (ArrayList<Budget>) params[0];
            ArrayList<Category> deletedCategories = (ArrayList<Category>) params[1];
            deletedCategory = (Category) params[2];

            // The counter is pre-incremented, so the first budget reports 1 and the last reports
            // the list size.
            int i = 0;
            for (Budget budget : foundedBudgets) {
                publishProgress(budget, ++i, foundedBudgets.size());

                List<Category> monitoredCategories = budget.categoriesToMonitor();
                // removeAll drops every listed category, so a budget watching both a parent and
                // its child loses both; the budget is then saved with most other settings passed
                // back from its own getters. One-off and repeatable budgets need different update
                // calls.
                monitoredCategories.removeAll(deletedCategories);

                if (!budget.getIsRepeatable()) {
                    ObdeTraManager.sharedManager().updateBudget(
                            budget,
                            budget.getName(),
                            budget.getNotes(),
                            "Desc",
                            budget.getBalance(),
                            budget.getBalanceDisplayMode(),
                            budget.getCurrencyName(),
                            budget.accountsToMonitor(),
                            monitoredCategories,
                            budget.getTagsPredicateToMonitor(),
                            budget.getStartDate(),
                            budget.getEndDate(),
                            budget.getIconFileName()
                    );
                } else {
                    ObdeTraManager.sharedManager().updateRepeatableBudget(
                            budget,
                            budget.getName(),
                            budget.getNotes(),
                            "Desc",
                            budget.getBalance(),
                            budget.getCarriedBalance(),
                            budget.getBalanceDisplayMode(),
                            budget.getCurrencyName(),
                            budget.accountsToMonitor(),
                            monitoredCategories,
                            budget.getTagsPredicateToMonitor(),
                            budget.getStartDate(),
                            budget.getDuration(),
                            budget.getDurationUnits(),
                            budget.getIsPeriodMoneyTransferEnabled(),
                            budget.getIsPeriodMoneyTransferEnabled(),
                            budget.getIconFileName()
                    );
                }
            }

            // Deleting last keeps the category in place while the budgets that name it are still
            // being rewritten.
            ObdeTraManager.sharedManager().deleteCategory(deletedCategory);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dialog.dismiss();
            // Back on the UI thread: removes the category from the all-categories list before the
            // table redraws.
            allCategoriesArray.remove(deletedCategory);
            reloadTableData();
            super.onPostExecute(result);
        }
    }

    private int selectedRowIndex = -1;
    /**
     * One handler serves every confirmation dialog; onClick tells them apart by comparing the
     * dialog instance with the stored fields.
     */
    private DialogInterface.OnClickListener dialogListener = new DialogListener();
    /**
     * True while this view changes categories itself; the delete and update event handlers return
     * early while it is set, because the rows were already adjusted locally.
     */
    private boolean selfDelete;

    private class DialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Suppresses the delete and update notifications raised by this handler's own deletes.
            // Each branch removes the row itself (the first through the observer's own handler,
            // which also removes the child rows), so the observer must not remove it a second
            // time. This only covers work done synchronously here, not the background task.
            selfDelete = true;
            // Confirmed delete of a category that had no transactions, plans or watching budgets
            // when the dialog was built.
            if (dialog == deleteCategoryNoLinks) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Category category = expandedCategoriesArray.get(alertViewIndexPath).getCategory();
                    ObdeTraManager.sharedManager().deleteCategoryAndMonitoredBudgets(category);
                    // Cleared before the call because onCategoryDeletedNotify returns at once
                    // while the flag is set.
                    selfDelete = false;
                    onCategoryDeletedNotify(category);
                    reloadTableData();
                }
            } else if (dialog == assignedTransactionsAlertView) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Category category = expandedCategoriesArray.get(alertViewIndexPath).getCategory();
                    ObdeTraManager.sharedManager().deleteCategory(category);
                    expandedCategoriesArray.remove(alertViewIndexPath);
                    reloadTableData();
                }
            } else if (dialog == deleteSimpleCategoryAlertView) {
                // Collects the category first, then all its descendants, and looks for budgets
                // monitoring any of them. Budgets found are rewritten by the background task,
                // which also deletes the category; with none, the category is deleted here and its
                // row removed.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Category category = expandedCategoriesArray.get(alertViewIndexPath).getCategory();
                    List<Category> list = new ArrayList<>(category.allChildCategories());
                    list.add(0, category);

                    List<Budget> foundedBudgets = ObdeTraManager.sharedManager().budgetsMonitoredCategories(list);
                    if (foundedBudgets.size() > 0) {

                        new UpdateBudgetsWithNewCategoriesTask().execute(foundedBudgets, list, category);

                    } else {
                        ObdeTraManager.sharedManager().deleteCategory(category);
                        expandedCategoriesArray.remove(alertViewIndexPath);
                        reloadTableData();
                    }
                }
            }
            // Reset on every path, including Cancel and a dialog that matched no branch.
            selfDelete = false;
        }
    }

	/**
	 * Registers for the four category events; notifDetected handles them. onDropListener is
	 * already set here because instance field initializers run before the rest of the constructor
	 * body, even though the field is declared below.
	 */
	public CategoriesTableViewController(Context context) {
        super(context);
        setDivider(null);
        setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        setSelector(android.R.color.transparent);

        setDropListener(onDropListener);

        ObdeTraManager.addObserver(this, "MWM_EVENT_CATEGORY_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_CATEGORY_UPDATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_CATEGORY_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_CATEGORY_DISPLAY_ORDER_CHANGED");
    }

    /**
     * Works out where a dragged row lands in the category tree from the rows that will sit
     * directly above and below it, then saves the new parent and display order.
     */
    private DragSortListView.DropListener onDropListener = new  DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {

            // Dropping on the same row changes nothing, so nothing is saved.
            if(from == to) return;

            // True when the row moves up.
            boolean isDirectTo = (to <= from) ? true : false;
            ExpandedCategory expandedCategory = expandedCategoriesArray.get(from);
            Category category = expandedCategory.getCategory();

            Category topCategory = null;
            Category bottomCategory = null;

            // Moving up, the row will take slot to, so the rows now at to-1 and to end above and
            // below it. Moving down, removing it first shifts later rows up, so the rows now at to
            // and to+1 end around it. For rows A,B,C,D with from 0 and to 2, C is above and D
            // below, giving B,C,A,D.
            if(isDirectTo) {
                if(to-1 >= 0) {
                    topCategory = expandedCategoriesArray.get(to-1).getCategory();
                }

                if(to < expandedCategoriesArray.size()) {
                    bottomCategory = expandedCategoriesArray.get(to).getCategory();
                }
            }
            else {
                if(to < expandedCategoriesArray.size()) {
                    topCategory = expandedCategoriesArray.get(to).getCategory();
                }

                if(to+1 < expandedCategoriesArray.size()) {
                    bottomCategory = expandedCategoriesArray.get(to+1).getCategory();
                }
            }

            // Задаем необходимые свойства категории
            Category currentParentCategory = category.getParentCategory();

            final Category topCategoryParent     = (topCategory    != null) ? topCategory.getParentCategory()    : null;
            final Category bottomCategoryParent  = (bottomCategory != null) ? bottomCategory.getParentCategory() : null;

            int newDisplayOrder = 0;
            // Unless a case below says otherwise, the row joins the parent of the row above it.
            Category newCategoryParent = topCategoryParent;

            // Начало обработки ветвей

            // Добавление в самое начало дерева p1
            if(topCategory == null) {
                // At the very top the row becomes top-level. Incomes start at 0; other types are
                // numbered after the top income categories, so with four of those an expense
                // category gets order 4.
                int typeOfCategory = category.getType();

                if(typeOfCategory != Category.CategoryTypeEnum.CategoryTypeIncomes)
                    newDisplayOrder = ObdeTraManager.sharedManager().getTopCategoriesWithType(Category.CategoryTypeEnum.CategoryTypeIncomes).size();

                newCategoryParent = null;
            }
            // Добавление в самый конце дерева p2
            else if(bottomCategory == null) {
                // At the very bottom it follows the row above, inside that row's parent.
                newDisplayOrder = topCategory.getDisplayOrder()+1;
            }
            // Мы находимся в ряду ветки p3
            else if((topCategoryParent == bottomCategoryParent) || (topCategoryParent != null && topCategoryParent.equals(bottomCategoryParent))) {

                // Both neighbours are siblings. Staying with the same parent, moving up places it
                // after the row above, while moving down takes that row's order because the row
                // left a slot earlier in the run: with siblings 0 to 3, moving order 0 below order
                // 2 gives 2, moving order 3 below order 0 gives 1. Coming from another parent it
                // goes after the row above.
                if((currentParentCategory == topCategoryParent) || (currentParentCategory != null && currentParentCategory.equals(topCategoryParent))) {
                    newDisplayOrder = topCategory.getDisplayOrder() + (isDirectTo ? +1 : 0);
                } else {
                    newDisplayOrder = topCategory.getDisplayOrder()+1;
                }

            }
            // Перемещение категории поверх "дочерней категории" - становится первой подкатегорией p4
            else if((bottomCategoryParent == topCategory) || (bottomCategoryParent != null && bottomCategoryParent.equals(topCategory))) {
                // The row below is a child of the row above, so the dragged row becomes the first
                // child of the row above.
                newDisplayOrder = 0;
                newCategoryParent = topCategory;
            }
            // Над/под главным родителем p5
            else {
                // The row above ends a branch and the row below belongs elsewhere; the dragged row
                // joins the parent of the row above, taking that row's order when already in that
                // parent, else the next one.
                if((topCategoryParent == currentParentCategory) || (topCategoryParent != null && topCategoryParent.equals(currentParentCategory))) {
                    newDisplayOrder = topCategory.getDisplayOrder();
                } else {
                    newDisplayOrder = topCategory.getDisplayOrder() + 1;
                }
            }

            // Set before the local move so update events handled while it is set do not remove and
            // reinsert the row a second time.
            selfDelete = true;

            // move the item within the backing model
            expandedCategoriesArray.remove(from);
            expandedCategoriesArray.add(to, expandedCategory);

            currentParentCategory = category.getParentCategory();

            // Both sides must be the same object, null included, for the two-argument update; any
            // other parent goes through the three-argument form.
            if((currentParentCategory == newCategoryParent) && (currentParentCategory == null || currentParentCategory.equals(newCategoryParent))) {
                ObdeTraManager.sharedManager().updateCategory(category, newDisplayOrder);
            } else {
                ObdeTraManager.sharedManager().updateCategory(category, newCategoryParent, newDisplayOrder);
            }

            ObdeTraManager.sharedManager().saveData();

            reloadTableData();

            selfDelete = false;
        }
    };

    /**
     * Linear search of the expanded rows for the first one whose category equals the given one;
     * null for a null category or when no row shows it.
     */
    private ExpandedCategory expandedCategoryForCategory(Category category) {
        if(category == null)
            return null;

        ExpandedCategory expandedCategoryFinder = null;

        for(ExpandedCategory expandedCategory : expandedCategoriesArray) {
            if(expandedCategory.getCategory().equals(category)) {
                expandedCategoryFinder = expandedCategory;
                break;
            }
        }

        return expandedCategoryFinder;
    }

    /**
     * Dialog instances kept so the shared click handler can tell which one was answered.
     */
    private AlertDialog deleteCategoryNoLinks;
    private AlertDialog assignedTransactionsAlertView;
    private AlertDialog deleteSimpleCategoryAlertView;
    /**
     * Row index of the category awaiting deletion, set by commitDelete and read by the dialog
     * handler and removeDesignedToDeleteCategoryOnlyFromOwnDataSource; -1 when none.
     */
    private int alertViewIndexPath = -1;

    /**
     * Chooses how deleting the cell's category proceeds, based on what uses the category and its
     * descendants.
     */
    @Override
    public void commitDelete(CategoriesFlatCheckTableViewCell cell) {
        int index = cell.getCellIndex();

        Category category = expandedCategoriesArray.get(index).getCategory();
        List<Category> collectionToDelete = new ArrayList<>();
        collectionToDelete.add(category);
        collectionToDelete.addAll(category.allChildCategories());

        boolean isSimpleDelete = true;
        ObdeTraManager manager = ObdeTraManager.sharedManager();

        // Checked only when the category has descendants: if the category or any descendant is
        // watched by a budget or has transactions, or the category's own tree has plans, the
        // delete is refused with a cancel-only alert. A category without descendants always stays
        // on the simple path.
        if(collectionToDelete.size() > 1) {
            for(Category foundedCategory : collectionToDelete) {
                if (manager.budgetsMonitoredCategories(Collections.singletonList(foundedCategory)).size() > 0 ||
                        manager.numberOfTransactionsUsedInCategoryTree(foundedCategory)       > 0 ||
                        manager.numberOfPlansUsedInCategoryTree(category)                     > 0) {

                    isSimpleDelete = false;
                    break;
                }
            }
        }

        // Stored before any branch so later callbacks know which row to remove.
        alertViewIndexPath = index;

        if(isSimpleDelete) {
            List<Category> catsArr = new ArrayList<>();
            catsArr.add(category);

            // A simple delete is confirmed here only when the category itself has no transactions,
            // plans or watching budgets; otherwise the listener takes over and can later call
            // removeDesignedToDeleteCategoryOnlyFromOwnDataSource.
            if(ObdeTraManager.sharedManager().numberOfTransactionsUsedInCategoryTree(category) <= 0 &&
               ObdeTraManager.sharedManager().numberOfPlansUsedInCategoryTree(category) <= 0 &&
               ObdeTraManager.sharedManager().budgetsMonitoredCategories(catsArr).size() <= 0) {

                deleteCategoryNoLinks = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                        .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_DELETE_CATEGORY)
                        .setPositiveButton(com.obdetra.libmoneywiz.R.string.LBL_DELETE_CATEGORY, dialogListener)
                        .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, dialogListener)
                        .show();
            } else {
                mCategoriesTableViewControllerListener.categoryDidSelectedForRemove(category);
            }
        } else {
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                    .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_DELETE_CATEGORIES_USED_BY_TRANSACTION)
                    .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, null)
                    .show();
        }

    }

    /**
     * Answers false to the base class hook for the search view.
     */
    @Override
	protected boolean showSearchView() {
        return false;
    }

    /**
     * Requires the view's context to be an Activity. Each event is handled on the UI thread so
     * every list change happens there even when the event is raised on another thread; a display
     * order change is handled like an update.
     */
    @Override
    public void notifDetected(String notificationName, final Object notifObject, Object data) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(notificationName.equals("MWM_EVENT_CATEGORY_CREATED")) {
                    onCategoryCreationNotify((Category)notifObject);
                }
                else if(notificationName.equals("MWM_EVENT_CATEGORY_UPDATED")) {
                    onCategoryUpdateNotify((Category)notifObject);
                }
                else if(notificationName.equals("MWM_EVENT_CATEGORY_DELETED")) {
                    onCategoryDeletedNotify((Category)notifObject);
                }
                else if(notificationName.equals("MWM_EVENT_CATEGORY_DISPLAY_ORDER_CHANGED")) {
                    onCategoryUpdateNotify((Category)notifObject);
                }
            }
        });
    }

    /**
     * Adds a row for a new or moved category, inserting it in place where it can instead of
     * rebuilding the whole list.
     */
    private void onCategoryCreationNotify(Category category) {
        Category parentCategory = category.getParentCategory();
        int parentCategoryPosition = -1;

        if(parentCategory == null) {
            // A top-level category is inserted just before the row of the next top category of its
            // type. When there is no such row, the whole list is rebuilt instead.
            List<Category> array = ObdeTraManager.sharedManager().getTopCategoriesWithType(category.getType());
            // A category missing from its type's top list gets no row.
            parentCategoryPosition = array.indexOf(category);
            ExpandedCategory nextTopRow = (parentCategoryPosition != -1 && parentCategoryPosition + 1 < array.size()) ? expandedCategoryForCategory(array.get(parentCategoryPosition + 1)) : null;

            if(parentCategoryPosition != -1) {
                if (nextTopRow != null) {
                    ExpandedCategory expandedCategory = new ExpandedCategory();
                    expandedCategory.setCategory(category);
                    expandedCategoriesArray.add(expandedCategoriesArray.indexOf(nextTopRow), expandedCategory);
                    reloadTableData();
                } else {
                    // reloadData rebuilds the rows from the model before the table redraws; used
                    // when the category is last of its type or the next top category has no row.
                    reloadData();
                    reloadTableData();
                }
            }
        } else {
            // A subcategory is inserted only under an expanded parent that has a row, at the
            // parent's row plus one plus its place among the parent's subcategories by display
            // order: parent on row 5 and second subcategory gives row 7. Under a collapsed parent
            // only the table redraws; with no parent row nothing happens.
            ExpandedCategory expandedCategory = expandedCategoryForCategory(category.getParentCategory());

            int parentIndexPath = expandedCategoriesArray.indexOf(expandedCategory);

            if((expandedCategory != null) && expandedCategory.isExpanded()) {
                int positionOfSubcategory = category.getParentCategory().subcategriesSortedByDisplayOrder().indexOf(category);

                if (positionOfSubcategory != -1) {
                    ExpandedCategory expandedSubCategory = new ExpandedCategory();
                    expandedSubCategory.setCategory(category);

                    expandedCategoriesArray.add(parentIndexPath + 1 + positionOfSubcategory, expandedSubCategory);

                    reloadTableData();
                }
            }
            else if ((expandedCategory != null) && parentIndexPath != -1){
                reloadTableData();
            }
        }

        postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 700);
    }

    /**
     * Skipped while this view changes categories itself. Otherwise removes the category's row,
     * every later row whose category is a subcategory of it, and those categories from the all and
     * checked lists; nothing happens when the category has no row.
     */
    private void onCategoryDeletedNotify(Category category) {
        if(selfDelete)
            return;

        ExpandedCategory expandedCategory = expandedCategoryForCategory(category);

        if((expandedCategory != null) && (expandedCategoriesArray.indexOf(expandedCategory) != -1)) {
            int expandedParentPosition = expandedCategoriesArray.indexOf(expandedCategory);

            // Remove all children of the deleted category
            for (int i = expandedCategoriesArray.size()-1; i >= 0; i--) {
                if(i > expandedParentPosition) {
                    ExpandedCategory expandedSubCategory = expandedCategoriesArray.get(i);

                    if (expandedSubCategory.getCategory().subcategoryOf(expandedCategory.getCategory())) {
                        allCategoriesArray.remove(expandedSubCategory.getCategory());
                        checkedCategoriesArray.remove(expandedSubCategory.getCategory());
                        expandedCategoriesArray.remove(i);
                    }
                }
            }

            expandedCategoriesArray.remove(expandedParentPosition);
            allCategoriesArray.remove(category);
            checkedCategoriesArray.remove(category);
            reloadTableData();
        }
    }

    /**
     * An update is applied as a removal followed by a fresh insert, so the row moves to wherever
     * its new parent and order place it. Both steps are skipped while selfDelete is set.
     */
    private void onCategoryUpdateNotify(Category category) {
        if(selfDelete)
            return;

        onCategoryDeletedNotify(category);
        onCategoryCreationNotify(category);
    }

    private void scrollToCategory(Category category) {
        smoothScrollToPosition(allCategoriesArray.indexOf(category));
    }

    /**
     * Records the tapped row, redraws, and passes its category to the listener, which must be set
     * by then.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedRowIndex = position;
        reloadTableData();

        mCategoriesTableViewControllerListener.onCategoryDidSelected(expandedCategoriesArray.get(position).getCategory());
    }

    /**
     * Removes the row stored by commitDelete from the expanded rows and its category from the
     * all-categories list only, leaving the model alone, then clears the index. Must follow a
     * commitDelete that handed the category to the listener; with the index at -1 the removal
     * throws.
     */
    public void removeDesignedToDeleteCategoryOnlyFromOwnDataSource() {
        Category removedCategory = expandedCategoriesArray.remove(alertViewIndexPath).getCategory();
        allCategoriesArray.remove(removedCategory);
        alertViewIndexPath = -1;
        reloadTableData();
    }

    public void setCategoriesTableViewControllerListener(CategoriesTableViewControllerListener categoriesTableViewControllerListener) {
        this.mCategoriesTableViewControllerListener = categoriesTableViewControllerListener;
    }
}
