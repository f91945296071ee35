/*
 * Lays out a row of month calendars sized to the screen width, keeps them on consecutive months,
 * and tracks which calendar and date are selected. initCalendars builds the row of
 * CalendarViewController children, each tagged with its index and reporting back through
 * didSelectDate. setMonth assigns months around the selected calendar's index, and selectDate, the
 * previous/next buttons and the go-to-date picker all update calendarSelectedMonth and redraw
 * through it. calendarSelectedMonth is the shared state: it holds the selected date and drives the
 * header button text. Scheduled-transaction notifications trigger a redraw that keeps the
 * selection, and the picker's open state is saved in shared preferences so that it reopens when
 * the view is built again.
 */
package com.obdetra.androidphone.ContentArea.Scheduled.Calendar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obdetra.androidphone.CustomObjects.DateTimePickerCustom;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarContainerView extends LinearLayout implements CalendarViewController.OnCalendarViewControllerListener, View.OnClickListener, NotificationObserver {

    //-------------------------------------------------------------------------------------------
    // MARK:- Constants
    private static final int DP_MIN_WIDTH_FOR_CALENDAR = 260;
    /**
     * Minimum width in dp that one calendar needs on large or bigger screens;
     * DP_MIN_WIDTH_FOR_CALENDAR is used otherwise, and DP_SPACE_BETWEEN_CALENDARS sets the gap
     * used for the margins.
     */
    private static final int DP_MIN_WIDTH_FOR_CALENDAR_ON_TABLET = 350;
    private static final int DP_SPACE_BETWEEN_CALENDARS = 30;




    //-------------------------------------------------------------------------------------------
    // MARK:- Properties
    private List<CalendarViewController> listCalendars = new ArrayList<CalendarViewController>();
    /**
     * Index into listCalendars of the calendar holding the selection; setMonth counts the other
     * calendars' months outward from it.
     */
    private int selectedCalendarIndex = 0;
    private int currentCalendarVisibleCount = 1;

    /**
     * Mirrors the saved preference and is true while the go-to-date picker is open.
     */
    private boolean isTapGotoDateDialogDisplayed = false;


    //-------------------------------------------------------------------------------------------
    // MARK:- Private properties

    private LinearLayout linearWithCalendars;
    /**
     * Holds the full selected date, not just the month; getSelectedDate returns it, and the header
     * button shows its month and year.
     */
    private Calendar calendarSelectedMonth; // month displayed in this calendar

    private View btnPreviousMonth;
    private View btnNextMonth;
    private Button btnGoToDate;

    private OnCalendarContainerViewControllerListener mOnCalendarContainerViewControllerListener;


    //-------------------------------------------------------------------------------------------
    // MARK: - Lifecycle

    public CalendarContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        commonInit();
    }

    public CalendarContainerView(Context context) {
        super(context);

        commonInit();
    }

    private void initCalendars(){
        // Rebuilds the calendar row from scratch. getContext() must be an Activity, because the
        // display width is read from its window manager.
        linearWithCalendars.removeAllViews();
        listCalendars.clear();

        // calculate widthPerElement and numberOfElements
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int widthPerItem = displayMetrics.widthPixels;
        int itemsInRow = 1;
        int DP_SPACE_BETWEEN_CALENDARS_PX = (int) GraphicsHelper.pxFromDp(getContext(), DP_SPACE_BETWEEN_CALENDARS);

        int DP_MIN_WIDTH_FOR_CALENDAR_PX = (int) GraphicsHelper.pxFromDp(getContext(), DP_MIN_WIDTH_FOR_CALENDAR);
        // Large and extra-large screens use the 350 dp minimum instead of 260 dp.
        int screenLayout = getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            DP_MIN_WIDTH_FOR_CALENDAR_PX = (int) GraphicsHelper.pxFromDp(getContext(), DP_MIN_WIDTH_FOR_CALENDAR_ON_TABLET);
        }

        // Several calendars are shown only when at least two minimum widths fit; otherwise one
        // calendar takes the full width with no margins. Example: 2560 px at 2 px per dp gives a
        // 700 px minimum and 60 px spacing, so 2560 / 700 = 3 calendars, each (2560 - 3 * 60) / 3
        // = 793 px wide. On a 1080 px display at 3 px per dp, 1080 / 780 = 1, so one calendar is
        // used.
        if ((displayMetrics.widthPixels / DP_MIN_WIDTH_FOR_CALENDAR_PX) >= 2) {
            itemsInRow = (displayMetrics.widthPixels / DP_MIN_WIDTH_FOR_CALENDAR_PX);
            widthPerItem = (displayMetrics.widthPixels - (itemsInRow * DP_SPACE_BETWEEN_CALENDARS_PX)) / itemsInRow;
        }

        // create calendars
        for (int i = 0; i < itemsInRow; i++) {

            CalendarViewController calendarController = new CalendarViewController(getContext(),  widthPerItem);
            // The tag holds the index so that didSelectDate can tell which calendar reported.
            calendarController.setTag(i);
            calendarController.setOnCalendarViewControllerListener(this);
            calendarController.setCalendarCountInContainer(itemsInRow);

            listCalendars.add(calendarController);
            linearWithCalendars.addView(calendarController);

            //  add layout params
            LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(widthPerItem, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The margins add up to the spacing taken off above: half a gap on the outer left and
            // right, and a full gap after every calendar except the last. In the three-calendar
            // example this is 30 + 60 + 60 + 30 = 180 px.
            if (itemsInRow > 1) {

                layoutparams.topMargin = DP_SPACE_BETWEEN_CALENDARS_PX / 4; // add 1/4 only margin
                layoutparams.bottomMargin = DP_SPACE_BETWEEN_CALENDARS_PX / 2;

                if (i == 0) {
                    layoutparams.leftMargin = DP_SPACE_BETWEEN_CALENDARS_PX / 2;
                }
                if (i == itemsInRow - 1) {
                    layoutparams.rightMargin = DP_SPACE_BETWEEN_CALENDARS_PX / 2;
                }

                if (i < itemsInRow - 1) {
                    layoutparams.rightMargin = DP_SPACE_BETWEEN_CALENDARS_PX;
                }

            }
            calendarController.setLayoutParams(layoutparams);
        }

        currentCalendarVisibleCount = itemsInRow;

        if (itemsInRow == 1) {
            listCalendars.get(0).showMainDateLabel(false);
        }
    }

    /**
     * Only the first call creates the inner row and the selected-date calendar, because of the
     * null check; later calls rebuild the calendars for the current date. The calendars must exist
     * before setMonth and selectDate index into listCalendars.
     */
    public void commonInit() {
        this.setBackgroundResource(com.brivivik.androidphone_free.R.drawable.form_background_dark);
        this.setOrientation(LinearLayout.VERTICAL);

        if (linearWithCalendars == null) {
            linearWithCalendars = new LinearLayout(getContext());
            linearWithCalendars.setOrientation(LinearLayout.HORIZONTAL);
            addView(linearWithCalendars);

            calendarSelectedMonth = Calendar.getInstance();
        }

        initCalendars();

        setMonth(calendarSelectedMonth, true);
        listCalendars.get(selectedCalendarIndex).selectDate(calendarSelectedMonth);

        // Registers for the four scheduled-transaction events that notifDetected turns into a
        // redraw.
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_COUNT_CHANGED");

        // restore tap go to date
        SharedPreferences shardPreferences = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        isTapGotoDateDialogDisplayed = shardPreferences.getBoolean("calendarContainer_isTapGotoDateDialogDisplayed", false);

        if (isTapGotoDateDialogDisplayed) {
            tapGoToDate();
        }
    }

    //-------------------------------------------------------------------------------------------
    // MARK: - CalendarViewController.OnCalendarViewControllerListener


    @Override
    public void didSelectDate(CalendarViewController calendarViewController, Date date) {

        // A call whose tag is not an Integer, or that has no date, is ignored.
        if ( !(calendarViewController.getTag() instanceof Integer) || date == null) {
            return;
        }


        // Only one calendar keeps a selected cell, so switching to another calendar first clears
        // the previous one.
        if (selectedCalendarIndex != (Integer)calendarViewController.getTag()) {

            // deselect calendar
            listCalendars.get(selectedCalendarIndex).deselectDate();
        }

        selectedCalendarIndex = (Integer) calendarViewController.getTag();

        // Replaces calendarSelectedMonth with a new Calendar for the tapped date and refreshes the
        // header text; setMonth is not called, so the other calendars keep their months.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendarSelectedMonth = calendar;
        setupMainDateButton();

        if (null != mOnCalendarContainerViewControllerListener) {
            mOnCalendarContainerViewControllerListener.didSelectDate(this, date);
        }
    }




    //-------------------------------------------------------------------------------------------
    // MARK: - public methods

    public void addDateSelectionView(View viewSelection) {

        // Detaches the header view from any earlier parent, since a view can have only one, and
        // inserts it at index 0 above the calendar row. The view must contain all three button
        // ids, or the listener calls fail on null.
        ViewGroup parent = ((ViewGroup)viewSelection.getParent());
        if (parent != null)
            parent.removeView(viewSelection);

        addView(viewSelection, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        btnPreviousMonth = viewSelection.findViewById(com.brivivik.androidphone_free.R.id.btnPreviousMonth);
        btnPreviousMonth.setOnClickListener(this);
        btnNextMonth = viewSelection.findViewById(com.brivivik.androidphone_free.R.id.btnNextMonth);
        btnNextMonth.setOnClickListener(this);
        btnGoToDate = (Button)viewSelection.findViewById(com.brivivik.androidphone_free.R.id.btnGoToDate);
        btnGoToDate.setOnClickListener(this);

        setupMainDateButton();
    }



    public CalendarViewController getSelectedCalendarController() {
        return listCalendars.get(selectedCalendarIndex);
    }

    public int getSelectedCalendarControllerIndex() {
        return selectedCalendarIndex;
    }

    public int getSelectedCellIndex() {
        return listCalendars.get(selectedCalendarIndex).getSelectedCellIndex();
    }

    public Date getSelectedDate() {
        return calendarSelectedMonth.getTime();
    }

    @Override
    public void notifDetected(final String notificationName, Object notificationSender, Object notificationData) {
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_CREATED")) {
                    onScheduledTransactionChanged();
                }
                else if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED")) {
                    onScheduledTransactionChanged();
                }
                else if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_DELETED")) {
                    onScheduledTransactionChanged();
                }
                else if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_COUNT_CHANGED")) {
                    onScheduledTransactionChanged();
                }
            }
        });

    }

    private void onScheduledTransactionChanged() {
        // Redraws every calendar for the current date. A selected cell index of -1 then leads to
        // selectInitialDate, and any other index selects that same cell again.
        setMonth(calendarSelectedMonth, true);

        // redraw green dots for selected calendar and recalculate selectedDate
        if (getSelectedCalendarController().getSelectedCellIndex() == -1) {
            getSelectedCalendarController().selectInitialDate();
        }
        else {
            CalendarCellView cellTmp = getSelectedCalendarController().getCalendarCellAtIndex(getSelectedCalendarController().getSelectedCellIndex());
            getSelectedCalendarController().selectDateCell(cellTmp);
        }
    }


    @Override
    public void onClick(View view) {
        // Previous and next move calendarSelectedMonth by one month in place, and Calendar.add
        // carries into the year, so January minus one becomes December of the year before. All
        // calendars are redrawn, and the selected one selects its first non-empty cell.
        if (view == btnPreviousMonth) {
            calendarSelectedMonth.add(Calendar.MONTH, -1);
            setMonth(calendarSelectedMonth, true);

            listCalendars.get(selectedCalendarIndex).selectFirstNonEmptyCell();
        }
        else if (view == btnNextMonth) {
            calendarSelectedMonth.add(Calendar.MONTH, 1);
            setMonth(calendarSelectedMonth, true);

            listCalendars.get(selectedCalendarIndex).selectFirstNonEmptyCell();
        }
        else if (view == btnGoToDate) {
            tapGoToDate();
        }
    }

    public void selectDate(Calendar calendar) {

        // Redraws only when the year or month differs. setTime copies the instant into the
        // existing calendarSelectedMonth, so the caller's Calendar object is not kept. The
        // selected calendar then selects the day in both cases.
        boolean isMonthChanged = true;
        if (calendarSelectedMonth.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)  &&  calendarSelectedMonth.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) {
            isMonthChanged = false;
        }

        calendarSelectedMonth.setTime(calendar.getTime());
        if (isMonthChanged) {
            setMonth(calendarSelectedMonth, isMonthChanged);
        }

        listCalendars.get(selectedCalendarIndex).selectDate(calendar);
    }

    public void selectDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        selectDate(calendar);
    }



    public void setMonth(Calendar calendar, boolean isSettingTheSameMonthForAllCalendars) {
        // Keeps the given Calendar object itself as calendarSelectedMonth. With true, calendar i
        // shows the month shifted by i - selectedCalendarIndex: with three calendars, selected
        // index 1 and month M, they show M-1, M and M+1. With false, only the selected calendar is
        // redrawn.
        calendarSelectedMonth = calendar;

        // set main button date
        if (btnGoToDate != null) {
            // The header text is the locale's month name with the first letter upper-cased and the
            // rest lower-cased, followed by a space and the year.
            String sMonth = new DateFormatSymbols(Locale.getDefault()).getMonths()[calendar.get(Calendar.MONTH)];
            sMonth = sMonth.substring(0, 1).toUpperCase(Locale.getDefault()) + sMonth.substring(1).toLowerCase(Locale.getDefault());
            btnGoToDate.setText(String.format("%s %d", sMonth, calendar.get(Calendar.YEAR)));
        }

        // set all calendars to be on the same month
        if (isSettingTheSameMonthForAllCalendars) {

            // setup months for all calendars
            for (int i=0; i < selectedCalendarIndex; i++) {

                // calculate the correct month
                Calendar calendarTmp = Calendar.getInstance();
                calendarTmp.setTime(calendar.getTime());
                // Each neighbour gets its own Calendar copy, so shifting it leaves the passed
                // calendar unchanged.
                calendarTmp.add(Calendar.MONTH, i - selectedCalendarIndex);

                CalendarViewController calendarCtrlTmp = listCalendars.get(i);
                calendarCtrlTmp.setMonth(calendarTmp);
                calendarCtrlTmp.redrawCalendar(true);
            }

            // setup selected calendar
            CalendarViewController calendarCtrlTmp = listCalendars.get(selectedCalendarIndex);
            calendarCtrlTmp.setMonth(calendarSelectedMonth);
            calendarCtrlTmp.redrawCalendar(true);

            // setup months for all calendars after selected calendar
            for (int i = selectedCalendarIndex + 1; i < listCalendars.size(); i++) {

                // calculate the correct month
                Calendar calendarTmp = Calendar.getInstance();
                calendarTmp.setTime(calendar.getTime());
                calendarTmp.add(Calendar.MONTH, i - selectedCalendarIndex);

                CalendarViewController calendarCtrlTmpNext = listCalendars.get(i);
                calendarCtrlTmpNext.setMonth(calendarTmp);
                calendarCtrlTmpNext.redrawCalendar(true);
            }
        }

        else { // only redraw selected calendar in it's new month

            CalendarViewController calendarCtrlTmp = listCalendars.get(selectedCalendarIndex);
            calendarCtrlTmp.setMonth(calendarSelectedMonth);
            calendarCtrlTmp.redrawCalendar(true);
        }
    }

    public void setOnCalendarContainerViewControllerListener(OnCalendarContainerViewControllerListener listener) {
        mOnCalendarContainerViewControllerListener = listener;
    }


    //-------------------------------------------------------------------------------------------
    // MARK: - OnCalendarContainerViewControllerListener


    public interface OnCalendarContainerViewControllerListener {
        void didSelectDate(CalendarContainerView calendarContainerView, Date date);
    }


    /**
     * Writes the current flag with apply under the key that commonInit reads back.
     */
    private void saveTapGotoDatePreffs() {
        SharedPreferences.Editor editor = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE).edit();
        editor.putBoolean("calendarContainer_isTapGotoDateDialogDisplayed", isTapGotoDateDialogDisplayed);
        editor.apply();
    }

    private void setupMainDateButton() {

        // Builds the same header text as setMonth from calendarSelectedMonth and does nothing
        // until addDateSelectionView has set the button.
        if (btnGoToDate != null) {
            String sMonth = new DateFormatSymbols(Locale.getDefault()).getMonths()[calendarSelectedMonth.get(Calendar.MONTH)];
            sMonth = sMonth.substring(0, 1).toUpperCase(Locale.getDefault())+sMonth.substring(1).toLowerCase(Locale.getDefault());
            btnGoToDate.setText(String.format(Locale.getDefault(), "%s %d", sMonth, calendarSelectedMonth.get(Calendar.YEAR)));
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void tapGoToDate() {

        // The flag is saved as open before the picker is shown, so a rebuilt view reopens it
        // through commonInit; the dismiss listener clears and saves it again.
        isTapGotoDateDialogDisplayed = true;
        saveTapGotoDatePreffs();

            final DateTimePickerCustom dateTimePickerCustom = new DateTimePickerCustom(getContext());
            dateTimePickerCustom.setOnDateTimePickerCustom(new DateTimePickerCustom.OnDateTimePickerListener() {
                @Override
                public void onDateSelected(DateTimePickerCustom picker, Date date) {
                    Calendar calendarNew = Calendar.getInstance();
                    calendarNew.setTime(date);

                    int year = calendarNew.get(Calendar.YEAR);
                    int month = calendarNew.get(Calendar.MONTH);
                    int day= calendarNew.get(Calendar.DAY_OF_MONTH);

                    // Compares the picked year and month with the current ones before overwriting
                    // them, so setMonth runs only on a month change.
                    boolean isMonthChange = true;
                    if (calendarSelectedMonth.get(Calendar.YEAR) == year  &&  calendarSelectedMonth.get(Calendar.MONTH) == month) {
                        isMonthChange = false;
                    }

                    // The fields are set one by one on the same calendarSelectedMonth object, so
                    // its time of day is kept.
                    calendarSelectedMonth.set(Calendar.YEAR, year);
                    calendarSelectedMonth.set(Calendar.MONTH, month);
                    calendarSelectedMonth.set(Calendar.DAY_OF_MONTH, day);
                    if (isMonthChange){
                        setMonth(calendarSelectedMonth, isMonthChange);
                    }


                    // set date
                    CalendarViewController calendarViewController = listCalendars.get(selectedCalendarIndex);
                    // The selected calendar then marks the picked day, whether or not the month
                    // changed.
                    calendarViewController.selectDate(calendarSelectedMonth.getTime());
                }
            });
            dateTimePickerCustom.setTitle(R.string.LBL_BUDGETS_LBL6);
            dateTimePickerCustom.setShowTimePicker(false);
            // The picker opens on the current selection, shows the date only, and offers a today
            // shortcut.
            dateTimePickerCustom.setDate(calendarSelectedMonth.getTime());
            dateTimePickerCustom.showTodayButton();
            dateTimePickerCustom.show();

            dateTimePickerCustom.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isTapGotoDateDialogDisplayed = false;
                    saveTapGotoDatePreffs();

                    dateTimePickerCustom.dismiss();
                }
            });
    }

}
