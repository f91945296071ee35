/*
 * Robolectric tests that drive the import wizard end to end. A QIF, OFX or unsupported file is
 * written to the app's external files folder and picked through a registered file manager. The
 * wizard's screens are followed one by one by walk until no further screen starts. importFile
 * chains addFile, the done button and walk. walk polls for each started screen, links the file's
 * account to a named account on the accounts-link step, runs an optional Step and presses Next.
 * Results are checked through the shared manager's accounts and the list of step class names walk
 * returns.
 */
package com.obdetra.androidphone.Import;

import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.findText;
import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.page;
import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.settle;
import static com.obdetra.androidphone.Import.ImportFormatsWizardTest.lines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.ObjectTables.AddTableViewCell;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Settings → Import: a file picked in a file manager goes through the wizard's steps into an account. */
@RunWith(RobolectricTestRunner.class)
public class ImportWizardTest {

    /**
     * Two bank records: -12.50 on 01/15 for "Coffee shop" under Food, and +1000.00 on 01/20 for
     * "Employer" under Salary. From a starting balance of 10 they give 10 - 12.5 + 1000 = 997.5.
     */
    static final String QIF = "!Type:Bank\nD01/15/2024\nT-12.50\nPCoffee shop\nLFood\n^\nD01/20/2024\nT1000.00\nPEmployer\nLSalary\n^\n";

    /**
     * Writes the text as UTF-8 into the app's external files folder, replacing any file of that
     * name.
     */
    static File write(Activity activity, String name, String text) throws Exception {
        File dir = activity.getExternalFilesDir(null);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    static ObdeTraActivity openImport() {
        ObdeTraActivity main = TestApp.start();
        main.findViewById(R.id.btnSettings).performClick();
        TestApp.idle(200);
        main.findViewById(R.id.btnImport).performClick();
        TestApp.idle(300);
        // Drops the activities started while navigating, so the later polls see only what the
        // import starts.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** Taps the row of a list under root that shows the given text. */
    static boolean tapRow(android.view.View root, String text) {
        // Only a shown list is searched, and its children are not walked: each row is rebuilt from
        // the adapter and clicked at the first position whose row has the text.
        if (root instanceof android.widget.AdapterView && root.isShown()) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) root;
            for (int position = 0; position < list.getAdapter().getCount(); position++) {
                android.view.View row = list.getAdapter().getView(position, null, list);
                if (findText(row, text, false) != null) {
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    return true;
                }
            }
        } else if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                if (tapRow(((android.view.ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Adds the file through the file manager the import screen opens (then import and "Next" on each step: importFile). */
    static void addFile(ObdeTraActivity main, File file) {
        // Registers a file manager for the exact GET_CONTENT intent the import screen uses, so the
        // add-file button has a picker to start.
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "files.app";
        picker.activityInfo.name = "files.app.Pick";
        shadowOf(main.getPackageManager()).addResolveInfoForIntentNoDefaults(
                new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), picker);
        // Clicks the add-file button in each add cell currently laid out in the files list.
        ListView files = page(main).getView().findViewById(R.id.filesTableViewController);
        for (int i = 0; i < files.getChildCount(); i++) {
            if (files.getChildAt(i) instanceof AddTableViewCell) {
                files.getChildAt(i).findViewById(R.id.btnAddFile).performClick();
            }
        }
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // Answers the picker request with RESULT_OK and the file's Uri, as a file manager returns
        // its choice.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
    }

    static List<String> importFile(ObdeTraActivity main, File file, String linkTo) throws Exception {
        addFile(main, file);
        page(main).getView().findViewById(R.id.btnDone).performClick();
        settle();
        return walk(main, linkTo, null);
    }

    /** What a test does on a wizard step before "Next" is pressed. */
    interface Step {
        void on(Activity page) throws Exception;
    }

    /** Goes through the steps the wizard opens from current, linking the file's account to linkTo. */
    static List<String> walk(Activity current, String linkTo, Step onStep) throws Exception {
        // Class names of the screens opened, in order.
        List<String> steps = new ArrayList<>();
        while (true) {
            Intent next = null;
            // Waits up to 30 rounds of 100 ms each (about 3 s) for a started screen. Intents
            // without a component are taken and ignored, so only explicit wizard screens count.
            for (int i = 0; i < 30 && next == null; i++) {
                Thread.sleep(100);
                settle();
                next = shadowOf(current).peekNextStartedActivity();
                if (next != null && next.getComponent() == null) {
                    shadowOf(current).getNextStartedActivity();
                    next = null;
                }
            }
            // No screen started within the wait ends the walk.
            if (next == null) {
                return steps;
            }
            current = TestApp.openNext(current);
            settle();
            steps.add(current.getClass().getSimpleName());
            if (current.getClass().getSimpleName().equals("ImportAccountsLinkViewActivity")) {
                // Links the file's account to one of the user's accounts.
                current.findViewById(R.id.linkedOptionButton).performClick();
                settle();
                Activity selector = TestApp.openNext(current);
                // Fails if the selector has no row showing linkTo.
                assertTrue(tapRow(selector.getWindow().getDecorView(), linkTo));
                TestApp.returnResult(selector, current);
                settle();
            }
            if (onStep != null) {
                onStep.on(current);
            }
            // Steps without a Next button just go back to polling, so the walk ends only when no
            // further screen starts.
            TextView nextButton = findText(current.getWindow().getDecorView(), "Next");
            if (nextButton != null) {
                nextButton.performClick();
                settle();
            }
        }
    }

    /**
     * First account whose name matches exactly, or null when there is none.
     */
    static Account account(String name) {
        for (Account account : ObdeTraManager.sharedManager().getUser().getAccounts()) {
            if (name.equals(account.getName())) {
                return account;
            }
        }
        return null;
    }

    @Test
    public void importsQifIntoLinkedAccountWithPayeesAndCategories() throws Exception {
        ObdeTraActivity main = openImport();
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        manager.createCashAccountWithName("QIF wallet", null, 10.0, "USD", true, null, null, true);
        List<String> steps = importFile(main, write(main, "bank.qif", QIF), "QIF wallet");

        // A first import passes these four steps in this order, with no duplicates step.
        assertEquals(java.util.Arrays.asList("ImportWizardViewActivity", "ImportAccountsLinkViewActivity",
                "ImportCategoriesLinkViewActivity", "ImportPayeesLinkViewActivity"), steps);
        Account wallet = account("QIF wallet");
        assertEquals(997.5, wallet.balanceDisplayNumber(), 1e-9);
        List<String> found = new ArrayList<>();
        for (Transaction transaction : wallet.transactionsHistory()) {
            if (transaction.getPayee() != null) {
                // Each transaction with a payee becomes "payee amount firstCategory", for example
                // "Coffee shop -12.5 Food"; those without a payee are skipped.
                found.add(transaction.getPayee().getName() + " " + transaction.getAmount() + " " + transaction.categoriesArray().get(0).getName());
            }
        }
        assertTrue(found.toString(), found.contains("Coffee shop -12.5 Food"));
        assertTrue(found.toString(), found.contains("Employer 1000.0 Salary"));
    }

    @Test
    public void secondImportOfTheSameFileShowsTheDuplicates() throws Exception {
        ObdeTraActivity main = openImport();
        ObdeTraManager.sharedManager().createCashAccountWithName("Twice wallet", null, 10.0, "USD", true, null, null, true);
        File file = write(main, "twice.qif", QIF);
        importFile(main, file, "Twice wallet");
        assertEquals(997.5, account("Twice wallet").balanceDisplayNumber(), 1e-9);

        // Reaches the import screen again the way openImport does, reusing the running activity.
        main.findViewById(R.id.btnSettings).performClick();
        TestApp.idle(200);
        main.findViewById(R.id.btnImport).performClick();
        TestApp.idle(300);
        shadowOf(main).clearNextStartedActivities();
        List<String> steps = importFile(main, file, "Twice wallet");
        assertTrue(steps.toString(), steps.contains("ImportTransactionsDuplicatesViewActivity"));
        // The duplicates are left out unless the user ticks them.
        assertEquals(997.5, account("Twice wallet").balanceDisplayNumber(), 1e-9);
    }

    @Test
    public void payeePickedInThePayeesStepIsImported() throws Exception {
        ObdeTraActivity main = openImport();
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        manager.createCashAccountWithName("Picked wallet", null, 10.0, "USD", true, null, null, true);
        // "Fishmonger" exists before the import, so "Deli counter" and "Gym" arrive as new payees.
        manager.createPayeeForUser(manager.getUser(), "Fishmonger");
        String qif = "!Type:Bank\nD02/01/2024\nT-4.00\nPDeli counter\n^\nD02/02/2024\nT-9.00\nPFishmonger\n^\n"
                + "D02/03/2024\nT-30.00\nPGym\n^\n";
        addFile(main, write(main, "picked.qif", qif));
        page(main).getView().findViewById(R.id.btnDone).performClick();
        settle();
        // The step runs on every screen and does nothing on those without the payees table.
        walk(main, "Picked wallet", page -> {
            ListView table = page.findViewById(R.id.importPayeesLinkTableView);
            if (table == null) {
                return;
            }
            // The page offers to create "Deli counter"; the user picks the payee "Fishmonger" for it.
            for (int i = 0; i < table.getChildCount(); i++) {
                if (findText(table.getChildAt(i), "Deli counter", false) != null) {
                    table.getChildAt(i).findViewById(R.id.linkedOptionButton).performClick();
                }
            }
            // The link button's click opens a payee picker, whose choice goes back to the payees
            // screen.
            Activity picker = TestApp.openNext(page);
            assertTrue(tapRow(picker.getWindow().getDecorView(), "Fishmonger"));
            TestApp.returnResult(picker, page);
        });
        List<String> found = lines(account("Picked wallet"));
        // "Deli counter" was linked to "Fishmonger", so two Fishmonger lines appear while "Gym"
        // keeps its own name.
        assertTrue(found.toString(), found.contains("Fishmonger -4.0 - 2024-02-01"));
        assertTrue(found.toString(), found.contains("Fishmonger -9.0 - 2024-02-02"));
        assertTrue(found.toString(), found.contains("Gym -30.0 - 2024-02-03"));
    }

    @Test
    public void newPayeeNextToAKnownOneKeepsItsName() throws Exception {
        ObdeTraActivity main = openImport();
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        manager.createCashAccountWithName("Known wallet", null, 10.0, "USD", true, null, null, true);
        manager.createPayeeForUser(manager.getUser(), "Landlord");
        // The new "Kiosk" comes before the known, longer "Landlord" in the payees step.
        importFile(main, write(main, "known.qif", "!Type:Bank\nD03/01/2024\nT-2.00\nPKiosk\n^\nD03/02/2024\nT-500.00\nPLandlord\n^\n"), "Known wallet");
        List<String> found = lines(account("Known wallet"));
        // Both payees keep their own names, so the new one did not pick up the known one's name.
        assertTrue(found.toString(), found.contains("Kiosk -2.0 - 2024-03-01"));
        assertTrue(found.toString(), found.contains("Landlord -500.0 - 2024-03-02"));
    }

    @Test
    public void fileOfUnsupportedFormatIsRefused() throws Exception {
        ObdeTraActivity main = openImport();
        ObdeTraManager.sharedManager().createCashAccountWithName("Notes wallet", null, 10.0, "USD", true, null, null, true);
        // QIF content under a .png name, so any refusal comes from the file type the app detects,
        // not from the contents.
        addFile(main, write(main, "picture.png", QIF));
        assertTrue(TestApp.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(main.getString(R.string.MSG_UNSUPPORTED_IMPORT_FILE_FORMAT)));
        // The refused file is not listed, and the account keeps its starting 10.0.
        assertFalse(TestApp.visibleTexts(page(main).getView()).contains("picture.png"));
        assertEquals(10.0, account("Notes wallet").balanceDisplayNumber(), 1e-9);
    }

    @Test
    public void lastTransactionWithoutAReadableDateTakesThePreviousOnesDate() throws Exception {
        ObdeTraActivity main = openImport();
        ObdeTraManager.sharedManager().createCashAccountWithName("Dated wallet", null, 0.0, "USD", true, null, null, true);
        // Three OFX transactions; the third has "N/A" where its posting date belongs.
        String ofx = "OFXHEADER:100\nDATA:OFXSGML\nVERSION:102\nSECURITY:NONE\nENCODING:USASCII\nCHARSET:1252\n"
                + "COMPRESSION:NONE\nOLDFILEUID:NONE\nNEWFILEUID:NONE\n\n<OFX><BANKMSGSRSV1><STMTTRNRS><TRNUID>1<STMTRS><CURDEF>USD"
                + "<BANKACCTFROM><BANKID>123<ACCTID>555<ACCTTYPE>CHECKING</BANKACCTFROM><BANKTRANLIST><DTSTART>20240101<DTEND>20240131\n"
                + "<STMTTRN><TRNTYPE>DEBIT<DTPOSTED>20240115<TRNAMT>-12.50<FITID>1<NAME>Coffee shop</STMTTRN>\n"
                + "<STMTTRN><TRNTYPE>CREDIT<DTPOSTED>20240120<TRNAMT>1000.00<FITID>2<NAME>Employer</STMTTRN>\n"
                + "<STMTTRN><TRNTYPE>DEBIT<DTPOSTED>N/A<TRNAMT>-3.00<FITID>3<NAME>Kiosk</STMTTRN>\n"
                + "</BANKTRANLIST><LEDGERBAL><BALAMT>984.50<DTASOF>20240131</LEDGERBAL></STMTRS></STMTTRNRS></BANKMSGSRSV1></OFX>\n";
        importFile(main, write(main, "dated.ofx", ofx), "Dated wallet");
        List<String> found = lines(account("Dated wallet"));
        assertTrue(found.toString(), found.contains("Coffee shop -12.5 - 2024-01-15"));
        // "Kiosk" takes 2024-01-20, the date of the transaction before it.
        assertTrue(found.toString(), found.contains("Kiosk -3.0 - 2024-01-20"));
        assertTrue(found.toString(), found.contains("Employer 1000.0 - 2024-01-20"));
    }
}
