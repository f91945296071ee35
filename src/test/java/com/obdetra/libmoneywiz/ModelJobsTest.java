/*
 * Tests that drive the money model through the shared ObdeTraManager, calling it the way the app's
 * screens do. Each test takes the manager and its user from freshStart, then creates bank accounts
 * with newAccount and records money with the split withdraw or deposit calls. It reads the results
 * back with reread, which empties the database layer's cache first so the assertions see stored
 * rows. The helpers fix every argument a test does not vary, and both the four-argument newAccount
 * and reread are static so ModelRulesTest can reuse them.
 */
package com.obdetra.libmoneywiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The model library's jobs, called through ObdeTraManager the way the screens call it. */
@RunWith(RobolectricTestRunner.class)
public class ModelJobsTest {

    private ObdeTraManager m;
    private User user;

    /**
     * The app's model as the screens reach it. Each test class runs in a JVM of its own: the
     * library keeps its manager, database and rates in statics, so a class's tests share them.
     */
    static ObdeTraManager freshStart() {
        // The manager is one shared instance; complexInit runs on it before any model call, and
        // the user is taken from it right after.
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        manager.complexInit();
        return manager;
    }

    @Before
    public void startApp() throws Exception {
        m = freshStart();
        user = m.getUser();
    }

    /** As CreateAccountWizardPageViewActivity.createAccount calls it for a bank account. */
    static Account newAccount(ObdeTraManager m, User user, String name, String currency, double opening) {
        // Only the name, currency and opening balance vary, so every test account is a bank
        // account of the manager's user.
        return m.createAccountOfClass("BankChequeAccount", user, name, "", opening, 0d, 0d, 0, 0, currency, 3,
                true, false, new ArrayList<Budget>(), true, null, "", new ArrayList<CreditCard>(), 0d, true);
    }

    private Account newAccount(String name, String currency, double opening) {
        return newAccount(m, user, name, currency, opening);
    }

    /** As ExpenseTransactionVC saves an expense in the account's currency. */
    private Transaction expense(Account a, double amount, Category category) {
        // With no category both lists are empty; with one, that category gets the whole amount, so
        // the two lists keep the same length.
        List<Category> cats = category == null ? new ArrayList<Category>() : Collections.singletonList(category);
        List<Double> catAmounts = category == null ? new ArrayList<Double>() : Collections.singletonList(amount);
        // One account and one amount, at rate 1.0 with the same currency on both sides, so the
        // original amount and the account amount are equal.
        List<Transaction> t = m.createSplitedWithdrawTransactionForAccounts(Collections.singletonList(a), null,
                Collections.singletonList(amount), "Shop", "Grocer", a.getCurrencyName(), 1.0, amount, amount,
                a.getCurrencyName(), 0d, new Date(), cats, catAmounts, null, null, "", new ArrayList<String>(), null, null, null);
        // A refused expense comes back as an empty list, as the last test shows, so it turns into
        // null here and assertNotNull catches it.
        return t.isEmpty() ? null : t.get(0);
    }

    /** The accounts list as the screens read it, from the database rather than the cache. */
    static Account reread(ObdeTraManager m, Account a) {
        // Without clearing the cache, getAccounts could answer with objects already in memory and
        // the test would never check what was stored.
        DatabaseLayer.getSharedLayer().resetCache();
        // Matches on id rather than on the object the test holds, since the reread list may hold
        // new Account objects.
        for (Account x : m.getAccounts(a.getUser()))
            if (x.getId().equals(a.getId())) return x;
        // Null means the account was not stored for its user.
        return null;
    }

    @Test
    public void accountIsCreatedAndListedWithItsBalance() {
        Account a = newAccount("Checking", "USD", 250.0);
        Account listed = reread(m, a);
        assertNotNull(listed);
        assertEquals("Checking", listed.getName());
        // No transactions yet, so the balance is exactly the opening amount.
        assertEquals(250.0, listed.getBallance(), 0.001);
    }

    @Test
    public void withdrawAndDepositChangeTheBalance() {
        Account a = newAccount("Wallet", "USD", 100.0);
        assertNotNull(expense(a, 30.0, null));
        List<Transaction> in = m.createSplitedDepositTransactionForAccounts(Collections.singletonList(a), null,
                Collections.singletonList(50.0), "Salary", "Boss", "USD", 1.0, 50.0, 50.0, "USD", 0d, new Date(),
                new ArrayList<Category>(), new ArrayList<Double>(), null, null, "", new ArrayList<String>(), null, null, null);
        assertEquals(1, in.size());
        Account back = reread(m, a);
        // 100 opening, less the 30 expense, plus the 50 deposit, gives 120.
        assertEquals(120.0, back.getBallance(), 0.001);
        // Expects two entries, the expense and the deposit, so the opening balance is not counted
        // as one.
        assertEquals(2, back.transactionsHistoryCount());
    }

    @Test
    public void budgetCountsTheWithdraw() {
        Account a = newAccount("Card", "USD", 1000.0);
        Category food = m.createCategoryForUser(user, "Food test", "mw2_category_icon_179", null, Category.CategoryTypeEnum.CategoryTypeExpenses);
        // The start is yesterday with its time removed, so today falls inside a period that ends
        // one month later.
        Date start = DateHelper.timelessDateFromDate(DateHelper.dateWithStartDate(new Date(), Calendar.DAY_OF_MONTH, -1));
        Date end = DateHelper.dateWithStartDate(start, Calendar.MONTH, 1);
        Budget b = m.createBudgetWithName("Food", "", "", 500.0, "USD", Collections.singletonList(a),
                Collections.singletonList(food), "", start, end, "");
        m.saveData();
        assertNotNull(expense(a, 40.0, food));
        // The 40 expense is on the budget's account and in its category, and falls in the active
        // period.
        assertEquals(40.0, b.activePeriodExpenses(), 0.001);
        // 500 budgeted less 40 spent leaves 460.
        assertEquals(460.0, b.remainingAmount(), 0.001);
    }

    /** The account wizard refuses a blank or taken name through DataValidatorHelper; no account, no transaction. */
    @Test
    public void emptyNameAndMissingAccountAreRefused() {
        // This account makes the name "Savings" taken for the next checks.
        newAccount("Savings", "USD", 0.0);
        // A name of spaces alone counts as blank.
        assertFalse(DataValidatorHelper.validateAccountName("   "));
        // Refused because "Savings" exists, so the check ignores case.
        assertFalse(DataValidatorHelper.validateAccountName("savings"));
        assertTrue(DataValidatorHelper.validateAccountName("Holiday"));
        // An id no account has gives null.
        assertNull(m.getAccountById(987654L));
        // No accounts and no amounts give an empty list, so no transaction is made.
        assertTrue(m.createSplitedWithdrawTransactionForAccounts(new ArrayList<Account>(), null, new ArrayList<Double>(),
                "x", "", "USD", 1.0, 5.0, 5.0, "USD", 0d, new Date(), new ArrayList<Category>(), new ArrayList<Double>(),
                null, null, "", new ArrayList<String>(), null, null, null).isEmpty());
    }
}
