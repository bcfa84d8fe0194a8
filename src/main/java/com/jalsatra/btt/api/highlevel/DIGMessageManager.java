/*
 * Turns an integer event code into an app-wide broadcast. sendMessage wraps the code in an Intent
 * with action ACTION_MESSAGE and extra EXTRA_MESSAGE, then sends it through the Context given at
 * construction. Receivers register for that action and read the int extra.
 */
package com.jalsatra.btt.api.highlevel;

import android.content.Context;
import android.content.Intent;

//this is a special class for creating and broadcasting the internal messages
public class DIGMessageManager {
	//our message type
    public static final String ACTION_MESSAGE = "com.jalsatra.btt.api.highlevel.DIGMessageManager.ACTION_MESSAGE";
    
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Codes 0 to 10 report updates or sent commands, and the single negative code, -1, reports a
     * failed command.
     */
    public static final int CONNECTION_STATUS_UPDATED = 0;
    public static final int CONTROLLER_STATUS_UPDATED = 1;
    public static final int LAST_RUN_INFO_UPDATED = 2;
    public static final int PROGRAMS_UPDATED= 3;
    public static final int VALVE_DURATIONS_UPDATED = 4;
    public static final int CONTROLLER_INFO_UPDATED= 5;
    public static final int SCHEDULED_OFF_TIMES_UPDATED = 6;
    public static final int HISTORY_UPDATED = 7;
    public static final int SENT_PROGRAM_UPDATE_COMMAND = 8;
    public static final int SENT_NAME_UPDATE_COMMAND = 9;
    public static final int RSSI_UPDATED = 10;
    
    public static final int ERROR_SENDING_COMMAND = -1;
    
    private final Context mContext;
    
    public DIGMessageManager(Context context) {
        mContext = context;
    }
    
    public void sendMessage(int message) {
    	//broadcast the message
        Intent intent = new Intent(ACTION_MESSAGE);
        intent.putExtra(EXTRA_MESSAGE, message);
        mContext.sendBroadcast(intent);
    }
}
