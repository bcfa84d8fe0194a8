/*
 * Mutable value for one valve's run time in minutes plus a chained flag, which DIGProgram packs
 * into and unpacks from a single int per valve.
 */
package com.jalsatra.btt.api.highlevel;

public class DIGDuration {

	private int minutes;
	private boolean isChained;
	
	public DIGDuration() {};
	
	public DIGDuration(int minutes, boolean isChained) {
		super();
		this.minutes = minutes;
		this.isChained = isChained;
	}

	public int getMinutes() {
		return minutes;
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public boolean isChained() {
		return isChained;
	}

	public void setChained(boolean isChained) {
		this.isChained = isChained;
	}
	
}
