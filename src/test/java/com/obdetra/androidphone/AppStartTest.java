/*
 * Starts the app, checks that the bottom navigation is shown, and writes a picture of the screen.
 * It then presses each tab and reads two things: the simple class name of the fragment in the tab
 * content area and the selected tab index. On a fresh install with no account, the budgets tab
 * only warns and stays on the accounts tab, so the page shown then is kept and checked as the
 * accounts page at the end.
 */
package com.obdetra.androidphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.brivivik.androidphone_free.R;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The start: the app opens its main screen, and each tab of the bottom navigation shows its page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /**
     * Waits 200 ms after the click so the tab's fragment change has been carried out before the
     * content area is read.
     */
    private static String pressTab(ObdeTraActivity main, int tabId) {
        main.findViewById(tabId).performClick();
        TestApp.idle(200);
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        return page.getClass().getSimpleName();
    }

    @Test
    public void startsToMainScreenAndEachTabShowsItsPage() throws Exception {
        ObdeTraActivity main = TestApp.start();
        assertTrue(main.findViewById(R.id.bottom_navigation).isShown());
        TestApp.writeScreen(main, new File("target/start"), "main");

        // A new install has no account: the budgets tab asks for one and stays where it was.
        String accountsPage = pressTab(main, R.id.btnBudgets);
        assertEquals(main.getString(R.string.WRN_NEED_ACCOUNT_TO_CREATE_BUDGET), TestApp.latestDialogMessage());
        assertEquals(ObdeTraActivity.TAB_ACCOUNTS, main.getSelectedTabIndex());

        // With one account the budgets tab now opens its page; the loop ends on Accounts, so
        // returning to the first tab is checked too.
        ObdeTraManager.sharedManager().createCashAccountWithName("Wallet", null, 10.0, "USD", true, null, null, true);
        int[] tabs = {R.id.btnBudgets, R.id.btnScheduled, R.id.btnReports, R.id.btnSettings, R.id.btnAccounts};
        int[] indexes = {ObdeTraActivity.TAB_BUDGETS, ObdeTraActivity.TAB_SCHEDULED, ObdeTraActivity.TAB_REPORTS,
                ObdeTraActivity.TAB_SETTINGS, ObdeTraActivity.TAB_ACCOUNTS};
        String[] pages = {"BudgetsMainPageFragment", "ScheduledTransactionsFragment", "ReportsContentViewFragment",
                "AppSettingsCategoriesFragment", accountsPage};
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(pages[i], pressTab(main, tabs[i]));
            assertEquals(indexes[i], main.getSelectedTabIndex());
        }
        assertEquals("AccountsMainPageFragment", accountsPage);
    }
}
