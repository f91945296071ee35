/*
 * Robolectric tests that drive the accounts screens from the app's main activity and check the
 * results both in the shared manager's stored data and in the texts shown on screen. Every test
 * first calls start(), which removes all accounts and groups from the shared manager, because the
 * manager outlives a single test within the JVM. Each test then clicks through tabs, add buttons,
 * dialogs and the activities those open, using TestApp.openNext to reach each next screen. The
 * view helpers walk the view tree depth first and return the first match in child order: find
 * matches by exact text, findType by class among shown views, and collectIds by id. press and
 * clickRow follow every simulated click with an idle, so the click's effects are in place before
 * the next step reads the screen.
 */
package com.obdetra.androidphone.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.androidphone.ObjectTables.Accounts.AccountsListTableViewController;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlanItem;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The accounts jobs, each from the app's start: the Accounts tab, its add button and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class AccountsJobsTest {

    /** The app from its start, without the accounts and groups earlier tests of this JVM left in the shared manager. */
    static ObdeTraActivity start() {
        ObdeTraActivity main = TestApp.start();
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        // Loops over a copy, so deleteAccount can change the manager's own list without disturbing
        // this loop.
        for (Account a : new ArrayList<>(manager.getUser().getAccounts())) {
            manager.deleteAccount(a);
        }
        for (AccountGroup g : new ArrayList<>(manager.getAccountGroups())) {
            manager.deleteAccountGroup(g);
        }
        // Gives the screen time to catch up with the deletions before the test starts clicking.
        TestApp.idle(300);
        return main;
    }

    /**
     * Depth-first search for the first TextView, including its subclasses Button and EditText,
     * whose text equals the given string; contentEquals compares the CharSequence directly, so
     * Editable or spanned text also matches. Hidden views are not skipped, unlike in findType.
     * Returns null when nothing matches.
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

    static void press(Dialog dialog, String text) {
        // If no view in the dialog shows this text, find returns null and this line throws
        // NullPointerException, so the test fails at the missing button.
        find(dialog.getWindow().getDecorView(), text).performClick();
        TestApp.idle(200);
    }

    static void clickRow(ListView list, int position) {
        // Builds the row through the adapter instead of taking a laid-out child, so any position
        // works even if it is off screen; the position is also passed as the item id, not the
        // adapter's getItemId.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestApp.idle(200);
    }

    /**
     * Returns the first account whose name matches exactly, with case, or null; a caller that
     * reads a field of the result fails with NullPointerException when the name is absent.
     */
    static Account account(String name) {
        for (Account a : ObdeTraManager.sharedManager().getUser().getAccounts()) {
            if (a.getName().equals(name)) {
                return a;
            }
        }
        return null;
    }

    static List<String> texts(Activity activity) {
        // Idles before reading, so texts reflect the latest clicks.
        TestApp.idle(200);
        return TestApp.visibleTexts(activity.getWindow().getDecorView());
    }

    /** Accounts tab: add → "New account" → manual transactions → the type at {@code row}: the wizard page. */
    static Activity openWizard(ObdeTraActivity main, int row) throws Exception {
        // Each step needs the screen opened by the step before it: the tab, then the add menu,
        // then the account-kind screen, then the type list, then the wizard page.
        main.findViewById(R.id.btnAccounts).performClick();
        TestApp.idle(200);
        main.findViewById(R.id.btnAdd).performClick();
        TestApp.idle(200);
        // The latest dialog is the menu that the add button just opened.
        press(ShadowDialog.getLatestDialog(), main.getString(R.string.MENU_TITLE_NEW_ACCOUNT));
        Activity select = TestApp.openNext(main);
        select.findViewById(R.id.containerManualTransactions).performClick();
        TestApp.idle(200);
        Activity types = TestApp.openNext(select);
        // Rows map to account types as the tests assert: 0 checking (BankChequeAccount), 1 credit
        // card, 2 savings, 3 loan, 4 cash, 6 forex.
        clickRow(types.findViewById(R.id.tableView), row);
        return TestApp.openNext(types);
    }

    /**
     * Only types into the two fields; pressing Done is left to the caller, so the same helper also
     * feeds refused input.
     */
    static void fill(Activity page, String name, String openingBalance) {
        ((EditText) page.findViewById(R.id.accountNameTextField)).setText(name);
        ((EditText) page.findViewById(R.id.accountOpeningBalanceTextField)).setText(openingBalance);
    }

    @Test
    public void createsCheckingCreditSavingsAndCashAccountsWithTheWizard() throws Exception {
        ObdeTraActivity main = start();
        // Four parallel arrays indexed by i; they must keep the same length and order, because
        // entry i of each describes one account.
        String[] names = {"Checking", "Visa", "Savings", "Wallet"};
        int[] rows = {0, 1, 2, 4};
        String[] balances = {"125.50", "-250", "1000", "20"};
        String[] types = {"BankChequeAccount", "CreditCardAccount", "BankSavingAccount", "CashAccount"};
        for (int i = 0; i < rows.length; i++) {
            Activity page = openWizard(main, rows[i]);
            fill(page, names[i], balances[i]);
            // Only the credit-card page (row 1) is given a credit limit; the checking test shows
            // that field hidden on row 0.
            if (rows[i] == 1) {
                ((EditText) page.findViewById(R.id.accountCreditLimitTextField)).setText("1000");
            }
            page.findViewById(R.id.btnDone).performClick();
            TestApp.idle(200);
            // The page finishing means Done accepted the input and closed the wizard.
            assertTrue(page.isFinishing());
        }
        for (int i = 0; i < names.length; i++) {
            Account a = account(names[i]);
            assertEquals(types[i], a.getAccountType());
            // The displayed balance equals the typed opening balance, for example "-250" gives
            // -250.0 for the card.
            assertEquals(Double.parseDouble(balances[i]), a.balanceDisplayNumber(), 0.001);
        }
        assertEquals(1000.0, account("Visa").getCreditLimit(), 0.001);
        List<String> screen = texts(main);
        // Amounts show two decimals and a thousands separator, for example "1000" becomes
        // "1,000.00 USD".
        assertTrue(screen.toString(), screen.containsAll(Arrays.asList("Checking", "125.50 USD", "Visa", "-250.00 USD", "Savings", "1,000.00 USD", "Wallet", "20.00 USD")));
    }

    @Test
    public void checkingPageShowsOnlyItsOwnFieldsWithTheirWords() throws Exception {
        ObdeTraActivity main = start();
        Activity page = openWizard(main, 0);
        // These are the credit-card and loan fields; the failure message is the field's resource
        // entry name, so a failing run names the field.
        for (int id : new int[]{R.id.accountCreditLimitTextField, R.id.btnDisplayMode1, R.id.accountAPRTextField, R.id.accountLoanDurationBtn}) {
            assertFalse(page.getResources().getResourceEntryName(id), page.findViewById(id).isShown());
        }
        assertEquals(main.getString(R.string.LBL_ACCOUNT_NAME), ((EditText) page.findViewById(R.id.accountNameTextField)).getHint().toString());
        assertTrue(texts(page).containsAll(Arrays.asList(main.getString(R.string.LBL_OPENING_BALANCE), main.getString(R.string.LBL_AUTOCLEAR_NEW_TRANSACTIONS))));
        // Finishes the first page before opening a second wizard from the same main activity.
        page.finish();
        assertTrue(openWizard(main, 1).findViewById(R.id.accountCreditLimitTextField).isShown());   // the credit card keeps its limit
    }

    static AccountsListTableViewController accountsList(Activity activity) {
        // Returns the first shown list of this class in the window, or null if none is shown.
        return (AccountsListTableViewController) findType(activity.getWindow().getDecorView(), AccountsListTableViewController.class);
    }

    static View findType(View v, Class<?> type) {
        // Unlike find, a match must be shown, so a hidden instance is passed over and the search
        // goes on into its children.
        if (type.isInstance(v) && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findType(((ViewGroup) v).getChildAt(i), type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    static Account cash(String name, double balance) {
        // Creates the account through the manager, skipping the wizard, for tests that only need
        // accounts to exist.
        return ObdeTraManager.sharedManager().createCashAccountWithName(name, null, balance, "USD", true, null, -1L, true);   // no group, as the wizard leaves it
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // measures the text as drawn, so a long name wraps
    public void listShowsBalancesAndNetWorthAndReordersByDrag() throws Exception {
        // A name long enough to wrap under native graphics, while the other names fit on one line.
        String longName = "Heathfield Allotment Funds";
        ObdeTraActivity main = start();
        cash(longName, 10);
        cash("Beta", 100.25);
        cash("Gamma", -30);
        TestApp.idle(200);
        List<String> screen = texts(main);
        // Net worth is the sum of the balances: 10 + 100.25 - 30 = 80.25.
        assertEquals("80.25 USD", ((TextView) main.findViewById(R.id.lblNetWorth)).getText().toString());
        assertTrue(screen.toString(), screen.containsAll(Arrays.asList(longName, "10.00 USD", "Beta", "100.25 USD", "Gamma", "-30.00 USD")));
        // Rows follow creation order, so the long name, made first, sits above Gamma.
        assertTrue(screen.indexOf(longName) < screen.indexOf("Gamma"));

        // Records the text size before the reorder, to compare it afterwards.
        float size = ((TextView) find(main.getWindow().getDecorView(), longName)).getTextSize();
        // Enters edit mode before the drop.
        main.findViewById(R.id.btnEditList).performClick();
        TestApp.idle(200);
        accountsList(main).drop(0, 2);   // the end of a drag of the first row onto the third
        TestApp.idle(300);
        screen = texts(main);
        assertTrue(screen.toString(), screen.indexOf("Gamma") < screen.indexOf(longName));
        // The stored display order changes too, not only the screen.
        assertTrue(account(longName).getDisplayOrder() > account("Gamma").getDisplayOrder());
        // its row is now one that held a one-line name: the long name keeps its size, also out of edit mode
        assertEquals(size, ((TextView) find(main.getWindow().getDecorView(), longName)).getTextSize(), 0.01);
        // Leaves edit mode again.
        main.findViewById(R.id.btnEditList).performClick();
        TestApp.idle(200);
        assertEquals(size, ((TextView) find(main.getWindow().getDecorView(), longName)).getTextSize(), 0.01);
    }

    @Test
    public void editsAnAccountThenDeletesItAfterConfirming() throws Exception {
        ObdeTraActivity main = start();
        cash("Old name", 40);
        TestApp.idle(200);
        main.findViewById(R.id.btnEditList).performClick();
        TestApp.idle(200);
        // In edit mode a row tap opens the edit page; row 0 is the only account.
        clickRow(accountsList(main), 0);
        Activity page = TestApp.openNext(main);
        EditText name = page.findViewById(R.id.accountNameTextField);
        assertEquals("Old name", name.getText().toString());
        name.setText("New name");
        page.findViewById(R.id.btnDone).performClick();
        TestApp.idle(200);
        assertTrue(page.isFinishing());
        assertNotNull(account("New name"));
        assertTrue(texts(main).contains("New name"));

        ListView list = accountsList(main);
        // The first laid-out row belongs to the only account; its remove button starts the
        // deletion.
        list.getChildAt(0).findViewById(R.id.click_remove).performClick();
        TestApp.idle(200);
        // Deleting first asks for confirmation.
        assertEquals(main.getString(R.string.ALERT_THERE_IS_NO_UNDO), TestApp.latestDialogMessage());
        press(ShadowDialog.getLatestDialog(), main.getString(R.string.BTN_DELETE));
        // Only after pressing Delete does the count drop to zero.
        assertEquals(0, ObdeTraManager.sharedManager().getUser().getAccounts().size());
        assertFalse(texts(main).contains("New name"));
    }

    @Test
    public void groupsAccountsAndCollapsesTheGroup() throws Exception {
        ObdeTraActivity main = start();
        cash("Home", 5);
        cash("Office", 7);
        cash("Travel", 9);
        TestApp.idle(200);
        main.findViewById(R.id.btnAdd).performClick();
        TestApp.idle(200);
        press(ShadowDialog.getLatestDialog(), main.getString(R.string.BTN_ACCOUNT_GROUP_NAME_NEW));
        Activity groupScreen = TestApp.openNext(main);
        ((EditText) groupScreen.findViewById(R.id.txtGroupName)).setText("Daily");
        ListView choices = accountsList(groupScreen);
        clickRow(choices, 1);   // row 0 holds the select-all place
        // Rows 1 and 2 are Home and Office, in creation order; Travel stays out of the group.
        clickRow(choices, 2);
        groupScreen.findViewById(R.id.btnAction).performClick();
        TestApp.idle(200);
        assertTrue(groupScreen.isFinishing());

        // get(0) is the only group, since start() removed every earlier group.
        AccountGroup group = ObdeTraManager.sharedManager().getAccountGroups().get(0);
        assertEquals("Daily", group.getName());
        assertEquals(group.getId(), account("Home").getGroupId());
        assertEquals(group.getId(), account("Office").getGroupId());
        List<String> screen = texts(main);
        // The ungrouped Travel sits above the group header, and the group's members come below it.
        assertTrue(screen.toString(), screen.indexOf("Travel") < screen.indexOf("Daily") && screen.indexOf("Daily") < screen.indexOf("Home"));
        // 5 + 7 = 12.
        assertTrue(screen.toString(), screen.contains("12.00 USD"));   // the group's total

        // Row 0 is Travel, so row 1 is the group.
        clickRow(accountsList(main), 1);   // tapping the group row folds it
        screen = texts(main);
        assertTrue(screen.contains("Daily"));
        assertFalse(screen.toString(), screen.contains("Home"));
    }

    @Test
    public void emptyOrTakenNameIsRefusedAndCreatesNothing() throws Exception {
        ObdeTraActivity main = start();
        cash("Wallet", 1);
        Activity page = openWizard(main, 0);
        // A name of only spaces is refused: the page stays open.
        fill(page, "   ", "10");
        page.findViewById(R.id.btnDone).performClick();
        TestApp.idle(200);
        assertFalse(page.isFinishing());
        // "wallet" differs only in case from the existing "Wallet", and the duplicate-name alert
        // still appears.
        fill(page, "wallet", "10");
        page.findViewById(R.id.btnDone).performClick();
        TestApp.idle(200);
        assertEquals(main.getString(R.string.ALERT_ACCOUNT_WITH_SAME_NAME_EXIST), TestApp.latestDialogMessage());
        assertFalse(page.isFinishing());
        // Only the Wallet account remains; neither refused attempt created one.
        assertEquals(1, ObdeTraManager.sharedManager().getUser().getAccounts().size());
    }

    /** Hands a picker's answer back to the screen that opened it, as Android does when the picker finishes. */
    static void answer(Activity caller, android.content.Intent data) {
        // getNextStartedActivity takes the picker's intent from the caller's queue, so call this
        // once for each picker that was started.
        org.robolectric.Shadows.shadowOf(caller).receiveResult(org.robolectric.Shadows.shadowOf(caller).getNextStartedActivity(),
                Activity.RESULT_OK, data);
        TestApp.idle(200);
    }

    @Test
    public void createsLoanWithItsPaymentPlan() throws Exception {
        ObdeTraActivity main = start();
        // Bank becomes row 0 of the accounts picker used for the plan's payments.
        cash("Bank", 500);
        Activity page = openWizard(main, 3);
        fill(page, "Car loan", "1200");
        ((EditText) page.findViewById(R.id.accountAPRTextField)).setText("6");
        page.findViewById(R.id.accountLoanDurationBtn).performClick();
        TestApp.idle(200);
        Activity durations = TestApp.openNext(page);
        clickRow((ListView) findType(durations.getWindow().getDecorView(), ListView.class), 10);   // 12 months
        TestApp.returnResult(durations, page);
        // The duration button's label now begins with the chosen count of months.
        assertTrue(((TextView) page.findViewById(R.id.accountLoanDurationBtn)).getText().toString().startsWith("12 "));

        page.findViewById(R.id.actionButton).performClick();   // the payment plan row
        TestApp.idle(200);
        Activity fields = TestApp.openNext(page);
        fields.findViewById(R.id.accountFromBtn).performClick();
        TestApp.idle(200);
        Activity accounts = TestApp.openNext(fields);
        clickRow(accountsList(accounts), 0);
        TestApp.returnResult(accounts, fields);
        // Type-1 categories; the loop gives one of them to each of the two category buttons.
        List<Category> expenses = ObdeTraManager.sharedManager().getAllCategoriesWithType(1);
        View[] categoryButtons = {null, null};
        // Fills both slots with the first two category buttons in screen order.
        collectIds(fields.getWindow().getDecorView(), R.id.categoryBtn, categoryButtons);
        for (int i = 0; i < 2; i++) {
            categoryButtons[i].performClick();
            TestApp.idle(200);
            ArrayList<Category> chosen = new ArrayList<>();
            chosen.add(expenses.get(i));
            // Each picker answers with a one-element list under the "checkedCategoriesArray"
            // extra.
            answer(fields, new android.content.Intent().putExtra("checkedCategoriesArray", chosen));
        }

        View[] pushRows = new View[3];
        // Collects up to three push rows in screen order; any further matches are ignored.
        collectIds(fields.getWindow().getDecorView(), R.id.actionButton, pushRows);
        pushRows[1].performClick();   // the payment schedule, below the plan type
        TestApp.idle(200);
        Activity schedule = TestApp.openNext(fields);
        ListView rows = schedule.findViewById(R.id.tblData);
        assertEquals(1 + 12 + 3, rows.getAdapter().getCount());   // header, one row a month, three totals
        schedule.findViewById(R.id.btnDone).performClick();
        TestApp.idle(200);
        TestApp.returnResult(schedule, fields);
        fields.findViewById(R.id.doneButton).performClick();
        TestApp.idle(200);
        TestApp.returnResult(fields, page);

        page.findViewById(R.id.btnDone).performClick();
        TestApp.idle(200);
        // Done first asks about past transactions; declining to register them closes the page.
        assertEquals(main.getString(R.string.ALERT_AUTOCREATE_PAST_TRANSACTIONS), TestApp.latestDialogMessage());
        press(ShadowDialog.getLatestDialog(), main.getString(R.string.BTN_DONT_REGISTER));
        assertTrue(page.isFinishing());

        Account loan = account("Car loan");
        assertEquals("LoanAccount", loan.getAccountType());
        ArrayList<PaymentPlanItem> items = loan.getPaymentPlan().getPaymentPlanItems();
        assertEquals(12, items.size());
        Collections.sort(items, PaymentPlanItem.comparatorByDate);
        // The first payment falls due today and counts as paid without a transaction: the rest is owed.
        assertTrue(items.get(0).getPaid());
        // The balance owed is the 1200 opening amount less the first item's principal.
        double owed = 1200 - items.get(0).getPrincipalAmount();
        assertEquals(-owed, loan.balanceDisplayNumber(), 0.001);
        assertEquals(account("Bank"), loan.getPaymentPlan().getAccountPayments());
        // Formats with Locale.US, for example owed 1101.5 renders "-1,101.50 USD".
        assertTrue(texts(main).containsAll(Arrays.asList("Car loan", String.format(Locale.US, "-%,.2f USD", owed))));
    }

    @Test
    public void createsForexAccountAfterItsInitialTradesScreen() throws Exception {
        ObdeTraActivity main = start();
        // Row 6 is forex; only a name is typed, with no opening balance.
        Activity page = openWizard(main, 6);
        ((EditText) page.findViewById(R.id.accountNameTextField)).setText("Travel money");
        page.findViewById(R.id.btnDone).performClick();
        TestApp.idle(200);
        // For forex, Done opens the initial-trades screen first; the page finishes only after that
        // screen returns.
        Activity trades = TestApp.openNext(page);
        trades.findViewById(R.id.btnDone).performClick();   // no initial trades
        TestApp.idle(200);
        TestApp.returnResult(trades, page);
        assertTrue(page.isFinishing());
        Account forex = account("Travel money");
        assertEquals("ForexAccount", forex.getAccountType());
        // With no trades and no opening balance, the balance is zero.
        assertEquals(0, forex.balanceDisplayNumber(), 0.001);
        assertTrue(texts(main).containsAll(Arrays.asList("Travel money", "0.00 USD")));
    }

    static void deposit(Account account, String description, double amount) {
        // The amount is passed twice, the date is now, and the category and amount lists are
        // empty.
        ObdeTraManager.sharedManager().createDepositTransactionForAccount(account, null, description, null, "USD", 1d, amount, amount, 0d,
                new java.util.Date(), new ArrayList<Category>(), new ArrayList<Double>(), null, null, null, null, null);
    }

    @Test
    public void opensAnAccountWithItsTransactionsFiltersAndReconcileMode() throws Exception {
        ObdeTraActivity main = start();
        Account daily = cash("Daily", 100);
        // Salary is made while the account still clears new transactions, as the cleared filter
        // below shows.
        deposit(daily, "Salary", 50);
        daily.setClearTransactionOnCreation(false);
        // Saves the change before the second deposit, so Refund stays uncleared.
        ObdeTraManager.sharedManager().updateEntity(daily);
        deposit(daily, "Refund", 7);
        TestApp.idle(200);
        // Outside edit mode, a row tap opens the account's details in the tab content.
        clickRow(accountsList(main), 0);
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        assertEquals("AccountDetailsFragment", page.getClass().getSimpleName());
        List<String> screen = texts(main);
        assertTrue(screen.toString(), screen.containsAll(Arrays.asList("Daily", "Salary", "Refund")));

        View cleared = page.getView().findViewById(R.id.btnCleared);
        // Marks the button pressed, as a real tap would, before its click.
        cleared.setPressed(true);
        cleared.performClick();   // cleared transactions only
        screen = texts(main);
        assertTrue(screen.toString(), screen.contains("Salary"));
        assertFalse(screen.toString(), screen.contains("Refund"));

        page.getView().findViewById(R.id.btnEditAccount).performClick();
        TestApp.idle(200);
        press(ShadowDialog.getLatestDialog(), main.getString(R.string.LBL_RECONCILE_MODE));
        // Reconcile mode is read from the application object, not from the fragment.
        assertTrue(((com.obdetra.androidphone.AppDelegate) main.getApplication()).isInReconcileMode());
        assertEquals(View.INVISIBLE, page.getView().findViewById(R.id.btnEditAccount).getVisibility());
    }

    @Test
    public void nextButtonShowsTheFollowingAccount() throws Exception {
        ObdeTraActivity main = start();
        cash("First", 10);
        // Second gets a deposit, so its transaction list can be checked after switching.
        deposit(cash("Second", 20), "Bonus", 5);
        TestApp.idle(200);
        clickRow(accountsList(main), 0);
        View page = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView();
        assertEquals("First", ((TextView) page.findViewById(R.id.lblTitle)).getText().toString());
        page.findViewById(R.id.btnNext).performClick();
        // Idles longer here, giving the switch to the next account time to complete.
        TestApp.idle(300);
        assertEquals("Second", ((TextView) page.findViewById(R.id.lblTitle)).getText().toString());
        assertTrue(texts(main).toString(), texts(main).contains("Bonus"));
        assertFalse(page.findViewById(R.id.btnNext).isEnabled());   // the last account
    }

    @Test
    public void leavesReconcileModeOnAGroupScreen() throws Exception {
        ObdeTraActivity main = start();
        Account solo = cash("Solo", 10);
        // Builds a group directly, with Solo as its only member.
        ObdeTraManager.sharedManager().createAccountGroupWithName("Savings", ObdeTraManager.sharedManager().getUser(), "USD", Collections.singletonList(solo));
        TestApp.idle(200);
        ListView list = accountsList(main);
        // Builds row 0 fresh from the adapter; its view-transactions button opens the details
        // fragment.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnViewTransactions).performClick();
        TestApp.idle(200);
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        assertEquals("AccountDetailsFragment", page.getClass().getSimpleName());

        page.getView().findViewById(R.id.btnEditAccount).performClick();
        TestApp.idle(200);
        press(ShadowDialog.getLatestDialog(), main.getString(R.string.LBL_RECONCILE_MODE));
        // In reconcile mode, adding transactions is disabled.
        assertFalse(page.getView().findViewById(R.id.btnAdd).isEnabled());
        // The section header's options button offers the exit from reconcile mode.
        page.getView().findViewById(R.id.sectionHeaderView).findViewById(R.id.showOptions).performClick();
        TestApp.idle(200);
        press(ShadowDialog.getLatestDialog(), main.getString(R.string.LBL_EXIT_RECONCILE));
        assertFalse(((com.obdetra.androidphone.AppDelegate) main.getApplication()).isInReconcileMode());
        assertTrue(page.getView().findViewById(R.id.btnAdd).isEnabled());   // new transactions can be added again
    }

    /** Fills out with the views carrying this id, in screen order. */
    static void collectIds(View v, int id, View[] out) {
        // Checks this view before its children, so out gets pre-order (screen) order. out must
        // start all null: matches fill the first empty slot, matches beyond its length are
        // dropped, and slots stay null when fewer views carry the id.
        if (v.getId() == id) {
            for (int i = 0; i < out.length; i++) {
                if (out[i] == null) {
                    out[i] = v;
                    break;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectIds(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }
}
