/*
 * Selects transactions by category for reports, keeping expense-type or income-type transactions
 * according to isExpense. The inherited filterObjectsArray holds the selection: category GIDs,
 * plus possibly the string "none" for uncategorized transactions. Each method first resolves those
 * GIDs against the user's categories. filterTransactions works outward from the selected
 * categories' assignments, while filterTransactionsFromArray tests a given list against the same
 * selection. A user must be set before filtering or converting, and before isValid when "none" is
 * absent, since those paths read this.user.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryFake;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouper;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByCategories;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TransactionsFilterByCategories extends TransactionsFilter
{
    /**
     * When true, only WithdrawTransaction, RefundTransaction, TransferDepositTransaction and
     * TransferWithdrawTransaction pass; when false, only DepositTransaction passes. It is false by
     * default, including after deserializing JSON that lacks it.
     */
    private boolean isExpense;

    public static TransactionsFilterByCategories deserializeObject(String data)
    {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(data, TransactionsFilterByCategories.class);
    }

    /**
     * The groups are the resolved Category objects in user.categoriesFlatArray() order, followed
     * by the fake none category when "none" is selected.
     */
    public TransactionsGrouper convertToTransactionsGrouper()
    {
        TransactionsGrouperByCategories transactionsGrouperByCategories = new TransactionsGrouperByCategories();
        transactionsGrouperByCategories.groupByObjects = userFilterObjectsArray();
        return transactionsGrouperByCategories;
    }

    // Filtering.

    public List<Transaction> filterTransactions()
    {
        // User filter arrays.

        List<Category> categoriesFlatArray = new ArrayList();

        // Only categories from user.getCategories() whose GID is in the selection are kept. The
        // "none" entry matches no GID, so this method produces no uncategorized transactions.
        for(Category category : this.user.getCategories())
        {
            if (this.filterObjectsArray.contains(category.getGID()))
            {
                categoriesFlatArray.add(category);
            }
        }

        // Filter.

        List<Transaction> resultArray = new ArrayList();
        Set<Object> seenTransactionIds = new HashSet<Object>();

        for(Category category : categoriesFlatArray)
        {
            // A transaction split across several selected categories is added only once, at its
            // first matching assignment.
            List<CategoryAssigment> categoryAssigments = category.categoryAssigments();

            for (CategoryAssigment categoryAssigment : categoryAssigments)
            {
                // Skip assignments that have no transaction.
                if (categoryAssigment.getTransactionId() == null)
                {
                    continue;
                }

                // Set.add returns false for an ID already present. The ID is recorded before the
                // void and type checks, so a transaction rejected at one assignment is not
                // examined again at a later one.
                if (!seenTransactionIds.add(categoryAssigment.getTransactionId())) continue;

                Transaction transaction = categoryAssigment.getTransaction();

                // Don't add voided transactions.
                if (transaction.isVoidCheque()) continue;

                if (isExpense)
                {
                    if (
                            !transaction.getTransactionType().equals("WithdrawTransaction") &&
                                    !transaction.getTransactionType().equals("RefundTransaction") &&
                                    !transaction.getTransactionType().equals("TransferDepositTransaction") &&
                                    !transaction.getTransactionType().equals("TransferWithdrawTransaction"))
                        continue;
                    resultArray.add(transaction);
                }
                else
                {
                    if (!transaction.getTransactionType().equals("DepositTransaction")) continue;
                    resultArray.add(transaction);
                }
            }
        }

        return resultArray;
    }

    /**
     * Keeps, in input order, each transaction of the wanted kind that has at least one selected
     * category. It then appends the uncategorized ones if "none" is selected. No void check is
     * made here.
     */
    public List<Transaction> filterTransactionsFromArray(List<Transaction> transactions)
    {
        // User filter arrays.

        List<Category> categoriesFlatArray = new ArrayList();

        for(Category category : this.user.getCategories())
        {
            if (this.filterObjectsArray.contains(category.getGID()))
            {
                categoriesFlatArray.add(category);
            }
        }

        // Filter.

        List<Transaction> filteredTransactions = new ArrayList();

        for(Transaction transaction : transactions)
        {
            boolean addTransaction = false;

            if (isExpense)
            {
                if (
                        !transaction.getTransactionType().equals("WithdrawTransaction") &&
                                !transaction.getTransactionType().equals("RefundTransaction") &&
                                !transaction.getTransactionType().equals("TransferDepositTransaction") &&
                                !transaction.getTransactionType().equals("TransferWithdrawTransaction")) continue;

                // A match needs a Category equal, by List.contains, to one resolved from
                // user.getCategories(), and the labeled break stops at the first match. For
                // example, a transaction in Food and Travel with only Travel selected is kept at
                // the second comparison.
                List<Category> transactionCategories = transaction.categoriesArray();
                loop:
                for (Category category : transactionCategories)
                {
                    if (categoriesFlatArray.contains(category))
                    {
                        addTransaction = true;
                        break loop;
                    }
                }
            }
            else
            {
                if (!transaction.getTransactionType().equals("DepositTransaction")) continue;
                List<Category> transactionCategories = transaction.categoriesArray();
                loop:
                for (Category category : transactionCategories)
                {
                    if (categoriesFlatArray.contains(category))
                    {
                        addTransaction = true;
                        break loop;
                    }
                }
            }

            if (addTransaction) filteredTransactions.add(transaction);
        }

        // If filter contains None object.

        if (this.filterObjectsArray.contains("none"))
        {
            // This second pass covers the whole input. Wanted-kind transactions with zero
            // categories are appended after all category matches, so the result is not in input
            // order overall.
            for(Transaction transaction : transactions)
            {
                if (isExpense)
                {
                    if (
                            !transaction.getTransactionType().equals("WithdrawTransaction") &&
                                    !transaction.getTransactionType().equals("RefundTransaction") &&
                                    !transaction.getTransactionType().equals("TransferDepositTransaction") &&
                                    !transaction.getTransactionType().equals("TransferWithdrawTransaction")) continue;

                    if (transaction.categoriesCount() == 0)
                    {
                        filteredTransactions.add(transaction);
                    }
                }
                else
                {

                    if (!transaction.getTransactionType().equals("DepositTransaction")) continue;

                    if (transaction.categoriesCount() == 0)
                    {
                        filteredTransactions.add(transaction);
                    }
                }
            }
        }

        return filteredTransactions;
    }

    // Filter setup methods.

    public static TransactionsFilterByCategories transactionFilter()
    {
        // The returned filter has no user, so setUser must be called before any method that reads
        // this.user.
        return transactionFilterForUser(null, null);
    }

    public static TransactionsFilterByCategories transactionFilterForUser(User user, List<?> filterObjectsArray)
    {
        TransactionsFilterByCategories transactionsFilter = new TransactionsFilterByCategories();
        transactionsFilter.setUser(user);
        // The caller's entries are copied into a new list, so later changes to that list leave the
        // filter unchanged. A null list gives an empty selection.
        transactionsFilter.filterObjectsArray = new ArrayList();
        if (filterObjectsArray != null)
        {
            for (Object object : filterObjectsArray)
            {
                transactionsFilter.filterObjectsArray.add(object);
            }
        }
        return transactionsFilter;
    }

    @Override
    public boolean isValid()
    {
        // The "none" test runs first, so a filter holding "none" is valid without resolving
        // categories. Otherwise at least one selected GID must match a category.
        return (filterObjectsArray != null && filterObjectsArray.contains("none")) || userFilterObjectsArray().size() > 0;
    }

    // Transactions Filter protocol.

    public void setIsExpense( boolean isExpense)
    {
        this.isExpense = isExpense;
    }

    public List<Object> userFilterObjectsArray()
    {
        List<Object> userFilterObjectsArray = new ArrayList();

        List<Category> categoriesFlatArray = user.categoriesFlatArray();

        for(Category category : categoriesFlatArray)
        {
            if (this.filterObjectsArray.contains(category.getGID()))
            {
                userFilterObjectsArray.add(category);
            }
        }

        if (this.filterObjectsArray.contains("none"))
        {
            userFilterObjectsArray.add(CategoryFake.noneCategory());
        }

        return userFilterObjectsArray;
    }
}
