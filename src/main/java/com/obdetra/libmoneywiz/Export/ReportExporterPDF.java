/*
 * Builds a PDF version of a custom report with pdfjet and returns the finished file's bytes,
 * writing it first to a temporary file in the application data directory. exportCustomReport sets
 * up the document and fonts, draws the chart image (if present) and the title, then hands the
 * report objects to renderTableViewWithDataFromCustomReport. That method either draws the fixed
 * statistics layout for report type 9 or sends each group, transaction or total to a row renderer,
 * and can finish with attached transaction images. All drawing goes through the shared
 * currentPDFDocument and currentPage fields. A page is added to the document only when
 * UIGraphicsBeginPDFPage starts the next one, so the call order in exportCustomReport matters.
 */
package com.obdetra.libmoneywiz.Export;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.StatisticsReportDTO;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.FSHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import com.pdfjet.Box;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.Point;
import com.pdfjet.TextColumn;
import com.pdfjet.TextLine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Implements the exporter hooks for PDF: the byte export, the MIME type and the file extension.
 * Each export overwrites the document, page, font and setting fields, so one instance handles one
 * export at a time.
 */
public class ReportExporterPDF extends ReportExporter {

    /**
     * exportCustomReport draws the chart from this file in the application data directory when it
     * exists, for every report type except 9 and 13.
     */
    public static final String REPORT_TEMP_IMAGE_NAME = "reporttempchart.png";
    /**
     * Fixed name, so each export deletes and rewrites the same file before reading it back as
     * bytes.
     */
    public static final String REPORT_TEMP_PDF_NAME = "reporttemp.pdf";

    /**
     * The page is 736 wide so that the 40-point side paddings plus one 656-wide cell fill it
     * exactly (40 + 656 + 40).
     */
    private static final float PDF_PAGE_WIDTH = 736;
    private static final float PDF_PAGE_HEIGHT = 1040;
    private static final float PDF_LEFT_PADDING = 40;
    private static final float PDF_RIGHT_PADDING = 40;
    private static final float PDF_TOP_PADDING = 40;
    private static final float PDF_BOTTOM_PADDING = 40;
    private static final float CHART_TITLE_HEIGHT = 40;

    /**
     * Width of a row and of each separator line; images are also scaled to this width.
     */
    private static final float CELL_WIDTH = 656;
    private static final float CELL_HEIGHT = 42;
    /**
     * Row slots per page, each CELL_HEIGHT tall, with the y position shifted down by one extra
     * cell. Slot 21 therefore starts at 21 * 42 + 42 = 924 and ends at 966 on the 1040-high page.
     */
    private static final int CELLS_PER_PAGE = 22;
    /**
     * Vertical offset of the category icon inside a type-1 row.
     */
    private static final float ICON_PADDING = 10;

    private static final int PDF_RED_COLOR = Color.RED;

    /**
     * Colors are packed ARGB ints from android.graphics.Color and are passed straight to pdfjet's
     * setColor.
     */
    private static final int PDF_MAIN_TEXT_COLOR = Color.argb(255, 85, 85, 85);
    private static final int PDF_SUB_TEXT_COLOR = Color.argb(255, 170, 170, 170);
    /**
     * The faded variants carry alpha 170. They color the incomes and expenses columns of
     * budget-style group rows.
     */
    private static final int PDF_RED_COLOR_FADE = Color.argb(170, 148, 21, 0);
    private static final int PDF_GREEN_COLOR = Color.argb(255, 0, 128, 0);
    private static final int PDF_GREEN_COLOR_FADE = Color.argb(170, 67, 143, 0);

    private static final int PDF_SEPARATOR_COLOR = Color.argb(255, 204, 204, 204);

    /**
     * Document that is open for the current export; it writes into the stream opened on the
     * temporary PDF file.
     */
    private PDF currentPDFDocument;
    /**
     * Page currently being drawn on. It becomes part of the document only when
     * UIGraphicsBeginPDFPage replaces it.
     */
    private Page currentPage;

    /**
     * Set from the "reportExporterPDFExportImagesKey" setting. When true, the attached transaction
     * images are drawn after the rows.
     */
    private boolean generateWithImages;
    private int quality;
    /**
     * Set to 656 x 260 at each export. Its height sets how many row slots the chart reserves on
     * the first page.
     */
    private Point chartSize;
    /**
     * Ordered list of description options. reportDTOTransactionDescString tries them in this order
     * and uses the first one that yields text.
     */
    private List<CustomFormsOption> customFormOptions;

    /**
     * Primary text font; specialFont is the fallback for glyphs it lacks. drawInRectText resets
     * the size of both on every call, so the size they hold is whatever the last text used.
     */
    private Font normalFont;
    private Font specialFont;

    /**
     * Maps icon names (without ".png") to raw resource ids. The extra key "image_width" holds the
     * icon width used to scale icons to 22 points.
     */
    public Map<String, Integer> categoriesMapResources;

    //PDF Helpers
    private void
    CGContextFillRect(Page c, RectF rect, int color)
    {
        try
        {
            // Reads the RectF as x, y, width and height rather than as edges. A separator of
            // RectF(40, y, 656, 1) is a 656-wide, 1-high bar.
            Box r = new Box(rect.left, rect.top, rect.right, rect.bottom);
            r.setColor(color);
            r.setFillShape(true);
            r.drawOn(c);
        } catch(Exception ex)
        {
            ex.printStackTrace();
            Log.e("PDFExporter", "CGContextFillRect", ex);
        }
    }

    /**
     * Adds the page in progress (if any) to the document and starts a fresh 736 x 1040 page. The
     * first call only creates a page. Every later call flushes the previous one, which is why
     * exportCustomReport calls it once more before closing.
     */
    private void
    UIGraphicsBeginPDFPage()
    {
        try
        {
            if (currentPage != null)
                currentPDFDocument.addPage(currentPage);

            currentPage = new Page(new float[] {PDF_PAGE_WIDTH, PDF_PAGE_HEIGHT});
        } catch(Exception ex)
        {
            ex.printStackTrace();
            Log.e("PDFExporter", "UIGraphicsBeginPDFPage", ex);
        }
    }

    private void changeBitmapColor(Bitmap sourceBitmap, int color)
    {

        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
                sourceBitmap.getWidth() - 1, sourceBitmap.getHeight() - 1);

        Paint paint = new Paint();

        ColorFilter filter = new LightingColorFilter(color, 1);

        paint.setColorFilter(filter);

        Canvas canvas = new Canvas(resultBitmap);

        canvas.drawBitmap(resultBitmap, 0, 0, paint);
    }

    /**
     * Loads the description options from the current user's app settings. categoriesMapResources
     * stays null here, so each icon lookup throws inside its try, gets logged, and the row is
     * drawn without an icon.
     */
    public ReportExporterPDF() {
        customFormOptions = new ArrayList<CustomFormsOption>();
        customFormOptions = ObdeTraManager.sharedManager().getUser().getAppSettings().optionsForTransactionDescription();

    }

    /**
     * Same as the default constructor, but keeps the icon map so category icons can be drawn.
     */
    public ReportExporterPDF(Map<String, Integer> categoriesMapResources) {
        this.categoriesMapResources = categoriesMapResources;
        customFormOptions = new ArrayList<CustomFormsOption>();
        customFormOptions = ObdeTraManager.sharedManager().getUser().getAppSettings().optionsForTransactionDescription();

    }

    /**
     * Drives one export: it prepares the output file and fonts, draws the first page's chart and
     * title, renders all rows, flushes the last page, and then reads the file back. Any exception
     * in this flow is logged and turns into a null return.
     */
    @Override
    public byte[] exportCustomReport(CustomReport report, Object data, List<Object> objects, Map<String, Integer> exportSettings) {

        // Both settings keys must be present. A missing one unboxes null and throws before the try
        // block, so the caller sees the exception instead of a null result.
        generateWithImages = exportSettings.get("reportExporterPDFExportImagesKey") == 1;
        quality = exportSettings.get("reportExporterPDFQualityKey");

        // Only the 260 height matters below. It makes the row renderers skip 7 slots on the first
        // page, and it is the height the chart image is scaled to.
        chartSize = new Point(CELL_WIDTH, 260);

        try
        {
            // The old temporary file is deleted first so the new stream starts from an empty file.
            String documentPath = FSHelper.applicationDataDirectory() + '/' + REPORT_TEMP_PDF_NAME;


            (new File(documentPath)).delete();

            BufferedOutputStream stream = new BufferedOutputStream(
                    new FileOutputStream(documentPath));

            currentPDFDocument = new PDF(stream);

            currentPDFDocument.setTitle("Report");
            currentPDFDocument.setSubject("Report");
            currentPDFDocument.setAuthor("ObdeTra");

             final AssetManager assMgr = AppDelegate.getContext().getAssets();

             // Embeds both TrueType fonts from the app assets. If either one fails, both fields
             // fall back to Helvetica, so text drawing still has two usable fonts.
             try
             {
                 InputStream ins = new BufferedInputStream(assMgr.open("DroidSans.ttf"));
                 Font fntF = new Font(currentPDFDocument, ins, -1, true);
                 normalFont = fntF;

                 ins.close();

                 ins = new BufferedInputStream(assMgr.open("DroidSansFallback.ttf"));
                 fntF = new Font(currentPDFDocument, ins, -1, true);
                 specialFont = fntF;

                 ins.close();
             } catch (Exception ex)
             {
                 ex.printStackTrace();
                 Log.e("PDFExporter", "Error loading DroidSansFallback", ex);

                 normalFont = new Font(currentPDFDocument, CoreFont.HELVETICA);
                 specialFont = new Font(currentPDFDocument, CoreFont.HELVETICA);
             }

            // Creates the first page. No page is added to the document yet, because currentPage
            // was empty until now.
            UIGraphicsBeginPDFPage();

            // Type 9 is the statistics report, which draws its own layout. Neither type 9 nor type
            // 13 draws a chart image here.
            if (report.getPredefinedReportType() == 9 || report.getPredefinedReportType() == 13) //no chart image for these report types
            {
                //draw nothing
            }
            else
            {
                File tempPng = new File(FSHelper.applicationDataDirectory() + "/" + REPORT_TEMP_IMAGE_NAME);

                if (tempPng.exists())
                {
                    try
                    {
                        // Decodes only the header, to get the pixel width and height of the chart
                        // without loading the bitmap.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(FSHelper.applicationDataDirectory() + "/" + REPORT_TEMP_IMAGE_NAME, options);

                        FileInputStream pngStream = new FileInputStream(FSHelper.applicationDataDirectory() + "/" + REPORT_TEMP_IMAGE_NAME);

                        Image org_pngImage = new Image(currentPDFDocument, pngStream, 1);


                        org_pngImage.setLocation(PDF_LEFT_PADDING, 60);



                        // Scales the chart so that its height becomes 260. For example, a 1000 x
                        // 500 image gets a factor of 0.52 and is drawn 520 x 260.
                        float aspect_ratio = 1 * chartSize.getY() / (options.outHeight*1.0f);


                        // Centers the scaled width on the page: with the 520-wide example, x =
                        // (736 - 520) / 2 = 108. The top stays at y = 60, so the chart ends at y =
                        // 320, just above the first row slot at y = 336.
                        org_pngImage.setLocation((PDF_PAGE_WIDTH - options.outWidth * aspect_ratio) / 2, 60); //center image horizontally...
                        org_pngImage.scaleBy(aspect_ratio);

                        org_pngImage.drawOn(currentPage);

                        pngStream.close();

                    } catch (Exception oex)
                    {
                        Log.e("PDFExporter", "draw chart image", oex);
                    }
                }


            }

            // Title box at x 40, y 40, 656 wide and 40 high, centered, at size 26.
            drawInRectText(report.getTitleName(), 26, new RectF(PDF_LEFT_PADDING, PDF_TOP_PADDING, CELL_WIDTH, CHART_TITLE_HEIGHT), com.pdfjet.Align.CENTER, PDF_MAIN_TEXT_COLOR);
            renderTableViewWithDataFromCustomReport(report, objects);

            // Flushes the last page drawn into the document. The new blank page this call creates
            // is never added.
            UIGraphicsBeginPDFPage();

            // Closing the PDF finishes writing to the output stream. This must happen before the
            // file is read back.
            currentPDFDocument.close();

            File pdfFile = new File(documentPath);

            return FileUtils.readFileToByteArray(pdfFile);

        } catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e("PDFExporter", "exportCustomReport", ex);
            // Every failure in the export path ends here and gives null instead of bytes.
            return null;
        }
    }


    /**
     * Draws one line of text in a box. The RectF is read as x, y, width and height, and the text
     * is cut with "..." so it fits the width.
     */
    private void
    drawInRectText(String str, float textSize, RectF rect, int align, int color)
    {
        try
        {
            // The size must be set before truncateString runs, because string widths are measured
            // at the font's current size.
            normalFont.setSize(textSize);
            specialFont.setSize(textSize);



            // The width limit is rect.right, the box width, cast to int.
            TextLine t = new TextLine(normalFont, truncateString(normalFont, specialFont, str, (int)(rect.right)));

            // Characters that normalFont lacks are rendered with specialFont.
            t.setFallbackFont(specialFont);
            t.setColor(color);

            com.pdfjet.Paragraph paragraph = new com.pdfjet.Paragraph();


            paragraph.add(t);
            paragraph.setAlignment(align);

            TextColumn column = new TextColumn();
            column.addParagraph(paragraph);

            // Gives the column the box's width and height, and places it at the box's top-left
            // corner.
            column.setSize(rect.right, rect.bottom);
            column.setLocation(rect.left, rect.top);
            column.drawOn(currentPage);
        } catch(Exception ex)
        {
            ex.printStackTrace();
            Log.e("PDFExporter", "drawInRectText", ex);
        }
    }

    @Override
    public String exportMimeType() {
        return "application/pdf";
    }

    @Override
    public String exportFileExt() {
        return "pdf";
    }

    //Statistics report rendering
    private void renderTableViewFromStatisticsReportDTO(StatisticsReportDTO reportDTO)
    {
        // Lays out the statistics report on one page at fixed y positions. Each block is a titled
        // list drawn by the type-3 renderer or a single value with a date drawn by the type-4
        // renderer. The y step after each block matches that block's height.
        String maintitle;
        String title;
        List<String> labelsArray;
        List<String> valuesArray;

        // The first block starts at y = 65, below the report title drawn at y 40.
        float currentDrawPoint = 25f + 40f;

        //expenses header
        labelsArray = new ArrayList<>();
        valuesArray = new ArrayList<>();

        maintitle = AppDelegate.getContext().getResources().getString(R.string.BTN_EXPENSES);

        //daily
        title = AppDelegate.getContext().getResources().getString(R.string.LBL_DAILY_AVG);
        labelsArray.add(title);

        // Formats the absolute value for the currency, then lets formatAmountWithCurrency place it
        // with the currency name.
        title = NumberFormatHelper.stringFromCurrencyNumberAbs(reportDTO.getExpensesDailyAvarage(), reportDTO.getExpensesCurrencyName());
        title = NumberFormatHelper.formatAmountWithCurrency(title, reportDTO.getExpensesCurrencyName());
        valuesArray.add(title);

        //monthly
        title = AppDelegate.getContext().getResources().getString(R.string.LBL_MONTHLY_AVG);
        labelsArray.add(title);

        title = NumberFormatHelper.stringFromCurrencyNumberAbs(reportDTO.getExpensesMonthlyAvarage(), reportDTO.getExpensesCurrencyName());
        title = NumberFormatHelper.formatAmountWithCurrency(title, reportDTO.getExpensesCurrencyName());
        valuesArray.add(title);

        //yearly
        title = AppDelegate.getContext().getResources().getString(R.string.LBL_YEARLY_AVG);
        labelsArray.add(title);

        title = NumberFormatHelper.stringFromCurrencyNumberAbs(reportDTO.getExpensesYearlyAvarage(), reportDTO.getExpensesCurrencyName());
        title = NumberFormatHelper.formatAmountWithCurrency(title, reportDTO.getExpensesCurrencyName());
        valuesArray.add(title);

        //all time
        title = AppDelegate.getContext().getResources().getString(reportDTO.getPeriod() == 7 ? R.string.LBL_ALL_TIMES : R.string.LBL_TOTAL_FOR_PERIOD);
        labelsArray.add(title);
        title = NumberFormatHelper.stringFromCurrencyNumberAbs(reportDTO.getExpensesAllTimeTotal(), reportDTO.getExpensesCurrencyName());
        title = NumberFormatHelper.formatAmountWithCurrency(title, reportDTO.getExpensesCurrencyName());
        valuesArray.add(title);

        renderTableViewRowType3RowTitle(maintitle, labelsArray, valuesArray, currentDrawPoint);
        // A four-row block ends with its separator at 30 + 4 * 20 + 16 = 126 points below its
        // start. Stepping 122 lets the next title fall just under it.
        currentDrawPoint += 122;

        //INCOMES
        labelsArray = new ArrayList<>();
        valuesArray = new ArrayList<>();

        maintitle = AppDelegate.getContext().getResources().getString(R.string.BTN_INCOMES);

        //daily
        title = AppDelegate.getContext().getResources().getString(R.string.LBL_DAILY_AVG);
        labelsArray.add(title);

        title = NumberFormatHelper.stringFromCurrencyNumberAbs(reportDTO.getIncomesDailyAvarage(), reportDTO.getExpensesCurrencyName());
        title = NumberFormatHelper.formatAmountWithCurrency(title, reportDTO.getExpensesCurrencyName());
        valuesArray.add(title);

        //monthly
        title = AppDelegate.getContext().getResources().getString(R.string.LBL_MONTHLY_AVG);
        labelsArray.add(title);

        title = NumberFormatHelper.stringFromCurrencyNumberAbs(reportDTO.getIncomesMonthlyAvarage(), reportDTO.getExpensesCurrencyName());
        title = NumberFormatHelper.formatAmountWithCurrency(title, reportDTO.getExpensesCurrencyName());
        valuesArray.add(title);

        //yearly
        title = AppDelegate.getContext().getResources().getString(R.string.LBL_YEARLY_AVG);
        labelsArray.add(title);

        title = NumberFormatHelper.stringFromCurrencyNumberAbs(reportDTO.getIncomesYearlyAvarage(), reportDTO.getExpensesCurrencyName());
        title = NumberFormatHelper.formatAmountWithCurrency(title, reportDTO.getExpensesCurrencyName());
        valuesArray.add(title);

        //all time
        title = AppDelegate.getContext().getResources().getString(reportDTO.getPeriod() == 7 ? R.string.LBL_ALL_TIMES : R.string.LBL_TOTAL_FOR_PERIOD);
        labelsArray.add(title);
        title = NumberFormatHelper.stringFromCurrencyNumberAbs(reportDTO.getIncomesAllTimeTotal(), reportDTO.getExpensesCurrencyName());
        title = NumberFormatHelper.formatAmountWithCurrency(title, reportDTO.getExpensesCurrencyName());
        valuesArray.add(title);

        renderTableViewRowType3RowTitle(maintitle, labelsArray, valuesArray, currentDrawPoint);
        currentDrawPoint += 122;


        //TOP 5 EXPENSES
        labelsArray = new ArrayList<>();
        valuesArray = new ArrayList<>();

        maintitle = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_TOP_5_EXPENSE_CATEGORIES);

        // Always produces five lines. Missing ranks show the not-available label, so the block
        // height stays the same.
        for (int i = 0; i < 5; i++)
        {
            if (i < reportDTO.getTopExpenseCategoriesNamesArray().size())
            {
                title = reportDTO.getTopExpenseCategoriesNamesArray().get(i);
                labelsArray.add(title);

                Double amount = reportDTO.getTopExpenseCategoriesAmountsArray().get(i);
                Double percent = reportDTO.getTopExpenseCategoriesPercentsArray().get(i);

                title = NumberFormatHelper.stringFromCurrencyNumberAbs(amount, reportDTO.getTopExpenseCategoriesCurrencyName());
                title = NumberFormatHelper.formatAmountWithCurrency(title, reportDTO.getTopExpenseCategoriesCurrencyName());

                // Joins amount and percent with a slash and appends a literal percent sign. For
                // example, "$120.00" and "35" become "$120.00/35%".
                valuesArray.add(String.format(Locale.getDefault(), "%s/%s%%", title, NumberFormatHelper.stringFromCurrencyNumberAbs(percent, reportDTO.getTopExpenseCategoriesCurrencyName())));
            }
            else
            {
                labelsArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
                valuesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
            }
        }

        renderTableViewRowType3RowTitle(maintitle, labelsArray, valuesArray, currentDrawPoint);
        // A five-row block's separator sits 146 below its start, so these blocks step by 142 and
        // then 152.
        currentDrawPoint += 142;

        //TOP 5 EXPENSES - payees
        labelsArray = new ArrayList<>();
        valuesArray = new ArrayList<>();

        maintitle = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_TOP_5_EXPENSE_PAYEES);

        for (int i = 0; i < 5; i++)
        {
            if (i < reportDTO.getTopExpensePayeesNamesArray().size())
            {
                title = reportDTO.getTopExpensePayeesNamesArray().get(i);
                labelsArray.add(title);

                Double amount = reportDTO.getTopExpensePayeesAmountsArray().get(i);
                Double percent = reportDTO.getTopExpensePayeesPercentsArray().get(i);

                title = NumberFormatHelper.stringFromCurrencyNumberAbs(amount, reportDTO.getTopExpensePayeesCurrencyName());
                title = NumberFormatHelper.formatAmountWithCurrency(title, reportDTO.getTopExpensePayeesCurrencyName());

                valuesArray.add(String.format(Locale.getDefault(), "%s/%s%%", title, NumberFormatHelper.stringFromCurrencyNumberAbs(percent, reportDTO.getTopExpensePayeesCurrencyName())));
            }
            else
            {
                labelsArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
                valuesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
            }
        }

        renderTableViewRowType3RowTitle(maintitle, labelsArray, valuesArray, currentDrawPoint);
        currentDrawPoint += 152;


        //TOP  INCOMES
        labelsArray = new ArrayList<>();
        valuesArray = new ArrayList<>();

        maintitle = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_TOP_INCOME_CATEGORIES);

        // Only the top entry is shown. A null or empty list gives one not-available line.
        if (reportDTO.getTopIncomeCategoriesNamesArray() != null && reportDTO.getTopIncomeCategoriesNamesArray().size() > 0)
        {
            title = reportDTO.getTopIncomeCategoriesNamesArray().get(0);
            labelsArray.add(title);

            Double amount = reportDTO.getTopIncomeCategoriesAmountsArray().get(0);
            Double percent = reportDTO.getTopIncomeCategoriesPercentsArray().get(0);

            title = NumberFormatHelper.stringFromCurrencyNumberAbs(amount, reportDTO.getTopIncomeCategoriesCurrencyName());
            title = NumberFormatHelper.formatAmountWithCurrency(title, reportDTO.getTopIncomeCategoriesCurrencyName());

            valuesArray.add(String.format(Locale.getDefault(), "%s/%s%%", title, NumberFormatHelper.stringFromCurrencyNumberAbs(percent, reportDTO.getTopIncomeCategoriesCurrencyName())));


        }
        else
        {
            labelsArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
            valuesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
        }


        renderTableViewRowType3RowTitle(maintitle, labelsArray, valuesArray, currentDrawPoint);
        // One-row block: separator at 30 + 20 + 16 = 66 below the start, so the step is 67.
        currentDrawPoint += 67;

        //TOP  INCOMES - payees
        labelsArray = new ArrayList<>();
        valuesArray = new ArrayList<>();

        maintitle = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_TOP_INCOME_PAYEE);

        if (reportDTO.getTopIncomePayeeNamesArray() != null && reportDTO.getTopIncomePayeeNamesArray().size() > 0)
        {
            title = reportDTO.getTopIncomePayeeNamesArray().get(0);
            labelsArray.add(title);

            Double amount = reportDTO.getTopIncomePayeeAmountsArray().get(0);
            Double percent = reportDTO.getTopIncomePayeePercentsArray().get(0);

            title = NumberFormatHelper.stringFromCurrencyNumberAbs(amount, reportDTO.getTopIncomePayeeCurrencyName());
            title = NumberFormatHelper.formatAmountWithCurrency(title, reportDTO.getTopIncomePayeeCurrencyName());

            valuesArray.add(String.format(Locale.getDefault(), "%s/%s%%", title, NumberFormatHelper.stringFromCurrencyNumberAbs(percent, reportDTO.getTopIncomePayeeCurrencyName())));


        }
        else
        {
            labelsArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
            valuesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
        }


        renderTableViewRowType3RowTitle(maintitle, labelsArray, valuesArray, currentDrawPoint);
        currentDrawPoint += 67;

        maintitle = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_NETWORTH_CURRENT);
        // Net worth uses the signed formatter, not the Abs one, so a negative net worth keeps its
        // sign.
        title = NumberFormatHelper.stringFromCurrencyNumber(reportDTO.getCurrentNetWorthAmount(), reportDTO.getNetWorthCurrencyName());

        title = NumberFormatHelper.formatAmountWithCurrency(title, reportDTO.getNetWorthCurrencyName());

        // The date of the value is shown in small type under the amount.
        String maintitle2 = DateHelper.stringDateValue(reportDTO.getCurrentNetWorthDate());


        renderTableViewRowType4RowTitle(maintitle, title, maintitle2, currentDrawPoint);
        currentDrawPoint += 52;

        //LBL_REPORT_STAT_NETWORTH_HIGHEST
        maintitle = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_NETWORTH_HIGHEST);
        title = NumberFormatHelper.stringFromCurrencyNumber(reportDTO.getHigestNetWorthAmount(), reportDTO.getNetWorthCurrencyName());
        title = NumberFormatHelper.formatAmountWithCurrency(title, reportDTO.getNetWorthCurrencyName());

        maintitle2 = DateHelper.stringDateValue(reportDTO.getHigestNetWorthDate());
        renderTableViewRowType4RowTitle(maintitle, title, maintitle2, currentDrawPoint);
        currentDrawPoint += 52;

        //LBL_REPORT_STAT_NETWORTH_LOWEST
        maintitle = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_NETWORTH_LOWEST);
        title = NumberFormatHelper.stringFromCurrencyNumber(reportDTO.getLowestNetWorthAmount(), reportDTO.getNetWorthCurrencyName());
        title = NumberFormatHelper.formatAmountWithCurrency(title, reportDTO.getNetWorthCurrencyName());

        maintitle2 = DateHelper.stringDateValue(reportDTO.getLowestNetWorthDate());
        renderTableViewRowType4RowTitle(maintitle, title, maintitle2, currentDrawPoint);
        // After this step the last five-row block starts at y = 894. Its separator lands at 894 +
        // 146 = 1040, the page height, so the whole layout fits on one page without a page break.
        currentDrawPoint += 53;



        labelsArray = new ArrayList<>();
        valuesArray = new ArrayList<>();

        maintitle = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_TRANSACTIONS_COUNT);

        labelsArray.add(AppDelegate.getContext().getResources().getString(R.string.BTN_EXPENSES));
        // Transaction counts are shown as plain integers with no number formatting.
        valuesArray.add("" + reportDTO.getTotalExpenseTransactionsCount());

        labelsArray.add(AppDelegate.getContext().getResources().getString(R.string.BTN_INCOMES));
        valuesArray.add("" + reportDTO.getTotalIncomeTransactionsCount());

        labelsArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_ACTIONSHEET_TRANS4));
        valuesArray.add("" + reportDTO.getTotalReconcileTransactionsCount());

        labelsArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_FILTER_TYPE3));
        valuesArray.add("" + reportDTO.getTotalTransferTransactionsCount());

        labelsArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_REFUND));
        valuesArray.add("" + reportDTO.getTotalRefundTransactionsCount());

        renderTableViewRowType3RowTitle(maintitle, labelsArray, valuesArray, currentDrawPoint);
    }

    //DrawRows
    private void
    renderTableViewRowType1RowNum(int row, String iconSource, String title, String title2, Double amount, String currencyName)
    {
        // Draws one transaction row: category icon, description, date and an amount colored by
        // sign. The row index decides both the page and the vertical slot.
        float currentDrawPoint = 0;
        // With chartSize height 260: 260 / 42 = 6.19, 22 - 6.19 = 15.81, truncated to 15, so
        // rowOffset = 22 - 15 = 7. Row 0 thus goes in slot 7, below the chart on the first page.
        int rowOffset = (CELLS_PER_PAGE - (int)(CELLS_PER_PAGE - chartSize.getY()/CELL_HEIGHT));
        int rowFixed = (row + rowOffset) % CELLS_PER_PAGE;

        // The slot wraps to 0 for row 15, row 37 and so on. Each wrap flushes the page and starts
        // a new one, and the row is drawn at the top of it.
        if (rowFixed == 0)
            UIGraphicsBeginPDFPage();

        // Slot 7 gives y = 7 * 42 + 42 = 336, and slot 0 on a new page gives y = 42.
        currentDrawPoint += rowFixed * CELL_HEIGHT + CELL_HEIGHT;

        // A missing icon name falls back to a default category icon.
        if (iconSource == null || iconSource.isEmpty())
            iconSource = "category_icon_077.png";

        // Map keys carry no ".png" suffix.
        iconSource = iconSource.replace(".png", "");

        try
        {

            // Unboxing throws when the name is not in the map. The catch below then logs it and
            // the row continues without an icon.
            int id = categoriesMapResources.get(iconSource);

            InputStream svgStream = AppDelegate.getContext().getResources().openRawResource(id);


            Image svgImage = new Image(currentPDFDocument, svgStream, 1);



            svgImage.setLocation(50 , currentDrawPoint + ICON_PADDING);
            // Scales the icon so its width becomes 22 points, using the width stored under
            // "image_width".
            svgImage.scaleBy(22.0 / categoriesMapResources.get("image_width"));
            svgImage.drawOn(currentPage);

            svgStream.close();

        } catch (Exception e)
        {
            e.printStackTrace();
            Log.e("PDFExporter", "renderTableViewRowType1RowNum", e);
        }


        // Description at size 18 and the date below it at size 13, both starting at x 82, to the
        // right of the icon.
        drawInRectText(title, 18, new RectF(82, currentDrawPoint + 1, 456, 22), com.pdfjet.Align.LEFT, PDF_MAIN_TEXT_COLOR);
        drawInRectText(title2, 13, new RectF(82, currentDrawPoint + 22, 456, 28), com.pdfjet.Align.LEFT, PDF_SUB_TEXT_COLOR);



        // Only a negative amount is red; zero and positive amounts are green.
        int color = (amount.doubleValue() < 0.0f) ? PDF_RED_COLOR : PDF_GREEN_COLOR;
        // Right-aligned in a box from x 240 that is 451 wide, so the amount ends at x 691.
        drawInRectText(NumberFormatHelper.formatAmountWithCurrency(NumberFormatHelper.formatTransactionCellAmount(amount, currencyName), currencyName), 20, new RectF(240, 10 + currentDrawPoint, 451, 22), com.pdfjet.Align.RIGHT, color);

        // One-point separator on the row's last line, y + 41.
        CGContextFillRect(currentPage, new RectF(40, currentDrawPoint + CELL_HEIGHT - 1, CELL_WIDTH, 1), PDF_SEPARATOR_COLOR);

    }


    /**
     * Variant of the transaction row that shows the amount and the account balance after the
     * transaction, side by side.
     */
    private void
    renderTableViewRowType1RowNumWithRunningBallance(int row, String iconSource, String title, String title2, Double amount, String currencyName, Double accountBallanceAfter)
    {
        // The app setting is checked again here. When running balance is off, the plain row is
        // drawn instead and nothing else happens in this method.
        if ( !(ObdeTraManager.sharedManager().getUser().getAppSettings().getShowRunningBalance() == true))
        {
            //use original table view
            renderTableViewRowType1RowNum(row, iconSource, title, title2, amount, currencyName);
            return;
        }

        float currentDrawPoint = 0;

        int rowOffset = (CELLS_PER_PAGE - (int)(CELLS_PER_PAGE - chartSize.getY()/CELL_HEIGHT));
        int rowFixed = (row + rowOffset) % CELLS_PER_PAGE;

        if (rowFixed == 0)
            UIGraphicsBeginPDFPage();

        currentDrawPoint += rowFixed * CELL_HEIGHT + CELL_HEIGHT;

        if (iconSource == null || iconSource.isEmpty())
            iconSource = "category_icon_077.png";

        iconSource = iconSource.replace(".png", "");

        try
        {
            int id = categoriesMapResources.get(iconSource);

            InputStream svgStream = AppDelegate.getContext().getResources().openRawResource(id);


            Image svgImage = new Image(currentPDFDocument, svgStream, 1);

            svgImage.setLocation(50 , currentDrawPoint + ICON_PADDING);
            svgImage.scaleBy(22.0 / categoriesMapResources.get("image_width"));
            svgImage.drawOn(currentPage);

            svgStream.close();

        } catch (Exception e)
        {
            e.printStackTrace();
            Log.e("PDFExporter", "renderTableViewRowType1RowNum", e);
        }


        drawInRectText(title, 18, new RectF(82, currentDrawPoint + 1, 456, 22), com.pdfjet.Align.LEFT, PDF_MAIN_TEXT_COLOR);
        drawInRectText(title2, 13, new RectF(82, currentDrawPoint + 22, 456, 28), com.pdfjet.Align.LEFT, PDF_SUB_TEXT_COLOR);



        // Both the amount and the balance use the amount's sign color, not the balance's.
        int amountColor = (amount.doubleValue() < 0.0f) ? PDF_RED_COLOR : PDF_GREEN_COLOR;

        String amountCellString = NumberFormatHelper.formatAmountWithCurrency(NumberFormatHelper.formatTransactionCellAmount(amount, currencyName), currencyName);
        String balanceAfterCellString = NumberFormatHelper.formatTransactionCellAmount(accountBallanceAfter, currencyName);

        // When the minus-sign setting is off, a leading "-" is added here to a negative balance;
        // the amount column gets no such prefix.
        if (ObdeTraManager.sharedManager().getUser().getAppSettings().getShowMinusSignForNegative() == false)
            balanceAfterCellString = (accountBallanceAfter < 0 ? ("-" + balanceAfterCellString) : balanceAfterCellString);


        // The amount box is 301 wide, so it ends at x 541. The balance box below is 451 wide and
        // ends at x 691, giving two right-aligned columns.
        drawInRectText(amountCellString, 20, new RectF(240, 10 + currentDrawPoint, 301, 22), com.pdfjet.Align.RIGHT, amountColor);
        drawInRectText(balanceAfterCellString, 20, new RectF(240, 10 + currentDrawPoint, 451, 22), com.pdfjet.Align.RIGHT, amountColor);


        CGContextFillRect(currentPage, new RectF(40, currentDrawPoint + CELL_HEIGHT - 1, CELL_WIDTH, 1), PDF_SEPARATOR_COLOR);

    }


    /**
     * Group or total row marked by a color square instead of an icon. A null color draws no
     * square.
     */
    private void
    renderTableViewRowType2RowNum(int row, Integer groupColor, String title, String title2)
    {
        float currentDrawPoint = 0;
        int rowOffset = (CELLS_PER_PAGE - (int)(CELLS_PER_PAGE - chartSize.getY()/CELL_HEIGHT));
        int rowFixed = (row + rowOffset) % CELLS_PER_PAGE;

        if (rowFixed == 0)
            UIGraphicsBeginPDFPage();

        currentDrawPoint += rowFixed * CELL_HEIGHT + CELL_HEIGHT;

        // A 22 x 22 square at the same place an icon would go, filled with the group color.
        if (groupColor != null)
            CGContextFillRect(currentPage, new RectF(50, 10 + currentDrawPoint, 22, 22), groupColor);

        drawInRectText(title, 18, new RectF(82, currentDrawPoint + 9, 456, 30), com.pdfjet.Align.LEFT, PDF_MAIN_TEXT_COLOR);
        // The value is right-aligned to end at x 691, like the amount column of transaction rows.
        drawInRectText(title2, 20.f, new RectF(240, currentDrawPoint + 9, 451, 22), com.pdfjet.Align.RIGHT, PDF_MAIN_TEXT_COLOR);



        CGContextFillRect(currentPage, new RectF(40, currentDrawPoint + CELL_HEIGHT - 1, CELL_WIDTH, 1), PDF_SEPARATOR_COLOR);

    }

    /**
     * Group row with a category icon; it uses the same slot and page logic as the transaction
     * rows.
     */
    private void
    renderTableViewRowType2RowNum(int row, String icon, String title, String title2)
    {
        float currentDrawPoint = 0;
        int rowOffset = (CELLS_PER_PAGE - (int)(CELLS_PER_PAGE - chartSize.getY()/CELL_HEIGHT));
        int rowFixed = (row + rowOffset) % CELLS_PER_PAGE;

        if (rowFixed == 0)
            UIGraphicsBeginPDFPage();

        currentDrawPoint += rowFixed * CELL_HEIGHT + CELL_HEIGHT;

        if (icon == null || icon.isEmpty())
            icon = "category_icon_077.png";

        icon = icon.replace(".png", "");

        try
        {

            int id = categoriesMapResources.get(icon);

            InputStream svgStream = AppDelegate.getContext().getResources().openRawResource(id);

            Image svgImage = new Image(currentPDFDocument, svgStream, 1);

            svgImage.setLocation(50 , currentDrawPoint + 10);

            svgImage.scaleBy(22.0 / categoriesMapResources.get("image_width"));
            svgImage.drawOn(currentPage);

            svgStream.close();

        } catch (Exception e)
        {
            e.printStackTrace();
            Log.e("PDFExporter", "renderTableViewRowType1RowNum", e);
        }

        // This title box is the full 656 width from x 82, wider than in the other row types.
        drawInRectText(title, 18, new RectF(82, currentDrawPoint + 9, 656, 36), com.pdfjet.Align.LEFT, PDF_MAIN_TEXT_COLOR);
        drawInRectText(title2, 20.f, new RectF(240, currentDrawPoint + 9, 451, 22), com.pdfjet.Align.RIGHT, PDF_MAIN_TEXT_COLOR);


        CGContextFillRect(currentPage, new RectF(40, currentDrawPoint + CELL_HEIGHT - 1, CELL_WIDTH, 1), PDF_SEPARATOR_COLOR);
    }

    /**
     * Draws a titled block of label and value pairs starting at drawStartY, with no page handling.
     * Labels are left-aligned and values right-aligned in the same 636-wide box.
     */
    private void
    renderTableViewRowType3RowTitle(String title, List<String> rowTitles, List<String> rowValues, float drawStartY)
    {
        drawInRectText(title, 21, new RectF(50, drawStartY + 9, 656, 36), com.pdfjet.Align.LEFT, PDF_MAIN_TEXT_COLOR);

        // The pairs start 30 below the block title and are 20 apart; the two lists are read by the
        // same index.
        float currentDrawY = drawStartY + 30;

        for (int i = 0; i < rowTitles.size(); i++)
        {
            String subTitle1 = rowTitles.get(i);
            String subTitle2 = rowValues.get(i);

            drawInRectText(subTitle1, 16, new RectF(50, currentDrawY + 9, 636, 26), com.pdfjet.Align.LEFT, PDF_MAIN_TEXT_COLOR);
            drawInRectText(subTitle2, 16, new RectF(50, currentDrawY + 9, 636, 26), com.pdfjet.Align.RIGHT, PDF_MAIN_TEXT_COLOR);

            currentDrawY += 20;
        }

        // Separator 16 below where the next pair would start. With four pairs that is drawStartY +
        // 126.
        CGContextFillRect(currentPage, new RectF(40, currentDrawY + 16, CELL_WIDTH, 1), PDF_SEPARATOR_COLOR);
    }


    /**
     * Draws a single statistic: title on the left, value on the right, and a smaller third line
     * under the value. The separator sits at drawStartY + 52.
     */
    private void
    renderTableViewRowType4RowTitle(String title, String title2, String title3, float drawStartY)
    {

        drawInRectText(title, 21, new RectF(50, drawStartY + 11, 636, 36), com.pdfjet.Align.LEFT, PDF_MAIN_TEXT_COLOR);
        drawInRectText(title2, 18, new RectF(50, drawStartY + 9, 636, 26), com.pdfjet.Align.RIGHT, PDF_MAIN_TEXT_COLOR);
        drawInRectText(title3, 14, new RectF(50, drawStartY + 29, 636, 24), com.pdfjet.Align.RIGHT, PDF_MAIN_TEXT_COLOR);



        //separator
        CGContextFillRect(currentPage, new RectF(40, drawStartY + 42 + 10, CELL_WIDTH, 1), PDF_SEPARATOR_COLOR);

    }

    /**
     * Row with a left title and two right-aligned values, ending at x 491 and x 691. A null color
     * falls back to the main text color.
     */
    private void
    renderTableViewRowType5RowNum(int row, String title, String title2, Integer color, String title3, Integer color2)
    {
        float currentDrawPoint = 0;
        int rowOffset = (CELLS_PER_PAGE - (int)(CELLS_PER_PAGE - chartSize.getY()/CELL_HEIGHT));
        int rowFixed = (row + rowOffset) % CELLS_PER_PAGE;

        if (rowFixed == 0)
            UIGraphicsBeginPDFPage();

        currentDrawPoint += rowFixed * CELL_HEIGHT + CELL_HEIGHT;

        //title left
        drawInRectText(title, 18, new RectF(40, currentDrawPoint + 9, 456, 30), com.pdfjet.Align.LEFT, PDF_MAIN_TEXT_COLOR);

        if (color == null)
            color = PDF_MAIN_TEXT_COLOR;

        if (color2 == null)
            color2 = PDF_MAIN_TEXT_COLOR;

        drawInRectText(title2, 20, new RectF(240, currentDrawPoint + 9, 251, 22), com.pdfjet.Align.RIGHT, color);
        drawInRectText(title3, 20, new RectF(240, currentDrawPoint + 9, 451, 22), com.pdfjet.Align.RIGHT, color2);


        CGContextFillRect(currentPage, new RectF(40, currentDrawPoint + CELL_HEIGHT - 1, CELL_WIDTH, 1), PDF_SEPARATOR_COLOR);

    }


    /**
     * Row with a title and three right-aligned value columns, each with its own color. It is used
     * for budget groups.
     */
    private void
    renderTableViewRowType6RowNum(int row, String title, String title2, Integer color1, String title3, Integer color2, String title4, Integer color3)
    {
        // Like the other row renderers, this one offsets rows below the chart and starts a new
        // page each time the slot wraps to 0.
        float currentDrawPoint = 0;
        int rowOffset = (CELLS_PER_PAGE - (int)(CELLS_PER_PAGE - chartSize.getY()/CELL_HEIGHT));
        int rowFixed = (row + rowOffset) % CELLS_PER_PAGE;

        if (rowFixed == 0)
            UIGraphicsBeginPDFPage();

        currentDrawPoint += rowFixed * CELL_HEIGHT + CELL_HEIGHT;

        drawInRectText(title, 18, new RectF(40, currentDrawPoint + 9, 456, 22), com.pdfjet.Align.LEFT, PDF_MAIN_TEXT_COLOR);

        if (color1 == null)
            color1 = PDF_MAIN_TEXT_COLOR;

        // 451/3 is integer division and gives 150. The three value columns therefore start at x =
        // 240, 390 and 540, each 150 wide, since drawInRectText reads right as the width.
        RectF rect1 =  new RectF(240, currentDrawPoint + 9, 451/3, 22);
        drawInRectText(title2, 20, rect1, com.pdfjet.Align.RIGHT, color1);

        if (color2 == null)
            color2 = PDF_MAIN_TEXT_COLOR;

        RectF rect2 =  new RectF(240 + rect1.right, currentDrawPoint + 9, 451/3, 22);
        drawInRectText(title3, 20, rect2, com.pdfjet.Align.RIGHT, color2);


        if (color3 == null)
            color3 = PDF_MAIN_TEXT_COLOR;

        RectF rect3 = new RectF(240 + rect1.right + rect2.right, currentDrawPoint + 9, 451/3, 22);
        drawInRectText(title4, 20, rect3, com.pdfjet.Align.RIGHT, color3);


        CGContextFillRect(currentPage, new RectF(40, currentDrawPoint + CELL_HEIGHT - 1, CELL_WIDTH, 1), PDF_SEPARATOR_COLOR);

    }

    /**
     * Turns the report objects into rows. typesCount is the running row index that decides page
     * breaks, and counter tracks the position in data so that only a final String becomes the
     * total row.
     */
    private void
    renderTableViewWithDataFromCustomReport(CustomReport report, List<Object> data)
    {

        String title;
        String amountString;

        // The statistics report reads its DTO from the root group and draws its own fixed layout
        // instead of rows.
        if (report.getPredefinedReportType() == 9) //statistics report
        {
            StatisticsReportDTO repDto = (StatisticsReportDTO) ((report).transactionsRootGroup).getGroupObject();

            renderTableViewFromStatisticsReportDTO(repDto);
            return;
        }

        // Whether negative values carry a minus sign; this decides how the group value strings are
        // built.
        boolean usePrefixForNegative = report.getUser().getAppSettings().getShowMinusSignForNegative();

        int counter = 0;
        int typesCount = 0;

        List<String> transactionsImages = new ArrayList<>();

        for (Object obj : data)
        {

            if ((obj instanceof TransactionsGroup))
            {

                TransactionsGroup group = (TransactionsGroup) obj;

                // Style 3 is the budget cell: incomes in faded green and expenses in faded red.
                if ((group.getGroupTableViewCellStyle() ) == 3) //budget style cell
                {
                    int red_color = PDF_RED_COLOR_FADE;
                    int green_color = PDF_GREEN_COLOR_FADE;

                    amountString = group.incomesStringFromGroupValuesArray(usePrefixForNegative);
                    title = group.expensesStringFromGroupValuesArray(usePrefixForNegative);

                    // A non-budget group outside report type 4 gets the two-value balance row.
                    // Budget groups and type 4 get the three-value row.
                    if (group.isBudgetGroup() == false && report.getPredefinedReportType() != 4 )
                    {
                        //balance group
                        renderTableViewRowType5RowNum(typesCount, group.getGroupName(), amountString, green_color, title, red_color);
                    } else
                    {
                        Double optimumAmount = 0d;

                        // The check guarantees at least three elements, since index 2 is read.
                        if (group.getGroupValuesArray() != null && group.getGroupValuesArray().size() >= 3 && (group.getGroupValuesArray().get(0) instanceof Double))
                        {
                            Double actualAmount = (Double)group.getGroupValuesArray().get(0);
                            // Remainder is the third value minus the first. For example, values
                            // [150.0, x, 400.0] give 400 - 150 = 250.
                            optimumAmount = (Double)group.getGroupValuesArray().get(2) - actualAmount;
                        }

                        // With fewer than three values, or a non-Double first value, the remainder
                        // stays 0.
                        String v1String = NumberFormatHelper.stringFromCurrencyNumber(optimumAmount, 2);

                        renderTableViewRowType6RowNum(typesCount, group.getGroupName(), amountString, green_color, title, red_color, v1String,  Color.BLACK);
                    }
                } else
                {
                    // A group with a non-empty icon name gets the icon row; otherwise it gets the
                    // color-square row.
                    if ((group.getGroupIconFilename() != null) && ( group.getGroupIconFilename().length() > 0))
                    {
                        renderTableViewRowType2RowNum(typesCount, group.getGroupIconFilename(), group.getGroupName(), group.stringFromGroupValuesArray(usePrefixForNegative));
                    } else
                    {
                        renderTableViewRowType2RowNum(typesCount, group.getGroupColor(), group.getGroupName(), group.stringFromGroupValuesArray(usePrefixForNegative));
                    }
                }

                typesCount++;

            }
            else if ((obj instanceof TransactionDTO))
            {

                TransactionDTO dto = (TransactionDTO) obj;

                // The running balance setting here is read from the report's user.
                if (report.getUser().getAppSettings().getShowRunningBalance() == true)
                {
                    renderTableViewRowType1RowNumWithRunningBallance(typesCount, dto.getMainCategoryImageFileName(), reportDTOTransactionDescString(dto), DateHelper.stringValue(dto.getDate()), dto.getAmount(), dto.getAccountCurrencyName(), dto.getAccountBalanceAfter());
                } else
                {

                    renderTableViewRowType1RowNum(typesCount, dto.getMainCategoryImageFileName(), reportDTOTransactionDescString(dto), DateHelper.stringValue(dto.getDate() ), dto.getAmount(), dto.getAccountCurrencyName());
                }


                // Image paths from every transaction are collected and drawn together after all
                // rows.
                if (dto.getImagesURLsArray().size() > 0)
                    transactionsImages.addAll(dto.getImagesURLsArray());

                typesCount++;

            }
            else if ((obj instanceof String))
            {
                title = (String)obj;

                // A String becomes the total row only when it is the last item in data. Strings
                // anywhere else are skipped and take no row.
                if (title != null && counter == (data.size() - 1))
                {
                    Double amount;

                    // Type 13 keeps the sign. Chart type 4 also keeps it, and for both the
                    // minus-sign setting then decides the prefix.
                    boolean usePrefix = (report.getPredefinedReportType() == 13);

                    amount = report.transactionsRootGroup.getGroupAmount();

                    // In all other cases the total is shown as an absolute value, so -250 appears
                    // as 250.
                    if (report.getChartType() != 4 && usePrefix != true )
                    {
                        //will always be positive
                        amount = NumberHelper.doubleNumber(Math.abs(amount));
                    } else
                    {
                        usePrefix = report.getUser().getAppSettings().getShowMinusSignForNegative();
                    }

                    title = NumberFormatHelper.stringFromCurrencyNumber(amount, report.currencyName, usePrefix, usePrefix);

                    amountString = NumberFormatHelper.formatAmountWithCurrency(title, report.currencyName);

                    // Casting null to Integer selects the color-square overload, and the null
                    // color means no square is drawn.
                    renderTableViewRowType2RowNum(typesCount, (Integer)null, AppDelegate.getContext().getResources().getString(R.string.LBL_TOTAL), amountString);

                    typesCount++;
                }
            }

            counter++;
        }

        // One blank slot is left between the rows and the images.
        if (generateWithImages  == true)
        {
            //add empty cell
            typesCount += 1;
            renderTransactionsImagesFromCustomReport(typesCount, transactionsImages);
        }
    }

    /**
     * Returns the text from the first option that yields something, in the order of
     * customFormOptions. With no match, it falls back to the standard cell description.
     */
    private String reportDTOTransactionDescString(TransactionDTO dto)
    {
        String result = null;
        for (CustomFormsOption option : customFormOptions) {
            result = stringForOption(option, dto);
            if (result != null)
                return result;
        }
        return Transaction.tableViewCellDescriptionString(dto);
    }

    /**
     * Returns the text for one description option, or null when that option has nothing to show
     * for this transaction.
     */
    private String stringForOption(CustomFormsOption customFormsOption, TransactionDTO dto)
    {
        String result = null;
        if (customFormsOption.getOptionName().equals("useDescriptionInForm") && dto.getDesc() != null && dto.getDesc().length() > 0)
            return Transaction.tableViewCellDescriptionString(dto);
        if (customFormsOption.getOptionName().equals("usePayeeInForm"))
        {
            result = Transaction.tableViewCellNotesString(dto);
            // Notes text that is empty or equals the localized "not entered" label does not count,
            // and the next option is tried.
            if (result != null && result.length() > 0 && !result.equals(ObdeTraManager.sharedManager().LSTR("LBL_NOTES_NOT_ENTERED")))
                return result;
        }
        if (customFormsOption.getOptionName().equals("useCategoryInForm") && !dto.getCategoriesArray().isEmpty())
            return StringsHelper.transactionCellCategoriesDTOString(dto.getCategoriesArray());
        if (customFormsOption.getOptionName().equals("useMemo") && dto.getNotes()!= null && dto.getNotes().length() > 0)
            return dto.getNotes();
        // A check number counts only when it is set, is not "-1", does not belong to a reconcile
        // transaction, and the account has its checkbook register enabled.
        if (customFormsOption.getOptionName().equals("useCheckNumber") && !dto.getType().equals("ReconcileTransaction"))
            if (dto.getCheckBookNumber() != null && !dto.getCheckBookNumber().equals("") && !dto.getCheckBookNumber().equals(("-1")))
            {
                    Account account = dto.getAccount();
                    if (account != null)
                    {
                        if (account.getEnableCheckbookRegister() == true)
                        {
                            return String.format("%s: %s", ObdeTraManager.sharedManager().LSTR("LBL_CHECKBOOK_NUMBER"), dto.getCheckBookNumber());
                        }
                    }
            }
        return null;
    }

    /**
     * Cuts text that is wider than maxWidth, measured with the font and its fallback at their
     * current size. Null becomes an empty string, and text that fits is returned unchanged.
     */
    private  String truncateString(Font font, Font specialFont, String str, int maxWidth)
    {
        if (str == null)
            return "";

        String result = str;
        StringBuffer sb = new StringBuffer();

            for(int index = 0; index < str.length(); ++index) {
                sb.append(str.substring(index, index+1));

                // The width is measured after each added character. The loop stops at the first
                // prefix that exceeds the limit.
                if (font.stringWidth(specialFont, sb.toString()) > maxWidth)
                {
                    // Drops the last three characters of that prefix and appends "...". For
                    // example, if the 20th character crosses the limit, the first 17 characters
                    // plus "..." are kept.
                    result =  sb.toString().substring(0, sb.toString().length() - 3) + "...";
                    break;
                }
            }

        return result;
    }

    /**
     * Draws the collected image files one after another at full cell width, starting a few slots
     * below the last row and moving to new pages as needed. counter is the row index after the
     * blank slot.
     */
    public void renderTransactionsImagesFromCustomReport(int counter, List<String> transactionImages) {
        int rowOffset = (CELLS_PER_PAGE - (int)(CELLS_PER_PAGE - chartSize.getY()/CELL_HEIGHT));

        // A fresh page starts when one of the two empty slots (counter - 1 and counter) or the slot
        // the images would use wraps to 0. The images themselves begin one slot lower, at counter + 1.
        if ((counter - 1 + (rowOffset)) % CELLS_PER_PAGE == 0 || (counter + (rowOffset)) % CELLS_PER_PAGE == 0 || (counter + 1 + (rowOffset)) % CELLS_PER_PAGE == 0)
            UIGraphicsBeginPDFPage();

        // For example, after ten rows counter is 11, so the slot is (11 + 1 + 7) % 22 = 19 and the
        // images start at y = 42 + 19 * 42 = 840.
        int rowFixed = (counter + 1 + (rowOffset)) % CELLS_PER_PAGE;
        float currentYpos = CELL_HEIGHT + rowFixed * CELL_HEIGHT;

        String filePath = null;

        for (int i = 0; i < transactionImages.size(); i++) {
            try {

                filePath = transactionImages.get(i);

                // Only the pixel size is decoded; it is used to work out the scale and the drawn
                // height.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath,options);

                FileInputStream svgStream = new FileInputStream(filePath);

                Image svgImage = new Image(currentPDFDocument, svgStream, 0);



                // Scales each image to the 656-point cell width. A 1312 x 984 image gets 0.5 and
                // is drawn 492 high.
                float aspect_ratio = CELL_WIDTH / (1 * options.outWidth);



                svgImage.scaleBy(aspect_ratio);

                float img_displacement = options.outHeight * aspect_ratio;

                // The image must end 90 above the page bottom (both paddings plus the 10 gap).
                // Otherwise a new page starts and the image goes at y 40. For example, 838 + 492 +
                // 90 > 1040 forces a new page.
                if (currentYpos + img_displacement + PDF_TOP_PADDING + PDF_BOTTOM_PADDING + 10 > PDF_PAGE_HEIGHT)
                {
                    UIGraphicsBeginPDFPage();
                    currentYpos = PDF_TOP_PADDING;
                    svgImage.setLocation(PDF_LEFT_PADDING, PDF_TOP_PADDING);
                }


                svgImage.setLocation(PDF_LEFT_PADDING, currentYpos);
                svgImage.drawOn(currentPage);

                // The next image starts 10 below this one.
                currentYpos += img_displacement + 10;
                svgStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("PDFExporter", "renderTableViewRowType1Images: " + filePath, e);
            }
        }
    }
}
