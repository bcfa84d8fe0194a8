/*
 * Turns demo mode on from the action bar menu and checks that the single demo controller works
 * without a Bluetooth link. Home, settings, budget, scheduled off dates, history and manual run
 * all read or edit the demo controller object. The DIG_BLE log tag stays empty, so no command was
 * queued for sending. Turning demo mode off clears the list and resumes real scanning.
 */
package com.jalsatra.btt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.jalsatra.btt.api.highlevel.DIGController;
import com.jalsatra.btt.api.highlevel.DIGDevice;
import com.jalsatra.btt.api.highlevel.DIGSDK;
import com.jalsatra.btt.api.highlevel.DIGScheduledOffDate;
import com.jalsatra.btt.fragment.BudgetFragment;
import com.jalsatra.btt.fragment.HistoryFragment;
import com.jalsatra.btt.fragment.ScheduledOffDatesFragment;
import com.jalsatra.btt.fragment.TabsFragment;
import com.jalsatra.btt.stubs.ControllerStandIn;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

public class DemoModeTest extends AppTest {
    @Test
    public void demoModeListsTheDemoControllerWhoseHomeEditsSendNothing() throws InterruptedException {
        demoMode();
        // Read back from the menu as MainActivity rebuilds it.
        assertTrue(demoModeChecked());
        ListView list = activity.findViewById(R.id.controller_list);
        // Demo mode lists only the demo controller.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("BT Demo Controller", text(list.getChildAt(0), R.id.controllerName));

        openDemoController();
        assertTrue(shown() instanceof TabsFragment);
        assertEquals("BT Demo Controller", text(R.id.controllerName));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.program_selectors).getVisibility());
        // The demo controller reports ready rather than connected; onBackPressed uses this to
        // leave it without a disconnect.
        assertEquals(DIGSDK.STATUS_READY, DIGSDK.getConnectionStatus());

        sleep(3100); // Home's loading timer (a java.util.Timer) enables the programs
        DIGController demo = MyApplication.getInstance().getActiveController();
        assertFalse(demo.getPrograms()[0].isEnabled());
        // The switch answers touches only, and the change lands in the demo controller object.
        touch(activity.findViewById(R.id.program_active_switch));
        assertTrue(demo.getPrograms()[0].isEnabled());
        // DIG_BLE logs any command that reaches its queue without a connection: none did.
        assertTrue(ShadowLog.getLogsForTag("DIG_BLE").isEmpty());
    }

    @Test
    public void settingsChangeTheDemoController() {
        demoMode();
        openDemoController();
        click(R.id.bottom_tab_controller_settings);

        click(R.id.controller_settings_list_options_set_name);
        // The new name is typed into the dialog's only text field.
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Patio");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Patio", option(R.id.controller_settings_list_options_set_name));

        click(R.id.controller_settings_list_options_set_password);
        ((EditText) dialog().findViewById(R.id.dialog_password)).setText("1234");
        ((EditText) dialog().findViewById(R.id.dialog_password_confirm)).setText("1234");
        press(DialogInterface.BUTTON_POSITIVE);
        // With matching entries, the option's details report the password as set.
        assertEquals(app.getString(R.string.password_set), option(R.id.controller_settings_list_options_set_password));

        click(R.id.controller_settings_list_options_item_rain_delay);
        // This picker holds days directly, so 3 reads as 3 days.
        find(dialog().getWindow().getDecorView(), NumberPicker.class).setValue(3);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("3 days", option(R.id.controller_settings_list_options_item_rain_delay));

        // The touch flips the system switch, and the demo controller records the system as
        // inactive.
        touch(activity.findViewById(R.id.controller_settings_system_active_switch));
        assertFalse(MyApplication.getInstance().getActiveController().isSystemActive());
    }

    @Test
    public void budgetOffDatesAndHistoryShowTheDemoController() {
        demoMode();
        openDemoController();
        DIGController demo = MyApplication.getInstance().getActiveController();
        click(R.id.bottom_tab_controller_settings);

        click(R.id.controller_settings_list_options_item_budget);
        assertTrue(shown() instanceof BudgetFragment);
        click(R.id.budget_month_0);
        // Budget picker steps are 5%, so 10 becomes 50.
        find(dialog().getWindow().getDecorView(), NumberPicker.class).setValue(10);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(50, demo.getBudget()[0]);
        // Pops the budget screen off the back stack, back to Settings.
        activity.onBackPressed();
        idle();

        click(R.id.controller_settings_list_options_scheduled_off_dates);
        assertTrue(shown() instanceof ScheduledOffDatesFragment);
        // Counts the used slots only: a month of -1 marks an empty slot.
        int offDates = 0;
        for (DIGScheduledOffDate date : demo.getScheduledOffDates()) {
            offDates += date.getMonth() >= 0 ? 1 : 0;
        }
        // The screen shows one row per used slot.
        assertEquals(offDates, ((ViewGroup) activity.findViewById(R.id.off_dates_container)).getChildCount());
        activity.onBackPressed();
        idle();

        click(R.id.controller_settings_list_options_history);
        // The history screen is built from the demo controller's data.
        assertTrue(shown() instanceof HistoryFragment);
        // Twelve months, each a header and a line per valve of the 18-valve demo controller
        assertEquals(12 * 19, ((ViewGroup) activity.findViewById(R.id.history_container)).getChildCount());
    }

    @Test
    public void manualRunCountsDownWithoutAController() {
        demoMode();
        openDemoController();
        click(R.id.bottom_tab_manual_run);
        ViewGroup valves = activity.findViewById(R.id.manual_run_valve_container);
        CompoundButton valve1 = valves.getChildAt(0).findViewById(R.id.valve_switch);
        assertFalse(valve1.isChecked()); // the demo controller runs nothing

        touch(valve1);
        // Lets the countdown run for two seconds of looper time.
        idleFor(2000);
        assertTrue(valve1.isChecked());
        assertTrue(text(valves.getChildAt(0), R.id.valve_duration).startsWith("00:04:5")); // of 00:05:00
        assertTrue(ShadowLog.getLogsForTag("DIG_BLE").isEmpty());
    }

    @Test
    public void turningDemoModeOffScansForRealControllersAgain() {
        ControllerStandIn controller = new ControllerStandIn();
        demoMode();
        // The second tap turns demo mode off; MainActivity clears the static list and shows a new
        // Controllers screen.
        shadowOf(activity).clickMenuItem(R.id.action_demo_mode);
        idle();
        // Advertises only after the switch, so the list can hold nothing but this controller.
        controller.advertise();
        idle();
        assertFalse(demoModeChecked());
        assertEquals(DIGSDK.STATUS_SCANNING, DIGSDK.getConnectionStatus());
        ListView list = activity.findViewById(R.id.controller_list);
        assertEquals(1, list.getAdapter().getCount());
        // The one row is the real controller, matched by its serial.
        assertEquals(controller.serial, ((DIGDevice) list.getAdapter().getItem(0)).getSerialNumber());
    }

    /**
     * Grants Bluetooth, starts the app and taps the menu item once, turning demo mode on.
     */
    private void demoMode() {
        grantBluetooth();
        start();
        shadowOf(activity).clickMenuItem(R.id.action_demo_mode);
        idle();
    }

    private void openDemoController() {
        // Row 0 is the demo controller, the only row in demo mode.
        shadowOf((ListView) activity.findViewById(R.id.controller_list)).performItemClick(0);
        idle();
    }

    /** Whether the action bar's menu shows demo mode checked. */
    private boolean demoModeChecked() {
        // A fresh menu filled by onCreateOptionsMenu; the item exists only while the Controllers
        // menu is enabled.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.action_demo_mode).isChecked();
    }

    /** The details text of one of the Settings screen's list options. */
    private String option(int id) {
        // Each option row shows its current value in its details text.
        return text(activity.findViewById(id), R.id.list_option_item_details);
    }
}
