/*
 * Runs a transaction search on an AsyncTask background thread and reports the sorted result to a
 * SearchThreadDelegate. The constructor stores the delegate, a string-keyed argument map and a
 * SearchThreadType. doInBackground gathers candidates from one account, a list of accounts, a
 * budget or the scheduled list, then filters them by type, status, reconcile state and search
 * text, and fills the instance result lists. onPostExecute then calls the delegate method for the
 * search type and clears both lists. A delegate that keeps the list must therefore copy it during
 * the call.
 */
package com.obdetra.libmoneywiz.Core.SearchHandlers;

import android.os.AsyncTask;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.ScheduledTransactionSearchHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SearchThreadHandler extends AsyncTask<Void, Void, Void> {
    public SearchThreadDelegate delegate;
    /**
     * Read only in doInBackground; each value is cast to the type its key implies, so a value of
     * the wrong type throws ClassCastException there.
     */
    private Map<String, Object> argDict;
    /**
     * Filled on the background thread, passed to the delegate in onPostExecute and cleared right
     * after.
     */
    ArrayList<Transaction> searchThreadResultArray;
    ArrayList<ScheduledTransactionHandler> searchThreadResultScheduledArray;

    private int searchType = SearchThreadType.SearchOneAccount;
    /**
     * True only when there was nothing to search before filtering, so callers can tell an empty
     * source from a search that matched nothing.
     */
    boolean searchThreadIsEmptySearch;
    /**
     * Set only through setSearchString in the scheduled branch, and read by the
     * scheduled-transaction amount filter.
     */
    private int expressionOperation = TransactionSearchExpressionOperation.OP_NONE;

    public SearchThreadHandler(SearchThreadDelegate searchThreadDelegate, Map<String, Object> transactionsSearchArgs, int type) {
        delegate = searchThreadDelegate;
        argDict = transactionsSearchArgs;
        searchType = type;

        searchThreadResultArray = new ArrayList<>();
        searchThreadResultScheduledArray = new ArrayList<>();
    }

    /**
     * Classifies the text by its first character, but only when DataValidatorHelper.isNumber
     * accepts the rest: '>' gives OP_GREATER, '<' OP_LESS, '=' OP_EQUAL and '~' OP_NEAREST. Any
     * other first character, or a rest rejected by isNumber, gives OP_NONE, which means a plain
     * text search.
     */
    private static int computeExpressionOperation(String paramSearchString) {
        if (paramSearchString.length() == 0)
            return TransactionSearchExpressionOperation.OP_NONE;

        if (paramSearchString.length() == 0) {
            return TransactionSearchExpressionOperation.OP_NONE;
        }

        char opChar = paramSearchString.charAt(0);

        if (!DataValidatorHelper.isNumber(paramSearchString.substring(1))) {
            return TransactionSearchExpressionOperation.OP_NONE;
        }

        if (opChar == '>') {
            return TransactionSearchExpressionOperation.OP_GREATER;
        }

        if (opChar == '<') {
            return TransactionSearchExpressionOperation.OP_LESS;
        }

        if (opChar == '=') {
            return TransactionSearchExpressionOperation.OP_EQUAL;
        }

        if (opChar == '~') {
            return TransactionSearchExpressionOperation.OP_NEAREST;
        }

        return TransactionSearchExpressionOperation.OP_NONE;
    }

    /**
     * Returns true as soon as any category assigned to the transaction has an id in the
     * precalculated list; an empty list on either side gives false. The id is unboxed into a long,
     * so the comparison is numeric rather than by reference.
     */
    private static boolean isCategoryAssigmentsInPrecalculatedList(List<CategoryAssigment> categoryAssigmentArray, List<Long> categoriesPrecalculatedArray) {
        for (Long categoryId : categoriesPrecalculatedArray) {
            long categoryIdTemp = categoryId;
            for (CategoryAssigment categoryAssigment : categoryAssigmentArray) {
                if (categoryIdTemp == categoryAssigment.getCategoryId()) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Case-insensitive substring test in the default locale. An empty needle matches everything,
     * and an empty haystack matches no non-empty needle. Example: ('Grocery Store', 'store') finds
     * 'STORE' at index 8, so the result is true.
     */
    private static boolean isStringContainString(String stringToCheck, String stringContainingSubstring) {
        if (stringContainingSubstring.length() <= 0) {
            return true;
        }
        if (stringToCheck.length() <= 0) {
            return false;
        }

        int result = stringToCheck.toUpperCase(Locale.getDefault()).indexOf(stringContainingSubstring.toUpperCase(Locale.getDefault()));

        if (result < 0) {
            return false;
        }

        return true;
    }

    /**
     * Amount filter for scheduled items, driven by the instance expressionOperation. The text
     * after the first character of the trimmed string is parsed; a parse failure is only logged
     * and leaves the threshold at 0. Both amounts are truncated to whole cents and the item's sign
     * is dropped, so '>50' accepts -75.25 (7525 > 5000). OP_NONE and OP_NEAREST accept everything.
     */
    private boolean isTransactionAccepted(ScheduledTransactionHandler transaction, String paramSearchString) {
        double amount = 0;
        try {
            amount = NumberHelper.parseDouble(paramSearchString.trim().substring(1));
        } catch (Exception exception) {
            Log.e("SearchThreadHandler", "ParseException: " + exception.getMessage());
        }

        // The (int) cast truncates toward zero, so a product such as 0.29 * 100 = 28.999… becomes
        // 28 cents.
        int cents = (int) (transaction.getAmount() * 100);
        int paramSearchStringCents = (int) (amount * 100);

        if (expressionOperation == TransactionSearchExpressionOperation.OP_EQUAL) {
            if (Math.abs(cents) != Math.abs(paramSearchStringCents))
                return false;

            return true;
        }

        if (expressionOperation == TransactionSearchExpressionOperation.OP_LESS) {
            if (Math.abs(cents) >= paramSearchStringCents)
                return false;

            return true;
        }
        if (expressionOperation == TransactionSearchExpressionOperation.OP_GREATER) {
            if (Math.abs(cents) <= paramSearchStringCents)
                return false;

            return true;
        }

        return true;
    }

    /**
     * Runs the cheap mask checks before the text filter. A non-null status must share a bit with a
     * non-zero status mask. Reconcile mask 2 rejects unreconciled transactions and 3 rejects
     * reconciled ones; other values reject nothing. The type mask must share a bit with
     * transactionType(), so a zero type mask rejects every transaction. Blank text accepts
     * whatever passed the masks.
     */
    private static boolean isTransactionAccepted(Transaction transaction, int transactionTypeMask, int transactionStatusMask, Integer transactionReconcileMask, String searchString, int op, List<Long> categoriesPrecalculatedArray,
                                                 HashMap<String, CustomFormsOption> appSettingsuseFieldsForSearchInForm) {
        if (transaction == null)
            return false;

        if (transaction.getStatus() != null && transactionStatusMask != 0) {
            if ((transactionStatusMask & transaction.getStatus()) == 0)
                return false;
        }

        if (transactionReconcileMask != null) {
            if (transaction.getReconciled() != null && !transaction.getReconciled() && transactionReconcileMask == 2) {
                return false;
            }
            if (transaction.getReconciled() != null && transaction.getReconciled() && transactionReconcileMask == 3) {
                return false;
            }
        }

        if ((transactionTypeMask & transaction.transactionType()) == 0)
            return false;

        if (searchString != null && searchString.trim().length() != 0) {
            if (searchString.length() > 0) {
                return isTransactionAcceptedForSearchFilter(transaction, searchString, op, categoriesPrecalculatedArray, appSettingsuseFieldsForSearchInForm);
            }
        }

        return true;
    }

    /**
     * With no amount operator, tries the fields in a fixed order and returns true on the first
     * match: payee, description, category, memo, check number, tags, investment symbol, then forex
     * currency. The user's search-field settings switch payee, description, category, memo and
     * tags on or off. With an operator, absolute amounts are compared in whole cents. The text is
     * uppercased once here so that later comparisons against uppercased values line up.
     */
    private static boolean isTransactionAcceptedForSearchFilter(Transaction transaction, String paramSearchString, int paramExpressionOperation, List<Long> categoriesPrecalculatedArray,
                                                                HashMap<String, CustomFormsOption> appSettingsuseFieldsForSearchInForm) {
        if (transaction == null)
            return false;

        String search = paramSearchString.toUpperCase(Locale.getDefault());
        if (paramExpressionOperation == TransactionSearchExpressionOperation.OP_NONE) {
            // A payee matches by substring. When the text equals the localized 'None' button
            // label, it also matches a transaction with no payee or an empty payee name.
            if (appSettingsuseFieldsForSearchInForm.get("usePayeeInForm").getBooleanValue()) {
                boolean payeesFound = false;

                Payee payee = transaction.getPayee();
                if (payee != null) {
                    boolean sayeeNameNotNil = payee.getName().length() > 0;

                    if (sayeeNameNotNil && isStringContainString(payee.getName(), search)) {
                        payeesFound = true;
                    }
                }

                if (!payeesFound) {
                    String resultFromIsEqualToString = AppDelegate.getContext().getResources().getString(R.string.BTN_NONE).toUpperCase(Locale.getDefault());

                    if (search.equals(resultFromIsEqualToString)) {
                        boolean isPayeeOrPayeeName0 = false;
                        if (payee != null) {
                            if (payee.getName().length() == 0) {
                                isPayeeOrPayeeName0 = true;
                            }
                        } else {
                            isPayeeOrPayeeName0 = true;
                        }
                        if (isPayeeOrPayeeName0) {
                            payeesFound = true;
                        }
                    }
                }

                if (payeesFound) {
                    return true;
                }
            }
            if (appSettingsuseFieldsForSearchInForm.get("useDescriptionInForm").getBooleanValue()) {

                boolean descriptionFound = false;
                // A description matches by substring; the localized 'None' label matches only an
                // empty description.
                boolean sdescNotNil = transaction.getDesc().length() > 0;

                if (sdescNotNil && isStringContainString(transaction.getDesc(), search)) {
                    descriptionFound = true;
                }

                if (!descriptionFound) {
                    String none = AppDelegate.getContext().getResources().getString(R.string.BTN_NONE).toUpperCase(Locale.getDefault());
                    descriptionFound = search.equals(none);
                    if (descriptionFound && transaction.getDesc().length() != 0) {
                        descriptionFound = false;
                    }
                }

                if (descriptionFound) {
                    return true;
                }
            }

            // Matches when any assigned category's id is among those whose full name contains the
            // text; transactions with no category assignments skip this field.
            if (appSettingsuseFieldsForSearchInForm.get("useCategoryInForm").getBooleanValue()) {
                List<CategoryAssigment> categoryArray = transaction.categoriesAssigments();

                if (categoryArray.size() > 0) {
                    boolean categoryFound = false;

                    String none = AppDelegate.getContext().getResources().getString(R.string.BTN_NONE).toUpperCase(Locale.getDefault());
                    if (search.equals(none)) {
                        if (categoryArray.size() == 0) categoryFound = true;
                    }

                    if (!categoryFound) {
                        categoryFound = isCategoryAssigmentsInPrecalculatedList(categoryArray, categoriesPrecalculatedArray);
                    }

                    if (categoryFound) {
                        return true;
                    }
                }
            }

            // Notes match only by substring; unlike payee and description, there is no 'None'
            // case.
            if (appSettingsuseFieldsForSearchInForm.get("useMemo").getBooleanValue()) {
                boolean notesFound = false;
                boolean snotesNotNil = transaction.getNotes().length() > 0;

                if (snotesNotNil && isStringContainString(transaction.getNotes(), search)) {
                    notesFound = true;
                }

                if (notesFound) {
                    return true;
                }
            }

            // Check numbers count only on accounts with the checkbook register enabled. A null
            // number becomes empty and so cannot match the non-blank text that reaches this
            // method.
            String transactionNumber = transaction.getCheckbookChartNumber() == null ? "" : transaction.getCheckbookChartNumber();
            boolean transactionNumberFound = (transaction.getAccount().getEnableCheckbookRegister() && isStringContainString(transactionNumber, search));
            if (transactionNumberFound) {
                return true;
            }

            // Tags must equal the text, ignoring case, rather than merely contain it.
            if (appSettingsuseFieldsForSearchInForm.get("tags").getBooleanValue()) {
                for (String tag : transaction.tagsNames()) {
                    if (tag.toUpperCase(Locale.getDefault()).equals(search)) {
                        return true;
                    }
                }
            }

            // Investment buy and sell transactions also match when their symbol contains the text.
            if ((transaction.getTransactionType().equals("InvestmentBuyTransaction") || transaction.getTransactionType().equals("InvestmentSellTransaction")) && transaction.getSymbol() != null) {
                if (transaction.getSymbol().toUpperCase(Locale.getDefault()).contains(search)) {
                    return true;
                }
            }

            // For forex accounts this returns the final answer: an exact, case-insensitive match
            // against the currency symbols chosen by transaction type. Transactions on other
            // accounts that got this far fall through to false.
            if (transaction.getAccount() != null && transaction.getAccount().isForexAccount()) {
                String ccyFrom = transaction.getTransactionType().equals(128) ? transaction.getFromSymbol() : transaction.getOriginalCurrency();
                String ccyTo = transaction.getTransactionType().equals(128) ? transaction.getToSymbol() : "";
                return ((ccyFrom != null && ccyFrom.length() > 0 && ccyFrom.equalsIgnoreCase(search)) ||
                        (ccyTo != null && ccyTo.length() > 0 && ccyTo.equalsIgnoreCase(search)));
            }
        } else {
            // The operator character is dropped after trimming and the rest is parsed; a failure
            // is logged and leaves 0. Amounts are truncated to cents and the transaction's sign is
            // ignored. So '=20' accepts both 20.00 and -20.00, and '<5' accepts -4.99 because 499
            // < 500. OP_NEAREST returns false here, since doInBackground sends text starting with
            // '~' to TransactionSearchByRangeHelper instead.
            double amount = 0;
            try {
                String sub = search.trim();
                sub = sub.substring(1);
                amount = NumberHelper.parseDouble(sub);
            } catch (Exception exception) {
                Log.e("SearchThreadHandler", "ParseException: " + exception.getMessage());
            }

            int transactionAmount = (int) (transaction.getAmount() * 100);
            int searchAmount = (int) (amount * 100);

            if (paramExpressionOperation == TransactionSearchExpressionOperation.OP_EQUAL) {
                return Math.abs(transactionAmount) == Math.abs(searchAmount);
            } else if (paramExpressionOperation == TransactionSearchExpressionOperation.OP_LESS) {
                return Math.abs(transactionAmount) < searchAmount;
            } else if (paramExpressionOperation == TransactionSearchExpressionOperation.OP_GREATER) {
                return Math.abs(transactionAmount) > searchAmount;
            }
        }

        return false;
    }


    /**
     * Collects the ids of categories whose full name contains the text, ignoring case; null or
     * empty text collects every category id. It runs once per search, so the per-transaction
     * category check is only an id lookup.
     */
    private static List<Long> precalculateCategoriesForSearchFilter(String paramSearchString) {
        List<Long> categoriesPrecalculatedArray = new ArrayList<>();

        List<Category> categoriesArray = ObdeTraManager.sharedManager().getUser().categoriesFlatArray();
        if (paramSearchString == null || paramSearchString.length() == 0) {
            for (Category category : categoriesArray) {
                categoriesPrecalculatedArray.add(category.getId());
            }
        } else {
            for (Category category : categoriesArray) {
                if (!isStringContainString(category.fullName(), paramSearchString))
                    continue;
                categoriesPrecalculatedArray.add(category.getId());
            }
        }

        return categoriesPrecalculatedArray;
    }

    /**
     * Called only by the scheduled branch, before the helper is configured, so that
     * expressionOperation is current when it is read.
     */
    private void setSearchString(String searchString) {
        expressionOperation = computeExpressionOperation(searchString);
    }

    /**
     * Only fills the result fields and never calls the delegate; that is left to onPostExecute.
     */
    @Override
    protected Void doInBackground(Void... params) {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

        // Missing masks default to 0. A zero status mask turns off the status check, but a zero
        // type mask rejects every Transaction object, while TransactionDTO forecasts still pass.
        int transactionTypeMask = (argDict.get("TRANSACTION_TYPE") == null) ? 0 : (Integer) argDict.get("TRANSACTION_TYPE");
        int transactionStatusMask = argDict.get("TRANSACTION_STATUS") == null ? 0 : (Integer) argDict.get("TRANSACTION_STATUS");
        String transactionSearchString = (String) argDict.get("TRANSACTION_SEARCH_STRING");
        // Stays null when absent, which turns off the reconcile check.
        Integer transactionReconcileMask = (Integer) argDict.get("TRANSACTION_RECONCILE");
        Date transactionSearchDate = (Date) argDict.get("TRANSACTION_SEARCH_DATE");
        // The time of day is stripped so that the manager can pick the scheduled transactions of
        // that calendar day.
        if (transactionSearchDate != null) {
            transactionSearchDate = DateHelper.timelessDateFromDate(transactionSearchDate);
        }
        String sortBySelector = (String) argDict.get("TRANSACTION_SORT_FIELD_NAME");
        // Sorting is ascending unless TRANSACTION_SORT_IS_ASC is present and false.
        boolean sortAscending = true;
        if (argDict.get("TRANSACTION_SORT_IS_ASC") != null)
            sortAscending = (Boolean) argDict.get("TRANSACTION_SORT_IS_ASC");

        // searchWasRange means TransactionSearchByRangeHelper already produced the final
        // candidates, so the text filter below is skipped; accordingly plays the same role inside
        // the scheduled branch.
        boolean searchWasRange = false;
        List historyArray = null;
        boolean accordingly = false;
        if (searchType == SearchThreadType.SearchOneAccount || searchType == SearchThreadType.SearchAllAccounts) {
            historyArray = new ArrayList<>();
            if (searchType == SearchThreadType.SearchOneAccount) {
                Account account = (Account) argDict.get("ACCOUNT");

                // Forecasted DTOs for a single account are added only when the status mask has the
                // forecasted bit.
                if ((transactionStatusMask & Transaction.TransactionStatusEnum.TransactionStatusForecasted) != 0) {
                    historyArray.addAll(account.forecastedTransactionsDTO());
                }

                historyArray.addAll(account.transactionsHistory());
            } else if (searchType == SearchThreadType.SearchAllAccounts) {
                List<Account> accounts = (List<Account>) argDict.get("ACCOUNTS_ARRAY");
                historyArray = new ArrayList<>();
                for (Account account : accounts) {
                    // Across accounts, forecasts are also added when no status mask was given and
                    // the account's balance display mode includes scheduled items; && binds
                    // tighter than ||.
                    if ((transactionStatusMask & Transaction.TransactionStatusEnum.TransactionStatusForecasted) != 0 ||
                            transactionStatusMask == 0 && (account.getBalanceDisplayMode() & Account.BalanceDisplayModeEnum.BalanceDisplayModeScheduled) != 0) {
                        historyArray.addAll(account.forecastedTransactionsDTO());
                    }

                    historyArray.addAll(account.transactionsHistory());
                }
            }

            // Text whose raw first character is '~' replaces the candidates with the range
            // helper's result.
            if (transactionSearchString != null && transactionSearchString.length() > 0 && transactionSearchString.charAt(0) == '~') {
                historyArray = TransactionSearchByRangeHelper.searchTransactions(historyArray, transactionSearchString);
                searchWasRange = true;
            }
        } else if (searchType == SearchThreadType.SearchBudgets) {
            Budget budget = (Budget) argDict.get("BUDGET");

            // sortBySelector must be present for budget searches. Sorting by amount orders the
            // links by the budget's expense on each transaction, then keeps only the transactions.
            if (sortBySelector.equals("amount")) {
                List<TransactionBudgetLink> transactionLinks = budget.transactionsLinks();

                // sortAscending is reassigned above, so the anonymous comparator needs a final
                // copy of it.
                final Budget finalBudget = budget;
                final boolean finalSortAscending = sortAscending;
                Collections.sort(transactionLinks, new Comparator<TransactionBudgetLink>() {
                    @Override
                    public int compare(TransactionBudgetLink o1, TransactionBudgetLink o2) {
                        Transaction t1 = o1.getTransaction();
                        Transaction t2 = o2.getTransaction();

                        Double ts1 = finalBudget.expensesOnTransaction(t1);
                        Double ts2 = finalBudget.expensesOnTransaction(t2);
                        if (finalSortAscending) {
                            return ts1.compareTo(ts2);
                        } else {
                            // The descending branch compares the amounts in reverse order.
                            return ts2.compareTo(ts1);
                        }
                    }
                });

                historyArray = new ArrayList<Object>();
                for (TransactionBudgetLink link : transactionLinks) {
                    historyArray.add(link.getTransaction());
                }
            } else {
                // Any other sort field takes the budget's transactions from the manager unsorted;
                // the common sort at the end orders them.
                historyArray = ObdeTraManager.sharedManager().transactionsForBudget(budget);
            }

            // Budget forecasts are appended only when the status mask has the forecasted bit.
            if ((transactionStatusMask & Transaction.TransactionStatusEnum.TransactionStatusForecasted) != 0) {
                List<TransactionDTO> forecastTransactions = budget.forecastedTransactionsDTO();

                historyArray.addAll(forecastTransactions);
            }
            if (transactionSearchString != null && transactionSearchString.length() > 0 && transactionSearchString.charAt(0) == '~') {
                historyArray = TransactionSearchByRangeHelper.searchTransactions(historyArray, transactionSearchString);

                searchWasRange = true;
            }
        } else if (searchType == SearchThreadType.SearchScheduled) {
            // With a date, the manager returns that day's scheduled items and the helper's
            // searchTransactions filters them; otherwise all items go through
            // searchScheduledTransactions.
            List<ScheduledTransactionHandler> scheduledTransactionsArray = null;
            if (transactionSearchDate != null) {
                scheduledTransactionsArray = ObdeTraManager.sharedManager().scheduledTransactionsHandlersArrayForDate(transactionSearchDate);
            } else {
                scheduledTransactionsArray = ObdeTraManager.sharedManager().scheduledTransactionsHandlersArray();
            }

            // Text with an amount operator is not passed to the helper as searchString, so the
            // helper filters by type alone and the amount check is done below. The helper's status
            // mask is TransactionStatusAll, so status is not filtered here.
            setSearchString(transactionSearchString);
            ScheduledTransactionSearchHelper filter = new ScheduledTransactionSearchHelper();
            filter.transactionStatusMask = Transaction.TransactionStatusEnum.TransactionStatusAll;
            filter.transactionTypeMask = transactionTypeMask;

            if (expressionOperation == TransactionSearchExpressionOperation.OP_NONE)
                filter.searchString = transactionSearchString;

            List<ScheduledTransactionHandler> resultArray;
            if (transactionSearchDate != null)
                resultArray = filter.searchTransactions(scheduledTransactionsArray);
            else
                resultArray = filter.searchScheduledTransactions(scheduledTransactionsArray);

            // A '~' search runs on the whole scheduled list and replaces the helper's result.
            if (transactionSearchString != null && transactionSearchString.length() > 0 && transactionSearchString.charAt(0) == '~') {
                resultArray = TransactionSearchByRangeHelper.searchScheduledTransactions(scheduledTransactionsArray, transactionSearchString);
                accordingly = searchWasRange = true;
            }

            // Amount expressions (>, <, =) are applied here when no range search was done
            if (expressionOperation != TransactionSearchExpressionOperation.OP_NONE && !accordingly) {
                List<ScheduledTransactionHandler> filteredArray = new ArrayList<>();
                for (ScheduledTransactionHandler transaction : resultArray) {
                    if (isTransactionAccepted(transaction, transactionSearchString)) {
                        filteredArray.add(transaction);
                    }
                }
                // The list is emptied and refilled in place with the accepted items.
                resultArray.removeAll(resultArray);
                resultArray.addAll(filteredArray);
            }

            List<ScheduledTransactionHandler> sortedArray = ArrayHelper.sortScheduledTransactionArray(resultArray, sortBySelector, sortAscending);
            // Like the transaction branch, the flag reflects the unfiltered scheduled list, not
            // the result.
            searchThreadIsEmptySearch = scheduledTransactionsArray.size() <= 0;

            searchThreadResultScheduledArray.addAll(sortedArray);
        }

        if (searchType != SearchThreadType.SearchScheduled) {
            boolean isEmptySearch = false;
            List<Object> checksArray = new ArrayList<>();
            List<Transaction> resultArray = new ArrayList<>();

            // Without a range search, each Transaction goes through the filters, while forecast
            // TransactionDTOs bypass every filter and are always kept.
            if (!searchWasRange) {
                String searchString = "";

                if (transactionSearchString != null)
                    searchString = transactionSearchString.toUpperCase(Locale.getDefault()).trim();

                // The operator comes from the uppercased, trimmed text, while the filters get the
                // raw text. For ' >20 ' this gives OP_GREATER, and the amount branch trims before
                // dropping the '>', leaving 20.
                int exprOper = computeExpressionOperation(searchString);
                // Computed once, from the uppercased text, before the loop.
                List<Long> categoriesPrecalculatedArray = precalculateCategoriesForSearchFilter(searchString);

                HashMap<String, CustomFormsOption> appSettingsuseFieldsForSearchInForm = ObdeTraManager.sharedManager().getUser().getAppSettings().useFieldsForSearchInForm();

                for (int i = 0; i < historyArray.size(); i++) {
                    Object transaction = historyArray.get(i);

                    if (transaction instanceof Transaction) {
                        Transaction resultTransaction = (Transaction) transaction;

                        if (isTransactionAccepted(resultTransaction, transactionTypeMask, transactionStatusMask, transactionReconcileMask, transactionSearchString, exprOper, categoriesPrecalculatedArray, appSettingsuseFieldsForSearchInForm)) {
                            checksArray.add(transaction);
                        }
                    } else if (transaction instanceof TransactionDTO) {
                        checksArray.add(transaction);
                    }
                }
            } else {
                checksArray.addAll(historyArray);
            }
            // Transactions and DTOs share one sort through the raw-typed list.
            resultArray = ArrayHelper.sortTransactionArray((List) checksArray, sortBySelector, sortAscending);

            // True only when there were no candidates at all; candidates that all fail the filters
            // leave it false.
            isEmptySearch = historyArray == null || historyArray.isEmpty();

            searchThreadIsEmptySearch = isEmptySearch;
            searchThreadResultArray.addAll(resultArray);
        }

        return null;
    }

    /**
     * Runs on the UI thread after doInBackground. The public delegate field is read only here, so
     * it must be set and non-null by the time the task completes.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        if (searchType != SearchThreadType.SearchScheduled) {
            delegate.searchThreadDidFinishSearchWithResult(this, searchThreadResultArray, searchThreadIsEmptySearch);
        } else {
            delegate.searchThreadDidFinishSearchWithResultScheduled(this, searchThreadResultScheduledArray, searchThreadIsEmptySearch);
        }

        searchThreadResultArray.clear();
        searchThreadResultScheduledArray.clear();
    }

    /**
     * Private operator codes produced by computeExpressionOperation and compared only with each
     * other.
     */
    private static class TransactionSearchExpressionOperation {
        public static final int OP_NONE = 1;
        public static final int OP_GREATER = 2;
        public static final int OP_LESS = 3;
        public static final int OP_EQUAL = 4;
        public static final int OP_NEAREST = 5;
    }

    /**
     * Codes for the constructor's type argument; SearchScheduled selects the scheduled list and
     * callback, and any other value selects the transaction ones.
     */
    public static class SearchThreadType {
        public static final int SearchOneAccount = 1;
        public static final int SearchAllAccounts = 2;
        public static final int SearchBudgets = 3;
        public static final int SearchScheduled = 4;
    }
}
