package com.jalsatra.btt.api;

public class Constants
{
	/**
	 * These must match the UUID literals in BleControllerConnection's GATT callback, which does
	 * not read them from here.
	 */
	public static final String BOHE_SERVICE_UUID = "db2f6070-7b89-11e6-bdf4-0800200c9a66";
	public static final String BOHE_COMMAND_UUID = "db2f6071-7b89-11e6-bdf4-0800200c9a66";
	public static final String BOHE_NOTIFY_UUID = "db2f6072-7b89-11e6-bdf4-0800200c9a66";
	
	public static final int BATTERY_1BAR_THRESHOLD = 33;
	public static final int BATTERY_2BAR_THRESHOLD = 60;
	public static final int BATTERY_3BAR_THRESHOLD = 90;
	
	/**
	 * RSSI thresholds in dBm, rising 9 dB per bar from -95 to -59.
	 */
	public static final int RSSI_1BAR_THRESHOLD = -95;
	public static final int RSSI_2BAR_THRESHOLD = -86;
	public static final int RSSI_3BAR_THRESHOLD = -77;
	public static final int RSSI_4BAR_THRESHOLD = -68;
	public static final int RSSI_5BAR_THRESHOLD = -59;

	/**
	 * These are the values kept in BleControllerConnection's connection state.
	 */
	public static final int STATE_DISCONNECTED	  = 0;
	public static final int STATE_CONNECTING	  = 1;
	public static final int STATE_CONNECTED		  = 2;
	public static final int STATE_DISCONNECTING	  = 3;

	/** Beacon Scanning States */
	public static final int SENSOR_STATUS_SCANNING					 = STATE_DISCONNECTED;
	public static final int SENSOR_STATUS_CONNECTING				 = STATE_CONNECTING;
	/**
	 * The scanning states share 0 and 1 with the connection states, but 2 and 3 mean different
	 * things. Don't compare the two sets.
	 */
	public static final int SENSOR_STATUS_DISCOVERING_SERVICES		 = 2;
	public static final int SENSOR_STATUS_DISCOVERING_CHARACTERISTICS= 3;
	public static final int SENSOR_STATUS_CONNECTED				 	 = 4;
	public static final int SENSOR_STATUS_DISCONNECTED				 = 5;

	/**
	 * SCAN_REFRESH_TIME is in seconds, unlike the millisecond values that follow. A beacon is
	 * marked missing at 6 s and lost at 9 s.
	 */
	public static final int	SCAN_REFRESH_TIME					= 1; // Refresh scan display every second
	public static final int	SCAN_MISSING_MILLIS      			= 6000;		// Mark beacon missing after this time unseen
	public static final int	SCAN_LOST_MILLIS      				= 9000;		// Consider sensor Lost after this time unseen

	public static final int NUM_START_TIMES = 5;
	/**
	 * 64 valves take eight BOHE_Valves messages of eight durations each.
	 */
	public static final int MAX_VALVES = 64;
	public static final int DEMO_NUM_VALVES = 18;
	public static final int NUM_PROGRAMS = 6;
	public static final int NUM_SCHEDULED_OFF_TIMES = 9;

	/**
	 * Responses are compared with both flag bits masked off (0x3f). Command codes must therefore
	 * stay below 0x40, and the highest here is 20.
	 */
	public static final int COMMAND_INVALID_BIT = 0x80;  // If this bit is set in the command byte, the BOHE controller could not recognize the command.
	public static final int COMMAND_LOCKED_BIT = 0x40;   // If this bit is set in the command byte, the BOHE controller could not process the command.


	public static final byte BOHE_CMD_GET_DATETIME = (byte)0x0;
	public static final byte BOHE_CMD_SET_DATETIME = (byte)0x1;

	public static final byte BOHE_CMD_GET_PROGRAM = (byte)0x2;
	public static final byte BOHE_CMD_SET_PROGRAM = (byte)0x3;

	public static final byte BOHE_CMD_GET_VALVES_FOR_PROGRAM = (byte)4; // valves ON/OFF and durations for a program
	public static final byte BOHE_CMD_SET_VALVES_FOR_PROGRAM = (byte)5; // valves ON/OFF and durations for a program

	public static final byte BOHE_CMD_GET_CONTROLLER_NAME = (byte)6;
	public static final byte BOHE_CMD_SET_CONTROLLER_NAME = (byte)7;

	public static final byte BOHE_CMD_GET_GENERAL_INFO = (byte)8;
	public static final byte BOHE_CMD_SET_GENERAL_INFO = (byte)9;

	public static final byte BOHE_CMD_GET_HISTORY = (byte)10;

	public static final byte BOHE_CMD_GET_OFF_TIME_SCHEDULE = (byte)11;
	public static final byte BOHE_CMD_SET_OFF_TIME_SCHEDULE = (byte)12;
	public static final byte BOHE_CMD_START_PROGRAM = (byte)13;
	public static final byte BOHE_CMD_STOP_PROGRAM = (byte)14;
	public static final byte BOHE_CMD_START_VALVE = (byte)15;
	public static final byte BOHE_CMD_STOP_VALVE = (byte)16;
	public static final byte BOHE_CMD_PASSWORD = (byte)17;
	public static final byte BOHE_CMD_SET_PASSWORD = (byte)18;

	public static final byte BOHE_CMD_GET_LAST_RUN_INFO = (byte)19;

	public static final byte BOHE_CMD_NOTIFICATION_STATUS = (byte)20;

	public static final int BOHE_RSP_INVALID  = 0;
	public static final int BOHE_RSP_OK  = 1;

	// bit marking the program as on
	public static final int PROGRAM_MODE_BITS_PROGRAM_ON = 0x80;
	/**
	 * This is the top bit of a 16-bit duration as carried by BOHE_Valves.
	 */
	public static final int PROGRAM_DURATION_CHAINED_BIT = 0x8000;

	public static final int PROGRAM_MODE_BITS_MODE_EVERY_X_DAYS = 0x40;
	public static final int PROGRAM_MODE_BITS_MODE_EVEN_ODD = 0x20;
	public static final int PROGRAM_MODE_BITS_MODE_WEEKLY = 0;

	/**
	 * The mask is 0x60. Weekly mode is the value 0, meaning neither mode bit is set.
	 */
	public static final int PROGRAM_MODE_BITS_MODE_MASK = (PROGRAM_MODE_BITS_MODE_EVERY_X_DAYS|PROGRAM_MODE_BITS_MODE_EVEN_ODD);

	public static final int PROGRAM_MODE_BITS_ODD_MODE_BIT = 0x10;

	// start time value marking a disabled start time slot
	public static final int START_TIME_DISABLED = 0xFF;

	public static final int NO_VALVE=0XFF;

	/**
	 * Sunday takes the top bit and Saturday 0x02.
	 */
	public static final int WEEKDAY_SUNDAY_BIT 		= 0x80;
	public static final int WEEKDAY_MONDAY_BIT 		= 0x40;
	public static final int WEEKDAY_TUESDAY_BIT 	= 0x20;
	public static final int WEEKDAY_WEDNESDAY_BIT 	= 0x10;
	public static final int WEEKDAY_THURSDAY_BIT 	= 0x08;
	public static final int WEEKDAY_FRIDAY_BIT 		= 0x04;
	public static final int WEEKDAY_SATURDAY_BIT 	= 0x02;
	// the 0x1 bit is not used

	public static final int OPERATIONAL_FLAGS_SYSTEM_ON = 0x80;
	public static final int OPERATIONAL_FLAGS_MASTER_VALVE_ON =0x01;
	public static final int OPERATIONAL_FLAGS_RAIN_SENSOR_ON = 0x02;
	public static final int MAX_CONTROLLER_NAME_CHARACTERS = 18; // character limit for alphanumeric string selection
}
