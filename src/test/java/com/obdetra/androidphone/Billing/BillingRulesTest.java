/*
 * Checks, against a local billing server, when premium and standard count as active and how a
 * purchase is reported. Each test seeds a store purchase through IabHelper's testing hook, points
 * the app's billing and subscription base URLs at the server, starts the app and reruns the
 * subscription check. validate then sends a premium purchase to the server for one user and waits
 * for its callback. IabHelper's test state is cleared before and after each test, and the server
 * is stopped after each one.
 */
package com.obdetra.androidphone.Billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.vending.billing.util.IabHelper;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Billing.MWBilling;
import com.obdetra.libmoneywiz.Billing.MWBillingProducsStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import localserver.BillingServer;

/** The rules subscriptions rest on: when a subscription counts as active, and which product is which. */
@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {

    /**
     * One day in milliseconds, taken from BillingJobsTest so both classes count days the same way.
     */
    static final long DAY = BillingJobsTest.DAY;

    BillingServer server;

    @Before
    public void storeAndServer() throws Exception {
        // Cleared first so a purchase seeded by an earlier test cannot show up in this one.
        IabHelper.resetForTesting();
        server = new BillingServer();
        // commit() writes at once, so both URLs are in place before TestApp.start builds the
        // billing objects that read them.
        RuntimeEnvironment.getApplication().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE).edit()
                .putString("MWBillingBaseURL", server.billingURL())
                .putString("MWSubscriptionsBaseURL", server.url()).commit();
    }

    @After
    public void stopServer() {
        IabHelper.resetForTesting();
        server.stop();
    }

    static void refreshStore() {
        // Rereads the store's purchases into BillingManager; settle then lets the asynchronous
        // check finish before anything is asserted.
        BillingManager.sharedInstance().checkActiveSubscriptions(null);
        BillingJobsTest.settle();
    }

    /** Asks the billing server to validate the user's premium; answers "ok" or the failure's text. */
    static String validate(String user) {
        List<String> outcome = new ArrayList<>();
        MWBilling.sharedBilling().validatePurchaseId("p-1", BillingManager.MW_PRODUCT_PREMIUM, "r-1", user,
                () -> outcome.add("ok"), error -> outcome.add(String.valueOf(error)));
        // Waits at most 50 rounds of 100 ms, so about five seconds, and stops as soon as either
        // callback has added an entry.
        for (int i = 0; i < 50 && outcome.isEmpty(); i++) {
            TestApp.idle(100);
        }
        // null when neither callback ran within the wait; otherwise the first answer recorded.
        return outcome.isEmpty() ? null : outcome.get(0);
    }

    @Test
    public void aSubscriptionCountsOnlyUntilItsExpiryDate() throws Exception {
        Date past = new Date(System.currentTimeMillis() - DAY);
        // The monthly purchase started 31 days ago and ended yesterday.
        IabHelper.setPurchaseForTesting(BillingManager.PRODUCT_PREMIUM_MONTHLY, "t-1", past.getTime() - 30 * DAY, past);
        TestApp.start();
        refreshStore();
        // Bought in the store, but expired yesterday.
        assertFalse(BillingManager.sharedInstance().isPremiumActive());
        // The expiry date is still reported even though the subscription no longer counts.
        assertEquals(past, BillingManager.sharedInstance().premiumSubscriptionExpireDate());

        // The billing server knows no subscription of this user: nothing is granted.
        assertFalse("ok".equals(validate("me@example.com")));
        assertFalse(MWBillingProducsStorage.defaultStorage().isProductActive(BillingManager.MW_PRODUCT_PREMIUM));

        // A grant that ended yesterday is stored but does not count; one that runs on does.
        server.grant("old@example.com", BillingManager.MW_PRODUCT_PREMIUM, past);
        assertFalse("ok".equals(validate("old@example.com")));
        assertFalse(BillingManager.sharedInstance().isPremiumActive());
        // (now / 1000 + 10 × 86400) × 1000 is ten days ahead with its milliseconds dropped; the
        // exact equality on the expiry date below depends on that.
        Date later = new Date((System.currentTimeMillis() / 1000 + 10 * 86400) * 1000);
        server.grant("me@example.com", BillingManager.MW_PRODUCT_PREMIUM, later);
        assertEquals("ok", validate("me@example.com"));
        assertTrue(BillingManager.sharedInstance().isPremiumActive());
        assertEquals(later, BillingManager.sharedInstance().premiumSubscriptionExpireDate());
        MWBillingProducsStorage.defaultStorage().addProduct(BillingManager.MW_PRODUCT_PREMIUM, "p-1", past, "r-1");
    }

    @Test
    public void theStandardProductUnlocksStandardOnlyAndIsReportedAsStandard() throws Exception {
        IabHelper.setPurchaseForTesting(BillingManager.PRODUCT_STANDARD, "t-2", System.currentTimeMillis(), null);
        TestApp.start();
        refreshStore();
        assertTrue(BillingManager.sharedInstance().isStandardActive());
        assertFalse(BillingManager.sharedInstance().isPremiumActive());
        // Report 0 as returned by BillingJobsTest.informed; its fields must name the standard
        // product and the type "standard".
        java.util.Map<String, String> report = BillingJobsTest.informed(server, 0);
        assertEquals(BillingManager.MW_PRODUCT_STANDARD, report.get("product_id"));
        assertEquals("standard", report.get("subscription_type"));
    }
}
