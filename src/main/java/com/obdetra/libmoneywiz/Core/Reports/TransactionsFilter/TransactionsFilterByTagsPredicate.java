/*
 * Filters a user's transactions by a tag-name predicate string, restricted either to the expense
 * side (negative amounts or refund transactions) or to the income side (positive, non-refund). The
 * predicate string is stored as the first element of filterObjectsArray. filterTransactions walks
 * every account history of the user and collects matches in a set, then hands them to the base
 * class filter. filterTransactionsFromArray applies the same side and tag test to a given list
 * before the base filter. A missing or empty predicate string matches every transaction on the
 * chosen side, while a non-empty string that TagsPredicate cannot build matches none.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AuxFiles.TagsPredicate;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TransactionsFilterByTagsPredicate extends TransactionsFilter {

    /**
     * Selects the side to keep; it defaults to false, which keeps positive non-refund
     * transactions, so call setIsExpense before filtering to get expenses.
     */
    private boolean isExpense;

    /**
     * Gson fills fields by name straight from the JSON, without the factory methods, so
     * filterObjectsArray holds whatever list the JSON carried.
     */
    public static TransactionsFilterByTagsPredicate deserializeObject(String str) {
        Gson gson = new GsonBuilder().create();

        return gson.fromJson(str, TransactionsFilterByTagsPredicate.class);
    }

    public static TransactionsFilterByTagsPredicate transactionFilter() {
        // Leaves the user null, so setUser must be called before filterTransactions, which reads
        // getUser().getAccounts().
        return transactionFilterForUser(null, null);
    }

    public static TransactionsFilterByTagsPredicate transactionFilterForUser(User user, List<?> filterObjectArray) {
        TransactionsFilterByTagsPredicate filter = new TransactionsFilterByTagsPredicate();
        filter.setUser(user);

        // The list is created even for null input, so getTagsPredicateString sees an empty list
        // and returns null instead of failing.
        filter.filterObjectsArray = new ArrayList<>();

        if (filterObjectArray != null) {
            // Elements are copied into the filter's own list, so later changes to the caller's
            // list do not reach the filter; only element 0 is ever read as the predicate.
            for (Object obj: filterObjectArray) {
                    filter.filterObjectsArray.add(obj);
            }
        }

        return filter;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Overrides
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public TransactionsGrouper convertToTransactionsGrouper() {
        return null;
    }

    @Override
    public List<Transaction> filterTransactions() {
        String tagsPredicateString = getTagsPredicateString();
        TagsPredicate tp = TagsPredicate.predicateWithTagNameBasedPredicateString(tagsPredicateString);
        // Without a predicate string every transaction matches regardless of its tags
        boolean shouldTreatUntaggedAsTag = (tagsPredicateString != null && tagsPredicateString.length() > 0) ? false : true;

        // A set keeps a transaction once even if it appears in more than one account history, but
        // it does not keep history order.
        Set<Transaction> filteredTransactions = new HashSet<>();
        for (Account account: getUser().getAccounts()) {
            List<Transaction> transactionList = account.transactionsHistory();
            for (Transaction transaction : transactionList) {
                if (isExpense) {
                    // Example: amount -20 is kept, a refund of +15 is kept despite its sign, and a
                    // +15 deposit is skipped.
                    if (transaction.getAmount() < 0 || transaction.getTransactionType().equals("RefundTransaction")) {

                        if (shouldTreatUntaggedAsTag) {
                            filteredTransactions.add(transaction);
                            continue;
                        }

                        // A non-empty string that TagsPredicate could not build leaves tp null, so
                        // nothing on this side matches.
                        if (tp == null) {
                            continue;
                        }

                        if (tp.evaluateUsingTags(transaction.getTags())) {
                            filteredTransactions.add(transaction);
                        }
                    }
                } else {
                    // Refunds are excluded here even when positive, so each refund is counted only
                    // on the expense side.
                    if (transaction.getAmount() > 0 && !transaction.getTransactionType().equals("RefundTransaction")) {
                        if (shouldTreatUntaggedAsTag) {
                            filteredTransactions.add(transaction);
                            continue;
                        }

                        if (tp == null) {
                            continue;
                        }

                        if (tp.evaluateUsingTags(transaction.getTags())) {
                            filteredTransactions.add(transaction);
                        }
                    }
                }
            }
        }

        // The base class version is called directly, so the tag test is not run a second time on
        // these results.
        return super.filterTransactionsFromArray(new ArrayList<>(filteredTransactions));
    }

    @Override
    public List<Transaction> filterTransactionsFromArray(List<Transaction> transactions) {
        String tagsPredicateString = getTagsPredicateString();

        // With no predicate string, every transaction on the expense/income side matches, and the
        // base filter still applies.
        boolean shouldTreatUntaggedAsTag = tagsPredicateString == null || tagsPredicateString.length() == 0;

        TagsPredicate tp = TagsPredicate.predicateWithTagNameBasedPredicateString(tagsPredicateString);

        List<Transaction> filteredTransactions = new ArrayList<>();

        // An unbuildable predicate returns the empty list at once, and the base filter never runs;
        // this also guarantees tp is non-null in the loop whenever it is called.
        if (tp == null && !shouldTreatUntaggedAsTag) {
            return filteredTransactions;
        }

        for (Transaction transaction : transactions) {
            // Skips a transaction already accepted; contains is a linear scan of the results so
            // far.
            if (filteredTransactions.contains(transaction)) {
                continue;
            }

            if (isExpense) {
                if (transaction.getAmount() < 0 || transaction.getTransactionType().equals("RefundTransaction")) {
                    // Short-circuit evaluation skips tp when there is no predicate string, and tp
                    // may be null in that case.
                    if (shouldTreatUntaggedAsTag || tp.evaluateUsingTags(transaction.getTags())) {
                        filteredTransactions.add(transaction);
                    }
                }
            } else {
                if (transaction.getAmount() > 0 && !transaction.getTransactionType().equals("RefundTransaction")) {
                    if (shouldTreatUntaggedAsTag || tp.evaluateUsingTags(transaction.getTags())) {
                        filteredTransactions.add(transaction);
                    }
                }
            }
        }

        return super.filterTransactionsFromArray(filteredTransactions);
    }

    public String getTagsPredicateString() {
        // Anything other than a String in slot 0, or no list at all, counts as no predicate, and
        // later elements are ignored.
        if (filterObjectsArray == null || filterObjectsArray.isEmpty() || !(filterObjectsArray.get(0) instanceof String)) {
            return null;
        }

        return (String) filterObjectsArray.get(0);
    }

    @Override
    public boolean isValid() {
        String tagsPredicateString = getTagsPredicateString();

        // Valid when there is no predicate (match everything) or when the string builds a
        // predicate, which matches the cases filterTransactionsFromArray can handle.
        return tagsPredicateString == null || tagsPredicateString.length() == 0 || TagsPredicate.predicateWithTagNameBasedPredicateString(tagsPredicateString) != null;
    }

    public void setIsExpense(boolean isExpense) {
        this.isExpense = isExpense;
    }

    public void setTagsPredicateString(String tagsPredicateString) {
        // A null or empty string sets the list to null rather than an empty list, so
        // userFilterObjectsArray then returns null.
        filterObjectsArray = (tagsPredicateString != null && tagsPredicateString.length() > 0) ? new ArrayList<>(Arrays.asList(tagsPredicateString)) : null;
    }

    @Override
    public List<Object> userFilterObjectsArray() {
        // Returns the field itself, so changes made by the caller change the predicate the filter
        // reads.
        return filterObjectsArray;
    }
}
