/*
 * Describes one valve run as a nine-byte record: the duration as a little-endian 16-bit value, a
 * six-byte BOHE_DateTime, and the valve number. Besides parsing and writing that layout, it can be
 * built from the current clock for demo use or copied from a DIGDevice's reported state.
 */
package com.jalsatra.btt.api;

import com.jalsatra.btt.api.highlevel.DIGDevice;

import java.util.Calendar;

public class BOHE_RunInfo implements BOHE_Object {
    public int duration;
    public BOHE_DateTime dateTime;
    public byte valveNumber;

    public static final int size = 9;

    protected BOHE_RunInfo()
    {

    }

    public BOHE_RunInfo(byte[] buf)
    {
        // Delegates so that both constructors share one parse path.
        this(buf, 0);
    }

    public BOHE_RunInfo(byte[] buf, int offset)
    {
        duration = buf[offset++] & 0xFF;
        duration |= (buf[offset++] & 0xFF) << 8;
        // The date-time takes bytes offset+2 through offset+7, so the valve number lands at
        // offset+8.
        dateTime = new BOHE_DateTime(buf, offset);
        offset += BOHE_DateTime.size;
        valveNumber = buf[offset++];
    }

    /**
     * dateTime, together with its date and time, must be non-null. Both factories set all three;
     * the protected constructor sets none.
     */
    public byte[] getBytes()
    {
        byte[] ret = new byte[size];
        int offset = 0;

        ret[offset++] = (byte) (duration & 0xFF);
        ret[offset++] = (byte) ((duration >> 8) & 0xFF);

        byte[] dateTimeBytes = dateTime.getBytes();
        System.arraycopy(dateTimeBytes, 0, ret, offset, dateTimeBytes.length);
        offset += dateTimeBytes.length;

        ret[offset++] = valveNumber;

        return ret;
    }

    /**
     * Duration 5 on valve 0, stamped with the current date and 24-hour time; the month comes from
     * Calendar.MONTH unchanged.
     */
    public static BOHE_RunInfo createDemoObject()
    {
        Calendar now = Calendar.getInstance();
        BOHE_RunInfo runInfo = new BOHE_RunInfo();
        runInfo.duration = 5;
        runInfo.valveNumber = 0;
        runInfo.dateTime = new BOHE_DateTime();
        runInfo.dateTime.date = new BOHE_Date();
        runInfo.dateTime.date.year = now.get(Calendar.YEAR);
        runInfo.dateTime.date.month = (byte) now.get(Calendar.MONTH);
        runInfo.dateTime.date.day = (byte) now.get(Calendar.DAY_OF_MONTH);
        runInfo.dateTime.time = new BOHE_StartTime();
        runInfo.dateTime.time.hour = (byte) now.get(Calendar.HOUR_OF_DAY);
        runInfo.dateTime.time.minute = (byte) now.get(Calendar.MINUTE);
        return runInfo;
    }

    /**
     * Copies the device's getters field by field. Each byte cast keeps only the low byte, so a
     * running valve of 255 becomes -1 in the byte field and 0xFF again in getBytes.
     */
    public static BOHE_RunInfo fromDevice(DIGDevice device)
    {
        BOHE_RunInfo runInfo = new BOHE_RunInfo();
        runInfo.duration = device.getDuration();
        runInfo.valveNumber = (byte) device.getValveRunning();
        runInfo.dateTime = new BOHE_DateTime();
        runInfo.dateTime.date = new BOHE_Date();
        runInfo.dateTime.date.year = device.getYear();
        runInfo.dateTime.date.month = (byte) device.getMonth();
        runInfo.dateTime.date.day = (byte) device.getDay();
        runInfo.dateTime.time = new BOHE_StartTime();
        runInfo.dateTime.time.hour = (byte) device.getHour();
        runInfo.dateTime.time.minute = (byte) device.getMinute();
        return runInfo;
    }
}
