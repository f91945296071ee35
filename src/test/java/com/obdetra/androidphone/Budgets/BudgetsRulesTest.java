/*
 * Checks how a budget picks its active period and what it carries over from earlier periods. Each
 * test starts the app through BudgetsJobsTest, creates a cash account and an expense category, and
 * builds budgets whose start lies two months and three days back with time of day removed. Dates
 * are derived with plus, and expenses are booked through the shared helpers before the period
 * bounds and amounts are read back.
 */
package com.obdetra.androidphone.Budgets;

import static com.obdetra.androidphone.Budgets.BudgetsJobsTest.budgetNamed;
import static com.obdetra.androidphone.Budgets.BudgetsJobsTest.expense;
import static com.obdetra.androidphone.Budgets.BudgetsJobsTest.expenseCategory;
import static com.obdetra.androidphone.Budgets.BudgetsJobsTest.mgr;
import static com.obdetra.androidphone.Budgets.BudgetsJobsTest.monthlyBudget;
import static com.obdetra.androidphone.Budgets.BudgetsJobsTest.monthsAgo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/** The rules budgets rest on: which period is active, and what carries over from past periods. */
@RunWith(RobolectricTestRunner.class)
public class BudgetsRulesTest {

    /**
     * Calendar arithmetic in the default time zone; adding months clamps the day, so Jan 31 plus
     * one month gives the last day of February.
     */
    static Date plus(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    @Test
    public void periodsFollowStartDurationAndEndDate() throws Exception {
        BudgetsJobsTest.start();
        Account wallet = mgr().createCashAccountWithName("Wallet", null, 1000.0, "USD", true, null, null, true);
        Category groceries = expenseCategory("Groceries");
        // Dropping the time of day makes the period bounds compared below exact dates at midnight.
        Date start = DateHelper.timelessDateFromDate(monthsAgo(2, 3));
        Budget monthly = monthlyBudget("Monthly", 100.0, wallet, groceries, null, start, false);

        // Repeating monthly from a start two months and three days back: the third period is active.
        assertEquals(plus(start, Calendar.MONTH, 2), monthly.activeStartDate());
        assertEquals(plus(start, Calendar.MONTH, 3), monthly.activeEndDate());
        // Periods are numbered from 0: three monthly steps from a start two months and three days
        // back place today in period 2.
        assertEquals(2, monthly.currentPeriodNumber());
        // Ten days after the start still falls in the first period, number 0.
        assertEquals(0, monthly.periodNumberForDate(plus(start, Calendar.DATE, 10)));
        assertTrue(monthly.isDateInBudgetPastRange(plus(start, Calendar.MONTH, 1)));
        // The active period's end is exclusive, so start + 3 months lies outside the range.
        assertFalse(monthly.isDateInBudgetRange(plus(start, Calendar.MONTH, 3)));

        // A budget that does not repeat runs from its start to its end date (the end date excluded).
        Date end = DateHelper.timelessDateFromDate(plus(new Date(), Calendar.DATE, 10));
        Budget once = mgr().createBudgetWithName("Once", "", "Desc", 50.0, "USD",
                new ArrayList<>(Collections.singletonList(wallet)), new ArrayList<>(Collections.singletonList(groceries)),
                null, start, end, null);
        // Saved before the bounds are read, so the non-repeating budget is stored like the monthly
        // one.
        mgr().saveData();
        assertEquals(start, once.activeStartDate());
        assertEquals(end, once.activeEndDate());
        assertTrue(once.isDateInBudgetActiveRange(new Date()));
        assertFalse(once.isDateInBudgetRange(end));
        // The expense falls one month back, after the start two months and three days back, so 50
        // − 20 leaves 30.
        expense(wallet, 20.0, groceries, monthsAgo(1, 0), null);
        assertEquals(30.0, budgetNamed("Once").remainingAmount(), 0.001);
    }

    @Test
    public void unusedMoneyCarriesOverOnlyWhenTheBudgetSaysSo() throws Exception {
        BudgetsJobsTest.start();
        Account wallet = mgr().createCashAccountWithName("Wallet", null, 1000.0, "USD", true, null, null, true);
        Category groceries = expenseCategory("Groceries");
        Date start = DateHelper.timelessDateFromDate(monthsAgo(2, 3));
        monthlyBudget("Carried", 100.0, wallet, groceries, null, start, true);
        monthlyBudget("Plain", 100.0, wallet, groceries, null, start, false);
        // Both budgets watch the same wallet and category, so each expense counts in both; 30
        // falls in period 0 and 50 on the first day of period 1.
        expense(wallet, 30.0, groceries, plus(start, Calendar.DATE, 1), null);
        expense(wallet, 50.0, groceries, plus(start, Calendar.MONTH, 1), null);
        // Today's 10 falls in the active period, period 2.
        expense(wallet, 10.0, groceries, new Date(), null);
        TestApp.idle(300);

        // Carried: three periods of 100, less the 30 and 50 spent in the first two; 10 spent now.
        Budget carried = budgetNamed("Carried");
        // 3 × 100 − 30 − 50 = 220 carried into the active period.
        assertEquals(220.0, carried.activePeriodBalanceWithTransfers(), 0.001);
        // 220 − 10 spent in the active period = 210.
        assertEquals(210.0, carried.remainingAmount(), 0.001);
        // Plain: each period starts again at 100.
        Budget plain = budgetNamed("Plain");
        assertEquals(100.0, plain.activePeriodBalanceWithTransfers(), 0.001);
        // 100 − 10 = 90; nothing from periods 0 and 1 reaches this one.
        assertEquals(90.0, plain.remainingAmount(), 0.001);
    }
}
