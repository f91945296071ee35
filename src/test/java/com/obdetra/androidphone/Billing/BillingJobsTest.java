/*
 * Runs subscription jobs against a local BillingServer whose URLs are written into the MW_PREFFS
 * preferences. Before each test IabHelper is reset and given three store products, and after each
 * test it is reset again and the server is stopped. Each test starts the app, opens Settings and
 * then Subscriptions where needed, and checks the page, the BillingManager state, and what the
 * server received: purchase reports through informed() and submissions through submitted().
 * Purchases are seeded with IabHelper.setPurchaseForTesting before TestApp.start. Waiting is done
 * by idling the main looper in fixed steps or by polling the server up to fifty times.
 */
package com.obdetra.androidphone.Billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.YodleeBankService;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import localserver.BillingServer;

/** Subscriptions jobs, each from the app's start (Settings, then Subscriptions). */
@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {

    /**
     * Milliseconds in a day, 24 × 3600 × 1000 = 86,400,000; being long, 300 × DAY (25,920,000,000)
     * is computed without int overflow.
     */
    static final long DAY = 24L * 3600 * 1000;

    BillingServer server;

    /** The store offers the three products; the billing and status pages are this machine's. */
    @Before
    public void storeAndServer() throws Exception {
        IabHelper.resetForTesting();
        IabHelper.setStoreProduct(BillingManager.PRODUCT_PREMIUM_MONTHLY, "$4.99");
        IabHelper.setStoreProduct(BillingManager.PRODUCT_PREMIUM_YEARLY, "$39.99");
        IabHelper.setStoreProduct(BillingManager.PRODUCT_STANDARD, "$9.99");
        server = new BillingServer();
        // Written in @Before, so the app reads this server's URLs when a test starts it; commit
        // writes the preferences synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE).edit()
                .putString("MWBillingBaseURL", server.billingURL())
                .putString("MWSubscriptionsBaseURL", server.url()).commit();
    }

    @After
    public void stopServer() {
        IabHelper.resetForTesting();
        server.stop();
    }

    static void settle() {
        TestApp.idle(300);
        // Idles, advances the main looper's clock 600 ms so delayed posts run, then idles again
        // for any work those posts queued.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        TestApp.idle(300);
    }

    static Fragment shownPage(ObdeTraActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** Settings tab, then its Subscriptions row. */
    static Fragment openSubscriptions(ObdeTraActivity main) {
        main.findViewById(R.id.btnSettings).performClick();
        settle();
        shownPage(main).getView().findViewById(R.id.btnSubscriptionSettings).performClick();
        settle();
        Fragment page = shownPage(main);
        assertEquals("SubscriptionsSettingsFragment", page.getClass().getSimpleName());
        return page;
    }

    /** The n-th purchase report the server got, waiting a little for the app's background thread. */
    static java.util.Map<String, String> informed(BillingServer server, int n) {
        // Keeps waiting while the server holds n or fewer reports, for at most 50 × 100 ms; if the
        // report never comes, the get that follows has no n-th entry.
        for (int i = 0; i < 50 && server.informed().size() <= n; i++) {
            TestApp.idle(100);
        }
        return server.informed().get(n);
    }

    static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void screenListsTheStoreProductsWithPricesAndTheFreeTier() throws Exception {
        ObdeTraActivity main = TestApp.start();
        Fragment page = openSubscriptions(main);
        // Each label is "Subscribe" followed by the store price set in storeAndServer.
        assertEquals("Subscribe $4.99", text(page, R.id.btnMonthly));
        assertEquals("Subscribe $39.99", text(page, R.id.btnYearly));
        assertEquals("Subscribe $9.99", text(page, R.id.btnStandard));
        assertTrue(page.getView().findViewById(R.id.btnYearly).isEnabled());
        assertEquals(main.getString(R.string.LBL_SYNCBITS_REQUIRES_PURCHASE), text(page, R.id.lblSubscriptionStatus));
    }

    @Test
    public void buyingEndsUnpaidAndPremiumStaysLocked() throws Exception {
        ObdeTraActivity main = TestApp.start();
        Fragment page = openSubscriptions(main);
        // With no purchase seeded the flow ends unpaid: premium stays off, ads stay visible, the
        // button stays enabled, and nothing is reported to the server.
        page.getView().findViewById(R.id.btnYearly).performClick();
        settle();
        assertFalse(BillingManager.sharedInstance().isPremiumActive());
        assertTrue(main.isAdBannedShouldBeVisible());
        assertEquals(main.getString(R.string.LBL_SYNCBITS_REQUIRES_PURCHASE), text(page, R.id.lblSubscriptionStatus));
        assertTrue(page.getView().findViewById(R.id.btnYearly).isEnabled());
        assertTrue(server.informed().isEmpty());
    }

    @Test
    public void restoringWithNothingBoughtRestoresNothing() throws Exception {
        ObdeTraActivity main = TestApp.start();
        Fragment page = openSubscriptions(main);
        page.getView().findViewById(R.id.btnRestorePurchases).performClick();
        settle();
        assertFalse(BillingManager.sharedInstance().isPremiumActive() || BillingManager.sharedInstance().isStandardActive());
        assertEquals(main.getString(R.string.LBL_SYNCBITS_REQUIRES_PURCHASE), text(page, R.id.lblSubscriptionStatus));
        assertTrue(server.informed().isEmpty());
    }

    /** Sets the sync login of the user; answers the one it had. */
    static String signInToSync(String login) {
        User user = ObdeTraManager.sharedManager().getUser();
        // The old login is returned so the test can put it back at its end.
        String before = user.getSyncLogin();
        user.setSyncLogin(login);
        ObdeTraManager.sharedManager().updateEntity(user);
        return before;
    }

    @Test
    public void freeTierShowsTheSyncSubscriptionWarningWhichOpensSubscriptions() throws Exception {
        ObdeTraActivity main = TestApp.start();
        ObdeTraManager.sharedManager().createCashAccountWithName("Wallet", null, 10.0, "USD", true, null, null, true);
        String before = signInToSync("me@example.com");
        main.findViewById(R.id.btnReports).performClick();
        settle();
        android.view.View warning = shownPage(main).getView().findViewById(R.id.warningView);
        assertNotNull(warning);
        assertTrue(main.isAdBannedShouldBeVisible());
        // signed out, the warning goes and the top bar's contents move back up
        android.view.ViewGroup bar = shownPage(main).getView().findViewById(R.id.viewTopBar);
        signInToSync("");
        // The settings-changed notification is posted by hand after the login changes, and the
        // page is expected to drop or restore the warning in response.
        ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_USER_SETTINGS_CHANGED", null);
        settle();
        assertNull(bar.findViewById(R.id.warningView));
        // Once the warning is removed, the first child of the top bar must have a top margin of 0
        // again.
        assertEquals(0, ((android.view.ViewGroup.MarginLayoutParams) bar.getChildAt(0).getLayoutParams()).topMargin);
        signInToSync("me@example.com");
        ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_USER_SETTINGS_CHANGED", null);
        settle();
        warning = shownPage(main).getView().findViewById(R.id.warningView);

        ((android.view.ViewGroup) warning).getChildAt(0).performClick();
        settle();
        assertEquals("SubscriptionsSettingsFragment", shownPage(main).getClass().getSimpleName());
        signInToSync(before);
    }

    @Test
    public void aPurchaseSetOnTheStandInUnlocksPremium() throws Exception {
        // An expiry 300 days ahead keeps the seeded purchase active throughout the test.
        Date expiry = new Date(System.currentTimeMillis() + 300 * DAY);
        IabHelper.setPurchaseForTesting(BillingManager.PRODUCT_PREMIUM_YEARLY, "token-1", System.currentTimeMillis(), expiry);
        ObdeTraActivity main = TestApp.start();
        ObdeTraManager.sharedManager().createCashAccountWithName("Wallet", null, 10.0, "USD", true, null, null, true);
        String before = signInToSync("me@example.com");
        settle();
        assertTrue(BillingManager.sharedInstance().isPremiumActive());
        assertFalse(main.isAdBannedShouldBeVisible());
        main.findViewById(R.id.btnReports).performClick();
        settle();
        assertNull(shownPage(main).getView().findViewById(R.id.warningView));

        Fragment page = openSubscriptions(main);
        // The status reads the premium label, a colon and a space, then the expiry formatted by
        // DateHelper.stringValue.
        assertEquals(main.getString(R.string.LBL_PREMIUM) + ": " + com.obdetra.libmoneywiz.Utils.DateHelper.stringValue(expiry),
                text(page, R.id.lblSubscriptionStatus));
        // With premium active, the monthly and standard buttons are disabled.
        assertFalse(page.getView().findViewById(R.id.btnMonthly).isEnabled());
        assertFalse(page.getView().findViewById(R.id.btnStandard).isEnabled());
        // At start the app told the billing server (here, this machine's) of the store purchase.
        assertEquals("mw-premium", informed(server, 0).get("product_id"));
        signInToSync(before);
    }

    @Test
    public void aPremiumPurchaseIsToldToTheStatusServerForTheBankLogin() throws Exception {
        TestApp.start();
        // the app's login at the online-banking provider, as connecting a Yodlee bank stores it
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        // Creates a bank and a bank user in the model; the fetch-info JSON carries loginName
        // cons-1, which the status submission is expected to send as username=cons-1.
        OnlineBank bank = manager.createOnlineBankForUser(manager.getUser(), YodleeBankService.serviceId(), "-1", "Dummy bank");
        OnlineBankUser consumer = manager.createOnlineBankUserForBank(bank, "1", "x");
        consumer.setOnlineDataFetchInfo("{\"loginName\":\"cons-1\",\"passwordHash\":\"p\"}");
        manager.updateEntity(consumer);
        IabHelper.setPurchaseForTesting(BillingManager.PRODUCT_PREMIUM_MONTHLY, "token-2", System.currentTimeMillis(),
                new Date(System.currentTimeMillis() + 300 * DAY));
        // Started a second time, after the bank login and the monthly purchase now exist.
        TestApp.start();
        // Polls up to 50 × 100 ms for any submission; the assertion message prints whatever
        // arrived.
        for (int i = 0; i < 50 && server.submitted().isEmpty(); i++) {
            TestApp.idle(100);
        }
        assertTrue(server.submitted().toString(), server.submitted().toString().contains("username=cons-1"));
    }
}
