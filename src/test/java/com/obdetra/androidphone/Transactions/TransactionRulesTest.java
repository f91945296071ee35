/*
 * Exercises three money rules through the shared manager and the transaction form, using helpers
 * from TransactionJobsTest. Each test starts the app, creates cash accounts, then checks balances
 * and category parts against hand-worked numbers. The rules are a split withdrawal over accounts
 * and categories, a transfer converted with a typed rate, and an income turned into a refund
 * linked to an expense.
 */
package com.obdetra.androidphone.Transactions;

import static com.obdetra.androidphone.Transactions.TransactionJobsTest.box;
import static com.obdetra.androidphone.Transactions.TransactionJobsTest.cash;
import static com.obdetra.androidphone.Transactions.TransactionJobsTest.listOf;
import static com.obdetra.androidphone.Transactions.TransactionJobsTest.manager;
import static com.obdetra.androidphone.Transactions.TransactionJobsTest.openNewTransaction;
import static com.obdetra.androidphone.Transactions.TransactionJobsTest.pick;
import static com.obdetra.androidphone.Transactions.TransactionJobsTest.read;
import static com.obdetra.androidphone.Transactions.TransactionJobsTest.save;
import static com.obdetra.androidphone.Transactions.TransactionJobsTest.selectTab;
import static com.obdetra.androidphone.Transactions.TransactionJobsTest.start;
import static com.obdetra.androidphone.Transactions.TransactionJobsTest.typeAmount;
import static com.obdetra.androidphone.Transactions.TransactionJobsTest.typeOnPad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.CreateEdit.Transactions.General.TransactionVCActivity;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionAccountField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionAmountField;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The rules the transaction jobs rest on: split sums, transfer currency conversion, refund links. */
@RunWith(RobolectricTestRunner.class)
public class TransactionRulesTest {

    /**
     * Searches the categories that getAllCategoriesWithType(1) returns for an exact name. It
     * throws AssertionError carrying the name when none matches, so a missing category fails the
     * test at once.
     */
    static Category category(String name) {
        for (Category c : manager().getAllCategoriesWithType(1)) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Formats each category assignment as "name amount" and sorts the list, so the comparison does
     * not depend on the order the assignments are stored in.
     */
    static List<String> parts(Transaction t) {
        List<String> out = new ArrayList<>();
        for (CategoryAssigment part : t.categoriesAssigments()) {
            out.add(part.getCategory().getName() + " " + part.getAmount());
        }
        Collections.sort(out);
        return out;
    }

    /** A payment split over two accounts takes each account's part; split over categories, each part is kept. */
    @Test
    public void splitPaymentsKeepTheirParts() throws Exception {
        start();
        Account wallet = cash("Wallet", 100.0, "USD");
        Account card = cash("Card", 100.0, "USD");
        // Account parts are 10 and 20 and category parts are 12 and 18, and both add up to the
        // total of 30.
        List<Transaction> made = manager().createSplitedWithdrawTransactionForAccounts(listOf(wallet, card), null,
                listOf(10.0, 20.0), "Dinner", null, "USD", 1.0, 30.0, 30.0, "USD", 0D, new Date(),
                listOf(category("Groceries"), category("Dining/Eating Out")), listOf(12.0, 18.0),
                null, null, null, new ArrayList<>(), null, null, null);
        // One transaction is made per account.
        assertEquals(2, made.size());
        // 100 - 10 = 90 for the wallet and 100 - 20 = 80 for the card: each account loses only its
        // own part.
        assertEquals(90.0, wallet.getBallance(), 1e-9);
        assertEquals(80.0, card.getBallance(), 1e-9);
        double sum = 0;
        for (Transaction t : made) {
            for (CategoryAssigment part : t.categoriesAssigments()) {
                sum += part.getAmount();
            }
        }
        // The category parts across both transactions add up to -30, the negated total of 12 + 18.
        // Category parts of a payment are negative.
        assertEquals(-30.0, sum, 1e-9);
    }

    /** On the form, a rate typed for two currencies gives the received amount; the transfer books both sides. */
    @Test
    public void transferConvertsWithTheTypedRate() throws Exception {
        com.obdetra.androidphone.ObdeTraActivity main = start();
        Account wallet = cash("Wallet", 100.0, "USD");
        Account bank = cash("Bank", 0.0, "EUR");
        TransactionVCActivity form = openNewTransaction(main);
        selectTab(form, R.string.LBL_TRANSFER_TITLE);
        TransactionAccountField accounts = box(form, "accountBox");
        pick(form, accounts.findViewById(R.id.accountFromBtn), "Wallet");
        pick(form, accounts.getAccountToBtn(), "Bank");
        typeAmount(form, "2000");
        TransactionAmountField amount = box(form, "amountBox");
        // the rate field takes eight decimals: 1.25
        typeOnPad(form, (android.view.View) read(amount, "exchangeRateField"), "125000000");
        // The eight-decimal entry 125000000 reads back as 1.25.
        assertEquals(1.25, amount.getExchangeRate(), 1e-9);
        // The received amount is the sent amount times the rate: 20 × 1.25 = 25.
        assertEquals(25.0, amount.getToAmount(), 1e-9);
        save(form);
        // 100 - 20 = 80 leaves the USD wallet, while the EUR bank gets the converted 25.
        assertEquals(80.0, wallet.getBallance(), 1e-9);
        assertEquals(25.0, bank.getBallance(), 1e-9);
        // The bank's only transaction is the deposit side of the transfer.
        Transaction received = bank.transactionsHistory().get(0);
        assertEquals("TransferDepositTransaction", received.getTransactionType());
        // The deposit links back to its sender transaction, which belongs to the wallet.
        assertEquals(wallet, received.getSenderTransaction().getAccount());
    }

    /**
     * A refund made from an income takes the expense's category shares; deleting the expense
     * deletes the refund linked only to it, and the balance follows.
     */
    @Test
    public void refundLinksFollowTheExpense() throws Exception {
        start();
        Account wallet = cash("Wallet", 100.0, "USD");
        // The expense of 40 is split into 10 Groceries and 30 Dining/Eating Out.
        Transaction expense = manager().createSplitedWithdrawTransactionForAccounts(listOf(wallet), null,
                listOf(40.0), "Shoes", null, "USD", 1.0, 40.0, 40.0, "USD", 0D, new Date(),
                listOf(category("Groceries"), category("Dining/Eating Out")), listOf(10.0, 30.0),
                null, null, null, new ArrayList<>(), null, null, null).get(0);
        Transaction income = manager().createSplitedDepositTransactionForAccounts(listOf(wallet), null,
                listOf(20.0), "Back", null, "USD", 1.0, 20.0, 20.0, "USD", 0D, new Date(),
                new ArrayList<>(), new ArrayList<>(), null, null, null, new ArrayList<>(), null, null, null).get(0);
        // 100 - 40 + 20 = 80.
        assertEquals(80.0, wallet.getBallance(), 1e-9);

        // Converting the income into a refund of the expense links the two transactions.
        Transaction refund = manager().convertDepositTransactionToRefund(income, expense);
        assertEquals("RefundTransaction", refund.getTransactionType());
        assertEquals(1, expense.refundTransactionsLinks().size());
        assertEquals(refund, expense.refundTransactionsLinks().get(0).refundTransaction());
        // The 20 refund takes the expense's 10:30 shares, giving 5 and 15. The list is sorted, so
        // Dining comes first.
        assertEquals("[Dining/Eating Out 15.0, Groceries 5.0]", parts(refund).toString());
        // Conversion moves no money, so the balance stays at 80.
        assertEquals(80.0, wallet.getBallance(), 1e-9);

        // Deleting the expense also removes the refund that is linked only to it.
        manager().deleteTransactionWithBalanceRecalculation(expense);
        assertTrue(wallet.transactionsHistory().isEmpty());
        // With both transactions gone, the balance returns to the opening 100.
        assertEquals(100.0, wallet.getBallance(), 1e-9);
    }
}
