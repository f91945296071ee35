package com.obdetra.androidphone.OnlineBanking;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.android.vending.billing.util.IabHelper;
import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localserver.GalleTiaServer;

/** How the bank's transactions become the app's: payee, description and the category maps. */
@RunWith(RobolectricTestRunner.class)
public class OnlineBankingRulesTest {

    /**
     * One bank whose three transactions each test one mapping rule.
     */
    @BeforeClass
    public static void startBank() throws Exception {
        GalleTiaServer bank = new GalleTiaServer();
        // Kept in OnlineBankingJobsTest.bank, the field stopBank reads.
        OnlineBankingJobsTest.bank = bank;
        // connect(main, "R") looks for "Bank R" and then the "R current" account.
        String code = "bank_r_xf";
        bank.addBank(code, "Bank R", "XF");
        bank.setLogin(code, "anna", "secret1");
        bank.addAccount(code, "anna", code + "-1", "R current", "account", 500, "USD");
        bank.addAccount(code, "anna", code + "-2", "R savings", "savings", 0, "USD");
        // a code of the category map: its category, under its parent
        bank.addTransaction(code + "-1", "1", -40, "USD", "Fuel station", "gas_and_fuel", "2026-12-01");
        // the customer's own category name wins over the bank's code; the payee from the extra data
        bank.addTransaction(code + "-1", "2", -12, "USD", "Card payment", "gas_and_fuel", "2026-12-02",
                new JSONObject().put("payee", "Corner Shop").put("customer_category_name", "Road trips"));
        // a code the map does not know: a category of that name; a payee equal to the bank's name is not taken
        bank.addTransaction(code + "-1", "3", 100, "USD", "Transfer in", "no_such_code", "2026-12-03",
                new JSONObject().put("payee", "Bank R"));
    }

    @AfterClass
    public static void stopBank() {
        OnlineBankingJobsTest.bank.stop();
    }

    @Test
    public void bankTransactionsMapToTheAppsTransactionsAndCategories() throws Exception {
        // OnlineBankingJobsTest's setUp does not run for this class, so the server address and
        // premium purchase are set here.
        RuntimeEnvironment.getApplication().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE).edit()
                .putString("GalleTiaBaseURL", OnlineBankingJobsTest.bank.url())
                .putString("YodleeBaseURL", "http://127.0.0.1:9").commit();
        IabHelper.setPurchaseForTesting(BillingManager.PRODUCT_PREMIUM_YEARLY, "ob-1", System.currentTimeMillis(),
                new java.util.Date(System.currentTimeMillis() + 100L * 24 * 3600 * 1000));
        ObdeTraActivity main = TestApp.start();
        Account account = OnlineBankingJobsTest.connect(main, "R");
        // All three transactions must be in before any is read.
        OnlineBankingJobsTest.waitFor(() -> account.transactionsHistoryCount() == 3);

        Category fuel = OnlineBankingJobsTest.transaction(account, "Fuel station").mainCategory();
        assertEquals(main.getString(R.string.CATEGORY_NAME_Gas_Fuel), fuel.getName());
        assertEquals(main.getString(R.string.CATEGORY_NAME_Automobile), fuel.getParentCategory().getName());

        Transaction card = OnlineBankingJobsTest.transaction(account, "Card payment");
        assertEquals("Road trips", card.mainCategory().getName());
        assertEquals("Corner Shop", card.getPayee().getName());
        assertEquals(-12, card.getAmount(), 0.001);

        Transaction transfer = OnlineBankingJobsTest.transaction(account, "Transfer in");
        // An unknown code is kept as the category's name; the payee "Transfer In" comes from the
        // description "Transfer in".
        assertEquals("no_such_code", transfer.mainCategory().getName());
        // not the bank: the payee comes from the description instead
        assertEquals("Transfer In", transfer.getPayee().getName());
        // the opening balance makes the balance the bank's
        assertEquals(500, account.balanceDisplayNumber(), 0.001);
    }
}
