/*
 * Builds a tree of category groups. The selected categories in groupByObjects and all their
 * parents form allCategories, without duplicates and in first-seen order. Those without a parent
 * become roots, sorted by display order. Each root gets the non-void-cheque transactions whose
 * categories include it, plus recursive subgroups for its subcategories found in allCategories, in
 * subcategory display order. When withoutCategoryPresent is set, a final group collects
 * transactions with no category on the side chosen by categoriesType.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

public class TransactionsGrouperByCategoriesRecursive extends TransactionsGrouper {

    /**
     * Only the expenses and incomes type values collect uncategorised transactions; any other
     * value yields an empty uncategorised group that is still added.
     */
    public int categoriesType;
    public boolean withoutCategoryPresent = true;

    public TransactionsGrouperByCategoriesRecursive() {
        super();
    }

    /**
     * Builds the group for one category and recurses into its subcategories; transactions are
     * scanned again at each level, so one transaction can appear in both a parent and a child
     * group.
     */
    private TransactionsGroup groupTransactions(List<Transaction> transactions, Category category, final List<Object> allCategories) {

        List<Transaction> myTransactions = new ArrayList<>();
        for(Transaction transaction : transactions) {
            if (transaction.isVoidCheque()) {
                continue;
            }
            if (transaction.categoriesArrayContainsCategory(category)) {
                myTransactions.add(transaction);
            }
        }

        List<TransactionsGroup> subfolderGroups = new ArrayList<>();
        List<Category> subfolders = category.subcategriesSortedByDisplayOrder();

        if (subfolders != null ) {
            for (Category subfolder : subfolders) {
                // Subcategories that are neither selected nor an ancestor of a selected one are
                // left out, and recursion does not go below them.
                if (allCategories.contains(subfolder)) {
                    subfolderGroups.add(groupTransactions(transactions, subfolder, allCategories));
                }
            }
        }

        TransactionsGroup group = TransactionsGroup.groupWithName(category.fullName(), myTransactions);
        group.setGroupObject(category);
        group.setSubGroupesArray(subfolderGroups);
        group.setGroupIconFilename(category.getImageFileName());

        return group;
    }

    @Override
    public List<TransactionsGroup> groupTransactions(List<Transaction> transactions) {

        List<Object> allCategoriesFromAllCategories = new ArrayList<>();
        allCategoriesFromAllCategories.addAll(groupByObjects);

        for (Category category : (List<Category>)(List<?>)groupByObjects) {
            allCategoriesFromAllCategories.addAll(category.parentsArray());
        }

        // The LinkedHashSet removes parents shared by several selected categories while keeping
        // first-seen order.
        List<Object> allCategories = new ArrayList<>(new LinkedHashSet<>(allCategoriesFromAllCategories));
        List<Category> categories = new ArrayList<>();

        for (Category category : (List<Category>)(List<?>)allCategories) {
            // Only top-level categories start a tree; the others are reached through recursion
            // from their ancestors.
            if (category.getParentCategory() == null) {
                categories.add(category);
            }
        }

        Collections.sort(categories, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                Integer ind1 = ((Category)o1).getDisplayOrder();
                Integer ind2 = ((Category)o2).getDisplayOrder();
                // Ascending display order, so a category with order 2 comes before one with order
                // 5.
                return ind1.compareTo(ind2);
            }
        });

        List<TransactionsGroup> options = new ArrayList<>();

        for (Category category : categories) {
            TransactionsGroup group = groupTransactions(transactions, category, allCategories);
            options.add(group);
        }

        if (withoutCategoryPresent) {
            ArrayList<Transaction> withoutCategoryTransactions;
            withoutCategoryTransactions = new ArrayList<>();
            for (Transaction transaction : transactions) {

                int transactionType = transaction.transactionType();

                // The expense side takes expense and refund types, and the income side takes
                // income only; a transaction counts only when categoriesCount is zero.
                if (categoriesType == Category.CategoryTypeEnum.CategoryTypeExpenses) {

                    if (transactionType == Transaction.TransactionTypeEnum.TransactionTypeExpense ||
                            transactionType == Transaction.TransactionTypeEnum.TransactionTypeRefund) {

                        if (transaction.categoriesCount()==0) {
                            withoutCategoryTransactions.add(transaction);
                        }
                    }
                } else if (categoriesType == Category.CategoryTypeEnum.CategoryTypeIncomes) {
                    if (transactionType == Transaction.TransactionTypeEnum.TransactionTypeIncome) {
                        if (transaction.categoriesCount()==0) {
                            withoutCategoryTransactions.add(transaction);
                        }
                    }
                }

            }
            TransactionsGroup grpWithoutCategory = TransactionsGroup.groupWithName(AppDelegate.getContext().getResources().getString(R.string.LBL_UNCAT_TRANSACTIONS), withoutCategoryTransactions);
            // A new category object named like the group, with CategoryTypeAll, is made on each
            // call to serve as the group object for the uncategorised group.
            grpWithoutCategory.setGroupObject(ObdeTraManager.sharedManager().dataAccessor.createCategoryWithName(AppDelegate.getContext().getResources().getString(R.string.LBL_UNCAT_TRANSACTIONS), null, null, 0, Category.CategoryTypeEnum.CategoryTypeAll));
            options.add(grpWithoutCategory);
        }

        return options;
    }
}
