/*
 * Read-only view of a controller's identity, power, valve and run state, rain delay, programs, off
 * dates and budgets. getProgram and getOffDate take indexes bounded by getProgramCount and
 * getOffDateCount.
 */
package com.jalsatra.btt.api.highlevel;

import com.jalsatra.date.DateTime;
import com.jalsatra.date.DayOfYear;

public interface Controller
{
    long getUID();

    String getName();

    int getPowerPercentage();

    boolean isMasterValveActive();

    DateTime getLastConnectedDateTime();

    boolean isSystemActive();

    int getLastRunDuration();

    DateTime getLastRunDateTime();

    int getRainDelay();

    boolean hasActiveStation(); //True if any station is running.

    int getStationCount();

    int getProgramCount();

    Program getProgram(int index);

    int getOffDateCount();

    DayOfYear getOffDate(int index);

    int getBudget(int index);
}
