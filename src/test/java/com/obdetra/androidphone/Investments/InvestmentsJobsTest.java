/*
 * Robolectric tests that drive the app's investment features from a fresh start and then check the
 * stored accounts through the shared manager. The features covered are: creating an account with
 * an opening trade, editing it, setting the cost basis and a manual price, buying, selling,
 * exchanging currencies, refreshing prices and the chart, converting pence history, currency
 * icons, and restarting after a delete. Before each test a local QuotesServer is started and its
 * address is stored as the quotes base URL, so every price lookup the app makes goes to quotes the
 * test has put there; after each test the server is stopped. Each test then calls start() so that
 * only its own accounts exist. Shared helpers find views by type or by shown text, reach a form's
 * amount fields by reflection, and move the main looper's clock so that delayed posts run.
 */
package com.obdetra.androidphone.Investments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.androidphone.ContentArea.Accounts.Investment.InvestmentAccountChartVC;
import com.obdetra.androidphone.ContentArea.Accounts.Investment.MWInvestmentAccountsList;
import com.obdetra.androidphone.ContentArea.Accounts.Investment.MWInvestmentHoldingTableViewCell;
import com.obdetra.androidphone.CreateEdit.Accounts.Create.InvestmentAccounts.InitialInvestmentTradeTransactionActivity;
import com.obdetra.androidphone.CreateEdit.Accounts.Create.InvestmentAccounts.InvestmentHoldingManualPricePerShareActivity;
import com.obdetra.androidphone.CreateEdit.Accounts.Create.InvestmentAccounts.InvestmentHoldingSetCostBasisActivity;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionAmountField;
import com.obdetra.libmoneywiz.Core.CoreData.AuxFiles.InvestmentTransactionDTO;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentObjectInfo;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentsRatesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import localserver.QuotesServer;

/** The investment jobs, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class InvestmentsJobsTest {

    /**
     * A fresh server for each test, so quotes and histories put by one test never reach another.
     */
    private QuotesServer quotes;

    @Before
    public void pointQuotesAtLocalServer() throws Exception {
        quotes = new QuotesServer();
        // Uses commit rather than apply, so the URL is written before any test code reads the
        // preferences. A running app would otherwise look up prices at its usual quotes address.
        RuntimeEnvironment.getApplication().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE)
                .edit().putString("QuotesBaseURL", quotes.url()).commit();
    }

    @After
    public void stopQuotes() {
        // Stops the server this test's setup started; each test gets its own.
        quotes.stop();
    }

    /** The app from its start, without the accounts earlier tests of this JVM left in the shared manager's database. */
    static ObdeTraActivity start() {
        ObdeTraActivity main = TestApp.start();
        // Iterates over a copy of the account list, so the loop does not depend on whether
        // deleteAccount changes the list getAccounts returned.
        for (Account account : new ArrayList<>(ObdeTraManager.sharedManager().getUser().getAccounts())) {
            ObdeTraManager.sharedManager().deleteAccount(account);
        }
        // Gives the work the deletions post a chance to run before the test touches the screen.
        TestApp.idle(200);
        return main;
    }

    /**
     * Returns the first account whose name equals the given one exactly, case included, or null
     * when none matches. Tests call it again after each change rather than keeping the old object.
     */
    static Account account(String name) {
        for (Account account : ObdeTraManager.sharedManager().getUser().getAccounts()) {
            if (account.getName().equals(name)) {
                return account;
            }
        }
        return null;
    }

    @Test
    public void createsInvestmentAccountWithInitialTrade() throws Exception {
        ObdeTraActivity main = start();
        // Add opens a choice dialog; the entry tagged 0 is pressed, and each further screen is
        // taken from what its predecessor started.
        main.findViewById(R.id.btnAdd).performClick();
        TestApp.idle(200);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.content).findViewWithTag(0).performClick();
        TestApp.idle(200);
        Activity types = TestApp.openNext(main);
        types.findViewById(R.id.containerManualTransactions).performClick();
        Activity classes = TestApp.openNext(types);
        ListView list = classes.findViewById(R.id.tableView);
        // Clicks position 5 of the account-class list with no row view, as an item click with id
        // 5.
        list.performItemClick(null, 5, 5);
        Activity wizard = TestApp.openNext(classes);
        ((EditText) wizard.findViewById(R.id.accountNameTextField)).setText("Broker");
        wizard.findViewById(R.id.btnDone).performClick();
        TestApp.idle(200);

        // Pressing Done on the wizard leads to the screen of opening trades for the new account.
        Activity trades = TestApp.openNext(wizard);
        trades.findViewById(R.id.addTradeButton).performClick();
        InitialInvestmentTradeTransactionActivity trade = TestApp.openNext(trades);
        // The quote is put before the symbol is typed, because typing it is what asks the server.
        quotes.putQuote("ACME", "Acme Corp", 12.5, "USD", new Date());
        // The symbol asks the quotes server for its price; the shares then give the total.
        EditText[] fields = editTexts(trade);
        // Typed in lower case; the trades screen and the stored holding are later expected under
        // "ACME".
        fields[0].setText("acme");
        // The longer wait lets the quote lookup answer and fill in the name and price.
        TestApp.idle(1500);
        fields[1].setText("10");
        TestApp.idle(200);
        List<String> form = TestApp.visibleTexts(trade.getWindow().getDecorView());
        // 10 shares at the quoted 12.5 give the total 125.00 that the form must show, next to the
        // company name from the quote.
        assertTrue(form.toString(), form.contains("125.00") && form.contains("Acme Corp"));
        trade.findViewById(R.id.btnDone).performClick();
        // The trade screen's result is handed back to the trades screen, as a finishing activity
        // would do.
        TestApp.returnResult(trade, trades);
        assertTrue(TestApp.visibleTexts(trades.getWindow().getDecorView()).contains("ACME"));
        trades.findViewById(R.id.btnDone).performClick();
        TestApp.returnResult(trades, wizard);
        TestApp.idle(500);

        Account broker = account("Broker");
        assertNotNull(broker);
        InvestmentHolding acme = broker.investmentHoldingForSymbol("ACME");
        assertEquals(10.0, acme.getNumberOfShares(), 1e-9);
        assertEquals(12.5, acme.getPricePerShare(), 1e-9);
        // With no commission, the cost basis is the trade total: 10 x 12.5 = 125.
        assertEquals(125.0, acme.costBasis(), 1e-9);
        assertTrue(TestApp.visibleTexts(main.getWindow().getDecorView()).contains("Broker"));
    }

    @Test
    public void editingAnInvestmentAccountKeepsItsCashAsOfDate() throws Exception {
        ObdeTraActivity main = start();
        // The L makes the product a long: 30 days is 2,592,000,000 ms, which is more than an int
        // can hold.
        Date past = new Date(System.currentTimeMillis() - 30L * 24 * 3600 * 1000);
        ArrayList<InvestmentTransactionDTO> trades = new ArrayList<>();
        trades.add(trade("LOCAL", 10, 12.5));
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        // The account is made directly through the manager with the past date, so only the edit
        // form is driven through the screen.
        manager.createInvestmentAccountForUser(manager.getUser(), "Broker", "", 0.0, past, "USD", null, true, false, true, null, trades);
        TestApp.idle(500);
        // The list is put into edit mode first, so tapping the row opens the account's form
        // instead of its details.
        main.findViewById(R.id.btnEditList).performClick();
        TestApp.idle(200);
        clickRow(main.getWindow().getDecorView(), "Broker");
        Activity form = TestApp.openNext(main);
        TestApp.idle(200);
        // The form must show the stored date as formatted by DateHelper.stringDateValue.
        assertTrue(TestApp.visibleTexts(form.getWindow().getDecorView()).contains(DateHelper.stringDateValue(past)));
        form.findViewById(R.id.btnDone).performClick();
        TestApp.idle(500);
        // Date.equals compares milliseconds, so pressing Done must store exactly the same instant,
        // not a re-parsed date or today.
        assertEquals(past, account("Broker").getCashAsOfDate());
    }

    @Test
    public void accountScreenShowsHoldingsAndSetsCostBasisAndManualPrice() throws Exception {
        ObdeTraActivity main = start();
        // LOCAL has no quote on the server, so its price is kept by hand.
        brokerWith("LOCAL", 10, 12.5);
        // Gives the account list time to show the new "Broker" row before it is tapped.
        TestApp.idle(500);
        clickRow(main.getWindow().getDecorView(), "Broker");
        // The tab content now holds the account's page, with a chart and a list of holdings.
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        assertEquals("AccountDetailsFragment", page.getClass().getSimpleName());
        assertNotNull(find(page.getView(), InvestmentAccountChartVC.class));
        MWInvestmentAccountsList holdings = find(page.getView(), MWInvestmentAccountsList.class);
        TestApp.idle(500);
        // The first holding cell found in the list; the account has only LOCAL.
        MWInvestmentHoldingTableViewCell cell = find(holdings, MWInvestmentHoldingTableViewCell.class);
        assertTrue(TestApp.visibleTexts(cell).toString(), TestApp.visibleTexts(cell).contains("LOCAL"));

        // Options > Set cost basis
        cell.findViewById(R.id.optionButton).performClick();
        TestApp.idle(200);
        // The options sheet's entry tagged 3 opens the cost-basis form.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.content).findViewWithTag(3).performClick();
        InvestmentHoldingSetCostBasisActivity costBasis = TestApp.openNext(main);
        // Only shown edit texts are collected, so [0] is the first visible field of the form.
        editTexts(costBasis, R.id.viewContainerFields)[0].setText("100");
        costBasis.findViewById(R.id.doneButton).performClick();
        TestApp.idle(300);
        // The account is read again so the check sees what the form stored.
        InvestmentHolding local = account("Broker").investmentHoldingForSymbol("LOCAL");
        assertEquals(100.0, local.costBasis(), 1e-9);

        // Details: a holding with no online prices takes a price by hand.
        cell.findViewById(R.id.detailsButton).performClick();
        InvestmentHoldingManualPricePerShareActivity price = TestApp.openNext(main);
        editTexts(price, R.id.viewContainerFields)[0].setText("15");
        price.findViewById(R.id.doneButton).performClick();
        TestApp.idle(300);
        local = account("Broker").investmentHoldingForSymbol("LOCAL");
        assertEquals(15.0, local.getPricePerShare(), 1e-9);
        // The total is 10 shares x 15 = 150. The gain is that total less the cost basis of 100 set
        // above, which gives 50, shown with its sign and currency in the cell.
        assertEquals(150.0, local.getTotalPrice(), 1e-9);
        assertEquals(50.0, local.gain(), 1e-9);
        assertTrue(TestApp.visibleTexts(cell).toString(), TestApp.visibleTexts(cell).contains("Gain/Loss: +50.00 USD"));
    }

    @Test
    public void buysAndSellsSharesOfAHolding() throws Exception {
        ObdeTraActivity main = start();
        brokerWith("LOCAL", 10, 12.5);
        TestApp.idle(500);
        clickRow(main.getWindow().getDecorView(), "Broker");
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        TestApp.idle(500);

        // Options > Buy: 5 more shares at 20
        Activity buy = holdingOption(main, page, 1);
        box(buy, "invNumberOfSharesBox").getFromField().setText("5");
        box(buy, "invPricePerShareBox").getFromField().setText("20");
        // Moves the clock so that updates the fields post after typing have run before Done.
        settle(200);
        buy.findViewById(R.id.btnDone).performClick();
        settle(500);
        Account broker = account("Broker");
        InvestmentHolding local = broker.investmentHoldingForSymbol("LOCAL");
        assertEquals(15.0, local.getNumberOfShares(), 1e-9);
        // The opening 10 x 12.5 = 125 plus 5 x 20 = 100 gives 15 shares costing 225.
        assertEquals(225.0, local.costBasis(), 1e-9);
        // The account started with 0 cash, and the 100 paid for the purchase takes it to -100.
        assertEquals(-100.0, broker.getBallance(), 1e-9);

        // Options > Sell: 6 shares for 150 in all
        Activity sell = holdingOption(main, page, 2);
        box(sell, "invNumberOfSharesBox").getFromField().setText("6");
        box(sell, "invTotalPriceBox").getFromField().setText("150");
        settle(200);
        sell.findViewById(R.id.btnDone).performClick();
        settle(500);
        broker = account("Broker");
        local = broker.investmentHoldingForSymbol("LOCAL");
        // The shares sold leave at the average cost (225 / 15 = 15 each); the cash comes in.
        assertEquals(9.0, local.getNumberOfShares(), 1e-9);
        // 6 shares x 15 = 90 leaves the cost basis: 225 - 90 = 135. The cash is -100 + 150 = 50.
        assertEquals(135.0, local.costBasis(), 1e-9);
        assertEquals(50.0, broker.getBallance(), 1e-9);
        // The holding now shows the sale's price per share: 150 / 6 = 25.
        assertTrue(TestApp.visibleTexts(page.getView()).contains("9 x 25 USD"));
    }

    @Test
    public void exchangesOneCurrencyHoldingForAnother() throws Exception {
        ObdeTraActivity main = start();
        // The account holds 100 EUR bought at 1.1 and 1000 USD at 1.0; its page is open.
        Fragment page = openTravel(main, trade("EUR", 100, 1.1));
        TestApp.idle(500);

        // Options > Exchange on the EUR holding: 40 EUR for 44 USD
        Activity exchange = holdingOption(main, page, 1);
        TransactionAmountField amounts = box(exchange, "invNumberOfSharesBox");
        assertEquals("EUR", amounts.getFromCurrency());
        assertEquals("USD", amounts.getToCurrency());
        amounts.getFromField().setText("40");
        amounts.getToField().setText("44");
        settle(200);
        exchange.findViewById(R.id.btnDone).performClick();
        settle(500);
        Account travel = account("Travel");
        InvestmentHolding eur = travel.investmentHoldingForSymbol("EUR");
        InvestmentHolding usd = travel.investmentHoldingForSymbol("USD");
        // The cost of the 40 EUR given (40 x 1.1) leaves EUR; USD gains the 44 received.
        assertEquals(60.0, eur.getNumberOfShares(), 1e-9);
        // The cost basis of EUR was 100 x 1.1 = 110. Giving 40 EUR at 1.1 removes 44, leaving 66
        // for the 60 EUR that remain.
        assertEquals(66.0, eur.costBasis(), 1e-9);
        // USD is priced at 1.0, so its shares and its cost basis both go from 1000 to 1044.
        assertEquals(1044.0, usd.getNumberOfShares(), 1e-9);
        assertEquals(1044.0, usd.costBasis(), 1e-9);
        assertTrue(TestApp.visibleTexts(page.getView()).contains("60 EUR x 1.1 USD"));
    }

    @Test
    public void refreshesPricesFromTheQuotesServer() throws Exception {
        ObdeTraActivity main = start();
        // The symbol is looked up as the trade screen does when it is typed; the holding is then
        // priced online, and the server's price replaces the trade's.
        quotes.putQuote("BETA", "Beta Inc", 13.0, "USD", new Date());
        // Two days of history at 2 x 24 x 3600 x 1000 = 172,800,000 ms; the chart later has to
        // draw these two points.
        quotes.putHistory("BETA", new Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L), 12.0);
        quotes.putHistory("BETA", new Date(System.currentTimeMillis() - 24 * 3600 * 1000L), 12.75);
        // Looks the symbol up before the account exists, as the trade screen would. The opening
        // trade at 12.5 is then replaced by the server's 13.
        InvestmentsRatesHelper.getDefaultHelper().getStockInfoWithSymbol("BETA", 0, "USD", null);
        TestApp.idle(1000);
        Account broker = brokerWith("BETA", 10, 12.5);
        TestApp.idle(1000);
        assertEquals(13.0, account("Broker").investmentHoldingForSymbol("BETA").getPricePerShare(), 1e-9);
        // NOPE is added at a price of 5, and the refresh below is expected to leave that price
        // unchanged.
        ObdeTraManager.sharedManager().buyInvestmentsShares(broker, null, "", "", "", null, new Date(), "NOPE", 4.0, 5.0, 0.0);
        TestApp.idle(1000);
        clickRow(main.getWindow().getDecorView(), "Broker");
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        TestApp.idle(500);

        // Robolectric's WebView tells of no page load unless asked to: the chart's loads are recorded.
        WebView chart = find(find(page.getView(), InvestmentAccountChartVC.class), WebView.class);
        List<String> loaded = new ArrayList<>();
        // Called before a client is set, so the loads that follow reach the recording client
        // installed below.
        org.robolectric.Shadows.shadowOf(chart).performSuccessfulPageLoadClientCallbacks();
        chart.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Keeps every URL in the order it was loaded, so the chart page can be found just
                // before the script.
                loaded.add(url);
            }
        });

        // The server has a newer price for BETA and none for NOPE; the refresh button asks for both.
        quotes.putQuote("BETA", "Beta Inc", 14.0, "USD", new Date());
        page.getView().findViewById(R.id.btnRefreshRates).performClick();
        // A long wait, because the refresh makes one request per holding.
        TestApp.idle(3000);
        broker = account("Broker");
        // NOPE is unknown to the server: it keeps the price it had.
        assertEquals(14.0, broker.investmentHoldingForSymbol("BETA").getPricePerShare(), 1e-9);
        assertEquals(5.0, broker.investmentHoldingForSymbol("NOPE").getPricePerShare(), 1e-9);
        // The row shows 10 shares at the refreshed 14.
        assertTrue(TestApp.visibleTexts(page.getView()).contains("10 x 14 USD"));
        // The chart draws BETA from the server's price history.
        settle(1000);
        TestApp.idle(2000);
        settle(1000);
        String script = org.robolectric.Shadows.shadowOf(chart).getLastLoadedUrl();
        // The last load is the script call. It must carry BETA's series with the two history
        // prices, 12.0 and 12.75, as the last values of its points.
        assertTrue(script, script.startsWith("javascript:createChart(") && script.contains("name: 'BETA',data:[[")
                && script.contains(",12.0],[") && script.contains(",12.75]]"));
        // createChart runs on the chart page loaded before it, which is in the packaged assets with its library
        String chartPage = loaded.get(loaded.lastIndexOf(script) - 1);
        // The page is read from the app's assets, which must define the function the script calls.
        assertTrue(chartPage, TestApp.assetPage(chartPage).contains("function createChart("));
    }

    @Test
    public void historyQuotedInPenceIsGivenInPounds() throws Exception {
        start();
        // The quote page gives the upper-case pence code; the history rows are then in pence.
        quotes.putQuote("LSEP", "London Plc", 1300.0, "GBX", new Date());
        quotes.putHistory("LSEP", new Date(System.currentTimeMillis() - 24 * 3600 * 1000L), 1234.0);
        final List<List<InvestmentObjectInfo>> got = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        // as the holding of a GBP account asks for its price history
        InvestmentsRatesHelper.getDefaultHelper().getStocksInfoHistoryWithSymbol("LSEP", 0, "GBP", history -> {
            got.add(history);
            done.countDown();
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(1, got.get(0).size());
        // One history row is expected, converted from pence to pounds: 1234 / 100 = 12.34.
        assertEquals(12.34, got.get(0).get(0).getLastTradeAvg(), 1e-9);
    }

    @Test
    public void currencyHoldingsWhoseCodesShareALetterShowTheirOwnIcons() throws Exception {
        // as on a device: an icon file that is not there decodes to nothing, so the sign is drawn
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
        ObdeTraActivity main = start();
        // The account holds 100 UAH and 1000 USD, two currency codes that both start with U.
        Fragment page = openTravel(main, trade("UAH", 100, 0.025));
        settle(500);
        // UAH shows its hryvnia sign and USD its dollar sign: two icons, not one shared.
        ListView list = find(find(page.getView(), MWInvestmentAccountsList.class), ListView.class);
        List<Bitmap> icons = new ArrayList<>();
        // Only the visible list children are checked; rows without a holding cell are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            MWInvestmentHoldingTableViewCell cell = find(list.getChildAt(i), MWInvestmentHoldingTableViewCell.class);
            if (cell != null) {
                // Each holding row's icon is expected to be a bitmap drawable.
                icons.add(((BitmapDrawable) ((ImageView) cell.findViewById(R.id.iconImageView)).getDrawable()).getBitmap());
            }
        }
        assertEquals(2, icons.size());
        // Compares identity, so the two rows must not share a single bitmap object.
        assertNotSame(icons.get(0), icons.get(1));
    }

    @Test
    public void theAppStartsAgainAfterAnInvestmentAccountIsDeleted() throws Exception {
        start();
        // The account is made and deleted directly through the manager, so only the restart goes
        // through the screen.
        Account broker = brokerWith("LOCAL", 10, 12.5);
        TestApp.idle(1000);
        // as the accounts list's Delete does
        ObdeTraManager.sharedManager().deleteAccount(broker);
        TestApp.idle(500);
        // The app is started again while the deleted account's holding may still be referred to
        // elsewhere. The new cash account then has to show up in the list, with nothing of LOCAL
        // left.
        ObdeTraActivity main = TestApp.start();
        ObdeTraManager.sharedManager().createCashAccountWithName("Wallet", null, 10.0, "USD", true, null, null, true);
        TestApp.idle(1000);
        List<String> texts = TestApp.visibleTexts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Wallet") && !texts.contains("LOCAL"));
    }

    /** Opens a new currency-exchange account "Travel" holding the first trade's currency and 1000 USD. */
    private static Fragment openTravel(ObdeTraActivity main, InvestmentTransactionDTO first) {
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        ArrayList<InvestmentTransactionDTO> trades = new ArrayList<>();
        trades.add(first);
        // Every account made by openTravel also holds 1000 USD at 1.0, which the exchange test
        // counts on.
        trades.add(trade("USD", 1000, 1.0));
        manager.createForexAccountForUser(manager.getUser(), "Travel", "", "USD", null, true, false, true, null, trades);
        TestApp.idle(500);
        // Taps the "Travel" row of the account list; the tab content then holds that account's
        // page.
        clickRow(main.getWindow().getDecorView(), "Travel");
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /**
     * An opening trade with no commission, dated now and with an empty holding type. brokerWith
     * builds its trade in the same way.
     */
    static InvestmentTransactionDTO trade(String symbol, double shares, double price) {
        InvestmentTransactionDTO trade = new InvestmentTransactionDTO();
        trade.setSymbol(symbol);
        trade.setNumberOfShares(shares);
        trade.setPricePerShare(price);
        trade.setCommission(0.0);
        trade.setDate(new Date());
        trade.setHoldingType("");
        return trade;
    }

    /** Presses an entry of the holding's options sheet and opens the screen it starts. */
    private static Activity holdingOption(ObdeTraActivity main, Fragment page, int index) throws Exception {
        // Takes the first holding cell on the page, so with several holdings the options are
        // always those of the top row.
        MWInvestmentHoldingTableViewCell cell = find(page.getView(), MWInvestmentHoldingTableViewCell.class);
        cell.findViewById(R.id.optionButton).performClick();
        TestApp.idle(200);
        // The entry pressed is found by its tag, counting from 0 in the sheet.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.content).findViewWithTag(index).performClick();
        Activity form = TestApp.openNext(main);
        // The form's setup posts delayed work, and moving the clock lets it run before its fields
        // are used.
        settle(1000);
        return form;
    }

    /** The transaction form's field of that name in its shown transaction fragment. */
    static TransactionAmountField box(Activity form, String name) throws Exception {
        // The last fragment that is not hidden wins, so a form showing one transaction page out of
        // several gives that page.
        Fragment shown = null;
        for (Fragment f : ((android.support.v4.app.FragmentActivity) form).getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                shown = f;
            }
        }
        // getDeclaredField sees only the fields a class declares itself, so the search walks up
        // the superclasses until one declares the name.
        for (Class<?> c = shown.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field field = c.getDeclaredField(name);
                // The amount fields are not public, so access has to be opened before reading.
                field.setAccessible(true);
                return (TransactionAmountField) field.get(shown);
            } catch (NoSuchFieldException ignored) {
                // declared further up
            }
        }
        // Fails the test with the field name when no class in the chain has it.
        throw new AssertionError(name);
    }

    /** Runs the main looper with its clock moved on by the given time (posted delays fire). */
    static void settle(long millis) {
        // Short idles before and after let work posted without a delay run on both sides of the
        // clock move.
        TestApp.idle(50);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        TestApp.idle(50);
    }

    /** An investment account "Broker" in USD with no cash and one opening trade. */
    static Account brokerWith(String symbol, double shares, double price) {
        InvestmentTransactionDTO trade = new InvestmentTransactionDTO();
        trade.setSymbol(symbol);
        trade.setNumberOfShares(shares);
        trade.setPricePerShare(price);
        trade.setCommission(0.0);
        trade.setDate(new Date());
        trade.setHoldingType("");
        ArrayList<InvestmentTransactionDTO> trades = new ArrayList<>();
        trades.add(trade);
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        // The cash date is now and the opening cash is 0.0, which is the start of the buy test's
        // -100 and 50.
        return manager.createInvestmentAccountForUser(manager.getUser(), "Broker", "", 0.0, new Date(), "USD", null,
                true, false, true, null, trades);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row of a list on screen that shows the text. */
    static void clickRow(View view, String text) {
        // Only lists that are on screen are searched, so lists of hidden pages are passed over.
        if (view instanceof AdapterView && view.isShown()) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (TestApp.visibleTexts(list.getChildAt(i)).contains(text)) {
                    // Child indexes count from the first visible row, so the adapter position adds
                    // that offset: with row 3 first on screen, child 2 is position 5.
                    int position = list.getFirstVisiblePosition() + i;
                    // Passing the row view, position and id makes the click reach the list's
                    // item-click listener as a tap would.
                    list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                    TestApp.idle(500);
                    return;
                }
            }
        }
        // Lists where no row matched, and other groups, have their children searched in turn.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickRow(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static EditText[] editTexts(Activity activity) {
        // Without a container, fields are collected from the form's main content view.
        return editTexts(activity, R.id.viewContent);
    }

    private static EditText[] editTexts(Activity activity, int containerId) {
        java.util.List<EditText> found = new java.util.ArrayList<>();
        collect(activity.findViewById(containerId), found);
        // Fields come in tree order, so index 0 is the topmost shown field in the layout.
        return found.toArray(new EditText[0]);
    }

    private static void collect(View view, java.util.List<EditText> found) {
        // Hidden fields are left out, so indexes count only what a user could type into.
        if (view instanceof EditText && view.isShown()) {
            found.add((EditText) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
