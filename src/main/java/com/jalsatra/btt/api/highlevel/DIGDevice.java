/*
 * Wraps a BOHE_Device as a controller handle. Each getter reads a field of that device or of its
 * serviceData, and each setter writes one, so changes land in the shared object. The name and
 * connection-history checks read a name saved in DIGSDK.singleton's shared preferences under
 * "controller_name_" plus the serial number. Equality and hashing follow the wrapped
 * BluetoothDevice.
 */
package com.jalsatra.btt.api.highlevel;

import android.bluetooth.BluetoothDevice;

import com.jalsatra.btt.api.BOHE_Device;
import com.jalsatra.btt.api.Constants;

public class DIGDevice {

	private static final String TAG = "DIGDevice";
	
	/**
	 * Stored as given by the constructor; the accessors dereference it and its serviceData without
	 * checking for null.
	 */
	protected BOHE_Device device;

	public DIGDevice(BOHE_Device device) {
		this.device = device;
	}
	
	public BluetoothDevice getPeripheral() {
		return device.peripheral;
	}
	
	public long getSerialNumber() {
		return device.serialNumber;
	}

	public int getModelNumber() {
		return device.modelNumber;
	}

	public int getRssi() {
		return device.rssi;	
	}

	public long getScanTime() {
		return device.scanTime;
	}

	public int getDuration() {
		return device.serviceData.duration;
	}

	public int getYear(){
		return device.serviceData.year;
	}
	public int getMonth() {
		return device.serviceData.month;
	}
	public int getDay() {
		return device.serviceData.day;
	}
	public int getHour() {
		return device.serviceData.hour;
	}
	public int getMinute() {
		return device.serviceData.minute;
	}

	public boolean isClockSet() {
		return device.serviceData.clockSet;
	}
	public boolean isSystemActive() {
		return device.serviceData.systemActive;
	}
	public boolean isMasterValveActive() {
		return device.serviceData.masterValveActive;
	}
	public boolean hasMasterValve() {
		return false;
	}
	public boolean hasRainSensor() {
		// Only model number 3 reports a rain sensor.
		return device.modelNumber == 3;
	}
	public boolean isRainSensorActive() {
		return device.serviceData.rainSensorActive;
	}
	public boolean isRainSensed() {
		return device.serviceData.rainSensed;
	}

	public void updateStatusFlags(int statusFlags) {
		device.serviceData.updateStatusFlags(statusFlags);
	}
	public void setClockSet(boolean clockSet) {
		device.serviceData.clockSet = clockSet;		
	}
	public void setSystemActive(boolean systemActive) {
		device.serviceData.systemActive = systemActive;
	}
	public void setMasterValveActive(boolean masterValveActive) {
		device.serviceData.masterValveActive = masterValveActive;
	}
	public void setRainSensorActive(boolean rainSensorActive) {
		device.serviceData.rainSensorActive = rainSensorActive;
	}
	
	/**
	 * True once a controller name has been saved for this serial number, and false while the
	 * preferences are not yet available.
	 */
	public boolean hasConnectionHistory() {	
		if (DIGSDK.singleton.mSharedPreferences != null 
				&& DIGSDK.singleton.mSharedPreferences.getString("controller_name_" + getSerialNumber(), null) != null)
			return true;
		return false;
	}
	
	public int getValveRunning() {
		// Translates the NO_VALVE marker to -1, so callers see -1 when no valve runs;
		// setValveRunning does the reverse.
		return device.serviceData.valveRunning == Constants.NO_VALVE ? -1 : device.serviceData.valveRunning;
	}
	public int getBattery() {		
		return device.serviceData.battery;
	}

	/**
	 * Demo devices get a fixed name. A null advertised name falls back to the saved name, or
	 * blank, and an empty one stays blank. Otherwise the advertised name is used, unless it was
	 * shortened.
	 */
	public String getName() {
		
		if(device.isDemoMode) {
			return "BT Demo Controller";
		}
		
		if (device.name == null) {
			return DIGSDK.singleton.mSharedPreferences != null ? 
					DIGSDK.singleton.mSharedPreferences.getString("controller_name_" + getSerialNumber(), "") : "";
			
		}
		else if (device.name.equals("")) {
			return "";
		}
		
		String bleName = device.name;
		//check if ble name is truncated
		int indexOfTruncate = bleName.lastIndexOf('\u2026');
		// An ellipsis marks an advertised name cut short, and the saved full name wins when its
		// first characters match. For example, "Back Yar…" has the ellipsis at index 8, and a
		// saved "Back Yard Garden" shares "Back Yar", so the saved name is returned.
		if (indexOfTruncate != -1) {
			//if truncated portion matches what is stored, use the stored full name
			String name = DIGSDK.singleton.mSharedPreferences != null ? 
					DIGSDK.singleton.mSharedPreferences.getString("controller_name_" + getSerialNumber(), null) : null;
			// The length check keeps substring from throwing when the saved name is shorter than
			// the visible prefix.
			if (name != null && name.length() >= indexOfTruncate && 
					bleName.substring(0, indexOfTruncate).equals(name.substring(0, indexOfTruncate)))
				return name;
		}
		
		return bleName;

	}

	public void setSerialNumber(long serialNumber) {
		device.serialNumber = serialNumber;		
	}
	public void setModelNumber(int modelNumber) {
		// Narrowed to a byte, so values outside -128..127 wrap; for example, 300 becomes 44.
		device.modelNumber = (byte) modelNumber;		
	}
	public void setRssi(int rssi) {
		device.rssi = rssi;		
	}
	public void setScanTime(long scanTime) {
		device.scanTime = scanTime;
	}
	
	public void setDuration(int duration) {
		device.serviceData.duration = duration;
	}
	public void setYear(int year) {
		device.serviceData.year = year;
	}
	public void setMonth(int month) {
		device.serviceData.month = month;
	}	
	
	public void setDay(int day) {
		device.serviceData.day = day;
	}	
	
	public void setHour(int hour) {
		device.serviceData.hour = hour;
	}	
	public void setMinute(int minute) {
		device.serviceData.minute = minute;
	}	
	
	public void setValveRunning(int valveRunning) {
		// -1 is stored as NO_VALVE to match getValveRunning.
		device.serviceData.valveRunning = valveRunning == -1 ? Constants.NO_VALVE : valveRunning;
	}

	public void setBattery(int battery) {
		device.serviceData.battery = battery;		
	}
	
	public boolean isDemoMode() {
		return device.isDemoMode;
	}

	//uses bluetoothdevice equality for equality
	@Override
	public boolean equals(Object o) {
	    // Compares the wrapped BluetoothDevice objects, and gives false whenever either side has
	    // no device or no peripheral.
	    if (o == null) {
	        return false;
	    }
	    if (!(o instanceof DIGDevice)) {
	        return false;
	    }
	    else if(device == null || device.peripheral == null || ((DIGDevice) o).getPeripheral() == null )
	    	return false;
	    else
	    	return ((DIGDevice) o).getPeripheral().equals(device.peripheral);

	}

	// Matches equals: equal devices wrap equal peripherals.
	@Override
	public int hashCode() {
		return (device == null || device.peripheral == null) ? 0 : device.peripheral.hashCode();
	}
}
