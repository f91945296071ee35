/*
 * Holds a shared set of helpers and one test that creates schedules through the Scheduled tab's
 * editor. The helpers read private fields by reflection (the editor's form controller and its
 * boxes, a list's showOverdue flag, the bottom navigation's badge). They also walk view trees to
 * find buttons, text views, list rows and calendar cells. settle moves the main looper's clock so
 * posted delays fire. The test saves an expense, an income and a transfer through the editor, then
 * checks the stored handlers, the upcoming list's order and repeat texts, the calendar's dots, and
 * the forecast opened from a later day. ScheduledBillsTest and ScheduledSystemTest call these
 * helpers statically.
 */
package com.obdetra.androidphone.Scheduled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.BottomNavigationViewController;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.androidphone.ContentArea.Scheduled.Calendar.CalendarCellView;
import com.obdetra.androidphone.ContentArea.Scheduled.STScrollViewController.ScheduledTransactionsListViewController;
import com.obdetra.androidphone.CreateEdit.Transactions.General.TransactionVCActivity;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionAccountField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionAmountField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionDateField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionDescriptionField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionRepeatField;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The scheduled jobs, each from the app's start on the Scheduled tab. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledJobsTest {

    /** The app from its start; each test class runs in a JVM of its own, so this is a new install. */
    static ObdeTraActivity start() {
        ObdeTraActivity main = TestApp.start();
        // firstStart keeps its default of 0 until the first call in this JVM, so the long wait
        // below happens once and later calls only start the app.
        if (firstStart == 0) {
            // The shared manager checks the subscription once, 5 s after it is made; that check is
            // let finish inside the first test, not while the next one sets up its database.
            firstStart = System.currentTimeMillis();
            // Six seconds covers the 5 s delay with a second to spare.
            TestApp.idle(6000);
        }
        return main;
    }

    /**
     * Set to a timestamp on the first start; it is only ever compared with 0.
     */
    private static long firstStart;

    /** Runs the main looper with its clock moved on (posted delays fire). */
    static void settle(long millis) {
        // Idling before and after the clocked run lets work queued now, and work posted by the
        // tasks the clock releases, both run.
        TestApp.idle(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        TestApp.idle(50);
    }

    /** A field of the editor's shown form (the controller the activity works with). */
    @SuppressWarnings("unchecked")
    static <T> T box(TransactionVCActivity editor, String name) throws Exception {
        // The activity keeps the current form in genericController; the named box is then read
        // from that form.
        Object form = field(editor, "genericController");
        return (T) field(form, name);
    }

    /**
     * Searches the runtime class first and then each superclass, so a field declared in a parent
     * is found and a same-named field in a subclass wins. It fails with an AssertionError naming
     * the field when no class declares it.
     */
    static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new AssertionError(name);
    }

    /** Presses the button with that text in the dialog shown last (the app's action sheets). */
    static void pressInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button button = findButton(dialog.getWindow().getDecorView(), text);
        // The button text doubles as the failure message, so a missing option is named in the
        // report.
        assertNotNull(text, button);
        button.performClick();
        settle(300);
    }

    static Button findButton(View v, String text) {
        // Case is ignored, so a label like "Weeks" matches whatever case the button's text has.
        // The first match in depth-first order is returned.
        if (v instanceof Button && ((Button) v).getText().toString().equalsIgnoreCase(text)) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Returns today moved by the given number of days, at 12:00:00.000 local time; negative days
     * go back, so -3 is noon three days ago. Every call lands on the same time of day, so dates
     * built in separate calls can be compared to the millisecond.
     */
    static Date noonInDays(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    static View scheduledPage(ObdeTraActivity main) {
        // The fragment in realtabcontent is the page of the tab shown; callers press btnScheduled
        // first so this is the Scheduled page.
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView();
    }

    /** Scheduled tab's add button, then the editor on the given type tab (0 expense, 1 income, 2 transfer). */
    static TransactionVCActivity openEditor(ObdeTraActivity main, int typeTab) throws Exception {
        scheduledPage(main).findViewById(R.id.btnAdd).performClick();
        TransactionVCActivity editor = TestApp.openNext(main);
        settle(1000);
        // Tab 0 (expense) is what the editor opens on, so only the income and transfer tabs need
        // selecting.
        if (typeTab > 0) {
            ((TabLayout) editor.findViewById(R.id.tabLayout)).getTabAt(typeTab).select();
            settle(500);
        }
        return editor;
    }

    /**
     * Text is set into the description and amount fields as typed input, while the date is handed
     * to the date box directly.
     */
    static void fill(TransactionVCActivity editor, String desc, String amount, Date date) throws Exception {
        ((TransactionDescriptionField) box(editor, "descriptionBox")).getTextField().setText(desc);
        ((TransactionAmountField) box(editor, "amountBox")).getFromAmountField().setText(amount);
        ((TransactionDateField) box(editor, "dateBox")).setTransactionDate(date);
    }

    static void save(TransactionVCActivity editor) {
        editor.findViewById(R.id.btnDone).performClick();
        // The 1.5 s of looper time lets the save and the editor's close finish before the caller
        // reads the manager.
        settle(1500);
    }

    /**
     * Returns the first handler whose description matches; when two share a description, the later
     * ones are never returned.
     */
    static ScheduledTransactionHandler handler(String desc) {
        for (ScheduledTransactionHandler h : ObdeTraManager.sharedManager().scheduledTransactionsHandlersArray()) {
            if (desc.equals(h.getDesc())) {
                return h;
            }
        }
        throw new AssertionError("no schedule " + desc);
    }

    /**
     * Pre-order, depth-first walk: a match is added before its children are visited, and every
     * match is appended to the list passed in, which is also returned.
     */
    static <T extends View> List<T> viewsOf(View v, Class<T> type, List<T> into) {
        if (type.isInstance(v)) {
            into.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                viewsOf(((ViewGroup) v).getChildAt(i), type, into);
            }
        }
        return into;
    }

    /**
     * Collects every TextView's text under the row in tree order, including empty and hidden ones.
     */
    static List<String> texts(View row) {
        List<String> texts = new ArrayList<>();
        for (android.widget.TextView t : viewsOf(row, android.widget.TextView.class, new ArrayList<>())) {
            texts.add(t.getText().toString());
        }
        return texts;
    }

    /** The descriptions of the list's rows, each as its row view shows it. */
    static List<String> rows(ScheduledTransactionsListViewController list) {
        // Only adapter items that are ScheduledTransactionHandler count as rows; other items are
        // skipped. Each row's view is built fresh with getView(i, null, list) and must show its
        // own description, or the assertion fails.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ScheduledTransactionHandler) {
                rows.add(((ScheduledTransactionHandler) item).getDesc());
                assertTrue(texts(list.getAdapter().getView(i, null, list)).contains(rows.get(rows.size() - 1)));
            }
        }
        return rows;
    }

    /** The texts the list's row of that schedule shows. */
    static List<String> rowTexts(ScheduledTransactionsListViewController list, String desc) {
        // Matches on the handler's description and returns the texts of the first such row, built
        // fresh from the adapter.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ScheduledTransactionHandler && desc.equals(((ScheduledTransactionHandler) item).getDesc())) {
                return texts(list.getAdapter().getView(i, null, list));
            }
        }
        throw new AssertionError("no row " + desc);
    }

    static ScheduledTransactionsListViewController upcomingList(View page) throws Exception {
        return list(page, false);
    }

    static ScheduledTransactionsListViewController overdueList(View page) throws Exception {
        return list(page, true);
    }

    static ScheduledTransactionsListViewController list(View page, boolean overdue) throws Exception {
        for (ScheduledTransactionsListViewController list : viewsOf(page, ScheduledTransactionsListViewController.class, new ArrayList<>())) {
            // The private showOverdue flag is what tells the two lists apart; the first list in
            // tree order with the wanted value is returned.
            if ((Boolean) field(list, "showOverdue") == overdue) {
                return list;
            }
        }
        throw new AssertionError("no list");
    }

    /** The calendar's cell for that day, moving the calendar on a month when the day is not shown. */
    static CalendarCellView cellFor(View page, Date date) {
        // Both sides go through timelessDateFromDate so a cell matches by day, whatever time the
        // dates carry.
        Date day = DateHelper.timelessDateFromDate(date);
        // Two passes: the month shown first, then the next month after one press; a date two
        // months out fails.
        for (int tries = 0; tries < 2; tries++) {
            for (CalendarCellView cell : viewsOf(page, CalendarCellView.class, new ArrayList<>())) {
                // Empty cells and cells without a date are skipped before the day comparison.
                if (!cell.isEmptyCell() && cell.getDate() != null && DateHelper.timelessDateFromDate(cell.getDate()).equals(day)) {
                    return cell;
                }
            }
            page.findViewById(R.id.btnNextMonth).performClick();
            settle(300);
        }
        throw new AssertionError("no calendar cell for " + date);
    }

    static boolean hasDueDot(View page, Date date) {
        ViewGroup dots = cellFor(page, date).findViewById(R.id.viewDotImages);
        // Only the first child of the cell's dot container is checked: visible means the day is
        // marked.
        return dots.getChildAt(0).getVisibility() == View.VISIBLE;
    }

    @Test
    public void createsExpenseIncomeAndTransferWithRepeatRules() throws Exception {
        ObdeTraActivity main = start();
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        // Wallet starts at 100.00; it is the only account while Rent and Salary are saved.
        Account wallet = manager.createCashAccountWithName("Wallet", null, 100.0, "USD", true, null, null, true);
        main.findViewById(R.id.btnScheduled).performClick();
        settle(300);

        // Expense: the form's default repeat, every month.
        TransactionVCActivity editor = openEditor(main, 0);
        fill(editor, "Rent", "25", noonInDays(1));
        save(editor);

        // Income every 2 weeks, ending after 3 repeats.
        editor = openEditor(main, 1);
        fill(editor, "Salary", "40", noonInDays(3));
        TransactionRepeatField repeat = box(editor, "repeatBox");
        ((android.widget.EditText) repeat.findViewById(R.id.periodField)).setText("2");
        repeat.findViewById(R.id.repeatPeriodButton).performClick();
        settle(300);
        pressInDialog("Weeks");
        save(editor);

        // Transfer once, to a second account.
        Account bank = manager.createCashAccountWithName("Bank", null, 200.0, "USD", true, null, null, true);
        editor = openEditor(main, 2);
        fill(editor, "Savings", "30", noonInDays(5));
        TransactionAccountField accounts = box(editor, "accountBox");
        accounts.setSelectedAccounts(new ArrayList<>(Arrays.asList(wallet)));
        accounts.setSelectedToAccounts(new ArrayList<>(Arrays.asList(bank)));
        ((TransactionRepeatField) box(editor, "repeatBox")).setIsRepeat(false);
        save(editor);

        ScheduledTransactionHandler rent = handler("Rent");
        assertEquals(-25.0, rent.getAmount(), 0.001);
        // The editor's default monthly repeat is stored as duration units 2, the same unit that
        // schedule() passes.
        assertEquals(2, rent.getDurationUnits().intValue());
        assertEquals(noonInDays(1).getTime(), rent.getFirstExecuteDate().getTime(), 999);
        ScheduledTransactionHandler salary = handler("Salary");
        assertEquals(40.0, salary.getAmount(), 0.001);
        // Every 2 weeks is stored as a duration of 14 with units 5.
        assertEquals(14, salary.getDuration().intValue());
        assertEquals(5, salary.getDurationUnits().intValue());
        ScheduledTransactionHandler savings = handler("Savings");
        // The transfer's destination is kept as the recipient account's id.
        assertEquals(bank.getId(), savings.getRecipientAccountId());

        // The upcoming list shows them in date order.
        View page = scheduledPage(main);
        // Rows follow the due dates: day 1, day 3, then day 5.
        assertEquals(Arrays.asList("Rent", "Salary", "Savings"), rows(upcomingList(page)));
        // Each row names its repeat rule.
        assertTrue(rowTexts(upcomingList(page), "Rent").contains("Every month"));
        assertTrue(rowTexts(upcomingList(page), "Salary").contains("Every 2 weeks"));

        // The calendar marks their dates, and no other.
        ((TabLayout) page.findViewById(R.id.tabLayout)).getTabAt(2).select();
        settle(500);
        assertTrue(hasDueDot(page, noonInDays(1)));
        // Day 2 has no schedule, so its dot must be hidden.
        assertTrue(!hasDueDot(page, noonInDays(2)));
        assertTrue(hasDueDot(page, noonInDays(3)));
        assertTrue(hasDueDot(page, noonInDays(5)));

        // A tap on a later day opens the forecast with the balances the schedules give.
        cellFor(page, noonInDays(6)).performClick();
        settle(300);
        android.app.Activity forecast = TestApp.openNext(main);
        List<String> texts = TestApp.visibleTexts(forecast.getWindow().getDecorView());
        System.out.println("FORECAST " + texts);
        // These figures match Wallet at 100 − 25 + 40 − 30 = 85.00 and Bank at 200 + 30 = 230.00.
        assertTrue(texts.toString(), texts.contains("85.00 USD"));
        assertTrue(texts.toString(), texts.contains("230.00 USD"));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Balance: ", "Income: ", "Expenses: ")));
    }

    static ScheduledTransactionHandler schedule(Account account, String desc, double amount, Date first) {
        // Makes a repeating withdrawal with count 1 and unit 2, the stored form of the editor's
        // monthly default. The amount is passed as given, so callers pass negative values such as
        // -20.0.
        return ObdeTraManager.sharedManager().createScheduledWithdrawTransactionFor(account, true, first, 1, 2, 0,
                desc, "", null, new ArrayList<Double>(), amount, 0.0, "USD", false, "", new ArrayList<String>());
    }

    /** Taps the row of that schedule in the list, then the option of that text in the sheet it opens. */
    static void rowOption(ScheduledTransactionsListViewController list, String desc, int option) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ScheduledTransactionHandler && desc.equals(((ScheduledTransactionHandler) item).getDesc())) {
                // The click uses a freshly built row view with id 0, and the sheet it opens is
                // then searched for the option's text from the app's strings.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
                settle(300);
                pressInDialog(list.getContext().getString(option));
                return;
            }
        }
        throw new AssertionError("no row " + desc);
    }

    static int scheduledBadge(ObdeTraActivity main) throws Exception {
        // The badge is read from the bottom navigation controller's private scheduledBadge field;
        // a hidden badge counts as 0 whatever number it holds.
        q.rorbin.badgeview.QBadgeView badge = (q.rorbin.badgeview.QBadgeView) field(BottomNavigationViewController.getInstance(main), "scheduledBadge");
        return badge.getVisibility() == View.VISIBLE ? badge.getBadgeNumber() : 0;
    }
}
