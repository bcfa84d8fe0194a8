/*
 * Holds an immutable span as a signed count of seconds. The factories and add methods scale their
 * argument by the Time constants and return new instances.
 */
package com.jalsatra.date;

public class Interval {

	private Interval() {
		mSeconds = 0;
	}

	private Interval(int seconds) {
		mSeconds = seconds;
	}

	public static Interval fromDays(int days) {
		return new Interval(days * Time.SECONDS_IN_DAY);
	}

	public static Interval fromHours(int hours) {
		return new Interval(hours * Time.SECONDS_IN_HOUR);
	}

	public static Interval fromMinutes(int minutes) {
		return new Interval(minutes * Time.SECONDS_IN_MINUTE);
	}

	public static Interval fromSeconds(int seconds) {
		return new Interval(seconds);
	}

	/**
	 * Each getter gives the total span in its unit, truncated toward zero, not a remainder: 90061
	 * seconds gives 1 day, 25 hours and 1501 minutes.
	 */
	public int getDays() {
		return mSeconds / Time.SECONDS_IN_DAY;
	}

	public int getHours() {
		return mSeconds / Time.SECONDS_IN_HOUR;
	}

	public int getMinutes() {
		return mSeconds / Time.SECONDS_IN_MINUTE;
	}

	public int getSeconds() {
		return mSeconds;
	}

	/**
	 * Shared by every add method; this instance is left unchanged.
	 */
	private Interval add(int seconds) {
		return new Interval(mSeconds + seconds);
	}

	public Interval add(Interval interval) {
		return add(interval.mSeconds);
	}

	public Interval addDays(int days) {
		return add(days * Time.SECONDS_IN_DAY);
	}

	public Interval addHours(int hours) {
		return add(hours * Time.SECONDS_IN_HOUR);
	}

	public Interval addMinutes(int minutes) {
		return add(minutes * Time.SECONDS_IN_MINUTE);
	}

	public Interval addSeconds(int seconds) {
		return add(seconds);
	}

	private final int mSeconds;
}
