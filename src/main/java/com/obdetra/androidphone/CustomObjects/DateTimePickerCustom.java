/*
 * Lets the user pick a date, a time or both, by one of two paths chosen per device. Below
 * Lollipop, or when isBrokenSamsungDevice() holds, it fills this dialog with an inflated layout
 * that has a spinner DatePicker/TimePicker pair and a calendar-style DatePicker, switched by two
 * tab buttons. Otherwise show() opens the platform DatePickerDialog and, if time is wanted, chains
 * a TimePickerDialog after it. The setters always store their values in fields but touch the
 * inflated views only on the first path, so the platform path reads them when show() runs. Both
 * paths report through OnDateTimePickerListener.onDateSelected, and the platform path needs
 * setDate before show().
 */
package com.obdetra.androidphone.CustomObjects;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.brivivik.androidphone_free.R;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimePickerCustom extends com.obdetra.androidphone.CustomObjects.AlertDialog implements View.OnClickListener {

    /**
     * Values held in optionPicker; getDate uses them to choose which view supplies the result.
     */
    public static final int OPTION_PICKER = 0;
    public static final int OPTION_CALENDAR = 1;
    private static final String TAG = "DateTimePickerCustom";


    public interface OnDateTimePickerListener {
        void onDateSelected(DateTimePickerCustom dateTimePickerCustom, Date date);
    }

    private View btnPicker;
    private View btnCalendar;
    private View btnToday;
    private View btnDone;

    private View viewPickers;
    private DatePicker datePicker;
    private TimePicker timePicker;

    private DatePicker viewCalendar;

    private OnDateTimePickerListener mOnDateTimePickerListener;
    private Date date;
    private Date minDate;
    /**
     * Starts at -1 so the constructor's first setPickerOption(OPTION_PICKER) gets past the
     * equality guard and applies the tab state.
     */
    private int optionPicker = -1;

    private boolean showDatePicker = true;
    private boolean showTimePicker = true;
    private boolean showTodayButton;

    /**
     * The platform dialog opened by the latest show(); stays null until then.
     */
    private android.app.AlertDialog dialogPicker = null;
    private DialogInterface.OnDismissListener platformDismissListener = null;

    public DateTimePickerCustom(Context context) {
        // The themed context has to exist before the base dialog is built, so it is made in the
        // super call.
        super(userProperContext(context));

        // On the platform path commonInit never runs, so every view field stays null and each
        // method that touches them repeats this same version check.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || isBrokenSamsungDevice()) {
            commonInit();
            setPickerOption(OPTION_PICKER);
        }
    }

    private void commonInit() {
        //Create content view
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.component_unified_datetime_pickers, null);
        //taking reference to components
        btnPicker = view.findViewById(R.id.btnPicker);
        btnPicker.setOnClickListener(this);
        btnCalendar = view.findViewById(R.id.btnCalendar);
        btnCalendar.setOnClickListener(this);
        btnToday = view.findViewById(R.id.btnToday);
        btnToday.setOnClickListener(this);
        btnToday.setVisibility(View.GONE);
        btnDone = view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);

        viewPickers = view.findViewById(R.id.viewPickers);

        datePicker = (DatePicker) view.findViewById(R.id.datePicker);
        timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        // Follows the same 24-hour setting that the platform TimePickerDialog gets in show().
        timePicker.setIs24HourView(DateHelper.is24HourFormat());

        viewCalendar = (DatePicker) view.findViewById(R.id.viewCalendar);

        // Any exception while tuning the embedded CalendarView is printed and ignored, and the
        // calendar keeps its default look.
        try {
            CalendarView calendarView = viewCalendar.getCalendarView();
            calendarView.setShowWeekNumber(false);
            // setShownWeekCount exists only from API 16.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                calendarView.setShownWeekCount(5);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        viewCalendar.setVisibility(View.GONE);

        // Blocking descendant focus keeps the spinner's text fields from taking focus and bringing
        // up the soft keyboard.
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

        try {
            viewCalendar.getCalendarView().setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setView(view);

        // On this path the time spinner starts hidden, overriding the field's default of true, so
        // callers opt in with setShowTimePicker(true).
        setShowTimePicker(false);
    }

    private static boolean isBrokenSamsungDevice() {
        // True only when Build.MANUFACTURER matches the literal ignoring case, the API level is 21
        // or 22, and the default locale string doesn't start with "en". For example, "de_DE" on
        // API 22 gives true and "en_US" gives false.
        return ("samsung".equalsIgnoreCase(Build.MANUFACTURER)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 && !Locale.getDefault().toString().toLowerCase(Locale.getDefault()).startsWith("en"));
    }

    private void setPickerOption(int pickerOption) {
        // Clicking the tab that is already selected does nothing.
        if (optionPicker == pickerOption)
            return;

        // Stored on both paths; getDate reads it to decide whether the time spinner counts.
        this.optionPicker = pickerOption;

        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP || isBrokenSamsungDevice()){

            if (pickerOption == OPTION_PICKER) {

                // The pressed state marks the active tab, so the two buttons act as a toggle.
                btnPicker.setPressed(true);
                btnCalendar.setPressed(false);

                viewPickers.setVisibility(View.VISIBLE);
                viewCalendar.setVisibility(View.GONE);

            } else {

                btnPicker.setPressed(false);
                btnCalendar.setPressed(true);

                viewPickers.setVisibility(View.GONE);
                viewCalendar.setVisibility(View.VISIBLE);
            }
        }
    }

    private static Context userProperContext(Context context) {

        // On the flagged devices the dialog uses the Holo light dialog theme instead of the
        // caller's.
        return isBrokenSamsungDevice() ? new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog) : context;
    }

    public void setDate(Date date) {

        // Always stored, because show() on the platform path seeds its dialogs from it.
        this.date = date;

        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP || isBrokenSamsungDevice()){

            // The date is split into fields in the default time zone. Seconds and milliseconds
            // never reach the pickers, and both date views get the same day so switching tabs
            // shows one date.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

            viewCalendar.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
    }

    public void setMinDate(Date date) {

        this.minDate = date;

        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP || isBrokenSamsungDevice()){

            // Only the spinner date picker gets the limit, not viewCalendar; on the platform path
            // show() applies minDate to its dialog.
            datePicker.setMinDate(date.getTime());
        }
    }

    public Date getDate() {

        // Starts from today as returned by DateHelper.timelessDateFromDate, then overwrites
        // fields. In picker mode year to minute come from the spinners; in calendar mode only the
        // day changes and the time stays as timelessDateFromDate left it.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateHelper.timelessDateFromDate(calendar.getTime()));

        if (optionPicker == OPTION_PICKER) {
            calendar.set(Calendar.YEAR, datePicker.getYear());
            calendar.set(Calendar.MONTH, datePicker.getMonth());
            calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        } else {
            calendar.set(Calendar.YEAR, viewCalendar.getYear());
            calendar.set(Calendar.MONTH, viewCalendar.getMonth());
            calendar.set(Calendar.DAY_OF_MONTH, viewCalendar.getDayOfMonth());
        }

        return calendar.getTime();
    }

    public void hideDatePickerDaySelector() {
        try {
            // Looks up the date picker's "mDatePicker" field by reflection, then scans that
            // field's type for "mDayPicker" or "mDaySpinner" and hides the view it reads. Any
            // exception is printed, and the day selector then stays visible.
            for (Field field : datePicker.getClass().getDeclaredFields()) {
                if (field.getName().equals("mDatePicker")) {
                    field.setAccessible(true);
                    Object obj = new Object();
                    for (Field inField : field.getType().getDeclaredFields()) {
                        if ("mDayPicker".equals(inField.getName())
                                || "mDaySpinner".equals(inField.getName())) {
                            inField.setAccessible(true);
                            obj = inField.get(datePicker);
                            ((View) obj).setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The calendar tab is also hidden. INVISIBLE still takes up its layout space, so the other
        // buttons don't move.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP || isBrokenSamsungDevice()){
            viewCalendar.setVisibility(View.GONE);
            btnCalendar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {

        if (v == btnPicker) {
            setPickerOption(OPTION_PICKER);
        } else if (v == btnCalendar) {
            setPickerOption(OPTION_CALENDAR);
        } else if (v == btnToday) {

            // Today reports the current date with its time cleared, ignoring the pickers, and then
            // closes the dialog.
            if (mOnDateTimePickerListener != null)
                mOnDateTimePickerListener.onDateSelected(this, DateHelper.timelessDateFromDate(new Date()));

            dismiss();

        } else if (v == btnDone) {

            // The listener gets getDate() before dismiss() runs.
            if (mOnDateTimePickerListener != null)
                mOnDateTimePickerListener.onDateSelected(this, getDate());

            dismiss();
        }
    }

    public void setOnDateTimePickerCustom(OnDateTimePickerListener listener) {

        this.mOnDateTimePickerListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {

        // dialogPicker is set only after show() has run, so a listener set earlier on the platform
        // path is kept and applied when show() opens the platform dialog.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && !isBrokenSamsungDevice()){

            this.platformDismissListener = listener;
            if(dialogPicker != null)
                this.dialogPicker.setOnDismissListener(listener);
        }
        else{
            // On the custom path the listener belongs to this dialog itself.
            super.setOnDismissListener(listener);
        }
    }

    public void setShowDatePicker(boolean showDatePicker) {

        this.showDatePicker = showDatePicker;

        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP || isBrokenSamsungDevice()){

            // The two tab buttons only switch between date views, so they hide and show along with
            // the date picker.
            if (showDatePicker) {
                datePicker.setVisibility(View.VISIBLE);
                btnCalendar.setVisibility(View.VISIBLE);
                btnPicker.setVisibility(View.VISIBLE);
            } else {
                datePicker.setVisibility(View.GONE);
                btnCalendar.setVisibility(View.GONE);
                btnPicker.setVisibility(View.GONE);
            }
        }
    }

    public void setShowTimePicker(boolean showTimePicker) {

        this.showTimePicker = showTimePicker;

        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP || isBrokenSamsungDevice()){

            if (showTimePicker) {
                timePicker.setVisibility(View.VISIBLE);
            } else {
                timePicker.setVisibility(View.GONE);
            }
        }
    }

    public void show() {

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && !isBrokenSamsungDevice()){

            // Captured by the callbacks below, which overwrite only the fields the user picks.
            // Anything not picked keeps the stored value: for a stored 10:30:15 with date-only
            // picking, the new day keeps 10:30:15.
            Calendar calendarReturnDate = Calendar.getInstance();
            calendarReturnDate.setTime(date);

            if(showDatePicker){

                // Used only to seed the date dialog's starting year, month and day.
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);

                DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), android.R.style.Theme_Material_Light_Dialog, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        calendarReturnDate.set(Calendar.YEAR, year);
                        calendarReturnDate.set(Calendar.MONTH, monthOfYear);
                        calendarReturnDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        // The time dialog opens only after a date is set, seeded with the stored
                        // time. It is never put in dialogPicker, so the dismiss listener follows
                        // the date dialog.
                        if(showTimePicker){

                            TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                                    calendarReturnDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                    calendarReturnDate.set(Calendar.MINUTE, minute);

                                    if (mOnDateTimePickerListener != null)
                                        mOnDateTimePickerListener.onDateSelected(DateTimePickerCustom.this, calendarReturnDate.getTime());
                                }
                            }, calendarReturnDate.get(Calendar.HOUR_OF_DAY), calendarReturnDate.get(Calendar.MINUTE), DateHelper.is24HourFormat());

                            timePickerDialog.show();
                        }
                        else{

                            if (mOnDateTimePickerListener != null)
                                mOnDateTimePickerListener.onDateSelected(DateTimePickerCustom.this, calendarReturnDate.getTime());
                        }
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                // The neutral button reports today's date with its time cleared, without going
                // through onDateSet.
                if (showTodayButton) {
                    datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getString(com.obdetra.libmoneywiz.R.string.BTN_TODAY), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (mOnDateTimePickerListener != null)
                                mOnDateTimePickerListener.onDateSelected(DateTimePickerCustom.this, DateHelper.timelessDateFromDate(new Date()));
                        }
                    });
                }

                // The minimum applies only to the date dialog.
                if(minDate != null){
                    datePickerDialog.getDatePicker().setMinDate(minDate.getTime());
                }

                datePickerDialog.show();
                dialogPicker = datePickerDialog;
                // Attached after show(). If no listener was set, this passes null.
                dialogPicker.setOnDismissListener(platformDismissListener);
            }
            else{

                // Time only: the reported date keeps the stored day.
                if(showTimePicker){

                    TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                            calendarReturnDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendarReturnDate.set(Calendar.MINUTE, minute);

                            if(mOnDateTimePickerListener != null)
                                mOnDateTimePickerListener.onDateSelected(DateTimePickerCustom.this, calendarReturnDate.getTime());
                        }
                    }, calendarReturnDate.get(Calendar.HOUR_OF_DAY), calendarReturnDate.get(Calendar.MINUTE), DateHelper.is24HourFormat());

                    timePickerDialog.show();
                    dialogPicker = timePickerDialog;
                    dialogPicker.setOnDismissListener(platformDismissListener);
                }
                else{
                    // With both pickers off nothing is shown and the listener is never called. The
                    // new Exception only supplies a stack trace for the log.
                    Log.e(TAG, "no picker type set to be displayed", new Exception());
                }
            }
        }
        else{
            // Shows this dialog with the layout that commonInit inflated.
            super.show();
        }
    }

    public void showTodayButton() {

        this.showTodayButton = true;

        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP || isBrokenSamsungDevice()){

            // The custom path shows the button at once; the platform path adds it when show()
            // runs.
            btnToday.setVisibility(View.VISIBLE);
        }
    }
}
