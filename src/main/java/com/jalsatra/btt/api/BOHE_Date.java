/*
 * Packs a calendar date into four bytes: the year as a little-endian 16-bit value, then month,
 * then day. getBytes writes the same layout that both constructors read.
 */
package com.jalsatra.btt.api;

public class BOHE_Date implements BOHE_Object {
    public int year;
    public byte month;
    public byte day;

    public static final int size = 4;

    protected BOHE_Date()
    {
    }

    public BOHE_Date(byte[] buf)
    {
        // The shift happens before the mask, so 0xFF00 drops the sign bits that a negative byte
        // brings; year 2024 arrives as bytes 0xE8, 0x07.
        year = buf[1] << 8 & 0xFF00;
        year |= buf[0] & 0xFF;
        month = (byte) (buf[2] & 0xFF);
        day = (byte) (buf[3] & 0xFF);
    }

    public BOHE_Date(byte[] buf, int offset)
    {
        year = buf[offset + 1] << 8 & 0xFF00;
        year |= buf[offset] & 0xFF;
        month = (byte) (buf[offset + 2] & 0xFF);
        day = (byte) (buf[offset + 3] & 0xFF);
    }

    public byte[] getBytes()
    {
        byte[] ret = new byte[size];

        ret[0] = (byte) (year & 0xFF);
        ret[1] = (byte) ((year >> 8) & 0xFF);
        ret[2] = month;
        ret[3] = day;

        return ret;
    }
}
