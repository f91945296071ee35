/*
 * Shows one month as a fixed 5 by 7 grid of day cells and marks each day with coloured dot counts
 * for scheduled transactions taken from the shared manager's handlers. setMonth stores the month,
 * writes the title and recomputes the per-cell state (first-column offset, day count, dot arrays).
 * The inner adapter reads that state each time it builds or rebinds a cell, so redrawCalendar only
 * has to notify it. Taps select a cell, report it to the listener and then open the forecast
 * screen or a tip. The app-resume notification resets the view to the current month.
 */
package com.obdetra.androidphone.ContentArea.Scheduled.Calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.ContentArea.Scheduled.UIForecastViewActivity;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.brivivik.androidphone_free.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarViewController extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener, NotificationObserver {

    /**
     * 5 rows of 7 columns give the 35 cells that the dot arrays, the adapter count and every cell
     * loop use.
     */
    private final static int CALENDAR_ROWS = 5;
    private final static int CALENDAR_COLS = 7;
    /**
     * Static, so every instance shares it. getView sets it to the pixels left over after dividing
     * the width into 7 equal cells, and setSize adds it to the last column.
     */
    private static int widthExtra;
    /**
     * The cell setup turns this into a single-calendar flag when it equals 1. It stays 0 until
     * setCalendarCountInContainer is called.
     */
    private int calendarCountInContainer;
    private int calendarDisplayWidth;
    private Calendar calendarSelectedMonth;
    private RelativeLayout componentsView;
    private TextView txtCalendarMonthYear;
    private OnCalendarViewControllerListener mOnCalendarViewControllerListener;
    private List<TextView> weekDayLabelsArray = new ArrayList<TextView>();
    /**
     * -1 means no cell is selected.
     */
    private int selectedCellIndex = -1;
    /**
     * Grid column (0 to 6) of Saturday, worked out from the locale's first weekday in
     * loadWeekDaysNames.
     */
    private int indexWeekendDay1;
    /**
     * Grid column (0 to 6) of Sunday, worked out the same way.
     */
    private int indexWeekendDay2;
    /**
     * Per-cell counts at index (offset + dayOfMonth - 1) % 35. Red and green hold pending
     * occurrences and gray holds executed transaction dates.
     */
    private int[] redDots = new int[35];
    private int[] greenDots = new int[35];
    private int[] grayDots = new int[35];

    private GridView calendarContainer;
    private InnerAdapter adapter;

    private int offsetCalendarDayTo1stDayOfMonth = 0;   // number of cells before the 1st of the month in the first row; 0 to 6
    private int numberOfDaysInMonth = 0;

    public CalendarViewController(Context context, int calendarDisplayWidth) {
        super(context);

        this.calendarDisplayWidth = calendarDisplayWidth;

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.componentsView = (RelativeLayout) layoutInflater.inflate(R.layout.component_calendar_view, this, false);
        this.txtCalendarMonthYear = (TextView) componentsView.findViewById(R.id.txtCalendarMonthYear);


        loadWeekDaysNames();
        this.calendarContainer = (GridView) componentsView.findViewById(R.id.calendarContainer);
        this.calendarContainer.setNumColumns(CALENDAR_COLS);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.calendarContainer.getLayoutParams();
        // Square cells: the grid is as tall as five cell widths, so a width of 700 gives 100 pixel
        // cells and a height of 500.
        params.height = (calendarDisplayWidth / CALENDAR_COLS) * CALENDAR_ROWS;
        this.calendarContainer.setLayoutParams(params);

        // Resource 0 and an empty item list are enough because the adapter overrides the count and
        // builds its own cell views.
        this.adapter = new InnerAdapter(getContext(), 0);
        this.calendarContainer.setAdapter(this.adapter);

        // Must run after the title label is found, because setMonth writes to it and then computes
        // the dot arrays the adapter reads.
        setMonth(Calendar.getInstance());


        loadCalendarCells();

        // On each resume notifDetected resets the view to the current month.
        ObdeTraManager.addObserver(this, "NOTIF_APP_DID_RESUME");


    }

    public CalendarViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CalendarViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void computeCellDots() {
		/*
		 ** Iterate over all scheduled transactions and update the greenDots, redDots and grayDots arrays for the appropriate cells.
		 ** Note that the index of an array is not equal to the number of a day in the displayed month of calendarSelectedMonth,
		 ** because the calendar container always starts with the first day of the first week.
		 ** dotArrayIndex = (offsetCalendarDayTo1stDayOfMonth + dayNumber - 1) % 35
		 */

        // 1st of currently displayed month
        Calendar calendarCurrentMonth1stDay = Calendar.getInstance();
        // Builds midnight on the 1st of the displayed month while keeping the time zone and locale
        // of a fresh Calendar.
        calendarCurrentMonth1stDay.set(Calendar.DAY_OF_MONTH, 1);
        calendarCurrentMonth1stDay.set(Calendar.MONTH, this.calendarSelectedMonth.get(Calendar.MONTH));
        calendarCurrentMonth1stDay.set(Calendar.YEAR, this.calendarSelectedMonth.get(Calendar.YEAR));
        calendarCurrentMonth1stDay.setTime(DateHelper.timelessDateFromDate(calendarCurrentMonth1stDay.getTime()));

        Calendar calendarFirstDayOfWeek = Calendar.getInstance();
        // Only the DAY_OF_WEEK of this calendar is used, and it equals the locale's first weekday.
        calendarFirstDayOfWeek.set(Calendar.DAY_OF_WEEK, calendarFirstDayOfWeek.getFirstDayOfWeek());

        int months1stDay = calendarCurrentMonth1stDay.get(Calendar.DAY_OF_WEEK);
        int weekFirstDay = calendarFirstDayOfWeek.get(Calendar.DAY_OF_WEEK);
        // Java's % keeps the sign, so this can be negative. With Monday as the first weekday (2)
        // and a month starting on Sunday (1), it gives -1, and the step below turns that into 6.
        this.offsetCalendarDayTo1stDayOfMonth = (months1stDay - weekFirstDay) % 7;

        if (this.offsetCalendarDayTo1stDayOfMonth < 0) {
            // The correction adds one full week, which moves the negative difference into the
            // 0 to 6 range.
            this.offsetCalendarDayTo1stDayOfMonth += 7;
        }

        this.numberOfDaysInMonth = calendarSelectedMonth.getActualMaximum(Calendar.DAY_OF_MONTH);

        Date firstDayCurrentMonthDate = calendarCurrentMonth1stDay.getTime();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(firstDayCurrentMonthDate);
        // Rolls to the 1st of the next month; December moves to January of the next year. This is
        // used as an exclusive end, so "lastDay" is really the first instant after the month.
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);

        Calendar cinitial = Calendar.getInstance();
        cinitial.setTime(firstDayCurrentMonthDate);
        cinitial.set(Calendar.DAY_OF_MONTH, 1);
        Date initialDayOfMonthPeriod = cinitial.getTime();
        Date lastDayOfMonthPeriod = calendar.getTime();

        // -----------------------------------------------------------------------------------------------------
        // scheduledTransactionHandlersArray
        List<ScheduledTransactionHandler> handlers = ObdeTraManager.sharedManager().scheduledTransactionsHandlersArray();
        Calendar calendarHelper;
        int executesNum;
        // Clear all counts because setMonth can run many times on the same instance.
        for (int i = 0; i < 35; i++) {
            this.greenDots[i] = 0;
            this.grayDots[i] = 0;
            this.redDots[i] = 0;
        }
        for (ScheduledTransactionHandler handler : handlers) {

            // A non-repeatable handler gets a dot only while its executes count is 0 or less. It
            // is green if its date is not past and red otherwise. If it falls in another month,
            // continue also skips the executed-date pass below.
            if (handler.getIsRepeatable() == false) {

                if (handler.getExecutesCount() <= 0) {

                    calendarHelper = Calendar.getInstance();
                    calendarHelper.setTime(DateHelper.timelessDateFromDate(handler.getExecuteDate()));

                    if (this.calendarSelectedMonth.get(Calendar.MONTH) != calendarHelper.get(Calendar.MONTH) || this.calendarSelectedMonth.get(Calendar.YEAR) != calendarHelper.get(Calendar.YEAR)) {
                        continue;
                    }

                    int idx = calendarHelper.get(Calendar.DAY_OF_MONTH) - 1;

                    if (!DateHelper.isPastDate(handler.getExecuteDate())) {
                        this.greenDots[(this.offsetCalendarDayTo1stDayOfMonth + idx) % 35]++;
                    } else {
                        this.redDots[(this.offsetCalendarDayTo1stDayOfMonth + idx) % 35]++;
                    }
                }
            } else if (!DateHelper.isDateEarlierThanDate(lastDayOfMonthPeriod, handler.getFirstExecuteDate())) {
                // only handlers whose 1st execution date is not later than the end of the displayed month

                int firstExecuteDateNum = handler.firstExecuteDateNumFromDate(initialDayOfMonthPeriod, lastDayOfMonthPeriod);
                if (firstExecuteDateNum == -1) {
                    // somehow failed. dont count
                    continue;
                }

                Date lastExecutedDate = null;
                // With an executes count of 3, occurrence index 2 is the last one already run.
                // Occurrences on or before its date get no red or green dot, since the gray pass
                // covers them.
                executesNum = handler.getExecutesCount();
                if (executesNum > 0) {
                    executesNum--;
                    lastExecutedDate = handler.nextExecuteDateAfterFirstExecuteDate(executesNum);
                }

                Date nextExecutionDate = handler.nextExecuteDateAfterFirstExecuteDate(firstExecuteDateNum);
                // If the first in-month occurrence is already after the handler's end date,
                // nothing in this month can be marked.
                if (handler.getLastExecuteDate() != null && DateHelper.isDateLaterThanDate(nextExecutionDate, handler.getLastExecuteDate())) {
                    continue;
                }

                do {
                    calendarHelper = Calendar.getInstance();
                    calendarHelper.setTime(nextExecutionDate);
                    int idx = calendarHelper.get(Calendar.DAY_OF_MONTH) - 1;
                    Date newExecuteTimeless = DateHelper.timelessDateFromDate(nextExecutionDate);
                    if (lastExecutedDate == null || !DateHelper.isDateEarlierOrSameAsDate(newExecuteTimeless, lastExecutedDate)) {

                        // green when less than a day before the handler's execute date, red otherwise
                        if (handler.getExecuteDate().getTime() - nextExecutionDate.getTime() < 86400000L) {
                            this.greenDots[(this.offsetCalendarDayTo1stDayOfMonth + idx) % 35]++;
                        } else {
                            this.redDots[(this.offsetCalendarDayTo1stDayOfMonth + idx) % 35]++;
                        }
                    }

                    // next execution date, only for duration units 5 and 3
                    if (handler.getDurationUnits().intValue() == 5 || handler.getDurationUnits().intValue() == 3) {
                        firstExecuteDateNum++;
                        nextExecutionDate = handler.nextExecuteDateAfterFirstExecuteDate(firstExecuteDateNum);
                    } else {
                        break;
                    }
                } while ((handler.getLastExecuteDate() == null || !DateHelper.isDateLaterThanDate(nextExecutionDate, handler.getLastExecuteDate()))
                        && DateHelper.isDateEarlierThanDate(nextExecutionDate, lastDayOfMonthPeriod)); // step while the next execution date is within the handler's range and before the end of the displayed month

            }

            // now register executed transactions for this handler in range within the visible calendar month

            int firstExecutedDateNum = handler.firstExecutedDateNumFromDate(initialDayOfMonthPeriod, lastDayOfMonthPeriod);
            if (firstExecutedDateNum == -1) {
                continue;
            }

            // The stored executed dates are decoded from a byte array into a list. They are
            // decoded again on each step below.
            Date nextExecution = ScheduledTransactionHandler.convertByteArrayToArrayList(handler.getExecutedTransactionsDatesArray()).get(firstExecutedDateNum);


            // Walks the executed dates in list order. It stops at the first date outside the
            // displayed month, at the 1st of the next month, or at the end of the list.
            while (DateHelper.isDateEarlierThanDate(nextExecution, lastDayOfMonthPeriod)) {


                calendarHelper = Calendar.getInstance();
                calendarHelper.setTime(nextExecution);

                if (calendarHelper.get(calendarHelper.MONTH) != calendarSelectedMonth.get(calendarSelectedMonth.MONTH) || calendarHelper.get(Calendar.YEAR) != calendarSelectedMonth.get(Calendar.YEAR)) {
                    // stop at executions outside the displayed month
                    break;
                }

                int idx = calendarHelper.get(Calendar.DAY_OF_MONTH) - 1;

                this.grayDots[(this.offsetCalendarDayTo1stDayOfMonth + idx) % 35]++;
                // Stops before indexing past the last executed date.
                if (firstExecutedDateNum + 1 >= ScheduledTransactionHandler.convertByteArrayToArrayList(handler.getExecutedTransactionsDatesArray()).size())
                    break;

                firstExecutedDateNum++;
                nextExecution = ScheduledTransactionHandler.convertByteArrayToArrayList(handler.getExecutedTransactionsDatesArray()).get(firstExecutedDateNum);

            }

        }
        //
        // --------------------------------------------------------------------------------------------------------

        logCalendarDots();
    }

    private void initCalendarWithoutGridview() {

    }


    /**
     * Attaches the inflated layout to this view at full width; until then none of its views are
     * shown.
     */
    private void loadCalendarCells() {

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.addView(this.componentsView, params);

        initCalendarWithoutGridview();
    }

    private void loadWeekDaysNames() {

        this.weekDayLabelsArray.add((TextView) componentsView.findViewById(R.id.weekDay1Label));
        this.weekDayLabelsArray.add((TextView) componentsView.findViewById(R.id.weekDay2Label));
        this.weekDayLabelsArray.add((TextView) componentsView.findViewById(R.id.weekDay3Label));
        this.weekDayLabelsArray.add((TextView) componentsView.findViewById(R.id.weekDay4Label));
        this.weekDayLabelsArray.add((TextView) componentsView.findViewById(R.id.weekDay5Label));
        this.weekDayLabelsArray.add((TextView) componentsView.findViewById(R.id.weekDay6Label));
        this.weekDayLabelsArray.add((TextView) componentsView.findViewById(R.id.weekDay7Label));

        // getShortWeekdays is indexed by the Calendar DAY_OF_WEEK constants 1 to 7, so each label
        // reads the name at the current weekday's value.
        String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        Calendar nameOfDay = Calendar.getInstance();
        nameOfDay.set(Calendar.DAY_OF_WEEK, nameOfDay.getFirstDayOfWeek());

        for (int i = 0; i < CALENDAR_COLS; i++) {

            this.weekDayLabelsArray.get(i).setText(weekdays[nameOfDay.get(Calendar.DAY_OF_WEEK)]);

            // Steps one day forward; lenient Calendar rolls over month ends. The weekend test runs
            // after the step, so it records the column i + 1 of the day just reached. From Friday
            // at column 4 it gives Saturday at 5. The % 7 wraps column 7 back to 0 when the week
            // starts on Saturday or Sunday.
            nameOfDay.set(Calendar.DAY_OF_MONTH, nameOfDay.get(Calendar.DAY_OF_MONTH) + 1);
            if (nameOfDay.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                this.indexWeekendDay1 = (i + 1) % CALENDAR_COLS;
            }
            if (nameOfDay.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                this.indexWeekendDay2 = (i + 1) % CALENDAR_COLS;
            }
        }

        int calendarWidth = this.componentsView.getMeasuredWidth();
        int cellWidth = calendarWidth / CALENDAR_COLS;
        // The remainder of the measured width after 7 equal columns. A width of 703 gives 100
        // pixel columns and 3 pixels of padding on each side.
        int arrowPadding = calendarWidth - cellWidth * CALENDAR_COLS;

        LinearLayout layoutWeek = (LinearLayout) componentsView.findViewById(R.id.viewDaysOfWeek);
        layoutWeek.setPadding(arrowPadding, 0, arrowPadding, 0);
    }

    private void logCalendarDots() {

    }

    /**
     * Cells outside the month are ignored. Any other cell becomes the selection.
     */
    private void performItemClick(View view, int position, long id) {
        if (view instanceof CalendarCellView) {

            CalendarCellView cell = (CalendarCellView) view;
            if (cell.isEmptyCell()) {
                return;
            }
            selectDateCell(cell);
        }
    }

    /**
     * Every visible cell is rebuilt from the current fields by the adapter's getView.
     */
    private void redrawCalendarWithoutGridview(boolean animate) {

        this.logCalendarDots();

        adapter.notifyDataSetChanged();

    }

    /**
     * Drops whatever month was shown and returns to the current month.
     */
    private void refreshCalendar() {
        this.setMonth(Calendar.getInstance());
        this.redrawCalendar(false);
    }

    /**
     * Copies the month layout into a new cell before setupCalendarCell runs, because the cell uses
     * it to decide its day number and whether it is empty.
     */
    private void setupCalendarViewCell(CalendarCellView cellView, int cellNumber) {

        cellView.position = cellNumber;

        cellView.setDate(this.calendarSelectedMonth);
        cellView.indexWeekendDay1 = this.indexWeekendDay1;
        cellView.indexWeekendDay2 = this.indexWeekendDay2;
        cellView.offsetCalendarDayTo1stDayOfMonth = this.offsetCalendarDayTo1stDayOfMonth;
        cellView.numberOfDaysInMonth = this.numberOfDaysInMonth;
        cellView.setIsSingleCalendarInContainer(this.calendarCountInContainer == 1);
        cellView.setupCalendarCell();
    }

    public void deselectDate() {
        this.selectedCellIndex = -1;
        redrawCalendar(false);
    }

    /**
     * Passes no convertView, so each call builds a new cell from the current state rather than
     * returning the one on screen.
     */
    public CalendarCellView getCalendarCellAtIndex(int index) {
        return (CalendarCellView) adapter.getView(index, null, this.calendarContainer);
    }

    public int getSelectedCellIndex() {
        return this.selectedCellIndex;
    }

    /**
     * Expects a selected cell; the index must not be -1.
     */
    public Date getSelectedDate() {
        return getCalendarCellAtIndex(this.selectedCellIndex).getDate();
    }

    @Override
    public void notifDetected(final String notificationName, Object observedObject, Object args) {

        ((Activity) this.getContext()).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (notificationName.equals("NOTIF_APP_DID_RESUME")) {
                    CalendarViewController.this.refreshCalendar();
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        // The adapter tags each cell with its Integer position. A tap selects the cell and then
        // runs the long-tap action too.
        if (v.getTag() instanceof Integer) {

            performItemClick(v, (Integer) v.getTag(), 0);
            onLongClick(v);
        }
    }

    public void onDateLongTap(Date date) {

        // Past dates only show the forecast tip. Today or later opens the forecast screen with the
        // Date passed as the "date" extra.
        if (DateHelper.isPastDate(date)) {
            new AlertDialog.Builder(this.getContext())
                    .setMessage(com.obdetra.libmoneywiz.R.string.FINANCIAL_FORECAST_TIP)
                    .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_DISMISS,
                            null).show();
        } else {
            Intent intent = new Intent(getContext(), UIForecastViewActivity.class);
            intent.putExtra("date", date);
            getContext().startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        performItemClick(v, position, id);

    }

    @Override
    public boolean onLongClick(View v) {
        // Returns true only when a day cell handled the press, so empty cells and other views let
        // the long press fall through.
        if (v instanceof CalendarCellView) {
            CalendarCellView cell = (CalendarCellView) v;
            if (cell.isEmptyCell()) {
                return false;
            } else {
                onDateLongTap(cell.getDate());
                return true;
            }
        }
        return false;


    }

    public void redrawCalendar(boolean animate) {
        this.redrawCalendarWithoutGridview(animate);
    }

    public void selectDate(Calendar date) {

        boolean monthChanged = false;
        Calendar helperDate = Calendar.getInstance();
        // Compares against midnight of the requested day.
        helperDate.setTime(DateHelper.timelessDateFromDate(date.getTime()));

        if (this.calendarSelectedMonth.get(Calendar.DAY_OF_YEAR) != helperDate.get(Calendar.DAY_OF_YEAR) || this.calendarSelectedMonth.get(Calendar.DAY_OF_YEAR) != helperDate.get(Calendar.DAY_OF_YEAR)) {
            monthChanged = true;
        }
        // setMonth keeps the passed Calendar itself as the displayed month.
        this.setMonth(date);
        this.redrawCalendar(monthChanged);

        // Scans fresh cells for the one whose day equals the requested date. If none matches, the
        // previous selection index is kept.
        for (int i = 0; i < 35; i++) {
            CalendarCellView currentCell = this.getCalendarCellAtIndex(i);
            if (!currentCell.isEmptyCell() && DateHelper.timelessDateFromDate(currentCell.getDate()).equals(DateHelper.timelessDateFromDate(helperDate.getTime()))) {
                this.selectedCellIndex = i;
                break;
            }
        }
    }

    public void selectDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        // Strips the time before delegating to the Calendar overload.
        calendar.setTime(DateHelper.timelessDateFromDate(date));
        this.selectDate(calendar);
    }

    public void selectDateCell(CalendarCellView cell) {
        // The position stored as the cell's tag becomes the selection, and the grid is redrawn
        // before the listener hears of it.
        this.selectedCellIndex = ((Integer) cell.getTag()).intValue();
        redrawCalendar(false);


        if (this.mOnCalendarViewControllerListener != null) {
            this.mOnCalendarViewControllerListener.didSelectDate(this, cell.getDate());
        }

    }

    public void selectFirstNonEmptyCell() {
        // Moves the selection forward, wrapping at 35, until it lands on a day cell. Every month
        // has at least 28 such cells, so the loop ends. Nothing happens when no cell is selected.
        if (this.selectedCellIndex != -1) {
            CalendarCellView cell = this.getCalendarCellAtIndex(this.selectedCellIndex);
            while (cell.isEmptyCell()) {
                this.selectedCellIndex = (this.selectedCellIndex + 1) % 35;
                cell = this.getCalendarCellAtIndex(this.selectedCellIndex);
            }
        }
    }

    public void selectInitialDate() {
        adapter.notifyDataSetChanged();
    }

    public void setCalendarCountInContainer(int calendarCountInContainer) {
        this.calendarCountInContainer = calendarCountInContainer;
    }

    /**
     * Recomputes the dots but does not redraw. Callers follow with redrawCalendar so the cells
     * pick up the new state.
     */
    public void setMonth(Calendar calendarMonth) {
        this.calendarSelectedMonth = calendarMonth;
        String monthName = new DateFormatSymbols(Locale.getDefault()).getMonths()[this.calendarSelectedMonth.get(Calendar.MONTH)];
        // First letter upper case and the rest lower case, followed by the year through "%s %d".
        monthName = monthName.substring(0, 1).toUpperCase(Locale.getDefault()) + monthName.substring(1).toLowerCase(Locale.getDefault());
        this.txtCalendarMonthYear.setText(String.format("%s %d", monthName, this.calendarSelectedMonth.get(Calendar.YEAR)));

        this.computeCellDots();
    }

    public void setOnCalendarViewControllerListener(OnCalendarViewControllerListener l) {
        this.mOnCalendarViewControllerListener = l;
    }

    /**
     * Only children the grid currently has are resized. The last column reuses the leftover pixels
     * from the latest getView call.
     */
    public void setSize(int calendarDisplayWidth) {
        this.calendarDisplayWidth = calendarDisplayWidth;
        int cellWidth = this.calendarDisplayWidth / CALENDAR_COLS;
        for (int i = 0; i < 35; i++) {
            CalendarCellView cell = (CalendarCellView) this.calendarContainer.getChildAt(i);

            if (i % CALENDAR_COLS == 6 && widthExtra > 0) {
                cell.setSize(cellWidth + widthExtra, cellWidth);
            } else {
                cell.setSize(cellWidth, cellWidth);
            }

        }
    }

    public void showMainDateLabel(boolean show) {
        // GONE also frees the label's space in the layout.
        if (show)
            txtCalendarMonthYear.setVisibility(View.VISIBLE);
        else
            txtCalendarMonthYear.setVisibility(View.GONE);
    }

    /**
     * Receives the date of the cell picked through selectDateCell.
     */
    public interface OnCalendarViewControllerListener {
        public void didSelectDate(CalendarViewController calendarController, Date selectedDate);
    }

    /**
     * Holds no items. getCount is fixed at 35, and each cell is built from the outer view's month
     * state.
     */
    private class InnerAdapter extends ArrayAdapter<String> {

        public InnerAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            return 35;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CalendarCellView cell = (CalendarCellView) convertView;
            int i = position;
            // Size and listeners are set once per new cell. A reused cell keeps the ones it
            // already has.
            if (cell == null) {
                cell = new CalendarCellView(getContext());
                setupCalendarViewCell(cell, i);

                int cellWidth = calendarDisplayWidth / 7;
                // With a width of 703 each cell is 100 pixels, the extra is 3, and column 6
                // becomes 103 pixels wide.
                widthExtra = calendarDisplayWidth - cellWidth * 7;
                if (i % 7 == 6) {
                    cell.setSize(cellWidth + widthExtra, cellWidth);
                } else {
                    cell.setSize(cellWidth, cellWidth);
                }

                cell.setOnClickListener(CalendarViewController.this);
                cell.setOnLongClickListener(CalendarViewController.this);
            }
            // Rebinding runs on every call because a reused view may have shown another position
            // or month.
            cell.position = i;

            cell.setDate(calendarSelectedMonth);
            cell.indexWeekendDay1 = indexWeekendDay1;
            cell.indexWeekendDay2 = indexWeekendDay2;
            cell.offsetCalendarDayTo1stDayOfMonth = offsetCalendarDayTo1stDayOfMonth;
            cell.numberOfDaysInMonth = numberOfDaysInMonth;
            cell.setupCalendarCell();

            // Cells outside the month always show zero dots, even if the arrays hold counts at
            // that index.
            if (!cell.isEmptyCell()) {
                cell.setGreenDotsCount(greenDots[i], redDots[i], grayDots[i]);
            } else {
                cell.setGreenDotsCount(0, 0, 0);
            }
            // onClick and selectDateCell read this tag as the cell's position.
            cell.setTag(Integer.valueOf(i));
            cell.setSelectedCell(i == selectedCellIndex);

            TextView dateLabel = (TextView) cell.findViewById(R.id.dateLabel);
            // An empty label marks a cell outside the month. Otherwise the label holds the day
            // number, which is checked against today to draw it in bold blue.
            if (!dateLabel.getText().toString().equals("")) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateLabel.getText().toString()));
                cal.set(Calendar.MONTH, calendarSelectedMonth.get(Calendar.MONTH));
                cal.set(Calendar.YEAR, calendarSelectedMonth.get(Calendar.YEAR));
                if (DateHelper.isTodayDate(cal.getTime())) {
                    dateLabel.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                    dateLabel.setTextColor(getResources().getColor(R.color.blue_mw2));
                }
            }

            return cell;
        }
    }

}
