/*
 * Holds an hour and a minute as two raw signed bytes, read from and written back to a two-byte
 * record in that order.
 */
package com.jalsatra.btt.api;

public class BOHE_StartTime implements BOHE_Object {
    public byte hour;
    public byte minute;

    public static final int size = 2;

    protected BOHE_StartTime()
    {
    }

    public BOHE_StartTime(byte[] buf)
    {
        hour = buf[0];
        minute = buf[1];
    }

    /**
     * buf must hold offset + 2 bytes. Values are copied unchanged, so a -1 from a default program
     * writes back as 0xFF.
     */
    public BOHE_StartTime(byte[] buf, int offset)
    {
        hour = buf[offset];
        minute = buf[offset + 1];
    }

    public byte[] getBytes()
    {
        byte[] ret = new byte[size];

        ret[0] = hour;
        ret[1] = minute;

        return ret;
    }
}
