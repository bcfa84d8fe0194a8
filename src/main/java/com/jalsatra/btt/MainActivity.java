/*
 * Runs the app's single screen container: it shows the Controllers list or, once connected, the
 * controller's tabs in R.id.fragment_container, and acts as the SDK's callback. Scanning starts
 * only after resumeScanning finds the Bluetooth permissions granted and the adapter on. Otherwise
 * it puts the current ControllersFragment in error mode, with a button that fixes the cause. SDK
 * callbacks are moved onto the UI thread and swap screens: a connected controller shows the tabs,
 * and a disconnect or failed connection goes back to a fresh Controllers screen.
 * mControllersFragment is shared by all these paths and is only ever assigned by showControllers.
 */
package com.jalsatra.btt;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jalsatra.btt.api.highlevel.DIGCallback;
import com.jalsatra.btt.api.highlevel.DIGController;
import com.jalsatra.btt.api.highlevel.DIGDevice;
import com.jalsatra.btt.api.highlevel.DIGSDK;
import com.jalsatra.btt.fragment.ContactUsFragment;
import com.jalsatra.btt.fragment.ControllersFragment;
import com.jalsatra.btt.fragment.PreviousConnectionsFragment;
import com.jalsatra.btt.fragment.TabsFragment;

import java.util.ArrayList;

/**
 * The app's only activity and the SDK's callback: hosts the Controllers screen and the tabs of the
 * connected controller in R.id.fragment_container, and keeps the process-wide instance in self.
 */
public class MainActivity extends AppCompatActivity implements DIGCallback {
    /**
     * Request code checked in onRequestPermissionsResult, so results of other requests don't
     * restart scanning.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    /**
     * Set in onCreate, so it refers to the most recently created instance.
     */
    public static MainActivity self;

    /**
     * The latest password dialog; onDisconnect dismisses it so it does not stay open after the
     * link is gone.
     */
    public AlertDialog mDialog;
    public SharedPreferences sharedPreferences;
    /**
     * When this or returnToPreviousConnections is true, onDisconnect keeps the shown screen
     * instead of replacing it with the Controllers screen.
     */
    public boolean returnToContactUs;
    public boolean returnToPreviousConnections;
    public boolean isRestartControllersFragment;
    public boolean needsToClearImageCache;
    /**
     * True while the camera is open: attemptCameraDisconnect disconnects only then, and onResume
     * clears it and stops the home watcher.
     */
    public boolean isTakingPicture;

    /**
     * Replaced by each showControllers call. Error mode, device updates and disconnect status all
     * go to this instance, which may not be attached, hence the isAdded checks.
     */
    private ControllersFragment mControllersFragment;
    /**
     * Lets resumeScanning raise the system prompt by itself only the first time; after that,
     * missing permissions show the error screen, and its button decides whether to ask again.
     */
    private boolean mPermissionsRequested;
    /**
     * Whether the current Controllers screen is in error mode; resumeScanning uses it to leave
     * error mode once the cause is fixed.
     */
    private boolean mErrorShown;
    /**
     * Read by onCreateOptionsMenu: the Controllers menu is inflated only while this is true.
     */
    private boolean mShowControllersMenu;
    /**
     * Starts off, flips on each tap of the menu item and is passed to DIGSDK on each change.
     */
    private boolean mDemoMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        setContentView(R.layout.activity_main);

        // One private preferences file serves both the SDK and the demo controller built in
        // connectToDevice.
        sharedPreferences = getSharedPreferences("btt", MODE_PRIVATE);
        DIGSDK.initialize(getApplicationContext());
        DIGSDK.setSharedPreferences(sharedPreferences);
        // Registered before the first screen exists, so SDK events from then on reach this
        // activity.
        DIGSDK.setCallback(this);

        showControllers();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Back from the camera: the home watcher is no longer needed.
        if (isTakingPicture) {
            isTakingPicture = false;
            MyApplication.getInstance().stopHomeWatcher();
        }
    }

    /**
     * Shows the Controllers screen in place of whatever is shown, with an empty back stack.
     */
    private void showControllers() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // While the camera is open the activity is stopped: the tabs have no back stack then.
        if (!fragmentManager.isStateSaved()) {
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // mErrorShown described the replaced fragment, so it is reset along with it.
        mControllersFragment = ControllersFragment.newInstance();
        mErrorShown = false;
        // commitAllowingStateLoss lets this run from an SDK callback while the activity is
        // stopped, where commit() would throw once the state is saved.
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, mControllersFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Screens opened from the menu go on the back stack, so onBackPressed pops back to the
     * Controllers screen rather than leaving the app.
     */
    private void showOnBackStack(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Lists the scan and connect permissions still denied, and is empty when all are granted. From
     * Android 12 (API S) scanning needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT; earlier versions
     * need fine location instead. For example, on Android 12 with only BLUETOOTH_CONNECT granted,
     * this returns {BLUETOOTH_SCAN}.
     */
    private String[] missingPermissions() {
        String[] needed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : needed) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    private void requestMissingPermissions() {
        // Set before asking, so the resumeScanning that follows the answer shows the error instead
        // of prompting again in a loop.
        mPermissionsRequested = true;
        ActivityCompat.requestPermissions(this, missingPermissions(), REQUEST_PERMISSIONS);
    }

    /**
     * Scans when the permissions are granted and Bluetooth is on. Otherwise the Controllers screen
     * shows its error mode, whose button asks again or opens the system screen that fixes it.
     */
    public void resumeScanning() {
        if (missingPermissions().length > 0) {
            if (!mPermissionsRequested) {
                requestMissingPermissions();
            } else {
                showPermissionError();
            }
            return;
        }

        // No adapter at all is treated like Bluetooth being off; the error button asks the system
        // to turn Bluetooth on.
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            showError(R.string.bluetooth_off_title, R.string.bluetooth_off_message, R.string.bluetooth_off_button, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                }
            });
            return;
        }

        // The error title stays in the status text until it is cleared here.
        if (mErrorShown) {
            mErrorShown = false;
            mControllersFragment.setErrorModeEnabled(false);
            mControllersFragment.setConnectionStatusTextAllClear(getString(R.string.scanning));
        }
        // Starts a scan only if none is running, since this can be called again while one is.
        if (DIGSDK.getConnectionStatus() != DIGSDK.STATUS_SCANNING) {
            DIGSDK.startScan();
        }
    }

    private void showPermissionError() {
        // Once the user has refused for good, only the app's settings screen can grant it.
        boolean canAsk = false;
        for (String permission : missingPermissions()) {
            // True if any missing permission can still be asked for. For example, with
            // BLUETOOTH_SCAN refused once and BLUETOOTH_CONNECT refused for good, the button still
            // asks again.
            canAsk |= ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        }
        // A final copy for the click listener, which keeps the choice made when the error was
        // shown.
        final boolean askAgain = canAsk;
        showError(R.string.permission_title, R.string.permission_message, askAgain ? R.string.permission_button : R.string.permission_settings_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (askAgain) {
                    requestMissingPermissions();
                } else {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
                }
            }
        });
    }

    /**
     * Puts the current Controllers screen in error mode with these title, message and button
     * strings, and records that in mErrorShown.
     */
    private void showError(int titleId, int messageId, int buttonId, View.OnClickListener onClickListener) {
        mErrorShown = true;
        mControllersFragment.setErrorModeEnabled(true);
        mControllersFragment.setErrorModeTitleText(getString(titleId));
        mControllersFragment.setErrorModeMessageText(getString(messageId));
        mControllersFragment.setErrorModeButtonText(getString(buttonId));
        mControllersFragment.setErrorModeButtonVisible(true);
        mControllersFragment.setErrorModeOnClickListener(onClickListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only while the Controllers screen is attached, since resumeScanning writes to its error
        // mode and status.
        if (requestCode == REQUEST_PERMISSIONS && mControllersFragment.isAdded()) {
            resumeScanning();
        }
    }

    public void connectToDevice(DIGDevice device) {
        // Scanning stops before any connection, the demo one included.
        DIGSDK.stopScan();
        // The demo controller has no device to connect to.
        if (device.isDemoMode()) {
            // The demo controller is built from the saved preferences and then goes through the
            // same path as a real connection.
            onConnectToController(DIGSDK.getDemoControllerSingle(sharedPreferences));
            return;
        }
        DIGSDK.connect(device);
    }

    /**
     * Called by the home watcher when Home or Recents is pressed while the camera is open.
     */
    public void attemptCameraDisconnect() {
        // Home or Recents pressed outside the camera leaves the link alone.
        if (isTakingPicture) {
            DIGSDK.disconnect();
        }
    }

    public void setupBackActionBar(int titleResId) {
        getSupportActionBar().setTitle(titleResId);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Hides the Controllers menu on back screens; invalidateOptionsMenu makes the system call
        // onCreateOptionsMenu again with the new flag.
        mShowControllersMenu = false;
        invalidateOptionsMenu();
    }

    public void setupControllersActionBar() {
        getSupportActionBar().setTitle(R.string.app_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // Shows the Controllers menu again once the list is back.
        mShowControllersMenu = true;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mShowControllersMenu) {
            getMenuInflater().inflate(R.menu.controllers, menu);
            // The check mark is rebuilt from mDemoMode each time the menu is recreated.
            menu.findItem(R.id.action_demo_mode).setChecked(mDemoMode);
        }
        // Returning true keeps the menu shown, even when it is empty because the flag is off.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The Up arrow acts like Back.
            onBackPressed();
        } else if (id == R.id.action_previous_connections) {
            showOnBackStack(PreviousConnectionsFragment.newInstance());
        } else if (id == R.id.action_contact_us) {
            showOnBackStack(new ContactUsFragment());
            // Unlike Previous connections, Contact us gets its back-style action bar here.
            setupBackActionBar(R.string.contact_us);
        } else if (id == R.id.action_demo_mode) {
            mDemoMode = !mDemoMode;
            DIGSDK.setDemoMode(mDemoMode);
            // Scan again, so the demo controller is listed or real scanning resumes.
            DIGSDK.stopScan();
            // The static list still holds the previous mode's devices; clearing it keeps them off
            // the new screen.
            ControllersFragment.scannedDevices.clear();
            // A new Controllers screen with an empty back stack.
            showControllers();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Screens opened from the menu are left first.
            fragmentManager.popBackStack();
        } else if (fragmentManager.findFragmentById(R.id.fragment_container) instanceof TabsFragment) {
            // The demo controller has no link to drop, so it is left at once.
            if (DIGSDK.getConnectionStatus() == DIGSDK.STATUS_READY) {
                // Each scan reports the demo controller anew, so the list starts empty.
                ControllersFragment.scannedDevices.clear();
                // With no link to drop, onDisconnect is called directly with the normal code, as
                // if the demo controller had disconnected.
                onDisconnect(DIGSDK.DISCONNECT_CODE_NORMAL);
            } else {
                // The screen changes only when the SDK's onDisconnect arrives.
                DIGSDK.disconnect();
            }
        } else {
            // On the Controllers screen, Back goes to the default handling.
            super.onBackPressed();
        }
    }

    /**
     * A new dialog for each prompt, with a masked text field. It can't be dismissed by Back or an
     * outside tap, so the user must press OK to send the password or Cancel to disconnect.
     */
    private void showPasswordDialog(int titleId) {
        final EditText password = new EditText(this);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mDialog = UIHelpers.digAlertBuilder(this, titleId)
                .setView(password)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DIGSDK.attemptPassword(password.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DIGSDK.disconnect();
                    }
                })
                .show();
    }

    @Override
    public void onUpdateDevice(final DIGDevice device) {
        // SDK callbacks may arrive off the UI thread; each one is posted to it before touching
        // views or fragments.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A detached Controllers screen ignores device updates.
                if (mControllersFragment.isAdded()) {
                    mControllersFragment.updateDevice(device);
                }
            }
        });
    }

    @Override
    public void onDisconnect(final int errCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                // Previous connections and Contact us stay open; Back returns to the Controllers screen.
                if (!returnToPreviousConnections && !returnToContactUs) {
                    showControllers();
                }
                // The flag separates a normal disconnect from an unexpected one. When the shown
                // screen was kept, this still goes to mControllersFragment, the last one created.
                mControllersFragment.viewStartWithDisconnectStatus(errCode == DIGSDK.DISCONNECT_CODE_NORMAL);
            }
        });
    }

    @Override
    public void onPasswordRequired() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each prompt shows a new dialog and stores it in mDialog.
                showPasswordDialog(R.string.password_required);
            }
        });
    }

    @Override
    public void onPasswordIncorrect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPasswordDialog(R.string.password_incorrect);
            }
        });
    }

    @Override
    public void onFailedToConnect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, R.string.failed_to_connect, Toast.LENGTH_SHORT).show();
                // After the toast, the list is shown afresh with an empty back stack.
                showControllers();
            }
        });
    }

    @Override
    public void onConnectToController(final DIGController controller) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stored before the tabs are created, so it is in place when TabsFragment starts.
                MyApplication.getInstance().setActiveController(controller);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new TabsFragment())
                        .commitAllowingStateLoss();
            }
        });
    }
}
