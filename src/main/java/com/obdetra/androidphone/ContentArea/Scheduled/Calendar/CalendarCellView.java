/*
 * Renders one day cell of a month grid: an inflated layout holding a background image, a
 * day-number label and a row of three marker dots. The owner sets the public grid fields and the
 * display month through setDate, then calls setupCalendarCell to fill the label, the weekend flag
 * and the border image. setSelectedCell then paints the background and text colours from the
 * selection and weekend flags, so it relies on setupCalendarCell having run first. getDate turns
 * the label back into a Date within the stored month, and setGreenDotsCount shows or hides the
 * dots.
 */
package com.obdetra.androidphone.ContentArea.Scheduled.Calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.brivivik.androidphone_free.R;

import java.util.Calendar;
import java.util.Date;

public class CalendarCellView extends RelativeLayout {

    //-------------------------------------------------------------------------------------------

    public static int CALENDAR_COLS = 7;
    /**
     * The grid is CALENDAR_COLS by CALENDAR_ROWS, 35 cells, so position runs from 0 to 34; both
     * values are public and not final, and every index calculation in setupCalendarCell reads
     * them.
     */
    public static int CALENDAR_ROWS = 5;


    //-------------------------------------------------------------------------------------------
    // MARK:- Public properties


    public int position; // position on calendar from 0 - (CALENDAR_COLS * CALENDAR_ROWS - 1)
    /**
     * Number of leading cells before day 1; with the default 3, position 3 shows 1. Set it
     * together with numberOfDaysInMonth before calling setupCalendarCell.
     */
    public int offsetCalendarDayTo1stDayOfMonth=3; // offset of the 1st day of month in the calendar grid
    /**
     * Compared with position % CALENDAR_COLS, so only values 0 to CALENDAR_COLS-1 can ever mark a
     * column.
     */
    public int indexWeekendDay1; // column index of the 1st weekend day
    public int indexWeekendDay2; // column index of the 2nd weekend day



    //-------------------------------------------------------------------------------------------
    // MARK:- Public properties

    public int numberOfDaysInMonth=0; // number of days in calendar for this displayed month





    //-------------------------------------------------------------------------------------------
    // MARK:- Private properties

    private Calendar calendarSelectedMonth; // month displayed in this calendar

    private TextView dateLabel;
    private ImageView bgImageView;
    private LinearLayout viewDotImages;

    private boolean isSelectedCell;// is cell selected
    private boolean isEmptyCell=false; // is the day empty or does it have a day numeral
    private boolean isWeekendCell=false; // if cell is weekend cell it gets colored differently
    /**
     * Read only when setupCalendarCell picks the border image, so a change shows after the next
     * setup.
     */
    private boolean isSingleCalendarInContainer = true; // is this calendar the only calendar in the container; if not, the bottom row draws its bottom border




    //-------------------------------------------------------------------------------------------
    // MARK:- Lifecycle



    public CalendarCellView(Context context, AttributeSet attrs) {
        super(context, attrs);

        commonInit();
    }

    public CalendarCellView(Context context) {
        super(context);

        commonInit();
    }

    public CalendarCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        commonInit();
    }

    /**
     * Inflates the layout without attaching it and then adds it as the only child. It looks up the
     * three parts and appends exactly three hidden dot images, in the order green, red, grey, each
     * with a 4 dp right margin; setGreenDotsCount finds them by child index 0, 1 and 2, so that
     * order must stay.
     */
    private void commonInit() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedView = inflater.inflate(R.layout.card_calendar_item, this, false);
        addView(inflatedView);

        bgImageView = (ImageView)inflatedView.findViewById(R.id.bgImageView);
        dateLabel = (TextView)inflatedView.findViewById(R.id.dateLabel);
        viewDotImages = (LinearLayout)inflatedView.findViewById(R.id.viewDotImages);

        // Skipped in the layout editor preview.
        if (!isInEditMode()) {
            GraphicsHelper.applyCustomFont(getContext(), this);
        }

        ImageView dateLabeGreen = new ImageView(getContext());
        dateLabeGreen.setImageResource(R.drawable.calendar_event_marker_green_01);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = (int) GraphicsHelper.pxFromDp(getContext(), 4);
        layoutParams.setMargins(0, 0, margin, 0);
        dateLabeGreen.setVisibility(View.GONE);
        viewDotImages.addView(dateLabeGreen, layoutParams);

        ImageView dateLabelRed = new ImageView(getContext());
        dateLabelRed.setImageResource(R.drawable.calendar_event_marker_red_01);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        margin = (int) GraphicsHelper.pxFromDp(getContext(), 4);
        layoutParams2.setMargins(0, 0, margin, 0);
        dateLabelRed.setVisibility(View.GONE);
        viewDotImages.addView(dateLabelRed, layoutParams2);

        ImageView dateLabeGrey = new ImageView(getContext());
        dateLabeGrey.setImageResource(R.drawable.calendar_event_marker_grey_01);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        margin = (int) GraphicsHelper.pxFromDp(getContext(), 4);
        layoutParams3.setMargins(0, 0, margin, 0);
        dateLabeGrey.setVisibility(View.GONE);
        viewDotImages.addView(dateLabeGrey, layoutParams3);
    }





    //-------------------------------------------------------------------------------------------
    // MARK: - public methods


    public Date getDate() {

        // An empty label marks a cell outside the month, so there is no date for it. Otherwise the
        // label is parsed as the day of month and set on the calendar passed to setDate, whose
        // year and month are kept; setDate must have been called first.
        if (dateLabel.getText().toString().equals("")) {
            return null;
        }

        Calendar calendarTmp = calendarSelectedMonth;
        calendarTmp.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateLabel.getText().toString()));

        return calendarTmp.getTime();
    }

    
    public boolean isEmptyCell() {
        return isEmptyCell;
    }

    public boolean isSelectedCell() {
        return isSelectedCell;
    }

    public boolean isWeekendCell() {
        return isWeekendCell;
    }




    /**
     * Stores the reference given; getDate reads its year and month.
     */
    public void setDate(Calendar calendar) {
        calendarSelectedMonth = calendar;
    }

    /**
     * Only whether each count is above zero matters, so 1 and 5 look the same, and 0 or a negative
     * count hides that colour's dot.
     */
    public void setGreenDotsCount(int countGreen, int countRed, int countDarkGrey) {
        LinearLayout container =  viewDotImages;

        View dateLabelGreen = container.getChildAt(0);
        dateLabelGreen.setVisibility(countGreen > 0 ? View.VISIBLE : View.GONE);

        View dateLabelRed = container.getChildAt(1);
        dateLabelRed.setVisibility(countRed > 0 ? View.VISIBLE : View.GONE);

        View dateLabelGrey = container.getChildAt(2);
        dateLabelGrey.setVisibility(countDarkGrey > 0 ? View.VISIBLE : View.GONE);
    }

    public void setIsSingleCalendarInContainer(boolean isSingleInContainer) {
        isSingleCalendarInContainer = isSingleInContainer;
    }

    /**
     * A selected cell gets the grey230 background and blue text. An unselected cell gets grey246
     * in weekend columns or the table-row colour otherwise, with grey85 text. The weekend flag
     * comes from the last setupCalendarCell call.
     */
    public void setSelectedCell(boolean isSelected) {
        isSelectedCell = isSelected;

        if (isSelectedCell()) {

            // set cell background color
            bgImageView.setBackgroundColor(getResources().getColor(R.color.grey230));

            // change text color
            dateLabel.setTextColor(getResources().getColor(R.color.blue_mw2));

        }
        else {

            // set cell background color
            if (isWeekendCell()) {
                bgImageView.setBackgroundColor(getResources().getColor(R.color.grey246));
            }else {
                bgImageView.setBackgroundColor(getResources().getColor(R.color.color_tblRow2));
            }

            // change text color
            dateLabel.setTextColor(getResources().getColor(R.color.grey85));
        }

        dateLabel.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
    }

    /**
     * These are the layout parameters used by AbsListView children, so the parent is expected to
     * be an AbsListView such as a GridView.
     */
    public void setSize(int sizeW, int sizeH) {
        setLayoutParams(new AbsListView.LayoutParams(sizeW, sizeH));
    }


    public void setupCalendarCell() {
        // Starts by assuming the cell is empty and clears the flag only where a day number is
        // written.
        isEmptyCell = true;

        // set day label
        if ( ((position-offsetCalendarDayTo1stDayOfMonth) >= 0) &&
             ((position-offsetCalendarDayTo1stDayOfMonth) < numberOfDaysInMonth) ){

            isEmptyCell = false;

            dateLabel.setText(Integer.toString(position - offsetCalendarDayTo1stDayOfMonth + 1));
        }

        // days that overflow the grid wrap around into the first cells
        else if (offsetCalendarDayTo1stDayOfMonth + numberOfDaysInMonth > CALENDAR_COLS * CALENDAR_ROWS) {
            int endCellsCount = (numberOfDaysInMonth + offsetCalendarDayTo1stDayOfMonth) % (CALENDAR_COLS * CALENDAR_ROWS);
            if (endCellsCount > position) {
                isEmptyCell = false;
                dateLabel.setText(Integer.toString(position + CALENDAR_COLS * CALENDAR_ROWS - offsetCalendarDayTo1stDayOfMonth + 1));
            }
            else {
                dateLabel.setText("");
            }
        }
        else {
            dateLabel.setText("");
        }

        // color of a label is default
        dateLabel.setTextColor(getResources().getColor(R.color.grey85));

        //if day is a weekend day that gets marked
        isWeekendCell = false;
        // The weekend is decided by column alone, so empty cells in a weekend column are marked
        // too.
        if (position % CALENDAR_COLS == indexWeekendDay1 || position % CALENDAR_COLS == indexWeekendDay2) {
            isWeekendCell = true;
        }

        // setup borders
        if (position % CALENDAR_COLS == (CALENDAR_COLS-1)  &&  position > (CALENDAR_COLS*(CALENDAR_ROWS-1))) {
            // Last column of the last row: for position 34, 34 % 7 = 6 and 34 > 28. A single
            // calendar gives it the right-edge image, and a container with several calendars gives
            // it the image with both edges.
            bgImageView.setImageResource(isSingleCalendarInContainer ? R.drawable.calendar_cell_border_01_end_vertical : R.drawable.calendar_cell_border_01_end_both);
        }
        else if (position % CALENDAR_COLS == (CALENDAR_COLS-1)) {
            // Remaining last-column cells, positions 6, 13, 20 and 27, take the right-edge image.
            bgImageView.setImageResource(R.drawable.calendar_cell_border_01_end_vertical);
        }
        else if (position >= CALENDAR_COLS*(CALENDAR_ROWS-1)) {
            // Last-row cells other than the last column, positions 28 to 33, get the bottom-edge
            // image only when other calendars share the container.
            bgImageView.setImageResource(isSingleCalendarInContainer ? R.drawable.calendar_cell_border_01 : R.drawable.calendar_cell_border_01_end_horizontal);
        }
        else {
            bgImageView.setImageResource(R.drawable.calendar_cell_border_01);
        }
    }



}
