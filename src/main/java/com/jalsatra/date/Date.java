package com.jalsatra.date;

/**
 * The Interface Date is in charge of handling date or date-time managing. It
 * keeps time information (date and time).
 */
public interface Date extends DayOfYear {

	/** Days in a week */
	public static final int DAYS_IN_WEEK = 7;
	
	/** Sunday */
	public static final int SUNDAY = 1;
	/** Monday */
	public static final int MONDAY = 2;
	/** Tuesday */
	public static final int TUESDAY = 3;
	/** Wednesday */
	public static final int WEDNESDAY = 4;
	/** Thursday */
	public static final int THURSDAY = 5;
	/** Friday */
	public static final int FRIDAY = 6;
	/** Saturday */
	public static final int SATURDAY = 7;

	/**
	 * Year.
	 * 
	 * @return the year
	 */
	public int getYear();

	/**
	 * Day of week.
	 * 
	 * @return the day of week
	 */
	public int getDayOfWeek();
	
	/**
	 * Time in millis.
	 *
	 * @return the time in millis
	 */
	public long getTimeInMillis();
}
