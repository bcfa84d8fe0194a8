/*
 * Drives the app through two connections to ControllerStandIn controllers, then checks the
 * connection-history screen and the read-only home it opens. Each visit advertises the controller,
 * taps its row, waits, and backs out to the Controllers screen, which the app treats as a
 * disconnect, so the history gains or refreshes an entry. The single test then opens the history
 * from the menu, picks the first row, and returns with back.
 */
package com.jalsatra.btt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;

import com.jalsatra.btt.fragment.HomeFragment;
import com.jalsatra.btt.fragment.PreviousConnectionsFragment;
import com.jalsatra.btt.stubs.ControllerStandIn;

import org.junit.Test;

/**
 * DIGSDK builds its history repository once per process, on the preferences of the first test
 * that asks: so this class holds one test.
 */
public class PreviousConnectionsTest extends AppTest {
    @Test
    public void pastControllersAreListedNewestFirstAndOpenAReadOnlyHome() {
        ControllerStandIn garden = new ControllerStandIn();
        garden.name = "Back Garden";
        // ControllerStandIn returns lastRunValve in its last-run answer (command 19), so this 2 is
        // what the app's active controller must report near the end.
        garden.lastRunValve = 2;
        ControllerStandIn lawn = new ControllerStandIn();
        lawn.name = "Front Lawn";
        // A second address and serial keep the two controllers apart; garden keeps the class
        // defaults of both.
        lawn.address = "00:11:22:33:44:66";
        lawn.serial = 1002;
        startWith();
        visit(garden);
        visit(lawn);
        visit(garden); // keeps its place in the stored history, with a newer time

        shadowOf(activity).clickMenuItem(R.id.action_previous_connections);
        idle();
        assertTrue(shown() instanceof PreviousConnectionsFragment);
        assertEquals(app.getString(R.string.connection_history_title), activity.getSupportActionBar().getTitle());
        ListView list = activity.findViewById(R.id.controller_list);
        // Three visits give only two rows: the repeat visit updates garden's entry, and being the
        // most recent it is listed first.
        assertEquals(2, list.getChildCount());
        assertEquals("Back Garden", text(list.getChildAt(0), R.id.controllerName));
        assertEquals("Front Lawn", text(list.getChildAt(1), R.id.controllerName));
        assertTrue(text(list.getChildAt(0), R.id.controller_connection_history).startsWith("Last connected "));

        shadowOf(list).performItemClick(0);
        idle();
        assertTrue(shown() instanceof HomeFragment);
        assertEquals(app.getString(R.string.last_seen_info), activity.getSupportActionBar().getTitle());
        assertEquals("Back Garden", text(R.id.controllerName));
        assertTrue(text(R.id.controllerDetails).startsWith("Last ran "));
        assertEquals(2, MyApplication.getInstance().getActiveController().getLastRunValve());
        // Read-only: no program edits, no signal or battery shown
        assertFalse(activity.findViewById(R.id.program_active_switch).isEnabled());
        assertNull(((ImageView) activity.findViewById(R.id.controller_item_battery_image)).getDrawable());
        assertNull(((ImageView) activity.findViewById(R.id.controller_item_signal_image)).getDrawable());

        // Back from the read-only home leads to the history list again, not to the Controllers
        // screen.
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof PreviousConnectionsFragment);
    }

    /** Connects to the controller and goes back to the Controllers screen (a disconnect). */
    private void visit(ControllerStandIn controller) {
        controller.advertise();
        idle();
        tap(controller);
        // The one-second waits let the GATT callbacks, which ControllerStandIn posts to the main
        // looper, run before the next step.
        idleFor(1000);
        activity.onBackPressed();
        idleFor(1000);
    }
}
