package com.jalsatra.btt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalsatra.btt.api.highlevel.DIGDevice;
import com.squareup.picasso.PicassoProvider;
import com.jalsatra.btt.stubs.ControllerStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


/**
 * Plays the phone and its user: Bluetooth on, the app started from its launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected BluetoothAdapter adapter;
    protected ActivityController<MainActivity> activityController;
    protected MainActivity activity;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        // Android creates the providers the manifest declares; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.jalsatra.btt.com.squareup.picasso");
    }

    protected void grantBluetooth() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    protected MainActivity start() {
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        idle();
        return activity;
    }

    /** Runs what the main looper has due now. */
    protected void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Lets time pass on the main looper (the app's handlers and timeouts). */
    protected void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Real time passes too, for the app's java.util.Timer threads. */
    protected void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
        idle();
    }

    /** Starts the app with these controllers advertising, and lists them. */
    protected MainActivity startWith(ControllerStandIn... controllers) {
        grantBluetooth();
        start();
        for (ControllerStandIn controller : controllers) {
            controller.advertise();
        }
        idle();
        return activity;
    }

    /** Taps the controller's row on the Controllers screen. */
    protected void tap(ControllerStandIn controller) {
        ListView list = activity.findViewById(R.id.controller_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((DIGDevice) list.getAdapter().getItem(i)).getSerialNumber() == controller.serial) {
                shadowOf(list).performItemClick(i);
            }
        }
        idle();
    }

    /** Starts the app, taps the controller and waits for the tabs. */
    protected void connect(ControllerStandIn controller) {
        startWith(controller);
        tap(controller);
        idleFor(1000);
    }

    protected Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }
}
