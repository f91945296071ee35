/*
 * Checks how a scheduled withdrawal turns its repeat rule into occurrence dates: a month-end start
 * day that clamps only in short months, weeks kept as days, a series capped by a number of
 * installments, yearly matches, and occurrence numbers looked up over a range that leaves out its
 * end. Each test starts the app first and then makes a cash account through the shared manager. It
 * then builds schedules with the schedule helper and asserts on the handler's date methods. Dates
 * are built at noon local time and compared with a tolerance of under a second.
 */
package com.obdetra.androidphone.Scheduled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/** The repeat-date rules the list, calendar, forecast and reminders rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledRepeatRulesTest {

    /**
     * Builds a local date at noon. clear() drops the current time's milliseconds, so two calls for
     * the same day give equal instants. The month is taken 1-based and shifted to Calendar's
     * 0-based month. Noon keeps the instant an hour's shift away from either neighbouring day.
     */
    private static Date day(int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, dayOfMonth, 12, 0, 0);
        return c.getTime();
    }

    /**
     * Every schedule here is a -10.0 USD withdrawal with payee text "Bill". Only the repeat flag,
     * first date, step count, Calendar unit and installments vary. The monthly and yearly cases
     * pass 0 installments for a series with no end.
     */
    private static ScheduledTransactionHandler schedule(Account account, boolean repeat, Date first, int every, int unit, int installments) {
        return ObdeTraManager.sharedManager().createScheduledWithdrawTransactionFor(account, repeat, first, every, unit, installments,
                "Bill", "", null, new ArrayList<Double>(), -10.0, 0.0, "USD", false, "", new ArrayList<String>());
    }

    /**
     * Allows the two instants to differ by up to 999 milliseconds, so dates equal to the second
     * pass.
     */
    private static void assertSameMinute(Date expected, Date actual) {
        assertEquals(expected.getTime(), actual.getTime(), 999);
    }

    @Test
    public void occurrencesFollowTheRepeatRule() throws Exception {
        // The app is started before any call on the shared manager below.
        ScheduledJobsTest.start();
        Account wallet = ObdeTraManager.sharedManager().createCashAccountWithName("Wallet", null, 100.0, "USD", true, null, null, true);

        // Monthly from the 31st: each occurrence is counted from the first date, so the short month
        // takes its last day and the next month is back on the 31st.
        ScheduledTransactionHandler monthly = schedule(wallet, true, day(2030, 1, 31), 1, Calendar.MONTH, 0);
        // Occurrence 1 from the 31st lands on February's last day, the 28th, because that month
        // has no 31st.
        assertSameMinute(day(2030, 2, 28), monthly.nextExecuteDateAfterFirstExecuteDate(1));
        // Occurrence 2 is first date plus two months, not occurrence 1 plus one month, so it is
        // back on the 31st rather than the 28th.
        assertSameMinute(day(2030, 3, 31), monthly.nextExecuteDateAfterFirstExecuteDate(2));
        // The 0 passed for installments is kept as it is.
        assertEquals(0, monthly.installments());

        // Weeks are stored as days.
        ScheduledTransactionHandler biweekly = schedule(wallet, true, day(2030, 1, 1), 2, Calendar.WEEK_OF_YEAR, 0);
        // Two weeks become 2 × 7 = 14, stored with the day unit beneath.
        assertEquals(14, biweekly.getDuration().intValue());
        assertEquals(Calendar.DAY_OF_MONTH, biweekly.getDurationUnits().intValue());
        // Occurrence 2 is the 1st plus 2 × 14 days, the 29th.
        assertSameMinute(day(2030, 1, 29), biweekly.nextExecuteDateAfterFirstExecuteDate(2));

        // Every 3 days, 4 times: scheduled on the grid from the first date up to the last date only.
        ScheduledTransactionHandler every3 = schedule(wallet, true, day(2030, 1, 1), 3, Calendar.DAY_OF_MONTH, 4);
        // With a step of 3 days the four occurrences fall on days 1, 4, 7 and 10, and the last is
        // 1 + 3 × 3 = 10.
        assertEquals(4, every3.installments());
        assertSameMinute(day(2030, 1, 10), every3.getLastExecuteDate());
        assertTrue(every3.isScheduledForDate(day(2030, 1, 1)));
        assertTrue(every3.isScheduledForDate(day(2030, 1, 7)));
        // Day 8 lies between grid days 7 and 10.
        assertFalse(every3.isScheduledForDate(day(2030, 1, 8)));
        // A day three days before the first date lies on the grid's rhythm but before the series
        // starts.
        assertFalse(every3.isScheduledForDate(day(2029, 12, 29)));
        // Day 13 would be the fifth grid step, past the last of the four installments.
        assertFalse(every3.isScheduledForDate(day(2030, 1, 13)));

        // Yearly: the same day two years on is an occurrence, a month later is not.
        ScheduledTransactionHandler yearly = schedule(wallet, true, day(2030, 3, 5), 1, Calendar.YEAR, 0);
        // These checks pass a timeless date, while the checks above pass noon dates, so both forms
        // are matched against the grid.
        assertTrue(yearly.isScheduledForDate(DateHelper.timelessDateFromDate(day(2032, 3, 5))));
        assertFalse(yearly.isScheduledForDate(DateHelper.timelessDateFromDate(day(2032, 4, 5))));
    }

    @Test
    public void occurrenceNumbersInARangeLeaveOutItsEnd() throws Exception {
        ScheduledJobsTest.start();
        Account wallet = ObdeTraManager.sharedManager().createCashAccountWithName("Wallet", null, 100.0, "USD", true, null, null, true);

        // Monthly on the 15th from January: occurrences 0 Jan, 1 Feb, 2 Mar, 3 Apr, 4 May ...
        ScheduledTransactionHandler monthly = schedule(wallet, true, day(2030, 1, 15), 1, Calendar.MONTH, 0);
        // The range runs from the 1st of March to the 1st of June and holds the 15ths of March,
        // April and May, so first is occurrence 2 and last is occurrence 4.
        assertEquals(2, monthly.firstExecuteDateNumFromDate(day(2030, 3, 1), day(2030, 6, 1)));
        assertEquals(4, monthly.lastExecuteDateNumFromDate(day(2030, 3, 1), day(2030, 6, 1)));
        // An occurrence exactly at the range's end is outside it.
        assertEquals(3, monthly.lastExecuteDateNumFromDate(day(2030, 3, 1), day(2030, 5, 15)));
        // A range ending on the first date itself holds no occurrence, because the end is
        // excluded; -1 marks that none was found.
        assertEquals(-1, monthly.firstExecuteDateNumFromDate(day(2029, 1, 1), day(2030, 1, 15)));

        // A series of 3 has nothing after its last date.
        ScheduledTransactionHandler three = schedule(wallet, true, day(2030, 1, 15), 1, Calendar.MONTH, 3);
        // The three occurrences are 0, 1 and 2, in January to March, so a range from April finds
        // none.
        assertEquals(-1, three.firstExecuteDateNumFromDate(day(2030, 4, 1), day(2030, 12, 1)));
        // Across the whole year the capped series still ends at occurrence 2.
        assertEquals(2, three.lastExecuteDateNumFromDate(day(2030, 1, 1), day(2030, 12, 1)));

        // A one-off is occurrence 0 inside the range and nothing outside it.
        ScheduledTransactionHandler once = schedule(wallet, false, day(2030, 2, 10), 1, Calendar.MONTH, 0);
        // A non-repeating schedule has only occurrence 0, on its first date.
        assertEquals(0, once.firstExecuteDateNumFromDate(day(2030, 2, 1), day(2030, 3, 1)));
        assertEquals(-1, once.firstExecuteDateNumFromDate(day(2030, 3, 1), day(2030, 4, 1)));
        // A month after the one-off is not an occurrence, even though the schedule was given a
        // monthly unit.
        assertFalse(once.isScheduledForDate(day(2030, 3, 10)));
    }
}
