/*
 * Checks each finance-data importer directly, without the wizard UI, on small inline files. load
 * writes a file into the app's files directory and lets FinanceDataImporterFactory pick the
 * importer from the path. It then waits for the background load and applies a date format when
 * exactly one fits, as the wizard does. read flattens every account's transactions into one
 * comparable text line each. CSV tests must also set linkedCSVArray, one entry per column in
 * column order, and call convertFieldsIntoImportClasses before reading.
 */
package com.obdetra.androidphone.Import;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obdetra.libmoneywiz.Import.CSV.CSVImporter;
import com.obdetra.libmoneywiz.Import.FDIAccount;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.obdetra.libmoneywiz.Import.FinanceDataImporterDelegate;
import com.obdetra.libmoneywiz.Import.FinanceDataImporterFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Each importer's reading of dates, amounts, splits and accounts, on small files. */
@RunWith(RobolectricTestRunner.class)
public class ImporterRulesTest {

    /** Loads the file as the wizard does (background load, then the importer's own date and amount passes). */
    static FinanceDataImporter load(String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        // A one-element array lets the anonymous delegate hand back the load result. It stays null
        // until the callback runs.
        final Boolean[] result = new Boolean[1];
        FinanceDataImporter importer = FinanceDataImporterFactory.importerForURL(file.getPath());
        importer.delegate = new FinanceDataImporterDelegate() {
            public void financeDataImporterProgress(int current, int total) {
            }

            public void financeDataImporterDidFinishDataLoadingWithResult(FinanceDataImporter sender, boolean ok) {
                result[0] = ok;
            }

            public void financeDataImporterDidFinishImportingWithResult(FinanceDataImporter sender, boolean ok) {
            }
        };
        // The load runs off the test thread, so the loop polls up to 50 times at 100 ms, about 5
        // s. A result still null then fails the next assertion.
        importer.loadFromSourceDataInBackgroundThread();
        for (int i = 0; i < 50 && result[0] == null; i++) {
            Thread.sleep(100);
        }
        assertEquals(Boolean.TRUE, result[0]);
        // The wizard applies the one acceptable date format at once (else the user picks one).
        List<String> formats = importer.transactionsAcceptableDatesFormats;
        // A file whose dates read one way only gets that format applied at once. With 25/12/2023
        // only "dd/MM/yyyy" fits, since 25 cannot be a month. Ambiguous files keep their
        // unresolved dates.
        if (formats != null && formats.size() == 1 && importer.isDateFormatAcceptable(formats.get(0))) {
            importer.recalculateDatesUsingFormat(formats.get(0));
        }
        return importer;
    }

    /** "account: payee amount yyyy-MM-dd [categories=amounts]" for each transaction read. */
    static List<String> read(FinanceDataImporter importer) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        List<String> lines = new ArrayList<>();
        for (FDIAccount account : importer.accountsArray()) {
            // An account with no transaction list counts as empty, not as an error.
            for (FDITransaction t : account.transactionsArray == null ? new ArrayList<FDITransaction>() : account.transactionsArray) {
                // Every transaction must end with a date. The raw date text is the failure
                // message.
                assertNotNull(t.dateStr, t.getDate());
                String line = account.getName() + ": " + t.payeeName + " " + t.getAmount() + " " + day.format(t.getDate());
                for (int i = 0; t.categoriesNames != null && i < t.categoriesNames.size(); i++) {
                    // categoriesMoney is read by the same index, so the two lists are taken as
                    // parallel.
                    line += " " + t.categoriesNames.get(i) + "=" + t.categoriesMoney.get(i);
                }
                lines.add(line);
            }
        }
        return lines;
    }

    @Test
    public void csvDebitCreditColumnsBracketsCategoryPathsAndDayFirstDates() throws Exception {
        CSVImporter csv = (CSVImporter) load("rules.csv", "Date,Debit,Credit,Payee,Category\n"
                + "25/12/2023,12.50,,Shop,Food > Dining\n02/01/2024,,\"1,000.00\",Employer,Salary\n03/01/2024,0,,Nobody,Food\n");
        // There is one entry for each of the five columns. Debit and Credit are separate columns,
        // and the test expects a debit of 12.50 to come out as -12.5.
        csv.linkedCSVArray = new ArrayList<>(Arrays.asList(1, 3, 4, 6, 7));
        assertTrue(csv.convertFieldsIntoImportClasses());
        assertEquals("dd/MM/yyyy", csv.transactionsDatesFormat);
        // The quoted "1,000.00" keeps its comma inside one field and reads as 1000.0. The row with
        // amount 0 (Nobody) is expected to produce no transaction. The path "Food > Dining"
        // becomes "Food:Dining".
        assertEquals(Arrays.asList("rules.csv: Shop -12.5 2023-12-25 Food:Dining=-12.5",
                "rules.csv: Employer 1000.0 2024-01-02 Salary=1000.0"), read(csv));

        // One amount column: a typographic minus and a currency sign around the number, and an
        // expense in accounting style, in parentheses.
        csv = (CSVImporter) load("signs.csv", "Date,Amount,Payee\n2024-03-25,\u22121 234.50 \u20ac,Kiosk\n2024-03-26,40.00,Friend\n"
                + "2024-03-27,(12.50),Bakery\n");
        csv.linkedCSVArray = new ArrayList<>(Arrays.asList(1, 2, 6));
        assertTrue(csv.convertFieldsIntoImportClasses());
        // "−1 234.50 €" becomes -1234.5: the typographic minus, the space used as a grouping mark
        // and the euro sign are all taken care of.
        assertEquals(Arrays.asList("signs.csv: Kiosk -1234.5 2024-03-25", "signs.csv: Friend 40.0 2024-03-26",
                "signs.csv: Bakery -12.5 2024-03-27"), read(csv));

        // Account and transfer columns last: rows that stop before them still convert (a row without account is dropped).
        csv = (CSVImporter) load("short.csv", "Date,Amount,Payee,Account,Transfer\n2024-03-25,-5.00,Kiosk,Cash\n2024-03-26,40.00,Friend\n");
        // The first row stops after its Account value and lands in account "Cash". The second row
        // has no Account value and is expected to be dropped.
        csv.linkedCSVArray = new ArrayList<>(Arrays.asList(1, 2, 6, 8, 9));
        assertTrue(csv.convertFieldsIntoImportClasses());
        assertEquals(Arrays.asList("Cash: Kiosk -5.0 2024-03-25"), read(csv));
    }

    @Test
    public void qifAccountsSplitsAndDates() throws Exception {
        FinanceDataImporter qif = load("rules.qif", "!Account\nNChecking\nTBank\n^\n!Type:Bank\nD12/25'23\nT-100.00\nPMarket\n"
                + "LGroceries\nSGroceries\n$-60.00\nSHousehold\n$-40.00\n^\n!Account\nNSavings\nTBank\n^\n!Type:Bank\nD1/2'24\nT1,000.00\n"
                + "PEmployer\nLSalary\n^\n");
        // The L line gives the category of a plain transaction. With splits, each S/$ pair gives
        // one category and its part: -60 and -40 add up to the -100 total. D12/25'23 reads as
        // 2023-12-25.
        assertEquals(Arrays.asList("Checking: Market -100.0 2023-12-25 Groceries=-60.0 Household=-40.0",
                "Savings: Employer 1000.0 2024-01-02 Salary=1000.0"), read(qif));
    }

    @Test
    public void qifTransfersThatAreNoMirrorsAndClearBeforeOptionAutoSwitch() throws Exception {
        // Two outgoing transfers between the same accounts on one day are both kept.
        FinanceDataImporter qif = load("xfer.qif", "!Account\nNChecking\nTBank\n^\n!Type:Bank\nD12/25'23\nT-5.00\nL[Savings]\n^\n"
                + "!Account\nNSavings\nTBank\n^\n!Type:Bank\nD12/25'23\nT-7.00\nL[Checking]\n^\n");
        // Both transfers are outgoing, so neither is the mirror of the other and both stay. L[...]
        // sets no payee, which is why the payee prints as null.
        assertEquals(Arrays.asList("Checking: null -5.0 2023-12-25", "Savings: null -7.0 2023-12-25"), read(qif));

        // The Checking header appears twice, around the AutoSwitch options. The single transaction
        // is still expected only once, under Checking.
        qif = load("switch.qif", "!Clear:AutoSwitch\n!Option:AutoSwitch\n!Account\nNChecking\nTBank\n^\n!Clear:AutoSwitch\n"
                + "!Account\nNChecking\nTBank\n^\n!Type:Bank\nD12/25'23\nT-5.00\nPShop\n^\n");
        assertEquals(Arrays.asList("Checking: Shop -5.0 2023-12-25"), read(qif));
    }

    @Test
    public void ofxPostedDatesWithTimeAndSignedAmounts() throws Exception {
        FinanceDataImporter ofx = load("rules.ofx", "OFXHEADER:100\nDATA:OFXSGML\nVERSION:102\nSECURITY:NONE\nENCODING:USASCII\n"
                + "CHARSET:1252\nCOMPRESSION:NONE\nOLDFILEUID:NONE\nNEWFILEUID:NONE\n\n<OFX><SIGNONMSGSRSV1><SONRS><STATUS><CODE>0"
                + "<SEVERITY>INFO</STATUS><DTSERVER>20240131<LANGUAGE>ENG</SONRS></SIGNONMSGSRSV1><BANKMSGSRSV1><STMTTRNRS><TRNUID>1"
                + "<STATUS><CODE>0<SEVERITY>INFO</STATUS><STMTRS><CURDEF>USD<BANKACCTFROM><BANKID>1<ACCTID>777<ACCTTYPE>SAVINGS"
                + "</BANKACCTFROM><BANKTRANLIST><DTSTART>20240101<DTEND>20240131\n"
                + "<STMTTRN><TRNTYPE>DEBIT<DTPOSTED>20240115120000[-5:EST]<TRNAMT>-1234.56<FITID>1<NAME>Landlord</STMTTRN>\n"
                + "<STMTTRN><TRNTYPE>CREDIT<DTPOSTED>20240131<TRNAMT>0.99<FITID>2<NAME>Bank</STMTTRN>\n"
                + "</BANKTRANLIST><LEDGERBAL><BALAMT>0<DTASOF>20240131</LEDGERBAL></STMTRS></STMTTRNRS></BANKMSGSRSV1></OFX>\n");
        List<String> lines = read(ofx);
        assertEquals(lines.toString(), 2, lines.size());
        // The posted time and zone suffix [-5:EST] do not move the day: 20240115120000 still
        // prints as 2024-01-15.
        assertTrue(lines.toString(), lines.get(0).endsWith("Landlord -1234.56 2024-01-15"));
        assertTrue(lines.toString(), lines.get(1).endsWith("Bank 0.99 2024-01-31"));
    }

    @Test
    public void mt940AccountsDebitCreditMarksAndCommaDecimals() throws Exception {
        // The file holds two statements, each opened by :20:, and the :25: value names each
        // account. RC5,00 is expected as -5.0, the same sign as a debit.
        FinanceDataImporter mt = load("rules.txt", ":20:ONE\n:25:111\n:28C:1\n:60F:C240201EUR0,00\n"
                + ":61:2402150215D12,50NTRFNONREF\n:86:Bakery\n:61:2402210221RC5,00NTRFNONREF\n:86:Reversal\n:62F:C240229EUR0,00\n"
                + ":20:TWO\n:25:222\n:28C:1\n:60F:C240201EUR0,00\n:61:2402200220C1000,00NTRFNONREF\n:86:Employer\n:62F:C240229EUR1000,00\n");
        List<String> lines = read(mt);
        assertEquals(lines.toString(), 3, lines.size());
        assertTrue(lines.toString(), lines.get(0).endsWith("Bakery -12.5 2024-02-15"));
        // The transactions keep file order within and across statements, as the index checks rely
        // on.
        assertTrue(lines.toString(), lines.get(1).endsWith("Reversal -5.0 2024-02-21"));
        assertTrue(lines.toString(), lines.get(2).endsWith("Employer 1000.0 2024-02-20"));
        assertTrue(lines.toString(), lines.get(0).startsWith("111") && lines.get(2).startsWith("222"));
    }

    @Test
    public void mt940DescriptionOverSeveralLines() throws Exception {
        // The :86: text goes on over a second line. The lines are joined with nothing between
        // them, which rebuilds "Smith" from "Smi" and "th".
        FinanceDataImporter mt = load("lines.txt", ":20:ONE\n:25:111\n:28C:1\n:60F:C240201EUR0,00\n:61:2402150215D12,50NTRFNONREF\n"
                + ":86:Bakery Smi\nth, Station Road\n:62F:C240229EUR0,00\n");
        assertEquals(Arrays.asList("111 : Bakery Smith, Station Road -12.5 2024-02-15"), read(mt));
    }
}
