/*
 * Runs the app's transaction features through the real screens under Robolectric: expenses,
 * incomes, balance adjustments, transfers, both amount pads, editing, deleting, refunds, splits,
 * payee history, search, filters, tag selection and receipt pictures. Each test calls start(),
 * which launches the app and deletes every account left in the shared manager. The test then
 * creates its own cash accounts through ObdeTraManager and drives the screens with the static
 * helpers here. The helpers read the form's private controller fields by reflection, tap list rows
 * by building each adapter row, and call settle after a step so that posted and delayed work runs
 * before the next lookup. Results are checked both on the data, such as balances and saved
 * transactions, and on the texts the screens show.
 */
package com.obdetra.androidphone.Transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.androidphone.CreateEdit.Transactions.General.TransactionVCActivity;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogTextWithSuggestionsFieldView;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionAccountField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionAmountField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionCategoryField;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The transaction jobs, each run from the app's start as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class TransactionJobsTest {

    static ObdeTraManager manager() {
        return ObdeTraManager.sharedManager();
    }

    /** The app from its start, without the accounts earlier tests of this JVM left in the shared manager's database. */
    static ObdeTraActivity start() {
        ObdeTraActivity main = TestApp.start();
        // A copy of the account list is walked so that the deletions do not change the list being
        // iterated.
        for (Account account : new ArrayList<>(manager().getUser().getAccounts())) {
            manager().deleteAccount(account);
        }
        // Gives work posted by the deletions time to run before the test creates its own accounts.
        settle(200);
        return main;
    }

    @SafeVarargs
    static <T> ArrayList<T> listOf(T... items) {
        // Arrays.asList is fixed in size, so the items are wrapped in a growable ArrayList, which
        // the tests also pass as intent extras.
        return new ArrayList<>(java.util.Arrays.asList(items));
    }

    static Account cash(String name, double balance, String currency) {
        // Creates a cash account with the given opening balance and currency. Every caller passes
        // the same values for the remaining arguments.
        return manager().createCashAccountWithName(name, null, balance, currency, true, null, null, true);
    }

    /** Runs the main looper with its clock moved on, so the app's posted delays fire. */
    static void settle(long millis) {
        // The short idles before and after run work posted without a delay. The middle call moves
        // the looper clock by millis, so delayed posts such as animations and debounced searches
        // fire as well.
        TestApp.idle(20);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        TestApp.idle(20);
    }

    /** Main screen: the accounts page's transactions tab, then its add button. */
    static TransactionVCActivity openNewTransaction(ObdeTraActivity main) throws Exception {
        // The add button is clicked only after the transactions tab is shown.
        showTransactionsTab(main);
        main.findViewById(R.id.btnAddFloating).performClick();
        settle(200);
        // openNext returns the activity the click started, and the long settle lets the form build
        // its fields before box() reads them.
        TransactionVCActivity form = TestApp.openNext(main);
        settle(1000);
        return form;
    }

    static void showTransactionsTab(ObdeTraActivity main) {
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        // Index 1 is the transactions tab of the main screen's tab layout.
        tabs.getTabAt(1).select();
        settle(300);
    }

    /** Selects the form's tab with that title (expense, income, transfer, adjust balance). */
    static void selectTab(TransactionVCActivity form, int title) {
        TabLayout tabs = form.findViewById(R.id.tabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The tab title is compared with the resource string through contentEquals, because
            // tab text is a CharSequence, and this also keeps the match independent of locale.
            if (form.getString(title).contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
                settle(500);
                return;
            }
        }
        // Reached only when no tab carries the title.
        throw new AssertionError("no tab " + form.getString(title));
    }

    /** A field of the form's shown transaction controller. */
    @SuppressWarnings("unchecked")
    static <T> T box(TransactionVCActivity form, String name) throws Exception {
        // genericController holds the controller of the form's current tab, so box must be called
        // again after selectTab to see the fields of the new tab. The unchecked cast to T fails
        // only where the caller uses the value.
        Object shown = read(form, "genericController");
        return (T) read(shown, name);
    }

    static Object read(Object target, String name) throws Exception {
        // getDeclaredField sees only the fields of that exact class, so the loop climbs the
        // superclasses until one declares the name.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                // setAccessible allows reading private fields such as amountBox and
                // genericController.
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        // Reached when no class in the chain declares the name; the error carries the field name.
        throw new AssertionError(name);
    }

    static void type(TransactionVCActivity form, String field, String text) throws Exception {
        ((DialogTextWithSuggestionsFieldView) box(form, field)).getTextField().setText(text);
    }

    /** Taps the amount field and types on the app's own pad (it fills from the right: "2550" is 25.50). */
    static void typeAmount(TransactionVCActivity form, String digits) throws Exception {
        // Uses the from-amount text of the amount box. On the fill-from-right pad, digits "2550"
        // give 25.50 and "4000" gives 40.00.
        typeOnPad(form, ((TransactionAmountField) box(form, "amountBox")).getFromAmountField(), digits);
    }

    static void typeOnPad(TransactionVCActivity form, View field, String digits) throws Exception {
        field.performClick();
        settle(1500);
        // If no btn1 is on screen, the calculator pad is assumed to be open and its btnCalc ids
        // are used; otherwise the plain number pad's ids are used.
        boolean calc = form.findViewById(R.id.btn1) == null;
        int[] keys = calc
                ? new int[]{R.id.btnCalc0, R.id.btnCalc1, R.id.btnCalc2, R.id.btnCalc3, R.id.btnCalc4, R.id.btnCalc5, R.id.btnCalc6, R.id.btnCalc7, R.id.btnCalc8, R.id.btnCalc9}
                : new int[]{R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
        for (char c : digits.toCharArray()) {
            // c - '0' turns each digit character into its index in keys; for example, '7' selects
            // keys[7]. Only the digits 0 to 9 are expected here.
            form.findViewById(keys[c - '0']).performClick();
        }
        settle(100);
    }

    static void save(TransactionVCActivity form) {
        form.findViewById(R.id.btnDone).performClick();
        // A long settle lets the save and any closing of the form finish before the caller checks
        // isFinishing or balances.
        settle(1000);
    }

    /** The texts of a view and its children, shown or not (rows an adapter builds are detached). */
    static List<String> texts(View view) {
        // Collects depth first, parent before children. Buttons and edit fields are TextViews too,
        // so their texts are included.
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    static <T extends View> T find(View root, Class<T> type) {
        // The root itself is tested first, then its children in order, and the first match is
        // returned.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        // null when no view of that type is found anywhere below root.
        return null;
    }

    /** Taps the row of the list that shows the text; long=true long-presses it. */
    static void tapRow(ListView list, String text, boolean longPress) {
        // Each row is built fresh from the adapter instead of taken from the list's children, so
        // rows that are off screen or never laid out are found too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                if (longPress) {
                    // The long press calls the list's long-click listener directly with the built
                    // row and the adapter's id.
                    list.getOnItemLongClickListener().onItemLongClick(list, row, i, list.getAdapter().getItemId(i));
                } else {
                    // performItemClick passes the same position and id a real tap would give.
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                }
                settle(300);
                return;
            }
        }
        // Fails when no row shows exactly that text.
        throw new AssertionError("no row " + text);
    }

    /** Opens a picker from the form by the button, taps the rows in turn and hands the result back. */
    static void pick(TransactionVCActivity form, View button, String... rows) throws Exception {
        // The button opens a picker activity, which is taken with openNext.
        button.performClick();
        settle(300);
        Activity picker = TestApp.openNext(form);
        settle(500);
        for (String row : rows) {
            // Rows are tapped in order on the first ListView of the picker, for example a parent
            // category and then a subcategory.
            tapRow(find(picker.getWindow().getDecorView(), ListView.class), row, false);
        }
        // returnResult hands the picker's result back to the form as its activity result.
        TestApp.returnResult(picker, form);
        settle(500);
    }

    static void pickCategory(TransactionVCActivity form, String... rows) throws Exception {
        pick(form, ((TransactionCategoryField) box(form, "categoryBox")).categoryBtn, rows);
    }

    /** Taps the button with that text in the dialog shown last (the app's action sheets and alerts). */
    static void tapInDialog(String text) {
        // Only the most recent dialog is searched, so a tap must come right after the dialog that
        // holds the button opens.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = findText(dialog.getWindow().getDecorView(), text);
        // The assertion message names the text that was not found.
        assertNotNull(text, button);
        button.performClick();
        settle(500);
    }

    static View findText(View root, String text) {
        // Matches exact text on TextViews only and returns the first match in depth-first order,
        // or null.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static List<String> screen(Activity activity) {
        // TestApp.visibleTexts is given the whole window, so dialogs and other windows are not
        // part of the result.
        return TestApp.visibleTexts(activity.getWindow().getDecorView());
    }

    @Test
    public void expenseWithAmountDatePayeeCategoryTagsAndDescription() throws Exception {
        ObdeTraActivity main = start();
        Account wallet = cash("Wallet", 100.0, "USD");
        TransactionVCActivity form = openNewTransaction(main);

        // "2550" is 25.50, so the wallet opened at 100.00 ends at 74.50.
        typeAmount(form, "2550");
        type(form, "payeeBox", "Grocer");
        type(form, "descriptionBox", "Weekly food");
        type(form, "tagBox", "home");
        // The picker taps the parent category first and then the subcategory that is saved.
        pickCategory(form, "Food & Dining", "Groceries");
        // the date field opens the platform date and time pickers
        ((View) read(box(form, "dateBox"), "dateBtn")).performClick();
        settle(300);
        // Clicking the date button shows the date picker, which is then the latest dialog.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // The date is set to day 1 of the current month and year, so the check below cannot depend
        // on today's date.
        day.set(Calendar.DAY_OF_MONTH, 1);
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(300);
        // Confirming the date shows the time picker, which replaces the date picker as the latest
        // dialog.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(300);
        save(form);

        assertTrue(form.isFinishing());
        // 100.00 − 25.50 = 74.50, compared with a tolerance of 1e-9 because the balance is a
        // double.
        assertEquals(74.5, wallet.getBallance(), 1e-9);
        // get(0) is the only transaction on the wallet, because start() removed the accounts of
        // earlier tests.
        Transaction saved = wallet.transactionsHistory().get(0);
        assertEquals("WithdrawTransaction", saved.getTransactionType());
        // An expense is stored as a WithdrawTransaction with a negative amount.
        assertEquals(-25.5, saved.getAmount(), 1e-9);
        assertEquals("Weekly food", saved.getDesc());
        assertEquals("Grocer", saved.getPayee().getName());
        assertEquals("[home]", saved.tagsNames().toString());
        assertEquals("Groceries", saved.categoriesAssigments().get(0).getCategory().getName());
        Calendar when = Calendar.getInstance();
        when.setTime(saved.getDate());
        assertEquals(1, when.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, when.get(Calendar.HOUR_OF_DAY));
        // The form's result is handed back to main so the list refreshes before its texts are
        // read.
        TestApp.returnResult(form, main);
        List<String> shown = screen(main);
        // The list shows the balance formatted with two decimals and the currency code.
        assertTrue(shown.toString(), shown.contains("Weekly food") && shown.contains("Grocer") && shown.contains("74.50 USD"));
    }

    @Test
    public void calculatorPadKeysShowTheirSigns() throws Exception {
        ObdeTraActivity main = start();
        cash("Wallet", 100.0, "USD");
        TransactionVCActivity form = openNewTransaction(main);
        ((TransactionAmountField) box(form, "amountBox")).getFromAmountField().performClick();
        settle(1500);
        List<String> shown = screen(form);
        // The operator keys are compared by their symbols, such as "−" and "×", not by ASCII
        // characters.
        assertTrue(shown.toString(), shown.containsAll(listOf("C", "±", "÷", "×", "−", "+", "=")));

        // 12.34, backspace leaves 1.23, then + 1.00 = gives 2.23
        for (int key : new int[]{R.id.btnCalc1, R.id.btnCalc2, R.id.btnCalc3, R.id.btnCalc4, R.id.btnCalc_backspace,
                R.id.addButton, R.id.btnCalc1, R.id.btnCalc0, R.id.btnCalc0, R.id.btnCalcEquals}) {
            form.findViewById(key).performClick();
        }
        settle(100);
        // The field shows the bare result, "2.23", without a currency.
        assertEquals("2.23", ((TransactionAmountField) box(form, "amountBox")).getFromAmountField().getText().toString());
    }

    @Test
    public void numberPadKeepsTheDecimalSeparatorTyped() throws Exception {
        ObdeTraActivity main = start();
        cash("Wallet", 100.0, "USD");
        // the plain number pad, amounts typed as written (not filled from the right)
        List<com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption> options = listOf(
                manager().getUser().getAppSettings().getCustomFormsOptionForOption("usePOSInputStyle"),
                manager().getUser().getAppSettings().getCustomFormsOptionForOption("useCalculatorKeyboardInForm"));
        // The options are set back to "1" in finally, even on failure, because the manager and its
        // database are shared with later tests in this JVM.
        try {
            for (com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption option : options) {
                option.setValue("0");
                // Each change is written with updateEntity so that the form opened next reads the
                // new values.
                manager().updateEntity(option);
            }
            TransactionVCActivity form = openNewTransaction(main);
            TextView amount = ((TransactionAmountField) box(form, "amountBox")).getFromAmountField();
            amount.performClick();
            settle(1500);
            // btnDot exists only on the plain number pad, so this sequence also shows that the
            // calculator pad is not open.
            for (int key : new int[]{R.id.btn1, R.id.btn2, R.id.btnDot, R.id.btn5}) {
                form.findViewById(key).performClick();
            }
            // The amount reads "12.5" as typed, neither padded to two decimals nor shifted from
            // the right.
            assertEquals("12.5", amount.getText().toString());
        } finally {
            for (com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption option : options) {
                option.setValue("1");
                manager().updateEntity(option);
            }
        }
    }

    @Test
    public void incomeAndAdjustBalance() throws Exception {
        ObdeTraActivity main = start();
        Account wallet = cash("Wallet", 100.0, "USD");
        TransactionVCActivity form = openNewTransaction(main);
        selectTab(form, R.string.BTN_INCOMES);
        // "4000" is 40.00, so the income takes the wallet from 100.00 to 140.00.
        typeAmount(form, "4000");
        type(form, "payeeBox", "Employer");
        type(form, "descriptionBox", "Salary");
        save(form);
        assertEquals(140.0, wallet.getBallance(), 1e-9);
        assertEquals("DepositTransaction", wallet.transactionsHistory().get(0).getTransactionType());
        TestApp.returnResult(form, main);

        form = openNewTransaction(main);
        // This tab adjusts the balance: the typed amount becomes the new balance instead of being
        // added to it.
        selectTab(form, R.string.LBL_ACTIONSHEET_TRANS4);
        // "12000" is 120.00, so the balance goes from 140.00 to 120.00.
        typeAmount(form, "12000");
        save(form);
        assertEquals(120.0, wallet.getBallance(), 1e-9);
        TestApp.returnResult(form, main);
        assertTrue(screen(main).contains("120.00 USD"));
    }

    /** An income whose account another device removed while the form was open: the manager's error is not dropped, as it is not for an expense. */
    @Test
    public void incomeSaveErrorIsNotDropped() throws Exception {
        ObdeTraActivity main = start();
        Account wallet = cash("Wallet", 100.0, "USD");
        TransactionVCActivity form = openNewTransaction(main);
        selectTab(form, R.string.BTN_INCOMES);
        typeAmount(form, "4000");
        type(form, "payeeBox", "Employer");
        type(form, "descriptionBox", "Salary");
        // The wallet is deleted behind the open form, as if another device had removed it.
        manager().deleteAccount(wallet);
        settle(200);
        try {
            // The save must throw. If it returns instead, fail raises an AssertionError, which the
            // catch below does not take.
            save(form);
            org.junit.Assert.fail("the failed save was dropped and the form closed");
        } catch (NullPointerException expected) {
            // reaches the app's crash handler, as an expense's failed save does
        } finally {
            // the manager's failed save leaves its saving and notifications switched off
            java.lang.reflect.Method enableSaving = ObdeTraManager.class.getDeclaredMethod("enableDataSaving");
            // enableDataSaving is reached through getDeclaredMethod and setAccessible, because it
            // is not called through the public API here.
            enableSaving.setAccessible(true);
            enableSaving.invoke(manager());
            manager().enableNotifications();
        }
    }

    @Test
    public void transferBetweenAccountsInTwoCurrencies() throws Exception {
        ObdeTraActivity main = start();
        Account wallet = cash("Wallet", 100.0, "USD");
        Account bank = cash("Bank", 0.0, "EUR");
        TransactionVCActivity form = openNewTransaction(main);
        selectTab(form, R.string.LBL_TRANSFER_TITLE);
        TransactionAccountField accounts = box(form, "accountBox");
        // accountFromBtn is looked up by id inside the field, while the to button has its own
        // getter.
        pick(form, accounts.findViewById(R.id.accountFromBtn), "Wallet");
        pick(form, accounts.getAccountToBtn(), "Bank");
        // "1000" is 10.00 USD sent from the wallet.
        typeAmount(form, "1000");
        TransactionAmountField amount = box(form, "amountBox");
        // the EUR amount the bank receives, typed on the pad: 9.00, so the form's rate is 0.9
        typeOnPad(form, amount.getToAmountField(), "900");
        assertEquals(0.9, amount.getExchangeRate(), 1e-9);
        save(form);
        // The wallet goes from 100 to 90 USD, and the bank from 0 to 9 EUR.
        assertEquals(90.0, wallet.getBallance(), 1e-9);
        assertEquals(9.0, bank.getBallance(), 1e-9);
        Transaction sent = wallet.transactionsHistory().get(0);
        assertEquals("TransferWithdrawTransaction", sent.getTransactionType());
        // The withdrawal side points to its recipient transaction, which belongs to the bank
        // account.
        assertEquals(bank, sent.getRecipientTransaction().getAccount());
        TestApp.returnResult(form, main);
        assertTrue(screen(main).contains("90.00 USD"));
    }

    @Test
    public void noAccountChosenFlashesTheFieldAndSavesNothing() throws Exception {
        ObdeTraActivity main = start();
        Account wallet = cash("Wallet", 100.0, "USD");
        Account bank = cash("Bank", 50.0, "USD");
        // with two accounts and none selected on the main screen, the form starts without one
        TransactionVCActivity form = openNewTransaction(main);
        typeAmount(form, "1000");
        type(form, "descriptionBox", "Nowhere");
        // This is the view the form's validator marks when no account is chosen.
        View accountButton = ((TransactionAccountField) box(form, "accountBox")).getViewForDataValidator();
        // Done is clicked without settle, so the flash animation can be checked before the looper
        // runs on.
        form.findViewById(R.id.btnDone).performClick();
        assertNotNull(accountButton.getAnimation());
        settle(1000);
        // The form stays open after the failed save.
        assertTrue(!form.isFinishing());
        assertEquals(0, wallet.transactionsHistory().size() + bank.transactionsHistory().size());
        // Nothing moved: the two opening balances still total 150.
        assertEquals(150.0, wallet.getBallance() + bank.getBallance(), 1e-9);
    }

    @Test
    public void editAndDeleteFromTheList() throws Exception {
        ObdeTraActivity main = start();
        Account wallet = cash("Wallet", 100.0, "USD");
        TransactionVCActivity form = openNewTransaction(main);
        // A 10.00 expense, taking the wallet from 100 to 90.
        typeAmount(form, "1000");
        type(form, "descriptionBox", "Lunch");
        save(form);
        TestApp.returnResult(form, main);
        assertEquals(90.0, wallet.getBallance(), 1e-9);

        // transactionsTableViewController is a field of the fragment shown in realtabcontent and
        // is read by reflection.
        ListView list = (ListView) read(main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent), "transactionsTableViewController");
        tapRow(list, "Lunch", true);
        // A long press opens the row's action sheet, and Edit opens the form for that transaction.
        tapInDialog(main.getString(R.string.BTN_EDIT));
        form = TestApp.openNext(main);
        settle(1000);
        TransactionAmountField amount = box(form, "amountBox");
        // The edit form starts with the saved amount as a positive 10.00.
        assertEquals(10.0, amount.getFromAmount(), 1e-9);
        // On the fill-from-right pad, another "0" after 10.00 shifts the digits left, so the
        // amount becomes 100.00.
        typeAmount(form, "0");
        save(form);
        TestApp.returnResult(form, main);
        assertEquals(-100.0, wallet.transactionsHistory().get(0).getAmount(), 1e-9);
        assertTrue(screen(main).contains("100.00"));
        // 100 − 100 = 0 after the edit.
        assertEquals(0.0, wallet.getBallance(), 1e-9);

        tapRow(list, "Lunch", true);
        tapInDialog(main.getString(R.string.BTN_DELETE));
        // The confirmation text is compared as a literal English string.
        assertEquals("Delete this transaction? The account balance will be recalculated.", TestApp.latestDialogMessage());
        // The second Delete is the confirmation alert's own button.
        tapInDialog(main.getString(R.string.BTN_DELETE));
        assertEquals(0, wallet.transactionsHistory().size());
        // Deleting the only transaction brings the balance back to 100.
        assertEquals(100.0, wallet.getBallance(), 1e-9);
        assertTrue(!screen(main).contains("Lunch"));
    }

    /** Long-presses the row in the main screen's transaction list and taps the option. */
    static void rowOption(ObdeTraActivity main, String row, int option) throws Exception {
        ListView list = (ListView) read(main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent), "transactionsTableViewController");
        tapRow(list, row, true);
        tapInDialog(main.getString(option));
    }

    @Test
    public void refundAndRefundFromIncome() throws Exception {
        ObdeTraActivity main = start();
        Account wallet = cash("Wallet", 100.0, "USD");
        // The expense is created directly through the manager as a 40.00 split on the wallet, and
        // get(0) takes the transaction of that one account.
        Transaction shoes = manager().createSplitedWithdrawTransactionForAccounts(listOf(wallet), null, listOf(40.0), "Shoes", null, "USD", 1.0, 40.0, 40.0, "USD", 0D, new java.util.Date(), new ArrayList<>(), new ArrayList<>(), null, null, null, new ArrayList<>(), null, null, null).get(0);
        showTransactionsTab(main);
        assertEquals(60.0, wallet.getBallance(), 1e-9);

        rowOption(main, "Shoes", R.string.LBL_REFUND);
        TransactionVCActivity form = TestApp.openNext(main);
        settle(1000);
        // The refund form starts with the refunded expense's 40.00.
        assertEquals(40.0, ((TransactionAmountField) box(form, "amountBox")).getFromAmount(), 1e-9);
        save(form);
        TestApp.returnResult(form, main);
        // 60 + 40 = 100 once the refund is saved.
        assertEquals(100.0, wallet.getBallance(), 1e-9);
        // The refund is reached through the expense's refund links.
        Transaction refund = shoes.refundTransactionsLinks().get(0).refundTransaction();
        assertEquals("RefundTransaction", refund.getTransactionType());
        assertTrue(screen(main).contains("100.00 USD"));

        // an income converted to a refund of the same expense
        manager().createSplitedDepositTransactionForAccounts(listOf(wallet), null, listOf(15.0), "Money back", null, "USD", 1.0, 15.0, 15.0, "USD", 0D, new java.util.Date(), new ArrayList<>(), new ArrayList<>(), null, null, null, new ArrayList<>(), null, null, null);
        // The tab is shown again so that the list includes the income just created.
        showTransactionsTab(main);
        rowOption(main, "Money back", R.string.LBL_CONVERT_TO_REFUND);
        Activity convert = TestApp.openNext(main);
        settle(1000);
        // In the conversion screen, the expense to be refunded is tapped.
        tapRow(find(convert.getWindow().getDecorView(), ListView.class), "Shoes", false);
        convert.findViewById(R.id.btnDone).performClick();
        settle(500);
        // Two links now: the refund from before and the converted income.
        assertEquals(2, shoes.refundTransactionsLinks().size());
        // The converted income adds its 15.00: 100 + 15 = 115.
        assertEquals(115.0, wallet.getBallance(), 1e-9);
    }

    /** The transaction form opened as "convert to refund" lists the expenses; the one tapped becomes the refunded one. */
    @Test
    public void refundFromIncomeInTheTransactionForm() throws Exception {
        ObdeTraActivity main = start();
        Account wallet = cash("Wallet", 100.0, "USD");
        Transaction shoes = manager().createSplitedWithdrawTransactionForAccounts(listOf(wallet), null, listOf(40.0), "Shoes", null, "USD", 1.0, 40.0, 40.0, "USD", 0D, new java.util.Date(), new ArrayList<>(), new ArrayList<>(), null, null, null, new ArrayList<>(), null, null, null).get(0);
        Transaction back = manager().createSplitedDepositTransactionForAccounts(listOf(wallet), null, listOf(15.0), "Money back", null, "USD", 1.0, 15.0, 15.0, "USD", 0D, new java.util.Date(), new ArrayList<>(), new ArrayList<>(), null, null, null, new ArrayList<>(), null, null, null).get(0);
        // The form is started directly as a refund from income for the 15.00 income, with the
        // request code the form answers on.
        main.startActivityForResult(new android.content.Intent(main, TransactionVCActivity.class)
                .putExtra(TransactionVCActivity.EXTRA_TRANSACTION_TYPE, TransactionVCActivity.TransactionViewControllerType.TransactionViewControllerRefundFromIncome)
                .putExtra("EXTRA_TRANSACTION_TO_EDIT", back), TransactionVCActivity.ACTIVITY_RESULT_REFUND_FROM_INCOME);
        TransactionVCActivity form = TestApp.openNext(main);
        settle(1000);
        TestApp.idle(1000); // the list loads on the app's search thread
        settle(300);
        // The expense is tapped in the form's own transaction table, a ListView subclass found by
        // its class.
        tapRow(find(form.getWindow().getDecorView(), com.obdetra.androidphone.ContentArea.Accounts.TransactionsTableView.AccountTransactionsTableViewController.class), "Shoes", false);
        form.findViewById(R.id.btnDone).performClick();
        TestApp.idle(1000); // the conversion runs on an io thread
        settle(500);
        // Only one link here, because this test makes no earlier refund.
        assertEquals(1, shoes.refundTransactionsLinks().size());
        assertTrue(form.isFinishing());
    }

    /**
     * The first save opens the split page (the total shared evenly); 10.00 typed for the first part
     * leaves the rest of the total to the other; the second save closes the form.
     */
    static void splitAndSave(TransactionVCActivity form, String splitList, String evenly, String afterTyping) throws Exception {
        save(form);
        // The split list is read by name from the current controller, because categories and
        // accounts use different controllers.
        ListView split = (ListView) read(read(form, "genericController"), splitList);
        assertEquals(evenly, texts(split).toString());
        // The pad field of the first visible row receives "1000", which is 10.00.
        typeOnPad(form, split.getChildAt(0).findViewById(R.id.txtNumpad), "1000");
        assertEquals(afterTyping, texts(split).toString());
        // The second save closes the form only once the parts add up to the total.
        save(form);
        assertTrue(form.isFinishing());
    }

    @Test
    public void splitOverCategories() throws Exception {
        ObdeTraActivity main = start();
        Account wallet = cash("Wallet", 100.0, "USD");
        TransactionVCActivity form = openNewTransaction(main);
        typeAmount(form, "3000");
        type(form, "descriptionBox", "Market");
        // the picker's split switch, then two categories and its done button
        ((TransactionCategoryField) box(form, "categoryBox")).categoryBtn.performClick();
        settle(300);
        Activity picker = TestApp.openNext(form);
        settle(500);
        ListView list = find(picker.getWindow().getDecorView(), ListView.class);
        // Only laid-out children are searched here. If more than one row shows the text, the last
        // one is kept.
        View splitRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("Split transaction between categories")) {
                splitRow = list.getChildAt(i);
            }
        }
        // The row's check box switches the picker to split mode.
        find(splitRow, com.obdetra.androidphone.CustomObjects.CheckBoxButton.class).performClick();
        settle(300);
        // The parent category is tapped first, then the two subcategories that share the split.
        tapRow(list, "Food & Dining", false);
        tapRow(list, "Groceries", false);
        tapRow(list, "Dining/Eating Out", false);
        picker.findViewById(R.id.btnDone).performClick();
        TestApp.returnResult(picker, form);
        settle(500);
        // 30.00 split evenly gives 15/15. Typing 10.00 for the first row, Dining, leaves 20.00 for
        // Groceries.
        splitAndSave(form, "categoriesFlatSplitPaymentViewController",
                "[Dining/Eating Out, 15.00, Groceries, 15.00]", "[Dining/Eating Out, 10.00, Groceries, 20.00]");
        // The whole 30.00 comes off the wallet's balance: 100 − 30 = 70.
        assertEquals(70.0, wallet.getBallance(), 1e-9);
        List<String> parts = new ArrayList<>();
        for (com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment part : wallet.transactionsHistory().get(0).categoriesAssigments()) {
            parts.add(part.getCategory().getName() + " " + part.getAmount());
        }
        // The parts are sorted so the check does not depend on their stored order. Each part is
        // negative because it belongs to an expense.
        java.util.Collections.sort(parts);
        assertEquals("[Dining/Eating Out -10.0, Groceries -20.0]", parts.toString());
    }

    @Test
    public void splitOverAccounts() throws Exception {
        ObdeTraActivity main = start();
        Account wallet = cash("Wallet", 100.0, "USD");
        Account card = cash("Card", 100.0, "USD");
        TransactionVCActivity form = openNewTransaction(main);
        typeAmount(form, "3000");
        type(form, "descriptionBox", "Hotel");
        // the picker's split switch, then both accounts and its done button
        ((TransactionAccountField) box(form, "accountBox")).findViewById(R.id.accountFromBtn).performClick();
        settle(300);
        Activity picker = TestApp.openNext(form);
        settle(500);
        // The first CheckBoxButton in the picker is its split switch.
        find(picker.getWindow().getDecorView(), com.obdetra.androidphone.CustomObjects.CheckBoxButton.class).performClick();
        settle(300);
        ListView list = find(picker.getWindow().getDecorView(), ListView.class);
        tapRow(list, "Wallet", false);
        tapRow(list, "Card", false);
        picker.findViewById(R.id.btnDone).performClick();
        TestApp.returnResult(picker, form);
        settle(500);
        // The rows list Card first; 10.00 typed there leaves 20.00 for Wallet.
        splitAndSave(form, "accountsSplitPaymentViewController", "[Card, 15.00, Wallet, 15.00]", "[Card, 10.00, Wallet, 20.00]");
        // Card pays 10 and Wallet pays 20 of the 30.00.
        assertEquals(90.0, card.getBallance(), 1e-9);
        assertEquals(80.0, wallet.getBallance(), 1e-9);
        assertEquals("Hotel", wallet.transactionsHistory().get(0).getDesc());
    }

    @Test
    public void payeePickerFillsFromHistory() throws Exception {
        ObdeTraActivity main = start();
        Account wallet = cash("Wallet", 100.0, "USD");
        // An earlier 5.00 expense at Bakery with category Groceries and description Bread gives
        // the payee a history to fill from.
        manager().createSplitedWithdrawTransactionForAccounts(listOf(wallet), null, listOf(5.0), "Bread", "Bakery", "USD", 1.0, 5.0, 5.0, "USD", 0D, new java.util.Date(), listOf(TransactionRulesTest.category("Groceries")), listOf(5.0), null, null, null, listOf("weekend"), null, null, null);
        TransactionVCActivity form = openNewTransaction(main);
        pick(form, (View) read(box(form, "payeeBox"), "payeeBtn"), "Bakery");
        // the payee's last use fills the category and the description
        assertEquals("Groceries", ((TransactionCategoryField) box(form, "categoryBox")).getSelectedCategories().get(0).getName());
        assertEquals("Bread", ((DialogTextWithSuggestionsFieldView) box(form, "descriptionBox")).getTextField().getText().toString());
        // "700" is 7.00, distinct from the earlier 5.00.
        typeAmount(form, "700");
        save(form);
        Transaction saved = null;
        // The new transaction is picked by its −7.0 amount to tell it from the earlier −5.0 one.
        for (Transaction t : wallet.transactionsHistory()) {
            if (t.getAmount() == -7.0) {
                saved = t;
            }
        }
        assertEquals("Bakery", saved.getPayee().getName());
        assertEquals("Groceries", saved.categoriesAssigments().get(0).getCategory().getName());
    }

    /** The descriptions among the candidates that the main screen's transaction list holds. */
    static List<String> listed(ObdeTraActivity main, String... candidates) throws Exception {
        ListView list = (ListView) read(main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent), "transactionsTableViewController");
        List<String> all = new ArrayList<>();
        // Every adapter row is built, so rows off screen are counted too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            all.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        List<String> found = new ArrayList<>();
        // The result keeps the candidates' given order, not the order in the list.
        for (String c : candidates) {
            if (all.contains(c)) {
                found.add(c);
            }
        }
        return found;
    }

    @Test
    public void findByPayeeCategoryAndText() throws Exception {
        ObdeTraActivity main = start();
        Account wallet = cash("Wallet", 100.0, "USD");
        // Two expenses with different payees, categories, descriptions and tags for the searches
        // to tell apart.
        manager().createSplitedWithdrawTransactionForAccounts(listOf(wallet), null, listOf(5.0), "Bread", "Bakery", "USD", 1.0, 5.0, 5.0, "USD", 0D, new java.util.Date(), listOf(TransactionRulesTest.category("Groceries")), listOf(5.0), null, null, "", listOf("weekend"), null, null, null);
        manager().createSplitedWithdrawTransactionForAccounts(listOf(wallet), null, listOf(9.0), "Pizza", "Luigi", "USD", 1.0, 9.0, 9.0, "USD", 0D, new java.util.Date(), listOf(TransactionRulesTest.category("Dining/Eating Out")), listOf(9.0), null, null, "", listOf("friends"), null, null, null);
        showTransactionsTab(main);
        // The search field is reached through the page's private searchCell field.
        android.widget.EditText search = ((com.obdetra.androidphone.ObjectTables.TransactionsSearchViewCell) read(main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent), "searchCell")).getTxtSearch();
        String[] both = {"Bread", "Pizza"};
        assertEquals("[Bread, Pizza]", listed(main, both).toString());
        // (tags are searched only when the tags form option is on; a new install has it off)
        String[][] cases = {{"Luigi", "[Pizza]"}, {"Groceries", "[Bread]"}, {"Pizz", "[Pizza]"}};
        // The search cases match by payee, by category and by part of a description.
        for (String[] c : cases) {
            // The field is cleared before each case so the earlier query does not carry over.
            search.setText("");
            // typed key by key, as the search field takes it
            for (char key : c[0].toCharArray()) {
                search.append(String.valueOf(key));
            }
            TestApp.idle(1000); // the search runs on the app's search thread
            settle(300);
            assertEquals(c[0], c[1], listed(main, both).toString());
        }
        // Clearing the search brings both transactions back.
        search.setText("");
        TestApp.idle(1000);
        settle(300);
        assertEquals("[Bread, Pizza]", listed(main, both).toString());
    }

    /** Settings, transaction layout, the custom form's tags row switched on; a tagged expense then found by its tag and the list filtered by type and period. */
    @Test
    public void findByTagAndFilterByType() throws Exception {
        ObdeTraActivity main = start();
        Account wallet = cash("Wallet", 100.0, "USD");
        // Settings, then custom forms, then the custom template open the list of form rows.
        main.findViewById(R.id.btnSettings).performClick();
        settle(300);
        main.findViewById(R.id.btnCustomForms).performClick();
        settle(300);
        main.findViewById(R.id.customTemplate).performClick();
        settle(1000);
        ListView rows = find(main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView(), ListView.class);
        // tapCheck switches on the row for tags, and the stored setting then reads "1".
        tapCheck(rows, main.getString(R.string.LBL_TAGS));
        assertEquals("1", manager().getUser().getAppSettings().useTagsInForm().getValue());
        // The accounts button leaves settings so the add button is reachable again.
        main.findViewById(R.id.btnAccounts).performClick();
        settle(300);
        TransactionVCActivity form = openNewTransaction(main);
        typeAmount(form, "2000");
        type(form, "descriptionBox", "Concert");
        type(form, "tagBox", "music");
        save(form);
        TestApp.returnResult(form, main);
        // The tag typed in the now-shown tag field is saved with the expense.
        assertEquals("[music]", wallet.transactionsHistory().get(0).tagsNames().toString());
        manager().createSplitedDepositTransactionForAccounts(listOf(wallet), null, listOf(15.0), "Gift", null, "USD", 1.0, 15.0, 15.0, "USD", 0D, new java.util.Date(), new ArrayList<>(), new ArrayList<>(), null, null, null, new ArrayList<>(), null, null, null);
        manager().createSplitedWithdrawTransactionForAccounts(listOf(wallet), null, listOf(5.0), "Bread", null, "USD", 1.0, 5.0, 5.0, "USD", 0D, new java.util.Date(), new ArrayList<>(), new ArrayList<>(), null, null, null, listOf("weekend"), null, null, null);
        for (Object[] income : new Object[][]{{"Tips", 6}, {"Bonus", 20}}) { // days ago
            // 86400000 ms is one day, so Tips is dated 6 days back and Bonus 20.
            manager().createSplitedDepositTransactionForAccounts(listOf(wallet), null, listOf(1.0), (String) income[0], null, "USD", 1.0, 1.0, 1.0, "USD", 0D, new java.util.Date(System.currentTimeMillis() - (Integer) income[1] * 86400000L), new ArrayList<>(), new ArrayList<>(), null, null, null, new ArrayList<>(), null, null, null);
        }
        // the account's own transaction list, from the accounts page
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(0).select();
        settle(300);
        ListView accounts = find(main.getWindow().getDecorView(), com.obdetra.androidphone.ObjectTables.Accounts.AccountsListTableViewController.class);
        // Tapping the wallet opens that account's own transaction list in realtabcontent.
        tapRow(accounts, "Wallet", false);
        Object page = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        String[] all = {"Concert", "Gift", "Bread"};
        // Tips and Bonus are not among the candidates, so only the three newest show.
        assertEquals("[Concert, Gift, Bread]", listed(main, all).toString());
        com.obdetra.androidphone.ObjectTables.TransactionsSearchViewCell searchCell = (com.obdetra.androidphone.ObjectTables.TransactionsSearchViewCell) read(page, "searchCell");
        for (char key : "music".toCharArray()) {
            searchCell.getTxtSearch().append(String.valueOf(key));
        }
        TestApp.idle(1000); // the search runs on the app's search thread
        settle(300);
        // With the tags option on, a search for "music" finds the tagged Concert.
        assertEquals("[Concert]", listed(main, all).toString());
        searchCell.getTxtSearch().setText("");
        TestApp.idle(1000);
        settle(300);
        assertEquals("[Concert, Gift, Bread]", listed(main, all).toString());
        // the filter popup: incomes only
        searchCell.getBtnFilter().performClick();
        settle(500);
        // The filter opens as a PopupWindow, taken as the application's latest one.
        android.widget.PopupWindow popup = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView types = find(popup.getContentView(), com.obdetra.androidphone.ContentArea.Accounts.Filters.TransactionTypeSelectViewController.class);
        tapRow(types, main.getString(R.string.BTN_INCOMES), false);
        TestApp.idle(1000);
        settle(300);
        // Gift is the only income among the three candidates checked.
        assertEquals("[Gift]", listed(main, all).toString());
        // the period page: an income of 6 days ago is in the last 7 days, one of 20 days ago is not
        tapRow(find(popup.getContentView(), com.obdetra.androidphone.ContentArea.Accounts.Filters.TransactionPeriodSelectViewController.class), "Last 7 days", false);
        TestApp.idle(1000);
        settle(300);
        // Still filtered to incomes: Tips at 6 days is in the last 7 days, and Bonus at 20 days is
        // not.
        assertEquals("[Gift, Tips]", listed(main, "Gift", "Tips", "Bonus").toString());
    }

    /** The filter screen asked to hide the type filter shows the period filter, and a period picked there is handed back. */
    @Test
    public void filterWithoutTypeShowsThePeriods() throws Exception {
        start();
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), com.obdetra.androidphone.ObjectTables.TransactionFilterPopup.TransactionsFilterSelectViewActivity.class);
        intent.putExtra("lblTitle", "Filters").putExtra("hideTypeFilter", true).putExtra("EXTRA_MAKE_SAME_HEIGHT", true);
        // The filter screen is built directly with its extras instead of opened from a list.
        Activity filter = org.robolectric.Robolectric.buildActivity(com.obdetra.androidphone.ObjectTables.TransactionFilterPopup.TransactionsFilterSelectViewActivity.class, intent).setup().get();
        settle(300);
        View screen = filter.getWindow().getDecorView();
        // No type filter is found because hideTypeFilter is set.
        assertEquals(null, find(screen, com.obdetra.androidphone.ContentArea.Accounts.Filters.TransactionTypeSelectViewController.class));
        assertTrue(texts(screen).toString(), texts(screen).contains("Period") && !texts(screen).contains("Type"));
        tapRow(find(screen, com.obdetra.androidphone.ContentArea.Accounts.Filters.TransactionPeriodSelectViewController.class), "Last 7 days", false);
        // Tapping a period sets the result intent with a transactionPeriod extra.
        assertTrue(Shadows.shadowOf(filter).getResultIntent().hasExtra("transactionPeriod"));
    }

    /** The tags picker with a search typed: select all and deselect all act on the tags shown and keep checked tags the search hides. */
    @Test
    public void tagsSelectAllKeepsCheckedTagsTheSearchHides() throws Exception {
        start();
        com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag[] tags = new com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag[4];
        String[] names = {"Picked fuel", "Picked fun", "Picked rent", "Picked toys"}; // names no other test tags with
        for (int i = 0; i < 4; i++) {
            tags[i] = manager().createTagForUser(manager().getUser(), names[i]);
        }
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), com.obdetra.androidphone.ObjectTables.Tags.SelectTagsViewActivity.class);
        // The two hidden tags, rent and toys, start checked, and the filter "fu" shows only fuel
        // and fun.
        intent.putExtra("lblTitle", "Tags").putExtra("tags", listOf(tags)).putExtra("checkTags", listOf(tags[2], tags[3]))
                .putExtra("isMultipleSelectionAllowed", true).putExtra("filterString", "fu");
        Activity picker = org.robolectric.Robolectric.buildActivity(com.obdetra.androidphone.ObjectTables.Tags.SelectTagsViewActivity.class, intent).setup().get();
        settle(300);
        ListView list = find(picker.getWindow().getDecorView(), com.obdetra.androidphone.ObjectTables.Tags.TagsSelectTableView.class);
        // Adapter row 0 is the select-all header, whose label is the upper-cased resource string.
        View selectAll = list.getAdapter().getView(0, null, list);
        assertEquals(picker.getString(R.string.LBL_SELECT_ALL).toUpperCase(), texts(selectAll).get(0));
        // Select all adds the two shown tags to the two checked ones, giving all four.
        selectAll.findViewById(R.id.btnAction).performClick();
        // The same list object is checked again after the second tap, so the test relies on
        // getCheckedTagsArray returning a live list.
        List<Object> checked = ((com.obdetra.androidphone.ObjectTables.Tags.TagsSelectTableView) list).getCheckedTagsArray();
        assertEquals(4, checked.size());
        assertTrue(checked.containsAll(listOf(tags)));
        // The second tap deselects only the shown tags; rent and toys, hidden by the search, stay
        // checked.
        selectAll.findViewById(R.id.btnAction).performClick();
        assertEquals(listOf(tags[2], tags[3]), checked);
    }

    /** Taps the check box of the list's row that shows the text. */
    static void tapCheck(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                // The first CheckBoxButton in the row is tapped, not the row itself.
                find(row, com.obdetra.androidphone.CustomObjects.CheckBoxButton.class).performClick();
                settle(300);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The picture store a picker hands back: one row whose file path is the picture the test wrote. */
    public static class PicturesProvider extends android.content.ContentProvider {
        /**
         * Set by the test before the provider is registered, and read on each query.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query returns one row whatever the uri: path goes into the first column asked
            // for, and the other columns stay null.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            row[0] = path;
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(android.net.Uri uri) {
            // Every uri is reported as a PNG image.
            return "image/png";
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void attachReceiptFromPickedPicture() throws Exception {
        ObdeTraActivity main = start();
        Account wallet = cash("Wallet", 100.0, "USD");
        // A real 60×80 PNG is written so the crop screen and the viewers have a picture they can
        // decode.
        java.io.File picture = new java.io.File(main.getFilesDir(), "receipt.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(60, 80, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        PicturesProvider.path = picture.getPath();
        org.robolectric.Robolectric.setupContentProvider(PicturesProvider.class, "pictures.test");

        TransactionVCActivity form = openNewTransaction(main);
        typeAmount(form, "1200");
        type(form, "descriptionBox", "Taxi");
        ((View) read(box(form, "attachBox"), "btnAdd")).performClick();
        settle(300);
        // The source chooser might not be shown; when it is, its library option is tapped.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            tapInDialog(form.getString(R.string.LBL_CAMERA_LIBRARY));
        }
        // The pick intent is captured rather than run, and receiveResult delivers a uri that
        // PicturesProvider serves.
        android.content.Intent pickIntent = Shadows.shadowOf(form).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_PICK, pickIntent.getAction());
        Shadows.shadowOf(form).receiveResult(pickIntent, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.parse("content://pictures.test/1")));
        settle(500);
        // Receiving the picture opens the crop screen, and saving there hands the cropped picture
        // back to the form.
        Activity crop = TestApp.openNext(form);
        findText(crop.getWindow().getDecorView(), form.getString(R.string.BTN_SAVE)).performClick();
        TestApp.returnResult(crop, form);
        settle(500);
        // the attached picture opens in the viewer
        ((View) read(box(form, "attachBox"), "imagesPickerButton")).performClick();
        settle(300);
        Activity viewer = TestApp.openNext(form);
        settle(300);
        android.widget.ImageView card = viewer.findViewById(R.id.imageView);
        // A drawable with a positive width shows the viewer loaded the cropped picture.
        assertTrue(card.getDrawable().getIntrinsicWidth() > 0); // the cropped picture
        viewer.finish();
        save(form);
        Transaction saved = wallet.transactionsHistory().get(0);
        // One image is stored with the transaction, and its file path exists on disk.
        assertEquals(1, saved.images().size());
        assertTrue(new java.io.File(saved.images().get(0).getImageUrlStr()).exists());
        // and from the main screen's list, in the zoomable viewer
        TestApp.returnResult(form, main);
        ListView list = (ListView) read(main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent), "transactionsTableViewController");
        View row = null;
        // If more than one row shows "Taxi", the last one built is kept.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View candidate = list.getAdapter().getView(i, null, list);
            if (texts(candidate).contains("Taxi")) {
                row = candidate;
            }
        }
        ((View) read(row, "imagesButtonText")).performClick();
        settle(300);
        Activity zoom = TestApp.openNext(main);
        settle(300);
        android.widget.ImageView big = find(zoom.getWindow().getDecorView(), com.obdetra.androidphone.CustomObjects.ZoomableImageView.GestureImageView.class);
        // The viewer has a drawable once the picture is loaded.
        assertNotNull(big.getDrawable());
    }
}
