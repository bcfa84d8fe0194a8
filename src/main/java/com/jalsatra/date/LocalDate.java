/*
 * Represents a calendar day in the default time zone, backed by a Calendar whose time of day is
 * held at midnight. Arithmetic returns new instances through Calendar.add, and equality, hashing
 * and text all read the year, month and day fields.
 */
package com.jalsatra.date;

import java.util.Calendar;

public class LocalDate implements Date {

	private LocalDate() {
		mCalendar = Calendar.getInstance();
		clear();
	}

	/**
	 * this() zeroes the time first, so the result is midnight. The month is 1-based and is shifted
	 * to Calendar's 0-based month.
	 */
	public LocalDate(int year, int month, int day) {
		// TODO validate which dates are correct
		this();
		mCalendar.set(year, month - 1, day);
	}

	/**
	 * clear runs again because setTimeInMillis restores the instant's time of day; the result is
	 * midnight of that instant's day.
	 */
	private LocalDate(long timeInMillis) {
		this();
		mCalendar.setTimeInMillis(timeInMillis);
		clear();
	}

	@Override
	public int getYear() {
		return mCalendar.get(Calendar.YEAR);
	}

	@Override
	public int getMonth() {
		return mCalendar.get(Calendar.MONTH) + 1;
	}

	@Override
	public int getDay() {
		return mCalendar.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	public int getDayOfWeek() {
		return mCalendar.get(Calendar.DAY_OF_WEEK);
	}

	@Override
	public long getTimeInMillis() {
		return mCalendar.getTimeInMillis();
	}

	public static LocalDate now() {
		return new LocalDate();
	}

	public static LocalDate fromTimeInMillis(long timeInMillis) {
		return new LocalDate(timeInMillis);
	}

	/**
	 * A zero value returns this unchanged. Otherwise a copy is moved, so the receiver is not
	 * modified.
	 */
	private LocalDate add(int calendarField, int value) {
		LocalDate date = this;
		if (value != 0) {
			date = new LocalDate(this);
			date.mCalendar.add(calendarField, value);
		}
		return date;
	}

	public LocalDate addYears(int years) {
		return add(Calendar.YEAR, years);
	}

	public LocalDate addMonths(int months) {
		return add(Calendar.MONTH, months);
	}

	public LocalDate addDays(int days) {
		return add(Calendar.DAY_OF_MONTH, days);
	}

	/**
	 * Only whole days of the interval count: 36 hours adds 1 day.
	 */
	public LocalDate add(Interval interval) {
		return addDays(interval.getDays());
	}

	private LocalDate(LocalDate date) {
		this(date.getYear(), date.getMonth(), date.getDay());
	}

	@Override
	public boolean equals(Object obj) {
		boolean areEqual = false;
		if (obj != null && obj instanceof LocalDate) {

			if (this == obj) {
				areEqual = true;
			} else {
				LocalDate date = (LocalDate) obj;
				areEqual = mCalendar.get(java.util.Calendar.YEAR) == date.mCalendar
						.get(java.util.Calendar.YEAR);
				areEqual = areEqual && mCalendar.get(java.util.Calendar.MONTH) == date.mCalendar
						.get(java.util.Calendar.MONTH);
				areEqual = areEqual && mCalendar.get(Calendar.DAY_OF_MONTH) == date.mCalendar
						.get(Calendar.DAY_OF_MONTH);
			}
		}
		return areEqual;
	}

	@Override
	public int hashCode() {
		// Seconds since the epoch of the stored midnight, so equal dates hash alike.
		return (int) (mCalendar.getTimeInMillis() / 1000);
	}

	@Override
	public String toString() {
		return "" + mCalendar.get(Calendar.YEAR) + "-"
				+ (mCalendar.get(Calendar.MONTH) + 1) + "-"
				+ mCalendar.get(Calendar.DAY_OF_MONTH);
	}

	private void clear() {
		mCalendar.set(Calendar.HOUR_OF_DAY, 0);
		mCalendar.set(Calendar.MINUTE, 0);
		mCalendar.set(Calendar.SECOND, 0);
		mCalendar.set(Calendar.MILLISECOND, 0);
	}

	private Calendar mCalendar;
}
