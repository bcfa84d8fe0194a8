package com.jalsatra.date;

/**
 * The Interface Time is in charge of handling time managing.
 */
public interface Time {

	/** Minutes in an hour */
	public static final int MINUTES_IN_HOUR = 60;
	/** Hours in a day */
	public static final int HOURS_IN_DAY = 24;
	/** Minutes in a day */
	public static final int MINUTES_IN_DAY = MINUTES_IN_HOUR * HOURS_IN_DAY;
	/** Seconds in a minute */
	public static final int SECONDS_IN_MINUTE = 60;
	/** Seconds in an hour */
	public static final int SECONDS_IN_HOUR = SECONDS_IN_MINUTE * MINUTES_IN_HOUR;
	/** Seconds in a day */
	public static final int SECONDS_IN_DAY = SECONDS_IN_HOUR * HOURS_IN_DAY;

	/**
	 * Hour.
	 * 
	 * @return the hour
	 */
	public int getHour();

	/**
	 * Minute.
	 * 
	 * @return the minute
	 */
	public int getMinute();

	/**
	 * Second.
	 * 
	 * @return the second
	 */
	public int getSecond();
}
