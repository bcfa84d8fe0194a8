/*
 * Records one valve's run time for one month as a four-byte record: month, valve, then minutes as
 * a little-endian 16-bit value. New records come either from the factory, starting at zero
 * minutes, or from parsed bytes.
 */
package com.jalsatra.btt.api;

public class BOHE_History implements BOHE_Object {
    public byte valve;
    public byte month;
    public int runTimeMinutes;

    public final static int size = 4;

    /**
     * The arguments arrive valve first, even though the record puts month first.
     */
    private BOHE_History(int valve, int month)
    {
        this.valve = (byte) valve;
        this.month = (byte) month;
        runTimeMinutes = 0;
    }

    public static BOHE_History newDefaultInstance(int valve, int month)
    {
        return new BOHE_History(valve, month);
    }

    public BOHE_History(byte[] buf)
    {
        int offset = 0;

        month = buf[offset++];
        valve = buf[offset++];
        runTimeMinutes = buf[offset++] & 0xFF;
        // Bytes 0x5A, 0x00 give 90 minutes; only values up to 65535 fit the two bytes.
        runTimeMinutes |= (buf[offset++] & 0xFF) << 8;
    }

    public BOHE_History(byte[] buf, int offset)
    {
        month = buf[offset++];
        valve = buf[offset++];
        runTimeMinutes = buf[offset++] & 0xFF;
        runTimeMinutes |= (buf[offset++] & 0xFF) << 8;
    }

    public byte[] getBytes()
    {
        byte[] ret = new byte[size];
        int offset = 0;

        ret[offset++] = month;
        ret[offset++] = valve;
        ret[offset++] = (byte) (runTimeMinutes & 0xFF);
        ret[offset++] = (byte) ((runTimeMinutes >> 8) & 0xFF);

        return ret;
    }
}
