/*
 * Base fragment for report forms. It keeps a period code and a from/to date range in step with the
 * period sheet and the two date pickers. On done it asks the subclass for invalid views. If there
 * are none, it shows a blocking progress dialog and, 100 ms later, calls the subclass's
 * doneAfterDelay, which must pass its report to populateCreatedReport. ObdeTraManager then
 * calculates that report with this fragment as the state delegate. onReportStateChanged either
 * opens ReportViewFragment through AppDelegate or shows a missing-data alert, and in both cases
 * re-enables done.
 */
package com.obdetra.androidphone.CreateEdit.Reports;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.ContentArea.Reports.ReportViewFragment;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.CustomObjects.DateTimePickerCustom;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the report forms: keeps the period and the from/to dates, validates the visible options
 * on done, lets the subclass build the report in doneAfterDelay, then calculates the report and
 * opens it in the report screen.
 */
public abstract class CreateReportFragment extends MainScreenFragment implements View.OnClickListener,
        ActionSheetLikeViewButtons.OnActionSheetListener, DateTimePickerCustom.OnDateTimePickerListener,
        CustomReport.MWReportStateDelegate
{
    /**
     * Period code, matching the cases of buttonTitleForPeriod (0–12). Code 6 means the range is
     * whatever the date fields hold.
     */
    protected int period;
    /**
     * Set this and reportToDate through setReportFromDate and setReportToDate, so the date buttons
     * show the same value.
     */
    protected Date reportFromDate;
    protected Date reportToDate;

    protected TextView lblTitle;
    protected ImageButton btnDone;
    protected Button fromDateButton;
    protected Button toDateButton;
    protected ViewGroup periodSectionView;
    /**
     * Shown only while period is 6. When it is null, showCustomPeriodUI and hideCustomPeriodUI do
     * nothing.
     */
    protected View customPeriodFrameView;

    /**
     * Created in onViewCreated, so tapDone, populateCreatedReport and onReportStateChanged need
     * the view to exist first.
     */
    protected ProgressDialog activityIndicator;
    /**
     * Dialog that holds the action sheet now on screen; the sheet callbacks dismiss it.
     */
    protected android.app.AlertDialog dialog;
    protected ActionSheetLikeViewButtons actionSheetPeriod;

    /**
     * Last value given to populateCreatedReport; it is null when the subclass could not build a
     * report.
     */
    protected CustomReport report;
    /**
     * Set only when a calculation finishes in state 3, just before the report screen is pushed.
     */
    protected CustomReport reportToEdit;

    /**
     * Kept so onDateSelected can tell which picker answered. A new tap replaces the reference, so
     * the older picker's selection no longer matches.
     */
    private DateTimePickerCustom fromDatePicker;
    private DateTimePickerCustom toDatePicker;

    /**
     * Builds the report from the form and hands it to populateCreatedReport.
     */
    protected abstract void doneAfterDelay();

    /**
     * Views of the options that keep the report from being built; empty when the form is valid.
     */
    protected abstract List<View> invalidFieldArrayForVisibleOptions();

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        activityIndicator = new ProgressDialog(getContext());
        // Not cancelable, so the user cannot dismiss it while the report builds. Only the null
        // path of populateCreatedReport and the final states in onReportStateChanged dismiss it.
        activityIndicator.setCancelable(false);
        activityIndicator.setMessage(String.format("%s...", getResources()
                .getString(com.obdetra.libmoneywiz.R.string.LBL_LOADING_TEXT)));
    }

    protected void setReportFromDate(Date pickerDate)
    {
        reportFromDate = pickerDate;

        // The date is stored even before the subclass has bound the button; the button just isn't
        // updated then.
        if (fromDateButton != null)
        {
            fromDateButton.setText(DateHelper.stringDateValue(reportFromDate));
        }
    }

    protected void setReportToDate(Date pickerDate)
    {
        reportToDate = pickerDate;

        if (toDateButton != null)
        {
            toDateButton.setText(DateHelper.stringDateValue(reportToDate));
        }
    }

    /**
     * Period 6 is the custom range: it keeps the dates of the period it comes from and shows the
     * date fields. Any other period takes its own range.
     */
    protected void setPeriod(int periodIn)
    {
        // The previous code is kept because the custom branch needs the range of the period being
        // left.
        int oldPeriod = period;
        period = periodIn;

        if (period == 6)
        {
            // Example: going from 1 to 6 fills both fields with the start and end of period 1, as
            // a starting point to edit. Picking 6 while already on 6 leaves the typed dates alone.
            // Picking 0 from anywhere overwrites both dates with period 0's range and hides the
            // fields.
            if (oldPeriod != 6)
            {
                setReportFromDate(DateHelper.startDateForPeriod(oldPeriod));
                setReportToDate(DateHelper.endDateForPeriod(oldPeriod));
            }
            showCustomPeriodUI();
        }
        else
        {
            setReportFromDate(DateHelper.startDateForPeriod(period));
            setReportToDate(DateHelper.endDateForPeriod(period));
            hideCustomPeriodUI();
        }
    }

    protected void showCustomPeriodUI()
    {
        if (customPeriodFrameView != null)
        {
            customPeriodFrameView.setVisibility(View.VISIBLE);
        }
    }

    protected void hideCustomPeriodUI()
    {
        if (customPeriodFrameView != null)
        {
            customPeriodFrameView.setVisibility(View.GONE);
        }
    }

    /**
     * Period codes offered by the form, in the order the sheet lists them.
     */
    protected int[] availablePeriods()
    {
        // Codes for no predefined type, with an empty options map. The sheet index is mapped back
        // through this same call in onActionSheetClickedButtonAtIndex, so both calls must return
        // the same order.
        return CustomReport.periodDateTypesForPredefinedReportType(CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNone, new HashMap<Integer, Object>());
    }

    protected String buttonTitleForPeriod(int datePeriod)
    {
        switch (datePeriod)
        {
            case 0: return getResources().getString(com.obdetra.libmoneywiz.R.string.THIS_MONTH);
            case 1: return getResources().getString(com.obdetra.libmoneywiz.R.string.LAST_MONTH);
            case 2: return getResources().getString(com.obdetra.libmoneywiz.R.string.LAST_3_MONTHS);
            case 3: return getResources().getString(com.obdetra.libmoneywiz.R.string.LAST_6_MONTHS);
            case 4: return getResources().getString(com.obdetra.libmoneywiz.R.string.LAST_12_MONTHS);
            case 5: return getResources().getString(com.obdetra.libmoneywiz.R.string.THIS_YEAR);
            case 6: return getResources().getString(com.obdetra.libmoneywiz.R.string.CUSTOM_PERIOD);
            case 7: return getResources().getString(com.obdetra.libmoneywiz.R.string.ALL_TIME);
            case 8: return getResources().getString(com.obdetra.libmoneywiz.R.string.NEXT_MONTH);
            case 9: return getResources().getString(com.obdetra.libmoneywiz.R.string.NEXT_3_MONTHS);
            case 10: return getResources().getString(com.obdetra.libmoneywiz.R.string.NEXT_6_MONTHS);
            case 11: return getResources().getString(com.obdetra.libmoneywiz.R.string.NEXT_12_MONTHS);
            case 12: return getResources().getString(com.obdetra.libmoneywiz.R.string.LAST_YEAR);
            // A code outside 0–12 gives a null title.
            default: return null;
        }
    }

    public void tapPeriod(View v)
    {
        // Stops a second sheet from opening while one is up. The sheet callbacks or the dialog's
        // dismiss listener clear the flag.
        if (isPerformingTask)
        {
            return;
        }
        isPerformingTask = true;

        int[] periods = availablePeriods();
        String[] titles = new String[periods.length];
        // If the current period is not among the offered codes, the first entry stays selected.
        int sIndex = 0;
        for (int index = 0; index < periods.length; index++)
        {
            titles[index] = buttonTitleForPeriod(periods[index]);
            if (periods[index] == period)
            {
                sIndex = index;
            }
        }

        actionSheetPeriod = new ActionSheetLikeViewButtons(getContext());
        actionSheetPeriod.setButtonTitles(titles);
        actionSheetPeriod.setCancelButtonTitle(com.obdetra.libmoneywiz.R.string.BTN_CANCEL);
        actionSheetPeriod.setSelectedIndex(sIndex);
        actionSheetPeriod.setOnActionSheetListener(this);

        showActionSheet(actionSheetPeriod, com.obdetra.libmoneywiz.R.string.LBL_REPORTS_FOR_PERIOD);
    }

    /**
     * Shows a sheet in a dialog; dismissing the dialog clears the busy flag.
     */
    protected void showActionSheet(ActionSheetLikeViewButtons actionSheet, int titleId)
    {
        dialog = new AlertDialog.Builder(getContext())
                .setTitle(titleId)
                .setView(actionSheet)
                .show();
        // The dismiss listener also covers back presses and outside touches, where no sheet
        // callback runs.
        dialog.setOnDismissListener(dialogInterface -> isPerformingTask = false);
    }

    public void tapFromDate(View v)
    {
        fromDatePicker = showDatePicker(reportFromDate);
    }

    public void tapToDate(View v)
    {
        toDatePicker = showDatePicker(reportToDate);
    }

    private DateTimePickerCustom showDatePicker(Date date)
    {
        DateTimePickerCustom picker = new DateTimePickerCustom(getContext());
        picker.setOnDateTimePickerCustom(this);
        picker.setShowTimePicker(false);
        // With no date yet, the picker opens on the current date.
        picker.setDate(date != null ? date : new Date());
        picker.show();
        return picker;
    }

    @Override
    public void onDateSelected(DateTimePickerCustom datePicker, Date date)
    {
        // Compared by identity, so a selection from a picker whose reference was replaced matches
        // neither branch and is dropped.
        if (datePicker == fromDatePicker)
        {
            setReportFromDate(date);
        }
        else if (datePicker == toDatePicker)
        {
            setReportToDate(date);
        }
    }

    /**
     * Flags the invalid fields, or shows the loading dialog and builds the report on the next
     * turn of the loop so the dialog is drawn first.
     */
    protected void tapDone()
    {
        List<View> invalidFields = invalidFieldArrayForVisibleOptions();
        // Any invalid view stops the save; the views are highlighted and done stays enabled.
        if (invalidFields.size() > 0)
        {
            DataValidatorHelper.highlightInvalidDataViewArray(invalidFields);
            return;
        }

        // Done stays disabled until populateCreatedReport gets null or the report reaches state 3
        // or 4.
        btnDone.setEnabled(false);
        activityIndicator.show();

        // The Handler is bound to the calling thread's looper, so doneAfterDelay runs there about
        // 100 ms later.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                doneAfterDelay();
            }
        }, 100);
    }

    /**
     * A created report is calculated in the background; a null report ends the task.
     */
    protected void populateCreatedReport(CustomReport aReport)
    {
        report = aReport;

        // With no report, the UI changes made by tapDone are undone and no message is shown.
        if (aReport == null)
        {
            activityIndicator.dismiss();
            btnDone.setEnabled(true);
            return;
        }

        // The report holds its state delegate weakly, so the fragment itself is the delegate.
        ObdeTraManager.sharedManager().calculateDataForReportAsync(aReport, this);
    }

    @Override
    public void onReportStateChanged(final CustomReport customReport)
    {
        final Activity activity = getActivity();
        // Once the fragment is detached, the update is ignored.
        if (activity == null)
        {
            return;
        }
        // state 3: ready, state 4: error
        if (customReport.getState() == 3 || customReport.getState() == 4)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    activityIndicator.dismiss();
                    btnDone.setEnabled(true);

                    // The state is read again inside the runnable, so the branch follows the
                    // report as it is when the runnable runs.
                    if (customReport.getState() == 3)
                    {
                        onReportPopulated(customReport);
                    }
                    else
                    {
                        new AlertDialog.Builder(activity)
                                .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_CREATE_LIVING_REPORT_MISSING_DATA)
                                .setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_DISMISS, null)
                                .show();
                    }
                }
            });
        }
    }

    /**
     * Opens the calculated report; the report object goes through the application object, as the
     * report screen expects.
     */
    protected void onReportPopulated(CustomReport aReport)
    {
        reportToEdit = aReport;

        // The report screen is pushed only from an ObdeTraActivity; elsewhere only reportToEdit is
        // set.
        if (getActivity() instanceof ObdeTraActivity)
        {
            AppDelegate appDelegate = (AppDelegate) getActivity().getApplication();
            appDelegate.setReport(aReport);

            Bundle bundle = new Bundle();
            // The bundle carries only this flag and the title; the report object itself goes
            // through AppDelegate.setReport just above.
            bundle.putBoolean("reportAddedInAppDelegate", true);
            bundle.putString("reportTitle", aReport.getTitleName());

            ((ObdeTraActivity) getActivity()).pushFragment(ReportViewFragment.newInstance(bundle), true);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Views are compared by identity against the bound buttons; clicks from any other view are
        // ignored.
        if (v == btnDone)
        {
            tapDone();
        }
        else if (v == fromDateButton)
        {
            tapFromDate(v);
        }
        else if (v == toDateButton)
        {
            tapToDate(v);
        }
    }

    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSh, int index)
    {
        if (actionSh == actionSheetPeriod)
        {
            // The index maps back through a fresh availablePeriods() array, in the same order that
            // tapPeriod used to build the titles.
            setPeriod(availablePeriods()[index]);
        }
        // The flag is cleared here and again by the dialog's dismiss listener, which is harmless.
        isPerformingTask = false;
        dialog.dismiss();
    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSh)
    {
        isPerformingTask = false;
        dialog.dismiss();
    }
}
