/*
 * Drives the app's online-banking screens under Robolectric against a local bank server, which is
 * started once for the class and filled with five banks. `setUp` points the app's preferences at
 * that server and records a premium purchase before each test. The static helpers chain into one
 * flow: `openBankList`, `pickBank`, the connect activity from `openNext`, `logIn`,
 * `createFirstAccount`, then `returnResult` back to the list. `connect` wraps this flow and waits
 * for the first sync. Later tests reuse it and then refresh, disconnect or change the server's
 * password so that refreshes fail. Account lookups use names that carry each bank's letter,
 * because accounts from earlier tests stay in the model.
 */
package com.obdetra.androidphone.OnlineBanking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts.OnlineBankConnectActivity;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia.GalleTiaBankService;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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

    /** The bank server of this class's tests; each test uses its own bank (the app's model lives on between them). */
    static GalleTiaServer bank;

    /**
     * Runs once before any test. Each letter gets a bank, a login, a current account of 1250.5
     * USD, a savings account of 300 USD, and one -40 transaction on the current account.
     */
    @BeforeClass
    public static void startBank() throws Exception {
        bank = new GalleTiaServer();
        for (String letter : new String[]{"A", "B", "C", "D", "E"}) {
            // For example, "C" gives the code "bank_c_xf", the account ids "bank_c_xf-1" and
            // "bank_c_xf-2", and the names "C current" and "C savings", which the tests look up
            // later.
            String code = "bank_" + letter.toLowerCase() + "_xf";
            bank.addBank(code, "Bank " + letter, "XF");
            bank.setLogin(code, "anna", "secret1");
            bank.addAccount(code, "anna", code + "-1", letter + " current", "account", 1250.5, "USD");
            bank.addAccount(code, "anna", code + "-2", letter + " savings", "savings", 300, "USD");
            bank.addTransaction(code + "-1", "1", -40, "USD", "Fuel station", "gas_and_fuel", "2026-12-01");
        }
    }

    /**
     * Stops the shared server only after every test of the class has run.
     */
    @AfterClass
    public static void stopBank() {
        bank.stop();
    }

    @Before
    public void setUp() {
        // Written with commit, not apply, so the values are stored before the test starts the app.
        RuntimeEnvironment.getApplication().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE).edit()
                .putString("GalleTiaBaseURL", bank.url())
                // no Yodlee server here: its requests go to a closed port of this machine
                .putString("YodleeBaseURL", "http://127.0.0.1:9").commit();
        // Records a yearly premium purchase that expires 100 days from now. The 100L keeps the
        // product 8,640,000,000 ms in long arithmetic; as an int it would overflow past 2^31.
        IabHelper.setPurchaseForTesting(BillingManager.PRODUCT_PREMIUM_YEARLY, "ob-1", System.currentTimeMillis(),
                new java.util.Date(System.currentTimeMillis() + 100L * 24 * 3600 * 1000));
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals the given
     * string exactly, returning null when none matches. contentEquals compares against any
     * CharSequence, so styled text matches too.
     */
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

    /** Lets the app work (its fetches run in the background) until the condition holds, at most 20 s. */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        // Polls at most 100 times, idling 200 ms each time, which caps the wait at 20 s. A timeout
        // returns silently, so callers assert the condition afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            TestApp.idle(200);
        }
    }

    /**
     * Returns the first of the user's accounts whose name matches exactly, or null.
     */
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
        // Gives the user a sync login and stores it through `updateEntity` before the Accounts tab
        // is opened.
        User user = ObdeTraManager.sharedManager().getUser();
        user.setSyncLogin("me@example.com");
        ObdeTraManager.sharedManager().updateEntity(user);
        main.findViewById(R.id.btnAccounts).performClick();
        TestApp.idle(200);
        main.findViewById(R.id.btnAdd).performClick();
        TestApp.idle(200);
        // The add button opens a dialog; this taps its new-account entry. It throws a
        // NullPointerException if that text is missing.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.MENU_TITLE_NEW_ACCOUNT)).performClick();
        TestApp.idle(200);
        // `openNext` yields the activity started from the given one, first the account-type screen
        // and then the bank list.
        Activity select = TestApp.openNext(main);
        select.findViewById(R.id.containerOnlineBanking).performClick();
        TestApp.idle(200);
        Activity banks = TestApp.openNext(select);
        // Allows 2 s for the bank list to fill.
        TestApp.idle(2000);
        return banks;
    }

    /** Taps the bank's row of the data provider ("GalleTia", "GalleTiaPartner", "Yodlee") in the bank list. */
    static void pickBank(Activity banks, String name, String provider) {
        ListView list = banks.findViewById(R.id.tableView);
        // Starts after the header views. `getView` with a null convert view builds a new row for
        // every position, so rows not on screen are checked too.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A row matches only when both its bank name and its provider label match, because one
            // bank can be listed under more than one provider.
            if (find(row, name) != null && provider.contentEquals(((TextView) row.findViewById(R.id.detailTextLabel)).getText())) {
                list.performItemClick(row, i, i);
                TestApp.idle(1500);
                return;
            }
        }
        // Fails the test when no row has that name with that provider.
        throw new AssertionError("bank not listed: " + name);
    }

    /**
     * Logs in on the bank's page shown in the web view, as its browser would: sends the form, then
     * hands the pages it is sent to (the stage message, then the return address) to the web view's client.
     */
    static void logIn(Activity connect, String login, String password) throws Exception {
        WebView web = connect.findViewById(R.id.webView);
        // The page URL is known only once the connect activity has loaded it into the web view.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String page = shadowOf(web).getLastLoadedUrl();
        assertNotNull(page);
        // Robolectric's web view runs no page, so the form is posted directly. Redirects are not
        // followed, so the Location header can be read.
        HttpURLConnection post = (HttpURLConnection) new URL(page).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("login=" + URLEncoder.encode(login, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        }
        // `getHeaderField` sends the request. The redirect target is then handed to the web view's
        // client, just as a real load would hand it.
        String stage = post.getHeaderField("Location");
        post.getInputStream().close();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, stage);
        TestApp.idle(300);
        // A second request for the same page, again without following redirects, gives the return
        // address in Location. If the server gives none, nothing more is handed on.
        HttpURLConnection get = (HttpURLConnection) new URL(page).openConnection();
        get.setInstanceFollowRedirects(false);
        String back = get.getHeaderField("Location");
        if (back != null) {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back);
        }
        TestApp.idle(500);
    }

    /** Job 1 up to the created account: the bank list, the bank, its login page, the account to create. */
    static Account connect(ObdeTraActivity main, String letter) throws Exception {
        Activity banks = openBankList(main);
        pickBank(banks, "Bank " + letter, "GalleTia");
        Activity connect = TestApp.openNext(banks);
        logIn(connect, "anna", "secret1");
        createFirstAccount(connect);
        // Delivers the connect activity's result to the bank list, as finishing it would.
        TestApp.returnResult(connect, banks);
        Account current = account(letter + " current");
        assertNotNull(current);
        // Waits until the account has history and has stopped syncing, so callers see the imported
        // data.
        waitFor(() -> current.transactionsHistoryCount() > 0 && !current.getOnlineBankAccount().isSyncing());
        return current;
    }

    /** The accounts of the connected login: checks the first and creates it. */
    static void createFirstAccount(Activity connect) throws Exception {
        Activity pick = TestApp.openNext(connect);
        ListView list = pick.findViewById(R.id.tableView);
        // Waits for the connected login's two accounts. Tapping row 0 selects only the first one,
        // which is why "A savings" is later absent.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).performClick();
        pick.findViewById(R.id.btnCreate).performClick();
        TestApp.idle(500);
        TestApp.returnResult(pick, connect);
    }

    /**
     * Returns the first transaction with that description, or null. Calling equals on the
     * description avoids a NullPointerException when getDesc is null.
     */
    static Transaction transaction(Account account, String description) {
        for (Transaction t : account.transactionsHistory()) {
            if (description.equals(t.getDesc())) {
                return t;
            }
        }
        return null;
    }

    @Test
    public void connectABankAndPickItsAccounts() throws Exception {
        ObdeTraActivity main = TestApp.start();
        Account current = connect(main, "A");

        // Matches the server's figures: balance 1250.5 and the -40 fuel transaction.
        assertEquals(1250.5, current.balanceDisplayNumber(), 0.001);
        assertEquals(-40, transaction(current, "Fuel station").getAmount(), 0.001);
        assertNull(account("A savings"));
        TestApp.idle(500);
        List<String> screen = TestApp.visibleTexts(main.getWindow().getDecorView());
        assertTrue(screen.toString(), screen.contains("A current"));
    }

    @Test
    public void refreshBringsNewTransactionsWithMappedCategories() throws Exception {
        ObdeTraActivity main = TestApp.start();
        Account current = connect(main, "B");
        // Transaction id "2" is new to the server, and the balance drops from 1250.5 to 1235.
        bank.addTransaction("bank_b_xf-1", "2", -15.5, "USD", "Highway fuel", "gas_and_fuel", "2026-12-12");
        bank.setBalance("bank_b_xf-1", 1235);

        Transaction fuel = refresh(main, current, "Highway fuel");
        assertNotNull(fuel);
        assertEquals(-15.5, fuel.getAmount(), 0.001);
        Category category = fuel.mainCategory();
        // The server's category code must land on Gas & Fuel under Automobile.
        assertEquals(main.getString(R.string.CATEGORY_NAME_Gas_Fuel), category.getName());
        assertEquals(main.getString(R.string.CATEGORY_NAME_Automobile), category.getParentCategory().getName());
        assertEquals(1235, current.balanceDisplayNumber(), 0.001);
        TestApp.idle(500);
        assertTrue(TestApp.visibleTexts(main.getWindow().getDecorView()).contains("Highway fuel"));
    }

    @Test
    public void disconnectKeepsTheAccountAndItsTransactions() throws Exception {
        ObdeTraActivity main = TestApp.start();
        Account current = connect(main, "C");
        main.findViewById(R.id.btnAccounts).performClick();
        TestApp.idle(300);
        openAccountPage(main, "C current");
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        page.getView().findViewById(R.id.btnEditAccount).performClick();
        TestApp.idle(300);
        // The edit button opens a dialog; this picks its edit entry.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.LBL_EDIT_ACCOUNT)).performClick();
        TestApp.idle(300);
        Activity edit = TestApp.openNext(main);
        find(edit.getWindow().getDecorView(), edit.getString(R.string.LBL_DISCONNECT_ONLINE_BANKING)).performClick();
        TestApp.idle(300);
        // Kept so the disconnect button can be found in this same dialog after its message is
        // checked.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(edit.getString(R.string.ALERT_DISCONNECT_ONLINE_ACCOUNT), TestApp.latestDialogMessage());
        find(sheet.getWindow().getDecorView(), edit.getString(R.string.LBL_DISCONNECT)).performClick();
        TestApp.idle(500);

        // After disconnecting, only the online link is gone; the history and the balance of 1250.5
        // remain.
        assertNull(current.getOnlineBankAccount());
        assertTrue(!current.isOnlineAccount());
        assertNotNull(transaction(current, "Fuel station"));
        assertEquals(1250.5, current.balanceDisplayNumber(), 0.001);
    }

    @Test
    public void wrongCredentialsAreRefused() throws Exception {
        ObdeTraActivity main = TestApp.start();
        // at the bank's login page: the page tells the app of the error, no account list opens
        Activity banks = openBankList(main);
        pickBank(banks, "Bank D", "GalleTia");
        Activity connect = TestApp.openNext(banks);
        logIn(connect, "anna", "wrong");
        // A refused login starts no account picker and sets the failed result code.
        assertNull(shadowOf(connect).getNextStartedActivity());
        assertEquals(OnlineBankConnectActivity.ACTIVITY_RESULT_FAILED, shadowOf(connect).getResultCode());
        assertNull(account("D current"));

        // at a refresh, once the bank no longer takes the stored login: the refresh error alert
        connect.onBackPressed();
        banks.onBackPressed();
        TestApp.idle(300);
        Account current = connect(main, "D");
        main.findViewById(R.id.btnAccounts).performClick();
        TestApp.idle(300);
        openAccountPage(main, "D current");
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        // A first refresh with the valid login must finish before the password changes, so the
        // failure below comes from the second refresh.
        page.getView().findViewById(R.id.btnAdd).performClick();   // a refresh that works
        waitFor(() -> !current.getOnlineBankAccount().getOnlineUser().isRefreshing() && !current.getOnlineBankAccount().isSyncing());
        // The stored password no longer matches on the server, so the next refresh is refused.
        bank.setLogin("bank_d_xf", "anna", "changed");
        page.getView().findViewById(R.id.btnAdd).performClick();
        waitFor(() -> main.getString(R.string.ALERT_ONLINE_ACCOUNT_REFRESH_ERROR).equals(TestApp.latestDialogMessage()));
        assertEquals(main.getString(R.string.ALERT_ONLINE_ACCOUNT_REFRESH_ERROR), TestApp.latestDialogMessage());
        assertNotNull(current.getOnlineBankAccount().getOnlineUser().getLastRefreshError());
    }

    @Test
    public void reconnectAfterTheBankAsksForIt() throws Exception {
        ObdeTraActivity main = TestApp.start();
        Account current = connect(main, "E");
        OnlineBankUser user = current.getOnlineBankAccount().getOnlineUser();
        main.findViewById(R.id.btnAccounts).performClick();
        TestApp.idle(300);
        openAccountPage(main, "E current");
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        page.getView().findViewById(R.id.btnAdd).performClick();   // a refresh that works
        waitFor(() -> !user.isRefreshing() && !current.getOnlineBankAccount().isSyncing());
        bank.setLogin("bank_e_xf", "anna", "changed");
        // Refused for the same reason as in the previous test.
        page.getView().findViewById(R.id.btnAdd).performClick();   // refused: the connection is now inactive
        waitFor(() -> !user.isRefreshing());
        // the app's periodic check of its bank users (every 5 minutes, once the first data sync
        // after start is done; no sync server here) reads the connection's state
        ObdeTraManager.sharedManager().getUser().isDataSyncedAfterStartup = true;
        ObdeTraManager.sharedManager().notifyOnlineBankUserRefreshFailed(user);
        waitFor(() -> user.getStatus() == 1);
        assertEquals(1, user.getStatus().intValue());

        // Added before reconnecting, so its arrival shows that a refresh ran after the new login.
        bank.addTransaction("bank_e_xf-1", "2", 20, "USD", "Refund", "refunds", "2026-12-12");
        // With status 1, the refresh button opens the bank's page instead of refreshing.
        page.getView().findViewById(R.id.btnAdd).performClick();   // now opens the bank's page again
        Activity reconnect = TestApp.openNext(main);
        logIn(reconnect, "anna", "changed");
        waitFor(() -> user.getStatus() == 0 && transaction(current, "Refund") != null);
        assertEquals(0, user.getStatus().intValue());
        assertNotNull(transaction(current, "Refund"));
        // The reconnect activity closes itself after the login succeeds.
        assertTrue(reconnect.isFinishing());
    }

    /** The public IP the app reads for a new online banking login. */
    @Implements(URLHelper.class)
    public static class ShadowPublicIp {
        @Implementation
        public static String getRealLocalIpAddress() {
            return "10.0.0.8";
        }
    }

    @Test
    @Config(shadows = ShadowPublicIp.class)
    public void newBankLoginIsMadeWhenTheIpDigitsSumToNine() {
        // one of the login's letters is picked at random: 200 tries take each pick
        for (int i = 0; i < 200; i++) {
            // Input and expected output are both 32 lowercase letters. The 200 runs cover the
            // random choice that `verifyUsername` makes.
            String login = GalleTiaBankService.verifyUsername("abcdefghijklmnopqrstuvwxyzabcdef");
            assertTrue(login, login.matches("[a-z]{32}"));
        }
    }

    /** Accounts tab, the account's page and its refresh button: the bank's transaction once the refresh ends. */
    static Transaction refresh(ObdeTraActivity main, Account account, String description) {
        main.findViewById(R.id.btnAccounts).performClick();
        TestApp.idle(300);
        openAccountPage(main, account.getName());
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        page.getView().findViewById(R.id.btnAdd).performClick();
        // `waitFor` returns nothing, so the transaction is looked up again. The result is null if
        // the wait timed out.
        waitFor(() -> transaction(account, description) != null && !account.getOnlineBankAccount().isSyncing());
        return transaction(account, description);
    }

    /** Taps the account's row in the Accounts list: its page. */
    static void openAccountPage(ObdeTraActivity main, String name) {
        // Finds the name's text view, then climbs its parents until it reaches the view that sits
        // directly in the ListView, which is the row itself.
        View row = find(main.getWindow().getDecorView(), name);
        assertNotNull(name, row);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        // The list gives the row's adapter position and item id, which `performItemClick` needs to
        // reach the list's click listener.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        TestApp.idle(500);
    }
}
