/*
 * Holds one duration per valve and converts the set to and from a flat byte array. Each duration
 * takes two bytes, low byte first, and the byte constructor and getBytes use the same layout.
 */
package com.jalsatra.btt.api;

public class BOHE_AllValves implements BOHE_Object {
    public int[] durations;

    public static final int size = 128;  // 64 valves, 16 bits each.

    public BOHE_AllValves()
    {
        durations = new int[Constants.MAX_VALVES];
    }

    public BOHE_AllValves(byte[] buf)
    {
        durations = new int[Constants.MAX_VALVES];
        for (int i = 0; i < Constants.MAX_VALVES; i++)
        {
            // Entry i starts at byte 2*i; for example, bytes 0x2C, 0x01 give 0x2C | 0x01 << 8 =
            // 300.
            int j = i * 2;
            durations[i] = buf[j] & 0xFF;
            durations[i] |= (buf[j + 1] & 0xFF) << 8;
        }
    }

    @Override
    public byte[] getBytes()
    {
        byte[] ret = new byte[size];
        int index = 0;

        for (int duration : durations)
        {
            ret[index++] = (byte) (duration & 0xFF);
            ret[index++] = (byte) ((duration >> 8) & 0xFF);
        }

        return ret;
    }
}
