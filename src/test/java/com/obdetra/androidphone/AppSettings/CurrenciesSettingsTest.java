/*
 * Tests the Currencies settings screen against a local rates server that is created before each
 * test and stopped after it. openCurrencies writes the server's URL into the app preferences
 * before Settings is opened, so every rate request goes to that server. Ticking a currency starts
 * a rate download. tick then polls until the manager lists the code or a dialog appears, and the
 * assertions read the manager's display list and the currency converter. The navigation and row
 * helpers come from the categories settings test.
 */
package com.obdetra.androidphone.AppSettings;

import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.openSection;
import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.page;
import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.row;
import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.ObjectTables.Currencies.CurrencySelectTableViewController;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;

import localserver.RatesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings → Currencies: currencies to display (fiat and crypto) with rates from the local rates server, and the default currency. */
@RunWith(RobolectricTestRunner.class)
public class CurrenciesSettingsTest {

    /**
     * A new server for each test, so rates put in one test never reach another.
     */
    private RatesServer rates;

    @Before
    public void startRates() throws Exception {
        rates = new RatesServer();
    }

    @After
    public void stopRates() {
        rates.stop();
    }

    /**
     * Returns the first CheckBoxButton under view in depth-first order, or null if there is none.
     */
    static CheckBoxButton checkBox(View view) {
        if (view instanceof CheckBoxButton) {
            return (CheckBoxButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckBoxButton found = checkBox(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Ticks a currency in the list and waits for its rate to come from the server. */
    static void tick(ObdeTraActivity main, String code) throws InterruptedException {
        // The row is built through the adapter, so a currency that is off screen can still be
        // ticked.
        checkBox((View) row(main, code)[2]).performClick();
        // Polls up to 30 times, each a 100 ms sleep plus a settle. It stops early once the code
        // has been added, or once any dialog has been shown, as the failure alert is.
        for (int i = 0; i < 30 && !ObdeTraManager.sharedManager().currenciesToDisplayArray().contains(code)
                && org.robolectric.shadows.ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(100);
            settle();
        }
    }

    /** The converter now works with the rate the server gave (one dollar buys unitsPerDollar units). */
    static void assertServedRate(double unitsPerDollar, String code) {
        // The test does not depend on which way the converter states the rate: the larger of the
        // factor and its inverse turns both 10.5 and 1/10.5 into 10.5.
        double factor = CurrencyConverter.convertCurrency("USD", code, 1.0);
        assertEquals(unitsPerDollar, Math.max(factor, 1 / factor), 1e-9);
    }

    ObdeTraActivity openCurrencies() {
        ObdeTraActivity main = TestApp.start();
        // Points the app at the local server before Settings opens. commit writes the value
        // synchronously, so it is already stored when the section first asks for rates.
        main.getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE).edit().putString("RatesBaseURL", rates.url()).commit();
        main.findViewById(R.id.btnSettings).performClick();
        TestApp.idle(200);
        main.findViewById(R.id.btnCurrencies).performClick();
        TestApp.idle(500);
        return main;
    }

    @Test
    public void displaysFiatAndCryptoCurrenciesWithServedRatesAndSetsDefault() throws Exception {
        // Rates are placed on the server before the screen opens and before any currency is
        // ticked.
        rates.putRate("NOK", 10.5);
        rates.putCoinPrice("2010", 0.5);
        ObdeTraActivity main = openCurrencies();
        ObdeTraManager manager = ObdeTraManager.sharedManager();

        tick(main, "NOK");
        assertTrue(manager.currenciesToDisplayArray().contains("NOK"));
        assertServedRate(10.5, "NOK");

        ((TabLayout) page(main).getView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Tab 1 holds the crypto currencies and tab 0 the fiat ones. settle lets the newly
        // selected tab's list come up before it is searched.
        settle();
        tick(main, "ADA");
        // Added only once its rate came (a coin without a rate is refused, see below).
        assertTrue(manager.currenciesToDisplayArray().contains("ADA"));

        ((TabLayout) page(main).getView().findViewById(R.id.tabLayout)).getTabAt(0).select();
        settle();
        page(main).getView().findViewById(R.id.defaultCurrencyButtom).performClick();
        CurrencySelectTableViewController picker = TestApp.openNext(main);
        ListView list = picker.findViewById(R.id.tblData);
        // Waits until the picker's list has loaded at least two rows, for at most 30 polls.
        for (int i = 0; i < 30 && list.getAdapter().getCount() < 2; i++) {
            Thread.sleep(100);
            settle();
        }
        // The rows follow the picker's list of codes.
        java.lang.reflect.Field codes = CurrencySelectTableViewController.class.getDeclaredField("currenciesArray");
        codes.setAccessible(true);
        // The row position is taken from the picker's own list of codes, read by reflection, so
        // the test does not depend on how the rows are sorted.
        int position = ((java.util.List<?>) codes.get(picker)).indexOf("NOK");
        assertTrue(position >= 0);
        // The position is also passed as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestApp.returnResult(picker, main);
        settle();
        assertEquals("NOK", manager.getUser().getAppSettings().getDefaultCurrency());
        assertEquals("NOK", ((Button) page(main).getView().findViewById(R.id.defaultCurrencyButtom)).getText().toString());
    }

    @Test
    public void exchangeRateOfACurrencyWaitingForItsRateIsFetched() throws Exception {
        openCurrencies();
        // Queued with its 0 "not loaded yet" mark; the server has no rate yet, so the mark stays.
        CurrencyConverter.sharedCurrencyConverter().updateCurrency("DKK");
        // The wait lets the first fetch run while the server still has no DKK rate; the rate is
        // put on the server only afterwards.
        Thread.sleep(2500);
        rates.putRate("DKK", 6.5);
        // as the amount field looks up the exchange rate when a currency is picked
        double factor = CurrencyConverter.convertCurrency("USD", "DKK", 1.0, true);
        assertEquals(6.5, Math.max(factor, 1 / factor), 1e-9);
    }

    @Test
    public void currencyWithoutRateIsNotAdded() throws Exception {
        ObdeTraActivity main = openCurrencies();
        // The server has no rate for SEK, so the tick ends with the failure alert and SEK stays
        // out of the display list.
        tick(main, "SEK");
        assertEquals(main.getString(R.string.ALERT_CANT_DOWNLOAD_CURRENCY_RATE), TestApp.latestDialogMessage());
        assertFalse(ObdeTraManager.sharedManager().currenciesToDisplayArray().contains("SEK"));
    }
}
