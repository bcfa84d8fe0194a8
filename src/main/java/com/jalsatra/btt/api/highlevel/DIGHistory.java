/*
 * Mutable holder for one run-history entry, pairing a month and a valve with the minutes that
 * valve ran. The no-argument constructor leaves all three at zero, ready to be filled through the
 * setters.
 */
package com.jalsatra.btt.api.highlevel;

/**
 * Container class for storing run history data for a controller.
 *
 */
public class DIGHistory {

    private int month;
    private int valve;
    private int runTimeMinutes;

    public DIGHistory() {
    }

    public DIGHistory(int month, int valve, int runTimeMinutes) {
        this.month = month;
        this.valve = valve;
        this.runTimeMinutes = runTimeMinutes;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getValve() {
        return valve;
    }

    public void setValve(int valve) {
        this.valve = valve;
    }

    public int getRunTimeMinutes() {
        return runTimeMinutes;
    }

    public void setRunTimeMinutes(int runTimeMinutes) {
        this.runTimeMinutes = runTimeMinutes;
    }
}
