/*
 * Checks the controller settings tab against a ControllerStandIn: what the tab shows from the
 * controller's general info and what each edit writes back. openSettings connects and opens the
 * tab; each test then changes one setting through a switch or a dialog and waits a second for the
 * write to reach the controller. It then reads both the controller's public fields and the row's
 * details text, which details fetches by row id.
 */
package com.jalsatra.btt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.jalsatra.btt.stubs.ControllerStandIn;

import org.junit.Test;

public class SettingsTest extends AppTest {
    @Test
    public void settingsShowTheControllerAndSendEachSwitch() {
        ControllerStandIn controller = new ControllerStandIn();
        controller.versionMajor = 2;
        controller.versionMinor = 15;
        controller.versionBuild = 37;
        openSettings(controller);
        // The general-info answer carries the build, minor and major version bytes; the screen
        // joins major and minor as v2.15 and shows the build as B37.
        assertEquals("v2.15", text(R.id.version));
        assertEquals("B37", text(R.id.build));
        // DIGDevice.hasMasterValve() is false for every model
        assertEquals(View.GONE, activity.findViewById(R.id.controller_settings_master_valve_switch).getVisibility());
        // systemActive starts true in ControllerStandIn, so the switch shows on.
        assertTrue(((CompoundButton) activity.findViewById(R.id.controller_settings_system_active_switch)).isChecked());

        touch(R.id.controller_settings_system_active_switch);
        touch(R.id.controller_settings_rain_sensor_switch);
        idleFor(1000);
        // Each touch flips its switch once, so the system goes from active to off and the rain
        // sensor from off to on. ControllerStandIn decodes both from the flag byte of the
        // set-general-info write.
        assertFalse(controller.systemActive);
        assertTrue(controller.rainSensorOn);
    }

    @Test
    public void thePickedRainDelayReachesTheController() {
        ControllerStandIn controller = new ControllerStandIn();
        openSettings(controller);
        // rainDelay starts at 0, which the row shows as Off.
        assertEquals(app.getString(R.string.off), details(R.id.controller_settings_list_options_item_rain_delay));

        click(R.id.controller_settings_list_options_item_rain_delay);
        NumberPicker picker = find(dialog().getWindow().getDecorView(), NumberPicker.class);
        // ControllerStandIn reads the delay as one unsigned byte, so the picker's maximum of 99
        // fits in it.
        assertEquals(99, picker.getMaxValue());
        picker.setValue(5);
        press(DialogInterface.BUTTON_POSITIVE);
        idleFor(1000);
        assertEquals(5, controller.rainDelay);
        assertEquals("5 days", details(R.id.controller_settings_list_options_item_rain_delay));
    }

    @Test
    public void aRenameIsCutTo36Characters() {
        ControllerStandIn controller = new ControllerStandIn();
        openSettings(controller);
        click(R.id.controller_settings_list_options_set_name);
        String name = "Front lawn sprinklers by the oak tree, east"; // 43 characters
        find(dialog().getWindow().getDecorView(), EditText.class).setText(name);
        press(DialogInterface.BUTTON_POSITIVE);
        idleFor(1000);
        // The name travels as two 18-byte parts into a 36-byte buffer, so only the first 36
        // characters arrive, and the device header shows the same shortened name.
        assertEquals(name.substring(0, 36), controller.name);
        assertEquals(name.substring(0, 36), text(activity.findViewById(R.id.device_info), R.id.controllerName));
    }

    @Test
    public void aPasswordIsSetOnlyWhenBothFieldsMatch() {
        ControllerStandIn controller = new ControllerStandIn();
        openSettings(controller);
        assertEquals(app.getString(R.string.no_password), details(R.id.controller_settings_list_options_set_password));

        click(R.id.controller_settings_list_options_set_password);
        AlertDialog passwordDialog = dialog();
        ((EditText) passwordDialog.findViewById(R.id.dialog_password)).setText("1234");
        ((EditText) passwordDialog.findViewById(R.id.dialog_password_confirm)).setText("1243");
        press(DialogInterface.BUTTON_POSITIVE);
        idleFor(1000);
        // With 1234 against 1243 the dialog stays open with its error shown, and no password is
        // written, so password stays 0, the value for none.
        assertTrue(passwordDialog.isShowing());
        assertEquals(View.VISIBLE, passwordDialog.findViewById(R.id.dialog_password_error).getVisibility());
        assertEquals(0, controller.password);

        ((EditText) passwordDialog.findViewById(R.id.dialog_password_confirm)).setText("1234");
        press(DialogInterface.BUTTON_POSITIVE);
        idleFor(1000);
        assertFalse(passwordDialog.isShowing());
        // isPassword compares the CRC32 the app sent with the CRC32 of 1234.
        assertTrue(controller.isPassword("1234"));
        assertEquals(app.getString(R.string.password_set), details(R.id.controller_settings_list_options_set_password));

        // Set once, the row offers to change it
        click(R.id.controller_settings_list_options_set_password);
        assertTrue(shows(dialog().getWindow().getDecorView(), app.getString(R.string.change_password)));
    }

    /**
     * Connects first, then switches to the settings tab of the connected controller.
     */
    protected void openSettings(ControllerStandIn controller) {
        connect(controller);
        click(R.id.bottom_tab_controller_settings);
    }

    protected String details(int rowId) {
        return text(activity.findViewById(rowId), R.id.list_option_item_details);
    }

    /** A finger on the switch: BypassedSwitchCompat passes on only the changes a touch makes. */
    protected void touch(int id) {
        touch(activity.findViewById(id));
    }
}
