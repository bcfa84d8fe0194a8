/*
 * Tests the Manual Run tab against a ControllerStandIn. Covered are starting and stopping valves
 * with a countdown, the dialog shown for a running valve, program switches, low battery, a run
 * that begins while the app is away, and row counts. Every test opens the tab through
 * openManualRun. Switches are flipped with real touch events by flip(). flip() uses lastFlip to
 * wait out the app's one-second guard between changes, so tests that flip more than once spend
 * real time.
 */
package com.jalsatra.btt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

import com.jalsatra.btt.stubs.ControllerStandIn;

import org.junit.Test;

public class ManualRunTest extends AppTest {
    @Test
    public void aValveRunsForThePickedDurationWithACountdownAndStops() throws Exception {
        ControllerStandIn controller = new ControllerStandIn();
        openManualRun(controller);

        pickDuration(1, 0, 10);
        assertEquals("00:10:00", text(row(1), R.id.valve_duration));
        flip(valveSwitch(1));
        assertEquals(1, controller.runningValve);
        assertEquals(600, controller.runSeconds);
        assertTrue(valveSwitch(1).isChecked());
        idleFor(2000);
        // flip idled 1 s and this idles 2 s more, so 3 s are gone: 10:00 minus 3 s reads 00:09:57.
        assertEquals("00:09:57", text(row(1), R.id.valve_duration));

        flip(valveSwitch(1));
        assertEquals(ControllerStandIn.NONE, controller.runningValve);
        assertFalse(valveSwitch(1).isChecked());
        // Once stopped, the row shows the picked duration again instead of the countdown.
        assertEquals("00:10:00", text(row(1), R.id.valve_duration));
    }

    @Test
    public void theRunningValvesDurationIsRefusedWithItsDialogAndASecondValveTakesOver() throws Exception {
        ControllerStandIn controller = new ControllerStandIn();
        openManualRun(controller);
        flip(valveSwitch(0));
        assertEquals(0, controller.runningValve);

        // Tapping a running valve's duration opens a dialog saying the valve is active, instead of
        // the picker.
        row(0).findViewById(R.id.valve_duration).performClick();
        idle();
        assertTrue(shows(dialog().getWindow().getDecorView(), app.getString(R.string.valve_active_dialog_title)));
        press(DialogInterface.BUTTON_POSITIVE);

        // Starting a second valve moves the single run to it, and valve 0's switch turns off.
        flip(valveSwitch(2));
        assertEquals(2, controller.runningValve);
        assertFalse(valveSwitch(0).isChecked());
        assertTrue(valveSwitch(2).isChecked());
    }

    @Test
    public void aProgramSwitchStartsAndStopsItsProgram() throws Exception {
        ControllerStandIn controller = new ControllerStandIn();
        // Program 2 gives valve 1 fifteen minutes and program 4 gives valve 3 twenty. The valves
        // before these have no duration, and each run is seen starting at its one valve that has a
        // duration.
        controller.durations[2][1] = 15;
        controller.durations[4][3] = 20;
        openManualRun(controller);

        flip(activity.findViewById(R.id.program_switch_2));
        assertEquals(2, controller.runningProgram);
        assertEquals(1, controller.runningValve);
        assertTrue(valveSwitch(1).isChecked());
        // flip's one second of idling shows here: 15:00 has counted down to 00:14:59.
        assertEquals("00:14:59", text(row(1), R.id.valve_duration));

        // Another program's switch stops the running one first
        flip(activity.findViewById(R.id.program_switch_4));
        assertEquals(4, controller.runningProgram);
        assertEquals(3, controller.runningValve);
        // Only program 4's switch stays on once it has replaced program 2.
        assertFalse(((CompoundButton) activity.findViewById(R.id.program_switch_2)).isChecked());

        flip(activity.findViewById(R.id.program_switch_4));
        assertEquals(ControllerStandIn.NONE, controller.runningProgram);
        assertEquals(ControllerStandIn.NONE, controller.runningValve);
        assertFalse(valveSwitch(3).isChecked());
    }

    @Test
    public void aRunTheControllerStartsShowsAfterTheUserLeavesTheAppAndReturns() {
        ControllerStandIn controller = new ControllerStandIn();
        openManualRun(controller);
        // A full leave and return, so the status below arrives after the activity has been
        // restarted.
        activityController.pause().stop().restart().start().resume();
        idleFor(1000);

        controller.runningValve = 2;
        controller.runSeconds = 300;
        controller.sendStatus();
        idleFor(1000);
        assertTrue(valveSwitch(2).isChecked());
    }

    @Test
    public void lowBatteryRefusesAValveRunWithItsDialog() throws Exception {
        ControllerStandIn controller = new ControllerStandIn();
        // At a battery level of 32 the app refuses the run, shows the dialog, and leaves the
        // switch off.
        controller.battery = 32;
        openManualRun(controller);
        flip(valveSwitch(0));
        assertEquals(ControllerStandIn.NONE, controller.runningValve);
        assertFalse(valveSwitch(0).isChecked());
        assertTrue(shows(dialog().getWindow().getDecorView(), app.getString(R.string.low_battery)));
    }

    @Test
    public void eachValveHasARowAndProgramsShowWithSeveralValves() {
        ControllerStandIn controller = new ControllerStandIn();
        controller.numValves = 6;
        openManualRun(controller);
        assertEquals(6, ((ViewGroup) activity.findViewById(R.id.manual_run_valve_container)).getChildCount());
        assertEquals("6", text(row(5), R.id.valve_number));
        // With six valves, the by-program section is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.manual_run_by_program).getVisibility());
    }

    @Test
    public void aSingleValveControllerHasNoPrograms() {
        ControllerStandIn controller = new ControllerStandIn();
        controller.numValves = 1;
        openManualRun(controller);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.manual_run_valve_container)).getChildCount());
        // GONE rather than INVISIBLE: with one valve, the program section takes no space at all.
        assertEquals(View.GONE, activity.findViewById(R.id.manual_run_by_program).getVisibility());
    }

    private void openManualRun(ControllerStandIn controller) {
        connect(controller);
        click(R.id.bottom_tab_manual_run);
        idleFor(1000);
    }

    private View row(int valve) {
        // Rows are indexed by valve from 0, so row(5) shows the number "6".
        return ((ViewGroup) activity.findViewById(R.id.manual_run_valve_container)).getChildAt(valve);
    }

    private CompoundButton valveSwitch(int valve) {
        return row(valve).findViewById(R.id.valve_switch);
    }

    /** Taps the valve's duration and picks hours and minutes in its dialog. */
    private void pickDuration(int valve, int hours, int minutes) {
        row(valve).findViewById(R.id.valve_duration).performClick();
        idle();
        View picker = dialog().getWindow().getDecorView();
        ((NumberPicker) picker.findViewById(R.id.number_picker_hours)).setValue(hours);
        ((NumberPicker) picker.findViewById(R.id.number_picker_minutes)).setValue(minutes);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The wall-clock time of the last flip. It starts at 0, so the first flip never waits.
     */
    private long lastFlip;

    /**
     * The user's finger on a switch: the app acts only on touched switches, and swallows a touch
     * within a second (wall clock) of the last change, so that second passes first.
     */
    private void flip(View view) throws InterruptedException {
        // If the last flip was 400 ms ago, this waits 600 ms; if it was more than a second ago, it
        // is negative and skipped.
        long wait = lastFlip + 1000 - System.currentTimeMillis();
        if (wait > 0) {
            sleep(wait);
        }
        long now = SystemClock.uptimeMillis();
        // Both events carry the same timestamp, so the switch gets a tap at (1, 1) and not a long
        // press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idleFor(1000);
        // The time is taken after idling, so the next second is counted from when this change
        // settled.
        lastFlip = System.currentTimeMillis();
    }
}
