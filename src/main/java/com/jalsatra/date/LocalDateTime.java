/*
 * Represents a date and time of day to the second in the default time zone, backed by a Calendar
 * with milliseconds held at zero. Every public constructor leads into the six-field one, which
 * starts from the current instant and overwrites the date and time fields. Arithmetic copies the
 * calendar fields into a new instance before calling Calendar.add, and equality, hashing and text
 * read the same six fields.
 */
package com.jalsatra.date;

import java.util.Calendar;

public class LocalDateTime implements DateTime {

	private LocalDateTime() {
		mCalendar = Calendar.getInstance();
		clear();
	}

	/**
	 * this() has already zeroed the milliseconds, and set replaces every other field, so nothing
	 * of the current instant survives. The month is shifted from 1-based to 0-based.
	 */
	public LocalDateTime(int year, int month, int day, int hour, int minute, int second) {
		// TODO validate which dates are correct
		this();
		mCalendar.set(year, month - 1, day, hour, minute, second);
	}

	public LocalDateTime(int year, int month, int day, int hour, int minute) {
		this(year, month, day, hour, minute, 0);
	}

	public LocalDateTime(LocalDate date, LocalTime time) {
		this(date.getYear(), date.getMonth(), date.getDay(), time.getHour(), time.getMinute(),
				time.getSecond());
	}

	public LocalDateTime(LocalDate date, int hour, int minute, int second) {
		this(date.getYear(), date.getMonth(), date.getDay(), hour, minute, second);
	}

	public LocalDateTime(LocalDate date, int hour, int minute) {
		this(date, hour, minute, 0);
	}
	
	public LocalDateTime(int year, int month, int day, LocalTime time) {
		this(year, month, day, time.getHour(), time.getMinute(), time.getSecond());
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

	/**
	 * Builds a fresh LocalDate from the date fields, dropping the time of day.
	 */
	public LocalDate getDate() {
		return new LocalDate(mCalendar.get(Calendar.YEAR),
				mCalendar.get(Calendar.MONTH) + 1,
				mCalendar.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Calendar keeps hour, minute and second within the ranges that LocalTime.from accepts, so its
	 * null branch is not reached here.
	 */
	public LocalTime getTime() {
		return LocalTime.from(mCalendar.get(Calendar.HOUR_OF_DAY),
				mCalendar.get(Calendar.MINUTE), mCalendar.get(Calendar.SECOND));
	}

	@Override
	public int getHour() {
		return mCalendar.get(Calendar.HOUR_OF_DAY);
	}

	@Override
	public int getMinute() {
		return mCalendar.get(Calendar.MINUTE);
	}

	@Override
	public int getSecond() {
		return mCalendar.get(Calendar.SECOND);
	}

	@Override
	public long getTimeInMillis() {
		return mCalendar.getTimeInMillis();
	}

	/**
	 * Keeps the current time of day; only the milliseconds are zeroed.
	 */
	public static LocalDateTime now() {
		return new LocalDateTime();
	}

	/**
	 * The time of day is kept and only the milliseconds are dropped, so an instant 500 ms past a
	 * second rounds down to that second.
	 */
	public static LocalDateTime fromTimeInMillis(long timeInMillis) {
		LocalDateTime dateTime = new LocalDateTime();
		dateTime.mCalendar.setTimeInMillis(timeInMillis);
		dateTime.clear();
		return dateTime;
	}

	/**
	 * Returns this for zero. Otherwise Calendar.add carries into higher fields on the copy, so 90
	 * seconds added to 10:59:30 gives 11:01:00.
	 */
	private LocalDateTime add(int calendarField, int value) {
		LocalDateTime dateTime = this;
		if (value != 0) {
			dateTime = new LocalDateTime(this);
			dateTime.mCalendar.add(calendarField, value);
		}
		return dateTime;
	}

	public LocalDateTime addSeconds(int seconds) {
		return add(Calendar.SECOND, seconds);
	}

	/**
	 * Copies the six date and time fields rather than the Calendar object, so the two instances
	 * share no mutable state. The milliseconds stay zero from this().
	 */
	private LocalDateTime(LocalDateTime dateTime) {
		this();
		mCalendar.set(dateTime.mCalendar.get(Calendar.YEAR),
				dateTime.mCalendar.get(Calendar.MONTH),
				dateTime.mCalendar.get(Calendar.DAY_OF_MONTH),
				dateTime.mCalendar.get(Calendar.HOUR_OF_DAY),
				dateTime.mCalendar.get(Calendar.MINUTE),
				dateTime.mCalendar.get(Calendar.SECOND));
	}

	@Override
	public boolean equals(Object obj) {
		boolean areEqual = false;
		if (obj != null && obj instanceof LocalDateTime) {
			if (this == obj) {
				areEqual = true;
			} else {
				LocalDateTime dateTime = (LocalDateTime) obj;
				areEqual = mCalendar.get(java.util.Calendar.YEAR) == dateTime.mCalendar
						.get(java.util.Calendar.YEAR);
				areEqual = areEqual && mCalendar.get(java.util.Calendar.MONTH) == dateTime.mCalendar
						.get(java.util.Calendar.MONTH);
				areEqual = areEqual && mCalendar.get(Calendar.DAY_OF_MONTH) == dateTime.mCalendar
						.get(Calendar.DAY_OF_MONTH);
				areEqual = areEqual && mCalendar.get(Calendar.HOUR_OF_DAY) == dateTime.mCalendar
						.get(Calendar.HOUR_OF_DAY);
				areEqual = areEqual && mCalendar.get(Calendar.MINUTE) == dateTime.mCalendar
						.get(Calendar.MINUTE);
				areEqual = areEqual && mCalendar.get(Calendar.SECOND) == dateTime.mCalendar
						.get(Calendar.SECOND);
			}
		}
		return areEqual;
	}

	@Override
	public int hashCode() {
		// Seconds since the epoch. The milliseconds are always zero, so equal values hash alike.
		return (int) (mCalendar.getTimeInMillis() / 1000);
	}

	@Override
	public String toString() {
		return "" + mCalendar.get(Calendar.YEAR) + "-"
				+ (mCalendar.get(Calendar.MONTH) + 1) + "-"
				+ mCalendar.get(Calendar.DAY_OF_MONTH) + " "
				+ mCalendar.get(Calendar.HOUR_OF_DAY) + ":"
				+ mCalendar.get(Calendar.MINUTE) + ":"
				+ mCalendar.get(Calendar.SECOND);
	}

	private void clear() {
		mCalendar.set(Calendar.MILLISECOND, 0);
	}

	private Calendar mCalendar;
}
