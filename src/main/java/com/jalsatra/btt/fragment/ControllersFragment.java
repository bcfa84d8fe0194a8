/*
 * Lists controllers found by scanning and lets the user connect to one. updateDevice merges scan
 * results into the static scannedDevices list through the adapter, while a one-second cleanup
 * timer, started in onResume and stopped in onPause or on an item tap, redraws rows whose scan
 * time just went stale and removes rows stale for longer; both lock on that list.
 * Connection-status broadcasts become status text, and an error mode can replace that text and
 * show a message with an optional button. The error-mode setters store their values so
 * onCreateView can reapply them to a new view.
 */
package com.jalsatra.btt.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.jalsatra.btt.DIGDeviceAdapter;
import com.jalsatra.btt.MainActivity;
import com.jalsatra.btt.R;
import com.jalsatra.btt.api.Constants;
import com.jalsatra.btt.api.highlevel.DIGDevice;
import com.jalsatra.btt.api.highlevel.DIGMessageManager;
import com.jalsatra.btt.api.highlevel.DIGSDK;
import com.jalsatra.btt.fragment.decorator.BroadcastFragmentDecorator;
import com.jalsatra.btt.presenter.DeviceInfoView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ControllersFragment extends DecoratedFragment {
    private final static String TAG = "ControllersFragment";
    /**
     * Which disconnect notice the next scanning status shows: none, the intentional one or the
     * unexpected one; set by viewStartWithDisconnectStatus and reset by
     * setConnectionStatusTextAllClear.
     */
    private static final int DC_STATUS_NONE = 0;
    private static final int DC_STATUS_INTENTIONAL = 1;
    private static final int DC_STATUS_UNINTENTIONAL = 2;

    /**
     * This list is static, so it outlives any single fragment instance and keeps its devices
     * across recreation. It is created only once, in onCreate, and serves as the lock between the
     * cleanup timer and the adapter's changes.
     */
    public static ArrayList<DIGDevice> scannedDevices;
    /**
     * Set to true when a list item tap starts a connection.
     */
    public static Boolean previouslyConnectedDevice;

    private DIGDeviceAdapter adapter;
    private Timer mCleanupTimer;
    private int mDisconnectStatusShown = DC_STATUS_NONE;
    /**
     * Only CONNECTION_STATUS_UPDATED broadcasts are handled; the current SDK status is mapped to a
     * string and passed to setConnectionStatusText, which decides how to show it.
     */
    private final BroadcastFragmentDecorator.Callback mBroadcastCallback = new BroadcastFragmentDecorator.Callback() {
        @Override
        public void onBroadcast(int broadcastType) {
            if (broadcastType == DIGMessageManager.CONNECTION_STATUS_UPDATED) {
                try {
                    int status = DIGSDK.getConnectionStatus();
                    String statusText;

                    switch (status) {
                        case DIGSDK.STATUS_CONNECTED:
                            statusText = getString(R.string.connection_status_connected);
                            break;
                        case DIGSDK.STATUS_CONNECTING:
                            statusText = getString(R.string.connection_status_connecting);
                            break;
                        case DIGSDK.STATUS_DISCOVERING_SERVICES:
                            statusText = getString(R.string.discovering_services);
                            break;
                        case DIGSDK.STATUS_RETRIEVING_CONTROLLER_DATA:
                            statusText = getString(R.string.discovering_services);
                            break;
                        // Every other status, scanning included, yields the scanning string, which
                        // setConnectionStatusText treats as a signal rather than literal text.
                        default:
                            statusText = getString(R.string.scanning);
                            break;
                    }

                    setConnectionStatusText(statusText);
                }
                catch (Exception ex) {
                    // Nothing to do
                }
            }
        }
    };
    private TextView mStatusTextView;

    private ViewGroup mErrorModeLayout;
    private TextView mErrorModeTextView;
    private Button mErrorModeButton;

    /**
     * Error-mode state is kept in fields so it survives view recreation; the view references below
     * stay null until onCreateView runs.
     */
    private boolean mErrorModeEnabled = false;
    private boolean mErrorModeButtonVisible;
    private String mErrorModeTitleText;
    private String mErrorModeMessageText = "";
    private String mErrorModeButtonText = "";
    private View.OnClickListener mErrorModeOnClickListener;

    public static ControllersFragment newInstance() {
        return new ControllersFragment();
    }

    public ControllersFragment() {
    }

    /**
     * Chooses the disconnect notice for the next scanning status; the choice persists on this
     * instance until setConnectionStatusTextAllClear resets it to none.
     */
    public void viewStartWithDisconnectStatus(boolean intentional) {
        mDisconnectStatusShown = (intentional ? DC_STATUS_INTENTIONAL : DC_STATUS_UNINTENTIONAL);
    }

    private void startCleanupTimer() {
        // If a previous cleanup task is running, stop it first
        if (mCleanupTimer != null) {
            mCleanupTimer.cancel();
        }

        // Establish a timed task to perform device cleanup
        mCleanupTimer = new Timer();

        mCleanupTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long curTime = System.currentTimeMillis();
                // Only decisions are made on the Timer thread; these lists are captured by the
                // posted Runnable and applied on the main thread.
                final ArrayList<DIGDevice> updatableDevices = new ArrayList<>();
                final ArrayList<DIGDevice> removableDevices = new ArrayList<>();

                synchronized (scannedDevices) {
                    // Enumerate the scanned devices
                    for (DIGDevice device : scannedDevices) {
                        // delta is how far past the missing threshold the device is: with scan
                        // time T and threshold M, a check at T + M + 500 gives 500, which triggers
                        // a refresh, and one at T + M + 3000 gives 3000, which removes it.
                        long delta = curTime - device.getScanTime() - Constants.SCAN_MISSING_MILLIS;

                        // Remove devices last seen at least 9 seconds ago
                        if (delta >= 3000L) {
                            removableDevices.add(device);
                        }
                        // Refresh devices that entered the cleanup window within the last second
                        else if ((delta >= 0) && (delta < 1000L)) {
                            // With one-second ticks the 0 to 1000 ms window is usually hit once
                            // per device, so each stale row is redrawn about once rather than on
                            // every tick.
                            updatableDevices.add(device);
                        }
                    }
                }

                // If there is any UI updates to perform
                if ((removableDevices.size() > 0) || (updatableDevices.size() > 0)) {
                    // Post to the UI thread so we can modify the Adapter
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            synchronized (scannedDevices) {
                                // Re-insert devices that still exist at their current position
                                for (DIGDevice device : updatableDevices) {
                                    // The device may have been removed or replaced between the
                                    // tick and this Runnable, so its position is looked up again
                                    // and -1 skips it.
                                    int pos = adapter.getPosition(device);

                                    if (pos > -1) {
                                        // Removing and re-inserting the same object at its index
                                        // keeps the list order while making the adapter treat the
                                        // row as changed.
                                        adapter.remove(device);
                                        adapter.insert(device, pos);
                                    }
                                }

                                // Remove devices that no longer exist
                                for (DIGDevice device : removableDevices) {
                                    adapter.remove(device);
                                }
                            }
                        }
                    });
                }
            }
        }, 1000, 1000);
    }

    /**
     * Does nothing when no timer exists; otherwise cancels it and clears the field, so
     * startCleanupTimer builds a fresh Timer, since a cancelled Timer cannot schedule again.
     */
    private void stopCleanupTimer() {
        if (mCleanupTimer == null) {
            return;
        }

        mCleanupTimer.cancel();
        mCleanupTimer = null;
    }

    /**
     * Sets each scan time to now minus SCAN_MISSING_MILLIS, giving every device a delta of 0, so
     * no device is removed on the first tick after resuming; each is dropped about three seconds
     * later unless updateDevice brings a newer scan time.
     */
    private void normalizeScanTimes() {
        // Adjust all scan times to the start of the cleanup window
        if (scannedDevices.size() > 0) {
            long curTime = System.currentTimeMillis();

            for (DIGDevice device : scannedDevices) {
                device.setScanTime(curTime - Constants.SCAN_MISSING_MILLIS);
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BroadcastFragmentDecorator.with(this)
            .callback(mBroadcastCallback)
            .decorate();

        if (scannedDevices == null) {
            scannedDevices = new ArrayList<DIGDevice>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_controllers, container, false);
        mStatusTextView = rootView.findViewById(R.id.scanning_status_text);
        mErrorModeLayout = rootView.findViewById(R.id.error_mode_layout);
        mErrorModeTextView = rootView.findViewById(R.id.error_mode_message);
        mErrorModeButton = rootView.findViewById(R.id.error_mode_button);

        // Stored error-mode values are applied to the new views, so setters called while no view
        // existed still take effect.
        mErrorModeLayout.setVisibility(mErrorModeEnabled ? View.VISIBLE : View.INVISIBLE);
        mErrorModeTextView.setText(mErrorModeMessageText);
        mErrorModeButton.setText(mErrorModeButtonText);
        mErrorModeButton.setVisibility(mErrorModeButtonVisible ? View.VISIBLE : View.INVISIBLE);
        mErrorModeButton.setOnClickListener(mErrorModeOnClickListener);

        // The adapter wraps the static list directly; a new adapter is made per view, so
        // updateDevice and the timer act on the one from the latest onCreateView.
        adapter = new DIGDeviceAdapter(getActivity(), R.layout.controller_item, scannedDevices);
        ListView listView = rootView.findViewById(R.id.controller_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    int connectionStatus = DIGSDK.getConnectionStatus();

                    // Only connect while the SDK reports the scanning status
                    if (connectionStatus != DIGSDK.STATUS_SCANNING) {
                        return;
                    }

                    v.setBackground(ResourcesCompat.getDrawable(ControllersFragment.this.getContext().getResources(), R.drawable.item_selected_connecting, null));
                    mStatusTextView.setText(R.string.connection_status_connecting);
                    ControllersFragment.previouslyConnectedDevice = true;

                    // Stop the cleanup timer so the selected device doesn't disappear
                    stopCleanupTimer();

                    // Request the DIG controller
                    MainActivity.self.connectToDevice(adapter.getItem(position));
                }
                catch (Exception e) {
                    //TODO: General should be specific
                    e.printStackTrace();
                }
            }
        });

        return rootView;
    }

    /**
     * Ignores calls while the fragment is not attached, since getString needs a context. Any text
     * other than the scanning string is shown as is. The scanning string itself is never shown:
     * error mode shows its title instead, otherwise a pending disconnect notice is shown, and with
     * neither the current text is left unchanged.
     */
    public void setConnectionStatusText(String status) {
        if (isAdded() == false) {
            return;
        }

        try {
            if (status.equals(getString(R.string.scanning))) {
                if (mErrorModeEnabled) {
                    mStatusTextView.setText(mErrorModeTitleText);
                } else {
                    // Make sure disconnect status text only displays once if necessary
                    if (mDisconnectStatusShown == DC_STATUS_INTENTIONAL) {
                        mStatusTextView.setText(R.string.disconnected);
                    } else if (mDisconnectStatusShown == DC_STATUS_UNINTENTIONAL) {
                        mStatusTextView.setText(R.string.unexpected_disconnect);
                    }
                }
            } else {
                mStatusTextView.setText(status);
            }
        }
        catch (Exception e) {
            //TODO: General should be specific
            e.printStackTrace();
        }
    }


    /**
     * Like setConnectionStatusText, but it first clears the disconnect notice, so the scanning
     * string is shown literally unless error mode is on; it has no isAdded check, and a getString
     * failure ends in the catch.
     */
    public void setConnectionStatusTextAllClear(String status) {
        try {
            mDisconnectStatusShown = DC_STATUS_NONE;

            if (status.equals(getString(R.string.scanning)) && mErrorModeEnabled) {
                mStatusTextView.setText(mErrorModeTitleText);
            } else {
                mStatusTextView.setText(status);
            }
        }
        catch (Exception e) {
            //TODO: General should be specific
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The scanning status is applied before the restart check, so error or disconnect text is
        // restored on every resume.
        setConnectionStatusText(getString(R.string.scanning));

        // When the activity flags a restart, the flag is consumed and the rest is skipped: no
        // action bar setup, scan resume, time normalization or cleanup timer for this resume.
        if ((MainActivity.self != null) && (MainActivity.self.isRestartControllersFragment))
        {
            MainActivity.self.isRestartControllersFragment = false;
            return;
        }

        if (MainActivity.self != null) {
            MainActivity.self.setupControllersActionBar();
            MainActivity.self.resumeScanning();
        }
        else {
            Log.e(TAG, "Host activity does not exist");
        }

        normalizeScanTimes();
        startCleanupTimer();
    }

    /**
     * Returns whether the stored row must be replaced by the new scan result. A null new entry
     * never replaces; unequal devices always do. For equal devices, delta1 * delta2 is negative
     * only when one lies before the missing threshold and the other past it, e.g. -200 and 300
     * give -60000; a delta of exactly 0 gives 0 and does not count. Otherwise only the listed
     * visible fields are compared, signal and battery by display level, so RSSI changes within one
     * level force no redraw.
     */
    private boolean needsUpdate(DIGDevice d1, DIGDevice d2) {
        if (d2 == null) {
            return false;
        }

        // Different devices
        if (!d2.equals(d1)) {
            return true;
        }

        long curTime = System.currentTimeMillis();
        long delta1 = curTime - d1.getScanTime() - Constants.SCAN_MISSING_MILLIS;
        long delta2 = curTime - d2.getScanTime() - Constants.SCAN_MISSING_MILLIS;

        // Returns true if one is past the 6 s age and the other is not
        if ((delta1 * delta2) < 0) {
            return true;
        }

        // Check important view information for changes
        boolean result = (d1.getValveRunning() != d2.getValveRunning())
            || (DeviceInfoView.getConnectionStrengthLevel(d1.getRssi()) != DeviceInfoView.getConnectionStrengthLevel(d2.getRssi()))
            || (DeviceInfoView.getPowerLevel(d1.getBattery()) != DeviceInfoView.getPowerLevel(d2.getBattery()))
            || (d1.getYear() != d2.getYear())
            || (d1.getMonth() != d2.getMonth())
            || (d1.getDay() != d2.getDay())
            || (d1.getHour() != d2.getHour())
            || (d1.getMinute() != d2.getMinute())
            || (d1.getDuration() != d2.getDuration())
            || !d1.getName().equals(d2.getName())
            || (d1.isClockSet() != d2.isClockSet())
            || (d1.isRainSensed() != d2.isRainSensed())
        ;

        return result;
    }

    /**
     * Merges one scan result: an unknown device is appended, a changed device replaces the old
     * entry at the same index to keep the order, and otherwise only the stored entry's scan time
     * is updated, which keeps it from being cleaned up.
     */
    public void updateDevice(DIGDevice device) {
        // The adapter changes the shared list, so the cleanup timer's lock is held
        synchronized (scannedDevices) {
            // Find the previous device entry
            int pos = adapter.getPosition(device);

            if (pos == -1) {
                // New device to add to the list
                adapter.add(device);
            } else {
                DIGDevice old = adapter.getItem(pos);

                if (needsUpdate(old, device)) {
                    adapter.remove(old);
                    adapter.insert(device, pos);
                }
                else {
                    // Just copy out the latest scan time
                    old.setScanTime(device.getScanTime());
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopCleanupTimer();
    }

    /**
     * Writes straight to the status view with no isAdded or error-mode check, so it needs
     * onCreateView to have run first.
     */
    public void setConnectedText() 
        {
        mStatusTextView.setText(getString(R.string.connection_status_connected));
    }

    /**
     * Each error-mode setter stores its value and updates the view only if onCreateView has
     * already run.
     */
    public void setErrorModeEnabled(boolean enabled) 
        {
        mErrorModeEnabled = enabled;

        if (mErrorModeLayout != null)
        {
            mErrorModeLayout.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setErrorModeMessageText(String text)
    {
        mErrorModeMessageText = text;

        if (mErrorModeTextView != null)
        {
            mErrorModeTextView.setText(text);
        }
    }

    /**
     * The title is stored for scanning updates in error mode and is also written straight to the
     * status text, even when error mode is off.
     */
    public void setErrorModeTitleText(String text)
    {
        mErrorModeTitleText = text;

        if (mStatusTextView != null)
        {
            mStatusTextView.setText(text);
        }
    }

    public void setErrorModeButtonVisible(boolean visible)
    {
        mErrorModeButtonVisible = visible;

        if (mErrorModeButton != null)
        {
            mErrorModeButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setErrorModeButtonText(String text)
    {
        mErrorModeButtonText = text;

        if (mErrorModeButton != null)
        {
            mErrorModeButton.setText(text);
        }
    }

    public void setErrorModeOnClickListener(View.OnClickListener onClickListener)
    {
        mErrorModeOnClickListener = onClickListener;

        if (mErrorModeButton != null)
        {
            mErrorModeButton.setOnClickListener(onClickListener);
        }
    }

}
