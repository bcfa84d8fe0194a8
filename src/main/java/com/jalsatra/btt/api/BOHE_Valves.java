package com.jalsatra.btt.api;

/**
 * Message from App to BOHE Controller instructing the controller to configure the valves for a specific program.
 * <p></p>
 * In addition to the valve durations, a P (Program) Number is provided to associate the correct program with these values.<br>
 * In addition, a StartingValveNumber is provided to update 8 valves at a time instead of requiring the application to
 * create a message for the entire 64 potential valves every time.
 */

public class BOHE_Valves implements BOHE_Object
{
    public static final int size;
    static
    {
        // Twenty bytes in all: four one-byte header fields, then eight 16-bit durations.
        size =  1 +   // Command & flags
                1 +   // Program Number
                1 +   // Starting Valve #
                1 +   // spare
                16 ;  // 8 duration values, 16 bits each
    }

    public byte cmd;
    public byte programNumber;
    public byte startingValveNumber;
    public byte spare;
    public int[] durations;

    /**
     * Reads 20 bytes from index 0, so a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public BOHE_Valves(byte[] buf) // byte array has no starting offset
    {
        cmd = buf[0];
        programNumber = buf[1];
        startingValveNumber = buf[2];
        spare = buf[3];
        durations = new int[8];
        for (int i = 0, byteIndex = 4; i < durations.length; i++)
        {
            // Durations are little-endian and unsigned. The mask keeps a negative byte from
            // sign-extending, so bytes 0x2C 0x01 give 300.
            durations[i]  = (buf[byteIndex++] & 0xFF);
            durations[i] |= (buf[byteIndex++] & 0xFF) << 8;
        }
    }

    public BOHE_Valves(byte[] buf, int offset)
    {
        cmd = buf[offset++];
        programNumber = buf[offset++];
        startingValveNumber = buf[offset++];
        spare = buf[offset++];
        durations = new int[8];
        for (int i = 0; i < durations.length; i++)
        {
            durations[i]  = (buf[offset++] & 0xFF);
            durations[i] |= (buf[offset++] & 0xFF) << 8;
        }
    }

    /**
     * Copies eight consecutive durations starting at starting_valve. The source must hold at least
     * starting_valve + 8 entries, or arraycopy throws.
     */
    public BOHE_Valves(BOHE_AllValves allValves, int starting_valve, int prog_no)
    {
        cmd = Constants.BOHE_CMD_SET_VALVES_FOR_PROGRAM;
        programNumber = (byte)prog_no;
        startingValveNumber = (byte)starting_valve;
        spare = 0;
        durations = new int[8];
        System.arraycopy(allValves.durations,starting_valve,durations,0,8);
    }

    @Override
    public byte[] getBytes()
    {
        byte[] buf = new byte[size];
        int byteIndex = 0;
        buf[byteIndex++] = cmd;
        buf[byteIndex++] = programNumber;
        buf[byteIndex++] = startingValveNumber;
        buf[byteIndex++] = spare;
        for (int i = 0; i < durations.length; i++)
        {
            // Only the low 16 bits of each duration are sent, low byte first. Any higher bits are
            // dropped.
            buf[byteIndex++] = (byte)(durations[i] & 0xff);
            buf[byteIndex++] = (byte)((durations[i]>>8) & 0xff);
        }
        return buf;
    }
}
