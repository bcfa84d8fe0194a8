/*
 * Holds a table of NUM_SCHEDULED_OFF_TIMES month/day pairs behind a command byte. The record puts
 * the command first, then all months, then all days, so entry i's month sits at byte 1 + i and its
 * day at byte 1 + NUM_SCHEDULED_OFF_TIMES + i. Both constructors and getBytes keep that split
 * layout. The factories build either an all-zero table or a randomly generated ascending demo
 * table.
 */
package com.jalsatra.btt.api;

import java.util.Arrays;

public class BOHE_ScheduledOffTime implements BOHE_Object {
    public byte cmd;
    public byte[] month;
    public byte[] day;

    public static final int size = 19;

    protected BOHE_ScheduledOffTime()
    {
    }

    public BOHE_ScheduledOffTime(byte[] buf)
    {
        month = new byte[Constants.NUM_SCHEDULED_OFF_TIMES];
        day = new byte[Constants.NUM_SCHEDULED_OFF_TIMES];

        int offset = 0;

        cmd = buf[offset++];
        // offset walks through the month block; adding NUM_SCHEDULED_OFF_TIMES reaches the
        // matching day without a second index.
        for (int i = 0; i < Constants.NUM_SCHEDULED_OFF_TIMES; i++, offset++)
        {
            month[i] = (byte) (buf[offset] & 0xFF);
            day[i] = (byte) (buf[offset + Constants.NUM_SCHEDULED_OFF_TIMES] & 0xFF);
        }
    }

    public BOHE_ScheduledOffTime(byte[] buf, int offset)
    {
        month = new byte[Constants.NUM_SCHEDULED_OFF_TIMES];
        day = new byte[Constants.NUM_SCHEDULED_OFF_TIMES];

        cmd = buf[offset++];
        for (int i = 0; i < Constants.NUM_SCHEDULED_OFF_TIMES; i++, offset++)
        {
            month[i] = (byte) (buf[offset] & 0xFF);
            day[i] = (byte) (buf[offset + Constants.NUM_SCHEDULED_OFF_TIMES] & 0xFF);
        }
    }

    /**
     * The month and day arrays must both hold at least NUM_SCHEDULED_OFF_TIMES entries.
     */
    public byte[] getBytes()
    {
        byte[] bytes = new byte[size];

        int offset = 0;

        bytes[offset++] = cmd;
        for (int i = 0; i < Constants.NUM_SCHEDULED_OFF_TIMES; i++, offset++)
        {
            bytes[offset] = month[i];
            bytes[offset + Constants.NUM_SCHEDULED_OFF_TIMES] = day[i];
        }

        return bytes;
    }

    public static BOHE_ScheduledOffTime newDefaultInstance()
    {
        BOHE_ScheduledOffTime res = new BOHE_ScheduledOffTime();
        res.cmd = Constants.BOHE_CMD_GET_OFF_TIME_SCHEDULE;
        res.month = new byte[Constants.NUM_SCHEDULED_OFF_TIMES];
        res.day = new byte[Constants.NUM_SCHEDULED_OFF_TIMES];
        Arrays.fill(res.month, (byte) 0);
        Arrays.fill(res.day, (byte) 0);
        return res;

    }

    /**
     * Generates entries that never go backwards. Each month is drawn from lastMonth up to 13, and
     * each day from the previous day up to 30 within the same month, restarting at day 1 when the
     * month changes.
     */
    public static BOHE_ScheduledOffTime createDemoObject()
    {
        BOHE_ScheduledOffTime res = new BOHE_ScheduledOffTime();
        res.month = new byte[Constants.NUM_SCHEDULED_OFF_TIMES];
        res.day = new byte[Constants.NUM_SCHEDULED_OFF_TIMES];
        res.cmd = Constants.BOHE_CMD_GET_OFF_TIME_SCHEDULE;

        byte lastMonth = 1;
        byte lastDay = 1;

        for (int i = 0; i < Constants.NUM_SCHEDULED_OFF_TIMES; i++)
        {
            // Math.random() times (14 - lastMonth), truncated, adds 0 to 13 - lastMonth; with
            // lastMonth 1 the month lands in 1..13.
            byte month = (byte) (lastMonth + (byte) (Math.random() * (14 - lastMonth)));
            if (lastMonth != month)
            {
                lastDay = 1;
            }
            // Starting from lastDay 1, the draw adds 0..29, giving a day in 1..30.
            lastDay = (byte) (lastDay + (byte) (Math.random() * (31 - lastDay)));

            // Fix day rollover.
            if (lastDay > 29)
            {
                // Day 30 turns into day 1 of the next month; for example, month 4 day 30 becomes
                // month 5 day 1.
                lastDay -= 29;
                month++;
            }

            // lastMonth keeps any rollover increment, so once a month reaches 13, every later
            // entry is 13 or more and is left empty.
            lastMonth = month;

            // Months past 12 leave the entry empty.
            if (month < 13)
            {
                res.month[i] = month;
                res.day[i] = lastDay;
            }
            else
            {
                res.day[i] = res.month[i] = 0;
            }
        }

        return res;
    }
}
