package com.jalsatra.btt.api.highlevel;

/**
 * One scheduled off date of a controller. The month is 0-based; month -1 with day 0 marks an
 * empty slot.
 */
public class DIGScheduledOffDate {

	private int month;
	private int day;

	public DIGScheduledOffDate(int month, int day) {
		this.month = month;
		this.day = day;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

}
