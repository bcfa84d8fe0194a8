/*
 * Checks the Controllers screen the app starts on. It covers scanning once Bluetooth is granted,
 * the list built from ControllerStandIn advertisements, and the error mode shown when the
 * permission is refused or Bluetooth is off. Tests that expect scanning call grantBluetooth before
 * start. The list tests let real time pass with sleep, because a row dims and then drops once its
 * controller has not been heard for a while.
 */
package com.jalsatra.btt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.jalsatra.btt.api.highlevel.DIGSDK;
import com.jalsatra.btt.fragment.ControllersFragment;
import com.jalsatra.btt.stubs.ControllerStandIn;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void startsOnControllersScreenScanning() {
        grantBluetooth();
        start();
        assertTrue(shown() instanceof ControllersFragment);
        assertEquals(DIGSDK.STATUS_SCANNING, DIGSDK.getConnectionStatus());
        assertEquals(app.getString(R.string.scanning), text(R.id.scanning_status_text));
        // Scanning without a fault leaves the error layout invisible rather than gone.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.error_mode_layout).getVisibility());
    }

    @Test
    public void listsEachAdvertisingControllerOnceAndDropsOneThatStops() throws InterruptedException {
        ControllerStandIn front = new ControllerStandIn();
        front.name = "Front Lawn";
        ControllerStandIn back = new ControllerStandIn();
        back.name = "Back Garden";
        back.address = "00:11:22:33:44:66";
        back.serial = 1002;
        // Each controller advertises twice, yet the list counts two rows, because a repeat updates
        // its row.
        startWith(front, back, front, back);

        ListView list = activity.findViewById(R.id.controller_list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Back Garden", text(row, R.id.controllerName));

        // The back garden's controller goes out of range; the front one keeps advertising.
        for (int i = 0; i < 22; i++) {
            // 22 rounds of 500 ms give 11 seconds in which only front is heard, enough for the app
            // to drop back.
            front.advertise();
            sleep(500);
        }
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Front Lawn", text(list.getAdapter().getView(0, null, list), R.id.controllerName));
    }

    @Test
    public void aDimmedControllerLightsUpWhenItIsHeardAgain() throws InterruptedException {
        ControllerStandIn controller = new ControllerStandIn();
        startWith(controller);
        ListView list = activity.findViewById(R.id.controller_list);
        // 7.5 seconds of silence dims the row to alpha 0.6 without removing it; the short idle
        // lets the screen update.
        sleep(7500);
        idleFor(100);
        assertEquals(0.6f, list.getChildAt(0).getAlpha(), 0.01f);

        controller.advertise();
        idleFor(100);
        // A single new advertisement brings the row back to full alpha.
        assertEquals(1f, list.getChildAt(0).getAlpha(), 0.01f);
    }

    @Test
    public void refusedPermissionShowsErrorModeWhoseButtonOpensSettings() {
        start();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Both grant results are denied, which puts the screen into the permission error.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_mode_layout).getVisibility());
        assertEquals(app.getString(R.string.permission_title), text(R.id.scanning_status_text));
        assertEquals(app.getString(R.string.permission_message), text(R.id.error_mode_message));
        click(R.id.error_mode_button);
        // The button opens the app's details page in the system settings, where the permission can
        // be granted.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Granted in the settings screen: back in the app it scans
        grantBluetooth();
        // Pausing and resuming the activity plays the return from settings; with the permission
        // now granted, the error clears and scanning starts.
        activityController.pause().resume();
        idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.error_mode_layout).getVisibility());
        assertEquals(DIGSDK.STATUS_SCANNING, DIGSDK.getConnectionStatus());
    }

    @Test
    public void bluetoothOffShowsErrorModeWhoseButtonAsksToTurnItOn() {
        grantBluetooth();
        // Bluetooth is switched off before start, so the app comes up with the Bluetooth-off error
        // instead of scanning.
        adapter.disable();
        start();
        assertEquals(app.getString(R.string.bluetooth_off_title), text(R.id.scanning_status_text));
        click(R.id.error_mode_button);
        Intent asked = shadowOf(activity).getNextStartedActivity();
        // This button asks the system to enable Bluetooth rather than opening the settings page.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
    }
}
