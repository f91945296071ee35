package com.obdetra.androidphone.OnlineBanking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import localserver.GalleTiaServer;

/** The online banking jobs, each from the app's start: Accounts → add → online account. */
@RunWith(RobolectricTestRunner.class)
public class OnlineBankingJobsTest {

    private GalleTiaServer bank;

    @Before
    public void setUp() throws Exception {
        bank = new GalleTiaServer();
        bank.addBank("demo_bank_xf", "Demo Bank", "XF");
        bank.setLogin("demo_bank_xf", "anna", "secret1");
        bank.addAccount("demo_bank_xf", "anna", "501", "Current", "account", 1250.5, "USD");
        bank.addAccount("demo_bank_xf", "anna", "502", "Savings", "savings", 300, "USD");
        RuntimeEnvironment.getApplication().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE).edit()
                .putString("GalleTiaBaseURL", bank.url()).commit();
        IabHelper.setPurchaseForTesting(BillingManager.PRODUCT_PREMIUM_YEARLY, "ob-1", System.currentTimeMillis(),
                new java.util.Date(System.currentTimeMillis() + 100L * 24 * 3600 * 1000));
    }

    @After
    public void tearDown() {
        bank.stop();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    static Account account(String name) {
        for (Account a : ObdeTraManager.sharedManager().getUser().getAccounts()) {
            if (a.getName().equals(name)) {
                return a;
            }
        }
        return null;
    }

    /** Accounts tab: add → "New account" → online banking: the bank list. */
    static Activity openBankList(ObdeTraActivity main) throws Exception {
        User user = ObdeTraManager.sharedManager().getUser();
        user.setSyncLogin("me@example.com");
        ObdeTraManager.sharedManager().updateEntity(user);
        main.findViewById(R.id.btnAccounts).performClick();
        TestApp.idle(200);
        main.findViewById(R.id.btnAdd).performClick();
        TestApp.idle(200);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.MENU_TITLE_NEW_ACCOUNT)).performClick();
        TestApp.idle(200);
        Activity select = TestApp.openNext(main);
        select.findViewById(R.id.containerOnlineBanking).performClick();
        TestApp.idle(200);
        Activity banks = TestApp.openNext(select);
        TestApp.idle(2000);
        return banks;
    }

    /** Taps the bank's row in the bank list. */
    static void pickBank(Activity banks, String name) {
        ListView list = banks.findViewById(R.id.tableView);
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, name) != null) {
                list.performItemClick(row, i, i);
                TestApp.idle(1500);
                return;
            }
        }
        throw new AssertionError("bank not listed: " + name);
    }

    /**
     * Logs in on the bank's page shown in the web view, as its browser would: sends the form, then
     * hands the pages it is sent to (the stage message, then the return address) to the web view's client.
     */
    static void logIn(Activity connect, String login, String password) throws Exception {
        WebView web = connect.findViewById(R.id.webView);
        String page = shadowOf(web).getLastLoadedUrl();
        assertNotNull(page);
        HttpURLConnection post = (HttpURLConnection) new URL(page).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("login=" + URLEncoder.encode(login, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        }
        String stage = post.getHeaderField("Location");
        post.getInputStream().close();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, stage);
        TestApp.idle(300);
        HttpURLConnection get = (HttpURLConnection) new URL(page).openConnection();
        get.setInstanceFollowRedirects(false);
        String back = get.getHeaderField("Location");
        if (back != null) {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back);
        }
        TestApp.idle(500);
    }

    @Test
    public void connectABankAndPickItsAccounts() throws Exception {
        ObdeTraActivity main = TestApp.start();
        Activity banks = openBankList(main);
        pickBank(banks, "Demo Bank");
        Activity connect = TestApp.openNext(banks);
        TestApp.idle(1500);
        logIn(connect, "anna", "secret1");

        Activity pick = TestApp.openNext(connect);
        TestApp.idle(1500);
        ListView list = pick.findViewById(R.id.tableView);
        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).performClick();
        pick.findViewById(R.id.btnCreate).performClick();
        TestApp.idle(500);

        Account current = account("Current");
        assertNotNull(current);
        assertEquals(1250.5, current.balanceDisplayNumber(), 0.001);
        assertNotNull(current.getOnlineBankAccount());
        TestApp.returnResult(pick, connect);
        TestApp.returnResult(connect, banks);
        TestApp.idle(500);
        assertTrue(TestApp.visibleTexts(main.getWindow().getDecorView()).toString(), TestApp.visibleTexts(main.getWindow().getDecorView()).contains("Current"));
    }
}
