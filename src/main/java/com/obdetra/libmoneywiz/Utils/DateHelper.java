/*
 * Static date helpers built on java.util.Calendar and Joda-Time, working in the device's default
 * time zone and, unless a method picks Locale.US, its default locale. They compare, format and
 * parse dates, retrying sync strings through a chain of fallback patterns. They also turn
 * TimePeriodEnum and ReportTimePeriodEnum codes into start and end instants, and split a range
 * into boundary dates for budget reporting. Periods are passed as Calendar field constants such as
 * Calendar.MONTH and can be mapped to and from the NS*CalendarUnit values. Two static fields, the
 * month-name list and the sync formatter, are filled on first use and then shared, and the
 * resource and 24-hour lookups go through AppDelegate's context.
 */
package com.obdetra.libmoneywiz.Utils;

import android.content.Context;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.LocalDate;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.Seconds;
import org.joda.time.Weeks;
import org.joda.time.Years;

public class DateHelper {

	/**
	 * Filled by the first monthName call in the locale of that moment; nothing here rebuilds it,
	 * so a later language change keeps the first names.
	 */
	private static ArrayList<String> monthNames = null;

	/**
	 * Twelve-hour clock ("hh") with an am/pm marker, unlike the sync pattern below.
	 */
	public static final String APN_DATE_FORMAT = "yyyy-MM-dd hh:mm:ss a";
	/**
	 * 24-hour clock with an RFC 822 zone offset such as +0100; the sync paths format and parse it
	 * with Locale.US so digits and markers don't follow the device locale.
	 */
	public static final String SYNC_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";

	/**
	 * Built once by syncDateFormatter() and then shared by every sync format and parse call.
	 */
	private static DateFormat syncDateFormatter = null;

	/**
	 * Each NS* value is a single bit, paired with a Calendar field by the two unit-conversion
	 * methods; they differ from the Calendar field numbers, e.g. NSDayCalendarUnit is 16 while
	 * Calendar.DAY_OF_MONTH is 5.
	 */
	public static final int NSYearCalendarUnit = 4;
	public static final int NSMonthCalendarUnit = 8;
	public static final int NSDayCalendarUnit = 16;
	public static final int NSHourCalendarUnit = 32;
	public static final int NSMinuteCalendarUnit = 64;
	public static final int NSSecondCalendarUnit = 128;
	public static final int NSWeekCalendarUnit = 256;
	public static final int NSCalendarUnitWeekOfYear = 8192;
	public static final int NSCalendarUnitTimeZone = 2097152;

	/**
	 * Period codes read by timePeriodStartDate and timePeriodEndDate; codes 0 to 7 also index the
	 * title array in timePeriodString. TimePeriodToday is -1, outside the 0 to TimePeriodCount - 1
	 * run of the other codes.
	 */
	@SuppressWarnings({ "deprecation", "static-access" })
	public class TimePeriodEnum {
		public static final int TimePeriodThisWeek = 0;
		public static final int TimePeriodThisMonth = 1;
		public static final int TimePeriodThisYear = 2;
		public static final int TimePeriodNextWeek = 3;
		public static final int TimePeriodNextMonth = 4;
		public static final int TimePeriodNext3Months = 5;
		public static final int TimePeriodNextYear = 6;
		public static final int TimePeriodBeforeNow = 7;
		public static final int TimePeriodAfterNow = 8;
		public static final int TimePeriodCount = 9;
		public static final int TimePeriodToday = -1;
	};

	/**
	 * Report period codes read by the forecast and ForPeriod start and end methods; each value is
	 * also the index of its title in reportTimePeriodString, and ReportTimePeriodCount (13) equals
	 * that array's length.
	 */
	@SuppressWarnings("static-access")
	public class ReportTimePeriodEnum {
		public static final int ReportTimePeriodThisMonth = 0;
		public static final int ReportTimePeriodLastMonth = 1;
		public static final int ReportTimePeriodLast3Month = 2;
		public static final int ReportTimePeriodLast6Month = 3;
		public static final int ReportTimePeriodLast12Month = 4;
		public static final int ReportTimePeriodThisYear = 5;
		public static final int ReportTimePeriodCustom = 6;
		public static final int ReportTimePeriodAllTime = 7;
		public static final int ReportTimePeriodNextMonth = 8;
		public static final int ReportTimePeriodNext3Months = 9;
		public static final int ReportTimePeriodNext6Months = 10;
		public static final int ReportTimePeriodNext12Months = 11;
		public static final int ReportTimePeriodLastYear = 12;

		public static final int ReportTimePeriodCount = 13;
	};

	/**
	 * Exactly 1000 years before the current moment, keeping today's time of day;
	 * timePeriodStartDate uses it as the open start of TimePeriodBeforeNow.
	 */
	public static Date distantPast() {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(new Date());
		cal1.add(Calendar.YEAR, -1000);
		return cal1.getTime();
	}

	/**
	 * 1000 years after now; the open end of TimePeriodAfterNow in timePeriodEndDate.
	 */
	public static Date distantFuture() {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(new Date());
		cal1.add(Calendar.YEAR, 1000);
		return cal1.getTime();
	}

	/**
	 * Index 0 is Sunday, so a Calendar.DAY_OF_WEEK value (Sunday = 1) must be reduced by one
	 * first; an index outside 0..6 throws IndexOutOfBoundsException. The list is rebuilt from
	 * resources on every call, unlike monthName.
	 */
	public static String weekDayName(int day) {

		ArrayList<String> names = new ArrayList<String>();
		names.add(AppDelegate.getContext().getResources().getString(R.string.WEEK_DAY_NAME_SUNDAY));
		names.add(AppDelegate.getContext().getResources().getString(R.string.WEEK_DAY_NAME_MONDAY));
		names.add(AppDelegate.getContext().getResources().getString(R.string.WEEK_DAY_NAME_TUESDAY));
		names.add(AppDelegate.getContext().getResources().getString(R.string.WEEK_DAY_NAME_WEDNESDAY));
		names.add(AppDelegate.getContext().getResources().getString(R.string.WEEK_DAY_NAME_THURSDAY));
		names.add(AppDelegate.getContext().getResources().getString(R.string.WEEK_DAY_NAME_FRIDAY));
		names.add(AppDelegate.getContext().getResources().getString(R.string.WEEK_DAY_NAME_SATURDAY));

		return names.get(day);
	}

	/**
	 * The month index is 0-based like Calendar.MONTH (0 = January, 11 = December); anything
	 * outside 0..11 throws.
	 */
	public static String monthName(int month) {

		if (monthNames == null) {
			monthNames = new ArrayList<String>();
			monthNames.add(AppDelegate.getContext().getResources().getString(R.string.MONTH_NAME_JANUARY));
			monthNames.add(AppDelegate.getContext().getResources().getString(R.string.MONTH_NAME_FEBRUARY));
			monthNames.add(AppDelegate.getContext().getResources().getString(R.string.MONTH_NAME_MARCH));
			monthNames.add(AppDelegate.getContext().getResources().getString(R.string.MONTH_NAME_APRIL));
			monthNames.add(AppDelegate.getContext().getResources().getString(R.string.MONTH_NAME_MAY));
			monthNames.add(AppDelegate.getContext().getResources().getString(R.string.MONTH_NAME_JUNE));
			monthNames.add(AppDelegate.getContext().getResources().getString(R.string.MONTH_NAME_JULY));
			monthNames.add(AppDelegate.getContext().getResources().getString(R.string.MONTH_NAME_AUGUST));
			monthNames.add(AppDelegate.getContext().getResources().getString(R.string.MONTH_NAME_SEPTEMBER));
			monthNames.add(AppDelegate.getContext().getResources().getString(R.string.MONTH_NAME_OCTOBER));
			monthNames.add(AppDelegate.getContext().getResources().getString(R.string.MONTH_NAME_NOVEMBER));
			monthNames.add(AppDelegate.getContext().getResources().getString(R.string.MONTH_NAME_DECEMBER));
		}

		return monthNames.get(month);
	}

	/**
	 * Counts back from midnight today, not from now, so countDays 0 gives today's midnight and a
	 * negative count lands in the future.
	 */
	public static Date dateWithDaysCountAgo(int countDays) {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(timelessDateFromDate(cal1.getTime()));
		cal1.add(Calendar.DATE, -countDays);

		return cal1.getTime();
	}

	/**
	 * Month is 0-based. The Calendar is lenient, so out-of-range fields roll over: month 12
	 * becomes January of _year + 1 and day 32 of a 31-day month becomes the 1st of the next;
	 * methods below rely on this when they pass month + 1 or day + 1. Time and milliseconds are
	 * zeroed, giving local midnight.
	 */
	public static Date dateWithYear(int _year, int _month, int _day) {

		Calendar cal = Calendar.getInstance();
		cal.set(_year, _month, _day, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTime();
	}

	/**
	 * Milliseconds are cleared here, as in the 3-argument form.
	 */
	public static Date dateWithYear(int _year, int _month, int _day, int _hour, int _min, int _sec) {

		Calendar cal = Calendar.getInstance();
		// Hours use the 0-23 field and overflow rolls the same way, e.g. hour 24 becomes midnight
		// of the next day.
		cal.set(_year, _month, _day, _hour, _min, _sec);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Falls back to the 12-hour answer (false) when AppDelegate has no context yet.
	 */
	public static boolean is24HourFormat() {
		if (AppDelegate.getContext() != null) {
			return android.text.format.DateFormat.is24HourFormat(AppDelegate.getContext());
		}
		return false;
	}

	/**
	 * True only when date lies strictly before laterThanDate; equal instants and any null give
	 * false.
	 */
	public static boolean isDateEarlierThanDate(Date date, Date laterThanDate) {
		if (date == null || laterThanDate == null)
			return false;

		if (laterThanDate.getTime() == date.getTime())
			return false;

		return (laterThanDate.getTime() - date.getTime()) > 0;
	}

	/**
	 * True when date is before or equal to checkDate; nulls give false.
	 */
	public static boolean isDateEarlierOrSameAsDate(Date date, Date checkDate) {
		if (date == null || checkDate == null)
			return false;
		return (checkDate.getTime() - date.getTime()) >= 0;
	}

	/**
	 * Despite the parameter name, true when the first argument lies strictly after the second;
	 * equality and nulls give false.
	 */
	public static boolean isDateLaterThanDate(Date date, Date laterThanDate) {
		if (date == null || laterThanDate == null)
			return false;

		if (laterThanDate.getTime() == date.getTime())
			return false;

		return (laterThanDate.getTime() - date.getTime()) < 0;
	}

	/**
	 * True when date is after or equal to the second argument; nulls give false.
	 */
	public static boolean isDateLaterOrSameAsDate(Date date, Date laterThanDate) {
		if (date == null || laterThanDate == null)
			return false;

		return (laterThanDate.getTime() - date.getTime()) <= 0;
	}

	/**
	 * Both ends are exclusive: a dateCheck equal to dateFrom or dateTo returns false.
	 */
	public static boolean isDateFromToEnd(Date dateFrom, Date dateTo, Date dateCheck) {
		if (dateFrom == null || dateTo == null || dateCheck == null)
			return false;

		return dateCheck.after(dateFrom) && dateCheck.before(dateTo);
	}

	/**
	 * Fields are read in the default zone. With ignoreTimePart only year, month and day must
	 * match; otherwise hour and minute must match too, while seconds and milliseconds are never
	 * compared.
	 */
	public static boolean isDateSameAsDate(Date date, Date sameAs, boolean ignoreTimePart) {
		if (date == null || sameAs == null)
			return false;

		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date);

		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(sameAs);

		if (ignoreTimePart)
			return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
					&&
					cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
					cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH));
		else
			return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
					&&
					cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
					cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH) &&
					cal1.get(Calendar.HOUR_OF_DAY) == cal2.get(Calendar.HOUR_OF_DAY) &&
					cal1.get(Calendar.MINUTE) == cal2.get(Calendar.MINUTE));
	}

	/**
	 * Medium date plus short time in the default locale; a null date gives an empty string rather
	 * than an exception.
	 */
	public static String dateToString(Date date) {

		if (date == null)
			return "";

		DateFormat format = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT, Locale.getDefault());
		format.setLenient(false);
		return format.format(date);

	}

	public static String dateToString(Date date, String format_str) {

		if (date == null)
			return "";

		Locale currentLocale = Locale.getDefault();

		// "QQ" is not a SimpleDateFormat pattern, so it is handled by hand as the quarter number:
		// month index 7 gives 7 / 3 + 1 = 3, returned as "03".
		if (format_str.equals("QQ")) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			return "0" + (cal.get(Calendar.MONTH) / 3 + 1); // return quarter
		}

		SimpleDateFormat format = new SimpleDateFormat(format_str, currentLocale);
		format.setLenient(false);
		// For the sync pattern the formatter is rebuilt with Locale.US, matching the locale that
		// syncDateFormatter and dateFromSyncString use.
		if (format_str.equals(SYNC_DATE_FORMAT)) {
			currentLocale = Locale.US;
			format = new SimpleDateFormat(format_str, currentLocale);
			format.setLenient(false);

		}
		return format.format(date);

	}

	/**
	 * The 24-hour "HH" is used, as there is no am/pm marker. It returns null on a parse
	 * failure.
	 */
	public static Date dateFromString(String dateStr) {
		Date date = null;
		try {
			// Non-lenient, so out-of-range fields such as month 13 make the parse fail and the
			// method return null instead of rolling over.
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			formatter.setLenient(false);
			date = formatter.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date;
	}

	/**
	 * Null or empty input gives null. Only the sync pattern gets fallbacks; any other format is
	 * tried once, and because every exception is swallowed a failure also gives null.
	 */
	public static Date dateFromString(String dateStr, String format) {
		Date date = null;

		if (dateStr == null)
			return null;

		if (dateStr.length() <= 0)
			return null;

		Locale currentLocale = Locale.getDefault();
		try {
			// Integer.parseInt on the first character throws for a non-digit and the empty catch
			// keeps the default locale, so Locale.US is used only for a sync-format string that
			// starts with a digit.
			if (dateStr.length() > 0) {
				String firstChar = dateStr.substring(0, 1);
				Integer first = Integer.parseInt(firstChar);

				if (first >= 0 && first <= 9) {
					if (format.equals(SYNC_DATE_FORMAT)) {
						currentLocale = Locale.US;
					}
				}
			}
		} catch (Exception e) {
		}

		try {
			DateFormat formatter = new SimpleDateFormat(format, currentLocale);
			formatter.setLenient(false);
			date = formatter.parse(dateStr);
		} catch (Exception ex) {
		}

		// Fallbacks for sync strings, tried in order until one parses: a 24-hour field with an
		// am/pm marker, a 12-hour field with the marker, the plain sync pattern in the chosen
		// locale, and finally the plain pattern in the default locale. A pattern containing "a"
		// only matches text that has a marker.
		if (date == null && format.equals(SYNC_DATE_FORMAT)) {
			// yyyy-MM-dd HH:mm:ss a Z
			if (date == null) {
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss a Z", currentLocale);
				formatter.setLenient(false);

				try {
					date = formatter.parse(dateStr);
				} catch (Exception ex) {
				}
			}

			// yyyy-MM-dd hh:mm:ss a Z
			if (date == null) {
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a Z", currentLocale);
				formatter.setLenient(false);

				try {
					date = formatter.parse(dateStr);
				} catch (Exception ex) {
				}
			}

			// yyyy-MM-dd HH:mm:ss Z
			if (date == null) {
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", currentLocale);
				formatter.setLenient(false);

				try {
					date = formatter.parse(dateStr);
				} catch (Exception ex) {
				}
			}

			// yyyy-MM-dd HH:mm:ss Z
			if (date == null) {
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
				formatter.setLenient(false);

				try {
					date = formatter.parse(dateStr);
				} catch (Exception ex) {
				}
			}

		}

		return date;
	}

	/**
	 * Creates the shared Locale.US sync formatter on first call; each later call returns that same
	 * instance.
	 */
	public static DateFormat syncDateFormatter() {

		if (syncDateFormatter != null)
			return syncDateFormatter;
		syncDateFormatter = new SimpleDateFormat(SYNC_DATE_FORMAT, Locale.US);
		return syncDateFormatter;

	}

	/**
	 * Output follows SYNC_DATE_FORMAT in Locale.US, with a 24-hour time and a numeric zone offset
	 * taken from the default time zone.
	 */
	public static String dateToSyncString(Date date) {
		return syncDateFormatter().format(date);
	}

	public static Date dateFromSyncString(String dateStr) {

		Date date = null;

		if (dateStr == null || dateStr.length() <= 0)
			return null;

		DateFormat formatter = syncDateFormatter();

		// Leniency is switched off on the shared cached instance, so it stays off for every later
		// user of syncDateFormatter().
		formatter.setLenient(false);
		Locale currentLocale = Locale.US;
		try {
			date = formatter.parse(dateStr);
		} catch (Exception ex) {
		}

		// Same fallback order as the sync branch of dateFromString, but always in Locale.US; null
		// is returned when none parses.
		if (date == null) {

			// yyyy-MM-dd HH:mm:ss a Z
			if (date == null) {
				formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss a Z", currentLocale);
				formatter.setLenient(false);

				try {
					date = formatter.parse(dateStr);
				} catch (Exception ex) {
				}
			}

			// yyyy-MM-dd hh:mm:ss a Z
			if (date == null) {
				formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a Z", currentLocale);
				formatter.setLenient(false);

				try {
					date = formatter.parse(dateStr);
				} catch (Exception ex) {
				}
			}

			// yyyy-MM-dd HH:mm:ss Z
			if (date == null) {
				formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", currentLocale);
				formatter.setLenient(false);

				try {
					date = formatter.parse(dateStr);
				} catch (Exception ex) {
				}
			}

		}

		return date;

	}

	public static String stringValue(Date date) {
		return stringDateTimeValue(date);
	}

	/**
	 * Date only, in the default locale's medium style.
	 */
	public static String stringDateValue(Date date) {
		DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.getDefault());
		df.setLenient(false);
		return df.format(date);
	}

	/**
	 * Fixed pattern: month abbreviation, day, year and 24-hour time with seconds, with the month
	 * text following the default locale.
	 */
	public static String stringDateValueDebug(Date date) {
		DateFormat df = new SimpleDateFormat("MMM dd yyyy HH:mm:ss", Locale.getDefault());
		df.setLenient(false);
		return df.format(date);
	}

	/**
	 * Follows the device's 12/24-hour setting through Android's getTimeFormat with AppDelegate's
	 * application context.
	 */
	public static String stringTimeValue(Date date) {
		DateFormat df = android.text.format.DateFormat.getTimeFormat(AppDelegate.getAppContext());
		df.setLenient(false);
		return df.format(date);
	}

	/**
	 * Joins the medium date and the device-setting time with one space; stringValue returns this
	 * same text.
	 */
	public static String stringDateTimeValue(Date date) {
		DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.getDefault());
		df.setLenient(false);
		String result = df.format(date);

		df = android.text.format.DateFormat.getTimeFormat(AppDelegate.getAppContext());
		df.setLenient(false);

		return result + " " + df.format(date);
	}

	/**
	 * Takes year, month and day of date in the default zone and sets hour and minute; seconds and
	 * milliseconds are not reset, so they come from the moment of the call.
	 */
	public static Date dateWithDate(Date date, int hours, int minutes) {
		Calendar c = Calendar.getInstance();
		c.set(yearFromDate(date), monthFromDate(date), dayFromDate(date), hours, minutes);
		return c.getTime();
	}

	/**
	 * A null date gives 0 here and in monthFromDate and dayFromDate; in monthFromDate that is the
	 * same value as January.
	 */
	public static int yearFromDate(Date date) {
		if (date == null)
			return 0;

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		return cal.get(Calendar.YEAR);
	}

	public static int monthFromDate(Date date) {
		if (date == null)
			return 0;

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		return cal.get(Calendar.MONTH); // 0-based: January is 0
	}

	public static int dayFromDate(Date date) {
		if (date == null)
			return 0;

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		return cal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Order is date1 minus date2, in whole 24-hour blocks; integer division truncates toward zero,
	 * so +36 hours gives 1 and -36 hours gives -1.
	 */
	public static int daysBetweenDate(Date date1, Date date2) {
		if (date1 == null || date2 == null)
			return 0;

		return (int) ((date1.getTime() - date2.getTime()) / 86400000);
	}

	/**
	 * Order is reversed here: date2 minus date1. The quotient is computed in float and cast, so 47
	 * hours gives 1.958 and truncates to 1.
	 */
	public static int daysBetweenFromDate(Date date1, Date date2) {
		if (date1 == null || date2 == null)
			return 0;

		return (int) ((date2.getTime() - date1.getTime()) / (1000f * 60f * 60f * 24f));
	}

	/**
	 * With isTimeless both dates first move to their local midnight, so 23:00 to 01:00 the next
	 * day counts as 1 day instead of 0.
	 */
	public static int daysBetweenFromDate(Date date1, Date date2, boolean isTimeless) {
		if (date1 == null || date2 == null)
			return 0;

		if (isTimeless) {
			return (int) ((timelessDateFromDate(date2).getTime() - timelessDateFromDate(date1).getTime()) / (1000f * 60f * 60f * 24f));
		} else {
			return (int) ((date2.getTime() - date1.getTime()) / (1000f * 60f * 60f * 24f));
		}

	}

	/**
	 * Milliseconds, positive when date1 is later; a null argument gives 0, the same as equal
	 * dates.
	 */
	public static long timeIntervalSinceDate(Date date1, Date date2) {

		if (date1 == null || date2 == null)
			return 0;

		return (date1.getTime() - date2.getTime());
	}

	/**
	 * Positive for future dates, negative once date1 has passed.
	 */
	public static long timeIntervalSinceNow(Date date1) {

		if (date1 == null)
			return 0;

		return (date1.getTime() - (new Date()).getTime());
	}

	/**
	 * The interval is in seconds, because dateByAddingTimeInterval adds Calendar.SECOND.
	 */
	public static Date dateWithTimeIntervalSinceNow(int interval) {
		return dateByAddingTimeInterval(new Date(), interval);
	}

	/**
	 * Adds whole seconds through Calendar, so a negative inc_int moves back in time.
	 */
	public static Date dateByAddingTimeInterval(Date date1, int inc_int) {

		Calendar cal = Calendar.getInstance();
		cal.setTime(date1);
		cal.add(Calendar.SECOND, inc_int);
		return cal.getTime();
	}

	/**
	 * Accepts the 24 hours starting at today's local midnight: 0 ms after midnight counts as
	 * today, 86400000 ms after does not.
	 */
	public static boolean isTodayDate(Date date) {
		if (date == null)
			return false;

		Date toDayDate = timelessDateFromDate(new Date());

		long dif1 = date.getTime() - toDayDate.getTime();

		return (dif1 >= 0 && dif1 < 86400000); // one day in milliseconds
	}

	/**
	 * The variable holds today's midnight; yesterday is the 24 hours just before it, so midnight
	 * itself is not yesterday.
	 */
	public static boolean isYesterdayDate(Date date) {
		if (date == null)
			return false;
		Date yesterdayDate = timelessDateFromDate(new Date());

		long dif = date.getTime() - yesterdayDate.getTime();

		return (dif < 0 && dif >= -86400000); // one day in milliseconds
	}

	/**
	 * True only for dates strictly earlier than the current moment.
	 */
	public static boolean isPastDate(Date date) {
		if (date == null)
			return false;

		return timeIntervalSinceNow(date) < 0;

	}

	/**
	 * True when date is less than timeInterval milliseconds before now, and also for any future
	 * date, where the difference is negative. date must not be null.
	 */
	public static boolean isInPastMoreThan(Date date, long timeInterval) {

		Date now = new Date();
		long fromNowInterval = now.getTime() - date.getTime();

		return fromNowInterval < timeInterval;
	}

	/**
	 * Counts whole periods of count units from the start's midnight to endDate. DAY_OF_MONTH with
	 * count 2 over 5 days gives 2; WEEK_OF_YEAR with count 1 over 20 days gives 20 / 7 = 2; MONTH
	 * with count 3 over a period of 1 year 3 months gives 15 / 3 = 5. Start after end, count 0 and
	 * any other unit all give 0, so the divisions never see zero.
	 */
	public static int numberOfPeriodsFromStartDate(Date startDate, Date endDate, int periodUnit, int count) {

		if (startDate == null || endDate == null)
			return 0;

		if (DateHelper.isDateLaterThanDate(startDate, endDate))
			return 0;

		if (count == 0)
			return 0;

		Date refDate = timelessDateFromDate(startDate); // remove time from dates

		if (periodUnit == Calendar.DAY_OF_MONTH) {
			return daysBetweenFromDate(refDate, endDate) / count;
		} else if (periodUnit == Calendar.WEEK_OF_YEAR) {
			return (daysBetweenFromDate(refDate, endDate) / 7) / count;
		} else if (periodUnit == Calendar.MONTH) {
			// yearMonthDay keeps whole years apart from months, so years are folded back in at
			// twelve months each; the day part is dropped.
			PeriodType type = PeriodType.yearMonthDay();
			Period iPeriod = new Period(new LocalDate(refDate), new LocalDate(endDate), type);

			int m = iPeriod.getMonths();
			int y = iPeriod.getYears();
			m += y * 12;

			return m / count;
		} else if (periodUnit == Calendar.YEAR) {
			PeriodType type = PeriodType.yearMonthDay();
			Period iPeriod = new Period(new LocalDate(refDate), new LocalDate(endDate), type);

			int y = iPeriod.getYears();
			return y / count;
		}

		return 0;

	}

	/**
	 * month is 0-based and the time of day stays that of the call. With Sunday first (1) and the
	 * 1st on a Wednesday (4): startDay is 3, (3 + 7) % 7 = 3, plus one more gives 4 days back, a
	 * Saturday. The + 7 keeps the modulo non-negative, e.g. a Sunday 1st in a Monday-first locale
	 * gives (-1 + 7) % 7 = 6, then 7 days back.
	 */
	public static Date startDateForCalendarMonth(int month, int year) {

		Calendar cal = Calendar.getInstance();

		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.DAY_OF_MONTH, 1);

		// step back to the start of the week containing the 1st, then one day more
		int startDay = cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek();
		cal.set(Calendar.DATE, cal.get(Calendar.DATE) - ((startDay + 7) % 7) - 1);

		return cal.getTime();
	}

	/**
	 * Titles follow TimePeriodEnum codes 0..7, with TimePeriodBeforeNow shown as the overdue
	 * label; TimePeriodToday (-1) or TimePeriodAfterNow (8) throw ArrayIndexOutOfBoundsException.
	 * All eight strings are loaded on every call.
	 */
	public static String timePeriodString(Context context, int i) {

		String[] titles = new String[8];

		titles[0] = context.getResources().getString(R.string.THIS_WEEK);
		titles[1] = context.getResources().getString(R.string.THIS_MONTH);
		titles[2] = context.getResources().getString(R.string.THIS_YEAR);
		titles[3] = context.getResources().getString(R.string.NEXT_WEEK);
		titles[4] = context.getResources().getString(R.string.NEXT_MONTH);
		titles[5] = context.getResources().getString(R.string.NEXT_3_MONTHS);
		titles[6] = context.getResources().getString(R.string.NEXT_YEAR);
		titles[7] = context.getResources().getString(R.string.LBL_OVERDUE);

		return titles[i];
	}

	/**
	 * Any field without an NS* counterpart maps to 0; Calendar.ZONE_OFFSET stands for the
	 * time-zone unit.
	 */
	public static int convertAndroidUnitToIOSUnit(int unit) {
		if (unit == Calendar.DAY_OF_MONTH) {
			unit = NSDayCalendarUnit;
		} else if (unit == Calendar.HOUR_OF_DAY) {
			unit = NSHourCalendarUnit;
		} else if (unit == Calendar.MINUTE) {
			unit = NSMinuteCalendarUnit;
		} else if (unit == Calendar.SECOND) {
			unit = NSSecondCalendarUnit;
		} else if (unit == Calendar.MONTH) {
			unit = NSMonthCalendarUnit;
		} else if (unit == Calendar.WEEK_OF_YEAR) {
			unit = NSWeekCalendarUnit;
		} else if (unit == Calendar.YEAR) {
			unit = NSYearCalendarUnit;
		} else if (unit == Calendar.ZONE_OFFSET) {
			unit = NSCalendarUnitTimeZone;
		} else {
			unit = 0;
		}

		return unit;
	}

	/**
	 * Both week values, NSWeekCalendarUnit and NSCalendarUnitWeekOfYear, map to WEEK_OF_YEAR, so a
	 * round trip from 8192 comes back as 256. Unknown values give 0.
	 */
	public static int convertIOSUnitToAndroidUnit(int unit) {
		if (unit == NSDayCalendarUnit) {
			unit = Calendar.DAY_OF_MONTH;
		} else if (unit == NSHourCalendarUnit) {
			unit = Calendar.HOUR_OF_DAY;
		} else if (unit == NSMinuteCalendarUnit) {
			unit = Calendar.MINUTE;
		} else if (unit == NSSecondCalendarUnit) {
			unit = Calendar.SECOND;
		} else if (unit == NSMonthCalendarUnit) {
			unit = Calendar.MONTH;
		} else if (unit == NSWeekCalendarUnit || unit == NSCalendarUnitWeekOfYear) {
			unit = Calendar.WEEK_OF_YEAR;
		} else if (unit == NSYearCalendarUnit) {
			unit = Calendar.YEAR;
		} else if (unit == NSCalendarUnitTimeZone) {
			unit = Calendar.ZONE_OFFSET;
		} else {
			unit = 0;
		}

		return unit;
	}

	/**
	 * Joda counts whole units from start to end in the default zone, so the result is negative
	 * when end is earlier; nulls and units other than the seven handled give 0.
	 */
	public static int getDifferenceUnitCountsBetweenDates(Date start, Date end, int unit) {

		int result = 0;
		if (start == null || end == null)
			return result;

		DateTime dateTimeFirst = new DateTime(start);
		DateTime dateTimeSecond = new DateTime(end);

		if (unit == Calendar.SECOND) {
			Seconds period = Seconds.secondsBetween(dateTimeFirst, dateTimeSecond);
			result = period.getSeconds();
		} else if (unit == Calendar.MINUTE) {
			Minutes period = Minutes.minutesBetween(dateTimeFirst, dateTimeSecond);
			result = period.getMinutes();
		} else if (unit == Calendar.HOUR_OF_DAY) {
			Hours period = Hours.hoursBetween(dateTimeFirst, dateTimeSecond);
			result = period.getHours();
		} else if (unit == Calendar.DAY_OF_MONTH) {
			Days period = Days.daysBetween(dateTimeFirst, dateTimeSecond);
			result = period.getDays();
		} else if (unit == Calendar.WEEK_OF_YEAR) {
			Weeks period = Weeks.weeksBetween(dateTimeFirst, dateTimeSecond);
			result = period.getWeeks();
		} else if (unit == Calendar.MONTH) {
			Months period = Months.monthsBetween(dateTimeFirst, dateTimeSecond);
			result = period.getMonths();
		} else if (unit == Calendar.YEAR) {
			Years period = Years.yearsBetween(dateTimeFirst, dateTimeSecond);
			result = period.getYears();
		}

		return result;
	}

	/**
	 * Midnight at the start of the same local day, with milliseconds zeroed through dateWithYear.
	 */
	public static Date timelessDateFromDate(Date date) {
		if (date == null)
			return null;

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.setTime(dateWithYear(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)));

		return cal.getTime();
	}

	/**
	 * Moves to 23:59:59 of the same day but keeps the input's milliseconds.
	 */
	public static Date endDayDateFromDate(Date date) {
		if (date == null)
			return null;

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);

		return cal.getTime();
	}

	/**
	 * cal starts at today's local midnight, which the month and year cases adjust. NextMonth and
	 * Next3Months share one start, the 1st of next month. BeforeNow starts at distantPast(),
	 * AfterNow at the current moment, and an unknown code gives null.
	 */
	public static Date timePeriodStartDate(int timePeriodType) {
		Date result = null;

		Calendar cal = Calendar.getInstance();
		cal.setTime(timelessDateFromDate(new Date()));
		switch (timePeriodType) {
			case TimePeriodEnum.TimePeriodToday: {
				result = cal.getTime();
				break;
			}
			case TimePeriodEnum.TimePeriodThisWeek: {

				Date thisDate = new Date();
				Calendar cal1 = Calendar.getInstance();
				cal1.setTime(thisDate);

				// Setting DAY_OF_WEEK to the locale's first day moves within the current week, so
				// on a Sunday with Monday first it goes back six days. The time is dropped
				// afterwards.
				cal1.set(Calendar.DAY_OF_WEEK, cal1.getFirstDayOfWeek());
				result = dateWithYear(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH));
				break;
			}
			case TimePeriodEnum.TimePeriodThisMonth: {
				cal.set(Calendar.DAY_OF_MONTH, 1);
				result = cal.getTime();
				break;
			}
			case TimePeriodEnum.TimePeriodThisYear: {
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.MONTH, 0);
				result = cal.getTime();
				break;
			}
			case TimePeriodEnum.TimePeriodNextMonth:
			case TimePeriodEnum.TimePeriodNext3Months: {

				cal.set(Calendar.DAY_OF_MONTH, 1);

				if (cal.get(Calendar.MONTH) == 11) { // December: next month is January of next year

					cal.set(Calendar.MONTH, 0); // set January (month = 0)
					cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1); // next year

				} else {
					cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1); // next month
				}

				result = cal.getTime();
				break;
			}
			// Midnight on 1 January of next year.
			case TimePeriodEnum.TimePeriodNextYear // January
			: {
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.MONTH, 0);
				cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
				result = cal.getTime();

				break;
			}
			case TimePeriodEnum.TimePeriodNextWeek: {
				Date thisDate = new Date();
				Calendar cal1 = Calendar.getInstance();
				cal1.setTime(thisDate);

				// Adding ((firstDay - today + 6) % 7) + 1 days lands on the first day of next week.
				// For example, with Sunday=1 first and today Wednesday=4, (1-4+6)%7+1 = 4 days ahead.
				cal1.add(Calendar.DAY_OF_WEEK, (cal1.getFirstDayOfWeek() - cal1.get(Calendar.DAY_OF_WEEK) + 6) % 7 + 1);
				result = dateWithYear(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH));
				break;
			}
			case TimePeriodEnum.TimePeriodBeforeNow: {
				result = distantPast();
				break;
			}
			case TimePeriodEnum.TimePeriodAfterNow: {
				result = new Date();
				break;
			}
			default: {
				result = null;
				break;
			}
		}

		return result;
	}

	/**
	 * Adds value units to startDate keeping its time of day; any unit other than the four handled
	 * returns startDate's instant unchanged. Calendar.add clamps the day, so one month after a
	 * 31st is the last day of a 30-day month.
	 */
	public static Date dateWithStartDate(Date startDate, int unit, int value) {

		Calendar cal = Calendar.getInstance();
		cal.setTime(startDate);
		if (unit == Calendar.YEAR) {
			cal.add(Calendar.YEAR, value);
		} else if (unit == Calendar.MONTH) {
			cal.add(Calendar.MONTH, value);
		} else if (unit == Calendar.WEEK_OF_YEAR) {
			cal.add(Calendar.WEEK_OF_YEAR, value);
		} else if (unit == Calendar.DAY_OF_MONTH) {
			cal.add(Calendar.DAY_OF_MONTH, value);
		}

		return cal.getTime();
	}

	/**
	 * Apart from TimePeriodToday, which ends at 23:59:59, each end is the first instant of the
	 * following period, so with timePeriodStartDate for the same code the range is half-open.
	 */
	public static Date timePeriodEndDate(int timePeriodType)

	{
		Date result = null;
		Calendar cal = Calendar.getInstance();
		cal.setTime(timelessDateFromDate(new Date()));
		switch (timePeriodType) {
			case TimePeriodEnum.TimePeriodToday:
			{
				cal.add(Calendar.DATE, 1); // start of next day
				cal.add(Calendar.SECOND, -1); // last second of this day
				result = cal.getTime();
				break;
			}
			case TimePeriodEnum.TimePeriodThisWeek: {
				Date thisDate = new Date();
				Calendar cal1 = Calendar.getInstance();
				cal1.setTime(thisDate);

				cal1.set(Calendar.DAY_OF_WEEK, cal1.getFirstDayOfWeek());
				// WEEK_OF_MONTH + 1 adds seven days, giving the first day of next week, then
				// dateWithYear drops the time.
				cal1.add(Calendar.WEEK_OF_MONTH, 1); //+1 - next week
				result = dateWithYear(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH));

				break;
			}
			case TimePeriodEnum.TimePeriodThisMonth: {
				cal.set(Calendar.DAY_OF_MONTH, 1);
				if (cal.get(Calendar.MONTH) < 11) {

					cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1); // next month

				} else {
					cal.set(Calendar.MONTH, 0); // Jan
					cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1); // next year

				}
				result = cal.getTime();
				break;
			}
			case TimePeriodEnum.TimePeriodThisYear: {
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.MONTH, 0);
				cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
				result = cal.getTime();
				break;
			}
			case TimePeriodEnum.TimePeriodNextWeek // next week
			: {
				Date thisDate = new Date();
				Calendar cal1 = Calendar.getInstance();
				cal1.setTime(thisDate);

				// The extra 7 goes past next week's first day to the one after, so next week ends
				// where the following week starts.
				cal1.add(Calendar.DAY_OF_WEEK, (cal1.getFirstDayOfWeek() - cal1.get(Calendar.DAY_OF_WEEK) + 6) % 7 + 1 + 7); // week after next
				result = dateWithYear(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH));
				break;
			}
			// Ends on the 1st of the month after next; November and December are wrapped by hand
			// to January and February of next year.
			case TimePeriodEnum.TimePeriodNextMonth: {
				cal.set(Calendar.DAY_OF_MONTH, 1);
				if (cal.get(Calendar.MONTH) == 10) { // November: ends with January of next year

					cal.set(Calendar.MONTH, 0);
					cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1); // next year

				} else if (cal.get(Calendar.MONTH) == 11) { // December: ends with February of next year

					cal.set(Calendar.MONTH, 1);
					cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1); // next year

				} else {
					cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 2);
				}
				result = cal.getTime();
				break;
			}
			// Ends on the 1st of the fourth month after the current one. For month indexes 8 to 10
			// the sum passes 11 and the lenient Calendar rolls into next year, e.g. 9 + 4 = 13
			// becomes month 1 of next year; only December is wrapped by hand.
			case TimePeriodEnum.TimePeriodNext3Months: {
				cal.set(Calendar.DAY_OF_MONTH, 1);

				if (cal.get(Calendar.MONTH) == 11) { // December: ends with April of next year

					cal.set(Calendar.MONTH, 3); // set April (month = 3)
					cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1); // next year

				} else {
					cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 4);
				}
				result = cal.getTime();

				break;
			}
			// Midnight on 1 January two years ahead, the start of the year after next.
			case TimePeriodEnum.TimePeriodNextYear: {
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.MONTH, 0);
				cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 2);
				result = cal.getTime();

				break;
			}
			// The before-now range ends at the current moment.
			case TimePeriodEnum.TimePeriodBeforeNow:

			{

				result = new Date();
				break;
			}
			case TimePeriodEnum.TimePeriodAfterNow: {
				result = distantFuture();
				break;
			}
			default: {
				result = null;
				break;
			}
		}

		return result;

	}

	/**
	 * Unlike dateWithStartDate, the start moves to its midnight before adding, so the end is
	 * always a midnight boundary.
	 */
	public static Date timePeriodEndDateWithStartDate(Date startDate, int unit, int value) {

		Date zeroDate = timelessDateFromDate(startDate);

		Calendar cal = Calendar.getInstance();
		cal.setTime(zeroDate);

		if (unit == Calendar.YEAR) {
			cal.add(Calendar.YEAR, value);
		} else if (unit == Calendar.MONTH) {
			cal.add(Calendar.MONTH, value);
		} else if (unit == Calendar.WEEK_OF_YEAR) {
			cal.add(Calendar.WEEK_OF_YEAR, value);
		} else if (unit == Calendar.DAY_OF_MONTH) {
			cal.add(Calendar.DAY_OF_MONTH, value);
		}

		return cal.getTime();
	}

	/**
	 * Ends are the last second of a month span that includes the current month: ThisMonth adds 1
	 * month to the 1st, NextMonth 2, Next3Months 4, Next6Months 7 and Next12Months 13, each minus
	 * one second. ThisYear ends at 23:59:59 on 31 December. Other report codes give null.
	 */
	public static Date timePeriodForecastEndDate(int timePeriodType) {

		Date result = null;

		Calendar cal = Calendar.getInstance();
		// The ThisYear case starts from curDate. The other cases start from midnight on the first
		// of the current month.
		Date curDate = timelessDateFromDate(new Date()); //of current date

		// cal is moved to midnight today, then the day is changed to the 1st.
		cal.setTime(curDate);
		// currentMonth is local midnight on the 1st of this month; most cases add months to it.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		Date currentMonth = cal.getTime();
		cal.setTime(currentMonth);

		switch (timePeriodType) {
			case ReportTimePeriodEnum.ReportTimePeriodThisMonth: {
				cal.add(Calendar.MONTH, 1);
				cal.add(Calendar.SECOND, -1); // one second before next month

				result = cal.getTime();
				break;
			}
			case ReportTimePeriodEnum.ReportTimePeriodThisYear: // till end of year
			{
				cal.setTime(curDate);
				cal.set(Calendar.MONTH, 0);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.add(Calendar.YEAR, 1);
				cal.add(Calendar.SECOND, -1); // one second before next January

				result = cal.getTime();
				break;
			}
			case ReportTimePeriodEnum.ReportTimePeriodNextMonth: {

				cal.setTime(currentMonth);
				cal.add(Calendar.MONTH, 2);
				cal.add(Calendar.SECOND, -1); // one second before 3rd month

				result = cal.getTime();

				break;
			}
			case ReportTimePeriodEnum.ReportTimePeriodNext3Months: {
				cal.setTime(currentMonth);
				cal.add(Calendar.MONTH, 4);
				cal.add(Calendar.SECOND, -1); // one second before 5th month

				result = cal.getTime();

				break;
			}
			case ReportTimePeriodEnum.ReportTimePeriodNext6Months: {
				cal.setTime(currentMonth);
				cal.add(Calendar.MONTH, 7);
				cal.add(Calendar.SECOND, -1); // one second before 8th month

				result = cal.getTime();

				break;
			}
			case ReportTimePeriodEnum.ReportTimePeriodNext12Months: {
				cal.setTime(currentMonth);

				cal.add(Calendar.MONTH, 13);
				cal.add(Calendar.SECOND, -1); // one second before 14th month

				result = cal.getTime();
				break;
			}
			default: {
				result = null;
				break;
			}
		}

		return result;
	}

	/**
	 * Pairs with timePeriodForecastEndDate: ThisMonth starts at midnight on the 1st and NextMonth
	 * at the 1st of next month. ThisYear and the Next3/6/12 codes keep the current moment, because
	 * curDate is not truncated. Other codes give null.
	 */
	public static Date timePeriodForecastStartDate(int timePeriodType)

	{
		Calendar cal = Calendar.getInstance();
		Date curDate = new Date(); //of current date

		cal.setTime(timelessDateFromDate(curDate));
		cal.set(Calendar.DAY_OF_MONTH, 1);
		Date currentMonth = cal.getTime();

		Date result = curDate;

		switch (timePeriodType) {
			case ReportTimePeriodEnum.ReportTimePeriodThisMonth: {
				result = currentMonth;

				break;
			}
			case ReportTimePeriodEnum.ReportTimePeriodNextMonth: {

				cal.setTime(currentMonth);
				cal.add(Calendar.MONTH, 1); //Next month
				result = cal.getTime();

				break;
			}
			case ReportTimePeriodEnum.ReportTimePeriodThisYear:
			case ReportTimePeriodEnum.ReportTimePeriodNext3Months:
			case ReportTimePeriodEnum.ReportTimePeriodNext6Months:
			case ReportTimePeriodEnum.ReportTimePeriodNext12Months: {
				break;
			}
			default: {
				result = null;
				break;
			}
		}

		return result;
	}

	/**
	 * Report range ends, mostly the last second of a month or year; the Last3/6/12 and AllTime
	 * ranges end at the current moment. Custom and unknown codes give null.
	 */
	public static Date endDateForPeriod(int timePeriodType) {
		Date result = new Date();
		Calendar comp = Calendar.getInstance();
		comp.setTime(new Date());
		// Only the day is set to 1 here; the time of day is still that of the call, so the cases
		// below either clear it or pass it through timelessDateFromDate.
		comp.set(Calendar.DAY_OF_MONTH, 1);
		Date currentMonth = comp.getTime();

		switch (timePeriodType) {
			case ReportTimePeriodEnum.ReportTimePeriodThisMonth: {
				comp.setTime(currentMonth);
				comp.add(Calendar.MONTH, 1);
				// Hour, minute and second are cleared but not milliseconds, so the result is
				// 23:59:59 on the month's last day plus the current millisecond count.
				comp.set(Calendar.DAY_OF_MONTH, 1);
				comp.set(Calendar.HOUR_OF_DAY, 0);
				comp.set(Calendar.MINUTE, 0);
				comp.set(Calendar.SECOND, 0);
				comp.add(Calendar.SECOND, -1);
				result = comp.getTime();

				break;
			}
			case ReportTimePeriodEnum.ReportTimePeriodLastMonth: {
				// Midnight on the 1st of this month minus one second is the last second of the
				// previous month.
				comp.setTime(timelessDateFromDate(currentMonth));
				comp.add(Calendar.SECOND, -1);
				result = comp.getTime();
				break;
			}
			case ReportTimePeriodEnum.ReportTimePeriodLast3Month:
			case ReportTimePeriodEnum.ReportTimePeriodLast6Month:
			case ReportTimePeriodEnum.ReportTimePeriodLast12Month:
			case ReportTimePeriodEnum.ReportTimePeriodAllTime: {
				// these periods end now
				break;
			}
			case ReportTimePeriodEnum.ReportTimePeriodThisYear: {
				comp.setTime(timelessDateFromDate(comp.getTime()));
				comp.set(Calendar.MONTH, 0);
				comp.set(Calendar.DAY_OF_MONTH, 1);
				comp.add(Calendar.YEAR, 1);
				comp.add(Calendar.SECOND, -1);
				result = comp.getTime();
				break;
			}
			case ReportTimePeriodEnum.ReportTimePeriodNextMonth: {
				comp.setTime(timelessDateFromDate(currentMonth));
				comp.add(Calendar.MONTH, 2);
				comp.add(Calendar.SECOND, -1);
				result = comp.getTime();
				break;
			}
			case ReportTimePeriodEnum.ReportTimePeriodNext3Months: {
				comp.setTime(timelessDateFromDate(currentMonth));
				comp.add(Calendar.MONTH, 4);
				comp.add(Calendar.SECOND, -1);
				result = comp.getTime();
				break;
			}
			case ReportTimePeriodEnum.ReportTimePeriodNext6Months: {
				comp.setTime(timelessDateFromDate(currentMonth));
				comp.add(Calendar.MONTH, 7);
				comp.add(Calendar.SECOND, -1);
				result = comp.getTime();
				break;
			}

			case ReportTimePeriodEnum.ReportTimePeriodNext12Months: {
				comp.setTime(timelessDateFromDate(currentMonth));

				comp.add(Calendar.MONTH, 13);
				comp.add(Calendar.SECOND, -1);
				result = comp.getTime();
				break;
			}

			case ReportTimePeriodEnum.ReportTimePeriodLastYear: {
				// result still holds the current moment, so this gives 23:59:59 on 31 December of
				// the previous year.
				comp.setTime(timelessDateFromDate(result));
				comp.set(Calendar.MONTH, 0);
				comp.set(Calendar.DAY_OF_MONTH, 1);
				comp.add(Calendar.SECOND, -1);
				result = comp.getTime();
				break;
			}
			default:
				result = null;
				break;
		}

		return result;
	}

	/**
	 * Report range starts at local midnight on the 1st of a month. The LastN ranges count the
	 * current month, so Last3Month goes back 2 months, Last6Month 5 and Last12Month 11. AllTime
	 * starts like ThisMonth, the Next* ranges start now, and Custom and unknown codes give null.
	 */
	public static Date startDateForPeriod(int timePeriodType) {

		Date result = new Date();
		Calendar comp = Calendar.getInstance();
		comp.setTime(timelessDateFromDate(new Date()));
		comp.set(Calendar.DAY_OF_MONTH, 1);

		Calendar curCal = Calendar.getInstance();
		curCal.setTime(timelessDateFromDate(comp.getTime()));
		Date currentMonth = curCal.getTime();

		switch (timePeriodType) {
			case ReportTimePeriodEnum.ReportTimePeriodThisMonth:
			case ReportTimePeriodEnum.ReportTimePeriodAllTime:
			{
				result = currentMonth;
				break;
			}
			case ReportTimePeriodEnum.ReportTimePeriodLastMonth:
			{
				comp.setTime(timelessDateFromDate(currentMonth));
				comp.add(Calendar.MONTH, -1);
				result = comp.getTime();
				break;
			}

			case ReportTimePeriodEnum.ReportTimePeriodLast3Month:
			{
				comp.setTime(currentMonth);
				comp.add(Calendar.MONTH, -2);
				result = comp.getTime();
				break;
			}

			case ReportTimePeriodEnum.ReportTimePeriodLast6Month:
			{

				comp.setTime(currentMonth);
				comp.add(Calendar.MONTH, -5);
				result = comp.getTime();
				break;
			}

			case ReportTimePeriodEnum.ReportTimePeriodLast12Month:
			{
				comp.setTime(currentMonth);
				comp.add(Calendar.MONTH, -11);
				result = comp.getTime();
				break;
			}

			case ReportTimePeriodEnum.ReportTimePeriodThisYear:
			{
				result = timePeriodStartDate(TimePeriodEnum.TimePeriodThisYear);
				break;
			}
			case ReportTimePeriodEnum.ReportTimePeriodNextMonth:
			case ReportTimePeriodEnum.ReportTimePeriodNext3Months:
			case ReportTimePeriodEnum.ReportTimePeriodNext6Months:
			case ReportTimePeriodEnum.ReportTimePeriodNext12Months: {
				// these periods start now
				break;
			}

			case ReportTimePeriodEnum.ReportTimePeriodLastYear:
			{
				// Today's midnight moves to 1 January and then back one year, giving the start of
				// last year.
				comp.setTime(timelessDateFromDate(result));
				comp.set(Calendar.MONTH, 0);
				comp.set(Calendar.DAY_OF_MONTH, 1);
				comp.set(Calendar.YEAR, comp.get(Calendar.YEAR) - 1);
				result = comp.getTime();
				break;
			}
			default:
				result = null;
				break;
		}

		return result;
	}

	/**
	 * This array order follows ReportTimePeriodEnum. Any index of 13 or more throws.
	 */
	public static String reportTimePeriodString(int timePeriodType) {
		String[] titles = new String[13];

		Context context = AppDelegate.getContext();

		titles[0] = context.getResources().getString(R.string.THIS_MONTH);
		titles[1] = context.getResources().getString(R.string.LAST_MONTH);
		titles[2] = context.getResources().getString(R.string.LAST_3_MONTHS);
		titles[3] = context.getResources().getString(R.string.LAST_6_MONTHS);
		titles[4] = context.getResources().getString(R.string.LAST_12_MONTHS);
		titles[5] = context.getResources().getString(R.string.THIS_YEAR);
		titles[6] = context.getResources().getString(R.string.CUSTOM_PERIOD);
		titles[7] = context.getResources().getString(R.string.ALL_TIME);
		titles[8] = context.getResources().getString(R.string.NEXT_MONTH);
		titles[9] = context.getResources().getString(R.string.NEXT_3_MONTHS);
		titles[10] = context.getResources().getString(R.string.NEXT_6_MONTHS);
		titles[11] = context.getResources().getString(R.string.NEXT_12_MONTHS);
		titles[12] = context.getResources().getString(R.string.LAST_YEAR);

		return titles[timePeriodType];
	}

	/**
	 * Years below 100 get 2000 added, then lose 100 if the shifted moment is after now: year 99
	 * becomes 2099 and, if that is still in the future, 1999. Years of 100 or more return the same
	 * Date object unchanged.
	 */
	public static Date addDoubleDigitsYearIfNeeded (final Date dateToConvert) {
		Date result = dateToConvert;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateToConvert);
		int year = calendar.get(Calendar.YEAR);
		if (year < 100) {
			Calendar newCalendar = Calendar.getInstance();
			newCalendar.setTime(dateToConvert);
			newCalendar.add(Calendar.YEAR, 2000);
			Date newDate = newCalendar.getTime();
			if ((newDate.getTime() > (new Date()).getTime())) {
				newCalendar.add(Calendar.YEAR, -100);
			}
			result = newCalendar.getTime();
		}

		return result;
	}
	
	/**
	 * Form with no Budget: budgetPeriod is passed as decimal text in a fresh StringBuilder, so any
	 * period written back to it is not visible to the caller.
	 */
	public static List<Date> calculateApropriateDatesFromDate (Date startDate, Date endDate, int budgetPeriod, StringBuilder outSdf) {
		return calculateApropriateDatesFromDate (startDate, endDate, null, new StringBuilder(budgetPeriod + ""), outSdf);
	}

	/**
	 * Splits startDate..endDate into period boundaries for budgets. The period code is read from
	 * outBudgetPeriod as decimal text; unparseable text leaves 0, which falls to the monthly
	 * default. A returned list is startDate, the boundaries strictly before endDate, then endDate,
	 * so each neighbouring pair is one sub-range. outSdf receives the label pattern, a
	 * SimpleDateFormat pattern or "QQ".
	 */
	public static List<Date> calculateApropriateDatesFromDate (Date startDate, Date endDate, Budget budget, StringBuilder outBudgetPeriod , StringBuilder outSdf) {
		List<Date> dateArray = new ArrayList<Date>();

		Calendar now = Calendar.getInstance();
		now.setTime(startDate);

		Date OBCheckDate = startDate;
		int budgetPeriod = 0;
		try {
			budgetPeriod = Integer.parseInt(outBudgetPeriod.toString());
		} catch (Exception e) {}
		
		String sdf = null;

		Date nextCheckDate = null;
		// Each case picks a label pattern and the first boundary, nextCheckDate; yearly and
		// monthly boundaries are midnight on the 1st, relying on dateWithYear to roll month 12
		// into January.
		switch (budgetPeriod) {
			case Calendar.YEAR:
				sdf = "yyyy";
				nextCheckDate = dateWithYear(now.get(Calendar.YEAR) + 1, 0, 1);
				budgetPeriod = Calendar.YEAR;
				break;

			case Calendar.MONTH:
				sdf = "MMM, yyyy";
				nextCheckDate = dateWithYear(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, 1);
				budgetPeriod = Calendar.MONTH;
				break;

			// Setting DAY_OF_WEEK to the locale's first day gives the start of startDate's own
			// week, on or before startDate and with its time of day, so the check below steps one
			// week forward when it is not after startDate.
			case Calendar.WEEK_OF_YEAR: {
				sdf = "w";
				Calendar startDateCalendar = Calendar.getInstance();
				startDateCalendar.setTime(startDate);
				startDateCalendar.set(Calendar.DAY_OF_WEEK, now.getFirstDayOfWeek());
				nextCheckDate = startDateCalendar.getTime();
				budgetPeriod = Calendar.WEEK_OF_YEAR;
				break;
			}

			case Calendar.DAY_OF_MONTH:
				sdf = "dd";
				// A budget of exactly 7 days is treated as weekly: labelled by week number, first
				// boundary seven days after startDate's midnight, and stepped in weeks.
				if (budget != null && budget.getDuration() == 7 && budget.getDurationUnits() == Calendar.DAY_OF_MONTH) {
					sdf = "w";
					nextCheckDate = dateWithYear(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH) + 7);
					budgetPeriod = Calendar.WEEK_OF_YEAR;
				} else {
					nextCheckDate = dateWithYear(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH) + 1);
				}
				break;

			case Calendar.HOUR_OF_DAY:
				sdf = "HH";
				nextCheckDate = dateWithYear(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY) + 1, 0, 0);
				budgetPeriod = Calendar.HOUR_OF_DAY;
				break;

			case Calendar.MINUTE:
				sdf = "mm";
				nextCheckDate = dateWithYear(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE) + 1, 0);
				budgetPeriod = Calendar.MINUTE;
				break;

			// Calendar.ZONE_OFFSET is the code that derives the period from the budget's own
			// duration and unit.
			case Calendar.ZONE_OFFSET:
				// period derived from the budget's own duration
				if (budget != null) {
					int durationUnits = budget.getDurationUnits();
					int duration = budget.getDuration();
					if (durationUnits == Calendar.DAY_OF_MONTH) {
						// The longest durations are tested first, so 365 or more days count as
						// yearly, 30 or more as monthly and 7 or more as weekly.
						if (duration >= 365) {
							budgetPeriod = Calendar.YEAR;
						} else if (duration >= 30) {
							budgetPeriod = Calendar.MONTH;
						} else if (duration >= 7) {
							budgetPeriod = Calendar.WEEK_OF_YEAR;
						} else {
							budgetPeriod = Calendar.DAY_OF_MONTH;
						}
					} else if (durationUnits == Calendar.MONTH) {
						if (duration >= 12) {
							budgetPeriod = Calendar.YEAR;
						} else {
							budgetPeriod = Calendar.MONTH;
						}
					} else if (durationUnits == Calendar.YEAR) {
						budgetPeriod = Calendar.YEAR;
					} else if (durationUnits == Calendar.WEEK_OF_YEAR) {
						budgetPeriod = NSWeekCalendarUnit;
					}

					// The chosen period is written back here, before the inner switch normalizes
					// it, so the caller sees the value picked above.
					outBudgetPeriod.delete(0, outBudgetPeriod.length());
					outBudgetPeriod.append(budgetPeriod);

					// Any value not matched below falls to the monthly default.
					switch (budgetPeriod) {
						case Calendar.YEAR:
							sdf = "yyyy";
							// Month 0 is January here, so this yearly boundary lands on 1 Jan of
							// the next year, like the outer YEAR case.
							nextCheckDate = dateWithYear(now.get(Calendar.YEAR) + 1, 0, 1);
							budgetPeriod = Calendar.YEAR;
							break;

						case Calendar.MONTH:
							sdf = "MMM";
							nextCheckDate = dateWithYear(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, 1);
							budgetPeriod = Calendar.MONTH;
							break;

						// Unlike the outer week case, the week start is taken at midnight and
						// moved one week ahead, so this first boundary always lies after
						// startDate.
						case Calendar.WEEK_OF_YEAR: {
							sdf = "w";
							Calendar startDateCalendar = Calendar.getInstance();
							startDateCalendar.setTime(timelessDateFromDate(startDate));
							startDateCalendar.set(Calendar.DAY_OF_WEEK, startDateCalendar.getFirstDayOfWeek());
							startDateCalendar.add(Calendar.WEEK_OF_YEAR, 1);

							nextCheckDate = startDateCalendar.getTime();
							budgetPeriod = Calendar.WEEK_OF_YEAR;
							break;
						}

						case Calendar.DAY_OF_MONTH:
							sdf = "dd";
							nextCheckDate = dateWithYear(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH) + 1);
							budgetPeriod = Calendar.DAY_OF_MONTH;
							break;

						default:
							sdf = "MM";
							nextCheckDate = dateWithYear(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, 1);
							budgetPeriod = Calendar.MONTH;
							break;
					}
				} else {
					nextCheckDate = null;
					budgetPeriod = 0;
				}
				break;

			// Quarterly: the month index divided and multiplied by 3 gives the quarter's first
			// month, e.g. 7 / 3 * 3 = 6. That boundary is on or before startDate, so the check
			// below moves it three months ahead.
			case 16: {
				sdf = "QQ";
				nextCheckDate = dateWithYear(now.get(Calendar.YEAR), now.get(Calendar.MONTH) / 3 * 3, 1);
				budgetPeriod = 16; //custom period, every 3 months
				break;
			}

			default:
				sdf = "MM";
				nextCheckDate = dateWithYear(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, 1);
				budgetPeriod = Calendar.MONTH;
				break;

		}


		dateArray.add(startDate);
		// The first boundary is used only when it differs from startDate and is before endDate. If
		// it is on or before startDate, one period is added and kept only if still before endDate;
		// OBCheckDate then becomes the base for the loop.
		if (!startDate.equals(nextCheckDate) && (nextCheckDate.getTime() - endDate.getTime()) < 0) {
			if ((nextCheckDate.getTime() - startDate.getTime()) > 0) {
				dateArray.add(nextCheckDate);
				OBCheckDate = nextCheckDate;
			} else {
				Calendar nowCalendar = Calendar.getInstance();
				nowCalendar.setTime(nextCheckDate);
				if (budgetPeriod == 16) {
					nowCalendar.add(Calendar.MONTH, 3); //custom period, every 3 months
				} else {
					nowCalendar.add(budgetPeriod, 1);
				}

				OBCheckDate = nowCalendar.getTime();
				if ((OBCheckDate.getTime() - endDate.getTime()) < 0) {
					dateArray.add(OBCheckDate);
				}

			}
		}

		Calendar nowCalendar = Calendar.getInstance();
		boolean added = true;
		int count = 0;
		// Steps one period at a time from OBCheckDate, adding each boundary strictly before
		// endDate; the 1000-step cap bounds the list length.
		while (added && count < 1000) {
			count++;
			nowCalendar.setTime(OBCheckDate);
			if (budgetPeriod != 16) {
				nowCalendar.add(budgetPeriod, 1);
			} else {
				nowCalendar.add(Calendar.MONTH, 3); //custom period, every 3 months
			}
			OBCheckDate = nowCalendar.getTime();

			added = (OBCheckDate.getTime() - endDate.getTime()) < 0;
			if (added) {
				dateArray.add(OBCheckDate);
			}

		}

		if (count >= 5000) {
			throw new RuntimeException("budget date OutOfMemoryError for user: " + ObdeTraManager.sharedManager().getUser().getSyncLogin());
		}


		// endDate closes the last sub-range; no boundary in the list equals it, since each had to
		// be strictly earlier.
		dateArray.add(endDate);


		if (outSdf != null) {
			outSdf.delete(0, outSdf.length());
			outSdf.append(sdf);
		}

		return dateArray;
	}

	/**
	 * Like calculateApropriateDatesFromDate, but the period comes from the span length: over one
	 * year steps yearly; otherwise over one month (or exactly a year) monthly, over one week (or
	 * exactly a month) weekly, then daily, hourly and by minute, with monthly as fallback. A
	 * 10-day span has weeks 1, so steps are daily. The chosen field is written to outBudgetPeriod
	 * as text, e.g. "2" for MONTH.
	 */
	public static List<Date> calculateApropriateDatesPeriodsFromDate (Date startDate, Date endDate, StringBuilder outBudgetPeriod , StringBuilder outSdf) {
		List<Date> dateArray = new ArrayList<Date>();

		Calendar now = Calendar.getInstance();
		now.setTime(startDate);

		Date OBCheckDate = startDate;
		int budgetPeriod = 0;

		String sdf = null;

		int years = Years.yearsBetween(new org.joda.time.DateTime(startDate), new org.joda.time.DateTime(endDate)).getYears();
		int months = Months.monthsBetween(new org.joda.time.DateTime(startDate), new org.joda.time.DateTime(endDate)).getMonths();
		int days = Days.daysBetween(new org.joda.time.DateTime(startDate), new org.joda.time.DateTime(endDate)).getDays();
		int weeks = Weeks.weeksBetween(new org.joda.time.DateTime(startDate), new org.joda.time.DateTime(endDate)).getWeeks();

		int hours = Hours.hoursBetween(new org.joda.time.DateTime(startDate), new org.joda.time.DateTime(endDate)).getHours();
		int minutesPassed = Minutes.minutesBetween(new org.joda.time.DateTime(startDate), new org.joda.time.DateTime(endDate)).getMinutes();

		Date nextCheckDate = null;
		if (years > 1){
			sdf = "yyyy";
			// Month 0 is January, so the first yearly boundary is 1 Jan of the next year.
			nextCheckDate = dateWithYear(now.get(Calendar.YEAR) + 1, 0, 1);
			budgetPeriod = Calendar.YEAR;
		} else if (months > 1 || years == 1) {
			sdf = "MMM";
			nextCheckDate = dateWithYear(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, 1);
			budgetPeriod = Calendar.MONTH;
		} else if (weeks > 1 || months == 1) {
			// Weekly here steps exactly one week from startDate, keeping its weekday and time
			// rather than aligning to the locale's first day.
			sdf = "w";
			Calendar startDateCalendar = Calendar.getInstance();
			startDateCalendar.setTime(startDate);
			budgetPeriod = Calendar.WEEK_OF_YEAR;
			startDateCalendar.add(budgetPeriod, 1);
			nextCheckDate = startDateCalendar.getTime();
		} else if (days > 1 || months == 1 || weeks == 1) {
			sdf = "dd";
			nextCheckDate = dateWithYear(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH) + 1);
			budgetPeriod = Calendar.DAY_OF_MONTH;

		} else if (hours > 1 || days == 1) {
			sdf = "HH";
			nextCheckDate = dateWithYear(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY) + 1, 0, 0);
			budgetPeriod = Calendar.HOUR_OF_DAY;
		} else if (minutesPassed > 1 || hours == 1) {
			sdf = "mm";
			nextCheckDate = dateWithYear(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE) + 1, 0);
			budgetPeriod = Calendar.MINUTE;
		} else {
			sdf = "MM";
			nextCheckDate = dateWithYear(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, 1);
			budgetPeriod = Calendar.MONTH;
		}

		dateArray.add(startDate);
		if (!startDate.equals(nextCheckDate)) {
			dateArray.add(nextCheckDate);
			OBCheckDate = nextCheckDate;

		}

		Calendar nowCalendar = Calendar.getInstance();
		boolean added = true;
		int count = 0;
		while (added && count < 1000) {
			count++;
			nowCalendar.setTime(OBCheckDate);
			nowCalendar.add(budgetPeriod, 1);
			OBCheckDate = nowCalendar.getTime();

			added = (OBCheckDate.getTime() - endDate.getTime()) < 0;
			if (added) {
				dateArray.add(OBCheckDate);
			}

		}

		// Reaching 1000 steps ends in a RuntimeException whose message includes the current user's
		// sync login from ObdeTraManager, and no list is returned.
		if (count >= 1000) {
			throw new RuntimeException("budget date OutOfMemoryError for user: " + ObdeTraManager.sharedManager().getUser().getSyncLogin());
		}


		dateArray.add(endDate);


		if (outSdf != null) {
			outSdf.delete(0, outSdf.length());
			outSdf.append(sdf);
		}
		if (outBudgetPeriod != null) {
			outBudgetPeriod.delete(0, outBudgetPeriod.length());
			outBudgetPeriod.append("" + budgetPeriod);
		}

		return dateArray;
	}

	/**
	 * Ascending chronological order through Date.compareTo; null elements throw.
	 */
	public static final Comparator<Date> comparator = new Comparator<Date>() {
		public int compare(Date lhs, Date rhs) {
			return lhs.compareTo(rhs);
		}
	};

	/**
	 * Returns -1, 0 or 1 by comparison rather than subtraction, so widely separated values cannot
	 * overflow an int result.
	 */
	public static final int compareTime(long first, long second) {
		return (first < second) ? -1 : ((first == second) ? 0 : 1);
	}

	/**
	 * Truncates to the start of the minute in the local zone, clearing seconds and milliseconds.
	 */
	public static Date dateRemoveSeconds(Date date) {

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return dateWithYear(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 0);
	}

	public static Date dateRemoveSeconds(long intdate) {
		return dateRemoveSeconds(new Date(intdate));
	}

	/**
	 * Shifts the instant by the default zone's raw offset plus one hour when dateToConvert falls
	 * in daylight time. In a zone of +1 hour with DST active the result is 2 hours later; negative
	 * offsets move it earlier.
	 */
	public static Date convertDateToUTC(final Date dateToConvert) {

		int offsetFromUtc;
		TimeZone tz = TimeZone.getDefault();
		// The raw offset excludes DST. The extra hour below is added whenever dateToConvert lies
		// in daylight time.
		offsetFromUtc = tz.getRawOffset();

		int currentDaylightSavings = 0;
		if (tz.inDaylightTime(dateToConvert)) {
			currentDaylightSavings = 60 * 60 * 1000;
		}

		return new Date(dateToConvert.getTime() + offsetFromUtc + currentDaylightSavings);
	}

}
