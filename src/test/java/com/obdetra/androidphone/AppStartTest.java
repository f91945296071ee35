package com.obdetra.androidphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.brivivik.androidphone_free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The start: the app opens its main screen, and each tab of the bottom navigation shows its page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startsToMainScreenAndEachTabShowsItsPage() throws Exception {
        ObdeTraActivity main = TestApp.start();
        assertTrue(main.findViewById(R.id.bottom_navigation).isShown());
        int[] tabs = {R.id.btnBudgets, R.id.btnScheduled, R.id.btnReports, R.id.btnSettings, R.id.btnAccounts};
        int[] indexes = {ObdeTraActivity.TAB_BUDGETS, ObdeTraActivity.TAB_SCHEDULED, ObdeTraActivity.TAB_REPORTS,
                ObdeTraActivity.TAB_SETTINGS, ObdeTraActivity.TAB_ACCOUNTS};
        for (int i = 0; i < tabs.length; i++) {
            View tab = main.findViewById(tabs[i]);
            tab.performClick();
            TestApp.idle(200);
            assertEquals(indexes[i], BottomNavigationViewController.getInstance(main).getSelectedTabIndex());
        }
        TestApp.writeScreen(main, new File("target/start"), "main");
    }
}
