/*
 * Checks the rules the account screens rely on, directly against the shared ObdeTraManager and the
 * static plan helpers of Account, without any UI. The first test creates one account of each type
 * and checks the cleared balance, the shown balance, the balance panel, net worth and the loan
 * balance. The second test checks the numbers that Account.generatePaymentPlan produces for
 * different interest rates and first-period lengths. The account names start with "R-", so they
 * cannot clash with the names used in the UI tests.
 */
package com.obdetra.androidphone.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlanItem;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Utils.MWAccountBallance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/** The rules the accounts jobs rest on: the balance of each account type and the loan's payment schedule. */
@RunWith(RobolectricTestRunner.class)
public class AccountsRulesTest {

    private static Date day(int year, int month, int day) {
        // The month is given from 1 to 12 and converted to Calendar's 0-based months. Noon keeps
        // time-of-day shifts from moving the date to another day.
        return new GregorianCalendar(year, month - 1, day, 12, 0).getTime();
    }

    /** Some months from now, ten days later, so that no due date of a plan built on it falls on this moment. */
    private static Date monthsFromNow(int months) {
        // The time is counted from the current moment in the default time zone, so the plans built
        // on it move along with the day the test runs.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, months);
        c.add(Calendar.DAY_OF_MONTH, 10);
        return c.getTime();
    }

    /** As the wizard creates a plain account: typed balance, limit, display mode, register mode 3 (cleared and pending). */
    private static Account create(String type, String name, double typed, double limit, int displayMode, boolean clearOnCreation) {
        ObdeTraManager m = ObdeTraManager.sharedManager();
        return m.createAccountOfClass(type, m.getUser(), name, "", typed, limit, typed, displayMode, 0, "USD", 3,
                clearOnCreation, false, new ArrayList<Budget>(), true, -1L, null, new ArrayList<CreditCard>(), 0d, true);
    }

    private static void deposit(Account account, double amount) {
        ObdeTraManager.sharedManager().createDepositTransactionForAccount(account, null, "pay", null, "USD", 1d, amount, amount, 0d,
                new Date(), new ArrayList<Category>(), new ArrayList<Double>(), null, null, null, null, null);
    }

    @Test
    public void balanceOfEachAccountTypeFollowsItsRule() {
        TestApp.start();
        ObdeTraManager m = ObdeTraManager.sharedManager();

        // Checking and cash: the opening balance plus cleared transactions.
        Account checking = create("BankChequeAccount", "R-Checking", 100, 0, 0, true);
        deposit(checking, 50);
        // The deposit is cleared on creation, so it counts in both the cleared balance and the
        // shown balance: 100 + 50 = 150.
        assertEquals(150, checking.getBallance(), 0.001);
        assertEquals(150, checking.balanceDisplayNumber(), 0.001);
        assertEquals(20, create("CashAccount", "R-Cash", 20, 0, 0, true).balanceDisplayNumber(), 0.001);

        // Savings that do not clear on creation: a pending deposit is shown but not in the cleared balance.
        Account savings = create("BankSavingAccount", "R-Savings", 300, 0, 0, false);
        deposit(savings, 25);
        assertEquals(300, savings.getBallance(), 0.001);
        // The shown balance includes the pending deposit (300 + 25 = 325), while getBallance keeps
        // only the cleared 300.
        assertEquals(325, savings.balanceDisplayNumber(), 0.001);
        // The balance panel: cleared only leaves the pending deposit out, pending only adds it.
        Integer mode = savings.getBalanceDisplayMode();
        savings.setBalanceDisplayMode(2);
        assertEquals(300, (Double) MWAccountBallance.balanceDictionaryForAccount(savings).get(MWAccountBallance.kBalanceNumberKey), 0.001);
        savings.setBalanceDisplayMode(1);
        assertEquals(325, (Double) MWAccountBallance.balanceDictionaryForAccount(savings).get(MWAccountBallance.kBalanceNumberKey), 0.001);
        // The original display mode is put back, so the rest of the test sees the account as it
        // was created.
        savings.setBalanceDisplayMode(mode);

        // Credit card typed as available balance 800 with a limit of 1000: owes 200.
        Account card = create("CreditCardAccount", "R-Card", 800, 1000, 1, true);
        // With display mode 1, the typed 800 is read as available credit, so the stored opening
        // balance is 800 - 1000 = -200.
        assertEquals(-200, card.getOpeningBalance(), 0.001);
        assertEquals(800, card.balanceDisplayNumber(), 0.001);
        card.setInfoDisplayMode(0);
        // Setting info display mode 0 makes the card show what it owes instead of what is left to
        // spend.
        assertEquals(-200, card.balanceDisplayNumber(), 0.001);
        assertEquals(800, card.availableBalance(), 0.001);

        // Net worth counts what a card owes, not what is left to spend, and skips accounts kept out of it.
        card.setInfoDisplayMode(1);
        ArrayList<Account> both = new ArrayList<>();
        both.add(checking);
        both.add(card);
        // Checking 150 plus the card's debt of -200 gives -50. The card's available 800 does not
        // count.
        assertEquals(-50, m.calculateNetWorthWithAccounts(both, "USD"), 0.001);
        checking.setIncludeInNetworth(false);
        // With checking left out of net worth, only the card's -200 remains.
        assertEquals(-200, m.calculateNetWorthWithAccounts(both, "USD"), 0.001);

        // Loan of 1200 started four months ago, past payments not registered: the balance is what is still owed.
        Date start = monthsFromNow(-4);
        Date firstDue = monthsFromNow(-3);
        ArrayList<PaymentPlanItem> plan = Account.generatePaymentPlan(1200, 6, 12, start, firstDue, "USD");
        // The payments fall due at about 3, 2 and 1 months ago, each plus ten days, so all three
        // are in the past. The fourth falls about ten days from now.
        double paid = plan.get(0).getPrincipalAmount() + plan.get(1).getPrincipalAmount() + plan.get(2).getPrincipalAmount();
        Account loan = m.createLoanAccountForUser(m.getUser(), "R-Loan", "", 1200d, "USD", 3, -1L, true, false,
                new ArrayList<Budget>(), true, null, new ArrayList<CreditCard>(), 0d, true, 6, 12, start, firstDue,
                null, null, null, null, 0, null, plan, null, false);
        assertEquals(1200, loan.getCreditLimit(), 0.001);
        assertTrue(plan.get(2).getPaid());
        assertFalse(plan.get(3).getPaid());
        assertEquals(-(1200 - paid), loan.balanceDisplayNumber(), 0.01);

        // The same loan when the past payments are registered: they come as transactions, the debt starts whole.
        Account registered = m.createLoanAccountForUser(m.getUser(), "R-Loan2", "", 1200d, "USD", 3, -1L, true, false,
                new ArrayList<Budget>(), true, null, new ArrayList<CreditCard>(), 0d, true, 6, 12, start, firstDue,
                null, null, null, null, 0, null, Account.generatePaymentPlan(1200, 6, 12, start, firstDue, "USD"), null, true);
        // When the past payments are registered, they are recorded as transactions, and the
        // balance shows the full -1200 debt.
        assertEquals(-1200, registered.balanceDisplayNumber(), 0.001);
    }

    @Test
    public void paymentScheduleAmortisesThePrincipalMonthByMonth() {
        // 1200 at 12% over 12 months, first due a 30-day month after the start: the standard annuity.
        List<PaymentPlanItem> plan = Account.generatePaymentPlan(1200, 12, 12, day(2026, 1, 1), day(2026, 1, 31), "USD");
        assertEquals(12, plan.size());
        double principal = 0;
        for (int i = 0; i < plan.size(); i++) {
            PaymentPlanItem item = plan.get(i);
            // This is the monthly annuity for 1% over 12 months: 1200 × 0.01 / (1 - 1.01^-12) ≈
            // 106.62, the same for every month.
            assertEquals(106.62, item.getPaymentAmount(), 0.001);
            assertEquals(item.getPaymentAmount(), item.getPrincipalAmount() + item.getInterestAmount(), 0.011);
            Calendar due = new GregorianCalendar();
            due.setTime(item.getDate());
            assertEquals(Calendar.JANUARY + i, due.get(Calendar.MONTH));   // one a month from the first due date
            principal += item.getPrincipalAmount();
        }
        // The first month's interest is 1% of 1200, which is 12.00.
        assertEquals(12.00, plan.get(0).getInterestAmount(), 0.011);
        // getLastP of the second item is the principal still owed after the first payment.
        assertEquals(1200 - plan.get(0).getPrincipalAmount(), plan.get(1).getLastP(), 0.011);
        assertEquals(1200, principal, 0.005);

        // No interest: equal parts of the principal.
        for (PaymentPlanItem item : Account.generatePaymentPlan(1200, 0, 12, day(2026, 1, 1), day(2026, 1, 31), "USD")) {
            assertEquals(100, item.getPrincipalAmount(), 0.001);
            assertEquals(0, item.getInterestAmount(), 0.001);
        }

        // A first period of 45 days is charged interest by the day.
        List<PaymentPlanItem> longFirst = Account.generatePaymentPlan(1200, 12, 12, day(2026, 1, 1), day(2026, 2, 15), "USD");
        // For 45 days, the interest is 1200 × 0.12 × 45 / 365 ≈ 17.75, in place of a whole month's
        // 12.00. The principal parts still add up to 1200.
        assertEquals(1200 * 0.12 * 45 / 365, longFirst.get(0).getInterestAmount(), 0.011);
        principal = 0;
        for (PaymentPlanItem item : longFirst) {
            principal += item.getPrincipalAmount();
        }
        assertEquals(1200, principal, 0.005);

        // A first period shorter than 30 days (February) adds no interest by the day.
        assertEquals(106.62, Account.generatePaymentPlan(1200, 12, 12, day(2026, 2, 1), day(2026, 3, 1), "USD").get(0).getPaymentAmount(), 0.001);

        // What is left of the principal after the payments already due.
        ArrayList<PaymentPlanItem> running = Account.generatePaymentPlan(1200, 12, 12, monthsFromNow(-3), monthsFromNow(-2), "USD");
        // The first due date falls about two months ago, so only items 0 and 1 are past. The next
        // falls about ten days from now.
        assertEquals(1200 - running.get(0).getPrincipalAmount() - running.get(1).getPrincipalAmount(),
                Account.remainingAmountForPrincipalBalance(1200, running), 0.001);
    }
}
