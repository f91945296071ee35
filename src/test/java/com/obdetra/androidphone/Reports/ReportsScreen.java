package com.obdetra.androidphone.Reports;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Test data and screen steps shared by the reports tests. */
final class ReportsScreen {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private ReportsScreen() {
    }

    /** Two accounts, an expense (12.50 at Cafe, tag food) and an income (500.00 from Employer), made as the transaction forms make them. */
    static ObdeTraActivity startWithTransactions() {
        ObdeTraActivity main = TestApp.start();
        ObdeTraManager m = ObdeTraManager.sharedManager();
        // the shared manager keeps its database for the whole JVM: drop what earlier tests left
        for (Account account : new ArrayList<>(m.getUser().getAccounts())) {
            m.deleteAccount(account);
        }
        for (Budget budget : new ArrayList<>(m.getUser().getBudgets())) {
            m.deleteBudget(budget);
        }
        for (CustomReport report : new ArrayList<>(m.getUser().customReports())) {
            m.deleteCustomReport(report);
        }
        // Lets the main looper and background threads run for 200 ms of looper time before the new
        // data is made.
        run(200);
        // Opening balances are Wallet 100.00 and Bank 1000.00.
        Account wallet = m.createCashAccountWithName("Wallet", null, 100.0, "USD", true, null, null, true);
        Account bank = m.createCashAccountWithName("Bank", null, 1000.0, "USD", true, null, null, true);
        m.createSplitedWithdrawTransactionForAccounts(Collections.singletonList(wallet), null, Collections.singletonList(12.5),
                "Lunch", "Cafe", "USD", 1.0, 12.5, 12.5, "USD", 0d, new Date(),
                Collections.singletonList(category("Automobile")), Collections.singletonList(12.5), null, null, "",
                new ArrayList<>(Arrays.asList("food")), null, null, null);
        m.createSplitedDepositTransactionForAccounts(Collections.singletonList(bank), null, Collections.singletonList(500.0),
                "Salary", "Employer", "USD", 1.0, 500.0, 500.0, "USD", 0d, new Date(),
                Collections.singletonList(category("Child Support")), Collections.singletonList(500.0), null, null, "",
                new ArrayList<>(), null, null, null);
        // Opens the Reports tab and gives its page 300 ms to show.
        main.findViewById(R.id.btnReports).performClick();
        run(300);
        return main;
    }

    /**
     * Looks only among top-level categories and takes the first exact, case-sensitive name match.
     * A missing name fails the test with an AssertionError naming it.
     */
    static Category category(String name) {
        for (Category category : ObdeTraManager.sharedManager().getTopCategories()) {
            if (category.getName().equals(name)) {
                return category;
            }
        }
        throw new AssertionError("no category " + name);
    }

    /** Runs the main looper with its clock moving on (delayed posts run too) while background threads work. */
    static void run(long millis) {
        // Each step moves the looper 50 ms, then sleeps 20 ms of real time for background threads:
        // run(300) is six steps, about 120 ms of wall time. The final idle runs whatever is
        // already due. An interrupt is kept as the thread's flag rather than stopping the loop.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs until the page shown is of the given class, or fails after about ten seconds. */
    static Fragment waitForPage(ObdeTraActivity main, String pageClass) {
        // 100 tries of run(100) give the ten seconds of looper time. On a match, another 300 ms
        // lets the new page finish its own setup. Pages are compared by simple class name.
        for (int i = 0; i < 100; i++) {
            Fragment page = page(main);
            if (page.getClass().getSimpleName().equals(pageClass)) {
                run(300);
                return page;
            }
            run(100);
        }
        throw new AssertionError("still on " + page(main).getClass().getSimpleName() + ", not " + pageClass);
    }

    static Fragment page(ObdeTraActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** Picks a report on the Reports page, scrolls through its form (as a user reads it) and presses done. */
    static Fragment generate(ObdeTraActivity main, int pickerButton) {
        return done(main, openForm(main, pickerButton));
    }

    static Fragment openForm(ObdeTraActivity main, int pickerButton) {
        main.findViewById(pickerButton).performClick();
        run(300);
        return waitForPage(main, "CreateCustomReportFragment");
    }

    static Fragment done(ObdeTraActivity main, Fragment form) {
        // A ListView makes views only for rows in view. Going to the last row and back has every
        // row of the form built once before done is pressed.
        scrollForm(form);
        form.getView().findViewById(R.id.btnDone).performClick();
        return waitForPage(main, "ReportViewFragment");
    }

    static void scrollForm(Fragment form) {
        ListView options = form.getView().findViewById(R.id.optionsTableView);
        options.setSelection(options.getCount() - 1);
        run(200);
        options.setSelection(0);
        run(200);
    }

    /** A field of the report form, scrolled to where it is further down. */
    static View fieldOf(Fragment form, int id) {
        ListView options = form.getView().findViewById(R.id.optionsTableView);
        // Rows off screen have no views, so rows are selected one by one until the field's view
        // exists.
        for (int i = 0; form.getView().findViewById(id) == null; i++) {
            options.setSelection(i);
            run(100);
        }
        return form.getView().findViewById(id);
    }

    static void back(ObdeTraActivity main) {
        main.onBackPressed();
        run(300);
    }

    static List<String> texts(ObdeTraActivity main) {
        return TestApp.visibleTexts(main.getWindow().getDecorView());
    }

    /** Presses the button showing the given text in the dialog shown last. */
    static void pressInDialog(String text) {
        // Exact, case-sensitive match on the shown text.
        View button = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (button == null) {
            throw new AssertionError("no " + text + " in the dialog");
        }
        button.performClick();
        run(300);
    }

    /** Taps the row showing the given text in the list of a picker screen. */
    static void pickRow(android.app.Activity picker, String text) {
        View row = find(picker.getWindow().getDecorView(), text);
        // Climbs from the text view to the row that is a direct child of the list, since an item
        // click takes that row and its adapter position.
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        run(200);
    }

    /** The first view of the given type in the view's tree. */
    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, the view itself before its children; the first match in that order wins.
        if (type.isInstance(view)) {
            return type.cast(view);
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

    static View find(View view, String text) {
        // Matches any TextView, buttons included, since Button extends TextView.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
