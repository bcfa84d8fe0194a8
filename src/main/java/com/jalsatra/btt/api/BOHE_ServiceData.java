/*
 * Decodes the status a controller broadcasts in its advertisements into date, time, run duration,
 * running valve, battery and status booleans. Version 0 uses a ten-byte layout handled by the
 * offset constructor. Versions 1 and 2 use a twelve-byte layout decoded in deserialize, which
 * passes the flags word to updateStatusFlags. getBytes always writes the ten-byte version 0
 * layout, whatever the version field says.
 */
package com.jalsatra.btt.api;

import android.util.Log;

/**
 * Service data returned in BTT advertisements by the controller. Represents
 * the status of various controller states.
 */
public class BOHE_ServiceData
{
    private static final String TAG = "BOHE_ServiceData";

    /**
     * Bit positions in the version 1 status flags word; updateStatusFlags tests each one against
     * it.
     */
    public static final int FLAGS_V1_CLOCK_SET = (1 << 0);
    public static final int FLAGS_V1_SYSTEM_ACTIVE = (1 << 1);
    public static final int FLAGS_V1_MASTER_VALVE_ACTIVE = (1 << 2);
    public static final int FLAGS_V1_RAIN_SENSOR_ACTIVE = (1 << 3);
    public static final int FLAGS_V1_VALVE_RUNNING = (1 << 4);
    public static final int FLAGS_V1_RAIN_SENSED = (1 << 5);
    public static final int FLAGS_V1_ET_ACTIVE  = (1 << 6);

    public int version;
    public int duration;    // u16
    public int year;        // u16
    public int month;       // u8
    public int day;         // u8
    public int hour;        // u8
    public int minute;      // u8
    public int valveRunning; // u8 (255 if none)
    public int battery;     // u8

    public boolean clockSet;
    public boolean systemActive;
    public boolean masterValveActive;
    public boolean rainSensorActive;
    public boolean rainSensed;
    public boolean etActive;

    public static final int size = 10;

    /**
     * Leaves every field except version at zero or false, for the caller to fill.
     */
    public BOHE_ServiceData(int version) { this.version = version; }

    public BOHE_ServiceData(byte[] buf) { this(buf, 0); }

    /**
     * Reads the version 0 layout: duration and year as little-endian 16-bit values, then month,
     * day, hour, minute, running valve and battery as one unsigned byte each.
     */
    public BOHE_ServiceData(byte[] buf, int offset)
    {
        version = 0;

        // A short buffer logs an error and returns with all numbers zero and all flags false,
        // rather than throwing.
        if ((buf.length) < (offset + size))
        {
            Log.e(TAG, "Byte array to construct BOHE_ServiceData was too short (length: " + buf.length + ").");
            return;
        }

        duration = buf[offset++] & 0xFF;
        duration |= (buf[offset++] & 0xFF) << 8;

        year = buf[offset++] & 0xFF;
        year |= (buf[offset++] & 0xFF) << 8;

        month = buf[offset++] & 0xFF;
        day = buf[offset++] & 0xFF;
        hour = buf[offset++] & 0xFF;
        minute = buf[offset++] & 0xFF;
        valveRunning = buf[offset++] & 0xFF;
        battery = buf[offset++] & 0xFF;

        // Clock and system flags default to true, the rest to false.
        clockSet = true;
        systemActive = true;
        masterValveActive = false;
        rainSensorActive = false;
        rainSensed = false;
        etActive = false;
    }

    /**
     * Chooses the layout by version. Unknown versions yield an object with only version set, and a
     * version 1 or 2 buffer with fewer than 12 bytes after offset yields null, which callers must
     * handle.
     */
    public static BOHE_ServiceData deserialize(int version, byte[] serviceBytes, int offset)
    {
        BOHE_ServiceData ret;
        int remainingLength;
        switch (version)
        {
            case 0:
                ret = new BOHE_ServiceData(serviceBytes, offset);
                break;
            case 1:
            case 2:
                remainingLength = serviceBytes.length - offset;
                if (remainingLength < 12)
                {
                    Log.e(TAG, "Byte array to construct service data is too short");
                    return null;
                }
                ret = new BOHE_ServiceData(version);
                /* status flags */
                ret.updateStatusFlags(((serviceBytes[offset + 0] & 0xFF) | (serviceBytes[offset + 1] & 0xFF) << 8));
                /* percent battery remaining */
                ret.battery = serviceBytes[offset + 2];
                /* seconds run time */
                int runTimeSeconds = ((serviceBytes[offset + 3] & 0xFF) | (serviceBytes[offset + 4] & 0xFF) << 8 | (serviceBytes[offset + 5] & 0xFF) << 16);
                // The 24-bit seconds count becomes whole minutes: bytes 0x2C, 0x01, 0x00 give 300
                // seconds, so duration is 5, and any leftover seconds are dropped.
                ret.duration = runTimeSeconds / 60;
                /* minute, hour, day, month */
                ret.minute = serviceBytes[offset + 6];
                ret.hour = serviceBytes[offset + 7];
                ret.day = serviceBytes[offset + 8];
                ret.month = serviceBytes[offset + 9];
                // The year is built from unsigned bytes; 0xE8, 0x07 give 2024.
                ret.year = (serviceBytes[offset + 10] & 0xFF) | (serviceBytes[offset + 11] & 0xFF) << 8;
                break;
            default:
                ret = new BOHE_ServiceData(version);
                break;
        }
        return ret;
    }

    /**
     * Only version 1 decodes the flags; for any other version the fields stay as they were.
     */
    public void updateStatusFlags(int statusFlags)
    {
        if (version == 1)
        {
            clockSet = (statusFlags & FLAGS_V1_CLOCK_SET) != 0;
            systemActive = (statusFlags & FLAGS_V1_SYSTEM_ACTIVE) != 0;
            masterValveActive = (statusFlags & FLAGS_V1_MASTER_VALVE_ACTIVE) != 0;
            rainSensorActive = (statusFlags & FLAGS_V1_RAIN_SENSOR_ACTIVE) != 0;
            // The flag says only whether some valve is running, so a set bit maps to valve 0 and a
            // clear bit to Constants.NO_VALVE.
            valveRunning = (statusFlags & FLAGS_V1_VALVE_RUNNING) == 0 ? Constants.NO_VALVE : 0;
            rainSensed = (statusFlags & FLAGS_V1_RAIN_SENSED) != 0;
            etActive = (statusFlags & FLAGS_V1_ET_ACTIVE) != 0;
        }
    }

    /**
     * Each value keeps only its low bits: duration and year take two bytes little-endian and the
     * rest one byte each, so a duration of 300 writes 0x2C, 0x01.
     */
    public byte[] getBytes()
    {
        byte[] buf = new byte[size];

        int offset = 0;

        buf[offset++] = (byte) (duration & 0xFF);
        buf[offset++] = (byte) ((duration >> 8) & 0xFF);
        buf[offset++] = (byte) (year & 0xFF);
        buf[offset++] = (byte) ((year >> 8) & 0xFF);
        buf[offset++] = (byte) month;
        buf[offset++] = (byte) day;
        buf[offset++] = (byte) hour;
        buf[offset++] = (byte) minute;
        buf[offset++] = (byte) valveRunning;
        buf[offset++] = (byte) battery;

        return buf;
    }

    /**
     * Lists only the numeric fields; version and the status booleans are left out.
     */
    public String toString()
    {
        return "{\n" +
               "\tduration: " + duration + ",\n" +
               "\tyear: " + year + ",\n" +
               "\tmonth: " + month + ",\n" +
               "\tday: " + day + ",\n" +
               "\thour: " + hour + ",\n" +
               "\tminute: " + minute + ",\n" +
               "\tvalveRunning: " + valveRunning + ",\n" +
               "\tbattery: " + battery + "\n" +
               "}";
    }
}
