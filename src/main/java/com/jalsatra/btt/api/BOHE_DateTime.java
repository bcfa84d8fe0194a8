/*
 * Combines a four-byte date and a two-byte time into one six-byte record, handing parsing and
 * writing to those two types at offsets 0 and 4.
 */
package com.jalsatra.btt.api;

public class BOHE_DateTime implements BOHE_Object {
    public BOHE_Date date;
    public BOHE_StartTime time;

    public static final int size = 6;

    protected BOHE_DateTime()
    {
    }

    public BOHE_DateTime(byte[] buf)
    {
        date = new BOHE_Date(buf);
        time = new BOHE_StartTime(buf, 4);
    }

    public BOHE_DateTime(byte[] buf, int offset)
    {
        date = new BOHE_Date(buf, offset);
        time = new BOHE_StartTime(buf, offset + 4);
    }

    /**
     * Both date and time must be set before this runs, because the protected constructor leaves
     * them null.
     */
    public byte[] getBytes()
    {
        byte[] ret = new byte[size];
        byte[] dateBytes = date.getBytes();
        byte[] timeBytes = time.getBytes();

        System.arraycopy(dateBytes, 0, ret, 0, dateBytes.length);
        System.arraycopy(timeBytes, 0, ret, dateBytes.length, timeBytes.length);

        return ret;
    }
}
