package com.jalsatra.btt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDialog;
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

    /** The first view of this type under root, depth first. */
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether a text view under root shows exactly this text. */
    protected static boolean shows(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The dialog the app shows now. */
    protected AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses one of the shown dialog's buttons (DialogInterface.BUTTON_POSITIVE, ...). */
    protected void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** A finger's tap, for the views that answer touches only (BypassedSwitchCompat). */
    protected void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }
}
