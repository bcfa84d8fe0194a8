package com.jalsatra.btt.api;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Facilitates a BLE connection with the controller for communicating.
 * <p></p>
 * The connection object's lifetime should be controlled by the caller,
 * at a minimum a call to connect() should be paired with disconnect().
 * <p></p>
 * Also, if a reference to the connection is kept, clear the
 * connection's callback first so it can be destroyed.
 */

public class BleControllerConnection extends ControllerConnection
{
    private static final String TAG = "BleCntrllerConnect";
    /**
     * One counter serves connect, discovery, descriptor and command-write retries. A failure that
     * brings it to 3 gives up, and any success resets it to 0.
     */
    private static final int MAX_ATTEMPTS = 3;
    private static final int ATTEMPT_DELAY_MILLIS = 100; // time between attempts
    private static final int TIMEOUT_MILLIS = 300; // time to wait for response ...

    private final BluetoothDevice mDevice;
    private final Context mContext;

    /**
     * The head entry is the command in flight. It stays queued until its response or the timeout
     * removes it. This list is also the lock for mReady and the state checks in connect() and
     * disconnect().
     */
    private final ArrayList<byte[]> mCommands; // the command queue
    private boolean mReady;            // we are ready to send commands

    private int mState;                // state of the connection (Constants.STATE_*)
    private int mAttempts;             // number of failed attempts for the current operation

    private BluetoothGatt mGatt;       // the gatt connection for the device
    private BluetoothGattCharacteristic mCommandCharacteristic;  // the command characteristic

    public BleControllerConnection(Context context, BluetoothDevice device)
    {
        this(context, device, null);
    }

    public BleControllerConnection(Context context, BluetoothDevice device, Callback callback)
    {
        super(callback);
        mContext = context;
        mDevice = device;
        mCommands = new ArrayList<>();
        mState = Constants.STATE_DISCONNECTED;
        // All GATT calls are posted to the main looper instead of being made from the caller's or
        // the callback's thread.
        mHandler = new Handler(Looper.getMainLooper());
        mAttempts = 0;
        mReady = false;
    }

    @Override
    public void enqueueCommand(byte[] msg)
    {
        // Enqueue the command synchronously in case the callback is executing on another thread
        synchronized (mCommands)
        {
            // Put a copy of the command in the queue
            mCommands.add(Arrays.copyOf(msg, msg.length));
            // Sends only if the queue was empty before this add. Otherwise the head command's
            // response or timeout sends the next one.
            if (mReady && mCommands.size() == 1) sendNextCommand();
        }
    }

    public int getState() { return mState; }

    @Override
    public void connect()
    {
        synchronized (mCommands)
        {
            // Only a disconnected connection starts a new attempt, so repeated calls are ignored.
            if (mState != Constants.STATE_DISCONNECTED) return;
            mState = Constants.STATE_CONNECTING;
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // With autoConnect false, this is a direct connection attempt rather than a
                    // background wait.
                    mGatt = mDevice.connectGatt(mContext, false, mGattCallback);
                }
            });
        }
    }

    @Override
    public void disconnect()
    {
        synchronized (mCommands)
        {
            if (mState == Constants.STATE_DISCONNECTED
                    || mState == Constants.STATE_DISCONNECTING) return;
            mState = Constants.STATE_DISCONNECTING;
            // Drops any pending timeout so it cannot send another queued command while
            // disconnecting.
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mGatt.disconnect();
                }
            });
        }
    }

    @Override
    public void updateRssi()
    {
        // Ignored unless connected. The value arrives through onReadRssi, and only on
        // GATT_SUCCESS.
        if (mState != Constants.STATE_CONNECTED) return;
        mHandler.post(new Runnable()
            {
            @Override
            public void run()
            {
                // A disconnect may have closed and cleared the gatt since this was posted.
                BluetoothGatt gatt = mGatt;
                if (gatt != null) gatt.readRemoteRssi();
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        disconnect();
    }

    // Private Functions
    private final Handler mHandler;
    private final Runnable mTimeoutRunnable = //Only executed if no response arrives after a successful write
            new Runnable()
            {
                @Override
                public void run()
                {
                    // In the event of a timeout, we'll assume the command arrived successfully
                    // but we did not receive a valid response. Trying to resend the command may
                    // cause it to be executed twice possibly causing a bad state, so the command
                    // is dropped and the queue moves on.
                    synchronized (mCommands)
                    {
                        // If the callback already managed the command or a disconnect
                        // cleared the queue we'll skip this logic
                        if (mCommands.size() > 0)
                        {
                            // Remove the command and send any queued
                            mCommands.remove(0);
                            sendNextCommand();
                        }
                    }
                }
            };

    /**
     * Writes the head command but does not remove it. If the queue is empty or the connection is
     * not ready when the post runs, nothing is written.
     */
    private void sendNextCommand()
    {
        // Post the write to the handler thread in case we're inside the callback
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (mCommands)
                    {
                    if (mReady && mCommands.size() > 0)
                    {
                        mCommandCharacteristic.setValue(mCommands.get(0));
                        mGatt.writeCharacteristic(mCommandCharacteristic);
                        Log.d(TAG, "Sent command:" + Helpers.bytesToHex(mCommands.get(0)));
                    }
                }
            }
        });
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        private final UUID DIG_SERVICE_UUID = UUID.fromString("db2f6070-7b89-11e6-bdf4-0800200c9a66");
        private final UUID CMD_CHARAC_UUID = UUID.fromString("db2f6071-7b89-11e6-bdf4-0800200c9a66");
        private final UUID RSP_CHARAC_UUID = UUID.fromString("db2f6072-7b89-11e6-bdf4-0800200c9a66");
        // The standard Client Characteristic Configuration Descriptor. Writing it is what turns on
        // notifications at the remote end.
        private final UUID CCCD_DESC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            if (gatt == null) return;

            // Since we are trying to maintain a connection with this sensor
            // we will retry connecting if there is an error. We do count failures
            // and give up after so many attempts. We reset the attempt count if
            // we successfully connect.
            if (status != BluetoothGatt.GATT_SUCCESS) mAttempts++;

            // Check for STATE_CONNECTED
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                // Connected here means only the link is up. Commands wait on mReady, which is set
                // after notifications are enabled.
                mState = Constants.STATE_CONNECTED;
                mAttempts = 0;

                // Post the request in case we're within the callback
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mGatt.discoverServices();
                    }
                });
                return;
            }

            // Check for STATE_DISCONNECTED
            // This could be either an error or a requested disconnect
            if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                boolean userInitiated = true;
                // Only a connection still in progress is retried, and it reuses the same
                // BluetoothGatt. The first two failed attempts retry, and the third gives up.
                if (mState == Constants.STATE_CONNECTING && mAttempts < MAX_ATTEMPTS)
                {
                    // If we're trying to connect and it fails we'll retry
                    mHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mGatt.connect();
                        }
                    }, ATTEMPT_DELAY_MILLIS);
                    return;
                }
                else
                {
                    // userInitiated stays true only when disconnect() set DISCONNECTING. Drops
                    // from a connected state and failed service setup report false.
                    if (mState != Constants.STATE_DISCONNECTING)
                        userInitiated = false;
                }

                // mGatt should already be disconnected, but call to close
                // it to prevent leaks and give the OS a chance to free up connections
                mState = Constants.STATE_DISCONNECTED;
                mGatt.close();
                mGatt = null;
                // Clear the command queue, hold commands until notifications are enabled again,
                // and let the client know we've disconnected
                synchronized (mCommands) { mCommands.clear(); mReady = false; }
                mAttempts = 0;
                // State and queue are reset before the callback runs, so the callback can call
                // connect() again.
                if (getCallback() != null) getCallback().onDisconnect(userInitiated);
                return;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            if (gatt == null) return;

            if (status != BluetoothGatt.GATT_SUCCESS)
            {
                // Since this is a "local" device we'll just try again if there is an error
                mAttempts++;
                if (mAttempts < MAX_ATTEMPTS)
                {
                    mHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mGatt.discoverServices();
                        }
                    }, ATTEMPT_DELAY_MILLIS);
                }
                else {mHandler.post(new Runnable() { @Override public void run() {mGatt.disconnect();}});}
                return;
            }
            mAttempts = 0;

            // Get the services we need
            BluetoothGattService service = gatt.getService(DIG_SERVICE_UUID);
            // A device without the expected service, characteristics or descriptor is disconnected
            // and reported with userInitiated false.
            if (service == null)
            {
                mHandler.post(new Runnable() { @Override public void run() {mGatt.disconnect();}});
                return;
            }

            mCommandCharacteristic = service.getCharacteristic(CMD_CHARAC_UUID);
            BluetoothGattCharacteristic responseCharacteristic = service.getCharacteristic(RSP_CHARAC_UUID);
            if (mCommandCharacteristic == null || responseCharacteristic == null)
            {
                mHandler.post(new Runnable() { @Override public void run() {mGatt.disconnect();}});
                return;
            }

            BluetoothGattDescriptor descriptor = responseCharacteristic.getDescriptor(CCCD_DESC_UUID);
            if (descriptor == null)
            {
                mHandler.post(new Runnable() { @Override public void run() {mGatt.disconnect();}});
                return;
            }

            // Turn on notifications
            gatt.setCharacteristicNotification(responseCharacteristic, true);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status)
        {
            if (gatt == null) return;
            // Only the CCCD on the response characteristic drives the connection sequence.
            if (descriptor.getCharacteristic().getUuid().compareTo(RSP_CHARAC_UUID) != 0) return;
            if (descriptor.getUuid().compareTo(CCCD_DESC_UUID) != 0) return;
            if (status != BluetoothGatt.GATT_SUCCESS)
            {
                mAttempts++;
                if (mAttempts < MAX_ATTEMPTS)
                {
                    mHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mGatt.setCharacteristicNotification(descriptor.getCharacteristic(), true);
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            mGatt.writeDescriptor(descriptor);
                        }
                    }, ATTEMPT_DELAY_MILLIS);
                }
                else {mHandler.post(new Runnable() { @Override public void run() {mGatt.disconnect();}});}
                return;
            }
            mAttempts = 0;

            // Notify the callback we are connected
            if (getCallback() != null) getCallback().onConnect();

            // Synchronize the call to send the next command in case we
            // are inside a command callback
            synchronized (mCommands)
            {
                // Commands start flowing only once responses can be received. This also sends
                // anything queued before the connection finished.
                mReady = true;
                sendNextCommand();
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            if (gatt == null) return;
            if (characteristic.getUuid().compareTo(CMD_CHARAC_UUID) != 0) return;

            // If a write fails we resend the queued command a few times,
            // then give up and disconnect.
            if (status != BluetoothGatt.GATT_SUCCESS)
            {
                // The failed command is still the queue head, so sendNextCommand resends the same
                // bytes.
                mAttempts++;
                if (mAttempts < MAX_ATTEMPTS)
                {
                    mHandler.postDelayed(new Runnable() { @Override public void run() { sendNextCommand(); }}, ATTEMPT_DELAY_MILLIS);
                }
                else {mHandler.post(new Runnable() { @Override public void run() {mGatt.disconnect();}});}
                return;
            }

            // We have a command written so schedule a callback if we do not get the response
            mHandler.postDelayed(mTimeoutRunnable, TIMEOUT_MILLIS);

            mAttempts = 0;
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS && getCallback() != null)
                getCallback().onReadRssi(rssi);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            if (gatt == null) return;
            if (characteristic.getUuid().compareTo(RSP_CHARAC_UUID) != 0) return;

            // Takes a snapshot of the value, so a later notification cannot change the bytes the
            // callback works with.
            byte[] response = Arrays.copyOf(characteristic.getValue(), characteristic.getValue().length);
            byte[] reply = null;
            // The callback sees every response, including ones that will not match the queue head
            // below.
            if (getCallback() != null)
                reply = getCallback().onResponse(response);

            synchronized (mCommands)
            {
                if (mCommands.size() == 0)
                {
                    Log.e(TAG, String.format("Received command response 0x%02X with an empty command queue", response[0]));
                    return;
                }

                // Verify we should expect this response (Should always match mCommands entry
                // but we make sure here to be safe.)
                // Responses may carry the invalid (0x80) and locked (0x40) bits, so we compare with those removed
                if (mCommands.get(0)[0] != (response[0] & 0x3f)) {
                    Log.e(TAG, String.format("Received command response 0x%02X, expected 0x%02X", response[0], mCommands.get(0)[0]));
                    return;
                }

                // cancel pending timeouts
                mHandler.removeCallbacks(mTimeoutRunnable);

                // If reply is null, we'll handle the standard case and just remove the command
                // from the queue. Otherwise, replace the command with the new reply.
                if (reply == null) mCommands.remove(0);
                else mCommands.set(0, Arrays.copyOf(reply, reply.length));

            }

            // Send the next command in the queue
            sendNextCommand();
        }
    };

}
