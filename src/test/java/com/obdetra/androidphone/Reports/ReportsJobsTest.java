package com.obdetra.androidphone.Reports;

import static com.obdetra.androidphone.Reports.ReportsScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.Export.PrintDialogActivity;
import com.obdetra.androidphone.ContentArea.Reports.TableView.Charts.ChartDataGraphCell;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewDataSeries;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.FSHelper;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The reports jobs, each from the app's start: Reports tab, a database with two accounts, an expense and an income. */
@RunWith(RobolectricTestRunner.class)
public class ReportsJobsTest {

    /** Sum of the amounts of all series of the report's chart, recursively. */
    private static double chartSum(CustomReport report) {
        double sum = 0;
        List<ChartViewDataSeries> series = new ArrayList<>(report.chartViewData.seriesArray);
        while (!series.isEmpty()) {
            ChartViewDataSeries serie = series.remove(0);
            // the first value of a series is its amount (a second one, where given, its share in percent)
            if (serie.seriesYValue != null && !serie.seriesYValue.isEmpty() && serie.seriesYValue.get(0) instanceof Number) {
                sum += Math.abs(((Number) serie.seriesYValue.get(0)).doubleValue());
            }
            if (serie.subSeries != null) {
                series.addAll(serie.subSeries);
            }
        }
        return sum;
    }

    @Test
    public void predefinedReportsShowTheirTablesAndCharts() {
        ObdeTraActivity main = startWithTransactions();
        int[] buttons = {R.id.netWorhButton, R.id.accountsBalanceOverTimeButton, R.id.compareExpenseCategoriesButton,
                R.id.compareIncomeCategoriesButton, R.id.breakdownExpenseCategoriesOverTime, R.id.compareExpensePayeesButton,
                R.id.compareIncomePayeesButton, R.id.compareExpenseTagsButton, R.id.breakdownExpenseTagsOverTime,
                R.id.statisticsButton, R.id.profitAndLossButton, R.id.breakdownPayeesOverCategoriesSpreadsheet,
                R.id.breakdownCategoriesOverTagsSpreadsheet, R.id.breakdownPayeesOverTagsSpreadsheet, R.id.cashFlowButton};
        String[][] shown = {{"Lunch", "12.50", "Salary", "500.00"}, {"Wallet", "87.50 USD", "Bank", "1,500.00 USD"},
                {"Automobile", "12.50", "100.00%"}, {"Child Support", "500.00", "100.00%"}, {"Automobile", "12.50"},
                {"Cafe", "12.50", "100.00%"}, {"Employer", "500.00"}, {"food", "12.50"}, {"food", "12.50"},
                {"12.50 USD", "500.00 USD", "Cafe", "Employer"}, {"Child Support", "500.00"},
                {"Automobile", "Cafe", "12.50"}, {"food", "Automobile", "12.50"}, {"food", "Cafe", "12.50"}, {"Cashflow"}};
        double[] chartSums = {-1, -1, 12.5, 500, 12.5, 12.5, 500, 12.5, 12.5, -1, -1, -1, -1, -1, -1};
        for (int i = 0; i < buttons.length; i++) {
            String report = main.getResources().getResourceEntryName(buttons[i]);
            Fragment view = generate(main, buttons[i]);
            List<String> texts = texts(main);
            for (String text : shown[i]) {
                assertTrue(report + " shows " + text + " in " + texts, texts.contains(text));
            }
            CustomReport shownReport = ((AppDelegate) main.getApplication()).getReport();
            if (chartSums[i] >= 0) {
                // page 0 of the report is its chart, drawn from the sums the report computed
                ViewPager pages = view.getView().findViewById(R.id.viewPager);
                assertTrue(report, pages.getChildAt(0) instanceof ChartDataGraphCell || pages.getChildAt(1) instanceof ChartDataGraphCell);
                assertEquals(report, chartSums[i], chartSum(shownReport), 0.001);
            }
            back(main);
            back(main);
            assertEquals("ReportsContentViewFragment", page(main).getClass().getSimpleName());
        }

        // an over-time report needs its categories picked first; "select all" picks the subcategories,
        // so a 20.00 expense under Automobile / Gas & Fuel counts and the 12.50 one on Automobile itself not
        Category fuel = null;
        for (Category child : category("Automobile").getChildCategories()) {
            fuel = child.getName().equals("Gas & Fuel") ? child : fuel;
        }
        ObdeTraManager.sharedManager().createSplitedWithdrawTransactionForAccounts(
                ObdeTraManager.sharedManager().getUser().getAccounts().subList(0, 1), null, Collections.singletonList(20.0),
                "Fuel", "Station", "USD", 1.0, 20.0, 20.0, "USD", 0d, new Date(), Collections.singletonList(fuel),
                Collections.singletonList(20.0), null, null, "", new ArrayList<>(), null, null, null);
        Fragment form = openForm(main, R.id.expenseCategoriesOverTime);
        scrollForm(form);
        form.getView().findViewById(R.id.categoriesButton).performClick();
        Fragment picker = waitForPage(main, "SelectCategoriesFlatFragment");
        find(picker.getView(), "SELECT ALL").performClick();
        picker.getView().findViewById(R.id.btnDone).performClick();
        waitForPage(main, "CreateCustomReportFragment");
        done(main, form);
        assertTrue(texts(main).contains(main.getString(R.string.LBL_EXPENSE_CATEGORY_OVER_TIME)));
        assertEquals(20.0, chartSum(((AppDelegate) main.getApplication()).getReport()), 0.001);
    }

    /** Saves the report on screen under the given name through its save sheet. */
    private static void saveReport(ObdeTraActivity main, Fragment view, String name) {
        view.getView().findViewById(R.id.saveButton).performClick();
        run(300);
        pressInDialog(main.getString(R.string.BTN_SAVE_REPORT_LOCALY));
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(nameDialog.getWindow().getDecorView()).setText(name);
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(300);
    }

    @Test
    public void customReportIsSavedFoundOpenedAndDeleted() {
        ObdeTraActivity main = startWithTransactions();
        Fragment view = generate(main, R.id.customReportButton);
        assertTrue(texts(main).contains("1,500.00 USD"));
        saveReport(main, view, "Balances");
        List<CustomReport> saved = ObdeTraManager.sharedManager().getUser().savedCustomReports();
        assertEquals(1, saved.size());
        assertEquals("Balances", saved.get(0).getName());

        back(main);
        back(main);
        Fragment reports = page(main);
        ((TabLayout) reports.getView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        run(300);
        ListView list = reports.getView().findViewById(R.id.reportsTableViewController);
        assertEquals(1, list.getCount());
        assertTrue(texts(main).contains("Balances"));

        // a tap opens the saved report again, calculated anew
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        waitForPage(main, "ReportViewFragment");
        assertTrue(texts(main).toString(), texts(main).contains("Balances (saved)"));
        assertTrue(texts(main).contains("87.50 USD"));
        back(main);

        // a long press asks, and delete removes it
        list = page(main).getView().findViewById(R.id.reportsTableViewController);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        run(200);
        assertEquals(main.getString(R.string.WRN_DELETE_REPORT), TestApp.latestDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(300);
        assertEquals(0, ObdeTraManager.sharedManager().getUser().savedCustomReports().size());
        assertEquals(0, list.getCount());
    }

    /** Exports the report on screen through the export options screen; returns the file written. */
    private static File export(ObdeTraActivity main, Fragment view, boolean csv) throws Exception {
        view.getView().findViewById(R.id.saveButton).performClick();
        run(300);
        pressInDialog(main.getString(R.string.MENU_ITEM_EXPORT));
        Fragment options = waitForPage(main, "ExportOptionsFragment");
        if (csv) {
            options.getView().findViewById(R.id.btnCSV).performClick();
            // the separator sheet: ";"
            options.getView().findViewById(R.id.btnCSVSeparator).performClick();
            run(200);
            pressInDialog(";");
        } else {
            options.getView().findViewById(R.id.btnPDF).performClick();
        }
        options.getView().findViewById(R.id.btnDone).performClick();
        waitForPage(main, "ReportViewFragment");
        run(2000);
        return new File(FSHelper.applicationDataDirectory(), csv ? "report.csv" : "report.pdf");
    }

    @Test
    public void reportIsExportedToCsvAndPdf() throws Exception {
        ObdeTraActivity main = startWithTransactions();
        Fragment view = generate(main, R.id.compareExpenseCategoriesButton);

        File csv = export(main, view, true);
        String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("sep=;"));
        assertTrue(text, text.contains("\"Automobile\";\"12.50\""));
        // the file is handed to a mail app; with none installed the app says so
        assertEquals(main.getString(R.string.MSG_ERROR_NO_APP_FOUND), TestApp.latestDialogMessage());

        File pdf = export(main, view, false);
        try (PDDocument document = PDDocument.load(pdf)) {
            String pdfText = new PDFTextStripper().getText(document);
            assertTrue(pdfText, pdfText.contains("Automobile"));
            assertTrue(pdfText, pdfText.contains("12.50"));
        }
    }

    @Test
    public void printHandsThePdfToThePrintService() throws Exception {
        ObdeTraActivity main = startWithTransactions();
        Fragment view = generate(main, R.id.compareIncomePayeesButton);
        view.getView().findViewById(R.id.saveButton).performClick();
        run(300);
        pressInDialog(main.getString(R.string.BTN_PRINT_REPORT));
        run(2000);
        Intent print = shadowOf(main).peekNextStartedActivity();
        assertNotNull(print);
        assertEquals(PrintDialogActivity.class.getName(), print.getComponent().getClassName());
        assertEquals("application/pdf", print.getType());
        try (PDDocument document = PDDocument.load(new File(print.getData().getPath()))) {
            assertTrue(new PDFTextStripper().getText(document).contains("Employer"));
        }
        PrintDialogActivity printer = TestApp.openNext(main);
        assertFalse(printer.isFinishing());
    }

    @Test
    public void mistakesGiveTheirMessages() {
        ObdeTraActivity main = startWithTransactions();
        // comparing budgets needs two budgets; there are none
        main.findViewById(R.id.compareBudgetsButton).performClick();
        run(200);
        assertEquals(main.getString(R.string.ALERT_NO_BUDGETS_FOR_BUDGETS_MONEY_REPORT), TestApp.latestDialogMessage());
        assertEquals("ReportsContentViewFragment", page(main).getClass().getSimpleName());
        ShadowDialog.getLatestDialog().dismiss();

        // an over-time report with no payee chosen is not built: the form stays and marks the field
        int reports = ObdeTraManager.sharedManager().getUser().customReports().size();
        main.findViewById(R.id.expensePayeesOverTime).performClick();
        Fragment form = waitForPage(main, "CreateCustomReportFragment");
        scrollForm(form);
        form.getView().findViewById(R.id.btnDone).performClick();
        assertNotNull(form.getView().findViewById(R.id.payeesSectionView).getAnimation());
        run(1000);
        assertEquals("CreateCustomReportFragment", page(main).getClass().getSimpleName());
        assertEquals(reports, ObdeTraManager.sharedManager().getUser().customReports().size());
        back(main);

        // a custom period starting after its end is not built either: the period field is marked
        form = openForm(main, R.id.netWorhButton);
        scrollForm(form);
        form.getView().findViewById(R.id.periodButton).performClick();
        run(200);
        pressInDialog(main.getString(R.string.CUSTOM_PERIOD));
        form.getView().findViewById(R.id.fromDateButton).performClick();
        run(200);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        picker.updateDate(nextYear.get(Calendar.YEAR), nextYear.get(Calendar.MONTH), nextYear.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        run(200);
        form.getView().findViewById(R.id.btnDone).performClick();
        assertNotNull(form.getView().findViewById(R.id.periodSectionView).getAnimation());
        run(1000);
        assertEquals("CreateCustomReportFragment", page(main).getClass().getSimpleName());
    }
}
