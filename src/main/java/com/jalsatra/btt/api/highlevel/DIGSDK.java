package com.jalsatra.btt.api.highlevel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalsatra.btt.api.BOHE_AllValves;
import com.jalsatra.btt.api.BOHE_Device;
import com.jalsatra.btt.api.BOHE_GeneralInfo;
import com.jalsatra.btt.api.BOHE_History;
import com.jalsatra.btt.api.BOHE_Program;
import com.jalsatra.btt.api.BOHE_RunInfo;
import com.jalsatra.btt.api.BOHE_ScheduledOffTime;
import com.jalsatra.btt.api.BOHE_Valves;
import com.jalsatra.btt.api.Constants;
import com.jalsatra.btt.api.ControllerRepository;
import com.jalsatra.btt.api.DIG_BLE;
import com.jalsatra.btt.api.DIG_BLE_Delegate;
import com.jalsatra.btt.api.DemoControllerRepository;
import com.jalsatra.btt.api.DeviceScanCallback;
import com.jalsatra.btt.api.Helpers;
import com.jalsatra.btt.api.SharedPreferenceControllerRepository;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.zip.CRC32;

/**
 * The main entry-point for the SDK.
 * Has the user-facing, high-level functions.
 */
public class DIGSDK {

    // == LIFECYCLE AND BLUETOOTH
    private DIG_BLE mBleManager;

    // == DELEGATE
    private DIGCallback mCallback;

    // == DATABASE
    protected SharedPreferences mSharedPreferences;

    // == MESSAGES
    private DIGMessageManager mMessageManager;

    // == SCANNING
    private DeviceScanCallback mScanCallback;

    // == CONNECTION
    private DIG_BLE_Delegate mBleDelegate;

    /**
     * Reset to false on each connect(). The first passwordProtected() reply asks the user for a
     * password, and later ones report it as incorrect. passwordGood() also sets it, so any later
     * prompt counts as incorrect.
     */
    private boolean mHasTriedEmptyPassword; // After connecting the first time, we try the stored (or empty) password.

    // == STATE
    private DIGController mConnectedController;
    private DIGDevice mPendingDevice;
    private boolean mIsDemoMode;
    /**
     * Set when the connection opens and cleared at STEP_DONE. While it is set, the delegate
     * callbacks advance mInitialLoadStep instead of acting only as plain updates.
     */
    private boolean mIsLoadingInitialInfo;

    // Connection states reported by getConnectionStatus().
    public static final int STATUS_OFF = 0; // Not yet initialized
    public static final int STATUS_READY = 1; // When BLE is on, but we aren't connected or scanning
    public static final int STATUS_SCANNING = 2; // Searching for connectable controllers
    public static final int STATUS_CONNECTING = 3; // Connecting to the selected controller
    public static final int STATUS_DISCOVERING_SERVICES = 4; // After connected, now getting services
    public static final int STATUS_RETRIEVING_CONTROLLER_DATA = 5; // Getting the initial controller data
    public static final int STATUS_CONNECTED = 6; // Connected and ready to use
    /**
     * Static, so the state is shared by the whole process. Every change made in this class except
     * initialize() is followed by sendMessage(0).
     */
    private static int mState = STATUS_OFF;

    public static final int DISCONNECT_CODE_NORMAL = 0;
    public static final int DISCONNECT_CODE_UNEXPECTED = 1;

    private static final String TAG = "DIGSDK";

    /**
     * Only used when we first connect to a controller, to chain together the initial loading steps.
     */
    private static int mInitialLoadStep = -1;
    /**
     * onConnect() starts at STEP_TRY_PASSWORD, so steps 0 and 1 are never entered from there.
     * passwordGood() jumps to STEP_SET_DATE_TIME, which jumps straight to STEP_DONE. Any step that
     * doNextStep() has no case for is only logged.
     */
    private static final int STEP_GET_GENERAL_INFO = 0;
    private static final int STEP_GET_SCHEDULED_OFF_TIMES = 1;
    private static final int STEP_TRY_PASSWORD = 2;
    private static final int STEP_SET_DATE_TIME = 3;
    private static final int STEP_GET_CONTROLLER_NAME = 4;
    private static final int STEP_GET_LAST_RUN_INFO = 5;
    private static final int STEP_GET_PROGRAMS = 6;
    private static final int STEP_GET_HISTORY = 7;
    private static final int STEP_GET_STATUS_NOTIFICATION = 8;
    private static final int STEP_DONE = 9;
    private static ControllerRepository<DIGController> mHistoryRepository = null;

    /**
     * Created eagerly without a Context. initialize() must run before any call that uses the
     * message manager or the BLE layer.
     */
    protected static final DIGSDK singleton = new DIGSDK();

    /**
     * You must call {@link #initialize(Context)} before other functions.
     */
    private DIGSDK() {
        mBleDelegate = new DIG_BLE_Delegate() {
            @Override
            public void onDiscoveringServices() {
                mState = STATUS_DISCOVERING_SERVICES;
                singleton.mMessageManager.sendMessage(DIGMessageManager.CONNECTION_STATUS_UPDATED);
            }

            @Override
            public void onConnect(BOHE_Device device) {
                mState = STATUS_RETRIEVING_CONTROLLER_DATA;
                // Built from mPendingDevice, not from the device argument, so connect() must have
                // set it first.
                mConnectedController = new DIGController(mPendingDevice);

                // Password first: general info and scheduled off times are requested after
                // STEP_DONE instead.
                mInitialLoadStep = STEP_TRY_PASSWORD;
                mIsLoadingInitialInfo = true;

                singleton.mMessageManager.sendMessage(DIGMessageManager.CONNECTION_STATUS_UPDATED);

                doNextStep();
            }

            @Override
            public void disconnect(boolean wasIntentional) {
                mState = STATUS_READY;
                if (mCallback != null) {
                    int disconnectCode = DISCONNECT_CODE_NORMAL;
                    if (!wasIntentional) {
                        disconnectCode = DISCONNECT_CODE_UNEXPECTED;
                    }
                    mCallback.onDisconnect(disconnectCode);
                }
                singleton.mMessageManager.sendMessage(DIGMessageManager.CONNECTION_STATUS_UPDATED);
            }

            @Override
            public void lastRunInfo(BOHE_RunInfo bohe_runInfo) {
                mConnectedController.setLastRunInfo(bohe_runInfo);

                // After STEP_DONE this reply only updates the controller, because the loading flag
                // is already cleared.
                if (mIsLoadingInitialInfo) {
                    mInitialLoadStep++;
                    doNextStep();
                }

                singleton.mMessageManager.sendMessage(DIGMessageManager.LAST_RUN_INFO_UPDATED);
            }

            @Override
            public void program(BOHE_Program bohe_program) {
                Log.d(TAG, "Received program from controller: " + Helpers.bytesToHex(bohe_program.getBytes()));
                mConnectedController.setProgram(bohe_program);

                singleton.mMessageManager.sendMessage(DIGMessageManager.PROGRAMS_UPDATED);
            }

            @Override
            public void valves(BOHE_Valves bohe_valves) {
                Log.d(TAG, "Received durations for controller: " + Helpers.bytesToHex(bohe_valves.getBytes()));
                mConnectedController.setValvesForProgram(bohe_valves);
                boolean hasProgramsLeft = false;
                // A single-valve controller is complete after its first valves reply. Other
                // controllers wait until all six programs are loaded, so getPrograms() must hold
                // at least six entries.
                if (mConnectedController.getNumValves() == 1) {
                    if (mIsLoadingInitialInfo) {
                        mInitialLoadStep++;
                        doNextStep();
                    }
                    singleton.mMessageManager.sendMessage(DIGMessageManager.VALVE_DURATIONS_UPDATED);
                } else {
                    // Wait until all six programs have been received
                    DIGProgram[] loadedPrograms = mConnectedController.getPrograms();
                    for (int i = 0; i < Constants.NUM_PROGRAMS; i++) {
                        if (loadedPrograms[i] == null) {
                            hasProgramsLeft = true;
                        }
                    }

                    if (!hasProgramsLeft) {
                        if (mIsLoadingInitialInfo) {
                            mInitialLoadStep++;
                            doNextStep();
                        }
                        singleton.mMessageManager.sendMessage(DIGMessageManager.VALVE_DURATIONS_UPDATED);
                    }
                }
            }

            @Override
            public void allValves(BOHE_AllValves bohe_allValves, int programNumber) {
                // Writes into the program's own durations array in place. programNumber must index
                // a loaded program, and the array must be at least as long as the received
                // durations.
                DIGDuration[] durations = mConnectedController.getPrograms()[programNumber].getDurations();
                for (int i = 0; i < bohe_allValves.durations.length; i++) {
                    // Low 15 bits are the duration and the top bit is a separate flag. For
                    // example, 0x801E gives 30 with the flag set, and 0x001E gives 30 with it
                    // clear.
                    durations[i] = new DIGDuration(bohe_allValves.durations[i] & 0x7FFF, (bohe_allValves.durations[i] & Constants.PROGRAM_DURATION_CHAINED_BIT) != 0);
                }
            }

            @Override
            public void controllerName(String name) {
                // disconnect() nulls the pending device and the controller, so a reply arriving
                // after disconnect() is skipped.
                if (singleton.mPendingDevice == null) return;
                if (singleton.mSharedPreferences != null) {
                    SharedPreferences.Editor editor = singleton.mSharedPreferences.edit();
                    // Keyed by the pending device's serial number.
                    editor.putString("controller_name_" + singleton.mPendingDevice.getSerialNumber(), name);
                    editor.apply();
                }
                mConnectedController.setName(name);
                if (mIsLoadingInitialInfo) {
                    mInitialLoadStep++;
                    doNextStep();
                }
            }

            @Override
            public void rssi(int rssi) {
                mConnectedController.setRssi(rssi);
                singleton.mMessageManager.sendMessage(DIGMessageManager.RSSI_UPDATED);
            }

            @Override
            public void generalInfoUpdated() {
            }

            @Override
            public void generalInfoLoaded(BOHE_GeneralInfo generalInfo) {
                mConnectedController.setGeneralInfo(generalInfo);

                if (mIsLoadingInitialInfo) {
                    mInitialLoadStep++;
                    doNextStep();
                }
            }

            @Override
            public void scheduledOffTimesUpdated(BOHE_ScheduledOffTime scheduledOffTime) {
                mConnectedController.setScheduledOffTime(scheduledOffTime);

                if (mIsLoadingInitialInfo) {
                    mInitialLoadStep++;
                    doNextStep();
                }

                singleton.mMessageManager.sendMessage(DIGMessageManager.SCHEDULED_OFF_TIMES_UPDATED);
            }

            @Override
            public void passwordProtected() {
                // The stored password, or 0, has already been sent once on connect. The user is
                // only told it was wrong from the second refusal on.
                if (!mHasTriedEmptyPassword) {
                    mHasTriedEmptyPassword = true;
                    if (mCallback != null) {
                        mCallback.onPasswordRequired();
                    }
                } else {
                    if (mCallback != null) {
                        mCallback.onPasswordIncorrect();
                    }
                }
            }

            @Override
            public void passwordGood() {
                mHasTriedEmptyPassword = true;
                if (mIsLoadingInitialInfo) {
                    // Jumps to STEP_SET_DATE_TIME from wherever the load is, skipping the
                    // remaining numbered steps.
                    mInitialLoadStep = STEP_SET_DATE_TIME;
                    doNextStep();
                }
            }

            @Override
            public void statusNotification(final int activeValve, final int battery) {
                mConnectedController.setActiveValve(activeValve);
                mConnectedController.setBattery(battery);
                singleton.mMessageManager.sendMessage(DIGMessageManager.CONTROLLER_STATUS_UPDATED);

                // During loading a status reply advances the load. Afterwards every status update
                // triggers a fresh last-run request.
                if (mIsLoadingInitialInfo) {
                    mInitialLoadStep++;
                    doNextStep();
                } else {
                    DIGSDK.requestLastRunInfo();
                }
            }

            @Override
            public void statusNotification(int scheduledStatus, int activeProgram, int activeValve, int activeDuration, int battery) {
                mConnectedController.setActiveValve(activeValve);
                mConnectedController.setBattery(battery);
                mConnectedController.setActiveProgram(activeProgram);
                mConnectedController.setActiveDuration(activeDuration);
                mConnectedController.setStatusFlags(scheduledStatus);

                singleton.mMessageManager.sendMessage(DIGMessageManager.CONTROLLER_STATUS_UPDATED);

                if (mIsLoadingInitialInfo) {
                    mInitialLoadStep++;
                    doNextStep();
                } else {
                    DIGSDK.requestLastRunInfo();
                }
            }

            private void doNextStep() {
                switch (mInitialLoadStep) {
                    case STEP_TRY_PASSWORD:
                        SharedPreferences pref = singleton.mSharedPreferences;
                        // 0 is sent when no preferences are set or nothing is stored for this
                        // serial number.
                        long passwordToTry = 0;
                        if (pref != null) {
                            passwordToTry = pref.getLong("controller_password_" + singleton.mConnectedController.getDigDevice().getSerialNumber(), 0);
                        }
                        mBleManager.enterPassword(passwordToTry);
                        break;

                    case STEP_SET_DATE_TIME:
                        // No reply is awaited: the load moves straight on to STEP_DONE.
                        mBleManager.setDateTime(System.currentTimeMillis());

                        if (mIsLoadingInitialInfo) {
                            mInitialLoadStep = STEP_DONE;
                            doNextStep();
                        }
                        break;

                    case STEP_DONE:
                        // Without a callback nothing here runs. The state then stays at
                        // STATUS_RETRIEVING_CONTROLLER_DATA and the loading flag stays set.
                        if (mCallback != null) {
                            mState = STATUS_CONNECTED;
                            singleton.mMessageManager.sendMessage(DIGMessageManager.CONNECTION_STATUS_UPDATED);

                            // Cleared before the requests below go out, so their replies are
                            // handled as ordinary updates and do not re-enter doNextStep().
                            mIsLoadingInitialInfo = false;

                            // Save to the list of controllers we've connected to in the past.
                            updateConnectionHistory();

                            // The history is saved before the app is told about the connection.
                            mCallback.onConnectToController(mConnectedController);

                            mBleManager.requestControllerName();
                            mBleManager.getGeneralInfo();
                            mBleManager.getProgram(0);
                            mBleManager.getValvesForProgram(0);

                            mBleManager.requestLastRunInfo();
                            mBleManager.requestStatusNotification();
                            mBleManager.loadScheduledOffTimes();

                            // Reset before getHistory() so the count in history() starts fresh for
                            // this connection.
                            historiesReceived = 0;
                            mBleManager.getHistory();
                        }
                        break;

                    default:
                        Log.w(TAG, "Undefined step: " + mInitialLoadStep);
                        break;
                }
            }

            // Lives in the single delegate instance, so it is shared across connections and reset
            // only at STEP_DONE.
            private int historiesReceived = 0;

            @Override
            public void history(BOHE_History bohe_history) {
                mConnectedController.setHistory(bohe_history);

                historiesReceived++;
                // Expects 12 records per valve, so a 4-valve controller is complete after 48. Only
                // the exact count fires message 7, and replies beyond it change nothing further.
                if (historiesReceived == mConnectedController.getNumValves() * 12) {
                    singleton.mMessageManager.sendMessage(DIGMessageManager.HISTORY_UPDATED);

                    if (mIsLoadingInitialInfo) {
                        mInitialLoadStep++;
                        doNextStep();
                    }
                }
            }
        };

        mScanCallback = new DeviceScanCallback() {
            @Override
            public void onDeviceFound(BOHE_Device device) {
                // Each report gets a new DIGDevice wrapper, and the same device can be reported
                // many times.
                DIGDevice digDevice = new DIGDevice(device);

                if (mCallback != null) {
                    mCallback.onUpdateDevice(digDevice);
                }
            }
        };

        mBleManager = new DIG_BLE();
    }

    /**
     * Gets the SDK's current connection status (which is an int - see fields on this class.)
     *
     * @return The SDK's current connection status (which is an int - see fields on this class.)
     */
    public static int getConnectionStatus() {
        return mState;
    }

    /**
     * Initializes the Bluetooth layer and the message manager with the given {@link Context}.
     *
     * @param context The {@link Context} to perform operations on
     */
    public static void initialize(Context context) {
        synchronized (singleton) {
            singleton.mBleManager.initialize(context);
            // The delegate must be attached here, or connection events never reach this class.
            singleton.mBleManager.setDelegate(singleton.mBleDelegate);

            // Creates the message manager that sendMessage() depends on elsewhere, so this must
            // precede scanning or connecting.
            singleton.mMessageManager = new DIGMessageManager(context);

            mState = STATUS_READY;
        }
    }

    /**
     * Sets the callback that will be notified about events in the SDK.
     *
     * @param callback The callback that will be notified about events in the SDK
     */
    public static void setCallback(DIGCallback callback) {
        synchronized (singleton) {
            singleton.mCallback = callback;
        }
    }

    /**
     * Sets the {@link SharedPreferences} that the SDK will use to store persistent data.
     *
     * @param sharedPreferences The {@link SharedPreferences} to use
     */
    public static void setSharedPreferences(SharedPreferences sharedPreferences) {
        synchronized (singleton) {
            singleton.mSharedPreferences = sharedPreferences;
        }
    }

    /**
     * Searches for controllers nearby that can be connected.
     * Any found controllers will result in a call to {@link DIGCallback#onUpdateDevice(DIGDevice)}.
     */
    public static void startScan() {
        synchronized (singleton) {
            // In demo mode the demo device is reported at once, and the real scan still starts
            // below.
            if (singleton.mIsDemoMode) {
                if (singleton.mCallback != null) {
                    singleton.mCallback.onUpdateDevice(new DIGDevice(BOHE_Device.createDemoDevice()));
                }
            }
            singleton.mBleManager.setScanCallback(singleton.mScanCallback);
            singleton.mBleManager.startScan();

            mState = STATUS_SCANNING;
            singleton.mMessageManager.sendMessage(DIGMessageManager.CONNECTION_STATUS_UPDATED);
        }
    }

    /**
     * If the SDK is in a scanning state, this will stop the scanning, whether or not any controllers have been found or not.
     */
    public static void stopScan() {
        synchronized (singleton) {
            singleton.mBleManager.stopScan();
            mState = STATUS_READY;
            singleton.mMessageManager.sendMessage(DIGMessageManager.CONNECTION_STATUS_UPDATED);
        }
    }

    /**
     * Attempt a connection to the provided {@link DIGDevice}.
     *
     * @param device the {@link DIGDevice device} to connect to
     */
    public static void connect(DIGDevice device) {
        synchronized (singleton) {
            // Each new connection starts again by trying the stored or zero password silently.
            singleton.mHasTriedEmptyPassword = false;
            singleton.mPendingDevice = device;
            if (singleton.mBleManager.connect(singleton.mPendingDevice.device)) { // If we started the connection process
                mState = STATUS_CONNECTING;
                singleton.mMessageManager.sendMessage(DIGMessageManager.CONNECTION_STATUS_UPDATED);
            } else {
                // Requires a callback to be set before connect() is called.
                singleton.mCallback.onFailedToConnect();
            }
        }
    }

    /**
     * If the SDK is connected to a controller, this will disconnect from that controller
     */
    public static void disconnect() {
        synchronized (singleton) {
            // The state change and onDisconnect() come later through the delegate's disconnect().
            // Until a new connection, calls that read the connected controller cannot be used.
            singleton.mBleManager.disconnect();
            singleton.mConnectedController = null;
            singleton.mPendingDevice = null;
        }
    }

    /**
     * Pushes an update to the connected controller with new program and durations data.
     *
     * @param program The {@link DIGProgram program} with the new data.
     */
    public static void updateProgram(DIGProgram program) {
        synchronized (singleton) {
            singleton.mBleManager.setProgram(program.bohe_program);
            // Durations are sent only when flagged. The flag is cleared first, so a second
            // updateProgram() call sends just the program.
            if (program.needsUpdateDurations) {
                program.needsUpdateDurations = false;
                singleton.mBleManager.setValves(program.bohe_allValves, program.bohe_program.programNumber);
            }
            singleton.mMessageManager.sendMessage(DIGMessageManager.SENT_PROGRAM_UPDATE_COMMAND);
        }
    }

    /**
     * Pushes an update to the connected controller with any system data (like active schedule, rain sensor, etc).
     */
    public static void updateSystemActive() {
        synchronized (singleton) {
            // Sends the whole general info block. The other general-info update methods below send
            // the same block, so each one also pushes every other pending change in it.
            singleton.mBleManager.saveGeneralInfo(singleton.mConnectedController.bohe_generalInfo);
        }
    }

    /**
     * Pushes an update to the connected controller with whether the Master valve (if applicable) should be turned on.
     */
    public static void updateMasterValveOn() {
        synchronized (singleton) {
            singleton.mBleManager.saveGeneralInfo(singleton.mConnectedController.bohe_generalInfo);
        }
    }

    /**
     * Pushes an update to the connected controller with any changes the user has made to the active state of the rain sensor settings
     */
    public static void updateRainSensorActive() {
        synchronized (singleton) {
            singleton.mBleManager.saveGeneralInfo(singleton.mConnectedController.bohe_generalInfo);
        }
    }

    /**
     * Pushes an update to the connected controller with any changes the user has made to the active state of the rain sensor's rain delay
     */
    public static void updateRainDelay() {
        synchronized (singleton) {
            singleton.mBleManager.saveGeneralInfo(singleton.mConnectedController.bohe_generalInfo);
        }
    }

    /**
     * Pushes an update to the connected controller with any changes the user has made to the active state of the even/odd budget settings
     */
    public static void updateBudget() {
        synchronized (singleton) {
            singleton.mBleManager.saveGeneralInfo(singleton.mConnectedController.bohe_generalInfo);
        }
    }

    /**
     * Pushes an update to the connected controller with any changes the user has made to the active state of the 'OFF' scheduling mode.
     */
    public static void updateScheduledOffDates() {
        synchronized (singleton) {
            singleton.mBleManager.saveScheduledOffTimes(singleton.mConnectedController.bohe_scheduledOffTime);
        }
    }

    /**
     * Tells the connected controller to change its name.
     *
     * @param name The name to change to. Longer names are cut to 36 characters
     */
    public static void setControllerName(String name) {
        synchronized (singleton) {
            // For example, a 40-character name is cut to its first 36 characters before being
            // stored and sent.
            if (name.length() > 36) {
                name = name.substring(0, 36);
            }

            if (singleton.mSharedPreferences != null) {
                SharedPreferences.Editor editor = singleton.mSharedPreferences.edit();
                // Stored under the connected controller's serial number (the demo controller has
                // no device from connect()).
                editor.putString("controller_name_" + singleton.mConnectedController.getDigDevice().getSerialNumber(), name);
                editor.apply();
            }

            singleton.mBleManager.setControllerName(name);
            // Keeps the in-memory device name in step with the name sent.
            if (singleton.mConnectedController != null && singleton.mConnectedController.digDevice != null) {
                singleton.mConnectedController.digDevice.device.name = name;
            }
            singleton.mMessageManager.sendMessage(DIGMessageManager.SENT_NAME_UPDATE_COMMAND);
        }
    }

    /**
     * Manually starts the valve.
     *
     * @param valveNumber The number of the valve to start
     */
    public static void manualStartValve(int valveNumber) {
        synchronized (singleton) {
            singleton.mBleManager.valve(valveNumber, true);
        }
    }

    /**
     * Manually stops the valve.
     *
     * @param valveNumber The number of the valve to stop
     */
    public static void manualStopValve(int valveNumber) {
        synchronized (singleton) {
            singleton.mBleManager.valve(valveNumber, false);
        }
    }

    /**
     * Manually runs the valve for the specified number of minutes.
     *
     * @param valveNumber     The number of the valve to run
     * @param numberOfMinutes The number of minutes to run the valve for
     * @return {@code true} if the valve will be run. Otherwise {@code false}
     */
    public static boolean manualRunValveForDuration(int valveNumber, int numberOfMinutes) {
        synchronized (singleton) {
            // Returns whatever the BLE layer reports about accepting the request.
            return singleton.mBleManager.setValveIndex(valveNumber, numberOfMinutes);
        }
    }

    /**
     * Manually starts the program.
     *
     * @param program The {@link DIGProgram program} to start.
     */
    public static void manualStartProgram(DIGProgram program) {
        synchronized (singleton) {
            singleton.mBleManager.program(program.bohe_program.programNumber, true);
        }
    }

    /**
     * Manually stops the program.
     *
     * @param program The {@link DIGProgram program} to stop.
     */
    public static void manualStopProgram(DIGProgram program) {
        synchronized (singleton) {
            singleton.mBleManager.program(program.bohe_program.programNumber, false);
        }
    }

    /**
     * Try to get an updated "received signal strength indicator" (RSSI) reading.
     */
    public static void updateRssi() {
        synchronized (singleton) {
            singleton.mBleManager.updateRssi();
        }
    }

    /**
     * Request that the controller update the last-run information.
     */
    public static void requestLastRunInfo() {
        synchronized (singleton) {
            singleton.mBleManager.requestLastRunInfo();
        }
    }

    /**
     * Request that the controller update the most recent status of the active state of the controller, like which valve
     * is currently running.
     */
    public static void requestStatusNotification() {
        synchronized (singleton) {
            singleton.mBleManager.requestStatusNotification();
        }
    }

    /**
     * Attempt to enter a password with the connected controller. If incorrect, {@link DIGCallback#onPasswordIncorrect()}
     * will be called. Otherwise, if correct, {@link DIGCallback#onConnectToController(DIGController)} will be called.
     *
     * @param password The password to try
     */
    public static void attemptPassword(String password) {
        synchronized (singleton) {
            long passwordChecksum = singleton.mBleManager.p2h(password);
            // Save password, when preferences are set
            if (singleton.mSharedPreferences != null) {
                SharedPreferences.Editor editor = singleton.mSharedPreferences.edit();
                editor.putLong("controller_password_" + singleton.mConnectedController.getDigDevice().getSerialNumber(), passwordChecksum);
                editor.apply();
            }

            singleton.mBleManager.enterPassword(passwordChecksum);
        }
    }

    /**
     * Tell the connected controller to set a new password. The CRC32 of the password is also saved in the shared preferences.
     * Nothing is done if no shared preferences are set.
     *
     * @param password The password to set.
     */
    public static void setPassword(String password) {
        synchronized (singleton) {
            CRC32 crc = new CRC32();

            try {
                // Java always supports UTF-8, so the catch is not reached in practice.
                crc.update(password.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            }

            // Returns before anything is sent, so without preferences the controller's password is
            // not changed.
            if (singleton.mSharedPreferences == null) {
                return;
            }

            // A CRC32 value lies between 0 and 2^32 − 1, so it fits in a long without sign loss.
            long passwordLong = crc.getValue();

            SharedPreferences.Editor editor = singleton.mSharedPreferences.edit();
            editor.putLong("controller_password_" + singleton.mConnectedController.getDigDevice().getSerialNumber(), passwordLong);
            editor.apply();

            singleton.mBleManager.setPassword(passwordLong);
        }
    }

    /**
     * Save the currently connected controller to the Shared Preference database. A controller already in the
     * history gets its last-connected time updated; otherwise it is added to the front of the history.
     */
    public static void updateConnectionHistory() {
        synchronized (singleton) {
            // Serial number 0 is never recorded. It is the serial getDemoControllerSingle() loads.
            // Without preferences there is no history to record, and save() keeps nothing either.
            if (singleton.mConnectedController.digDevice.getSerialNumber() == 0 || singleton.mSharedPreferences == null) {
                return;
            }

            // Stored as comma-separated "serial:millis" entries, with the newest added at the
            // front, for example "123:<millis>,456:<millis>".
            String connectionHistory = singleton.mSharedPreferences.getString("connection_history", "");
            String[] connectedSplit = connectionHistory.split(",");

            boolean isInSharedPrefs = false;
            for (int i = 0; i < connectedSplit.length; i++) {
                String entry = connectedSplit[i];
                String entrySerial = entry.split(":")[0];
                if (entrySerial.equals(singleton.mConnectedController.getDigDevice().getSerialNumber() + "")) {
                    // A known controller keeps its position and only its time changes.
                    connectedSplit[i] = entrySerial + ":" + System.currentTimeMillis(); // Update to most recent connection date
                    isInSharedPrefs = true;
                    break;
                }
            }

            String newPrefs;
            if (isInSharedPrefs) {
                // Join the entries again, keeping their order
                StringBuilder builder = new StringBuilder();
                builder.append(connectedSplit[0]);
                for (int i = 1; i < connectedSplit.length; i++) {
                    builder.append(",").append(connectedSplit[i]);
                }
                newPrefs = builder.toString();
            } else {
                // Add the item to the front, the way it is stored normally
                newPrefs = singleton.mConnectedController.getDigDevice().getSerialNumber() + ":" + System.currentTimeMillis() + "," + connectionHistory;
            }

            SharedPreferences.Editor editor = singleton.mSharedPreferences.edit();
            editor.putString("connection_history", newPrefs);
            // Written synchronously with commit(), so getConnectionHistory() sees the new entry
            // straight after this returns.
            editor.commit();

            // Save data to local storage
            singleton.mConnectedController.save();
        }
    }

    /**
     * Given a serial number of a controller, this will remove it from connection history.
     *
     * @param serialNum The serial number of the controller to remove
     */
    public static void deleteConnectionHistoryForSerialNum(long serialNum) {
        synchronized (singleton) {
            String connectionHistory = singleton.mSharedPreferences.getString("connection_history", "");
            String[] connectedSplit = connectionHistory.split(",");

            String serialNumText = serialNum + "";

            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < connectedSplit.length; i++) {
                String entry = connectedSplit[i];
                String[] entrySplit = entry.split(":");

                // Entries that are not exactly "serial:millis" are dropped from the rewritten
                // list.
                if (entrySplit.length != 2) {
                    continue;
                }

                if (!entrySplit[0].equals(serialNumText)) {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append(connectedSplit[i]);
                }
            }

            String newPrefs = builder.toString();
            SharedPreferences.Editor editor = singleton.mSharedPreferences.edit();
            editor.putString("connection_history", newPrefs);
            editor.commit();
        }
    }

    /**
     * Gets the repository of previously connected controllers.
     *
     * @return The repository, or {@code null} if no {@link SharedPreferences} have been set
     */
    public static ControllerRepository<DIGController> getHistoryRepository() {
        synchronized (singleton) {
            // Built once, on the first call made while preferences are set. Later changes to demo
            // mode or preferences do not replace it.
            if (mHistoryRepository == null && singleton.mSharedPreferences != null) {
                if (singleton.mIsDemoMode) {
                    mHistoryRepository = new DemoControllerRepository(singleton.mSharedPreferences);
                } else {
                    mHistoryRepository = new SharedPreferenceControllerRepository(singleton.mSharedPreferences);
                }
            }

            return mHistoryRepository;
        }
    }

    /**
     * @return A {@link java.util.HashMap< String, DIGController >} of the connected controller history, along with
     * the last-connected date to each controller
     */
    public static HashMap<String, DIGController> getConnectionHistory() {
        synchronized (singleton) {
            String connectionHistory = singleton.mSharedPreferences.getString("connection_history", "");
            String[] connectedSplit = connectionHistory.split(",");

            HashMap<String, DIGController> connectedControllers = new HashMap<>();
            for (String entry : connectedSplit) {
                // Keyed by the serial number as text. Entries whose controller cannot be loaded
                // are left out.
                String[] entrySplit = entry.split(":");
                if (entrySplit.length == 2) {
                    // Long.parseLong throws if either part of an entry is not a number.
                    DIGController controller = DIGController.load(Long.parseLong(entrySplit[0]));
                    if (controller != null) {
                        controller.setLastConnected(Long.parseLong(entrySplit[1]));
                        connectedControllers.put(entrySplit[0], controller);
                    }
                }
            }

            return connectedControllers;
        }
    }

    /**
     * Set whether the SDK should run in demo mode. This is used for checking the app without an actual bluetooth controller.
     * Use {@link #getDemoControllerSingle(SharedPreferences)} or {@link #getDemoControllerMulti()} to get a DIGController to represent
     * the controller you're "connected" to when in demo mode.
     *
     * @param demoMode Whether to run in DEMO MODE or not
     */
    public static void setDemoMode(boolean demoMode) {
        synchronized (singleton) {
            singleton.mIsDemoMode = demoMode;
            singleton.mBleManager.setDemoMode(demoMode);
            // Replaces the connected controller with a demo one whatever demoMode is, including
            // false.
            singleton.mConnectedController = new DIGDemoController();
        }
    }

    /**
     * Gets the stored {@link DIGController controller} with serial number 0, used as a demo controller.
     *
     * @param sharedPreferences Not used
     * @return The demo {@link DIGController controller}
     */
    public static DIGController getDemoControllerSingle(SharedPreferences sharedPreferences) {
        // Serial number 0 is the same one updateConnectionHistory() never records.
        return DIGController.load(0);
    }

    /**
     * Gets a new {@link DIGController controller} without a device, used as a demo controller.
     *
     * @return The demo {@link DIGController controller}
     */
    public static DIGController getDemoControllerMulti() {
        // Has no device, so calls that read the device's serial number need a different
        // controller.
        return new DIGController(null);
    }
}
