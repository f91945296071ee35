/*
 * Turns a custom report into CSV bytes, using one of three layouts: a fixed statistics sheet, a
 * spreadsheet grid of group amounts, or a header followed by group and transaction rows.
 * exportCustomReport first copies the encoding, separator and date-format options into fields, and
 * every later write reads them, so they must be set before any row is produced. In the row layout,
 * exportTransactionsHeader builds two title lists. exportTransactionDTO and
 * exportTransactionsGroup then use those lists to pad their cells so the columns line up. Every
 * row is quoted by csvSeparatedStringWithFields, encoded with encodingString and appended to a
 * ByteArrayBuffer. Each layout starts its bytes with a byte order mark and a sep= line that names
 * the delimiter.
 */
package com.obdetra.libmoneywiz.Export;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.CategoryDTO;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.StatisticsReportDTO;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Per-export options live in instance fields, and each exportCustomReport call overwrites them, so
 * two exports running at once on one instance would share them.
 */
public class ReportExporterCSV extends ReportExporter {

    /**
     * Plain hyphen that replaceNoneStandartMinus writes in place of every character in its list.
     */
    private static final String CSV_MINUS = "-";
    /**
     * Set from reportExporterCSVEncodingKey at the start of each exportCustomReport call and read
     * by encodingString on every append.
     */
    private int encodingOption;
    /**
     * Set per export from reportExporterCSVSeparatorKey. separatorString turns it into the text
     * used between cells and in the sep= line.
     */
    private int separator;
    /**
     * Set per export from reportExporterCSVDateFormatterKey. It picks one of five patterns in
     * dateFormatString, which applies to transaction, balance and net-worth dates alike.
     */
    private int dateFormat;
    /**
     * Titles of the leading group columns, rebuilt by exportTransactionsHeader. Its size is the
     * number of empty cells each transaction row starts with, and when it is empty
     * exportTransactionsGroup writes no group rows.
     */
    private ArrayList<String> headerGroupsTitlesArray;
    /**
     * Titles of the transaction columns, in the same order that exportTransactionDTO fills its
     * cells. exportTransactionsGroup uses its size to pad group rows to full width.
     */
    private ArrayList<String> headerTransactionsTitlesArray;
    /**
     * Settings of the user current at construction. Its toggles decide which optional columns
     * appear, both in the header and in each transaction row.
     */
    private AppSettings settings;

    public ReportExporterCSV()
    {
        // The shared manager must already have a user here, because the result of getUser() is
        // dereferenced immediately.
        settings = ObdeTraManager.sharedManager().getUser().getAppSettings();
    }

    private String csvEntryEncode(String string)
    {
        // every entry is quoted, inner quotes are doubled
        string = string.replace("\"", "\"\"");
        // For example, the text 5" pipe comes out as "5"" pipe" with outer quotes, so a separator,
        // quote or newline inside the text stays within one cell.
        return "\"" + string + "\"";
    }

    /**
     * Joins cells into one line that ends in a newline, with the separator placed before every
     * cell after the first. With separator option 1, the cells x and y give "x","y" plus a
     * newline. An empty list gives just a newline and a null list gives an empty string. Each cell
     * is read with toString, so a null element throws NullPointerException.
     */
    private String csvSeparatedStringWithFields(List<String> fields)
    {
        StringBuilder buffer = new StringBuilder();
        String value;
        if (fields != null) {
            if (fields.size() > 0) {
                value = fields.get(0).toString();
                buffer.append(csvEntryEncode(value));
            }
            // Starts at 1 because cell 0 was written without a leading separator. The separator is
            // fetched again for each cell from the current separator field.
            for (int i = 1; i < fields.size(); i++) {
                value = fields.get(i).toString();
                String sep = separatorString();
                buffer.append(sep + csvEntryEncode(value));
            }
            buffer.append("\n");
        }
        return buffer.toString();
    }

    private String dateFormatString()
    {
        // Maps the dateFormat option to a pattern for DateHelper.dateToString. Option 0 and any
        // value outside 1 to 4 give day-month-year with dashes, and option 4 puts the day before
        // the month after the year.
        switch (dateFormat) {
            case 0:
            default:
                return "dd-MM-yyyy";
            case 1:
                return "dd/MM/yyyy";
            case 2:
                return "MM/dd/yyyy";
            case 3:
                return "yyyy/MM/dd";
            case 4:
                return "yyyy/dd/MM";
        }
    }

    private String dateToString(Date date)
    {
        // Every date in the row, balance and statistics layouts is formatted through here, so a
        // change to dateFormatString affects all of them together.
        final String dateFormatString = dateFormatString();
        return DateHelper.dateToString(date, dateFormatString);
    }

    /**
     * Option 0 and unknown values use UTF-8, matching the byte order mark written before the data.
     */
    private String encodingString()
    {
        // The returned name goes to String.getBytes on every append. A name the runtime rejects
        // raises UnsupportedEncodingException, which each caller catches and logs, dropping
        // whatever that try block would have written.
        switch (encodingOption) {
            case 0:
            default:
                return "UTF-8";
            case 1:
                return "UTF-8";
            case 2:
                return "UTF-16";
            // String.getBytes replaces any character outside ASCII with the charset's replacement
            // byte, so localized labels and names lose those characters under option 3.
            case 3:
                return "ASCII";
        }
    }

    /**
     * A balance row is written only for report types 1, 2 and 3 with a non-null, non-zero amount. The
     * cells are placed at fixed positions 0 through 11 rather than following the configured header
     * columns.
     */
    private void exportBalance(Double balanceAmount, String currencyName, String transactionCurrencyName, Date date, ByteArrayBuffer output,int reportType)
    {
        // Any other report type, a null amount or exactly zero returns without writing. For
        // example, a balance of 40.0 on a forecast report is written, but 0.0 is skipped.
        if ((reportType == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBalanceOverTime || reportType == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNetworth || reportType == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeForecast) && balanceAmount != null && balanceAmount != 0) {
            List<String> lineValuesArray = new ArrayList<String>();

            String stringValue;
            // leave column 0 empty
            stringValue = "";
            lineValuesArray.add(0, stringValue);

            stringValue = "";
            lineValuesArray.add(1, stringValue);

            // Column 2 holds the currency name passed in. exportCustomReport passes the account
            // currency for both currency arguments.
            stringValue = currencyName;
            lineValuesArray.add(2, stringValue);

            stringValue = "";
            lineValuesArray.add(3, stringValue);

            // The localized balance label in column 4 marks this as a balance row rather than a
            // transaction.
            stringValue = ObdeTraManager.sharedManager().LSTR("LBL_BALANCE");
            lineValuesArray.add(4, stringValue);

            stringValue = "";
            lineValuesArray.add(5, stringValue);

            stringValue = "";
            lineValuesArray.add(6, stringValue);

            String _string = "";
            // Date and time come from the date passed in, which exportCustomReport sets to the
            // report's from-date, formatted with the current dateFormat pattern.
            _string = dateToString(date);
            stringValue = _string;
            lineValuesArray.add(7, stringValue);

            stringValue = DateHelper.stringTimeValue(date);
            lineValuesArray.add(8, stringValue);

            // Double.toString writes the raw number with a dot and no grouping or currency
            // formatting, e.g. 1234.5 stays 1234.5 and 90 becomes 90.0. Transaction rows, by
            // contrast, go through the number formatter.
            _string = Double.toString(balanceAmount);

            stringValue = _string;
            lineValuesArray.add(9, stringValue);

            stringValue = transactionCurrencyName;
            lineValuesArray.add(10, stringValue);

            stringValue = "";
            lineValuesArray.add(11, stringValue);

            String string = csvSeparatedStringWithFields(lineValuesArray);

            try {
                // The row is encoded once for its bytes and once for its length. If encoding
                // fails, the failure is logged and the row is left out.
                output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
            } catch (Exception e) {
                Log.e("export as csv", "exportTransactionDTO", e);
            }
        }
    }

    /**
     * Builds a grid. Its columns are named after the child groups of the first top-level group,
     * and its rows are the top-level groups, each followed by the AMOUNT text of its children in
     * order. Column names are taken only from the first group, so each row's cells line up only
     * when every top-level group lists its children in that same order. The body is built in
     * memory first; then the byte order mark, the sep= line and the body are appended, and all
     * buffer bytes are returned.
     */
    private byte[] exportSpreadSheetReport(CustomReport report, ByteArrayBuffer output)
    {
        // Read from the current user's settings at call time and passed to stringFromParamNamed
        // for every amount cell.
        boolean shouldShowMinusSignForNegative = ObdeTraManager.sharedManager().getUser().getAppSettings().getShowMinusSignForNegative();
        StringBuilder string = new StringBuilder();
        TransactionsGroup subGroup = null;
        // subGroup stays null when the root is missing or has no children, which leaves the header
        // row with only its leading empty cell.
        if (report.transactionsRootGroup != null && report.transactionsRootGroup.getSubGroupesArray() != null && !report.transactionsRootGroup
                .getSubGroupesArray().isEmpty()) {
            subGroup = report.transactionsRootGroup.getSubGroupesArray().get(0);
        }
        List<String> valuesArray;
        valuesArray = new ArrayList<String>();
        if (subGroup != null && subGroup.getSubGroupesArray() != null) {

            for (TransactionsGroup innerSubGroup : subGroup.getSubGroupesArray()) {

                String groupName = innerSubGroup.getGroupName();
                valuesArray.add(groupName);
            }
        }
        // The empty first cell sits above the column of row names, so each column name lines up
        // with its amount cells. For example, children A and B give the header cells "", A, B.
        valuesArray.add(0, "");

        String csvStr = csvSeparatedStringWithFields(valuesArray);
        string.append(csvStr);
        String groupDescriptor = "";
        String groupName;
        if (report.transactionsRootGroup != null && report.transactionsRootGroup.getSubGroupesArray() != null) {

            // Writes one output row per top-level group: its name, then one cell per child amount.
            for (TransactionsGroup subGroupColumn : report.transactionsRootGroup.getSubGroupesArray()) {

                //row header
                groupDescriptor = subGroupColumn.getGroupName();

                groupName = "";
                // A null or empty group name becomes an empty first cell.
                if (groupDescriptor != null && groupDescriptor.length() > 0) {
                    groupName = groupDescriptor;
                }

                List<String> subValuesArray = new ArrayList<String>();
                String subGroupName = "";
                subGroupName = groupName;
                subValuesArray.add(subGroupName);
                // A group with no child list writes no row at all, not even its name.
                if (subGroupColumn.getSubGroupesArray() != null) {

                    for (TransactionsGroup subGroup2 : subGroupColumn.getSubGroupesArray()) {

                        subGroupName = "";
                        // The AMOUNT text is used as returned, without replaceNoneStandartMinus,
                        // unlike the cells in statistics and group rows.
                        subGroupName = subGroup2.stringFromParamNamed("AMOUNT", shouldShowMinusSignForNegative);
                        subValuesArray.add(subGroupName);
                    }
                    csvStr = csvSeparatedStringWithFields(subValuesArray);
                    string.append(csvStr);
                }
            }
        }

        // ByteArrayBuffer.append(char[]) narrows each char to one byte, so these three chars
        // become the three UTF-8 byte order mark bytes. They are written whatever the encoding
        // option is.
        char[] bom = {'\u00ef', '\u00bb', '\u00bf'};
        try {
            output.append(bom, 0, 3);
            // The sep= line names the delimiter inside the file, e.g. sep=; for option 2, so a
            // spreadsheet program that reads this line splits columns the same way.
            String sepLine = String.format("sep=%s\n", separatorString());
            output.append(sepLine.getBytes(encodingString()), 0, sepLine.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportSpreadSheetReport", e);
        }

        // This block runs even if the first one failed, so the body can still be written after a
        // lost sep= line.
        try {
            output.append(string.toString().getBytes(encodingString()), 0, string.toString().getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportSpreadSheetReport", e);
        }
        // Returns the whole buffer. exportCustomReport passes it in empty, so the result holds
        // only this layout.
        return output.toByteArray();
    }

    private byte[] exportStatisticsReportDTO(StatisticsReportDTO stat)
    {
        // Uses its own buffer with an initial capacity of 1000 bytes. ByteArrayBuffer grows as
        // needed, so this size only affects early reallocations.
        ByteArrayBuffer output = new ByteArrayBuffer(1000);

        List<String> lineValuesArray;
        String string;

        char[] bom = {'\u00ef', '\u00bb', '\u00bf'};
        try {
            output.append(bom, 0, 3);
            String sepLine = String.format("sep=%s\n", separatorString());
            output.append(sepLine.getBytes(encodingString()), 0, sepLine.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }
        lineValuesArray = new ArrayList<String>();
        // Section labels come from Android string resources through the application context, so
        // they follow the device language.
        string = AppDelegate.getContext().getResources().getString(R.string.BTN_EXPENSES);
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }
        lineValuesArray = new ArrayList<String>();
        string = AppDelegate.getContext().getResources().getString(R.string.LBL_DAILY_AVG);
        lineValuesArray.add(string);
        // Each average row shows the label, then the value run through NumberHelper.doubleNumber
        // and the transaction-cell formatter, with dash-like characters turned into hyphens and
        // the currency name appended after a space.
        string = replaceNoneStandartMinus(
                NumberFormatHelper.formatTransactionCellAmount(
                        NumberHelper.doubleNumber(stat.getExpensesDailyAvarage()), stat.getExpensesCurrencyName()));
        string = string + " " + stat.getExpensesCurrencyName();
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }
        lineValuesArray = new ArrayList<String>();
        string = AppDelegate.getContext().getResources().getString(R.string.LBL_MONTHLY_AVG);
        lineValuesArray.add(string);
        string = replaceNoneStandartMinus(
                NumberFormatHelper.formatTransactionCellAmount(
                        NumberHelper.doubleNumber(stat.getExpensesMonthlyAvarage()), stat.getExpensesCurrencyName()));
        string = string + " " + stat.getExpensesCurrencyName();
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }
        lineValuesArray = new ArrayList<String>();
        string = AppDelegate.getContext().getResources().getString(R.string.LBL_YEARLY_AVG);
        lineValuesArray.add(string);
        string = replaceNoneStandartMinus(
                NumberFormatHelper.formatTransactionCellAmount(
                        NumberHelper.doubleNumber(stat.getExpensesYearlyAvarage()), stat.getExpensesCurrencyName()));
        string = string + " " + stat.getExpensesCurrencyName();
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }

        lineValuesArray = new ArrayList<String>();
        // A single-space cell gives a visually blank separator row. It is still quoted, so the
        // line reads as one cell holding a space.
        string = " ";
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }

        lineValuesArray = new ArrayList<String>();
        string = AppDelegate.getContext().getResources().getString(R.string.BTN_INCOMES);
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }

        lineValuesArray = new ArrayList<String>();
        string = AppDelegate.getContext().getResources().getString(R.string.LBL_DAILY_AVG);
        lineValuesArray.add(string);
        string = replaceNoneStandartMinus(
                NumberFormatHelper.formatTransactionCellAmount(
                        NumberHelper.doubleNumber(stat.getIncomesDailyAvarage()), stat.getExpensesCurrencyName()));
        string = string + " " + stat.getExpensesCurrencyName();
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }

        lineValuesArray = new ArrayList<String>();
        string = AppDelegate.getContext().getResources().getString(R.string.LBL_MONTHLY_AVG);
        lineValuesArray.add(string);
        string = replaceNoneStandartMinus(
                NumberFormatHelper.formatTransactionCellAmount(
                        NumberHelper.doubleNumber(stat.getIncomesMonthlyAvarage()), stat.getExpensesCurrencyName()));
        string = string + " " + stat.getExpensesCurrencyName();
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }

        lineValuesArray = new ArrayList<String>();
        string = AppDelegate.getContext().getResources().getString(R.string.LBL_YEARLY_AVG);
        lineValuesArray.add(string);
        string = replaceNoneStandartMinus(
                NumberFormatHelper.formatTransactionCellAmount(
                        NumberHelper.doubleNumber(stat.getIncomesYearlyAvarage()), stat.getExpensesCurrencyName()));
        string = string + " " + stat.getExpensesCurrencyName();
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }

        lineValuesArray = new ArrayList<String>();
        string = " ";
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }

        lineValuesArray = new ArrayList<String>();
        string = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_TOP_5_EXPENSE_CATEGORIES);
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }

        // Writes at most five rows, reading name, amount and percent at the same index. The amount
        // and percent lists therefore need at least as many entries as the names written.
        for (int i = 0; i < 5 && i < stat.getTopExpenseCategoriesNamesArray().size(); i++) {
            lineValuesArray = new ArrayList<String>();
            string = stat.getTopExpenseCategoriesNamesArray().get(i);
            lineValuesArray.add(string);
            string = replaceNoneStandartMinus(
                    NumberFormatHelper.formatTransactionCellAmount(
                            stat.getTopExpenseCategoriesAmountsArray().get(i), stat.getTopExpenseCategoriesCurrencyName()));
            string = string + " " + stat.getTopExpenseCategoriesCurrencyName();
            lineValuesArray.add(string);

            // The percentage goes through the same amount formatter with the category currency and
            // then gets a percent sign, so it uses that currency's number style.
            string = replaceNoneStandartMinus(
                    NumberFormatHelper.formatTransactionCellAmount(
                            stat.getTopExpenseCategoriesPercentsArray().get(i), stat.getTopExpenseCategoriesCurrencyName()));
            string = string + "%";
            lineValuesArray.add(string);

            string = csvSeparatedStringWithFields(lineValuesArray);
            try {
                output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
            } catch (Exception e) {
                Log.e("export as csv", "exportTransactionsHeader", e);
            }
        }

        // Pads with N/A rows so the section always has five rows. Three names give three data rows
        // plus two N/A rows; seven names give five data rows and no padding, because the loop
        // starts at 7.
        for (int i = stat.getTopExpenseCategoriesNamesArray().size(); i < 5; i++) {
            lineValuesArray = new ArrayList<String>();
            string = AppDelegate.getContext().getResources().getString(R.string.LBL_NA);
            lineValuesArray.add(string);
            string = AppDelegate.getContext().getResources().getString(R.string.LBL_NA);
            lineValuesArray.add(string);
            string = AppDelegate.getContext().getResources().getString(R.string.LBL_NA);
            lineValuesArray.add(string);
            string = csvSeparatedStringWithFields(lineValuesArray);
            try {
                output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
            } catch (Exception e) {
                Log.e("export as csv", "exportTransactionsHeader", e);
            }
        }

        lineValuesArray = new ArrayList<String>();
        string = " ";
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }

        lineValuesArray = new ArrayList<String>();
        string = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_TOP_5_EXPENSE_PAYEES);
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }

        // Same five-row layout as the category section, built from the payee lists.
        for (int i = 0; i < 5 && i < stat.getTopExpensePayeesNamesArray().size(); i++) {
            lineValuesArray = new ArrayList<String>();
            string = stat.getTopExpensePayeesNamesArray().get(i);
            lineValuesArray.add(string);
            string = replaceNoneStandartMinus(
                    NumberFormatHelper.formatTransactionCellAmount(
                            stat.getTopExpensePayeesAmountsArray().get(i), stat.getTopExpensePayeesCurrencyName()));
            string = string + " " + stat.getTopExpensePayeesCurrencyName();
            lineValuesArray.add(string);

            string = replaceNoneStandartMinus(
                    NumberFormatHelper.formatTransactionCellAmount(
                            stat.getTopExpensePayeesPercentsArray().get(i), stat.getTopExpensePayeesCurrencyName()));
            string = string + "%";
            lineValuesArray.add(string);

            string = csvSeparatedStringWithFields(lineValuesArray);
            try {
                output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
            } catch (Exception e) {
                Log.e("export as csv", "exportTransactionsHeader", e);
            }
        }

        // Pads the payee section to five rows, with three N/A cells in each padding row.
        for (int i = stat.getTopExpensePayeesNamesArray().size(); i < 5; i++) {
            lineValuesArray = new ArrayList<String>();
            string = AppDelegate.getContext().getResources().getString(R.string.LBL_NA);
            lineValuesArray.add(string);
            string = AppDelegate.getContext().getResources().getString(R.string.LBL_NA);
            lineValuesArray.add(string);
            string = AppDelegate.getContext().getResources().getString(R.string.LBL_NA);
            lineValuesArray.add(string);
            string = csvSeparatedStringWithFields(lineValuesArray);
            try {
                output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
            } catch (Exception e) {
                Log.e("export as csv", "exportTransactionsHeader", e);
            }
        }

        lineValuesArray = new ArrayList<String>();
        string = " ";
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }


        lineValuesArray = new ArrayList<String>();
        string = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_TOP_INCOME_CATEGORIES);
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }

        // The income sections show only the first entry, so the bound is 1 instead of 5.
        for (int i = 0; i < 1 && i < stat.getTopIncomeCategoriesNamesArray().size(); i++) {
            lineValuesArray = new ArrayList<String>();
            string = stat.getTopIncomeCategoriesNamesArray().get(i);
            lineValuesArray.add(string);
            string = replaceNoneStandartMinus(
                    NumberFormatHelper.formatTransactionCellAmount(
                            stat.getTopIncomeCategoriesAmountsArray().get(i), stat.getTopIncomeCategoriesCurrencyName()));
            string = string + " " + stat.getTopIncomeCategoriesCurrencyName();
            lineValuesArray.add(string);

            string = replaceNoneStandartMinus(
                    NumberFormatHelper.formatTransactionCellAmount(
                            stat.getTopIncomeCategoriesPercentsArray().get(i), stat.getTopIncomeCategoriesCurrencyName()));
            string = string + "%";
            lineValuesArray.add(string);

            string = csvSeparatedStringWithFields(lineValuesArray);
            try {
                output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
            } catch (Exception e) {
                Log.e("export as csv", "exportTransactionsHeader", e);
            }
        }

        // With an empty list this writes one N/A row; with one or more names it writes none.
        for (int i = stat.getTopIncomeCategoriesNamesArray().size(); i < 1; i++) {
            lineValuesArray = new ArrayList<String>();
            string = AppDelegate.getContext().getResources().getString(R.string.LBL_NA);
            lineValuesArray.add(string);
            string = AppDelegate.getContext().getResources().getString(R.string.LBL_NA);
            lineValuesArray.add(string);
            string = AppDelegate.getContext().getResources().getString(R.string.LBL_NA);
            lineValuesArray.add(string);
            string = csvSeparatedStringWithFields(lineValuesArray);
            try {
                output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
            } catch (Exception e) {
                Log.e("export as csv", "exportTransactionsHeader", e);
            }
        }

        lineValuesArray = new ArrayList<String>();
        string = " ";
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }


        lineValuesArray = new ArrayList<String>();
        string = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_TOP_INCOME_PAYEE);
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }

        // The top income payee row uses the same name, amount and percent cells, limited to the
        // first entry.
        for (int i = 0; i < 1 && i < stat.getTopIncomePayeeNamesArray().size(); i++) {
            lineValuesArray = new ArrayList<String>();
            string = stat.getTopIncomePayeeNamesArray().get(i);
            lineValuesArray.add(string);
            string = replaceNoneStandartMinus(
                    NumberFormatHelper.formatTransactionCellAmount(
                            stat.getTopIncomePayeeAmountsArray().get(i), stat.getTopIncomePayeeCurrencyName()));
            string = string + " " + stat.getTopIncomePayeeCurrencyName();
            lineValuesArray.add(string);

            string = replaceNoneStandartMinus(
                    NumberFormatHelper.formatTransactionCellAmount(
                            stat.getTopIncomePayeePercentsArray().get(i), stat.getTopIncomePayeeCurrencyName()));
            string = string + "%";
            lineValuesArray.add(string);

            string = csvSeparatedStringWithFields(lineValuesArray);
            try {
                output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
            } catch (Exception e) {
                Log.e("export as csv", "exportTransactionsHeader", e);
            }
        }

        // Writes one N/A row only when the payee list is empty.
        for (int i = stat.getTopIncomePayeeNamesArray().size(); i < 1; i++) {
            lineValuesArray = new ArrayList<String>();
            string = AppDelegate.getContext().getResources().getString(R.string.LBL_NA);
            lineValuesArray.add(string);
            string = AppDelegate.getContext().getResources().getString(R.string.LBL_NA);
            lineValuesArray.add(string);
            string = AppDelegate.getContext().getResources().getString(R.string.LBL_NA);
            lineValuesArray.add(string);
            string = csvSeparatedStringWithFields(lineValuesArray);
            try {
                output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
            } catch (Exception e) {
                Log.e("export as csv", "exportTransactionsHeader", e);
            }
        }

        lineValuesArray = new ArrayList<String>();
        string = " ";
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }

        lineValuesArray = new ArrayList<String>();
        // Each net worth row has three cells: label, date in the chosen format, and amount with
        // the net-worth currency name.
        string = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_NETWORTH_CURRENT);
        lineValuesArray.add(string);
        string = dateToString(stat.getCurrentNetWorthDate());
        lineValuesArray.add(string);
        string = replaceNoneStandartMinus(
                NumberFormatHelper.formatTransactionCellAmount(
                        NumberHelper.doubleNumber(stat.getCurrentNetWorthAmount()), stat.getNetWorthCurrencyName()));
        string = string + " " + stat.getNetWorthCurrencyName();
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }

        lineValuesArray = new ArrayList<String>();
        string = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_NETWORTH_HIGHEST);
        lineValuesArray.add(string);
        string = dateToString(stat.getHigestNetWorthDate());
        lineValuesArray.add(string);
        string = replaceNoneStandartMinus(
                NumberFormatHelper.formatTransactionCellAmount(
                        NumberHelper.doubleNumber(stat.getHigestNetWorthAmount()), stat.getNetWorthCurrencyName()));
        string = string + " " + stat.getNetWorthCurrencyName();
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }

        lineValuesArray = new ArrayList<String>();
        string = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_NETWORTH_LOWEST);
        lineValuesArray.add(string);
        string = dateToString(stat.getLowestNetWorthDate());
        lineValuesArray.add(string);
        string = replaceNoneStandartMinus(
                NumberFormatHelper.formatTransactionCellAmount(
                        NumberHelper.doubleNumber(stat.getLowestNetWorthAmount()), stat.getNetWorthCurrencyName()));
        string = string + " " + stat.getNetWorthCurrencyName();
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }

        lineValuesArray = new ArrayList<String>();
        string = " ";
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }

        lineValuesArray = new ArrayList<String>();
        string = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_TRANSACTIONS_COUNT);
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }

        lineValuesArray = new ArrayList<String>();
        string = AppDelegate.getContext().getResources().getString(R.string.BTN_EXPENSES);
        lineValuesArray.add(string);
        // Counts become text through string concatenation, so they appear as plain integers
        // without number formatting or currency.
        string = "" + stat.getTotalExpenseTransactionsCount();
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }

        lineValuesArray = new ArrayList<String>();
        string = AppDelegate.getContext().getResources().getString(R.string.BTN_INCOMES);
        lineValuesArray.add(string);
        string = "" + stat.getTotalIncomeTransactionsCount();
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }

        lineValuesArray = new ArrayList<String>();
        string = AppDelegate.getContext().getResources().getString(R.string.LBL_ACTIONSHEET_TRANS4);
        lineValuesArray.add(string);
        string = "" + stat.getTotalReconcileTransactionsCount();
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }

        lineValuesArray = new ArrayList<String>();
        string = AppDelegate.getContext().getResources().getString(R.string.LBL_FILTER_TYPE3);
        lineValuesArray.add(string);
        string = "" + stat.getTotalTransferTransactionsCount();
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }

        lineValuesArray = new ArrayList<String>();
        string = AppDelegate.getContext().getResources().getString(R.string.LBL_REFUND);
        lineValuesArray.add(string);
        string = "" + stat.getTotalRefundTransactionsCount();
        lineValuesArray.add(string);
        string = csvSeparatedStringWithFields(lineValuesArray);
        try {
            output.append(string.getBytes(encodingString()), 0, string.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }

        // The buffer holds the byte order mark, the sep= line and every section, in the order they
        // were written above.
        return output.toByteArray();
    }

    /**
     * Writes one transaction row. Its cells must come in exactly the order in which
     * exportTransactionsHeader adds transaction titles, under the same settings toggles, so adding
     * or moving a column in one method requires the same change in the other. It must run after
     * exportTransactionsHeader, which creates headerGroupsTitlesArray.
     */
    private void exportTransactionDTO(TransactionDTO transactionDTO, boolean shouldShowBalance,
                                      String accountCurrencyName, ByteArrayBuffer output,int reportType,String reportCurrencyName)
    {
        String currencyName = accountCurrencyName;
        StringBuilder categoriesStringBuffer = new StringBuilder();
        // Category names are joined only when the category column is enabled, and each name is
        // followed by a comma and a space.
        if (settings.useCategoryInFormOption().getBooleanValue() && transactionDTO.getCategoriesArray() != null) {
            for (CategoryDTO categoryDTO : transactionDTO.getCategoriesArray()) {
                categoriesStringBuffer.append(categoryDTO.getFullName() + ", ");
            }
        }
        // remove last ,

        String categoriesStr = categoriesStringBuffer.toString();
        // Cuts the trailing separator: "Food, Rent, " becomes "Food, Rent". Fewer than two
        // characters means no category was added, so the empty text is kept.
        if (categoriesStringBuffer.length() >= 2)
            categoriesStr = categoriesStringBuffer.substring(0, categoriesStringBuffer.length() - 2);


        // The check number counts only when it is present, the account's checkbook register is
        // enabled, and the number is not the text -1.
        boolean hasCheckbookNumberInformation = (transactionDTO.getCheckBookCharNumber() != null && transactionDTO.getAccountCheckbookRegisterEnabled() && !transactionDTO.getCheckBookCharNumber().equals("-1"));
        Double amount = transactionDTO.getAmount();

        boolean shouldShowDepositWithdrawalColumns = settings.getShouldShowSeparateDepositWithdrawals();

        Double deposit = null;
        Double withdrawal = null;

        // The sign decides the split: -20 fills only withdrawal, while 30 or 0 fill only deposit.
        // The other value stays null, and its cell is empty when formatting null yields null.
        if (amount < 0)
            withdrawal = amount;
        else
            deposit = amount;

        // For the two transfer types, when the account balance went up, the single amount is shown
        // as an absolute value: -50 with a balance going from 100 to 150 shows as 50. deposit and
        // withdrawal were already split from the signed amount above.
        if ((transactionDTO.getType().equals("TransferDepositTransaction") || transactionDTO.getType().equals("TransferWithdrawTransaction")) &&
                transactionDTO.getAccountBalanceAfter() > transactionDTO.getAccountBalanceBefore()) {
            amount = NumberHelper.doubleNumber(Math.abs(transactionDTO.getAmount()));
        }

        final Double accountBalanceAfter = transactionDTO.getAccountBalanceAfter();

        // The balance after this transaction is converted from the transaction's account currency
        // into the report currency, then formatted with the account currency name.
        String accountBalanceAfterStr = NumberFormatHelper.formatTransactionCellAmount(CurrencyConverter.convertCurrency(transactionDTO
                .getAccountCurrencyName(), reportCurrencyName, accountBalanceAfter),accountCurrencyName);
        // When the user's setting hides minus signs, a hyphen is put in front whenever the balance
        // after is negative.
        if (!settings.getShowMinusSignForNegative() && transactionDTO.getAccountBalanceAfter() < 0) {
            accountBalanceAfterStr = "-" + accountBalanceAfterStr;
        }
        String stringValue;
        List<String> lineValuesArray = new ArrayList<String>();

        // Adds one empty cell per group title so transaction cells start under the transaction
        // titles. With three group titles, the account name lands in the fourth cell.
        for(int i = 0; i < headerGroupsTitlesArray.size(); i++){
            stringValue = "";
            lineValuesArray.add(stringValue);
        }

        // All three amount strings are built up front, and only the ones for the current column
        // layout are added. Dash-like characters become hyphens.
        String amountStr = replaceNoneStandartMinus(NumberFormatHelper.stringFromCurrencyNumber(amount, accountCurrencyName));
        String depositStr = replaceNoneStandartMinus(NumberFormatHelper.stringFromCurrencyNumber(deposit, accountCurrencyName));
        String withdrawalStr = replaceNoneStandartMinus(NumberFormatHelper.stringFromCurrencyNumber(withdrawal, accountCurrencyName));

        // Budget transfers leave both account cells empty but still add two cells, so later
        // columns stay aligned with the header.
        if(!transactionDTO.getType().equals("TransferBudgetTransaction")){
            stringValue = transactionDTO.getAccountName();
            lineValuesArray.add(stringValue);
            stringValue = transactionDTO.getTransferAccountName() != null ? transactionDTO.getTransferAccountName() : "";
            lineValuesArray.add(stringValue);
        } else {
            stringValue = "";
            lineValuesArray.add(stringValue);
            lineValuesArray.add(stringValue);
        }
        // Each optional cell from here on is added under the same setting, and in the same
        // position, as its title in exportTransactionsHeader. A null text becomes an empty cell.
        if (settings.useDescriptionInFormOption().getBooleanValue()) {

            stringValue = transactionDTO.getDesc() != null ? transactionDTO.getDesc() : "";
            lineValuesArray.add(stringValue);
        }

        if (settings.usePayeeInFormOption().getBooleanValue()) {

            stringValue = transactionDTO.getPayeeName() != null ? transactionDTO.getPayeeName() : "";
            lineValuesArray.add(stringValue);
        }

        if (settings.useCategoryInFormOption().getBooleanValue()) {

            stringValue = categoriesStr;
            lineValuesArray.add(stringValue);
        }

        // The date cell is always present, matching the date title that the header always adds.
        stringValue = dateToString(transactionDTO.getDate());
        lineValuesArray.add(stringValue);

        if (settings.useTimeInForm().getBooleanValue()) {

            stringValue = DateHelper.stringTimeValue(transactionDTO.getDate());
            lineValuesArray.add(stringValue);
        }

        if (settings.memoOption().getBooleanValue()) {

            stringValue = transactionDTO.getNotes() != null ? transactionDTO.getNotes() : "";
            lineValuesArray.add(stringValue);
        }

        // Adds either two cells (deposit, then withdrawal) or one amount cell, matching the
        // header's two incomes/expenses titles or its single amount title.
        if (shouldShowDepositWithdrawalColumns) {

            stringValue = depositStr == null ? "" : depositStr;
            lineValuesArray.add(stringValue);

            stringValue = withdrawalStr == null ? "" : withdrawalStr;
            lineValuesArray.add(stringValue);
        } else {

            stringValue = amountStr == null ? "" : amountStr;
            lineValuesArray.add(stringValue);
        }

        if (settings.useCurrencyInFormOption().getBooleanValue()) {

            // currencyName is the account currency passed by the caller, not the report currency.
            stringValue = currencyName == null ? "" : currencyName;
            lineValuesArray.add(stringValue);
        }

        // The checkbook cell is always added, and it stays empty unless
        // hasCheckbookNumberInformation holds.
        stringValue = transactionDTO.getCheckBookCharNumber() != null ? transactionDTO.getCheckBookCharNumber() : "";
        stringValue = hasCheckbookNumberInformation ? stringValue : "";
        lineValuesArray.add(stringValue);

        if (settings.useTagsInForm().getBooleanValue()) {

            // Every tag, including the last, is followed by the separator and a space, so tags a
            // and b with separator ; give "a; b; ".
            String tags = "";

            if (transactionDTO.getTagsNames() != null) {
                for (String tag : transactionDTO.getTagsNames()) {
                    tags += String.format(Locale.getDefault(), "%s%s ", tag, settings.tagsSeparator());
                }
            }
            lineValuesArray.add(tags);
        }

        if (shouldShowBalance) {

            // The balance cell appears only when shouldShowBalance is true, the same flag that
            // makes the header add the balance title.
            stringValue = replaceNoneStandartMinus(accountBalanceAfterStr);
            stringValue = stringValue == null ? "" : stringValue;
            lineValuesArray.add(stringValue);
        }

        String lineString1 = csvSeparatedStringWithFields(lineValuesArray);

        // If encoding fails, the row is logged and left out, and the export continues with the
        // next element.
        try {
            output.append(lineString1.getBytes(encodingString()), 0, lineString1.getBytes(encodingString()).length);
        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionDTO", e);
        }
    }

    /**
     * Replaces every occurrence of each listed character with CSV_MINUS so that all amounts use
     * one minus character. A null input returns null.
     */
    private String replaceNoneStandartMinus(String aString)
    {
        if (aString == null)
            return null;

        // The list is rebuilt on every call. Replacing the entry equal to CSV_MINUS with itself
        // changes nothing.
        List<String> minusesArray = new ArrayList<String>();

        minusesArray.add("\u2043");
        minusesArray.add("\u2212");
        minusesArray.add("\u207B");
        minusesArray.add("\u208B");
        minusesArray.add(CSV_MINUS);
        minusesArray.add("\u058A");
        minusesArray.add("\u05BE");
        minusesArray.add("\u2010");
        minusesArray.add("\u2011");
        minusesArray.add("\u2012");
        minusesArray.add("\u2013");
        minusesArray.add("\u2014");
        minusesArray.add("\u2015");
        minusesArray.add("\u2014");
        minusesArray.add("\uFE63");
        minusesArray.add("\uFF0D");

        String newAString = aString;
        // Each replacement runs over the whole string in list order, so signs anywhere in the text
        // are replaced, not just a leading one.
        for (String minusStr : minusesArray) {
            newAString = newAString.replace(minusStr, CSV_MINUS);
        }

        return newAString;
    }

    private String separatorString()
    {
        // The same string is used between cells and in the sep= line, so the two always agree.
        switch (separator) {
            case 0:
            default:
                // tab, the one delimiter the CSV importer reads besides those below
                return "\t";
            case 1:
                return ",";
            case 2:
                return ";";
            case 3:
                return "|";
        }
    }

    /**
     * Entry point. It stores the three options from settingsMap and then chooses a layout.
     * Statistics and spreadsheet reports return their own byte arrays at once. All other reports
     * get a header, then one row per group or transaction in list order, with balance rows
     * inserted after the last transaction of a group section on balance-over-time and forecast
     * reports.
     */
    @Override
    public byte[] exportCustomReport(CustomReport customReport,
                                     Object sourceEntityObject, List<Object> transactionsArray,Map<String, Integer> settingsMap)
    {
        // All three keys must be present: a missing key yields null, and unboxing null into an int
        // field throws NullPointerException before anything is written.
        encodingOption = settingsMap.get("reportExporterCSVEncodingKey");
        separator = settingsMap.get("reportExporterCSVSeparatorKey");
        dateFormat = settingsMap.get("reportExporterCSVDateFormatterKey");

        // Used by the spreadsheet and row layouts; the statistics layout allocates its own buffer.
        ByteArrayBuffer output = new ByteArrayBuffer(1000);

        // Statistics is tested first, so a statistics report never reaches the spreadsheet layout.
        // Its root group object must be a StatisticsReportDTO, or the cast throws.
        if (customReport.getPredefinedReportType() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics) {
            return exportStatisticsReportDTO((StatisticsReportDTO) customReport.transactionsRootGroup.getGroupObject());
        }

        if ((customReport.getMainDataType() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses) || (customReport.getMainDataType() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetIncomes)) {
            return exportSpreadSheetReport(customReport, output);
        }

        // The running-balance setting is read once and passed to the header and to every
        // transaction row, so the balance title and the balance cells are added together.
        boolean shouldShowBalance = settings.getShowRunningBalance();


        // export header
        exportTransactionsHeader(output, customReport, shouldShowBalance);

        // balance accumulates over the list. balanceCount counts the groups met in the write loop
        // and is used to index balanceArray.
        Double balance = 0.0;
        int balanceCount = 0;

        List<Double> balanceArray = new ArrayList<Double>();

        // Precomputes one closing balance per group section. A group first pushes the previous
        // balance if it is nonzero, then sets balance from its first parameter. Each transaction
        // subtracts its amount. A transaction that is the last element pushes the result rounded
        // to two decimals.
        if(customReport.getPredefinedReportType() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBalanceOverTime || customReport.getPredefinedReportType() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNetworth ||
                customReport.getPredefinedReportType() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeForecast ||
                customReport.getMainDataType() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeAccounts )
        {
            for(Object object:transactionsArray)
            {
                if(object instanceof TransactionDTO) {
                    TransactionDTO tDTO = (TransactionDTO) object;
                    // A null amount counts as zero.
                    Double amount  = tDTO.getAmount() != null? tDTO.getAmount() : 0;
                    balance = balance - amount;
                    if (object == transactionsArray .get(transactionsArray.size() - 1)){
                        Double result = balance;
                        // Rounds to two decimals: 12.345 becomes 1234.5, rounds to 1235, and ends
                        // as 12.35.
                        result = (double) Math.round(result * 100) / 100;
                        balanceArray.add(result);
                    }
                }

                else if(object instanceof TransactionsGroup)
                {
                    TransactionsGroup group = (TransactionsGroup)object;

                    String bal = group.stringFromParamNum(0,true);
                    bal = bal.replace(",", ".");
                    bal = bal.replace(" ","");

                    // Non-breaking spaces are removed from the group's first parameter text before
                    // it is parsed into the section's starting balance.
                    Double dBal = NumberHelper.doubleNumber(group.stringFromParamNum(0,true).replace("\u00A0",""));
                    // Trace with [group 100, txn -20, txn 30, group 50, txn 10]. The first group
                    // sets 100, then the transactions give 120 and 90. The second group pushes 90
                    // and restarts at 50, and the last transaction gives 40 and pushes it, so
                    // balanceArray is [90, 40]. A section whose balance is exactly 0 when the next
                    // group arrives pushes nothing.
                    if (balance != 0) {
                        balanceArray.add(balance);
                    }
                    balance = dBal;
                }
            }
        }


        // counter holds the position of the current element; it starts at -1 so the first element
        // gets 0.
        int counter = -1;
        // Iterates over a copy of the list, while the position lookups below use the original
        // list.
        for (Object object : new CopyOnWriteArrayList<Object>(transactionsArray)) {

            counter++;
            if (object instanceof TransactionDTO) {

                TransactionDTO tDTO = (TransactionDTO) object;
                String accountCurrencyName = tDTO.getAccountCurrencyName();
                exportTransactionDTO(tDTO, shouldShowBalance, accountCurrencyName, output,customReport.getPredefinedReportType(),
                        customReport.currencyName);

                // Adds a balance row after a transaction that ends its section: either the last
                // element (when it is not the first) or one followed directly by a group. In the
                // trace above, txn 30 is followed by group 50 and gets balanceArray[0] = 90. txn
                // 10 is last and gets balanceArray[1] = 40, since balanceCount is 1 and then 2 at
                // those points.
                if(counter > 0 && object == transactionsArray.get(transactionsArray.size() - 1) || (transactionsArray.indexOf(object) + 1 < transactionsArray.size() && transactionsArray.get(transactionsArray.indexOf(object) + 1) instanceof TransactionsGroup)) {
                    // Net worth and account reports get no balance rows here. exportBalance also
                    // limits the remaining types to balance-over-time and forecast.
                    if(!balanceArray.isEmpty() && customReport.getPredefinedReportType() != CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNetworth && customReport.getMainDataType() != CustomReport.CustomReportMainDataType.CustomReportMainDataTypeAccounts ) {
                        Double _balance = balanceArray.get(balanceCount - 1);
                        // Both currency cells use the transaction's account currency, and the row
                        // is dated with the report's from-date.
                        exportBalance(_balance, tDTO.getAccountCurrencyName(), tDTO.getAccountCurrencyName(), customReport.getFromDate(), output,customReport.getPredefinedReportType());

                    }
                }
            } else if (object instanceof TransactionsGroup) {

                TransactionsGroup group = (TransactionsGroup) object;
                exportTransactionsGroup(group, customReport, output);
                // Incremented after the group row is written, so a transaction inside the nth
                // group reads balanceArray[n - 1].
                balanceCount ++;
            }

        }
        // Logs the total byte count at error level before returning the buffer contents.
        Log.e("csv", "data 1: " + output.length());
        return output.toByteArray();
    }

    @Override
    public String exportFileExt()
    {
        // Extension without a leading dot.
        return "csv";
    }

    @Override
    public String exportMimeType()
    {
        // Standard media type for CSV text.
        return "text/csv";
    }

    /**
     * Writes one group row: its name, its first parameter text, its percentage text when the group
     * defines an AMOUNT_PERCENTS value, and then empty cells to cover the transaction columns.
     * Nothing is written when the header produced no group titles, so reports without group
     * columns list only transactions.
     */
    public void exportTransactionsGroup(TransactionsGroup group,
                                        CustomReport customReport, ByteArrayBuffer output)
    {

        if(headerGroupsTitlesArray != null && headerGroupsTitlesArray.size() > 0)
        {
            // Reads the running-balance setting from the report's own user rather than from the
            // constructor's settings, and passes it to stringFromParamNum for each cell.
            boolean shouldShowBalance = customReport.getUser().getAppSettings().getShowRunningBalance();
            List<String> lineValuesArray = new ArrayList<String>();

            lineValuesArray.add(group.getGroupName());

            String groupStr = group.stringFromParamNum(0, shouldShowBalance);
            // Dash-like characters are turned into hyphens only when the parameter is numeric, so
            // text parameters pass through unchanged.
            lineValuesArray.add(group.isNumberParam(0) ? replaceNoneStandartMinus(groupStr) : groupStr);

            String percentStr;
            // Finds the percent column by name among the group's value names. It is -1 when that
            // list is null or lacks the name.
            int percentIndex = group != null && group.getGroupValuesNamesArray() != null ? group.getGroupValuesNamesArray().indexOf("AMOUNT_PERCENTS") : -1;

            if(percentIndex != -1){
                percentStr = group.stringFromParamNum(percentIndex, shouldShowBalance);
                lineValuesArray.add(group.isNumberParam(percentIndex) ? replaceNoneStandartMinus(percentStr) : percentStr);
            }

            // Pads the row to span the group and transaction columns. With 2 group titles and 10
            // transaction titles, a 2-cell row gets 10 blanks and a 3-cell row gets 10 - 3 + 2 =
            // 9, so both end at 12 cells.
            int _count = lineValuesArray.size() > headerGroupsTitlesArray.size() ? headerTransactionsTitlesArray.size() - lineValuesArray.size() + headerGroupsTitlesArray.size() : headerTransactionsTitlesArray.size();
            for(int i = 0; i < _count; i++){
                lineValuesArray.add("");
            }

            String lineString = csvSeparatedStringWithFields(lineValuesArray);
            try {
                // If encoding fails, only this row is dropped.
                output.append(lineString.getBytes(encodingString()), 0, lineString.getBytes(encodingString()).length);
            } catch (Exception e) {
                Log.e("export as csv", "exportTransactionsGroup", e);
            }
        }
    }

    /**
     * Writes the byte order mark, the sep= line and the header row, and rebuilds both title lists
     * that exportTransactionDTO and exportTransactionsGroup rely on, so it must run before either
     * of them. Group titles depend on the report's main data type. Transaction titles follow the
     * same settings toggles and order as the cells in exportTransactionDTO.
     */
    public void exportTransactionsHeader(ByteArrayBuffer output, CustomReport customReport, boolean shouldShowBalance)
    {
        // Reset on each call so titles from an earlier export on this instance do not carry over.
        headerGroupsTitlesArray = new ArrayList<String>();

        String _stringValue = "";

        switch (customReport.getMainDataType())
        {
            case CustomReport.CustomReportMainDataType.CustomReportMainDataTypeAccounts:
                // Accounts reports get two group titles only when the root group has subgroups and
                // the chart is not a bar chart. Otherwise they have no group columns and no group
                // rows.
                if(customReport.transactionsRootGroup.getSubGroupesArray() != null && customReport.transactionsRootGroup.getSubGroupesArray().size() > 0) {
                    if ((customReport.getChartType() != CustomReport.CustomReportChartType.CustomReportChartBar)) {
                        _stringValue = "";
                        _stringValue = AppDelegate.getContext().getResources().getString(R.string.LBL_CASH_ACCOUNT_TEXT1);
                        headerGroupsTitlesArray.add(_stringValue);

                        _stringValue = "";
                        _stringValue = AppDelegate.getContext().getResources().getString(R.string.LBL_CASH_ACCOUNT_TEXT4);;
                        headerGroupsTitlesArray.add(_stringValue);
                    }
                }
                break;

            case CustomReport.CustomReportMainDataType.CustomReportMainDataTypeBudgets:
                // Budget reports get three titles, which are also skipped for bar charts.
                if ((customReport.getChartType() != CustomReport.CustomReportChartType.CustomReportChartBar)) {
                    _stringValue = "";
                    _stringValue = AppDelegate.getContext().getResources().getString(R.string.LBL_CASH_ACCOUNT_TEXT1);
                    headerGroupsTitlesArray.add(_stringValue);

                    _stringValue = "";
                    _stringValue = AppDelegate.getContext().getResources().getString(R.string.LBL_USED);;
                    headerGroupsTitlesArray.add(_stringValue);

                    _stringValue = "";
                    _stringValue = "%";
                    headerGroupsTitlesArray.add(_stringValue);
                }
                break;

            case CustomReport.CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses:
            case CustomReport.CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes:
                // Category and payee reports always get three titles (name, total and %), matching
                // the name, amount and percent cells of a group row.
                _stringValue = "";
                _stringValue = AppDelegate.getContext().getResources().getString(R.string.LBL_CATEGORY_NAME);
                headerGroupsTitlesArray.add(_stringValue);

                _stringValue = "";
                _stringValue = AppDelegate.getContext().getResources().getString(R.string.LBL_TOTAL);
                headerGroupsTitlesArray.add(_stringValue);

                _stringValue = "";
                _stringValue = "%";
                headerGroupsTitlesArray.add(_stringValue);
                break;

            case CustomReport.CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses:
            case CustomReport.CustomReportMainDataType.CustomReportMainDataTypePayeesIncomes:
                _stringValue = "";
                _stringValue = AppDelegate.getContext().getResources().getString(R.string.LBL_PAYEE_NAME);
                headerGroupsTitlesArray.add(_stringValue);

                _stringValue = "";
                _stringValue = AppDelegate.getContext().getResources().getString(R.string.LBL_TOTAL);
                headerGroupsTitlesArray.add(_stringValue);

                _stringValue = "";
                _stringValue = "%";
                headerGroupsTitlesArray.add(_stringValue);

                break;
            // Any other main data type adds no group titles, which also turns off group rows in
            // exportTransactionsGroup.
            default:
                break;
        }
        headerTransactionsTitlesArray = new ArrayList<String>();

        boolean shouldShowDepositWithdrawalColumns = settings.getShouldShowSeparateDepositWithdrawals();

        // The first two transaction titles are always present, matching the two account-name cells
        // that every transaction row starts with.
        headerTransactionsTitlesArray.add(ObdeTraManager.sharedManager().LSTR("LBL_RECONCILE_LBL1"));

        headerTransactionsTitlesArray.add(ObdeTraManager.sharedManager().LSTR("LBL_FILTER_TYPE3"));

        if (settings.useDescriptionInFormOption().getBooleanValue()) {
            headerTransactionsTitlesArray.add(ObdeTraManager.sharedManager().LSTR("BTN_DESCRIPTION"));
        }

        if (settings.usePayeeInFormOption().getBooleanValue()) {
            headerTransactionsTitlesArray.add(ObdeTraManager.sharedManager().LSTR("BTN_PAYEE"));
        }

        if (settings.useCategoryInFormOption().getBooleanValue()) {
            headerTransactionsTitlesArray.add(ObdeTraManager.sharedManager().LSTR("LBL_INCOME_LBL5"));
        }

        headerTransactionsTitlesArray.add(ObdeTraManager.sharedManager().LSTR("BTN_DATE"));

        if (settings.useTimeInForm().getBooleanValue()) {

            headerTransactionsTitlesArray.add(ObdeTraManager.sharedManager().LSTR("BTN_TIME"));
        }

        if (settings.memoOption().getBooleanValue()) {
            headerTransactionsTitlesArray.add(ObdeTraManager.sharedManager().LSTR("LBL_MEMO"));
        }

        // Adds two titles or one, matching the two-cell or one-cell amount layout in
        // exportTransactionDTO.
        if (shouldShowDepositWithdrawalColumns) {

            headerTransactionsTitlesArray.add(ObdeTraManager.sharedManager().LSTR("BTN_INCOMES"));

            headerTransactionsTitlesArray.add(ObdeTraManager.sharedManager().LSTR("BTN_EXPENSES"));
        } else {

            headerTransactionsTitlesArray.add(ObdeTraManager.sharedManager().LSTR("LBL_SORT_TYPE4"));
        }

        if (settings.useCurrencyInFormOption().getBooleanValue()) {

            headerTransactionsTitlesArray.add(ObdeTraManager.sharedManager().LSTR("LBL_CURRENCY"));
        }

        // Always present, matching the checkbook cell that every transaction row adds even when it
        // is empty.
        headerTransactionsTitlesArray.add(ObdeTraManager.sharedManager().LSTR("LBL_CHECKBOOK_NUMBER"));


        if (settings.useTagsInForm().getBooleanValue()) {
            headerTransactionsTitlesArray.add(ObdeTraManager.sharedManager().LSTR("LBL_TAGS"));
        }

        if (shouldShowBalance) {
            headerTransactionsTitlesArray.add(ObdeTraManager.sharedManager().LSTR("LBL_BALANCE"));
        }

        //add group titles and then transaction titles
        List<String> headerArray = new ArrayList<String>();
        headerArray.addAll(headerGroupsTitlesArray);
        headerArray.addAll(headerTransactionsTitlesArray);

        // Group titles come first, so their count must equal the number of leading empty cells in
        // each transaction row.
        String header = csvSeparatedStringWithFields(headerArray);

        char[] bom = {'\u00ef', '\u00bb', '\u00bf'};
        try {
            // All three writes share one try block, so if the sep= line fails to encode, the
            // header row after it is dropped too.
            output.append(bom, 0, 3);
            String sepLine = String.format("sep=%s\n", separatorString());
            output.append(sepLine.getBytes(encodingString()), 0,
                    sepLine.getBytes(encodingString()).length);
            output.append(header.getBytes(encodingString()), 0,
                    header.getBytes(encodingString()).length);

        } catch (Exception e) {
            Log.e("export as csv", "exportTransactionsHeader", e);
        }
    }
}
