/*
 * Drives connections to a ControllerStandIn through the real activity. A tap leads to the tabs and
 * a saved history entry, and a password-protected controller prompts until the password is right.
 * Cancel, Back and a dropped link each end on the Controllers screen with a matching status text.
 */
package com.jalsatra.btt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.jalsatra.btt.api.highlevel.DIGSDK;
import com.jalsatra.btt.fragment.ControllersFragment;
import com.jalsatra.btt.fragment.TabsFragment;
import com.jalsatra.btt.stubs.ControllerStandIn;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;

public class ConnectTest extends AppTest {
    @Test
    public void tappingAControllerShowsItsHomeAndSavesTheConnection() {
        ControllerStandIn controller = new ControllerStandIn();
        controller.name = "Back Garden";
        // A past year, so the last assertion shows that connecting set the controller's clock to
        // the current year.
        controller.year = 2001;
        controller.programs[0].startTimes[0].hour = 6;
        controller.programs[0].startTimes[0].minute = 30;
        connect(controller);

        assertTrue(shown() instanceof TabsFragment);
        assertEquals("Back Garden", text(R.id.controllerName));
        assertEquals("6:30 AM", text(activity.findViewById(R.id.start_time_0), R.id.program_start_times_time_timetext));
        // The history entry for this controller starts with its serial followed by a colon.
        assertTrue(activity.sharedPreferences.getString("connection_history", "").startsWith(controller.serial + ":"));
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), controller.year);
    }

    @Test
    public void aProtectedControllerAsksForItsPasswordUntilItIsRight() {
        ControllerStandIn controller = new ControllerStandIn();
        controller.setPassword("1234");
        connect(controller);
        assertTrue(shows(dialog().getWindow().getDecorView(), app.getString(R.string.password_required)));

        enterPassword("4321");
        assertTrue(shows(dialog().getWindow().getDecorView(), app.getString(R.string.password_incorrect)));
        // A wrong password keeps the app off the tabs and shows a new prompt.
        assertFalse(shown() instanceof TabsFragment);

        enterPassword("1234");
        idleFor(1000);
        assertTrue(shown() instanceof TabsFragment);
    }

    @Test
    public void cancellingThePasswordDisconnects() {
        ControllerStandIn controller = new ControllerStandIn();
        controller.setPassword("1234");
        connect(controller);
        // Cancel on the password prompt calls DIGSDK.disconnect.
        press(DialogInterface.BUTTON_NEGATIVE);
        idleFor(1000);
        assertFalse(controller.isConnected());
        assertTrue(shown() instanceof ControllersFragment);
    }

    @Test
    public void backOnTheTabsDisconnectsAndScansAgain() {
        ControllerStandIn controller = new ControllerStandIn();
        connect(controller);
        // For a real controller, Back on the tabs disconnects; the normal code shows the plain
        // disconnected status, and scanning resumes.
        activity.onBackPressed();
        idleFor(1000);
        assertFalse(controller.isConnected());
        assertTrue(shown() instanceof ControllersFragment);
        assertEquals(app.getString(R.string.disconnected), text(R.id.scanning_status_text));
        assertEquals(DIGSDK.STATUS_SCANNING, DIGSDK.getConnectionStatus());
    }

    @Test
    public void aDroppedLinkSaysUnexpectedDisconnect() {
        ControllerStandIn controller = new ControllerStandIn();
        connect(controller);
        controller.dropLink();
        DIGSDK.updateRssi(); // a signal reading asked for before the drop is handled
        idleFor(1000);
        assertTrue(shown() instanceof ControllersFragment);
        // A drop is not a normal disconnect, so the status reads as unexpected.
        assertEquals(app.getString(R.string.unexpected_disconnect), text(R.id.scanning_status_text));
    }

    @Test
    public void backWhileTheNameIsOnItsWayLeavesTheController() {
        ControllerStandIn controller = new ControllerStandIn();
        startWith(controller);
        // Taps the first row directly; tap() would run the whole connection before returning.
        shadowOf((ListView) activity.findViewById(R.id.controller_list)).performItemClick(0);
        // One task at a time, until the controller is sending the name's second part
        for (int i = 0; i < 200 && !Arrays.equals(new byte[]{6, 1}, controller.lastCommand); i++) {
            // Running one task at a time stops mid-transfer; the 200 limit ends the loop if that
            // command never arrives.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The tabs are already shown while the name is still being read, so Back must leave during
        // the transfer.
        assertTrue(shown() instanceof TabsFragment);
        activity.onBackPressed();
        idleFor(1000);
        assertFalse(controller.isConnected());
        assertTrue(shown() instanceof ControllersFragment);
    }

    /**
     * Types into the prompt's text field, presses OK and lets the reply arrive.
     */
    private void enterPassword(String password) {
        EditText field = find(dialog().getWindow().getDecorView(), EditText.class);
        field.setText(password);
        press(DialogInterface.BUTTON_POSITIVE);
        idleFor(1000);
    }
}
