/*
 * Represents a time of day to the second, backed by a Calendar that also carries the date it was
 * created on, which no public method exposes. Instances come only from static factories. The from
 * factory validates the fields and returns null when any is out of range, and the add methods
 * return new instances.
 */
package com.jalsatra.date;

import java.util.Calendar;

public class LocalTime implements Time {

	private LocalTime() {
		mCalendar = Calendar.getInstance();
		clear();
	}

	/**
	 * This constructor is only reached with checked fields or with fields read from a Calendar, so
	 * the values are within range when set.
	 */
	private LocalTime(int hour, int minute, int second) {
		this();
		mCalendar.set(Calendar.HOUR_OF_DAY, hour);
		mCalendar.set(Calendar.MINUTE, minute);
		mCalendar.set(Calendar.SECOND, second);
	}

	/**
	 * The copy takes only the hour, minute and second; its hidden date is the date the copy is
	 * made.
	 */
	private LocalTime(LocalTime time) {
		this(time.mCalendar.get(Calendar.HOUR_OF_DAY),
				time.mCalendar.get(Calendar.MINUTE),
				time.mCalendar.get(Calendar.SECOND));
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

	public int getMinuteOfDay() {
		return mCalendar.get(Calendar.HOUR_OF_DAY) * MINUTES_IN_HOUR
				+ mCalendar.get(Calendar.MINUTE);
	}

	public static LocalTime from(int hour, int minute) {
		return from(hour, minute, 0);
	}

	/**
	 * Accepts hour 0-23, minute 0-59 and second 0-59, so from(24, 0) returns null.
	 */
	public static LocalTime from(int hour, int minute, int second) {
		LocalTime time = null;
		if (hour >= 0 && hour < HOURS_IN_DAY && minute >= 0
				&& minute < MINUTES_IN_HOUR && second >= 0
				&& second < SECONDS_IN_MINUTE) {
			time = new LocalTime(hour, minute, second);
		}
		return time;
	}

	/**
	 * Splits minutes since midnight, so 754 gives hour 12 and minute 34. Values outside 0 to 1439
	 * return null.
	 */
	public static LocalTime fromMinuteOfDay(int minuteOfDay) {
		LocalTime time = null;
		if (minuteOfDay >= 0 && minuteOfDay < MINUTES_IN_DAY) {
			int hour = minuteOfDay / MINUTES_IN_HOUR;
			time = LocalTime.from(hour, minuteOfDay - (hour * MINUTES_IN_HOUR));
		}
		return time;
	}

	/**
	 * Keeps the time of day of the instant in the default time zone and drops its milliseconds.
	 */
	public static LocalTime fromTimeInMillis(long timeInMillis) {
		LocalTime time = new LocalTime();
		time.mCalendar.setTimeInMillis(timeInMillis);
		time.clear();
		return time;
	}

	/**
	 * Current time of day, with milliseconds zeroed.
	 */
	public static LocalTime now() {
		return new LocalTime();
	}

	/**
	 * Calendar.add rolls the hidden date, so the time wraps past midnight: 45 minutes added to
	 * 23:30:00 gives 0:15:00.
	 */
	private LocalTime add(int calendarField, int value) {
		LocalTime time = this;
		if (value != 0) {
			time = new LocalTime(this);
			time.mCalendar.add(calendarField, value);
		}
		return time;
	}

	public LocalTime addHours(int hours) {
		return add(Calendar.HOUR_OF_DAY, hours);
	}

	public LocalTime addMinutes(int minutes) {
		return add(Calendar.MINUTE, minutes);
	}

	public LocalTime addSeconds(int seconds) {
		return add(Calendar.SECOND, seconds);
	}

	@Override
	public boolean equals(Object obj) {
		boolean areEqual = false;
		if (obj != null && obj instanceof LocalTime) {

			if (this == obj) {
				areEqual = true;
			} else {
				LocalTime time = (LocalTime) obj;
				areEqual = mCalendar.get(java.util.Calendar.HOUR_OF_DAY) == time.mCalendar
						.get(java.util.Calendar.HOUR_OF_DAY);
				areEqual = areEqual && mCalendar.get(java.util.Calendar.MINUTE) == time.mCalendar
						.get(java.util.Calendar.MINUTE);
				areEqual = areEqual && mCalendar.get(Calendar.SECOND) == time.mCalendar
						.get(Calendar.SECOND);
			}
		}
		return areEqual;
	}

	@Override
	public int hashCode() {
		// The second of the day, from the same fields equals compares; the hidden date is left out.
		return getMinuteOfDay() * SECONDS_IN_MINUTE + getSecond();
	}

	@Override
	public String toString() {
		return "" + mCalendar.get(Calendar.HOUR_OF_DAY) + ":"
				+ mCalendar.get(Calendar.MINUTE) + ":"
				+ mCalendar.get(Calendar.SECOND);
	}

	private void clear() {
		mCalendar.set(Calendar.MILLISECOND, 0);
	}

	private Calendar mCalendar;
}
