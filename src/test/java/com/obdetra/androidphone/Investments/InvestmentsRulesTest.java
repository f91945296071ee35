package com.obdetra.androidphone.Investments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AuxFiles.InvestmentTransactionDTO;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.androidphone.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;

/** The rules the investment jobs rest on: cost basis, gains and exchange. */
@RunWith(RobolectricTestRunner.class)
public class InvestmentsRulesTest {

    /**
     * Idles 100 ms so the app's background work settles, then clears the holding's caches so each
     * read is computed from the transactions booked so far.
     */
    private static InvestmentHolding holding(String account, String symbol) {
        TestApp.idle(100);
        InvestmentHolding holding = InvestmentsJobsTest.account(account).investmentHoldingForSymbol(symbol);
        holding.invalidateCaches();
        return holding;
    }

    private static Date daysAgo(int days) {
        // The 24L makes the product long: 30 days is 2,592,000,000 ms, which would overflow an
        // int.
        return new Date(System.currentTimeMillis() - days * 24L * 60 * 60 * 1000);
    }

    @Test
    public void costBasisAveragesBuysAndSellsAndTakesAHandSetValue() throws Exception {
        InvestmentsJobsTest.start();
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        // The broker starts with 10 CB shares at 12.5, so 125 of cost.
        Account broker = InvestmentsJobsTest.brokerWith("CB", 10, 12.5);
        manager.buyInvestmentsShares(broker, null, "", "", "", null, daysAgo(0), "CB", 10.0, 20.0, 0.0);
        // 325 is the opening 125 plus this buy's 10 × 20.
        assertEquals(325.0, holding("Broker", "CB").costBasis(), 1e-9);
        // Sells all 20 shares held.
        manager.sellInvestmentsShares(broker, null, "", "", "", null, daysAgo(0), "CB", 20.0, 30.0, 0.0);
        // No shares left: nothing of the old cost carries over to the next buy.
        assertEquals(0.0, holding("Broker", "CB").costBasis(), 1e-9);
        manager.buyInvestmentsShares(broker, null, "", "", "", null, daysAgo(0), "CB", 4.0, 50.0, 0.0);
        // 4 × 50 = 200.
        assertEquals(200.0, holding("Broker", "CB").costBasis(), 1e-9);
        // Sets the cost basis of the 4 shares to 180 by hand.
        manager.updateInvestmentHolding(holding("Broker", "CB"), 180.0);
        // 240 = 180 + 1 × 60, over 4 + 1 = 5 shares.
        manager.buyInvestmentsShares(broker, null, "", "", "", null, daysAgo(0), "CB", 1.0, 60.0, 0.0);
        // A cost basis set by hand stands, and later buys add to it.
        assertEquals(240.0, holding("Broker", "CB").costBasis(), 1e-9);
        assertEquals(5.0, holding("Broker", "CB").getNumberOfShares(), 1e-9);
    }

    @Test
    public void gainIsMarketValueLessCostPlusIncomeOfTheSymbol() throws Exception {
        InvestmentsJobsTest.start();
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        Account broker = InvestmentsJobsTest.brokerWith("GN", 10, 12.5);
        manager.updateInvestmentHolding(holding("Broker", "GN"), 15.0, new Date());
        InvestmentHolding gn = holding("Broker", "GN");
        // 25 = 10 shares × (15 − 12.5); 0.2 = 25 over the 125 cost.
        assertEquals(25.0, gn.gain(), 1e-9);
        assertEquals(0.2, gn.changePercents(), 1e-9);
        // The last argument ties this 7 deposit to the GN symbol, so it is income of that symbol.
        manager.createDepositTransactionForAccount(broker, null, "Dividend", "", "USD", 1.0, 7.0, 7.0, 0.0, new Date(),
                new ArrayList<>(), new ArrayList<>(), null, null, "", new ArrayList<>(), "GN");
        gn = holding("Broker", "GN");
        // Income booked against the symbol (a dividend) counts toward its gain.
        assertEquals(32.0, gn.gain(), 1e-9);
        // The deposit also lands on the account's cash side.
        assertEquals(7.0, InvestmentsJobsTest.account("Broker").getBallance(), 1e-9);
    }

    @Test
    public void exchangeMovesCostAndTakesTheFeeFromItsSide() throws Exception {
        InvestmentsJobsTest.start();
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        ArrayList<InvestmentTransactionDTO> trades = new ArrayList<>();
        // 100 EUR at 1.1 gives 110 of cost; 1000 USD at 1.0 gives 1000.
        trades.add(InvestmentsJobsTest.trade("EUR", 100, 1.1));
        trades.add(InvestmentsJobsTest.trade("USD", 1000, 1.0));
        Account travel = manager.createForexAccountForUser(manager.getUser(), "Travel", "", "USD", null, true, false, true, null, trades);
        // 40 EUR for 44 USD, the 1 USD fee taken from what is received
        manager.exchangeInvestmentsShares(travel, null, "", null, null, null, new Date(), "EUR", "USD", 40.0, 44.0, 1.0, "USD");
        assertEquals(60.0, holding("Travel", "EUR").getNumberOfShares(), 1e-9);
        // The 40 EUR that leave take their share of the cost: 110 × 60 / 100 = 66.
        assertEquals(66.0, holding("Travel", "EUR").costBasis(), 1e-9);
        // 1000 + 44 − 1; received USD is counted at its own amount, so cost equals shares.
        assertEquals(1043.0, holding("Travel", "USD").getNumberOfShares(), 1e-9);
        assertEquals(1043.0, holding("Travel", "USD").costBasis(), 1e-9);
        // 110 USD for 100 EUR, a 2 USD fee taken from what is given
        manager.exchangeInvestmentsShares(travel, null, "", null, null, null, new Date(), "USD", "EUR", 110.0, 100.0, 2.0, "USD");
        assertEquals(160.0, holding("Travel", "EUR").getNumberOfShares(), 1e-9);
        // 1043 − 110 − 2; the EUR side gets 60 + 100.
        assertEquals(931.0, holding("Travel", "USD").getNumberOfShares(), 1e-9);
        assertEquals(931.0, holding("Travel", "USD").costBasis(), 1e-9);
        // The account's cash side: -44 for the first exchange, -(110 + 2) for the second.
        assertEquals(-156.0, InvestmentsJobsTest.account("Travel").getBallance(), 1e-9);
    }

    @Test
    public void theChartPageKeepsItsXAxisToThePricesOwnPeriod() throws Exception {
        // Manual prices come padded with a point a thousand years back; a WebView runs no script
        // here, so the page the account's chart loads is read: it bounds its x axis.
        String page = TestApp.assetPage("file:///android_asset/HighCharts/HTMLCharts/InvestmentSharesPrices.html");
        // (?s) lets the dots match across the page's lines; \w+ accepts a name or a number for min
        // and max.
        assertTrue(page.matches("(?s).*xAxis: \\{type: 'datetime', min: \\w+, max: \\w+\\}.*"));
    }
}
