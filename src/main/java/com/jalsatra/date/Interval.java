package com.jalsatra.date;

/**
 * An immutable count of seconds. Every add returns a new instance.
 */
public class Interval {

	private Interval() {
		mSeconds = 0;
	}

	private Interval(int seconds) {
		mSeconds = seconds;
	}

	public static Interval fromDays(int days) {
		// Uses int arithmetic, so anything over 24855 days overflows.
		return new Interval(days * 24 * 3600);
	}

	public static Interval fromHours(int hours) {
		return new Interval(hours * 3600);
	}

	public static Interval fromMinutes(int minutes) {
		return new Interval(minutes * 60);
	}

	public static Interval fromSeconds(int seconds) {
		return new Interval(seconds);
	}

	/**
	 * Getters give truncated totals, not components. For example, 90000 seconds gives 1 day and 25
	 * hours.
	 */
	public int getDays() {
		return mSeconds / (24 * 3600);
	}

	public int getHours() {
		return mSeconds / 3600;
	}

	public int getMinutes() {
		return mSeconds / 60;
	}

	public int getSeconds() {
		return mSeconds;
	}

	private Interval add(int seconds) {
		return new Interval(mSeconds + seconds);
	}

	public Interval add(Interval interval) {
		return add(interval.mSeconds);
	}

	public Interval addDays(int days) {
		return add(days * 24 * 3600);
	}

	public Interval addHours(int hours) {
		return add(hours * 3600);
	}

	public Interval addMinutes(int minutes) {
		return add(minutes * 60);
	}

	public Interval addSeconds(int seconds) {
		return add(seconds);
	}

	private final int mSeconds;
}
