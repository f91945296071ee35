/*
 * Checks that each report filter keeps just the expected transactions and that groupers split them
 * as expected, over four transactions rebuilt before every test. The setup starts the test app,
 * deletes every account of the shared manager's user, then creates two USD cash accounts holding
 * three expenses and one deposit, collected in `all`. Both tests read `all` and turn results into
 * sorted description sets so the order of results never matters. Each filter needs its user and
 * filter objects set before filtering, which the `filter` helper does in one call.
 */
package com.obdetra.androidphone.Reports;

import static com.obdetra.androidphone.Reports.ReportsScreen.category;
import static org.junit.Assert.assertEquals;

import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilter;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByAccounts;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByCategories;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByDatesRange;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByPayees;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByTags;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByTagsPredicate;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouper;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByCategories;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByPayee;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/** The filter and grouping rules the reports rest on, over transactions made as the transaction forms make them. */
@RunWith(RobolectricTestRunner.class)
public class ReportsRulesTest {

    /**
     * Milliseconds in a day, 86,400,000, kept as a long so products such as 11 * DAY are computed
     * without int overflow.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private ObdeTraManager manager;
    private Account wallet;
    private Account bank;
    private List<Transaction> all;

    /**
     * Makes a one-account split withdrawal in USD at rate 1.0 and returns the first created
     * transaction. With a category name, one share equal to the whole amount goes to it; with
     * null, both category lists are empty and the expense is uncategorized, as Snack is. The tag
     * varargs are copied into a mutable list.
     */
    private Transaction expense(Account account, String desc, String payee, double amount, Date date, String categoryName, String... tags) {
        return manager.createSplitedWithdrawTransactionForAccounts(Collections.singletonList(account), null, Collections.singletonList(amount),
                desc, payee, "USD", 1.0, amount, amount, "USD", 0d, date,
                categoryName == null ? new ArrayList<>() : Collections.singletonList(category(categoryName)),
                categoryName == null ? new ArrayList<>() : Collections.singletonList(amount), null, null, "",
                new ArrayList<>(Arrays.asList(tags)), null, null, null).get(0);
    }

    @Before
    public void makeTransactions() {
        TestApp.start();
        manager = ObdeTraManager.sharedManager();
        // Loops over a copy, since deleting accounts may change the user's own account list during
        // the loop.
        for (Account account : new ArrayList<>(manager.getUser().getAccounts())) {
            manager.deleteAccount(account);
        }
        wallet = manager.createCashAccountWithName("Wallet", null, 0.0, "USD", true, null, null, true);
        bank = manager.createCashAccountWithName("Bank", null, 0.0, "USD", true, null, null, true);
        // One shared timestamp; Snack alone is dated ten days back, which the date range test
        // depends on.
        Date now = new Date();
        // Lunch is filed under Automobile on purpose, so the category filter and grouper see two
        // Automobile expenses (Lunch and Tyres).
        expense(wallet, "Lunch", "Cafe", 12.5, now, "Automobile", "food");
        expense(wallet, "Snack", "Cafe", 7.0, new Date(now.getTime() - 10 * DAY), null, "food", "sweet");
        expense(bank, "Tyres", "Garage", 80.0, now, "Automobile");
        // Salary is the only deposit, in Bank under Child Support with no tags, so any income side
        // filter can match only it.
        manager.createSplitedDepositTransactionForAccounts(Collections.singletonList(bank), null, Collections.singletonList(500.0),
                "Salary", "Employer", "USD", 1.0, 500.0, 500.0, "USD", 0d, now,
                Collections.singletonList(category("Child Support")), Collections.singletonList(500.0), null, null, "",
                new ArrayList<>(), null, null, null);
        // Holds Lunch, Snack, Tyres and Salary; no test relies on their order.
        all = new ArrayList<>(wallet.transactionsHistory());
        all.addAll(bank.transactionsHistory());
    }

    /**
     * A TreeSet sorts and collapses duplicates, so toString gives a stable "[a, b]" form; a
     * transaction kept twice would not show here.
     */
    private static TreeSet<String> descs(List<?> transactions) {
        TreeSet<String> names = new TreeSet<>();
        for (Object transaction : transactions) {
            names.add(((Transaction) transaction).getDesc());
        }
        return names;
    }

    /**
     * Renders each group as "name=[descs]" in the order given, e.g. "Automobile=[Lunch, Tyres]".
     */
    private static String groups(List<TransactionsGroup> groups) {
        List<String> names = new ArrayList<>();
        for (TransactionsGroup group : groups) {
            names.add(group.getGroupName() + "=" + descs(group.getTransactionsArray()));
        }
        return names.toString();
    }

    /**
     * Generic so the caller gets back the concrete filter type and can call setIsExpense on it.
     */
    private <T extends TransactionsFilter> T filter(T filter, Object... objects) {
        filter.setUser(manager.getUser());
        filter.setFilterObjectsArray(new ArrayList<>(Arrays.asList(objects)));
        return filter;
    }

    @Test
    public void filtersKeepOnlyTheirTransactions() {
        // Only the Wallet GID is given, so Bank's Tyres and Salary drop out.
        assertEquals("[Lunch, Snack]", descs(filter(TransactionsFilterByAccounts.transactionFilter(), wallet.getGID())
                .filterTransactionsFromArray(all)).toString());

        // categories: expense side by default of the type, "none" adds the uncategorized ones
        TransactionsFilterByCategories byCategory = filter(TransactionsFilterByCategories.transactionFilter(), category("Automobile").getGID());
        byCategory.setIsExpense(true);
        assertEquals("[Lunch, Tyres]", descs(byCategory.filterTransactionsFromArray(all)).toString());
        // Adds "none" to the list the filter returns, changing the filter in place rather than
        // building a new one.
        byCategory.getFilterObjectsArray().add("none");
        assertEquals("[Lunch, Snack, Tyres]", descs(byCategory.filterTransactionsFromArray(all)).toString());
        // Automobile is listed too, yet only Salary is kept because on the income side the
        // Automobile expenses do not count.
        TransactionsFilterByCategories income = filter(TransactionsFilterByCategories.transactionFilter(), category("Child Support").getGID(), category("Automobile").getGID());
        income.setIsExpense(false);
        assertEquals("[Salary]", descs(income.filterTransactionsFromArray(all)).toString());

        // payees: a payee's expenses or its deposits, not both
        String cafe = null;
        // Looks the payee up by name; if several matched, the last one would win, and cafe stays
        // null if none does.
        for (com.obdetra.libmoneywiz.Core.CoreData.Payee payee : manager.getUser().getPayees()) {
            if (payee.getName().equals("Cafe")) {
                cafe = payee.getGID();
            }
        }
        TransactionsFilterByPayees byPayee = filter(TransactionsFilterByPayees.transactionFilter(), cafe);
        byPayee.setIsExpense(true);
        assertEquals("[Lunch, Snack]", descs(byPayee.filterTransactionsFromArray(all)).toString());
        byPayee.setIsExpense(false);
        // Cafe has only expenses, so the income side keeps nothing.
        assertEquals("[]", descs(byPayee.filterTransactionsFromArray(all)).toString());

        // tags: a transaction with several of the chosen tags is kept once
        List<Object> tagGids = new ArrayList<>();
        for (Tag tag : manager.tagsWithNames(new ArrayList<>(Arrays.asList("food", "sweet")))) {
            tagGids.add(tag.getGID());
        }
        TransactionsFilterByTags byTags = filter(TransactionsFilterByTags.transactionFilter(), tagGids.toArray());
        byTags.setIsExpense(true);
        // Size is checked on the raw list, since descs would hide a duplicate of Snack, which
        // carries both food and sweet.
        assertEquals(2, byTags.filterTransactionsFromArray(all).size());
        assertEquals("[Lunch, Snack]", descs(byTags.filterTransactionsFromArray(all)).toString());
        // The no-argument form is asserted to give the same count of two.
        assertEquals(2, byTags.filterTransactions().size());

        // a tags predicate with a group, as other devices write it
        TransactionsFilterByTagsPredicate grouped = filter(TransactionsFilterByTagsPredicate.transactionFilter(), "( food OR sweet ) AND food");
        grouped.setIsExpense(true);
        assertEquals(true, grouped.isValid());
        assertEquals("[Lunch, Snack]", descs(grouped.filterTransactionsFromArray(all)).toString());

        // dates: from is inclusive
        TransactionsFilterByDatesRange byDates = filter(TransactionsFilterByDatesRange.transactionFilter());
        // The range runs from eleven to five days back, so Snack at ten days back is kept and the
        // three transactions dated now fall after it. Reading the clock again here shifts both
        // ends a little later than `now`, which does not move Snack out of the range.
        byDates.setFromDate(new Date(System.currentTimeMillis() - 11 * DAY));
        byDates.setToDate(new Date(System.currentTimeMillis() - 5 * DAY));
        assertEquals("[Snack]", descs(byDates.filterTransactionsFromArray(all)).toString());
    }

    @Test
    public void groupersGroupByTheirObjects() {
        // only the categories the grouper is given make groups, named by category
        TransactionsGrouper byCategory = new TransactionsGrouperByCategories();
        // The field is set directly to Automobile only, so the uncategorized Snack and Salary's
        // Child Support form no group.
        byCategory.groupByObjects = new ArrayList<>(Collections.singletonList(category("Automobile")));
        assertEquals("[Automobile=[Lunch, Tyres]]", groups(byCategory.groupTransactions(all)));

        TransactionsGrouper byPayee = new TransactionsGrouperByPayee();
        // Copied into a mutable list and sorted by group name so the assertion does not depend on
        // the grouper's output order.
        List<TransactionsGroup> payees = new ArrayList<>(byPayee.groupTransactions(all));
        payees.sort((a, b) -> a.getGroupName().compareTo(b.getGroupName()));
        assertEquals("[Cafe=[Lunch, Snack], Employer=[Salary], Garage=[Tyres]]", groups(payees));

        // a filter turns into the grouper of its own kind, grouping what it kept
        TransactionsFilterByCategories filter = filter(TransactionsFilterByCategories.transactionFilter(),
                category("Automobile").getGID(), "none");
        filter.setIsExpense(true);
        // The filter keeps Lunch, Snack and Tyres; its own grouper is expected to turn these into
        // one group of two.
        List<TransactionsGroup> grouped = filter.convertToTransactionsGrouper().groupTransactions(filter.filterTransactionsFromArray(all));
        assertEquals(1, grouped.size());
        assertEquals(2, grouped.get(0).getTransactionsArray().size());
    }
}
