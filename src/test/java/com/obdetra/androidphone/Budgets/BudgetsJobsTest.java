/*
 * Runs budget tasks end to end from the main activity. These cover creating, editing and deleting
 * budgets through the form and the long-press menu; counting expenses against budgets with tag
 * filters and warnings; moving money between budgets; listing a budget's transactions by period;
 * and rejecting bad form input. Data is added through the shared manager and the screens are then
 * driven by clicks. start() first deletes every budget left in the shared database, so budget
 * counts start at zero. Lists are measured and laid out on a 1080 by 4000 area before their rows
 * are read, and private members are reached by reflection.
 */
package com.obdetra.androidphone.Budgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.androidphone.CreateEdit.Budgets.Create.CreateBudgetActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Budgets jobs, each from the app's start and the Budgets tab. */
@RunWith(RobolectricTestRunner.class)
public class BudgetsJobsTest {

    /** Lets background work post back, then runs what the screen posted with a delay (the clock moves on). */
    static void settle() {
        TestApp.idle(300);
        // The clock moves only 600 ms here, so callers that wait for longer delays idle first, as
        // the warning check does with 1300 ms.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        TestApp.idle(100);
    }

    /** The app from its start, without the budgets earlier tests of this JVM left in the shared manager's database. */
    static ObdeTraActivity start() {
        ObdeTraActivity main = TestApp.start();
        // Loops over a copy, so deleting budgets never changes the list being looped over.
        for (Budget budget : new ArrayList<>(mgr().getUser().getBudgets())) {
            mgr().deleteBudget(budget);
        }
        settle();
        return main;
    }

    static ObdeTraManager mgr() {
        return ObdeTraManager.sharedManager();
    }

    /**
     * Creates a type 1 category with a fixed icon for the current user; type 1 is the type these
     * tests use for expenses.
     */
    static Category expenseCategory(String name) {
        return mgr().createCategoryForUser(mgr().getUser(), name, "mw2_category_icon_179", null, 1);
    }

    static Fragment budgetsPage(ObdeTraActivity main) {
        // Taps the Budgets tab on every call, so the same helper also returns to the page, as the
        // warning test does after visiting Accounts.
        main.findViewById(R.id.btnBudgets).performClick();
        TestApp.idle(300);
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /**
     * Returns the user's first budget whose name is exactly the given name, or null.
     */
    static Budget budgetNamed(String name) {
        for (Budget budget : mgr().getUser().getBudgets()) {
            if (budget.getName().equals(name)) {
                return budget;
            }
        }
        return null;
    }

    /** The texts of a list's rows, laid out on a phone-sized area. */
    static List<String> rowTexts(ListView list) {
        // Measuring and laying out the list on a fixed 1080 by 4000 area creates its child rows.
        // At that height every row of these small lists is a child, so none is missed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The texts of all rows are joined in row order. This lets the tests find a value's
            // position relative to its budget's name, as the +1 and +2 checks below do.
            texts.addAll(TestApp.visibleTexts(list.getChildAt(i)));
        }
        return texts;
    }

    /** Clicks, as a finger would, the first row of a list that shows the text. */
    static void clickRow(ListView list, String text, boolean longClick) {
        // Lays the list out first, so its children exist and show the adapter's current data.
        rowTexts(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (TestApp.visibleTexts(row).contains(text)) {
                // The child index counts from the first visible position, so that position is
                // added back to get the adapter position.
                int position = list.getFirstVisiblePosition() + i;
                if (longClick) {
                    // The long-click listener is called directly with the row's adapter position
                    // and id.
                    list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
                } else {
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                }
                TestApp.idle(200);
                return;
            }
        }
        throw new AssertionError("no row shows " + text + ": " + TestApp.visibleTexts(list));
    }

    /** The budgets list the pager of the budgets page shows now (its current tab). */
    static ListView shownBudgetsList(Fragment page) throws Exception {
        // getCurrentTable is private to the page. Calling it by reflection returns the list of the
        // pager's current tab, so tab changes are followed.
        java.lang.reflect.Method current = page.getClass().getDeclaredMethod("getCurrentTable");
        current.setAccessible(true);
        return (ListView) current.invoke(page);
    }

    /** Presses the button of the last dialog (an action sheet or an alert) that shows the text. */
    static void pressDialogButton(String text) {
        // Searches the whole window of the latest dialog first; this finds buttons of action
        // sheets built from views.
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View button = findText(root, text);
        // When the text is not found in the window, an AlertDialog's positive and then negative
        // buttons are checked. If both match, the negative one is used.
        if (button == null && ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                View b = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
                if (b != null && ((android.widget.TextView) b).getText().toString().equals(text)) {
                    button = b;
                }
            }
        }
        assertNotNull("no dialog button " + text, button);
        button.performClick();
        TestApp.idle(200);
    }

    /**
     * Unlike the settings tests' findText, this has no check for shown views and also searches
     * inside lists. It returns the first match in depth-first order, or null.
     */
    static View findText(View view, String text) {
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Fills the budget form as a user does, picking the category in the category picker. */
    static void fillForm(CreateBudgetActivity create, String name, String amount, String category) throws Exception {
        ((EditText) create.findViewById(R.id.budgetNameTextField)).setText(name);
        ((EditText) create.findViewById(R.id.budgetAmountTextField)).setText(amount);
        // A null category leaves the monitored categories unchanged, which the edit and validation
        // steps rely on.
        if (category != null) {
            create.findViewById(R.id.categoriesToMonitorButton).performClick();
            Activity picker = TestApp.openNext(create);
            // The picker's first ListView is found by its class.
            clickRow(findList(picker.getWindow().getDecorView(), ListView.class), category, false);
            // Both Done in the picker and the returned result are needed before the form holds the
            // chosen category.
            picker.findViewById(R.id.btnDone).performClick();
            TestApp.returnResult(picker, create);
        }
    }

    static void save(CreateBudgetActivity create, ObdeTraActivity main) {
        create.findViewById(R.id.doneButton).performClick();
        // the save runs in the background; the screen closes once it is done
        for (int i = 0; i < 50 && !create.isFinishing(); i++) {
            TestApp.idle(200);
        }
        assertTrue(create.isFinishing());
        // Delivers the finished form's result to main, as when a real activity returns.
        TestApp.returnResult(create, main);
    }

    @Test
    public void createEditAndDeleteBudgetFromBudgetsTab() throws Exception {
        ObdeTraActivity main = start();
        mgr().createCashAccountWithName("Wallet", null, 100.0, "USD", true, null, null, true);
        expenseCategory("Bakery");
        Fragment page = budgetsPage(main);
        assertEquals("BudgetsMainPageFragment", page.getClass().getSimpleName());

        // With no budgets, the page shows its help view; this is its create button.
        page.getView().findViewById(R.id.btnHelpAction).performClick();
        CreateBudgetActivity create = TestApp.openNext(main);
        fillForm(create, "Food", "500", "Bakery");
        save(create, main);

        Budget budget = budgetNamed("Food");
        assertNotNull(budget);
        assertEquals(500.0, budget.getOpeningBalance(), 0.001);
        assertTrue(budget.getIsRepeatable());
        // A budget made through the form is repeatable with duration 1 and duration unit 2, the
        // same values monthlyBudget passes.
        assertEquals(1, budget.getDuration().intValue());
        assertEquals(2, budget.getDurationUnits().intValue());
        assertEquals("Bakery", budget.categoriesToMonitor().get(0).getName());
        // With no expenses yet, the remaining amount equals the opening 500.
        assertEquals(500.0, budget.remainingAmount(), 0.001);
        ListView list = shownBudgetsList(page);
        settle();
        assertTrue(rowTexts(list).contains("Food"));

        // Edit: long press, Edit, new name and amount.
        clickRow(list, "Food", true);
        pressDialogButton(main.getString(R.string.BTN_EDIT));
        CreateBudgetActivity edit = TestApp.openNext(main);
        // the budget's values are read in the background, then shown with the edit title
        TextView title = edit.findViewById(R.id.lblTitle);
        // Polls until the title becomes the edit title, at most 50 times at 100 ms each.
        for (int i = 0; i < 50 && !title.getText().toString().equals(edit.getString(com.obdetra.libmoneywiz.R.string.LBL_TITLE_EDIT_BUDGET)); i++) {
            TestApp.idle(100);
        }
        assertEquals("Food", ((EditText) edit.findViewById(R.id.budgetNameTextField)).getText().toString());
        fillForm(edit, "Meals", "600", null);
        save(edit, main);
        budget = budgetNamed("Meals");
        assertNotNull(budget);
        assertEquals(600.0, budget.getOpeningBalance(), 0.001);
        settle();
        assertTrue(rowTexts(list).contains("Meals"));

        // Delete: long press, Delete, confirm.
        clickRow(list, "Meals", true);
        // The first Delete is the item in the long-press menu; the second is the confirming alert,
        // which has the same label.
        pressDialogButton(main.getString(R.string.BTN_DELETE));
        pressDialogButton(main.getString(R.string.BTN_DELETE));
        assertEquals(0, mgr().getUser().getBudgetsCount());
        settle();
        // With no budgets left, the page falls back to its help view.
        assertTrue(page.getView().findViewById(R.id.helpView).isShown());
    }

    static Budget monthlyBudget(String name, double amount, Account account, Category category, String tagsPredicate, Date start,
                                boolean carryOver) {
        // Passes the start date with its time removed, duration 1 with unit 2, and the carry-over
        // flag and tag predicate as given.
        return mgr().createRepeatableBudgetWithName(name, "", "Desc", amount, 0.0, "USD",
                new ArrayList<>(Collections.singletonList(account)), new ArrayList<>(Collections.singletonList(category)),
                tagsPredicate, com.obdetra.libmoneywiz.Utils.DateHelper.timelessDateFromDate(start), 1, 2, carryOver, true, null);
    }

    /** An expense as the expense screen saves it. */
    static void expense(Account account, double amount, Category category, Date date, String tag) {
        expense(account, "Shop", amount, category, date, tag);
    }

    static void expense(Account account, String desc, double amount, Category category, Date date, String tag) {
        // One account, one category and one split, each carrying the whole amount in USD at rate
        // 1.0. A null tag gives an empty tag list, not a list that holds null.
        mgr().createSplitedWithdrawTransactionForAccounts(new ArrayList<>(Collections.singletonList(account)), null,
                new ArrayList<>(Collections.singletonList(amount)), desc, "Shop", "USD", 1.0, amount, amount, "USD", 0D, date,
                new ArrayList<>(Collections.singletonList(category)), new ArrayList<>(Collections.singletonList(amount)),
                null, new ArrayList<>(), "", tag == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(tag)),
                null, null, null);
    }

    @Test
    public void expensesInItsCategoriesAndTagsCountAgainstTheBudgetAndRaiseTheWarnings() throws Exception {
        ObdeTraActivity main = start();
        Account wallet = mgr().createCashAccountWithName("Wallet", null, 1000.0, "USD", true, null, null, true);
        Category groceries = expenseCategory("Groceries");
        Category fuel = expenseCategory("Fuel");
        Budget food = monthlyBudget("Food", 100.0, wallet, groceries, null, new Date(), false);
        // Both budgets watch Groceries. Trip also requires the tag "trip", given as an OR
        // predicate over that single tag name.
        Budget trip = monthlyBudget("Trip", 1000.0, wallet, groceries,
                com.obdetra.libmoneywiz.Core.CoreData.AuxFiles.TagsPredicate.ORPredicateStringFromTagsNames(
                        new ArrayList<>(Collections.singletonList("trip"))), new Date(), false);
        Fragment page = budgetsPage(main);

        expense(wallet, 30.0, groceries, new Date(), null);
        expense(wallet, 50.0, fuel, new Date(), null);
        settle();
        // The untagged 30 of Groceries counts for Food only; the 50 of Fuel counts for neither
        // budget, so no badge appears.
        assertEquals(30.0, budgetNamed("Food").activePeriodExpenses(), 0.001);
        assertEquals(0.0, budgetNamed("Trip").activePeriodExpenses(), 0.001);
        assertEquals(0, badgeNumber(main));

        expense(wallet, 90.0, groceries, new Date(), "trip");
        TestApp.idle(1300); // the warning is shown a second later
        settle();
        // Food: 100 - 30 - 90 = -20, so it is exceeded. Trip counts only the tagged 90: 1000 - 90
        // = 910.
        assertEquals(-20.0, budgetNamed("Food").remainingAmount(), 0.001);
        assertTrue(budgetNamed("Food").isExceeded());
        assertEquals(910.0, budgetNamed("Trip").remainingAmount(), 0.001);
        // Only Food is over its amount, so the badge shows 1.
        assertEquals(1, badgeNumber(main));
        assertEquals(main.getString(R.string.ALERT_FOLLOWING_BUDGETS_EXCIDED_A, "Food"), TestApp.latestDialogMessage());
        List<String> rows = rowTexts(shownBudgetsList(page));
        // Food's used amount, 30 + 90 = 120.00 USD, is two entries after its name; Trip's tagged
        // 90.00 USD is placed the same way.
        assertEquals(rows.indexOf("Food") + 2, rows.indexOf("120.00 USD"));
        assertEquals(rows.indexOf("Trip") + 2, rows.indexOf("90.00 USD"));
        // Back on the page, the warning tab lists only the budget with less than a tenth left.
        main.findViewById(R.id.btnAccounts).performClick();
        settle();
        page = budgetsPage(main);
        ((android.support.design.widget.TabLayout) page.getView().findViewById(R.id.tabLayout)).getTabAt(0).select();
        settle();
        rows = rowTexts(shownBudgetsList(page));
        // Food has -20 of 100 left, under a tenth, so it appears; Trip has 910 of 1000 left, well
        // above a tenth, so it does not.
        assertTrue(rows.contains("Food"));
        assertTrue(!rows.contains("Trip"));
    }

    /**
     * Reads the private budgetBadge of the bottom navigation controller. A hidden badge counts as
     * 0, whatever number it holds.
     */
    static int badgeNumber(ObdeTraActivity main) throws Exception {
        Object nav = com.obdetra.androidphone.BottomNavigationViewController.getInstance(main);
        java.lang.reflect.Field field = nav.getClass().getDeclaredField("budgetBadge");
        field.setAccessible(true);
        q.rorbin.badgeview.QBadgeView badge = (q.rorbin.badgeview.QBadgeView) field.get(nav);
        return badge.isShown() ? badge.getBadgeNumber() : 0;
    }

    /** The field of that name in the form's shown transaction page. */
    static Object formField(com.obdetra.androidphone.CreateEdit.Transactions.General.TransactionVCActivity form, String name) throws Exception {
        // Searches only fragments that are not hidden, and checks each class up the hierarchy, so
        // fields declared in a base page class are found. The first match wins.
        for (Fragment f : form.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                for (Class<?> c = f.getClass(); c != null; c = c.getSuperclass()) {
                    try {
                        java.lang.reflect.Field field = c.getDeclaredField(name);
                        field.setAccessible(true);
                        return field.get(f);
                    } catch (NoSuchFieldException ignored) {
                    }
                }
            }
        }
        // No shown fragment has a field with that name.
        throw new AssertionError(name);
    }

    @Test
    public void movesMoneyBetweenTwoBudgets() throws Exception {
        ObdeTraActivity main = start();
        Account wallet = mgr().createCashAccountWithName("Wallet", null, 1000.0, "USD", true, null, null, true);
        Category groceries = expenseCategory("Groceries");
        monthlyBudget("Food", 100.0, wallet, groceries, null, new Date(), false);
        monthlyBudget("Trip", 1000.0, wallet, groceries, null, new Date(), false);
        Fragment page = budgetsPage(main);
        settle();

        clickRow(shownBudgetsList(page), "Food", true);
        pressDialogButton(main.getString(R.string.LBL_BUDGET_TRANSFER));
        com.obdetra.androidphone.CreateEdit.Transactions.General.TransactionVCActivity form = TestApp.openNext(main);
        settle();
        // The transfer item of the long-press menu opens the transaction form on its budget
        // transfer page.
        assertEquals("BudgetsTransferTransactionVC", shownPage(form).getClass().getSimpleName());
        com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionAmountField amount =
                (com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionAmountField) formField(form, "amountBox");
        // 40 is moved out of Food, the budget that was long-pressed.
        amount.getFromAmountField().setText("40");
        form.findViewById(R.id.btnDone).performClick();
        settle();
        assertTrue(form.isFinishing());
        // Food records one transfer with itself as the source.
        assertEquals(1, budgetNamed("Food").getTransferBudgetTransactionFrom().size());

        // Food: 100 - 40 = 60. Trip: 1000 + 40 = 1040, which the list shows as "1,040.00 USD".
        assertEquals(60.0, budgetNamed("Food").remainingAmount(), 0.001);
        assertEquals(1040.0, budgetNamed("Trip").remainingAmount(), 0.001);
        settle();
        List<String> rows = rowTexts(shownBudgetsList(page));
        // Here the remaining amount is one entry after each name, where the warning test found the
        // used amount two entries after.
        assertEquals(rows.indexOf("Food") + 1, rows.indexOf("60.00 USD"));
        assertEquals(rows.indexOf("Trip") + 1, rows.indexOf("1,040.00 USD"));
    }

    /**
     * Returns the last fragment that is not hidden, or null if every fragment is hidden.
     */
    static Fragment shownPage(com.obdetra.androidphone.CreateEdit.Transactions.General.TransactionVCActivity form) {
        Fragment shown = null;
        for (Fragment f : form.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                shown = f;
            }
        }
        return shown;
    }

    /**
     * Calendar arithmetic from the current time: months back first, then days back. For example,
     * monthsAgo(2, 0) is two months before now at the same time of day.
     */
    static Date monthsAgo(int months, int days) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.add(java.util.Calendar.MONTH, -months);
        calendar.add(java.util.Calendar.DATE, -days);
        return calendar.getTime();
    }

    @Test
    public void budgetTransactionsListShowsThisAndPastPeriods() throws Exception {
        ObdeTraActivity main = start();
        Account wallet = mgr().createCashAccountWithName("Wallet", null, 1000.0, "USD", true, null, null, true);
        Category groceries = expenseCategory("Groceries");
        // The budget started two months ago. So the expense a month ago falls in period 1, and
        // today's expense falls in the active period 2.
        monthlyBudget("Food", 100.0, wallet, groceries, null, monthsAgo(2, 0), false);
        expense(wallet, "Old market", 20.0, groceries, monthsAgo(1, 0), null);
        expense(wallet, "New market", 30.0, groceries, new Date(), null);
        Fragment page = budgetsPage(main);
        settle();

        clickRow(shownBudgetsList(page), "Food", false);
        settle();
        // A plain tap opens the budget's transactions in the tab content and stores that budget as
        // the selected one.
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        assertEquals("BudgetTransactionsFragment", shown.getClass().getSimpleName());
        assertEquals("Food", mgr().getUser().getAppSettings().getSelectBudget().getName());
        // The list holds the active period's expenses; last month's belong to a past period.
        List<String> rows = rowTexts(findList(shown.getView(),
                com.obdetra.androidphone.ContentArea.Budgets.TransactionsTableView.BudgetTransactionsTableViewController.class));
        // Only "New market", in the active period, is listed; "Old market" belongs to period 1.
        assertTrue(rows.contains("New market"));
        assertTrue(!rows.contains("Old market"));
        assertEquals(2, budgetNamed("Food").currentPeriodNumber());
        assertEquals(1, budgetNamed("Food").periodNumberForDate(monthsAgo(1, 0)));

        // The panel shows what the user picks for it: the used amount of this period.
        shown.getView().findViewById(R.id.lblUsed).performClick();
        pressDialogButton(main.getString(R.string.LBL_USED));
        settle();
        assertEquals("30.00 USD", ((android.widget.TextView) shown.getView().findViewById(R.id.lblUsedAmount)).getText().toString());
    }

    /**
     * Returns the first view of the given class in depth-first order, cast to ListView, or null.
     * The class must be ListView or a subclass, or the cast fails.
     */
    static ListView findList(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void missingNameOrAmountOrTakenNameIsShownAndNothingIsSaved() throws Exception {
        ObdeTraActivity main = start();
        Account wallet = mgr().createCashAccountWithName("Wallet", null, 1000.0, "USD", true, null, null, true);
        Category groceries = expenseCategory("Groceries");
        monthlyBudget("Food", 100.0, wallet, groceries, null, new Date(), false);
        Fragment page = budgetsPage(main);
        // The add button opens a menu whose new-budget item opens the form.
        page.getView().findViewById(R.id.btnAdd).performClick();
        TestApp.idle(200);
        pressDialogButton(main.getString(R.string.MENU_TITLE_NEW_BUDGET));
        CreateBudgetActivity create = TestApp.openNext(main);

        View name = create.findViewById(R.id.budgetNameTextField);
        View amount = create.findViewById(R.id.budgetAmountTextField);
        // Each press flashes the fields the code finds wrong (it starts their highlight animation).
        fillForm(create, "  ", "50", "Groceries");
        create.findViewById(R.id.doneButton).performClick();
        // A name of only spaces counts as missing, so only the name field animates.
        assertTrue(name.getAnimation() != null && amount.getAnimation() == null);
        settle();
        // Clearing the animation resets the field, so the next check sees only what the next press
        // starts.
        name.clearAnimation();

        // The null category keeps Groceries from the first fill, so the empty amount is the only
        // fault and only that field animates.
        fillForm(create, "Snacks", "", null);
        create.findViewById(R.id.doneButton).performClick();
        assertTrue(amount.getAnimation() != null && name.getAnimation() == null);
        settle();
        amount.clearAnimation();

        // A budget named Food already exists, so saving shows the same-name warning, the form
        // stays open, and there is still only one budget.
        fillForm(create, "Food", "50", null);
        create.findViewById(R.id.doneButton).performClick();
        TestApp.idle(300);
        assertEquals(main.getString(R.string.WRN_BUDGET_WITH_SAME_NAME_EXIST), TestApp.latestDialogMessage());
        assertTrue(!create.isFinishing());
        assertEquals(1, mgr().getUser().getBudgetsCount());
    }
}
