/*
 * Models one watering program record: five header bytes (command, program number, mode bits,
 * weekday bits, day interval), a four-byte BOHE_Date, then NUM_START_TIMES two-byte start times.
 * The byte constructors and getBytes walk that layout with a running offset, and each nested type
 * reads or writes its own slice. The no-argument constructor and both factories fill every
 * start-time slot, so getBytes never meets a null entry.
 */
package com.jalsatra.btt.api;

import java.util.Calendar;

public class BOHE_Program implements BOHE_Object {
    public byte cmd;
    public byte programNumber;
    public byte modeBits;
    public byte weekdayBits;
    public byte dayInterval;
    public BOHE_Date date;
    public BOHE_StartTime[] startTimes;

    public static final int size = 19;

    /**
     * Each slot starts at hour 0 and minute 0, and the date fields start at zero too.
     */
    public BOHE_Program()
    {
        date = new BOHE_Date();
        startTimes = new BOHE_StartTime[Constants.NUM_START_TIMES];

        for (int i = 0; i < Constants.NUM_START_TIMES; i++)
        {
            startTimes[i] = new BOHE_StartTime();
        }
    }

    /**
     * Parses the same layout as the offset constructor, starting at 0. buf must hold 5 +
     * BOHE_Date.size + NUM_START_TIMES * BOHE_StartTime.size bytes.
     */
    public BOHE_Program(byte[] buf)
    {
        int offset = 0;

        cmd = buf[offset++];
        programNumber = buf[offset++];
        modeBits = buf[offset++];
        weekdayBits = buf[offset++];
        dayInterval = buf[offset++];
        date = new BOHE_Date(buf, offset);
        offset += BOHE_Date.size;

        startTimes = new BOHE_StartTime[Constants.NUM_START_TIMES];

        // Each start time takes the next two bytes, so slot i starts at byte 9 + 2*i from the
        // record start.
        for (int i = 0; i < Constants.NUM_START_TIMES; i++)
        {
            startTimes[i] = new BOHE_StartTime(buf, offset);
            offset += BOHE_StartTime.size;
        }
    }

    public BOHE_Program(byte[] buf, int offset)
    {
        cmd = buf[offset++];
        programNumber = buf[offset++];
        modeBits = buf[offset++];
        weekdayBits = buf[offset++];
        dayInterval = buf[offset++];
        date = new BOHE_Date(buf, offset);
        offset += BOHE_Date.size;

        startTimes = new BOHE_StartTime[Constants.NUM_START_TIMES];

        for (int i = 0; i < Constants.NUM_START_TIMES; i++)
        {
            startTimes[i] = new BOHE_StartTime(buf, offset);
            offset += BOHE_StartTime.size;
        }
    }

    public byte[] getBytes()
    {
        // Writes the fields in the same order the constructors read them, advancing offset by the
        // length of each nested record.
        byte[] ret = new byte[size];
        int offset = 0;

        ret[offset++] = cmd;
        ret[offset++] = programNumber;
        ret[offset++] = modeBits;
        ret[offset++] = weekdayBits;
        ret[offset++] = dayInterval;
        byte[] dateBytes = date.getBytes();
        System.arraycopy(dateBytes, 0, ret, offset, dateBytes.length);
        offset += dateBytes.length;

        for (int i = 0; i < Constants.NUM_START_TIMES; i++)
        {
            byte[] startTimeBytes = startTimes[i].getBytes();
            System.arraycopy(startTimeBytes, 0, ret, offset, startTimeBytes.length);
            offset += startTimeBytes.length;
        }

        return ret;
    }

    /**
     * Replaces the date and start-time array built by the constructor. Every start time gets hour
     * and minute -1, which is written as byte 0xFF, and the date is year 2000, month 0, day 1.
     */
    public static BOHE_Program newDefaultInstance(int programNumber)
    {
        BOHE_Program program = new BOHE_Program();
        program.cmd = Constants.BOHE_CMD_GET_PROGRAM;
        program.programNumber = (byte) programNumber;
        program.modeBits = 0;
        program.weekdayBits = 0;
        program.dayInterval = 1;
        program.date = new BOHE_Date();
        program.date.year = 2000;
        program.date.month = 0;
        program.date.day = 1;
        program.startTimes = new BOHE_StartTime[Constants.NUM_START_TIMES];

        for (int i = 0; i < Constants.NUM_START_TIMES; i++)
        {
            program.startTimes[i] = new BOHE_StartTime();
            program.startTimes[i].hour = -1;
            program.startTimes[i].minute = -1;
        }

        return program;
    }

    /**
     * Differs from newDefaultInstance only in a day interval of 3 and a date taken from the
     * current Calendar, whose MONTH field counts from 0.
     */
    public static BOHE_Program createDemoObject(int programNumber)
    {
        Calendar now = Calendar.getInstance();
        BOHE_Program program = new BOHE_Program();
        program.cmd = Constants.BOHE_CMD_GET_PROGRAM;
        program.programNumber = (byte) programNumber;
        program.modeBits = 0;
        program.weekdayBits = 0;
        program.dayInterval = 3;
        program.date = new BOHE_Date();
        program.date.year = now.get(Calendar.YEAR);
        program.date.month = (byte) now.get(Calendar.MONTH);
        program.date.day = (byte) now.get(Calendar.DAY_OF_MONTH);
        program.startTimes = new BOHE_StartTime[Constants.NUM_START_TIMES];

        for (int i = 0; i < Constants.NUM_START_TIMES; i++)
        {
            program.startTimes[i] = new BOHE_StartTime();
            program.startTimes[i].hour = -1;
            program.startTimes[i].minute = -1;
        }

        return program;
    }
}
