/*
 * Holds the period and export controls shared by report forms and keeps each chosen option both as
 * an int field and as the text of its button. Option values and their titles sit in parallel
 * arrays, so one array index picks the same option in both. titleForValue maps a value to its
 * title, and an action sheet's clicked index maps back to a value. Subclasses must assign the
 * button and view fields before the setters or onClick run, since the setters write straight to
 * them. isPerformingTask keeps at most one options sheet open at a time.
 */
package com.obdetra.androidphone.CreateEdit.Reports;

import android.view.View;
import android.widget.Button;

import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.CheckBoxButton;

/**
 * Base of the fixed report forms: a period button (with its "+" twin and those of the dates) and
 * the export options of the forms that export the report (format CSV = 1 or PDF = 0, CSV encoding,
 * separator and date format, PDF quality), with the values the report exporters read.
 */
public abstract class CreateReportBaseFragment extends CreateReportFragment
{
    protected Button periodButton;
    protected Button periodButtonWithPlusSign;
    protected Button fromDateButtonWithPlusSign;
    protected Button toDateButtonWithPlusSign;

    /**
     * 1 for CSV and 0 for PDF, as setExportType reads it.
     */
    protected int type;
    protected int encoding;
    protected int separator;
    protected int dateFormat;
    protected int quality;

    protected View btnCSV;
    protected View btnPDF;
    protected View csvOptionsView;
    protected View pdfOptionsView;
    protected Button btnCSVEncoding;
    protected Button btnCSVSeparator;
    protected Button btnCSVDateFormat;
    protected Button btnPDFQuality;
    protected CheckBoxButton chkExportImages;

    // Option values as ReportExporterCSV and ReportExporterPDF read them, with their titles.
    private static final int[] ENCODINGS = {1, 2, 3};
    private static final String[] ENCODING_TITLES = {"UTF-8", "UTF-16", "ASCII"};
    private static final int[] SEPARATORS = {1, 2, 3};
    private static final String[] SEPARATOR_TITLES = {",", ";", "|"};
    private static final int[] DATE_FORMATS = {0, 1, 2, 3, 4};
    private static final String[] DATE_FORMAT_TITLES = {"dd-MM-yyyy", "dd/MM/yyyy", "MM/dd/yyyy", "yyyy/MM/dd", "yyyy/dd/MM"};
    private static final int[] QUALITIES = {1, 2, 3};
    private static final String[] QUALITY_TITLES = {"Low", "Medium", "High"};

    private ActionSheetLikeViewButtons actionSheetEncoding;
    private ActionSheetLikeViewButtons actionSheetSeparator;
    private ActionSheetLikeViewButtons actionSheetDateFormat;
    private ActionSheetLikeViewButtons actionSheetQuality;

    @Override
    protected void setPeriod(int periodIn)
    {
        super.setPeriod(periodIn);

        if (periodButton != null)
        {
            // Builds the title from the period field, not from periodIn.
            periodButton.setText(buttonTitleForPeriod(period));
        }
    }

    protected void setExportType(int aType)
    {
        type = aType;
        // Any value other than 0 or 1 deselects both buttons and hides both option panels.
        btnCSV.setSelected(type == 1);
        btnPDF.setSelected(type == 0);
        csvOptionsView.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        pdfOptionsView.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
    }

    protected void setEncoding(int anEncoding)
    {
        encoding = anEncoding;
        btnCSVEncoding.setText(titleForValue(ENCODINGS, ENCODING_TITLES, encoding));
    }

    protected void setSeparator(int aSeparator)
    {
        separator = aSeparator;
        btnCSVSeparator.setText(titleForValue(SEPARATORS, SEPARATOR_TITLES, separator));
    }

    protected void setDateFormat(int aDateFormat)
    {
        dateFormat = aDateFormat;
        btnCSVDateFormat.setText(titleForValue(DATE_FORMATS, DATE_FORMAT_TITLES, dateFormat));
    }

    protected void setQuality(int aQuality)
    {
        quality = aQuality;
        btnPDFQuality.setText(titleForValue(QUALITIES, QUALITY_TITLES, quality));
    }

    /**
     * Linear search over the parallel arrays; a value that is not listed gives an empty title, for
     * example encoding 0 leaves the encoding button blank.
     */
    private static String titleForValue(int[] values, String[] titles, int value)
    {
        for (int index = 0; index < values.length; index++)
        {
            if (values[index] == value)
            {
                return titles[index];
            }
        }
        return "";
    }

    private ActionSheetLikeViewButtons showOptionsSheet(int[] values, String[] titles, int selectedValue, int titleId)
    {
        // While another sheet or task is running nothing opens and null is returned, and the
        // caller stores that null as the sheet for this option.
        if (isPerformingTask)
        {
            return null;
        }
        isPerformingTask = true;

        // Preselects the row of the current value, for example date format 3 selects row 3; an
        // unknown value leaves the first row selected.
        int sIndex = 0;
        for (int index = 0; index < values.length; index++)
        {
            if (values[index] == selectedValue)
            {
                sIndex = index;
            }
        }

        ActionSheetLikeViewButtons actionSheet = new ActionSheetLikeViewButtons(getContext());
        actionSheet.setButtonTitles(titles);
        actionSheet.setCancelButtonTitle(com.obdetra.libmoneywiz.R.string.BTN_CANCEL);
        actionSheet.setSelectedIndex(sIndex);
        actionSheet.setOnActionSheetListener(this);

        showActionSheet(actionSheet, titleId);
        return actionSheet;
    }

    @Override
    protected void showActionSheet(ActionSheetLikeViewButtons actionSheet, int titleId)
    {
        // Only the date-format sheet passes a title id and goes through the superclass; the other
        // sheets show in a plain dialog.
        if (titleId != 0)
        {
            super.showActionSheet(actionSheet, titleId);
            return;
        }
        dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                .setView(actionSheet)
                .show();
        // Dismissing the dialog, whether by a choice or by cancelling, clears the busy flag that
        // showOptionsSheet set.
        dialog.setOnDismissListener(dialogInterface -> isPerformingTask = false);
    }

    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSh, int index)
    {
        // The sheet is identified by the instance stored when it was opened, and the clicked index
        // reads the value from the array its titles came from; for example separator row 1 gives
        // value 2, shown as ";".
        if (actionSh != null && actionSh == actionSheetEncoding)
        {
            setEncoding(ENCODINGS[index]);
        }
        else if (actionSh != null && actionSh == actionSheetSeparator)
        {
            setSeparator(SEPARATORS[index]);
        }
        else if (actionSh != null && actionSh == actionSheetDateFormat)
        {
            setDateFormat(DATE_FORMATS[index]);
        }
        else if (actionSh != null && actionSh == actionSheetQuality)
        {
            setQuality(QUALITIES[index]);
        }
        // Always forwarded, whether or not the sheet was one of these four.
        super.onActionSheetClickedButtonAtIndex(actionSh, index);
    }

    @Override
    public void onClick(View v)
    {
        // The superclass handles the click first; the checks below then match it against this
        // class's fields.
        super.onClick(v);

        if (v == periodButton || v == periodButtonWithPlusSign)
        {
            tapPeriod(v);
        }
        else if (v == fromDateButtonWithPlusSign)
        {
            tapFromDate(v);
        }
        else if (v == toDateButtonWithPlusSign)
        {
            tapToDate(v);
        }
        else if (v == btnCSV)
        {
            setExportType(1);
        }
        else if (v == btnPDF)
        {
            setExportType(0);
        }
        else if (v == btnCSVEncoding)
        {
            // The returned sheet is kept so the click callback can tell which option it belongs
            // to.
            actionSheetEncoding = showOptionsSheet(ENCODINGS, ENCODING_TITLES, encoding, 0);
        }
        else if (v == btnCSVSeparator)
        {
            actionSheetSeparator = showOptionsSheet(SEPARATORS, SEPARATOR_TITLES, separator, 0);
        }
        else if (v == btnCSVDateFormat)
        {
            actionSheetDateFormat = showOptionsSheet(DATE_FORMATS, DATE_FORMAT_TITLES, dateFormat,
                    com.obdetra.libmoneywiz.R.string.LBL_SELECT_DATE_FORMAT);
        }
        else if (v == btnPDFQuality)
        {
            actionSheetQuality = showOptionsSheet(QUALITIES, QUALITY_TITLES, quality, 0);
        }
    }
}
