/*
 * Static byte-conversion and storage helpers: hex and GUID-style strings from bytes, long/byte
 * packing, Base64 persistence of byte arrays in SharedPreferences, and a date-to-millis
 * conversion. bytesToLong and longToBytes share the one static longBuffer, so the array
 * longToBytes returns is that buffer's backing array and changes on the next call to either.
 */
package com.jalsatra.btt.api;

import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Calendar;

public class Helpers
{
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    private static ByteBuffer longBuffer = ByteBuffer.allocate(8);


    public static String bytesToHex(byte[] bytes)
    {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : bytes)
        {
            // Each byte becomes a space plus two uppercase hex digits, so {0x0A, 0xFF} gives " 0A
            // FF", with a leading space.
            stringBuilder.append(String.format(" %02X", b & 0xFF));
        }

        return stringBuilder.toString();
    }

    public static long millisFromBOHE_Date(BOHE_Date date)
    {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, hence month - 1. Only the date fields are set, so the
        // hour, minute and second come from the current clock.
        calendar.set(date.year, date.month - 1, date.day);

        return calendar.getTimeInMillis();
    }

    public static long bytesToLong(byte[] bytes)
    {
        ((Buffer) longBuffer).clear();
        // getLong reads 8 big-endian bytes, so the input must be exactly 8 bytes long: fewer
        // underflow the read, and more overflow the buffer.
        longBuffer.put(bytes, 0, bytes.length);                     //Convert the bytes into a long int.
        ((Buffer) longBuffer).flip();//need flip

        return longBuffer.getLong();
    }

    public static byte[] longToBytes(long x)
    {
        ((Buffer) longBuffer).clear();
        // The absolute put writes big-endian at index 0 whatever the buffer's position is.
        longBuffer.putLong(0, x);

        return longBuffer.array();
    }

    public static void saveByteArray(SharedPreferences preferences, String key, byte[] array)
    {
        // NO_WRAP keeps the Base64 text on one line. With null preferences the value is encoded
        // but nothing is stored.
        String value = Base64.encodeToString(array, Base64.NO_WRAP);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    public static byte[] loadByteArray(SharedPreferences preferences, String key)
    {
        byte[] array = null;
        // Returns null when the key is absent. The decode uses the same NO_WRAP flag that
        // saveByteArray used to encode.
        if (preferences.contains(key))
            array = Base64.decode(preferences.getString(key, ""), Base64.NO_WRAP);

        return array;
    }

    private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    public static String bytesToServiceGuid(final byte[] bytes, final int startIndex)
    {
        // With fewer than 16 bytes from startIndex, an empty string comes back.
        if(bytes.length-startIndex < 16) //Security check.
            return "";

        StringBuilder stringBuilder = new StringBuilder();
        for (int i=0; i<16; ++i)
        {
            // Bytes are read from the end, so bytes[startIndex + 15] is printed first. Dashes
            // after i = 3, 5, 7 and 9 give the 8-4-4-4-12 digit grouping.
            byte b = bytes[startIndex + 15 - i]; //Because comes in reversed.
            stringBuilder.append(hexDigits[(b >> 4) & 0x0f])
                    .append(hexDigits[b & 0x0f]);

            //Format: 4A36AA95-0E70-4AA4-BEA0-F96743BFB050
            if(i == 3 || i == 5 || i == 7 || i == 9)
                stringBuilder.append('-');
        }

        return stringBuilder.toString();
    }

    public static byte[] longToBytes2(long lVal)
    {
        // Keeps only the low 32 bits, big-endian: 0x01020304 gives {01, 02, 03, 04}. The unsigned
        // shift stops sign bits from refilling the value.
        byte[] b = new byte[4];
        for (int i = b.length - 1; i >= 0; i--)
        {
            b[i] = (byte)lVal;
            lVal >>>= 8; //Important.
        }
        return b;
    }
}
