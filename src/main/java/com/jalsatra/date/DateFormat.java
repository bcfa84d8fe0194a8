/*
 * Formats Date values and epoch milliseconds through one java.text.DateFormat, built either from a
 * style constant or from a pattern. Each instance reuses one Calendar and one java.util.Date
 * across calls, so all calls on one instance share that state.
 */
package com.jalsatra.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateFormat {

	public static final int FULL = 0;
	public static final int LONG = 1;
	public static final int MEDIUM = 2;
	public static final int SHORT = 3;

	private DateFormat(int format, Locale locale) {
		mDateFormat = SimpleDateFormat.getDateInstance(format, locale);
		mDate = new java.util.Date();
		mCalendar = Calendar.getInstance();
		clear();
	}

	private DateFormat(String pattern, Locale locale) {
		mDateFormat = new SimpleDateFormat(pattern, locale);
		mDate = new java.util.Date();
		mCalendar = Calendar.getInstance();
		clear();
	}

	/**
	 * Returns null for a null date. Only the year, month and day are set, so the calendar's time
	 * of day stays as it was at construction, with milliseconds zeroed. Month 3 becomes Calendar
	 * month 2.
	 */
	public String format(Date date) {
		
		String formatted = null;
		if (date != null) {
			mCalendar.set(Calendar.YEAR, date.getYear());
			mCalendar.set(Calendar.MONTH, date.getMonth() - 1);
			mCalendar.set(Calendar.DAY_OF_MONTH, date.getDay());
			formatted = mDateFormat.format(mCalendar.getTime());
		}

		return formatted;
	}

	public String formatMillis(long timeInMillis) {
		mDate.setTime(timeInMillis);
		return mDateFormat.format(mDate);
	}

	public static DateFormat getInstance(String pattern, Locale locale) {
		return new DateFormat(pattern, locale);
	}

	public static DateFormat getInstance(int format, Locale locale) {
		return new DateFormat(format, locale);
	}

	private void clear() {
		mCalendar.set(Calendar.MILLISECOND, 0);
	}

	private java.text.DateFormat mDateFormat;
	private java.util.Date mDate;
	private Calendar mCalendar;
}
