/*
 * Static list helpers fall into three groups: set operations that compare elements with equals and
 * keep input order, conversions between arrays and lists, and sorters for the library's model
 * types driven by an attribute name. Every sorter copies its input into a new ArrayList, sorts
 * that copy with Collections.sort and returns it, so the caller's list keeps its order. Most
 * sorters match the attribute name against string literals with safeEquals and reverse the order
 * by swapping operands when ascending is false. In most of them, an unrecognised name makes
 * compareObj report every pair as equal. Transaction sorting for reports goes through
 * sortReportTransactions, which hands off to the description, absolute-amount, category-name or
 * date ordering. The absolute-amount ordering converts amounts through convertFromCurrency before
 * comparing them.
 */
package com.obdetra.libmoneywiz.Utils;

import android.graphics.Bitmap;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagSTHandlerLink;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagTransactionLink;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewDataSeries;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Utils.Currencies.Currency;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager.safeEquals;

/**
 * Array helper methods for sorting and filtering
 */
public class ArrayHelper {
    private static final String TAG = "ArrayHelper";

    /**
     * Named comparison results that follow the Comparator sign convention: a negative value puts
     * the left operand first, zero means a tie and a positive value puts the right operand first.
     */
    public static final int NSOrderedAscending = -1;
    public static final int NSOrderedDescending = 1;
    public static final int NSOrderedSame = 0;

    /**
     * Tests only the sign, not equality with the -1 constant, because compareTo results can be any
     * negative number: "a".compareTo("c") returns -2, which matches no constant, yet
     * NSOrderedAscending(-2) is true.
     */
    public static boolean NSOrderedAscending(int val) {
        return val < 0;
    }

    /**
     * Any positive comparison result counts as descending, for example 2 from "c".compareTo("a").
     */
    public static boolean NSOrderedDescending(int val) {
        return val > 0;
    }

    /**
     * Only an exact zero counts as a tie.
     */
    public static boolean NSOrderedSame(int val) {
        return val == 0;
    }

    /**
     * Intersection that keeps the first list's order and duplicates: each element of objectArray1
     * is kept when objectArray2.contains finds an equal one. For example, [a, b, a] and [a] give
     * [a, a]. The cost is one linear contains per element.
     */
    public static List<Object> andArray(List<Object> objectArray1, List<Object> objectArray2) {
        List<Object> ArrayWithObjectsInBothArrays = new ArrayList<Object>();
        for (Object object : objectArray1) {
            if (objectArray2.contains(object))
                ArrayWithObjectsInBothArrays.add(object);
        }
        return ArrayWithObjectsInBothArrays;
    }

    /**
     * Copies the collection into a String array in iteration order. The array is sized from size()
     * before the loop, so the collection must not change while it is copied; an empty collection
     * gives a zero-length array.
     */
    public static String[] arrayFromCollection(Collection<String> collection) {
        String[] array = new String[collection.size()];

        int i = 0;
        for (String str : collection) {
            array[i] = str;
            i++;
        }

        return array;
    }

    /**
     * A null array gives null rather than an empty list; any other array gives a new mutable list
     * with the same order, and a zero-length array gives an empty list.
     */
    public static List<String> arrayListFromArray(String[] array) {
        if (array == null) {
            return null;
        }

        List<String> res = new ArrayList<String>();

        for (int i = 0; i < array.length; i++) {
            res.add(array[i]);
        }

        return res;
    }

    /**
     * Unlike Arrays.asList, returns a growable ArrayList. An explicit null varargs array, as in
     * asList((Double[]) null), gives an empty list, while null elements inside the array are added
     * as they are.
     */
    public static ArrayList<Double> asList(Double... params) {
        ArrayList<Double> res = new ArrayList<Double>();

        if (params != null)
            for (int i = 0; i < params.length; i++) {
                res.add(params[i]);
            }

        return res;
    }

    /**
     * Integer counterpart of the Double overload, with the same treatment of a null array and null
     * elements.
     */
    public static ArrayList<Integer> asList(Integer... params) {
        ArrayList<Integer> res = new ArrayList<Integer>();

        if (params != null)
            for (int i = 0; i < params.length; i++) {
                res.add(params[i]);
            }

        return res;
    }

    /**
     * String counterpart of the Double overload; asList() with no arguments returns an empty list.
     */
    public static ArrayList<String> asList(String... params) {
        ArrayList<String> res = new ArrayList<String>();

        if (params != null)
            for (int i = 0; i < params.length; i++) {
                res.add(params[i]);
            }

        return res;
    }

    /**
     * Drops the sign of the converted amount, so a refund of -50 and a payment of 50 in the same
     * currency compare as equal; sortTransactionsArrayByAbsAmount relies on this.
     */
    private static double convertFromCurrency(String fromCurrencyName, String toCurrencyName, Double fromAmount){
        return Math.abs(convertFromCurrencyReal(fromCurrencyName, toCurrencyName, fromAmount));
    }

    /**
     * Matching currency names return the amount unchanged, without the converter or the minimum
     * below. Otherwise the amount is multiplied by the value that
     * CurrencyConverter.convertCurrency gives for 1.0, after the shared converter has been
     * requested. fromCurrencyName must be non-null because equals is called on it.
     */
    private static double convertFromCurrencyReal(String fromCurrencyName, String toCurrencyName, Double fromAmount) {
        if (fromCurrencyName.equals(toCurrencyName)) {
            return fromAmount;
        }

        CurrencyConverter.sharedCurrencyConverter();
        // The target name comes first and the source name second in this call. With a coefficient
        // of 1.1, an amount of 20 becomes 22.
        Double coef = CurrencyConverter.convertCurrency(toCurrencyName, fromCurrencyName, 1.0);
        double result = fromAmount * coef;

        // A positive result under one hundredth is raised to 0.01, so a converted 0.004 becomes
        // 0.01 and cannot sort below a real cent. Zero and negative results pass through, as does
        // any amount that took the same-currency return above.
        if (result > 0 && result < 0.01) {
            result = 0.01;
        }

        return result;
    }

    /**
     * The order is defined entirely by TransactionCategoryNameComparator, which receives the
     * direction flag; sortReportTransactions calls this for its "mainCategory.displayOrder"
     * option.
     */
    private static List<Transaction> sortTransactionsByCategoryName(List<Transaction> aTransactionArray, final boolean ascending) {
        ArrayList<Transaction> transactions = new ArrayList<>(aTransactionArray);

        Collections.sort(transactions, new TransactionCategoryNameComparator(ascending));

        return transactions;
    }

    /**
     * Elements of second that first does not contain, in second's order, with second's duplicates
     * kept. For example, first [a, b] and second [b, c, c] give [c, c].
     */
    public static List<Object> objectsAddedToArray(List<Object> first, List<Object> second) {
        List<Object> objectArrayAdded = new ArrayList<Object>();
        for (Object object : second) {
            if (!first.contains(object))
                objectArrayAdded.add(object);
        }
        return objectArrayAdded;
    }

    /**
     * Mirror of objectsAddedToArray: elements of first that second does not contain, in first's
     * order. For example, first [a, b, d] and second [b] give [a, d].
     */
    public static List<Object> objectsRemovedFromArray(List<Object> first, List<Object> second) {
        List<Object> objectArrayRemoved = new ArrayList<Object>();
        for (Object object : first) {
            if (!second.contains(object))
                objectArrayRemoved.add(object);
        }

        return objectArrayRemoved;
    }

    /**
     * Union that starts from a copy of arrayA and appends each element of arrayB not yet present.
     * Because contains checks the growing list, repeats inside arrayB are added once, while
     * repeats already in arrayA stay. For example, [a, a] and [b, b, a] give [a, a, b].
     */
    public static List<Object> orArray(List<Object> arrayA, List<Object> arrayB) {
        List<Object> newArray = new ArrayList<>(arrayA);
        for (Object B : arrayB) {
            if (!newArray.contains(B)) {
                newArray.add(B);
            }
        }

        return newArray;
    }

    /**
     * Attributes are tried in groups by value type: String, then Integer, then Long, then Double.
     * A matching group returns at once, so later groups are reached only when no earlier name
     * matched. Names are matched exactly, including the spelling "ballance". A name outside all
     * groups leaves every pair tied.
     */
    public static List<Account> sortAccountArray(List<Account> aAccountArray, final String attrName, final boolean ascending) {

        List<Account> sortArray = new ArrayList<Account>(aAccountArray);
        Collections.sort(sortArray, new NullSafeComparator<Account>() {
            // The compared values must be non-null in every group, since compareTo throws
            // NullPointerException on a null receiver or argument.
            @Override
            public int compareObj(Account lhs, Account rhs) {
                boolean isSorted = false;
                String l = "";
                String r = "";
                if (safeEquals(attrName, "currencyName")) {
                    l = lhs.getCurrencyName();
                    r = rhs.getCurrencyName();
                    isSorted = true;
                } else if (safeEquals(attrName, "accountType")) {
                    l = lhs.getAccountType();
                    r = rhs.getAccountType();
                    isSorted = true;
                } else if (safeEquals(attrName, "info")) {
                    l = lhs.getInfo();
                    r = rhs.getInfo();
                    isSorted = true;
                } else if (safeEquals(attrName, "name")) {
                    l = lhs.getName();
                    r = rhs.getName();
                    isSorted = true;
                }

                // Descending order swaps the operands instead of negating the result, which
                // reverses the order and avoids any sign arithmetic.
                if (isSorted == true) {
                    if (ascending == true) {
                        // String.compareTo is case-sensitive and compares UTF-16 code units, so
                        // "Zeta" sorts before "alpha" because 'Z' (90) is less than 'a' (97).
                        return l.compareTo(r);
                    } else {
                        return r.compareTo(l);
                    }
                }

                // The zero defaults are never compared: a branch below replaces both values
                // whenever it sets isSorted, and with no match the block is skipped.
                Integer li = 0;
                Integer ri = 0;
                if (safeEquals(attrName, "balanceDisplayMode")) {
                    li = lhs.getBalanceDisplayMode();
                    ri = rhs.getBalanceDisplayMode();
                    isSorted = true;
                } else if (safeEquals(attrName, "displayOrder")) {
                    li = lhs.getDisplayOrder();
                    ri = rhs.getDisplayOrder();
                    isSorted = true;
                } else if (safeEquals(attrName, "infoDisplayMode")) {
                    li = lhs.getInfoDisplayMode();
                    ri = rhs.getInfoDisplayMode();
                    isSorted = true;
                } else if (safeEquals(attrName, "startChequeNumber")) {
                    li = lhs.getStartChequeNumber();
                    ri = rhs.getStartChequeNumber();
                    isSorted = true;
                }

                if (isSorted == true) {
                    if (ascending == true) {
                        return li.compareTo(ri);
                    } else {
                        return ri.compareTo(li);
                    }
                }

                // userId is the only attribute compared as a Long.
                Long llongli = 0l;
                Long llongri = 0l;
                if (safeEquals(attrName, "userId")) {
                    llongli = lhs.getUserId();
                    llongri = rhs.getUserId();
                    isSorted = true;
                }

                if (isSorted == true) {
                    if (ascending == true) {
                        return llongli.compareTo(llongri);
                    } else {
                        return llongri.compareTo(llongli);
                    }
                }

                // Double.compareTo gives a total order: -0.0 sorts before 0.0 and NaN after every
                // other value, unlike the primitive < operator.
                Double ld = 0d;
                Double rd = 0d;
                if (safeEquals(attrName, "ballance")) {
                    ld = lhs.getBallance();
                    rd = rhs.getBallance();
                    isSorted = true;
                } else if (safeEquals(attrName, "fee")) {
                    ld = lhs.getFee();
                    rd = rhs.getFee();
                    isSorted = true;
                } else if (safeEquals(attrName, "interest")) {
                    ld = lhs.getInterest();
                    rd = rhs.getInterest();
                    isSorted = true;
                } else if (safeEquals(attrName, "interestPeriod")) {
                    ld = lhs.getInterestPeriod();
                    rd = rhs.getInterestPeriod();
                    isSorted = true;
                } else if (safeEquals(attrName, "lastUsedDepositFee")) {
                    ld = lhs.getLastUsedDepositFee();
                    rd = rhs.getLastUsedDepositFee();
                    isSorted = true;
                } else if (safeEquals(attrName, "lastUsedTransferFee")) {
                    ld = lhs.getLastUsedTransferFee();
                    rd = rhs.getLastUsedTransferFee();
                    isSorted = true;
                } else if (safeEquals(attrName, "lastUsedWithdrawFee")) {
                    ld = lhs.getLastUsedWithdrawFee();
                    rd = rhs.getLastUsedWithdrawFee();
                    isSorted = true;
                } else if (safeEquals(attrName, "creditLimit")) {
                    ld = lhs.getCreditLimit();
                    rd = rhs.getCreditLimit();
                    isSorted = true;
                }

                if (isSorted == true) {
                    if (ascending == true) {
                        return ld.compareTo(rd);
                    } else {
                        return rd.compareTo(ld);
                    }
                }

                // Reached only for an unrecognised attribute name; every pair ties, and the stable
                // sort keeps the copy in input order.
                return 0;
            }
        });
        return sortArray;
    }

    /**
     * Each recognised name compares one getter directly and returns; the id, name and displayOrder
     * values must be non-null. Names are compared case-sensitively.
     */
    public static List<AccountGroup> sortAccountGroupsArray(List<AccountGroup> aAccountGroupsArray, final String attrName, final boolean ascending) {
        List<AccountGroup> sortArray = new ArrayList<AccountGroup>(aAccountGroupsArray);

        Collections.sort(sortArray, new NullSafeComparator<AccountGroup>() {

            @Override
            public int compareObj(AccountGroup lhs, AccountGroup rhs) {
                if (safeEquals(attrName, "id")) {
                    if (ascending) {
                        return lhs.getId().compareTo(rhs.getId());
                    } else {
                        return rhs.getId().compareTo(lhs.getId());
                    }
                } else if (safeEquals(attrName, "name")) {
                    if (ascending) {
                        return lhs.getName().compareTo(rhs.getName());
                    } else {
                        return rhs.getName().compareTo(lhs.getName());
                    }
                } else if (safeEquals(attrName, "displayOrder")) {
                    if (ascending) {
                        return lhs.getDisplayOrder().compareTo(rhs.getDisplayOrder());
                    } else {
                        return rhs.getDisplayOrder().compareTo(lhs.getDisplayOrder());
                    }
                }

                return 0;
            }
        });

        return sortArray;
    }

    /**
     * Sorts a mixed list in which Accounts and AccountGroups share one displayOrder scale, with no
     * attribute name. Objects of any other type count as order 0. For example, an account with
     * order 2, a group with order 1 and a String sort ascending as String (0), group (1), account
     * (2).
     */
    public static ArrayList<Object> sortAccountsAndGroupsByDisplayOrder(ArrayList<Object> objects, final boolean ascending) {
        ArrayList<Object> sortArray = new ArrayList<Object>(objects);
        Collections.sort(sortArray, new NullSafeComparator<Object>() {
            @Override
            public int compareObj(Object lhs, Object rhs) {
                Integer li = 0;
                Integer ri = 0;

                if(lhs instanceof Account){
                    li = ((Account)lhs).getDisplayOrder();
                } else if(lhs instanceof AccountGroup){
                    li = ((AccountGroup)lhs).getDisplayOrder();
                }

                if(rhs instanceof Account){
                    ri = ((Account)rhs).getDisplayOrder();
                } else if(rhs instanceof AccountGroup){
                    ri = ((AccountGroup)rhs).getDisplayOrder();
                }

                if (ascending) {
                    return li.compareTo(ri);
                } else {
                    return ri.compareTo(li);
                }
            }
        });

        return sortArray;
    }

    /**
     * Same typed-group scheme as sortAccountArray, covering String, Integer, Double and Date
     * attributes in that order, with an unmatched name leaving all pairs tied.
     */
    public static List<Budget> sortBudgetArray(List<Budget> aBudgetArray, final String attrName, final boolean ascending) {
        List<Budget> sortArray = new ArrayList<>(aBudgetArray);
        Collections.sort(sortArray, new NullSafeComparator<Budget>() {
            @Override
            public int compareObj(Budget lhs, Budget rhs) {
                boolean isSorted = false;

                String ls = "";
                String rs = "";
                if (safeEquals(attrName, "currencyName")) {
                    ls = lhs.getCurrencyName();
                    rs = rhs.getCurrencyName();
                    isSorted = true;
                } else if (safeEquals(attrName, "name")) {
                    ls = lhs.getName();
                    rs = rhs.getName();
                    isSorted = true;
                }

                if (isSorted == true) {
                    if (ascending == true) {
                        return ls.compareTo(rs);
                    } else {
                        return rs.compareTo(ls);
                    }
                }

                Integer li = 0;
                Integer ri = 0;
                // The Integer attributes displayOrder, duration and durationUnits must be non-null
                // for the chosen name.
                if (safeEquals(attrName, "displayOrder")) {
                    li = lhs.getDisplayOrder();
                    ri = rhs.getDisplayOrder();
                    isSorted = true;
                } else if (safeEquals(attrName, "duration")) {
                    li = lhs.getDuration();
                    ri = rhs.getDuration();
                    isSorted = true;
                } else if (safeEquals(attrName, "durationUnits")) {
                    li = lhs.getDurationUnits();
                    ri = rhs.getDurationUnits();
                    isSorted = true;
                }

                if (isSorted == true) {
                    if (ascending == true) {
                        return li.compareTo(ri);
                    } else {
                        return ri.compareTo(li);
                    }
                }

                Double ld = 0d;
                Double rd = 0d;
                if (safeEquals(attrName, "balance")) {
                    ld = lhs.getBalance();
                    rd = rhs.getBalance();
                    isSorted = true;
                } else if (safeEquals(attrName, "openingBalance")) {
                    ld = lhs.getOpeningBalance();
                    rd = rhs.getOpeningBalance();
                    isSorted = true;
                }

                if (isSorted == true) {
                    if (ascending == true) {
                        return ld.compareTo(rd);
                    } else {
                        return rd.compareTo(ld);
                    }
                }

                // These new Date placeholders are never compared: a matching branch replaces both
                // values, and without a match isSorted stays false and the method returns 0.
                Date ldate = new Date();
                Date rdate = new Date();
                if (safeEquals(attrName, "dateGID")) {
                    ldate = lhs.getDateGID();
                    rdate = rhs.getDateGID();
                    isSorted = true;
                } else if (safeEquals(attrName, "endDate")) {
                    ldate = lhs.getEndDate();
                    rdate = rhs.getEndDate();
                    isSorted = true;
                } else if (safeEquals(attrName, "lastPeriodCheckDate")) {
                    ldate = lhs.getLastPeriodCheckDate();
                    rdate = rhs.getLastPeriodCheckDate();
                    isSorted = true;
                } else if (safeEquals(attrName, "startDate")) {
                    ldate = lhs.getStartDate();
                    rdate = rhs.getStartDate();
                    isSorted = true;
                }

                if (isSorted == true) {
                    if (ascending == true) {
                        return ldate.compareTo(rdate);
                    } else {
                        return rdate.compareTo(ldate);
                    }
                }

                return 0;
            }
        });

        return sortArray;
    }

    /**
     * Names compare as Strings; displayOrder is widened to long so that it shares the Long
     * comparison with id.
     */
    public static List<Category> sortCategoryArray(List<Category> aCategoryArray, final String attrName, final boolean ascending) {
        List<Category> sortArray = new ArrayList<>(aCategoryArray);
        Collections.sort(sortArray, new NullSafeComparator<Category>() {
            @Override
            public int compareObj(Category lhs, Category rhs) {
                boolean isSorted = false;

                String ls = "";
                String rs = "";
                Long li = 0l;
                Long ri = 0l;
                if (safeEquals(attrName, "name")) {
                    ls = lhs.getName();
                    rs = rhs.getName();
                    isSorted = true;
                } else if (safeEquals(attrName, "displayOrder")) {
                    li = lhs.getDisplayOrder().longValue();
                    ri = rhs.getDisplayOrder().longValue();
                    isSorted = true;
                } else if (safeEquals(attrName, "id")) {
                    li = lhs.getId();
                    ri = rhs.getId();
                    isSorted = true;
                }

                // The attribute name is tested again to choose between the string pair and the
                // long pair, since both pairs exist whatever matched.
                if (isSorted == true) {
                    if (safeEquals(attrName, "name")) {
                        if (ascending == true) {
                            return ls.compareTo(rs);
                        } else {
                            return rs.compareTo(ls);
                        }
                    }
                    if (safeEquals(attrName, "displayOrder") || safeEquals(attrName, "id")) {
                        if (ascending == true) {
                            return li.compareTo(ri);
                        } else {
                            return ri.compareTo(li);
                        }
                    }
                }

                return 0;
            }
        });

        return sortArray;
    }

    /**
     * Only the id is compared without a null guard. A missing transactionId or assigmentNumber
     * becomes -1, so it sorts before any non-negative value when ascending: null against 5
     * compares -1 with 5 and puts the missing one first.
     */
    public static List<CategoryAssigment> sortCategoryAssigmentArray(List<CategoryAssigment> aCategoryAssigmentArray, final String attrName, final boolean ascending) {
        List<CategoryAssigment> sortArray = new ArrayList<>(aCategoryAssigmentArray);
        Collections.sort(sortArray, new NullSafeComparator<CategoryAssigment>() {
            @Override
            public int compareObj(CategoryAssigment lhs, CategoryAssigment rhs) {
                boolean isSorted = false;
                Long li = 0l;
                Long ri = 0l;
                if (safeEquals(attrName, "id")) {
                    li = lhs.getId();
                    ri = rhs.getId();
                    isSorted = true;
                } else if (safeEquals(attrName, "transactionId")) {
                    li = lhs.getTransactionId();
                    ri = rhs.getTransactionId();
                    if (li == null) {
                        li = -1l;
                    }
                    if (ri == null) {
                        ri = -1l;
                    }
                    isSorted = true;
                } else if (safeEquals(attrName, "assigmentNumber")) {
                    li = lhs.getAssigmentNumber() != null ? lhs.getAssigmentNumber().longValue() : -1l;
                    ri = rhs.getAssigmentNumber() != null ? rhs.getAssigmentNumber().longValue() : -1l;
                    isSorted = true;
                }

                if (isSorted == true) {
                    if (safeEquals(attrName, "id")) {
                        if (ascending == true) {
                            return li.compareTo(ri);
                        } else {
                            return ri.compareTo(li);
                        }
                    }
                    if (safeEquals(attrName, "transactionId")) {
                        if (ascending == true) {
                            return li.compareTo(ri);
                        } else {
                            return ri.compareTo(li);
                        }
                    }
                    if (safeEquals(attrName, "assigmentNumber")) {
                        if (ascending == true) {
                            return li.compareTo(ri);
                        } else {
                            return ri.compareTo(li);
                        }
                    }
                }

                return 0;
            }
        });

        return sortArray;
    }

    /**
     * A null input list gives an empty result instead of an exception. Names are compared with
     * empty strings in place of null. "seriesYValue.@firstObject" compares the first y value of
     * each series.
     */
    public static List<ChartViewDataSeries> sortChartViewDataSeries(List<ChartViewDataSeries> aChartViewDataSeriesArray, final String attrName, final boolean ascending) {
        List<ChartViewDataSeries> sortArray = new ArrayList<>();
        if (aChartViewDataSeriesArray != null) {
            sortArray.addAll(aChartViewDataSeriesArray);
        }
        Collections.sort(sortArray, new NullSafeComparator<ChartViewDataSeries>() {
            @Override
            public int compareObj(ChartViewDataSeries lhs, ChartViewDataSeries rhs) {
                // A null seriesSortName is compared as an empty string rather than throwing.
                if (safeEquals(attrName, "seriesSortName")) {
                    String l = lhs.seriesSortName != null ? lhs.seriesSortName : "";
                    String r = rhs.seriesSortName != null ? rhs.seriesSortName : "";
                    if (ascending == true) {
                        return l.compareTo(r);
                    } else {
                        return r.compareTo(l);
                    }
                } else if (safeEquals(attrName, "seriesYValue.@firstObject")) {
                    // If either series has no first y value, the pair ties and keeps its input
                    // order.
                    if (lhs.seriesYValue != null && !lhs.seriesYValue.isEmpty() && rhs.seriesYValue != null && !rhs.seriesYValue.isEmpty()) {
                        if (ascending) {
                            // The runtime type of the left first value picks the cast, and the
                            // right first value must have the same type or the cast fails. A type
                            // other than Double, Integer or String falls through to a tie.
                            if (lhs.seriesYValue.get(0) instanceof Double) {
                                return ((Double) lhs.seriesYValue.get(0)).compareTo((Double) rhs.seriesYValue.get(0));
                            } else if (lhs.seriesYValue.get(0) instanceof Integer) {
                                return ((Integer) lhs.seriesYValue.get(0)).compareTo((Integer) rhs.seriesYValue.get(0));
                            } else if (lhs.seriesYValue.get(0) instanceof String) {
                                return ((String) lhs.seriesYValue.get(0)).compareTo((String) rhs.seriesYValue.get(0));
                            }
                        } else {
                            // When descending, the right value's type picks the cast and the
                            // operands are swapped, giving the reverse of the ascending order.
                            if (rhs.seriesYValue.get(0) instanceof Double) {
                                return ((Double) rhs.seriesYValue.get(0)).compareTo((Double) lhs.seriesYValue.get(0));
                            } else if (rhs.seriesYValue.get(0) instanceof Integer) {
                                return ((Integer) rhs.seriesYValue.get(0)).compareTo((Integer) lhs.seriesYValue.get(0));
                            } else if (rhs.seriesYValue.get(0) instanceof String) {
                                return ((String) rhs.seriesYValue.get(0)).compareTo((String) lhs.seriesYValue.get(0));
                            }
                        }
                    }
                }

                return 0;
            }
        });

        return sortArray;
    }

    /**
     * Unlike most sorters, an unrecognised name still sorts, by fullCode(), because that key is
     * loaded before the name checks and only country, desc and sign replace it.
     */
    public static List<Currency> sortCurrencyArray(List<Currency> aCurrencyArray, final String attrName, final boolean ascending) {
        List<Currency> sortArray = new ArrayList<Currency>(aCurrencyArray);
        Collections.sort(sortArray, new NullSafeComparator<Currency>() {
            @Override
            public int compareObj(Currency lhs, Currency rhs) {
                String ls = lhs.fullCode();
                String rs = rhs.fullCode();

                if (safeEquals(attrName, "country")) {
                    ls = lhs.country;
                    rs = rhs.country;
                } else if (safeEquals(attrName, "desc")) {
                    ls = lhs.desc;
                    rs = rhs.desc;
                } else if (safeEquals(attrName, "sign")) {
                    ls = lhs.sign;
                    rs = rhs.sign;
                }

                if (ascending == true) {
                    return ls.compareTo(rs);
                } else {
                    return rs.compareTo(ls);
                }
            }
        });
        return sortArray;
    }

    /**
     * Names are compared case-insensitively, so "budget" and "Budget" tie and keep their input
     * order; creation dates must be non-null.
     */
    public static List<CustomReport> sortCustomReportArray(List<CustomReport> aCustomReportsArray, final String attrName, final boolean ascending) {
        List<CustomReport> sortArray = new ArrayList<>(aCustomReportsArray);
        Collections.sort(sortArray, new NullSafeComparator<CustomReport>() {
            @Override
            public int compareObj(CustomReport lhs, CustomReport rhs) {
                if (safeEquals(attrName, "creationDate")) {
                    if (ascending) {
                        return lhs.getCreationDate().compareTo(rhs.getCreationDate());
                    } else {
                        return rhs.getCreationDate().compareTo(lhs.getCreationDate());
                    }
                } else if (safeEquals(attrName, "name")) {
                    if (ascending) {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    } else {
                        return rhs.getName().compareToIgnoreCase(lhs.getName());
                    }
                }
                return 0;
            }
        });

        return sortArray;
    }

    /**
     * A null input list gives an empty result. Only "ID" is recognised, and any other name leaves
     * the copy in input order.
     */
    public static List<FDITransaction> sortFDITransactionArray(List<FDITransaction> aTransactionArray, final String attrName, final boolean ascending) {
        List<FDITransaction> sortArray = new ArrayList<>();
        if (aTransactionArray != null) {
            sortArray.addAll(aTransactionArray);
        }

        Collections.sort(sortArray, new NullSafeComparator<FDITransaction>() {
            @Override
            public int compareObj(FDITransaction lhs, FDITransaction rhs) {
                if (safeEquals(attrName, "ID")) {
                    if (ascending) {
                        return lhs.getID().compareTo(rhs.getID());
                    } else {
                        return rhs.getID().compareTo(lhs.getID());
                    }
                }
                return 0;
            }
        });

        return sortArray;
    }

    /**
     * A null input list gives an empty result, and only "symbol" is recognised. Symbols are
     * compared case-sensitively, so "AAPL" sorts before "aapl".
     */
    public static List<InvestmentHolding> sortInvestmentHolding(List<InvestmentHolding> aInvestmentHoldingArray, final String attrName, final boolean ascending) {
        List<InvestmentHolding> sortArray = new ArrayList<>();
        if (aInvestmentHoldingArray != null) {
            sortArray.addAll(aInvestmentHoldingArray);
        }

        Collections.sort(sortArray, new NullSafeComparator<InvestmentHolding>() {
            @Override
            public int compareObj(InvestmentHolding lhs, InvestmentHolding rhs) {
                if (safeEquals(attrName, "symbol")) {
                    if (ascending) {
                        return lhs.getSymbol().compareTo(rhs.getSymbol());
                    } else {
                        return rhs.getSymbol().compareTo(lhs.getSymbol());
                    }
                }
                return 0;
            }
        });

        return sortArray;
    }

    /**
     * Payees sort by dateGID or by name; names are compared case-insensitively and must be
     * non-null.
     */
    public static List<Payee> sortPayeeArray(List<Payee> aPayeeArray, final String attrName, final boolean ascending) {
        List<Payee> sortArray = new ArrayList<Payee>(aPayeeArray);
        Collections.sort(sortArray, new NullSafeComparator<Payee>() {
            @Override
            public int compareObj(Payee lhs, Payee rhs) {
                if (safeEquals(attrName, "dateGID")) {
                    if (ascending) {
                        return lhs.getDateGID().compareTo(rhs.getDateGID());
                    } else {
                        return rhs.getDateGID().compareTo(lhs.getDateGID());
                    }
                } else if (safeEquals(attrName, "name")) {
                    if (ascending) {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    } else {
                        return rhs.getName().compareToIgnoreCase(lhs.getName());
                    }
                }
                return 0;
            }
        });

        return sortArray;
    }

    /**
     * Dispatches on option, which must be non-null because equals is called on it. "amount" and
     * "mainCategory.displayOrder" return lists that their helpers build, while "desc" and every
     * other option, including "date", sort the local copy.
     */
    public static List<Transaction> sortReportTransactions(List<Transaction> aReportTransactions, final String option, final boolean ascending) {
        List<Transaction> sortArray = new ArrayList<Transaction>(aReportTransactions);

        if (option.equals("desc")) {
            // Compares the display strings that Transaction.tableViewCellDescriptionString builds
            // for each transaction.
            Collections.sort(sortArray,(o1, o2) -> {
                int result = Transaction.tableViewCellDescriptionString(o1).compareTo(Transaction.tableViewCellDescriptionString(o2));

                if (!ascending) {
                    // Negation reverses the order: "Rent" against "Food" gives 12 ('R' is 82, 'F'
                    // is 70), and descending turns that into -12, so "Rent" comes first.
                    result = -result;
                }

                return result;
            });
        } else if (option.equals("amount")) {
            // Orders by absolute amount after conversion to a common currency, with GID breaking
            // ties.
            return sortTransactionsArrayByAbsAmount(sortArray, ascending);
        } else if(option.equals("mainCategory.displayOrder")){
            return sortTransactionsByCategoryName(sortArray, ascending);
        } else {
            // Any option not matched above falls back to date order through
            // sortTransactionsByDate.
            Collections.sort(sortArray, (o1, o2) -> {
                return sortTransactionsByDate(o1, o2, ascending);
            });
        }

        return sortArray;
    }

    /**
     * The two names for each of firstWaitingExecuteDate, account and payee map to the same
     * comparison. The date, desc and amount getters must be non-null, while a missing account or
     * payee is compared as an empty name.
     */
    public static List<ScheduledTransactionHandler> sortScheduledTransactionArray(List<ScheduledTransactionHandler> aScheduledTransactionsArray, final String attrName, final boolean ascending) {
        List<ScheduledTransactionHandler> sortArray = new ArrayList<>(aScheduledTransactionsArray);
        Collections.sort(sortArray, new NullSafeComparator<ScheduledTransactionHandler>() {
            @Override
            public int compareObj(ScheduledTransactionHandler lhs, ScheduledTransactionHandler rhs) {
                if (safeEquals(attrName, "dateGID")) {
                    if (ascending) {
                        return lhs.getDateGID().compareTo(rhs.getDateGID());
                    } else {
                        return rhs.getDateGID().compareTo(lhs.getDateGID());
                    }
                } else if (safeEquals(attrName, "firstWaitingExecuteDate") || safeEquals(attrName, "date")) {
                    if (ascending) {
                        return lhs.firstWaitingExecuteDate().compareTo(rhs.firstWaitingExecuteDate());
                    } else {
                        return rhs.firstWaitingExecuteDate().compareTo(lhs.firstWaitingExecuteDate());
                    }
                } else if (safeEquals(attrName, "executeDate")) {
                    if (ascending) {
                        return lhs.getExecuteDate().compareTo(rhs.getExecuteDate());
                    } else {
                        return rhs.getExecuteDate().compareTo(lhs.getExecuteDate());
                    }
                } else if (safeEquals(attrName, "creationDate")) {
                    if (ascending) {
                        return lhs.getCreationDate().compareTo(rhs.getCreationDate());
                    } else {
                        return rhs.getCreationDate().compareTo(lhs.getCreationDate());
                    }
                } else if (safeEquals(attrName, "desc")) {
                    if (ascending) {
                        return lhs.getDesc().compareTo(rhs.getDesc());
                    } else {
                        return rhs.getDesc().compareTo(lhs.getDesc());
                    }
                } else if (safeEquals(attrName, "account") || safeEquals(attrName, "account.name")) {
                    Account lAccount = lhs.getAccount();
                    Account rAccount = rhs.getAccount();
                    String l = "";
                    String r = "";
                    // A handler without an account compares as "", which sorts before every
                    // non-empty name when ascending.
                    if (lAccount != null) {
                        l = lAccount.getName();
                    }

                    if (rAccount != null) {
                        r = rAccount.getName();
                    }

                    if (ascending) {
                        return l.compareTo(r);
                    } else {
                        return r.compareTo(l);
                    }
                } else if (safeEquals(attrName, "payee") || safeEquals(attrName, "payee.name")) {
                    Payee lPayee = lhs.getPayee();
                    Payee rPayee = rhs.getPayee();
                    String l = "";
                    String r = "";
                    if (lPayee != null) {
                        l = lPayee.getName();
                    }

                    if (rPayee != null) {
                        r = rPayee.getName();
                    }

                    if (ascending) {
                        return l.compareTo(r);
                    } else {
                        return r.compareTo(l);
                    }
                } else if (safeEquals(attrName, "amount")) {
                    // Signs are ignored, so -30 and 30 tie; amounts are compared without currency
                    // conversion.
                    Double ld = Math.abs(lhs.getAmount().doubleValue());
                    Double rd = Math.abs(rhs.getAmount().doubleValue());

                    if (ascending) {
                        return ld.compareTo(rd);
                    } else {
                        return rd.compareTo(ld);
                    }
                }

                return 0;
            }
        });

        return sortArray;
    }

    /**
     * Compares absolute amounts without currency conversion. For amounts -20 and 15 ascending, l
     * is 20 and r is 15, so 1 is returned and the 15 comes first. Equal amounts fall back to GID
     * in the opposite direction to the amount order.
     */
    public static List<ScheduledTransactionHandler> sortScheduledTransactionHandlerArrayByAbsAmount(List<ScheduledTransactionHandler> aTransactionsArray, final boolean ascending) {
        List<ScheduledTransactionHandler> sortArray = new ArrayList<>(aTransactionsArray);

        Collections.sort(sortArray, new NullSafeComparator<ScheduledTransactionHandler>() {
            @Override
            public int compareObj(ScheduledTransactionHandler lhs, ScheduledTransactionHandler rhs) {
                double l = Math.abs(lhs.getAmount().doubleValue());
                double r = Math.abs(rhs.getAmount().doubleValue());

                if (ascending) {
                    if (l < r)
                        return -1;
                    else
                    if (l > r)
                        return 1;
                    else
                        return rhs.getGID().compareTo(lhs.getGID());
                } else {
                    if (l < r)
                        return 1;
                    else
                    if (l > r)
                        return -1;
                    else
                        return lhs.getGID().compareTo(rhs.getGID());
                }
            }
        });

        return sortArray;
    }

    /**
     * "date" or "string" selects one of four shared comparator instances that fix the field and
     * direction. Any other name returns the copy in input order.
     */
    public static List<StringHistoryItem> sortStringHistoryItemArray(List<StringHistoryItem> aStringHistoryItemsArray, final String attrName, final boolean ascending) {
        List<StringHistoryItem> sortArray = new ArrayList<StringHistoryItem>(aStringHistoryItemsArray);
        if (safeEquals(attrName, "date")) {
            if (ascending) {
                Collections.sort(sortArray, StringHistoryItemDateAscendingComparator.INSTANCE);
            } else {
                Collections.sort(sortArray, StringHistoryItemDateDescendingComparator.INSTANCE);
            }
        } else if (safeEquals(attrName, "string")) {
            if (ascending) {
                Collections.sort(sortArray, StringHistoryItemStringAscendingComparator.INSTANCE);
            } else {
                Collections.sort(sortArray, StringHistoryItemStringDescendingComparator.INSTANCE);
            }
        }

        return sortArray;
    }

    /**
     * The order field is the default key, so an unrecognised name still sorts by order; commandId
     * and objectType replace it only when named. The chosen Integer values must be non-null.
     */
    public static List<SyncCommand> sortSyncCommands(List<SyncCommand> aSyncCommandsArray, final String attrName, final boolean ascending) {
        List<SyncCommand> sortArray = new ArrayList<>(aSyncCommandsArray);
        Collections.sort(sortArray, new NullSafeComparator<SyncCommand>() {
            @Override
            public int compareObj(SyncCommand lhs, SyncCommand rhs) {
                Integer li = lhs.getOrder();
                Integer ri = rhs.getOrder();

                if (safeEquals(attrName, "order")) {
                    li = lhs.getOrder();
                    ri = rhs.getOrder();
                } else if (safeEquals(attrName, "commandId")) {
                    li = lhs.getCommandId();
                    ri = rhs.getCommandId();
                } else if (safeEquals(attrName, "objectType")) {
                    li = lhs.getObjectType();
                    ri = rhs.getObjectType();
                }

                if (ascending) {
                    return li.compareTo(ri);
                } else {
                    return ri.compareTo(li);
                }
            }
        });
        return sortArray;
    }


    /**
     * Tags sort by id, dateGID or name, and only names ignore case.
     */
    public static List<Tag> sortTagArray(List<Tag> aTagArray, final String attrName, final boolean ascending) {
        List<Tag> sortArray = new ArrayList<>(aTagArray);
        Collections.sort(sortArray, new NullSafeComparator<Tag>() {
            @Override
            public int compareObj(Tag lhs, Tag rhs) {

                if (safeEquals(attrName, "id")) {
                    if (ascending) {
                        return lhs.getId().compareTo(rhs.getId());
                    } else {
                        return rhs.getId().compareTo(lhs.getId());
                    }
                } else if (safeEquals(attrName, "dateGID")) {
                    if (ascending) {
                        return lhs.getDateGID().compareTo(rhs.getDateGID());
                    } else {
                        return rhs.getDateGID().compareTo(lhs.getDateGID());
                    }
                } else if (safeEquals(attrName, "name")) {
                    if (ascending) {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    } else {
                        return rhs.getName().compareToIgnoreCase(lhs.getName());
                    }
                }

                return 0;
            }
        });

        return sortArray;
    }


    /**
     * Only "id" is recognised; any other name leaves the links in input order.
     */
    public static List<TagSTHandlerLink> sortTagSTHandlerLinkArray(List<TagSTHandlerLink> aTagSTHandlerLinkArray, final String attrName,
                                                                   final boolean ascending) {
        List<TagSTHandlerLink> sortArray = new ArrayList<>(aTagSTHandlerLinkArray);

        Collections.sort(sortArray, new NullSafeComparator<TagSTHandlerLink>() {
            @Override
            public int compareObj(TagSTHandlerLink lhs, TagSTHandlerLink rhs) {

                if (safeEquals(attrName, "id")) {
                    if (ascending) {
                        return lhs.getId().compareTo(rhs.getId());
                    } else {
                        return rhs.getId().compareTo(lhs.getId());
                    }
                }

                return 0;
            }
        });

        return sortArray;
    }


    /**
     * Like sortTagSTHandlerLinkArray, only "id" is recognised.
     */
    public static List<TagTransactionLink> sortTagTransactionLinkArray(List<TagTransactionLink> aTagTransactionLinkArray, final String attrName,
                                                                       final boolean ascending) {
        List<TagTransactionLink> sortArray = new ArrayList<>(aTagTransactionLinkArray);

        Collections.sort(sortArray, new NullSafeComparator<TagTransactionLink>() {
            @Override
            public int compareObj(TagTransactionLink lhs, TagTransactionLink rhs) {

                if (safeEquals(attrName, "id")) {
                    if (ascending) {
                        return lhs.getId().compareTo(rhs.getId());
                    } else {
                        return rhs.getId().compareTo(lhs.getId());
                    }
                }

                return 0;
            }
        });

        return sortArray;
    }


    /**
     * Accepts any Collection and copies it into a list before sorting.
     */
    public static List<Transaction> sortTransactionArray(Collection<Transaction> aTransactionArray, final String attrName, final boolean ascending) {
        List<Transaction> sortArray = new ArrayList<>(aTransactionArray);

        boolean containsNullInList = false;

        // Only a null in the final position is lifted out before sorting and appended again
        // afterwards, so [t2, t1, null] sorted by date becomes [t1, t2, null]. Nulls elsewhere
        // reach the comparator.
        if (sortArray.size() > 0 && sortArray.get(sortArray.size() - 1) == null) {
            containsNullInList = true;
            sortArray.remove(sortArray.size() - 1);
        }

        Collections.sort(sortArray, new NullSafeComparator<Transaction>() {
            @Override
            public int compareObj(Transaction lhs, Transaction rhs) {
                if (safeEquals(attrName, "dateGID")) {
                    if (ascending) {
                        return lhs.getDateGID().compareTo(rhs.getDateGID());
                    } else {
                        return rhs.getDateGID().compareTo(lhs.getDateGID());
                    }
                } else if (safeEquals(attrName, "date")) {
                    // Descending swaps l and r rather than negating the result, so every tiebreak
                    // below, including undated and refund placement, reverses as well.
                    // sortTransactionsByDate applies the same rules.
                    Transaction l = lhs;
                    Transaction r = rhs;
                    if (ascending) {
                        l = lhs;
                        r = rhs;
                    } else {
                        l = rhs;
                        r = lhs;
                    }

                    Date ldate = l.getDate();
                    Date rdate = r.getDate();

                    // With both dates missing, a refund goes after a non-refund, and otherwise GID
                    // decides.
                    if (ldate == null && rdate == null) {

                        if (l.getTransactionType().equals("TransactionTypeRefund")
                                && !r.getTransactionType().equals("TransactionTypeRefund")) {
                            return 1;
                        } else if (!l.getTransactionType().equals("TransactionTypeRefund")
                                && r.getTransactionType().equals("TransactionTypeRefund")) {
                            return -1;
                        }

                        return l.getGID().compareTo(r.getGID());
                    }

                    // A single undated transaction goes first when ascending; because of the swap
                    // above it goes last when descending.
                    if (ldate == null) {
                        return -1;

                    }
                    if (rdate == null) {
                        return 1;
                    }

                    int compareResult = ldate.compareTo(rdate);
                    // Equal dates are ordered by id first: on the same day, ids 3 and 7 ascending
                    // put id 3 first. Only equal ids reach the refund rule and then GID.
                    if (compareResult == 0) {
                        compareResult = (l.getId().compareTo(r.getId()));
                        if (compareResult != 0) {
                            return compareResult;
                        }

                        if (l.getTransactionType().equals("TransactionTypeRefund")
                                && !r.getTransactionType().equals("TransactionTypeRefund")) {
                            return 1;
                        } else if (!l.getTransactionType().equals("TransactionTypeRefund")
                                && r.getTransactionType().equals("TransactionTypeRefund")) {
                            return -1;
                        }

                        return (l.getGID().compareTo(r.getGID()));
                    } else {
                        return compareResult;
                    }
                } else if (safeEquals(attrName, "desc")) {
                    if (ascending) {
                        return lhs.getDesc().compareTo(rhs.getDesc());
                    } else {
                        return rhs.getDesc().compareTo(lhs.getDesc());
                    }
                } else if (safeEquals(attrName, "transactionType")) {
                    if (ascending) {
                        return lhs.getTransactionType().compareTo(rhs.getTransactionType());
                    } else {
                        return rhs.getTransactionType().compareTo(lhs.getTransactionType());
                    }
                } else if (safeEquals(attrName, "payee.name")) {
                    Payee lPayee = lhs.getPayee();
                    Payee rPayee = rhs.getPayee();
                    String l = "";
                    String r = "";
                    if (lPayee != null) {
                        l = lPayee.getName();
                    }

                    if (rPayee != null) {
                        r = rPayee.getName();
                    }

                    if (ascending) {
                        return l.compareTo(r);
                    } else {
                        return r.compareTo(l);
                    }
                } else if (safeEquals(attrName, "checkbookNumber")) {
                    if (ascending) {
                        return lhs.getCheckbookChartNumber().compareTo(rhs.getCheckbookChartNumber());
                    } else {
                        return rhs.getCheckbookChartNumber().compareTo(lhs.getCheckbookChartNumber());
                    }
                } else if (safeEquals(attrName, "checkbookCharNumber")) {
                    if (ascending) {
                        return lhs.getCheckbookChartNumber().compareTo(rhs.getCheckbookChartNumber());
                    } else {
                        return rhs.getCheckbookChartNumber().compareTo(lhs.getCheckbookChartNumber());
                    }
                } else if (safeEquals(attrName, "flags")) {
                    if (ascending) {
                        return lhs.getFlags().compareTo(rhs.getFlags());
                    } else {
                        return rhs.getFlags().compareTo(lhs.getFlags());
                    }
                } else if (safeEquals(attrName, "status")) {
                    if (ascending) {
                        return lhs.getStatus().compareTo(rhs.getStatus());
                    } else {
                        return rhs.getStatus().compareTo(lhs.getStatus());
                    }
                } else if (safeEquals(attrName, "amount")) {
                    // Converts each absolute amount with "USD" as the first argument and the
                    // account's currency as the second, the same target-then-source order
                    // convertFromCurrencyReal uses. Each transaction needs an account. Unlike
                    // sortTransactionsArrayByAbsAmount, this ignores the original currency and
                    // applies no 0.01 minimum.
                    Double ld = CurrencyConverter.convertCurrency("USD", lhs.getAccount().getCurrencyName(), Math.abs(lhs.getAmount().doubleValue()));
                    Double rd = CurrencyConverter.convertCurrency("USD", rhs.getAccount().getCurrencyName(), Math.abs(rhs.getAmount().doubleValue()));

                    if (ascending) {
                        return ld.compareTo(rd);
                    } else {
                        return rd.compareTo(ld);
                    }
                } else if (safeEquals(attrName, "currencyExchangeRate")) {
                    if (ascending) {
                        return lhs.getCurrencyExchangeRate().compareTo(rhs.getCurrencyExchangeRate());
                    } else {
                        return rhs.getCurrencyExchangeRate().compareTo(lhs.getCurrencyExchangeRate());
                    }
                } else if (safeEquals(attrName, "objectCreationDate")) {
                    // The creation dates are boxed to Long so that compareTo can order them.
                    if (ascending) {
                        return Long.valueOf(lhs.getObjectCreationDate()).compareTo(Long.valueOf(rhs.getObjectCreationDate()));
                    } else {
                        return Long.valueOf(rhs.getObjectCreationDate()).compareTo(Long.valueOf(lhs.getObjectCreationDate()));
                    }
                } else if (safeEquals(attrName, "fee")) {
                    if (ascending) {
                        return lhs.getFee().compareTo(rhs.getFee());
                    } else {
                        return rhs.getFee().compareTo(lhs.getFee());
                    }
                } else if (safeEquals(attrName, "exchangeRate")) {
                    if (ascending) {
                        return lhs.getCurrencyExchangeRate().compareTo(rhs.getCurrencyExchangeRate());
                    } else {
                        return rhs.getCurrencyExchangeRate().compareTo(lhs.getCurrencyExchangeRate());
                    }
                } else if (safeEquals(attrName, "reconcileAmount")) {
                    if (ascending) {
                        return lhs.getReconcileAmount().compareTo(rhs.getReconcileAmount());
                    } else {
                        return rhs.getReconcileAmount().compareTo(lhs.getReconcileAmount());
                    }
                }

                return 0;
            }
        });

        // Restores the trailing null removed before sorting, so it stays last whatever the order.
        if (containsNullInList) {
            sortArray.add(null);
        }

        if (safeEquals(attrName, "amount")) {
            return sortArray;
        } else {
            return sortArray;
        }
    }


    /**
     * Budget links sort by categoriesExpenses or exchangeRate; any other name leaves the input
     * order.
     */
    public static List<TransactionBudgetLink> sortTransactionBudgetLinkArray(List<TransactionBudgetLink> aTransactionBudgetLinkArray, final String attrName,
                                                                             final boolean ascending) {
        List<TransactionBudgetLink> sortArray = new ArrayList<>(aTransactionBudgetLinkArray);
        Collections.sort(sortArray, new NullSafeComparator<TransactionBudgetLink>() {
            @Override
            public int compareObj(TransactionBudgetLink lhs, TransactionBudgetLink rhs) {
                if (safeEquals(attrName, "categoriesExpenses")) {
                    if (ascending) {
                        return lhs.getCategoriesExpenses().compareTo(rhs.getCategoriesExpenses());
                    } else {
                        return rhs.getCategoriesExpenses().compareTo(lhs.getCategoriesExpenses());
                    }
                } else if (safeEquals(attrName, "exchangeRate")) {
                    if (ascending) {
                        return lhs.getExchangeRate().compareTo(rhs.getExchangeRate());
                    } else {
                        return rhs.getExchangeRate().compareTo(lhs.getExchangeRate());
                    }
                }

                return 0;
            }
        });

        return sortArray;
    }

    /**
     * Each amount is read in its original currency when one is set and in the account currency
     * otherwise, then convertFromCurrency turns it into a non-negative USD value. A converted
     * value above zero but under 0.01 is raised to 0.01: 0.002 at a coefficient of 1.1 gives
     * 0.0022, which becomes 0.01 and ties with a real 0.01.
     */
    public static List<Transaction> sortTransactionsArrayByAbsAmount(List<Transaction> aTransactionsArray, final boolean ascending) {
        List<Transaction> sortArray = new ArrayList<Transaction>(aTransactionsArray);

        Collections.sort(sortArray, new NullSafeComparator<Transaction>() {
            @Override
            public int compareObj(Transaction lhs, Transaction rhs) {
                String lCurrencyName = lhs.getOriginalCurrency() != null ? lhs.getOriginalCurrency() : lhs.getAccount().getCurrencyName();
                String rCurrencyName = rhs.getOriginalCurrency() != null ? rhs.getOriginalCurrency() : rhs.getAccount().getCurrencyName();

                double l = convertFromCurrency(lCurrencyName, "USD", lhs.getAmount());
                double r = convertFromCurrency(rCurrencyName, "USD", rhs.getAmount());

                // Ties on the converted value fall back to GID in the same direction as the
                // amount, which gives equal amounts a fixed order.
                if (ascending) {
                    if (l < r)
                        return -1;
                    else
                    if (l > r)
                        return 1;
                    else
                        return lhs.getGID().compareTo(rhs.getGID());
                } else {
                    if (l < r)
                        return 1;
                    else
                    if (l > r)
                        return -1;
                    else
                        return rhs.getGID().compareTo(lhs.getGID());
                }
            }
        });

        return sortArray;
    }

    /**
     * A public comparison that sortReportTransactions uses for its date order. The result is
     * negative when lhs belongs first in the requested direction, which the operand swap below
     * provides.
     */
    public static int sortTransactionsByDate(Transaction lhs, Transaction rhs, boolean ascending) {
        Transaction l = lhs;
        Transaction r = rhs;
        if (ascending) {
            l = lhs;
            r = rhs;
        } else {
            l = rhs;
            r = lhs;
        }

        Date ldate = l.getDate();
        Date rdate = r.getDate();

        // Two undated transactions: a refund sorts after a non-refund, and otherwise GID decides.
        if (ldate == null && rdate == null) {

            if (l.getTransactionType().equals("TransactionTypeRefund")
                    && !r.getTransactionType().equals("TransactionTypeRefund")) {
                return 1;
            } else if (!l.getTransactionType().equals("TransactionTypeRefund")
                    && r.getTransactionType().equals("TransactionTypeRefund")) {
                return -1;
            }

            return l.getGID().compareTo(r.getGID());
        }

        // An undated transaction goes before a dated one in the swapped order. It therefore leads
        // when ascending and trails when descending.
        if (ldate == null) {
            return -1;
        }
        if (rdate == null) {
            return 1;
        }

        int compareResult = ldate.compareTo(rdate);
        // On equal dates the id decides first, so same-day transactions with ids 4 and 9 ascending
        // give 4 then 9. Refund placement and GID are used only when the ids are equal.
        if (compareResult == 0) {
            compareResult = (l.getId().compareTo(r.getId()));
            if (compareResult != 0) {
                return compareResult;
            }

            if (l.getTransactionType().equals("TransactionTypeRefund")
                    && !r.getTransactionType().equals("TransactionTypeRefund")) {
                return 1;
            } else if (!l.getTransactionType().equals("TransactionTypeRefund")
                    && r.getTransactionType().equals("TransactionTypeRefund")) {
                return -1;
            }

            return (l.getGID().compareTo(r.getGID()));
        } else {
            return compareResult;
        }
    }

    /**
     * Balance attributes compare directly. "date" follows the date rules of
     * sortTransactionsByDate, but reads the type through getType and breaks same-date ties by
     * object creation date instead of id.
     */
    public static List<TransactionDTO> sortTransactionsDTOArray(List<TransactionDTO> aTransactionsDTOArray, final String attrName, final boolean ascending) {
        List<TransactionDTO> sortArray = new ArrayList<TransactionDTO>(aTransactionsDTOArray);
        Collections.sort(sortArray, new NullSafeComparator<TransactionDTO>() {
            @Override
            public int compareObj(TransactionDTO lhs, TransactionDTO rhs) {

                if (safeEquals(attrName, "accountBalanceAfter")) {
                    if (ascending) {
                        return lhs.getAccountBalanceAfter().compareTo(rhs.getAccountBalanceAfter());
                    } else {
                        return rhs.getAccountBalanceAfter().compareTo(lhs.getAccountBalanceAfter());
                    }
                } else if (safeEquals(attrName, "accountBalanceBefore")) {
                    if (ascending) {
                        return lhs.getAccountBalanceBefore().compareTo(rhs.getAccountBalanceBefore());
                    } else {
                        return rhs.getAccountBalanceBefore().compareTo(lhs.getAccountBalanceBefore());
                    }
                } else if (safeEquals(attrName, "date")) {
                    TransactionDTO l = lhs;
                    TransactionDTO r = rhs;
                    if (ascending) {
                        l = lhs;
                        r = rhs;
                    } else {
                        l = rhs;
                        r = lhs;
                    }

                    Date ldate = l.getDate();
                    Date rdate = r.getDate();

                    // Undated DTOs place refunds after non-refunds and otherwise fall back to GID.
                    if (ldate == null && rdate == null) {

                        if (l.getType().equals("TransactionTypeRefund")
                                && !r.getType().equals("TransactionTypeRefund")) {
                            return 1;
                        } else if (!l.getType().equals("TransactionTypeRefund")
                                && r.getType().equals("TransactionTypeRefund")) {
                            return -1;
                        }

                        return l.getGID().compareTo(r.getGID());
                    }

                    if (ldate == null) {
                        return -1;

                    }
                    if (rdate == null) {
                        return 1;
                    }

                    int compareResult = ldate.compareTo(rdate);
                    if (compareResult == 0) {
                        // On the same date, the earlier-created object comes first when ascending;
                        // equal creation dates go on to the refund rule and then GID.
                        compareResult = (Long.valueOf(l.getObjectCreationDate()).compareTo(Long.valueOf(r.getObjectCreationDate())));
                        if (compareResult != 0) {
                            return compareResult;
                        }

                        if (l.getType().equals("TransactionTypeRefund")
                                && !r.getType().equals("TransactionTypeRefund")) {
                            return 1;
                        } else if (!l.getType().equals("TransactionTypeRefund")
                                && r.getType().equals("TransactionTypeRefund")) {
                            return -1;
                        }

                        return (l.getGID().compareTo(r.getGID()));
                    } else {
                        return compareResult;
                    }
                }

                return 0;
            }
        });

        return sortArray;
    }

    /**
     * A null input list gives an empty result. Group names are compared case-sensitively.
     */
    public static List<TransactionsGroup> sortTransactionsGroup(List<TransactionsGroup> aTransactionsGroupArray, final String attrName, final boolean ascending) {
        List<TransactionsGroup> sortArray = new ArrayList<TransactionsGroup>();
        if (aTransactionsGroupArray != null) {
            sortArray.addAll(aTransactionsGroupArray);
        }

        Collections.sort(sortArray, new NullSafeComparator<TransactionsGroup>() {
            @Override
            public int compareObj(TransactionsGroup lhs, TransactionsGroup rhs) {
                if (safeEquals(attrName, "groupName")) {
                    if (ascending) {
                        return lhs.getGroupName().compareTo(rhs.getGroupName());
                    } else {
                        return rhs.getGroupName().compareTo(lhs.getGroupName());
                    }
                } else if (safeEquals(attrName, "groupAmount")) {
                    if (ascending) {
                        // Amounts are reduced to double and boxed, so Double.compareTo's total
                        // order applies whatever numeric type getGroupAmount returns.
                        return Double.valueOf(lhs.getGroupAmount().doubleValue()).compareTo(Double.valueOf(rhs.getGroupAmount().doubleValue()));
                    } else {
                        return Double.valueOf(rhs.getGroupAmount().doubleValue()).compareTo(Double.valueOf(lhs.getGroupAmount().doubleValue()));
                    }
                }

                return 0;
            }
        });

        return sortArray;
    }

    /**
     * The first argument is what gets removed and the second is the base: the result is a copy of
     * originalArray without any element equal to one in subtractedArray. removeAll drops every
     * occurrence, so subtracting [a] from [a, b, a] gives [b]. A null subtractedArray gives a
     * plain copy.
     */
    public static List<Object> subtractArray(List<Object> subtractedArray, List<Object> originalArray) {
        List<Object> objectArrayTemp = new ArrayList<Object>(originalArray);
        if (subtractedArray != null) {
            objectArrayTemp.removeAll(subtractedArray);
        }

        return objectArrayTemp;
    }

    /**
     * Wildcard version of subtractArray with the same argument order, duplicate removal and null
     * handling.
     */
    public static List<?> subtractArrayFromArray(List<?> subtractedArray, List<?> originalArray) {
        List<?> objectArrayTemp = new ArrayList<>(originalArray);
        if (subtractedArray != null) {
            objectArrayTemp.removeAll(subtractedArray);
        }

        return objectArrayTemp;
    }

    /**
     * Removes from a copy of originalArray each element that removeAll reports as contained in
     * subtractedArray; a null subtractedArray gives a plain copy.
     */
    public static List<Image> subtractImage1Array(List<Bitmap> subtractedArray, List<Image> originalArray) {
        List<Image> imagesArrayTemp = new ArrayList<Image>(originalArray);
        if (subtractedArray != null) {
            imagesArrayTemp.removeAll(subtractedArray);
        }

        return imagesArrayTemp;
    }

    /**
     * Builds a copy of originalArray and removes from it every bitmap whose content matches the
     * image data of an entry in subtractedArray; a null subtractedArray gives a plain copy.
     */
    public static List<Bitmap> subtractImage2Array(List<Image> subtractedArray, List<Bitmap> originalArray) {
        List<Bitmap> imagesArrayTemp = new ArrayList<Bitmap>(originalArray);
        if (subtractedArray != null) {
            // A Bitmap never equals an Image, so each image's data is compared by its pixels.
            for (Image image : subtractedArray) {
                // Null images and images without data are skipped, because the loop condition
                // stops at once when imageData is null.
                Bitmap imageData = image != null ? image.imageData() : null;
                // Walking from the end means remove(i) shifts only positions already checked, so
                // each matching bitmap is removed, including repeated copies.
                for (int i = imagesArrayTemp.size() - 1; imageData != null && i >= 0; i--) {
                    if (imageData.sameAs(imagesArrayTemp.get(i))) {
                        imagesArrayTemp.remove(i);
                    }
                }
            }
        }

        return imagesArrayTemp;
    }

    /**
     * Symmetric difference that lists the elements of objectArray1 missing from objectArray2
     * first, then those of objectArray2 missing from objectArray1. Both parts come from
     * subtractArray, so [a, b] and [b, c] give [a, c].
     */
    public static List<Object> xorArray(List<Object> objectArray1, List<Object> objectArray2) {
        List<Object> n1 = subtractArray(objectArray2, objectArray1);
        List<Object> n2 = subtractArray(objectArray1, objectArray2);
        // The result is presized to hold both parts exactly.
        List<Object> resultArray = new ArrayList<Object>(n1.size() + n2.size());
        resultArray.addAll(n1);
        resultArray.addAll(n2);
        return resultArray;
    }
}
