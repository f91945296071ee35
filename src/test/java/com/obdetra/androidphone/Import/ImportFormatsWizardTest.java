/*
 * Drives the app's import wizard end to end under Robolectric and checks what lands in real
 * accounts. Each test creates a target account, feeds a CSV, OFX, MT940 or QIF file, or clipboard
 * text, and walks the wizard pages with the shared helpers from ImportWizardTest and
 * CategoriesSettingsTest. The walk returns the page classes it visited, so tests can assert the
 * page order. The tests then read the account's balance and its transactions through lines().
 * Before a second import in the same test, the import screen is reopened through settings and the
 * queue of started activities is cleared.
 */
package com.obdetra.androidphone.Import;

import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.findText;
import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.page;
import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.settle;
import static com.obdetra.androidphone.Import.ImportWizardTest.account;
import static com.obdetra.androidphone.Import.ImportWizardTest.addFile;
import static com.obdetra.androidphone.Import.ImportWizardTest.importFile;
import static com.obdetra.androidphone.Import.ImportWizardTest.openImport;
import static com.obdetra.androidphone.Import.ImportWizardTest.tapRow;
import static com.obdetra.androidphone.Import.ImportWizardTest.walk;
import static com.obdetra.androidphone.Import.ImportWizardTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_0.CSV_Match.MatchCSVViewActivity;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_0.DateFormat.ImportDateFormatSelectViewActivity;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** CSV, OFX and MT940 files through the import wizard, a file opened with the app, and files that import nothing. */
@RunWith(RobolectricTestRunner.class)
public class ImportFormatsWizardTest {

    /**
     * Amounts use a dot for decimals and contain no commas. Because of that, the clipboard test
     * can turn every comma into a semicolon without splitting a number.
     */
    static final String CSV = "When,Sum,Who,What\n03/04/2024,-12.50,Coffee shop,Food\n05/06/2024,1000.00,Employer,Salary\n";

    /** On the CSV column step, links each column to the option with the given title (null: left unlinked). */
    static ImportWizardTest.Step matchColumns(String... titles) {
        // The step returns at once on any page other than the column matcher, so it can be run on
        // every page of a walk.
        return page -> {
            if (!(page instanceof MatchCSVViewActivity)) {
                return;
            }
            ListView table = page.findViewById(R.id.matchCSVTableView);
            for (int column = 0; column < titles.length; column++) {
                if (titles[column] == null) {
                    continue;
                }
                // The row view is built fresh from the adapter with no convertView. Its option
                // button opens the option list as the next activity.
                table.getAdapter().getView(column, null, table).findViewById(R.id.linkedOptionButton).performClick();
                Activity options = TestApp.openNext(page);
                // The title doubles as the failure message, so a missing option names itself.
                assertTrue(titles[column], tapRow(options.getWindow().getDecorView(), titles[column]));
                // The choice is handed back to the matcher page, as a real result would be. The
                // row is then rebuilt to prove the link was stored and not only shown.
                TestApp.returnResult(options, page);
                assertNotNull(findText(table.getAdapter().getView(column, null, table), titles[column], false));
            }
        };
    }

    /** Lines "payee amount category yyyy-MM-dd" of the account's transactions. */
    static List<String> lines(Account account) {
        List<String> found = new ArrayList<>();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        for (Transaction transaction : account.transactionsHistory()) {
            // Transactions without a payee are left out, so only rows that came from the file are
            // listed.
            if (transaction.getPayee() != null) {
                // Only the first category is shown, and "-" stands for none. OFX and MT940 imports
                // therefore read as "- " in the category slot.
                String category = transaction.categoriesArray().isEmpty() ? "-" : transaction.categoriesArray().get(0).getName();
                found.add(transaction.getPayee().getName() + " " + transaction.getAmount() + " " + category + " " + day.format(transaction.getDate()));
            }
        }
        return found;
    }

    @Test
    public void csvColumnsAndDateFormatChosenByTheUserLandInTheLinkedAccount() throws Exception {
        ObdeTraActivity main = openImport();
        // The account starts at 10.0, which is why the balance after import is 10 - 12.50 + 1000 =
        // 997.5.
        ObdeTraManager.sharedManager().createCashAccountWithName("CSV wallet", null, 10.0, "USD", true, null, null, true);
        ImportWizardTest.Step csvSteps = page -> {
            // The four titles are linked to the four CSV columns in order: When, Sum, Who, What.
            matchColumns(main.getString(R.string.BTN_DATE), main.getString(R.string.LBL_SORT_TYPE4),
                    main.getString(R.string.BTN_PAYEE), main.getString(R.string.LBL_INCOME_LBL5)).on(page);
            if (page instanceof ImportDateFormatSelectViewActivity) {
                // 03/04 and 05/06 read both ways: the user says the day comes first.
                page.findViewById(R.id.dateFormatButton).performClick();
                Activity formats = TestApp.openNext(page);
                assertTrue(tapRow(formats.getWindow().getDecorView(), "DD/MM/YYYY"));
                TestApp.returnResult(formats, page);
                // The button text shows the format the wizard kept after the choice returns.
                assertEquals("DD/MM/YYYY", ((TextView) page.findViewById(R.id.dateFormatButton)).getText().toString());
            }
        };
        addFile(main, write(main, "bank.csv", CSV));
        // Done on the file list starts the wizard, and settle lets it open before walk begins.
        page(main).getView().findViewById(R.id.btnDone).performClick();
        settle();
        List<String> steps = walk(main, "CSV wallet", csvSteps);

        // The whole page order is pinned. A format that needed no date choice would drop
        // ImportDateFormatSelectViewActivity and fail here.
        assertEquals(Arrays.asList("ImportWizardViewActivity", "MatchCSVViewActivity", "ImportDateFormatSelectViewActivity",
                "ImportAccountsLinkViewActivity", "ImportCategoriesLinkViewActivity", "ImportPayeesLinkViewActivity"), steps);
        Account wallet = account("CSV wallet");
        assertEquals(997.5, wallet.balanceDisplayNumber(), 1e-9);
        List<String> found = lines(wallet);
        // With day first, 03/04/2024 becomes 2024-04-03 and 05/06/2024 becomes 2024-06-05.
        assertTrue(found.toString(), found.contains("Coffee shop -12.5 Food 2024-04-03"));
        assertTrue(found.toString(), found.contains("Employer 1000.0 Salary 2024-06-05"));

        // The same text separated by semicolons, pasted with "Import from clipboard", goes the same way.
        ObdeTraManager.sharedManager().createCashAccountWithName("Clipboard wallet", null, 10.0, "USD", true, null, null, true);
        main.findViewById(R.id.btnSettings).performClick();
        TestApp.idle(200);
        main.findViewById(R.id.btnImport).performClick();
        TestApp.idle(300);
        // Earlier starts are dropped from the shadow queue, so the next opened activity is the new
        // wizard and not a stale screen.
        org.robolectric.Shadows.shadowOf(main).clearNextStartedActivities();
        ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("csv", CSV.replace(',', ';')));
        page(main).getView().findViewById(R.id.btnImportFromClipboard).performClick();
        settle();
        // The clipboard path must visit exactly the same pages as the file path, which is why the
        // same csvSteps are reused.
        assertEquals(steps, walk(main, "Clipboard wallet", csvSteps));
        assertEquals(997.5, account("Clipboard wallet").balanceDisplayNumber(), 1e-9);
    }

    @Test
    public void ofxAndMt940FilesLandTheirTransactions() throws Exception {
        ObdeTraActivity main = openImport();
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        manager.createCashAccountWithName("OFX wallet", null, 0.0, "USD", true, null, null, true);
        manager.createCashAccountWithName("MT wallet", null, 0.0, "EUR", true, null, null, true);
        String ofx = "OFXHEADER:100\nDATA:OFXSGML\nVERSION:102\nSECURITY:NONE\nENCODING:USASCII\nCHARSET:1252\n"
                + "COMPRESSION:NONE\nOLDFILEUID:NONE\nNEWFILEUID:NONE\n\n<OFX><SIGNONMSGSRSV1><SONRS><STATUS><CODE>0<SEVERITY>INFO</STATUS>"
                + "<DTSERVER>20240131<LANGUAGE>ENG</SONRS></SIGNONMSGSRSV1><BANKMSGSRSV1><STMTTRNRS><TRNUID>1<STATUS><CODE>0"
                + "<SEVERITY>INFO</STATUS><STMTRS><CURDEF>USD<BANKACCTFROM><BANKID>123<ACCTID>555<ACCTTYPE>CHECKING</BANKACCTFROM>"
                + "<BANKTRANLIST><DTSTART>20240101<DTEND>20240131\n"
                + "<STMTTRN><TRNTYPE>DEBIT<DTPOSTED>20240115<TRNAMT>-12.50<FITID>1<NAME>Coffee shop</STMTTRN>\n"
                + "<STMTTRN><TRNTYPE>CREDIT<DTPOSTED>20240120<TRNAMT>1000.00<FITID>2<NAME>Employer</STMTTRN>\n"
                + "</BANKTRANLIST><LEDGERBAL><BALAMT>987.50<DTASOF>20240131</LEDGERBAL></STMTRS></STMTTRNRS></BANKMSGSRSV1></OFX>\n";
        // The OFX is SGML style, with unclosed tags such as <TRNAMT>-12.50. It carries no
        // category, so lines shows "-" for each transaction.
        importFile(main, write(main, "bank.ofx", ofx), "OFX wallet");
        List<String> found = lines(account("OFX wallet"));
        assertTrue(found.toString(), found.contains("Coffee shop -12.5 - 2024-01-15"));
        assertTrue(found.toString(), found.contains("Employer 1000.0 - 2024-01-20"));

        // Expected MT940 result: D12,50 becomes -12.5 and C300,00 becomes 300.0, so starting from
        // 0 the balance is 287.5.
        String mt940 = ":20:STATEMENT\n:25:NL12BANK0123456789\n:28C:1/1\n:60F:C240101EUR0,00\n"
                + ":61:2402150215D12,50NTRFNONREF\n:86:Bakery\n:61:2402200220C300,00NTRFNONREF\n:86:Refund office\n:62F:C240229EUR287,50\n";
        main.findViewById(R.id.btnSettings).performClick();
        TestApp.idle(200);
        main.findViewById(R.id.btnImport).performClick();
        TestApp.idle(300);
        org.robolectric.Shadows.shadowOf(main).clearNextStartedActivities();
        // The .swi file goes through the same importFile helper as the OFX one. The file name
        // alone leads to the MT940 reading.
        importFile(main, write(main, "bank.swi", mt940), "MT wallet");
        found = lines(account("MT wallet"));
        assertTrue(found.toString(), found.contains("Bakery -12.5 - 2024-02-15"));
        assertTrue(found.toString(), found.contains("Refund office 300.0 - 2024-02-20"));
        assertEquals(287.5, account("MT wallet").balanceDisplayNumber(), 1e-9);
    }

    @Test
    public void fileOpenedWithTheAppGoesToTheWizard() throws Exception {
        ObdeTraActivity started = TestApp.start();
        ObdeTraManager.sharedManager().createCashAccountWithName("View wallet", null, 0.0, "USD", true, null, null, true);
        // ACTION_VIEW on a file URI stands for the user opening a QIF file with the app from
        // outside. A first activity is started only to have a context to write the file.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(write(started, "opened.qif", ImportWizardTest.QIF)));
        ObdeTraActivity main = Robolectric.buildActivity(ObdeTraActivity.class, view).setup().get();
        TestApp.idle(300);
        // The main activity is expected to open the import screen on its own, listing the opened
        // file by name.
        Activity importScreen = TestApp.openNext(main);
        settle();
        assertTrue(TestApp.visibleTexts(importScreen.getWindow().getDecorView()).toString(),
                TestApp.visibleTexts(importScreen.getWindow().getDecorView()).contains("opened.qif"));
        importScreen.findViewById(R.id.btnDone).performClick();
        settle();
        // No per-page step is given, so the wizard's defaults are taken on every page. Only the
        // first page and the balance are checked.
        List<String> steps = walk(importScreen, "View wallet", null);
        assertEquals("ImportWizardViewActivity", steps.get(0));
        assertEquals(987.5, account("View wallet").balanceDisplayNumber(), 1e-9);
    }

    @Test
    public void csvWithoutDateColumnAndEmptyFileImportNothing() throws Exception {
        ObdeTraActivity main = openImport();
        ObdeTraManager.sharedManager().createCashAccountWithName("Empty wallet", null, 10.0, "USD", true, null, null, true);
        addFile(main, write(main, "nodate.csv", CSV));
        page(main).getView().findViewById(R.id.btnDone).performClick();
        settle();
        // The first CSV column is left unlinked, so no column carries the date.
        List<String> steps = walk(main, "Empty wallet", matchColumns(null, main.getString(R.string.LBL_SORT_TYPE4),
                main.getString(R.string.BTN_PAYEE)));
        // The walk stops at the column matcher, and a parsing error dialog is shown instead of the
        // later pages.
        assertEquals(Arrays.asList("ImportWizardViewActivity", "MatchCSVViewActivity"), steps);
        assertEquals(main.getString(R.string.LBL_IMPORT_CSV_ERROR_PARSING), TestApp.latestDialogMessage());

        main.findViewById(R.id.btnSettings).performClick();
        TestApp.idle(200);
        main.findViewById(R.id.btnImport).performClick();
        TestApp.idle(300);
        org.robolectric.Shadows.shadowOf(main).clearNextStartedActivities();
        // An empty file never gets past the first page. The dialog names the file, and the balance
        // keeps its starting 10.0.
        steps = importFile(main, write(main, "empty.csv", ""), "Empty wallet");
        assertEquals(Arrays.asList("ImportWizardViewActivity"), steps);
        String message = TestApp.latestDialogMessage();
        assertTrue(message, message != null && message.contains("empty.csv"));
        assertEquals(10.0, account("Empty wallet").balanceDisplayNumber(), 1e-9);
    }
}
