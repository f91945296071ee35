/*
 * Tests of the arithmetic under transfers, repeating budget periods and currency conversion.
 * Before each test, startApp writes a rates file to the app data directory and only then starts
 * the manager, so the converter works from known rates. Transfers and balances go through the same
 * account helpers as ModelJobsTest, and budgets are created with fixed start dates so period
 * numbers can be worked out by hand.
 */
package com.obdetra.libmoneywiz;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.FSHelper;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The rules the jobs rest on: transfer arithmetic, budget periods, currency conversion. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    private ObdeTraManager m;
    private User user;

    /** The device has storage and the rates the converter saved last time: units per US dollar. */
    @Before
    public void startApp() throws Exception {
        // Marks external storage as mounted before the app data directory is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HashMap<String, Double> rates = new HashMap<>();
        rates.put("USD", 1.0);
        rates.put("EUR", 0.8);
        rates.put("GBP", 0.5);
        HashMap<String, Object> saved = new HashMap<>();
        // The converter's saved file is a serialised map with the rates under "currencyDict" and
        // the save time under "lastUpdateDate".
        saved.put("currencyDict", rates);
        saved.put("lastUpdateDate", new Date());
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                FSHelper.applicationDataDirectory() + "/" + CurrencyConverter.CURRENCIES_DATA_FILE_NAME))) {
            out.writeObject(saved);
        }
        // Started after the file is written, so the manager's start finds these rates.
        m = ModelJobsTest.freshStart();
        user = m.getUser();
    }

    private static Date day(LocalDate d) {
        // Midnight at the start of that day in the default time zone.
        return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** As TransferTransactionVC saves it: 100 USD at 0.9 become 90 EUR; the 2 USD fee is the sender's. */
    @Test
    public void transferBetweenCurrenciesUsesTheExchangeRate() {
        Account usd = ModelJobsTest.newAccount(m, user, "Dollars", "USD", 500.0);
        Account eur = ModelJobsTest.newAccount(m, user, "Euros", "EUR", 10.0);
        Transaction out = m.createTransferTransactionFromAccount(usd, eur, "Move", "", 100.0, "USD", 0.9, 90.0, "EUR",
                2.0, "USD", new Date(), new Date(), new ArrayList<Category>(), new ArrayList<Double>(), "",
                new ArrayList<Image>(), null, new ArrayList<String>(), null, null, null, null);
        // The sender loses the 100 sent plus the 2 fee: −102.
        assertEquals(-102.0, out.getAmount(), 0.001);
        // 100 USD at 0.9 gives 90 EUR on the recipient's side.
        assertEquals(90.0, out.getRecipientTransaction().getAmount(), 0.001);
        assertEquals(0.9, out.getRecipientTransaction().getCurrencyExchangeRate(), 0.0001);
        // 500 less 102 leaves 398.
        assertEquals(398.0, ModelJobsTest.reread(m, usd).getBallance(), 0.001);
        // 10 plus the 90 received gives 100.
        assertEquals(100.0, ModelJobsTest.reread(m, eur).getBallance(), 0.001);
    }

    /** A repeating budget's active period moves on by whole periods; month periods keep the start day. */
    @Test
    public void budgetPeriodsFollowTheRepeatType() {
        LocalDate start = LocalDate.now().minusDays(40);
        // two weeks, stored as 14 days the way CreateBudgetActivity stores weeks
        Budget twoWeeks = m.createRepeatableBudgetWithName("Fortnight", "", "", 300.0, 0.0, "USD",
                new ArrayList<Account>(), new ArrayList<Category>(), "", day(start), 14, Calendar.DAY_OF_MONTH, false, false, "");
        // Periods of 14 days from 40 days ago: period 0 is days 0 to 13, period 1 days 14 to 27,
        // period 2 days 28 to 41, and today is day 40.
        assertEquals(2, twoWeeks.currentPeriodNumber());
        // Period 2 starts 2 × 14 = 28 days after the start.
        assertEquals(day(start.plusDays(28)), twoWeeks.activeStartDate());
        // It ends 14 days later, at day 42.
        assertEquals(day(start.plusDays(42)), twoWeeks.activeEndDate());

        LocalDate jan31 = LocalDate.of(2025, 1, 31);
        Budget monthly = m.createRepeatableBudgetWithName("Monthly", "", "", 300.0, 0.0, "USD",
                new ArrayList<Account>(), new ArrayList<Category>(), "", day(jan31), 1, Calendar.MONTH, false, false, "");
        // February 2025 has 28 days, so the month after January 31 ends on February 28.
        assertEquals(day(LocalDate.of(2025, 2, 28)), monthly.endDateForPeriodNum(0));
        // Period 0's end is period 1's start.
        assertEquals(day(LocalDate.of(2025, 2, 28)), monthly.startDateForPeriodNum(1));
        // Period 2 is back on day 31, so each start counts whole months from January 31 and not
        // from the shortened February date.
        assertEquals(day(LocalDate.of(2025, 3, 31)), monthly.startDateForPeriodNum(2));
        // March 15 lies between February 28 and March 31, so it is in period 1.
        assertEquals(1, monthly.periodNumberForDate(day(LocalDate.of(2025, 3, 15))));
    }

    /** convertCurrency(result currency, amount currency, amount) with the saved rates. */
    @Test
    public void currencyConversionUsesTheSavedRates() {
        // 10 USD × 0.8 EUR per USD = 8 EUR.
        assertEquals(8.0, CurrencyConverter.convertCurrency("EUR", "USD", 10.0), 0.0001);
        // 8 EUR ÷ 0.8 = 10 USD.
        assertEquals(10.0, CurrencyConverter.convertCurrency("USD", "EUR", 8.0), 0.0001);
        // 8 EUR ÷ 0.8 = 10 USD, × 0.5 = 5 GBP.
        assertEquals(5.0, CurrencyConverter.convertCurrency("GBP", "EUR", 8.0), 0.0001);
        // The same currency on both sides leaves 7 unchanged.
        assertEquals(7.0, CurrencyConverter.convertCurrency("EUR", "EUR", 7.0), 0.0001);
    }
}
