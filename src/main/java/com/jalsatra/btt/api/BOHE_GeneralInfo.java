/*
 * Carries a controller's general settings record: command byte, operational flags, rain delay
 * days, twelve budget bytes, valve count and three version bytes. Both parsing constructors read
 * that layout in order. getBytes writes the part up to the valve count, and the two factories
 * build identical records for a given valve count.
 */
package com.jalsatra.btt.api;

import java.util.Arrays;

public class BOHE_GeneralInfo implements BOHE_Object {
    public byte cmd;
    public byte operationalFlags;
    public byte rainDelayDays;
    public byte[] budget;
    public byte numValves;
    public byte versionBuild;
    public byte versionMinor;
    public byte versionMajor;

    public static final int size = 16;

    protected BOHE_GeneralInfo()
    {
    }

    /**
     * Reads 19 bytes from the start of buf, so buf must hold at least that many.
     */
    public BOHE_GeneralInfo(byte[] buf)
    {
        int offset = 0;

        cmd = buf[offset++];
        operationalFlags = buf[offset++];
        rainDelayDays = buf[offset++];

        budget = new byte[12];
        System.arraycopy(buf, offset, budget, 0, 12);
        offset += 12;

        numValves = buf[offset++];

        versionBuild = buf[offset++];
        versionMinor = buf[offset++];
        versionMajor = buf[offset++];
    }

    /**
     * Same layout as the one-argument constructor but starting at offset, so buf needs offset + 19
     * bytes.
     */
    public BOHE_GeneralInfo(byte[] buf, int offset)
    {
        cmd = buf[offset++];
        operationalFlags = buf[offset++];
        rainDelayDays = buf[offset++];

        budget = new byte[12];
        System.arraycopy(buf, offset, budget, 0, 12);
        offset += 12;

        numValves = buf[offset++];

        versionBuild = buf[offset++];
        versionMinor = buf[offset++];
        versionMajor = buf[offset++];
    }

    /**
     * Fills the 16 bytes: 3 header bytes, 12 budget bytes and numValves. The version fields are
     * not written, and budget must be set beforehand.
     */
    public byte[] getBytes()
    {
        byte[] ret = new byte[size];
        int offset = 0;

        ret[offset++] = cmd;
        ret[offset++] = operationalFlags;
        ret[offset++] = rainDelayDays;
        System.arraycopy(budget, 0, ret, offset, budget.length);
        offset += budget.length;
        ret[offset++] = numValves;

        return ret;
    }

    /**
     * Every budget byte is 100 and the rain delay is zero; a numValves of 200 is stored as the
     * byte -56 and still writes as 0xC8.
     */
    public static BOHE_GeneralInfo newDefaultInstance(int numValves)
    {
        BOHE_GeneralInfo result = new BOHE_GeneralInfo();
        result.cmd = Constants.BOHE_CMD_GET_GENERAL_INFO;
        result.operationalFlags = (byte) 0x80;
        result.rainDelayDays = 0;
        result.budget = new byte[12];
        result.numValves = (byte) numValves;
        Arrays.fill(result.budget, (byte) 100);
        return result;
    }

    /**
     * Produces the same field values as newDefaultInstance.
     */
    public static BOHE_GeneralInfo createDemoObject(int numValves)
    {
        BOHE_GeneralInfo result = new BOHE_GeneralInfo();
        result.cmd = Constants.BOHE_CMD_GET_GENERAL_INFO;
        result.operationalFlags = (byte) 0x80;
        result.rainDelayDays = (byte) 0;
        result.numValves = (byte) numValves;
        result.budget = new byte[12];
        Arrays.fill(result.budget, (byte) 100);
        return result;
    }

}
