/*
 * Drives online banking through the Yodlee path against two local servers: a Yodlee server holding
 * three test banks and a GalleTia server with none. The servers start once for the class and stay
 * up for all its tests. Before each test the app's two provider base URLs point at them and a
 * yearly premium purchase is seeded. yodleeLogIn walks from the bank list to the login screen,
 * passes the captcha page when the app shows it, then hands over to logInYodleeForm. That fills
 * the first two text fields with user and password, presses next and waits for one of three
 * outcomes: a next activity, the error frame or the token form. The tests then pick the first
 * account and check balances, mapped categories, error text and the token step.
 */
package com.obdetra.androidphone.OnlineBanking;

import static com.obdetra.androidphone.OnlineBanking.OnlineBankingJobsTest.account;
import static com.obdetra.androidphone.OnlineBanking.OnlineBankingJobsTest.createFirstAccount;
import static com.obdetra.androidphone.OnlineBanking.OnlineBankingJobsTest.refresh;
import static com.obdetra.androidphone.OnlineBanking.OnlineBankingJobsTest.openBankList;
import static com.obdetra.androidphone.OnlineBanking.OnlineBankingJobsTest.pickBank;
import static com.obdetra.androidphone.OnlineBanking.OnlineBankingJobsTest.transaction;
import static com.obdetra.androidphone.OnlineBanking.OnlineBankingJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.API.YIAPIRequestManager;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.API.YIError;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.YodleeBankService;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import localserver.GalleTiaServer;
import localserver.YodleeServer;

/**
 * The online banking jobs through the Yodlee provider, from the app's start: Accounts -> add ->
 * online account -> a Yodlee bank -> its login form -> its accounts. (A class of its own: the
 * Yodlee service keeps its session and bank list in static fields for the whole run, and the
 * other classes send its requests nowhere.)
 */
@RunWith(RobolectricTestRunner.class)
public class YodleeJobsTest {

    /**
     * One server for the whole class, so transactions and balances added by a test stay for the
     * tests after it.
     */
    static YodleeServer yodlee;
    /** Holds no banks: the GalleTia services' lists come back empty. */
    static GalleTiaServer galleTia;

    @BeforeClass
    public static void startServers() throws Exception {
        galleTia = new GalleTiaServer();
        yodlee = new YodleeServer();
        // Banks 301, 302 and 303 share one login, anna / secret1. Each holds checking at id + "1"
        // and savings at id + "2", and its checking has a −30.5 Grocer transaction.
        for (String[] bank : new String[][]{{"301", "YF"}, {"302", "YG"}, {"303", "YH"}}) {
            String id = bank[0];
            String name = bank[1];
            yodlee.addBank(id, "Bank " + name, "US", "bank");
            yodlee.setLogin(id, "anna", "secret1");
            yodlee.addAccount(id, "anna", id + "1", name + " checking", "checking", 900.25, "USD");
            yodlee.addAccount(id, "anna", id + "2", name + " savings", "savings", 40, "USD");
            yodlee.addTransaction(id + "1", "t1", -30.5, "USD", "Grocer", "Groceries", "2026-12-01");
        }
        // Only YF's checking (3011) also holds a 250 credit.
        yodlee.addTransaction("3011", "t0", 250, "USD", "Paycheck", "Paychecks/Salary", "2026-11-30");
        // Only bank 303 (YH) asks for a token, and it accepts only 123456.
        yodlee.setMfaToken("303", "123456");
    }

    @AfterClass
    public static void stopServers() {
        yodlee.stop();
        galleTia.stop();
    }

    @Before
    public void setUp() {
        // commit() writes the URLs at once, before TestApp.start in the test reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE).edit()
                .putString("GalleTiaBaseURL", galleTia.url())
                .putString("YodleeBaseURL", yodlee.url()).commit();
        // The purchase starts now and ends 100 days ahead, so each test starts with a current
        // yearly premium.
        IabHelper.setPurchaseForTesting(BillingManager.PRODUCT_PREMIUM_YEARLY, "ob-1", System.currentTimeMillis(),
                new java.util.Date(System.currentTimeMillis() + 100L * 24 * 3600 * 1000));
    }

    /** Lets delayed tasks of the main looper (taps posted for later) run. */
    static void settle() {
        // Moves the main looper's clock 300 ms ahead, so tasks posted with a delay up to then run;
        // TestApp.idle follows for other pending work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TestApp.idle(200);
    }

    /**
     * Depth-first walk in child order, adding to and returning the same list. Callers rely on this
     * order: field 0 gets the user, field 1 the password.
     */
    static List<EditText> editTexts(View v, List<EditText> found) {
        if (v instanceof EditText) {
            found.add((EditText) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                editTexts(((ViewGroup) v).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * The Yodlee bank's login screen: passes the vendor's captcha page when the app shows it (its
     * first Yodlee connection), fills the bank's login form and presses next.
     */
    static Activity yodleeLogIn(ObdeTraActivity main, String name, String password) throws Exception {
        Activity banks = openBankList(main);
        // The bank's name is "Bank " plus the short name, as registered on the Yodlee server.
        pickBank(banks, "Bank " + name, "Yodlee");
        Activity connect = TestApp.openNext(banks);
        WebView web = connect.findViewById(R.id.webView);
        ViewGroup form = connect.findViewById(R.id.loginFormView);
        // Either the captcha page shows, or the login form is already built with its two fields.
        waitFor(() -> web.getVisibility() == View.VISIBLE || editTexts(form, new ArrayList<>()).size() == 2);
        if (web.getVisibility() == View.VISIBLE) {
            // Calls the web view client's page-finished hook directly with this URL, since no page
            // loads here.
            shadowOf(web).getWebViewClient().onPageFinished(web, "https://captcha.example/check?continue=yes");
        }
        // Once the captcha step is past, the two login fields must appear before they can be
        // filled.
        waitFor(() -> editTexts(form, new ArrayList<>()).size() == 2);
        logInYodleeForm(connect, password);
        return connect;
    }

    static void logInYodleeForm(Activity connect, String password) {
        List<EditText> fields = editTexts(connect.findViewById(R.id.loginFormView), new ArrayList<>());
        fields.get(0).setText("anna");
        fields.get(1).setText(password);
        // The click's work is posted to the main looper, so settle runs it before the wait.
        connect.findViewById(R.id.nextButton).performClick();
        settle();
        // Ends on any outcome the form can lead to; each test then checks which one it got.
        waitFor(() -> shadowOf(connect).peekNextStartedActivity() != null
                || connect.findViewById(R.id.errorFrameView).getVisibility() == View.VISIBLE
                || connect.findViewById(R.id.mfaFormView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void connectPickAnAccountAndRefreshWithMappedCategories() throws Exception {
        ObdeTraActivity main = TestApp.start();
        Activity connect = yodleeLogIn(main, "YF", "secret1");
        createFirstAccount(connect);
        Account checking = account("YF checking");
        assertNotNull(checking);
        // Waits until the import finished, not only until the first transaction appeared, so the
        // balance read next is the bank's.
        waitFor(() -> transaction(checking, "Grocer") != null && !checking.getOnlineBankAccount().isSyncing());
        assertEquals(900.25, checking.balanceDisplayNumber(), 0.001);
        // The savings account on the same bank is not added by this connection.
        assertNull(account("YF savings"));
        Transaction grocer = transaction(checking, "Grocer");
        assertEquals(-30.5, grocer.getAmount(), 0.001);
        // The bank's "Groceries" becomes the app's own Groceries category, by its localized name.
        assertEquals(main.getString(R.string.CATEGORY_NAME_Groceries), grocer.mainCategory().getName());
        // a credit keeps its sign
        Transaction paycheck = transaction(checking, "Paycheck");
        assertEquals(250, paycheck.getAmount(), 0.001);
        // "Paychecks/Salary" maps to the app's salary and wages category.
        assertEquals(main.getString(R.string.CATEGORY_NAME_Salary_Wages), paycheck.mainCategory().getName());

        // refresh: the bank's new transaction, its category through the map, the new balance
        yodlee.addTransaction("3011", "t2", -15, "USD", "Highway fuel", "Automotive/Fuel", "2026-12-12");
        yodlee.setBalance("3011", 885.25);
        Transaction fuel = refresh(main, checking, "Highway fuel");
        assertNotNull(fuel);
        assertEquals(-15, fuel.getAmount(), 0.001);
        assertEquals(main.getString(R.string.CATEGORY_NAME_Gas_Fuel), fuel.mainCategory().getName());
        // The mapped category also sits under its parent, Automobile.
        assertEquals(main.getString(R.string.CATEGORY_NAME_Automobile), fuel.mainCategory().getParentCategory().getName());
        assertEquals(885.25, checking.balanceDisplayNumber(), 0.001);
        TestApp.idle(500);
        // After idling, the new transaction's description shows somewhere in the main screen's
        // views.
        assertTrue(TestApp.visibleTexts(main.getWindow().getDecorView()).contains("Highway fuel"));
    }

    @Test
    public void wrongCredentialsShowTheErrorCodeMessage() throws Exception {
        ObdeTraActivity main = TestApp.start();
        Activity connect = yodleeLogIn(main, "YG", "wrong");
        TextView error = connect.findViewById(R.id.errorLabel);
        // The message is the localized invalid-credentials text followed by the code 402 in
        // brackets.
        assertEquals(connect.getString(R.string.LBL_LOGIN_ERROR_INVALID_CREDENTIALS) + " (402)", error.getText().toString());
        assertNull(shadowOf(connect).peekNextStartedActivity());
        // the app's own login at the proxy (its consumer) refused: the code that has the app drop it
        YodleeBankService service = new YodleeBankService(ObdeTraManager.sharedManager().getUser());
        service.setServiceUserLogin("nobody", "nothing");
        AtomicReference<YIError> refused = new AtomicReference<>();
        service.refreshSessionIfNeeded(true, new YIAPIRequestManager.FetchListener() {
            @Override
            public void onFailure(YIError e) {
                refused.set(e);
            }

            @Override
            public void onSuccess(Object result) {
            }
        });
        waitFor(() -> refused.get() != null);
        // The refusal carries the invalid-user-credentials code.
        assertEquals(YodleeBankService.OnlineBankErrorCodeInvalidUserCredentials, refused.get().code.intValue());

        // the right password on the same form: the bank's login is updated, its accounts follow
        logInYodleeForm(connect, "secret1");
        createFirstAccount(connect);
        assertNotNull(account("YG checking"));
    }

    @Test
    public void aBankAskingForATokenConnectsOnceItIsGiven() throws Exception {
        ObdeTraActivity main = TestApp.start();
        // a wrong password is refused as at every bank, before any token step
        Activity connect = yodleeLogIn(main, "YH", "wrong");
        assertEquals(connect.getString(R.string.LBL_LOGIN_ERROR_INVALID_CREDENTIALS) + " (402)",
                ((TextView) connect.findViewById(R.id.errorLabel)).getText().toString());
        logInYodleeForm(connect, "secret1");
        // After the right password, YH shows the token form in place of a started activity or an
        // error.
        waitFor(() -> connect.findViewById(R.id.mfaFormView).getVisibility() == View.VISIBLE);
        // the bank's token step: its field in place of the login form
        List<EditText> token = editTexts(connect.findViewById(R.id.mfaFormView), new ArrayList<>());
        // The token form holds exactly one text field.
        assertEquals(1, token.size());
        token.get(0).setText("123456");
        connect.findViewById(R.id.nextButton).performClick();
        settle();
        // With the token accepted, the app opens the next screen, where the first account is
        // picked.
        waitFor(() -> shadowOf(connect).peekNextStartedActivity() != null);
        createFirstAccount(connect);
        assertNotNull(account("YH checking"));
    }
}
