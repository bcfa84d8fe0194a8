/*
 * Measures the signed span between two dates as an Interval of whole seconds.
 */
package com.jalsatra.date;

public class Dates {

	private Dates() {
	}

	public static Interval difference(Date from, Date to) {
		int seconds = (int) ((to.getTimeInMillis() - from.getTimeInMillis()) / 1000);
		return Interval.fromSeconds(seconds);
	}
}
