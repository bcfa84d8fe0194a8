/*
 * Finds and talks to watering controllers over Bluetooth LE. initialize must succeed before
 * scanning or connecting. Each advertisement is parsed into a BOHE_Device and handed to the
 * DeviceScanCallback only when it carries recognized manufacturer data. connect hands the device
 * to a BleControllerConnection. The public command methods build byte packets and queue them on
 * that connection, and replies come back through mConnectionCallback.onResponse, which decodes
 * them by command code and reports to the DIG_BLE_Delegate. The general-info record cached in
 * mGeneralInfo and the last reported battery level are shared between reply decoding, the setters
 * and the valve guards, so general info must be loaded before any flag, valve-count or budget
 * method is used.
 */
package com.jalsatra.btt.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;
import java.util.zip.CRC32;

public class DIG_BLE {
	private static final String TAG = "DIG_BLE";

	public boolean isScanning() {
		return isScanning;
	}

	public boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * Advertising data type codes from the Bluetooth assigned numbers: complete local name,
	 * shortened local name, manufacturer specific data, and service data keyed by a 128-bit UUID.
	 */
	private static final int LOCAL_NAME_TYPE = 0x09;
	private static final int SHORT_LOCAL_NAME_TYPE = 0x08;
	private static final int MANUFACTURER_SPECIFIC_DATA_TYPE = 0xFF;
	private static final int SERVICE_DATA_TYPE = 0x21;
	/**
	 * Kept negative because data[0] is a signed Java byte that is promoted to int in the
	 * comparison, so a constant above 127 could never equal it.
	 */
	private static final int DIG_COMPANY_ID_LO = -51;
	private static final int DIG_COMPANY_ID_HI = 0x06;
	private final static int DIG_TYPE_CONTROLLER = 0x01;


	/**
	 * Receives each advertisement that passes the filter in onLeScan; while it is null, scan
	 * results are ignored.
	 */
	private DeviceScanCallback scanCallback;
	private boolean isScanning;
	private boolean isInitialized = false;

	/**
	 * The same instance must be passed to both startLeScan and stopLeScan, because stopping is
	 * matched by callback object.
	 */
	private final BluetoothAdapter.LeScanCallback mLeScanCallback =
			new BluetoothAdapter.LeScanCallback() {

				@Override
				public void onLeScan(final BluetoothDevice device, int rssi,
									 byte[] scanRecord) {
					if (scanCallback == null) {
						return;
					}
					// These flags are gathered across all AD structures, and the device is judged
					// only after every structure has been seen, since names and data may arrive in
					// any order.
					boolean hasManufacturerData = false;
					byte controllerType = 0;
					boolean hasServiceData = false;
					boolean hasShortName = false;

					BOHE_Device foundDevice = new BOHE_Device(device);

					for (ADStructure structure : ADPayloadParser.getInstance().parse(scanRecord)) {
						byte[] data = structure.getData();
						switch (structure.getType()) {
							case SERVICE_DATA_TYPE:
								// The first 16 bytes hold the service UUID and the ten bytes at
								// offsets 16 to 25 become the service data, so shorter payloads
								// are skipped.
								if (isBoheService(data, 0) && data.length >= 26) {
									foundDevice.serviceData = new BOHE_ServiceData(Arrays.copyOfRange(data, 16, 26));
									hasServiceData = true;
								}
								break;
							case MANUFACTURER_SPECIFIC_DATA_TYPE:
								// First accepted layout: an 8-byte serial at offsets 2 to 9 and
								// the model in the last byte. It leaves controllerType at 0, so
								// the device still needs matching service data to be reported.
								if (data[0] == 0x31 && data[1] == 0x01) {
									foundDevice.serialNumber = Helpers.bytesToLong(Arrays.copyOfRange(data, 2, 10));
									foundDevice.modelNumber = data[data.length-1];
								} else if (data[0] == DIG_COMPANY_ID_LO && data[1] == DIG_COMPANY_ID_HI) {
									controllerType = data[2];
									if (controllerType > 0) {
										foundDevice.modelNumber = data[3];
										foundDevice.serialNumber = Helpers.bytesToLong(Arrays.copyOfRange(data, 4, 12));
										foundDevice.serviceData = BOHE_ServiceData.deserialize(controllerType, data, 12);
									}
								} else {
									// Unknown manufacturer data leaves hasManufacturerData false.
									break;
								}
								hasManufacturerData = true;
								break;
							// A shortened name is marked so it can get an ellipsis, then stored
							// like a complete name; if both kinds appear, the later structure
							// wins.
							case SHORT_LOCAL_NAME_TYPE:
								hasShortName = true;
								// fall through
							case LOCAL_NAME_TYPE:
								foundDevice.name = (new String(data, Charset.forName("UTF-8"))).trim();
								break;
						}
					}

					// Example: a device using the first layout without valid service data has
					// controllerType 0 and hasServiceData false, so it is dropped.
					if (hasManufacturerData && (controllerType != 0 || hasServiceData)) {
						// The ellipsis marks a shortened advertised name and is added only for
						// devices using the typed layout.
						if (controllerType != 0 && hasShortName) {
							foundDevice.name = foundDevice.name + "…";
						}

						foundDevice.rssi = rssi;

						scanCallback.onDeviceFound(foundDevice);
					}
				}
			};

	private boolean isBoheService(byte[] data, int off) {
		String uuid = Helpers.bytesToServiceGuid(data, off);
		return uuid.equalsIgnoreCase(Constants.BOHE_SERVICE_UUID);
	}

	/**
	 * Can be run again. It clears isInitialized first so that a failure leaves the object
	 * uninitialized, reuses any cached BluetoothManager, and fetches the adapter anew each time.
	 */
	public boolean initialize(Context context) {
		isInitialized = false;
		mContext = context;

		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		isInitialized = true;
		isScanning = false;
		return true;
	}

	public void startScan() {
		if (!isInitialized || mBluetoothAdapter == null) {
			Log.e(TAG, "Bluetooth is not initialized!");
			return;
		}
		isScanning = true;
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	public void stopScan() {
		if (!isInitialized || mBluetoothAdapter == null) {
			Log.e(TAG, "Bluetooth is not initialized!");
			return;
		}
		// Returning when no scan is marked as running makes repeated calls harmless.
		if (!isScanning) {
			return;
		}
		isScanning = false;
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}

	// 0 = disconnected, 1 = connecting, 2 = connected, 3 = disconnecting
	private int mConnectionState;

	private BOHE_Device connectedDevice;
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothDevice mDevice;
	private Context mContext;

	private ControllerConnection mActiveConnection;

	private DIG_BLE_Delegate mDelegate;
	private byte[] controllerName = new byte[36]; // two 18-byte name chunks

	private BOHE_GeneralInfo mGeneralInfo;
	private int lastReceivedRunningValve;
	/**
	 * Zero until the first status notification arrives, so requests to open a valve are refused
	 * until then.
	 */
	private int lastReceivedBatteryLevel;

	/**
	 * When true, queueCommand discards every command and disconnect resets state locally.
	 */
	private boolean isDemoMode = false;

	/**
	 * Returns true once a connection attempt has started. mConnectionState becomes connected only
	 * when mConnectionCallback.onConnect runs.
	 */
	public boolean connect(final BOHE_Device device) {
		if (device == null) {
			Log.e(TAG, "ERROR: Device is null! Cannot connect!");
			return false;
		}

		if (mBluetoothAdapter == null || device.peripheral == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address in connect.");
			return false;
		}

		// fail gracefully if we still think we're connected somehow,
		// simulate a disconnect and then attempt a reconnect
		if (mActiveConnection != null) {
			Log.w(TAG, "Connecting to a device when a connection is already active");
			// The old connection's callback is cleared before it disconnects, since
			// mConnectionCallback.onDisconnect would otherwise null mActiveConnection and tell the
			// delegate about a disconnect.
			mActiveConnection.setCallback(null);
			mActiveConnection.disconnect();
			mActiveConnection = null;
		}

		// Look up the device by its address.
		mDevice = mBluetoothAdapter.getRemoteDevice(device.peripheral.getAddress());
		if (mDevice == null) {
			Log.e(TAG, "Could not find bluetooth device for connecting.");
			return false;
		}

		connectedDevice = device;
		mConnectionState = Constants.STATE_CONNECTING;
		// The connection reports back through mConnectionCallback, and all later commands are
		// queued on this object.
		mActiveConnection = new BleControllerConnection(mContext, mDevice, mConnectionCallback);
		mActiveConnection.connect();
		return true;
	}

	/**
	 * Every command method funnels through here. Without a connection the packet is logged and
	 * dropped, not buffered.
	 */
	private void queueCommand(byte[] command) {
		if (mActiveConnection == null) {
			Log.e(TAG, "Attempted to queue a command without an active connection");
			return;
		}
		if (isDemoMode) {
			return;
		}

		mActiveConnection.enqueueCommand(command);
	}

	public void requestStatusNotification() {
		if (!isDemoMode) {
			queueCommand(new byte[]{Constants.BOHE_CMD_NOTIFICATION_STATUS});
		}
	}

	public void updateRssi() {
		if (mActiveConnection == null) {
			return;
		}

		mActiveConnection.updateRssi();
	}

	public void loadScheduledOffTimes() {
		if (!isDemoMode) {
			queueCommand(new byte[]{Constants.BOHE_CMD_GET_OFF_TIME_SCHEDULE});
		}
	}

	public void saveScheduledOffTimes(BOHE_ScheduledOffTime offTimes) {
		if (!isDemoMode) {
			// cmd is switched to the set command only for serialization and then restored, so the
			// caller's object keeps its own command code.
			byte prevCmd = offTimes.cmd;
			offTimes.cmd = Constants.BOHE_CMD_SET_OFF_TIME_SCHEDULE;
			byte[] cmdBuffer = offTimes.getBytes();
			offTimes.cmd = prevCmd;
			queueCommand(cmdBuffer);
		}
	}

	public void getGeneralInfo() {
		if (!isDemoMode) {
			queueCommand(new byte[]{Constants.BOHE_CMD_GET_GENERAL_INFO});
		}
	}

	public void saveGeneralInfo(BOHE_GeneralInfo generalInfo) {
		if (!isDemoMode) {
			// Cached so that the flag, rain delay and budget setters below edit and resend this
			// same object.
			mGeneralInfo = generalInfo;
			// Have the generalInfo object command change depending on what it's sending data for,
			// but store the original change to switch it back afterward
			byte prevCmd = generalInfo.cmd;
			generalInfo.cmd = Constants.BOHE_CMD_SET_GENERAL_INFO;
			byte[] cmdBuffer = generalInfo.getBytes();
			// Set the command back to what it was
			generalInfo.cmd = prevCmd;
			// Write the command
			queueCommand(cmdBuffer);
		}
	}

	public void getProgram(int program) {
		if (!isDemoMode) {
			queueCommand(new byte[]{Constants.BOHE_CMD_GET_PROGRAM, (byte) program});
		}
	}

	public void setProgram(BOHE_Program program) {
		if (!isDemoMode) {
			byte prevCmd = program.cmd;
			program.cmd = Constants.BOHE_CMD_SET_PROGRAM;
			byte[] cmdBuffer = program.getBytes();
			program.cmd = prevCmd;
			queueCommand(cmdBuffer);
		}
	}

	/**
	 * Changes the running status of the specified program without altering the actual program data
	 * stored on the device.
	 *
	 * @param program the program's running status should be changed.
	 * @param status <code>true</code> to specify the program should be set to active,
	 *               <code>false</code> to specify the program should be set to inactive.
	 */
	public void program(int program, boolean status) {
		if (!isDemoMode) {
			queueCommand(new byte[]{(status) ? Constants.BOHE_CMD_START_PROGRAM : Constants.BOHE_CMD_STOP_PROGRAM, (byte) program});
		}
	}

	public void getValvesForProgram(int program) {
		if (!isDemoMode) {
			queueCommand(new byte[]{Constants.BOHE_CMD_GET_VALVES_FOR_PROGRAM, (byte) program, 0});
		}
	}

	public void setValves(BOHE_AllValves valves, int program) {
		if (!isDemoMode) {
			// Needs mGeneralInfo from a general-info reply or from saveGeneralInfo. Valves go out
			// eight per packet, and the do-while sends at least one packet even for zero valves;
			// for example, 12 valves give packets at offsets 0 and 8.
			int numValves = mGeneralInfo.numValves;
			int offset = 0;
			do {
				BOHE_Valves v = new BOHE_Valves(valves, offset, program);
				byte[] cmdBuffer = v.getBytes();
				queueCommand(cmdBuffer);
				numValves -= 8;
				offset += 8;
			}
			while (numValves > 0);
		}
	}

	/**
	 * Reads the cached general info, so it reflects the last loaded or saved record, not a live
	 * query.
	 */
	public boolean masterValve() {
		return (mGeneralInfo.operationalFlags & Constants.OPERATIONAL_FLAGS_MASTER_VALVE_ON) != 0;
	}

	/**
	 * Changes one flag bit in the cached record, then resends the whole record through
	 * saveGeneralInfo.
	 */
	public void setMasterValve(boolean masterValve) {
		if (masterValve) {
			mGeneralInfo.operationalFlags |= Constants.OPERATIONAL_FLAGS_MASTER_VALVE_ON;
		} else {
			mGeneralInfo.operationalFlags &= ~Constants.OPERATIONAL_FLAGS_MASTER_VALVE_ON;
		}

		saveGeneralInfo(mGeneralInfo);
	}

	public void setRainSensorActive(boolean useRainSensor) {
		if (useRainSensor) {
			mGeneralInfo.operationalFlags |= Constants.OPERATIONAL_FLAGS_RAIN_SENSOR_ON;
		} else {
			mGeneralInfo.operationalFlags &= ~Constants.OPERATIONAL_FLAGS_RAIN_SENSOR_ON;
		}

		saveGeneralInfo(mGeneralInfo);
	}

	public boolean rainSensorActive() {
		return (mGeneralInfo.operationalFlags & Constants.OPERATIONAL_FLAGS_RAIN_SENSOR_ON) != 0;
	}

	public int numberOfValves() {
		return mGeneralInfo.numValves;
	}

	// Returns true if successfully set valve index.
	// Returns false if not.
	public boolean setValveForValveIndex(int valveIndex, boolean on) {
		// In demo mode valve sends nothing, yet this still returns true.
		boolean outcome = true;
		// Only opening is refused on low battery; closing always goes through.
		if (on && lastReceivedBatteryLevel < 33) {
			outcome = false;
		} else {
			valve(valveIndex, on);
		}

		return outcome;
	}

	public void valve(int valveIndex, boolean on) {
		if (!isDemoMode) {
			if (on) {
				// Packet: command, valve index, then a run length of 5 in the same low/high byte
				// slots that setValveIndex uses for minutes.
				queueCommand(new byte[] {
						Constants.BOHE_CMD_START_VALVE,
						(byte) valveIndex,
						5,
						0
				});
			} else {
				queueCommand(new byte[] {
						Constants.BOHE_CMD_STOP_VALVE,
						(byte) valveIndex
				});
			}
		}
	}

	/**
	 * Zero minutes closes the valve and any other value opens it for that many minutes. It returns
	 * false only when an open request meets a battery level under 33. In demo mode nothing is sent
	 * and it returns true.
	 */
	public boolean setValveIndex(int valveIndex, int minutes) {
		if (!isDemoMode) {
			// If the device is de-powered, don't turn on a watering valve.
			if (minutes > 0 && lastReceivedBatteryLevel < 33) {
				return false;
			}
			byte[] cmdBuffer;
			if (minutes == 0) {
				cmdBuffer = new byte[] {
						Constants.BOHE_CMD_STOP_VALVE,
						(byte) valveIndex
				};
			} else {
				// Minutes go low byte first, so 300 becomes 0x2C, 0x01; values above 65535 lose
				// their upper bits.
				cmdBuffer = new byte[] {
						Constants.BOHE_CMD_START_VALVE,
						(byte) valveIndex,
						(byte) minutes,
						(byte) (minutes >> 8)
				};
			}

			queueCommand(cmdBuffer);
		}
		return true;
	}

	public void requestControllerName() {
		if (!isDemoMode) {
			queueCommand(new byte[]{Constants.BOHE_CMD_GET_CONTROLLER_NAME, 0});
		}
	}

	/**
	 * The name is UTF-8 encoded, bytes past 36 are cut off, and unused packet bytes stay zero.
	 * Example: a 25-byte name sends bytes 0 to 17 in chunk 0 and bytes 18 to 24 in chunk 1.
	 */
	public void setControllerName(String controllerName) {
		byte[] nameBytes = null;
		try {
			nameBytes = controllerName.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (nameBytes == null) {
			return;
		}

		int bytesToCopy = nameBytes.length;

		// The name is sent in two 20-byte packets carrying up to 18 name bytes each
		byte[] buffer = new byte[20];
		buffer[0] = Constants.BOHE_CMD_SET_CONTROLLER_NAME;
		buffer[1] = 0;
		System.arraycopy(nameBytes, 0, buffer, 2, bytesToCopy > 18 ? 18 : bytesToCopy);
		bytesToCopy -= bytesToCopy > 18 ? 18 : bytesToCopy;
		queueCommand(buffer);

		// The second chunk is always sent; for names of 18 bytes or fewer it carries only zeros.
		buffer = new byte[20];
		buffer[0] = Constants.BOHE_CMD_SET_CONTROLLER_NAME;
		buffer[1] = 1;
		if (bytesToCopy > 0) {
			System.arraycopy(nameBytes, 18, buffer, 2, bytesToCopy > 18 ? 18 : bytesToCopy);
		}
		queueCommand(buffer);
	}

	public boolean systemOnStatus() {
		return (mGeneralInfo.operationalFlags & Constants.OPERATIONAL_FLAGS_SYSTEM_ON) != 0;
	}

	public void setSystemOnStatus(boolean onStatus) {
		if (onStatus) {
			mGeneralInfo.operationalFlags |= Constants.OPERATIONAL_FLAGS_SYSTEM_ON;
		} else {
			mGeneralInfo.operationalFlags &= ~Constants.OPERATIONAL_FLAGS_SYSTEM_ON;
		}

		saveGeneralInfo(mGeneralInfo);
	}

	/**
	 * Cast to a byte, so only the low eight bits of rainDelay are stored.
	 */
	public void setRainDelay(int rainDelay) {
		mGeneralInfo.rainDelayDays = (byte) rainDelay;
		saveGeneralInfo(mGeneralInfo);
	}

	public int getRainDelay() {
		return mGeneralInfo.rainDelayDays;
	}

	/**
	 * Returns a copy, so editing the array does not touch the cached record.
	 */
	public int[] getBudgets() {
		int[] rv = new int[mGeneralInfo.budget.length];
		for (int i = 0; i < rv.length; ++i) {
			rv[i] = mGeneralInfo.budget[i];
		}
		return rv;
	}

	/**
	 * budgets may be shorter than the cached array, which leaves the later entries unchanged, but
	 * it must not be longer.
	 */
	public void setBudgets(int[] budgets) {
		for (int i = 0; i < budgets.length; ++i) {
			mGeneralInfo.budget[i] = (byte) budgets[i];
		}
		saveGeneralInfo(mGeneralInfo);
	}

	/**
	 * Fields use the device's default time zone. The year is two bytes, low byte first, and the
	 * month is shifted from Calendar's 0-based value to the range 1 to 12.
	 */
	public void setDateTime(long millis) {
		if (!isDemoMode) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(millis);
			int year = c.get(Calendar.YEAR);
			byte[] buffer = new byte[8];
			buffer[0] = Constants.BOHE_CMD_SET_DATETIME;
			buffer[1] = (byte) (year & 0xFF);
			buffer[2] = (byte) ((year >> 8) & 0xFF);
			buffer[3] = (byte) ((c.get(Calendar.MONTH) + 1) & 0xFF);
			buffer[4] = (byte) (c.get(Calendar.DATE) & 0xFF);
			buffer[5] = (byte) (c.get(Calendar.HOUR_OF_DAY) & 0xFF);
			buffer[6] = (byte) (c.get(Calendar.MINUTE) & 0xFF);
			buffer[7] = (byte) (c.get(Calendar.SECOND) & 0xFF);

			queueCommand(buffer);

		}
	}

	/**
	 * Has no demo check of its own; queueCommand drops the command in demo mode.
	 */
	public void getDateTime() {
		queueCommand(new byte[]{Constants.BOHE_CMD_GET_DATETIME});
	}

	/**
	 * Hashes the password as the CRC-32 of its UTF-8 bytes, a value from 0 to 2^32-1 held in a
	 * long. It returns 0 if encoding fails. The result is what setPassword and enterPassword take.
	 */
	public long p2h(String password) {
		CRC32 crc32 = new CRC32();
		try {
			crc32.update(password.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return 0;
		}
		return crc32.getValue();
	}

	public void setPassword(long password) {
		if (!isDemoMode) {
			// Takes bytes 4 to 7 of the long's byte form and sends them reversed: if those bytes
			// are A B C D, the packet is the command, then D, C, B, A.
			byte[] buffer = Helpers.longToBytes(password);

			byte[] passwordChecksumed = new byte[5];
			passwordChecksumed[0] = Constants.BOHE_CMD_SET_PASSWORD;
			System.arraycopy(buffer, 4, passwordChecksumed, 1, 4);

			// now reverse it
			byte[] reversedChecksum = new byte[4];
			for (int i = 0; i < 4; ++i) {
				reversedChecksum[3 - i] = passwordChecksumed[1 + i];
			}
			System.arraycopy(reversedChecksum, 0, passwordChecksumed, 1, 4);

			queueCommand(passwordChecksumed);
		}
	}

	/**
	 * Sends a message to the controller to attempt to log in using the password provided
	 *
	 * @param password the password to attempt to login with
	 */
	public void enterPassword(long password) {
		// The packet ends with the same layout as setPassword: bytes 4 to 7 of the long, reversed,
		// after the command byte.
		if (!isDemoMode) {
			byte[] enterBuffer = new byte[5];
			enterBuffer[0] = Constants.BOHE_CMD_PASSWORD;
			byte[] buffer = Helpers.longToBytes(password);
			System.arraycopy(buffer, 0, enterBuffer, 1, 4);
			System.arraycopy(buffer, 4, enterBuffer, 1, 4);

			// now reverse it
			byte[] reversedChecksum = new byte[4];
			for (int i = 0; i < 4; ++i) {
				reversedChecksum[3 - i] = enterBuffer[1 + i];
			}
			System.arraycopy(reversedChecksum, 0, enterBuffer, 1, 4);
			queueCommand(enterBuffer);
		}
	}

	public void requestLastRunInfo() {
		if (!isDemoMode) {
			queueCommand(new byte[]{Constants.BOHE_CMD_GET_LAST_RUN_INFO});
		}
	}

	public void getHistory() {
		if (!isDemoMode) {
			queueCommand(new byte[]{Constants.BOHE_CMD_GET_HISTORY});
		}
	}

	/**
	 * Demo mode resets state locally. Otherwise the state stays at disconnecting until
	 * onDisconnect marks it disconnected and drops the connection.
	 */
	public void disconnect() {
		if (isDemoMode) {
			mConnectionState = Constants.STATE_DISCONNECTED;
			connectedDevice = null;
			return;
		}

		if (mBluetoothAdapter == null) {
			Log.w(TAG, "BluetoothAdapter not initialized in disconnect");
			return;
		}

		if (mActiveConnection == null) {
			// No active connection to close
			mConnectionState = Constants.STATE_DISCONNECTED;
			return;
		}

		mConnectionState = Constants.STATE_DISCONNECTING;
		mActiveConnection.disconnect();
	}

	/**
	 * Receives connection events and controller replies, and runs the reply decoding that feeds
	 * mGeneralInfo, the battery guard and the delegate.
	 */
	private final ControllerConnection.Callback mConnectionCallback = new ControllerConnection.Callback() {
		@Override
		public void onConnect() {
			mConnectionState = Constants.STATE_CONNECTED;
			if (mDelegate != null) {
				mDelegate.onConnect(connectedDevice);
			}
		}

		@Override
		public void onDisconnect(boolean intentional) {
			// Clearing mActiveConnection makes later commands drop in queueCommand and lets
			// connect start fresh without tearing anything down.
			mConnectionState = Constants.STATE_DISCONNECTED;
			mActiveConnection = null;

			if (mDelegate != null) {
				mDelegate.disconnect(intentional);
			}
		}

		@Override
		public void onReadRssi(int rssi) {
			if (mDelegate != null) {
				mDelegate.rssi(rssi);
			}
		}

		@Override
		public byte[] onResponse(byte[] response) {
			// The returned array goes back to the connection as the next command to send. Only the
			// first controller-name chunk sets it, to fetch chunk 1.
			byte[] nextCommand = null;
			int index;

			// Byte 0 holds the flag bits tested here and, in its low six bits, the command code of
			// the reply.
			byte flags = response[0];
			if ((flags & Constants.COMMAND_INVALID_BIT) != 0) {
				// not Good
				return null;
			}
			// A locked reply means the controller wants a password; the delegate is told, and
			// nothing else is decoded.
			if ((flags & Constants.COMMAND_LOCKED_BIT) != 0) {
				// this is a password ask
				if (mDelegate != null) {
					mDelegate.passwordProtected();
				}
				return null;
			}
			Log.d(TAG, "Received controller response:" + Helpers.bytesToHex(response));
			switch ((byte) (response[0] & 0x3F)) {
				case Constants.BOHE_CMD_GET_PROGRAM:
					if (mDelegate != null) {
						mDelegate.program(new BOHE_Program(response));
					}
					break;
				case Constants.BOHE_CMD_GET_VALVES_FOR_PROGRAM:
					if (mDelegate != null) {
						mDelegate.valves(new BOHE_Valves(response));
					}
					break;
				case Constants.BOHE_CMD_GET_GENERAL_INFO:
					if (mDelegate != null) {
						// mGeneralInfo is replaced only while a delegate is set.
						mGeneralInfo = new BOHE_GeneralInfo(response);
						mDelegate.generalInfoLoaded(mGeneralInfo);
					}
					break;
				case Constants.BOHE_CMD_SET_GENERAL_INFO:
					if (mDelegate != null) {
						mDelegate.generalInfoUpdated();
					}
					break;
				case Constants.BOHE_CMD_PASSWORD:
					if (mDelegate != null) {
						mDelegate.passwordGood();
					}
					break;
				case Constants.BOHE_CMD_NOTIFICATION_STATUS:
					if (response.length < 3) {
						break;
					}
					// Valve and battery are kept even without a delegate, because setValveIndex
					// and setValveForValveIndex check the battery level. Both are stored as signed
					// bytes.
					lastReceivedRunningValve = response[1];
					lastReceivedBatteryLevel = response[2];
					if (mDelegate != null) {
						if (response.length >= 9) {

							// Bytes 6 to 8 form an unsigned 24-bit little-endian timer, so 0x10,
							// 0x27, 0x00 gives 10000. Bytes 3 and 4 form the 16-bit step in the
							// same way, and byte 5 is passed on as the event.
							int time
									= ((((int) response[6]) & 0x000000FF)
									| ((((int) response[7]) & 0x000000FF) << 8)
									| ((((int) response[8]) & 0x000000FF) << 16));
							int step
									= ((((int) response[3]) & 0x000000FF)
									| ((((int) response[4]) & 0x000000FF) << 8));
							mDelegate.statusNotification(step, response[5], response[1], time, response[2]);
						} else if (response.length >= 3) {
							mDelegate.statusNotification(response[1], response[2]);
						}
					}
					break;
				case Constants.BOHE_CMD_GET_OFF_TIME_SCHEDULE:
					if (mDelegate != null) {
						mDelegate.scheduledOffTimesUpdated(new BOHE_ScheduledOffTime(response));
					}
					break;
				case Constants.BOHE_CMD_GET_LAST_RUN_INFO:
					if (mDelegate != null) {
						BOHE_RunInfo runInfo = new BOHE_RunInfo(response, 1);
						mDelegate.lastRunInfo(runInfo);
					}
					break;
				case Constants.BOHE_CMD_GET_HISTORY:
					if (mDelegate != null) {
						// Byte 1 counts the records, and record i starts at offset 2 + i *
						// BOHE_History.size.
						for (index = 0; index < response[1]; ++index) {
							mDelegate.history(new BOHE_History(response, 2 + index * BOHE_History.size));
						}
					}
					break;

				case Constants.BOHE_CMD_GET_CONTROLLER_NAME:
					// Byte 1 is the chunk number. Replies shorter than 20 bytes, or with any other
					// chunk number, are ignored.
					if (response.length < 20 || response[1] < 0 || response[1] > 1) {
						break;
					}
					// Chunk 0 fills controllerName bytes 0 to 17 and chunk 1 fills bytes 18 to 35.
					index = response[1] * 9 * 2;
					System.arraycopy(response, 2, controllerName, index, 18);
					if (response[1] == 0) {
						nextCommand = new byte[]{Constants.BOHE_CMD_GET_CONTROLLER_NAME, 1};
					} else if (response[1] == 1) {
						if (mDelegate != null) {
							String name = "";
							try {
								// trim removes the zero padding, because String.trim drops
								// characters up to U+0020, NUL included.
								name = (new String(controllerName, "UTF-8")).trim();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							mDelegate.controllerName(name);
						}
					}
					break;
			}

			return nextCommand;
		}
	};

	public void setScanCallback(DeviceScanCallback scanCallback) {
		this.scanCallback = scanCallback;
	}

	public void setDelegate(DIG_BLE_Delegate delegate) {
		mDelegate = delegate;
	}

	public void setDemoMode(boolean useDemoMode) {
		isDemoMode = useDemoMode;
	}

	/**
	 * Turns notifications on locally, then writes the standard client characteristic configuration
	 * descriptor (0x2902) so the peripheral starts or stops sending them. Returns early while the
	 * adapter or mBluetoothGatt is null.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized setCharacteristicNotification");
			return;
		}

		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}
}
