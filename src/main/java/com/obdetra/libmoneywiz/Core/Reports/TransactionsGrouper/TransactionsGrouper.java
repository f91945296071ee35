/*
 * Base for grouping a list of transactions into named TransactionsGroup objects. Subclasses read
 * what to group against from groupByObjects, bucket transactions into a HashMap with
 * addValueToDictionary, and convert the buckets with transactionsGroupsFromDictionary. That method
 * names each group from its key, either by calling a reflected getter on the key or by casting the
 * key to String. Because it iterates a HashMap, group order follows hash order, and subclasses
 * that need an order rebuild or sort the result. The string constants name report value kinds, and
 * the nested class holds integer cell style codes.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Utils.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class TransactionsGrouper {

    public static final String TransactionsGroupValueNameAmount = "AMOUNT";
    public static final String TransactionsGroupValueNameAmountTotal = "AMOUNT_TOTAL";
    public static final String TransactionsGroupValueNameExpenses = "EXPENSES";
    public static final String TransactionsGroupValueNameExpensesTotal = "EXPENSES_TOTAL";
    public static final String TransactionsGroupValueNameIncomes = "INCOMES";
    public static final String TransactionsGroupValueNameIncomesTotal = "INCOMES_TOTAL";
    public static final String TransactionsGroupValueTransfersLossesName = "TRANSFERS_LOOSES";
    public static final String TransactionsGroupValueNameAccountBalance = "ACCOUNT_BALANCE";
    public static final String TransactionsGroupValueNameBudgetBalance = "BUDGET_BALANCE";
    public static final String TransactionsGroupValueNamePercentSymbol = "%";
    public static final String TransactionsGroupValueNameSlashSymbol = "/";
    public static final String TransactionsGroupValueNameCurrencyName= "CURRENCY_NAME";
    public static final String TransactionsGroupValueNameAmountPercents = "AMOUNT_PERCENTS";

    public class TransactionsGroupTableViewCellStyle {
        public final static int TransactionsGroupTableViewCellStyleNone = 0;
        public final static int TransactionsGroupTableViewCellStyleHeader = 1;
        public final static int TransactionsGroupTableViewCellStyleAmountCurrencyPercent = 2;
        public final static int TransactionsGroupTableViewCellStyleExpenseIncome = 3;
        public final static int TransactionsGroupTableViewCellStyleFooter = 4;
    }

    /**
     * Subclasses read this with their own element type (Budget, Category, Date or Tag objects);
     * the account and payee groupers ignore it.
     */
    public List<Object> groupByObjects = new ArrayList<>();

    public abstract List<TransactionsGroup> groupTransactions(List<Transaction> transactions);


    /**
     * Appends v to the list stored under k and creates that list on first use; a value under k
     * that is not a List is replaced by a new list. Example: two transactions with the same key
     * give one entry holding a list of two.
     */
    public void addValueToDictionary(HashMap<Object, Object> d, Object k, Object v) {
        List l = null;
        if (d.get(k) instanceof List) {
            l = (List)d.get(k);
        }
        if (l == null) {
            l = new ArrayList();
            d.put(k, l);
        }
        l.add(v);
        d.put(k, l);
    }

    /**
     * The selector "fullName" calls Category.fullName on each key and "getName" calls
     * Account.getName; any other selector leaves the name empty, and a null selector requires
     * String keys, because each key is then cast to String as the name.
     */
    public List<TransactionsGroup> transactionsGroupsFromDictionary(HashMap<Object, Object> dic, String groupNameSelector) {
        ArrayList<TransactionsGroup> transactionsGroups = new ArrayList();

        for (Object key : dic.keySet()) {
            // Each value must be a list, either from addValueToDictionary or put in directly by a
            // subclass, because the value is cast without a check.
            List array = (List<Transaction>) dic.get(key);
            String groupName = "";
            if (groupNameSelector != null) {
                try {
                    Method m = null;
                    if (groupNameSelector.equals("fullName")) {
                        m = Category.class.getMethod(groupNameSelector);
                    } else if (groupNameSelector.equals("getName")) {
                        m = Account.class.getMethod(groupNameSelector);
                    }
                    if (m != null) {
                        groupName = (String) m.invoke(key);
                    }
                } catch (Exception e) {
                    // A failed reflective call is logged and the group keeps the empty name
                    // instead of stopping the grouping.
                    Log.e("transactionsGroupsFromDictionary", "failed to execute selector", e);
                }

            } else {
                groupName = (String)key;
            }

            TransactionsGroup tg = TransactionsGroup.groupWithName(groupName, array);
            transactionsGroups.add(tg);
        }
        return transactionsGroups;
    }
}
