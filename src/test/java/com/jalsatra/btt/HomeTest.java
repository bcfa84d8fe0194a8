package com.jalsatra.btt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.jalsatra.btt.stubs.ControllerStandIn;

import org.junit.Test;

public class HomeTest extends AppTest {
    @Test
    public void aProgramSwitchedOnWithAStartTimeAndADurationReachesTheController() {
        ControllerStandIn controller = new ControllerStandIn();
        connect(controller);

        touch(activity.findViewById(R.id.program_active_switch));
        idleFor(1000);
        assertTrue((controller.programs[0].modeBits & 0x80) != 0);

        click(R.id.start_time_button);
        TimePicker timePicker = find(dialog().getWindow().getDecorView(), TimePicker.class);
        timePicker.setHour(7);
        timePicker.setMinute(15);
        press(DialogInterface.BUTTON_POSITIVE);
        idleFor(1000);
        assertEquals(7, controller.programs[0].startTimes[0].hour);
        assertEquals(15, controller.programs[0].startTimes[0].minute);
        assertEquals("7:15 AM", text(activity.findViewById(R.id.start_time_0), R.id.program_start_times_time_timetext));

        View secondValve = activity.findViewById(R.id.durations_pager).findViewById(R.id.duration_1);
        secondValve.performClick();
        idle();
        View picker = dialog().getWindow().getDecorView();
        ((NumberPicker) picker.findViewById(R.id.number_picker_hours)).setValue(1);
        ((NumberPicker) picker.findViewById(R.id.number_picker_minutes)).setValue(20);
        press(DialogInterface.BUTTON_POSITIVE);
        idleFor(1000);
        assertEquals(80, controller.durations[0][1]);
        // the pages are drawn anew
        secondValve = activity.findViewById(R.id.durations_pager).findViewById(R.id.duration_1);
        assertEquals("01:20", text(secondValve, R.id.duration_valve_duration));
    }

    @Test
    public void aStartTimeCanBeChangedOnlyWhileItsProgramIsSwitchedOn() {
        ControllerStandIn controller = new ControllerStandIn();
        controller.programs[0].startTimes[0].hour = 6;
        controller.programs[0].startTimes[0].minute = 0;
        connect(controller);
        assertFalse(activity.findViewById(R.id.start_time_0).isClickable());

        touch(activity.findViewById(R.id.program_active_switch));
        idleFor(1000);
        assertTrue(activity.findViewById(R.id.start_time_0).performClick());
        idle();
        find(dialog().getWindow().getDecorView(), TimePicker.class).setHour(7);
        press(DialogInterface.BUTTON_POSITIVE);
        idleFor(1000);
        assertEquals(7, controller.programs[0].startTimes[0].hour);

        touch(activity.findViewById(R.id.program_active_switch));
        idleFor(1000);
        assertFalse(activity.findViewById(R.id.start_time_0).isClickable());
    }
}
