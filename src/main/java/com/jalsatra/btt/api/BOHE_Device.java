/*
 * Describes a controller found over Bluetooth. It is either wrapped around a scanned
 * BluetoothDevice with its scan time, or rebuilt from a 20-byte record that holds the serial
 * number, model, demo flag and the ten-byte version 0 service data. getBytes writes that same
 * record, so a device can be stored and restored. createDemoDevice builds one with the demo flag
 * set and service data filled from the current clock.
 */
package com.jalsatra.btt.api;

import android.bluetooth.BluetoothDevice;

import java.util.Calendar;

/**
 * Bluetooth device information for a discovered/connected CONTROLLER.
 */
public class BOHE_Device
{
    public BluetoothDevice peripheral;
    public long
            scanTime; // Milliseconds since January 1, 1970 (System.currentTimeMillis()).
    public boolean isDemoMode;
    public String name;
    public int rssi;
    public long serialNumber; // 64bits
    public byte modelNumber;
    public BOHE_ServiceData serviceData;

    public static final int size = 20;

    public BOHE_Device(BluetoothDevice peripheral)
    {
        this.peripheral = peripheral;
        scanTime = System.currentTimeMillis();
        isDemoMode = false;
        name = "";
    }

    /**
     * Record layout: 8 serial bytes converted by Helpers.bytesToLong, one model byte, one demo
     * byte, then BOHE_ServiceData from the following bytes. Peripheral and name stay null on this
     * path.
     */
    public BOHE_Device(byte[] buf, int offset)
    {

        byte[] serialBytes = new byte[8];
        System.arraycopy(buf, offset, serialBytes, 0, 8);
        offset += 8;

        serialNumber = Helpers.bytesToLong(serialBytes);
        modelNumber = buf[offset++];
        // Only the value 1 turns demo mode on; any other byte, including 2, reads as false.
        isDemoMode = buf[offset++] == 1;

        serviceData = new BOHE_ServiceData(buf, offset);
    }

    protected BOHE_Device()
    {

    }

    public static BOHE_Device createDemoDevice()
    {
        BOHE_Device device = new BOHE_Device();
        device.isDemoMode = true;
        device.scanTime = System.currentTimeMillis();
        device.rssi = -68;
        device.modelNumber = 0;
        device.serialNumber = 0;

        Calendar now = Calendar.getInstance();

        // Version 2 is recorded here, but the fields below are set directly rather than decoded
        // from bytes.
        BOHE_ServiceData demoService = new BOHE_ServiceData(2);
        // The 24-hour-clock hour, and the month counted from 1 as controllers report it
        // (Calendar.MONTH counts from 0).
        demoService.hour = now.get(Calendar.HOUR_OF_DAY);
        demoService.minute = now.get(Calendar.MINUTE);
        demoService.year = now.get(Calendar.YEAR);
        demoService.month = now.get(Calendar.MONTH) + 1;
        demoService.day = now.get(Calendar.DAY_OF_MONTH);
        demoService.battery = 75;
        demoService.duration = 10;
        demoService.valveRunning = Constants.NO_VALVE;
        demoService.rainSensorActive = true;
        demoService.rainSensed = false;
        demoService.masterValveActive = false;
        device.serviceData = demoService;

        return device;
    }

    /**
     * serviceData must be non-null, so a device made by the BluetoothDevice constructor throws
     * here until it is assigned. The 8 + 1 + 1 + 10 bytes fill size exactly.
     */
    public byte[] getBytes()
    {

        byte[] buf = new byte[size];
        int offset = 0;

        byte[] serialBytes = Helpers.longToBytes(serialNumber);
        System.arraycopy(serialBytes, 0, buf, offset, serialBytes.length);
        offset += serialBytes.length;

        buf[offset++] = modelNumber;
        buf[offset++] = isDemoMode ? (byte) 1 : (byte) 0;

        byte[] serviceBytes = serviceData.getBytes();
        System.arraycopy(serviceBytes, 0, buf, offset, serviceBytes.length);

        return buf;
    }

}
