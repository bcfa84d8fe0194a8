package com.jalsatra.date;

/**
 * The Interface DayOfYear is in charge of handling a day of year.
 */
public interface DayOfYear {

	/** January */
	public static final int JANUARY = 1;
	/** February */
	public static final int FEBRUARY = 2;
	/** March */
	public static final int MARCH = 3;
	/** April */
	public static final int APRIL = 4;
	/** May */
	public static final int MAY = 5;
	/** June */
	public static final int JUNE = 6;
	/** July */
	public static final int JULY = 7;
	/** August */
	public static final int AUGUST = 8;
	/** September */
	public static final int SEPTEMBER = 9;
	/** October */
	public static final int OCTOBER = 10;
	/** November */
	public static final int NOVEMBER = 11;
	/** December */
	public static final int DECEMBER = 12;
	
	/** Months in a year */
	public static final int MONTHS_IN_YEAR = 12;
	
	/**
	 * Month.
	 *
	 * @return the month
	 */
	public int getMonth();
	
	/**
	 * Day.
	 *
	 * @return the day
	 */
	public int getDay();
}
