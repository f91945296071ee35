package com.obdetra.androidphone.Reports;

import static com.obdetra.androidphone.Reports.ReportsScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.Export.PrintDialogActivity;
import com.obdetra.androidphone.ContentArea.Reports.TableView.Charts.ChartDataGraphCell;
import com.obdetra.androidphone.ContentArea.Reports.TableView.CustomReportTableViewHeaderCell;
import com.obdetra.androidphone.ContentArea.Reports.TableView.GridCollection.MWGridReportCollectionView;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.ObjectTables.Payees.PayeesSelectTableViewController;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewDataSeries;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Export.ReportExporterCSV;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.FSHelper;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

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

    /**
     * The chart page the cell loaded is in the packaged assets with its scripts and defines the
     * functions the cell calls; once the page has loaded, the cell draws through displayChart.
     * Returns the page's file name.
     */
    private static String chartPageDrawn(ChartDataGraphCell cell) throws IOException {
        WebView web = cell.findViewById(R.id.mWebView);
        String url = shadowOf(web).getLastLoadedUrl();
        String page = TestApp.assetPage(url);
        for (String function : new String[] {"displayChart(", "toggleSize(", "drawMinMaxDataValuesLines("}) {
            assertTrue(url + " defines " + function, page.contains("function " + function));
        }
        // Robolectric's WebView runs no script and reports no load of its own: the load ends here
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        run(1500);
        assertTrue(url, shadowOf(web).getLastLoadedUrl().startsWith("javascript:displayChart("));
        return url.substring(url.lastIndexOf('/') + 1);
    }

    @Test
    public void predefinedReportsShowTheirTablesAndCharts() throws IOException {
        ObdeTraActivity main = startWithTransactions();
        Set<String> chartPages = new TreeSet<>();
        int[] buttons = {R.id.netWorhButton, R.id.accountsBalanceOverTimeButton, R.id.compareExpenseCategoriesButton,
                R.id.compareIncomeCategoriesButton, R.id.breakdownExpenseCategoriesOverTime, R.id.compareExpensePayeesButton,
                R.id.compareIncomePayeesButton, R.id.compareExpenseTagsButton, R.id.breakdownExpenseTagsOverTime,
                R.id.statisticsButton, R.id.profitAndLossButton, R.id.breakdownPayeesOverCategoriesSpreadsheet,
                R.id.breakdownCategoriesOverTagsSpreadsheet, R.id.breakdownPayeesOverTagsSpreadsheet, R.id.cashFlowButton};
        String[][] shown = {{"Lunch", "12.50", "Salary", "500.00"}, {"Wallet", "87.50 USD", "Bank", "1,500.00 USD"},
                {"Automobile", "12.50", "100.00%"}, {"Child Support", "500.00", "100.00%"}, {"Automobile", "12.50"},
                {"Cafe", "12.50", "100.00%"}, {"Employer", "500.00"}, {"food", "12.50"}, {"food", "12.50"},
                {"12.50 USD", "500.00 USD", "All time", "Automobile", "Cafe", "Employer"}, {"Child Support", "500.00"},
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
            ChartDataGraphCell cell = find(view.getView(), ChartDataGraphCell.class);
            if (cell != null) {
                chartPages.add(chartPageDrawn(cell));
                // the chart's pin button leaves the chart on its page of the report
                cell.findViewById(R.id.btnPin).performClick();
                cell.findViewById(R.id.btnPin).performClick();
                assertTrue(report, cell.getParent() instanceof ViewPager);
            }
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
        back(main);
        back(main);

        // a custom report of categories as bars draws columns that drill down into subcategories
        form = openForm(main, R.id.customReportButton);
        form.getView().findViewById(R.id.mainDataTypeButton).performClick();
        run(200);
        pressInDialog(main.getString(R.string.SETTINGS_TITLE_CATEGORIES));
        fieldOf(form, R.id.chartTypeButton).performClick();
        run(200);
        pressInDialog(main.getString(R.string.CHART_TYPE_BAR));
        chartPages.add(chartPageDrawn(find(done(main, form).getView(), ChartDataGraphCell.class)));
        assertEquals("[bar_stacked.htm, categories_drilldown.htm, categories_multiple.htm, forecast.htm, networth.htm, trends.htm]",
                chartPages.toString());
    }

    /** Saves the report on screen under the given name through its save sheet. */
    private static void saveReport(ObdeTraActivity main, Fragment view, String name) {
        view.getView().findViewById(R.id.saveButton).performClick();
        run(300);
        pressInDialog(main.getString(R.string.BTN_SAVE_REPORT_LOCALY));
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(nameDialog.getWindow().getDecorView(), EditText.class).setText(name);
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

    /** Exports the report on screen through the export options screen in the given format, pressing each option button
     *  and then the choice shown for it (none for a check box); returns the file written. */
    private static File export(ObdeTraActivity main, Fragment view, int format, Object... choices) throws Exception {
        view.getView().findViewById(R.id.saveButton).performClick();
        run(300);
        pressInDialog(main.getString(R.string.MENU_ITEM_EXPORT));
        Fragment options = waitForPage(main, "ExportOptionsFragment");
        options.getView().findViewById(format).performClick();
        for (int i = 0; i < choices.length; i += 2) {
            options.getView().findViewById((Integer) choices[i]).performClick();
            run(200);
            if (choices[i + 1] != null) {
                pressInDialog((String) choices[i + 1]);
            }
        }
        options.getView().findViewById(R.id.btnDone).performClick();
        waitForPage(main, "ReportViewFragment");
        run(2000);
        return new File(FSHelper.applicationDataDirectory(), format == R.id.btnCSV ? "report.csv" : "report.pdf");
    }

    @Test
    public void reportIsExportedToCsvAndPdf() throws Exception {
        ObdeTraActivity main = startWithTransactions();
        Fragment view = generate(main, R.id.compareExpenseCategoriesButton);

        File csv = export(main, view, R.id.btnCSV, R.id.btnCSVSeparator, ";");
        String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("sep=;"));
        assertTrue(text, text.contains("\"Automobile\";\"12.50\""));
        // the file is handed to a mail app; with none installed the app says so
        assertEquals(main.getString(R.string.MSG_ERROR_NO_APP_FOUND), TestApp.latestDialogMessage());

        File pdf = export(main, view, R.id.btnPDF);
        try (PDDocument document = PDDocument.load(pdf)) {
            String pdfText = new PDFTextStripper().getText(document);
            assertTrue(pdfText, pdfText.contains("Automobile"));
            assertTrue(pdfText, pdfText.contains("12.50"));
        }

        // the statistics report names each net worth row it writes
        back(main);
        back(main);
        csv = export(main, generate(main, R.id.statisticsButton), R.id.btnCSV);
        text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Highest net worth") && text.contains("Lowest net worth"));
        // with its top expense category and each share in percent
        assertTrue(text, text.contains("\"Automobile\",\"12.50 USD\",\"100.00%\"") && text.contains("\"Cafe\",\"12.50 USD\",\"100.00%\""));
    }

    @Test
    public void csvSeparatorOptionZeroIsOneCharacter() throws Exception {
        ObdeTraActivity main = startWithTransactions();
        generate(main, R.id.statisticsButton);
        Map<String, Integer> options = new HashMap<>();
        options.put("reportExporterCSVEncodingKey", 1);
        options.put("reportExporterCSVSeparatorKey", 0);
        options.put("reportExporterCSVDateFormatterKey", 0);
        byte[] csv = new ReportExporterCSV().exportCustomReport(((AppDelegate) main.getApplication()).getReport(), null, null, options);
        String text = new String(csv, StandardCharsets.UTF_8);
        assertTrue(text, text.contains("sep=\t\n") && text.contains("\"Automobile\"\t\"12.50 USD\"\t\"100.00%\""));
    }

    private static int pdfImages(File pdf) throws Exception {
        int images = 0;
        try (PDDocument document = PDDocument.load(pdf)) {
            for (PDPage page : document.getPages()) {
                for (COSName name : page.getResources().getXObjectNames()) {
                    images += page.getResources().isImageXObject(name) ? 1 : 0;
                }
            }
        }
        return images;
    }

    @Test
    public void exportOptionsTakeEffectInTheFile() throws Exception {
        ObdeTraActivity main = startWithTransactions();
        // a receipt image on a second expense of the report
        File png = new File(FSHelper.applicationDataDirectory(), "receipt.png");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        Image receipt = new Image();
        receipt.setImageUrlStr(png.getPath());
        ObdeTraManager m = ObdeTraManager.sharedManager();
        m.createSplitedWithdrawTransactionForAccounts(m.getUser().getAccounts().subList(0, 1), null, Collections.singletonList(7.0),
                "Parking", "Cafe", "USD", 1.0, 7.0, 7.0, "USD", 0d, new Date(), Collections.singletonList(category("Automobile")),
                Collections.singletonList(7.0), null, new ArrayList<>(Collections.singletonList(receipt)), "", new ArrayList<>(), null, null, null);
        Fragment view = generate(main, R.id.compareExpenseCategoriesButton);
        // expanded, the table and so the file hold the transactions with their dates
        view.getView().findViewById(R.id.expandButton).performClick();
        run(300);

        File csv = export(main, view, R.id.btnCSV, R.id.btnCSVEncoding, "UTF-16", R.id.btnCSVDateFormat, "yyyy/MM/dd");
        byte[] bytes = Files.readAllBytes(csv.toPath());
        // after the three bytes of the byte order mark the code always writes, UTF-16 text
        String text = new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_16);
        assertTrue(text, text.contains("\"Automobile\",\"19.50\""));
        assertTrue(text, text.contains("\"Lunch\",\"Cafe\",\"Automobile\",\"" + new SimpleDateFormat("yyyy/MM/dd").format(new Date()) + "\""));

        // the receipt is drawn into the PDF only with "export images" checked
        int withoutImages = pdfImages(export(main, view, R.id.btnPDF));
        int withImages = pdfImages(export(main, view, R.id.btnPDF, R.id.chkExportImags, null));
        assertEquals(withoutImages + 1, withImages);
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
    @Config(qualifiers = "w320dp-h380dp")
    public void budgetReportsShowWhatTheBudgetsSpent() throws Exception {
        ObdeTraActivity main = startWithTransactions();
        ObdeTraManager m = ObdeTraManager.sharedManager();
        for (String name : new String[]{"Car", "Fun"}) {
            m.createRepeatableBudgetWithName(name, "", "Desc", name.equals("Car") ? 100.0 : 50.0, 0.0, "USD",
                    new ArrayList<>(m.getUser().getAccounts().subList(0, 1)), new ArrayList<>(Collections.singletonList(category("Automobile"))),
                    null, DateHelper.timelessDateFromDate(new Date()), 1, 2, false, true, null);
        }
        // each budget counts the 12.50 Automobile expense: half of what the two compared budgets spent
        generate(main, R.id.compareBudgetsButton);
        assertTrue(texts(main).toString(), texts(main).containsAll(Arrays.asList("Car", "12.50", "50.00%", "Fun")));
        back(main);
        back(main);

        // the balance report takes one budget, picked from the budgets list: spent, budgeted, left
        Fragment balance = budgetBalanceReport(main, "Car");
        assertTrue(texts(main).toString(), texts(main).containsAll(Arrays.asList("-12.50", "100.00", "87.50")));
        // its PDF puts the row below the title and chart, with budgeted, spent and left side by side
        try (PDDocument document = PDDocument.load(export(main, balance, R.id.btnPDF))) {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setSortByPosition(true);
            String pdfText = stripper.getText(document);
            assertTrue(pdfText, pdfText.contains("Balance over time") && pdfText.contains(" 100.00 -12.50 87.50"));
        }
        for (com.obdetra.libmoneywiz.Core.CoreData.Budget budget : m.getUser().getBudgets()) {
            assertEquals(budget.getName(), budget.getName().equals("Car") ? 87.5 : 37.5, budget.remainingAmount(), 0.001);
        }
        back(main);
        back(main);

        // a custom report of budgets (all of them) by budget period: the expense once, both budgets together, what is left;
        // on this short screen the period row is below the fold, and one Done without scrolling builds the report
        Fragment form = openForm(main, R.id.customReportButton);
        form.getView().findViewById(R.id.mainDataTypeButton).performClick();
        run(200);
        pressInDialog(main.getString(R.string.LBL_BUDGETS));
        form.getView().findViewById(R.id.btnDone).performClick();
        waitForPage(main, "ReportViewFragment");
        assertTrue(texts(main).toString(), texts(main).containsAll(Arrays.asList("-12.50", "150.00", "137.50")));
    }

    @Test
    public void budgetOfThirtyDaysIsChartedByMonth() throws Exception {
        ObdeTraActivity main = startWithTransactions();
        ObdeTraManager m = ObdeTraManager.sharedManager();
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MONTH, -2);
        // repeats every 30 days (duration 30, unit days)
        m.createRepeatableBudgetWithName("Rent", "", "Desc", 100.0, 0.0, "USD",
                new ArrayList<>(m.getUser().getAccounts().subList(0, 1)), new ArrayList<>(Collections.singletonList(category("Automobile"))),
                null, DateHelper.timelessDateFromDate(start.getTime()), 30, Calendar.DAY_OF_MONTH, false, true, null);
        ChartDataGraphCell cell = find(budgetBalanceReport(main, "Rent").getView(), ChartDataGraphCell.class);
        chartPageDrawn(cell);
        // the bars are labelled by month name, not by week number
        String chart = shadowOf((WebView) cell.findViewById(R.id.mWebView)).getLastLoadedUrl();
        assertTrue(chart, chart.contains("'" + DateHelper.monthName(Calendar.getInstance().get(Calendar.MONTH)) + "'"));
    }

    @Test
    public void spreadsheetShowsItsGridForThePayeesChosen() throws Exception {
        ObdeTraActivity main = startWithTransactions();
        Fragment form = openForm(main, R.id.spreadSheetButton);
        // rows are categories, columns payees: the payees field is further down the form
        fieldOf(form, R.id.payeesButton).performClick();
        run(200);
        Activity picker = TestApp.openNext(main);
        pickRow(picker, "Employer"); // all payees come checked: Employer off leaves Cafe
        picker.findViewById(R.id.btnDone).performClick();
        TestApp.returnResult(picker, main);
        Fragment view = done(main, form);
        MWGridReportCollectionView grid = find(view.getView(), MWGridReportCollectionView.class);
        assertNotNull(grid);
        // header (empty corner), Cafe, Total; a row for Automobile and the totals row
        assertEquals(Arrays.asList("Cafe", "Total", "Automobile", "12.50", "12.50", "Total", "12.50", "12.50"),
                TestApp.visibleTexts(grid));
    }

    /** The payees picker with a search typed: select all and deselect all act on the payees shown and keep checked payees the search hides. */
    @Test
    public void payeesSelectAllKeepsCheckedPayeesTheSearchHides() throws Exception {
        ObdeTraActivity main = startWithTransactions();
        ObdeTraManager m = ObdeTraManager.sharedManager();
        Payee inn = m.createPayeeForUser(m.getUser(), "Quokka Inn"); // names no other test uses
        Payee spa = m.createPayeeForUser(m.getUser(), "Quokka Spa");
        Fragment form = openForm(main, R.id.spreadSheetButton);
        fieldOf(form, R.id.payeesButton).performClick();
        run(200);
        Activity picker = TestApp.openNext(main);
        ((EditText) picker.findViewById(R.id.txtSearchTxt)).setText("quokka");
        run(200);
        pickRow(picker, "Quokka Inn"); // all payees come checked: Quokka Inn off, Cafe and Employer hidden
        PayeesSelectTableViewController list = find(picker.getWindow().getDecorView(), PayeesSelectTableViewController.class);
        View selectAll = list.getAdapter().getView(0, null, list);
        selectAll.findViewById(R.id.btnAction).performClick();
        assertEquals(new TreeSet<>(Arrays.asList("Cafe", "Employer", "Quokka Inn", "Quokka Spa")), checkedNames(list));
        selectAll.findViewById(R.id.btnAction).performClick();
        assertEquals(new TreeSet<>(Arrays.asList("Cafe", "Employer")), checkedNames(list));
        m.deletePayee(inn);
        m.deletePayee(spa);
    }

    private static Set<String> checkedNames(PayeesSelectTableViewController list) {
        Set<String> names = new TreeSet<>();
        for (Object payee : list.getCheckedPayeesArray()) {
            names.add(((Payee) payee).getName());
        }
        return names;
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
        // each option row on the form is shown, none is folded to no height
        ListView optionRows = form.getView().findViewById(R.id.optionsTableView);
        for (int i = 0; i < optionRows.getChildCount(); i++) {
            assertTrue("row " + i, optionRows.getChildAt(i).getLayoutParams().height != 0);
        }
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

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cashFlowTableShowsEachMonthsAmountsOnItsRight() {
        ObdeTraActivity main = startWithTransactions();
        Fragment view = generate(main, R.id.cashFlowButton);
        ((TabLayout) view.getView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        run(500);
        // the first month's row (the screen's width): what is left at its amount side, before the arrow;
        // spent and earned beside it, on the month's line; x and y are taken from the row's left and top
        View row = find(view.getView(), CustomReportTableViewHeaderCell.class);
        int[] rowAt = new int[2];
        row.getLocationOnScreen(rowAt);
        int[] remaining = placeIn(row, rowAt, R.id.remainingLabel);
        int[] month = placeIn(row, rowAt, R.id.descLabel);
        float dp = main.getResources().getDisplayMetrics().density;
        assertTrue("remaining at " + Arrays.toString(remaining),
                remaining[0] > row.getWidth() / 2 && remaining[2] <= row.getWidth() && remaining[2] >= row.getWidth() - 40 * dp);
        for (int id : new int[] {R.id.amountIncomesLabel, R.id.amountExpensesLabel}) {
            int[] label = placeIn(row, rowAt, id);
            String where = main.getResources().getResourceEntryName(id) + " at " + Arrays.toString(label);
            assertTrue(where + ", remaining at " + Arrays.toString(remaining), label[0] > row.getWidth() / 2 && label[2] <= remaining[0]);
            assertTrue(where + ", month at " + Arrays.toString(month), label[1] < month[3] && label[3] > month[1]);
        }
        // the transactions' month, the last row: earned on the upper line, spent on the lower one
        ViewGroup table = (ViewGroup) row.getParent();
        View last = row;
        for (int i = 0; i < table.getChildCount(); i++) {
            last = table.getChildAt(i) instanceof CustomReportTableViewHeaderCell ? table.getChildAt(i) : last;
        }
        assertEquals("500.00", ((TextView) last.findViewById(R.id.amountIncomesLabel)).getText().toString());
        assertEquals("-12.50", ((TextView) last.findViewById(R.id.amountExpensesLabel)).getText().toString());
    }

    /** The balance report of one budget, picked from the budgets list. */
    private static Fragment budgetBalanceReport(ObdeTraActivity main, String budget) throws Exception {
        Fragment form = openForm(main, R.id.budgetsBalanceOverTimeButton);
        scrollForm(form);
        form.getView().findViewById(R.id.budgetsButton).performClick();
        run(200);
        Activity picker = TestApp.openNext(main);
        pickRow(picker, budget);
        TestApp.returnResult(picker, main);
        return done(main, form);
    }

    /** Left, top, right and bottom of the row's view with the given id, from the row's left and top on screen. */
    private static int[] placeIn(View row, int[] rowAt, int id) {
        View view = row.findViewById(id);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new int[] {at[0] - rowAt[0], at[1] - rowAt[1], at[0] - rowAt[0] + view.getWidth(), at[1] - rowAt[1] + view.getHeight()};
    }
}
