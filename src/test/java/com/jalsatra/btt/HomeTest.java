package com.jalsatra.btt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.jalsatra.btt.stubs.ControllerStandIn;
import com.jalsatra.btt.widget.ScheduleOverviewView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

public class HomeTest extends AppTest {
    @Test
    public void aProgramSwitchedOnWithAStartTimeAndADurationReachesTheController() {
        ControllerStandIn controller = new ControllerStandIn();
        connect(controller);

        touch(activity.findViewById(R.id.program_active_switch));
        idleFor(1000);
        // Bit 0x80 of modeBits is the program's on flag, as the weekly setup in the last test also
        // uses.
        assertTrue((controller.programs[0].modeBits & 0x80) != 0);

        click(R.id.start_time_button);
        // The TimePicker is looked up inside the dialog's decor view, since it has no id here.
        TimePicker timePicker = find(dialog().getWindow().getDecorView(), TimePicker.class);
        timePicker.setHour(7);
        timePicker.setMinute(15);
        press(DialogInterface.BUTTON_POSITIVE);
        idleFor(1000);
        assertEquals(7, controller.programs[0].startTimes[0].hour);
        assertEquals(15, controller.programs[0].startTimes[0].minute);
        // The start time is shown in 12-hour form with AM/PM, so 7:15 reads "7:15 AM".
        assertEquals("7:15 AM", text(activity.findViewById(R.id.start_time_0), R.id.program_start_times_time_timetext));

        // duration_1 is the second valve's view; the durations pager counts valves from 0.
        View secondValve = activity.findViewById(R.id.durations_pager).findViewById(R.id.duration_1);
        secondValve.performClick();
        idle();
        View picker = dialog().getWindow().getDecorView();
        ((NumberPicker) picker.findViewById(R.id.number_picker_hours)).setValue(1);
        ((NumberPicker) picker.findViewById(R.id.number_picker_minutes)).setValue(20);
        press(DialogInterface.BUTTON_POSITIVE);
        idleFor(1000);
        // 1 hour 20 minutes is stored as 80 minutes in durations[program 0][valve 1].
        assertEquals(80, controller.durations[0][1]);
        // the pages are drawn anew
        secondValve = activity.findViewById(R.id.durations_pager).findViewById(R.id.duration_1);
        // The page shows hours and minutes as two digits each, so 80 minutes reads "01:20".
        assertEquals("01:20", text(secondValve, R.id.duration_valve_duration));
    }

    @Test
    public void aStartTimeCanBeChangedOnlyWhileItsProgramIsSwitchedOn() {
        ControllerStandIn controller = new ControllerStandIn();
        controller.programs[0].startTimes[0].hour = 6;
        controller.programs[0].startTimes[0].minute = 0;
        connect(controller);
        // While program 0 is off, its start time ignores taps even though it holds 6:00.
        assertFalse(activity.findViewById(R.id.start_time_0).isClickable());

        touch(activity.findViewById(R.id.program_active_switch));
        idleFor(1000);
        // performClick returns true only because a click listener is now attached.
        assertTrue(activity.findViewById(R.id.start_time_0).performClick());
        idle();
        find(dialog().getWindow().getDecorView(), TimePicker.class).setHour(7);
        press(DialogInterface.BUTTON_POSITIVE);
        idleFor(1000);
        assertEquals(7, controller.programs[0].startTimes[0].hour);

        // A second touch switches the program off again, which takes the click listener away.
        touch(activity.findViewById(R.id.program_active_switch));
        idleFor(1000);
        assertFalse(activity.findViewById(R.id.start_time_0).isClickable());
    }

    @Test
    public void theOverviewHasRoomForSixProgramRowsAndAShortDragMovesItOnlyAsFarAsTheFinger() throws Exception {
        connect(new ControllerStandIn());
        ScheduleOverviewView overview = find(activity.getWindow().getDecorView(), ScheduleOverviewView.class);
        // the ruler (30 dp), its large tick (8 dp) and six rows of 8 dp
        assertTrue(overview.getHeight() >= (int) ((30 + 8 + 6 * 8) * app.getResources().getDisplayMetrics().density));

        // The time at the left edge before the drag, to compare with after it.
        long minTime = overview.getMinTime();
        long now = SystemClock.uptimeMillis();
        // Down at x 100, move to x 110, up at x 110: a 10 px drag to the right within 40 ms.
        overview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 20, 0));
        overview.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 110, 20, 0));
        overview.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 110, 20, 0));
        // Wall-clock and looper time pass after the finger lifts, so any motion continuing past
        // the drag would show in minTime.
        sleep(300);
        idleFor(300);
        // 10 px at 5.5 hours to the width
        long tenPixels = (long) (10 * 5.5 * 3600000 / overview.getWidth());
        // A drag to the right moves the start earlier, so the old minTime minus the new one is
        // positive; a tolerance of one second is allowed.
        assertEquals(tenPixels, minTime - overview.getMinTime(), 1000);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aChainedValveAndTheValveItRunsWithAreBothDrawnInValveMode() {
        ControllerStandIn controller = new ControllerStandIn();
        Calendar inHalfAnHour = Calendar.getInstance();
        inHalfAnHour.add(Calendar.MINUTE, 30);
        controller.programs[0].modeBits = (byte) 0x80; // on, weekly
        controller.programs[0].weekdayBits = (byte) 0xFE; // every day
        // The start is half an hour from now, so the run falls inside the time window the overview
        // shows.
        controller.programs[0].startTimes[0].hour = (byte) inHalfAnHour.get(Calendar.HOUR_OF_DAY);
        controller.programs[0].startTimes[0].minute = (byte) inHalfAnHour.get(Calendar.MINUTE);
        controller.durations[0][0] = 30;
        // Bit 0x8000 marks the chain; the low bits still hold 30 minutes.
        controller.durations[0][1] = 0x8000 | 30; // runs with valve 1
        connect(controller);
        // The test leaves Home for Settings and comes back, then gives the looper a second before
        // expanding the overview.
        click(R.id.bottom_tab_controller_settings);
        click(R.id.bottom_tab_home);
        idleFor(1000);
        click(R.id.expand_button);

        ScheduleOverviewView overview = find(activity.getWindow().getDecorView(), ScheduleOverviewView.class);
        // The test's native graphics mode makes draw() fill real pixels into this bitmap.
        Bitmap drawn = Bitmap.createBitmap(overview.getWidth(), overview.getHeight(), Bitmap.Config.ARGB_8888);
        overview.draw(new Canvas(drawn));
        float density = app.getResources().getDisplayMetrics().density;
        // each valve's row is 8 dp high, below the ruler (30 dp) and its large tick (8 dp)
        assertTrue(drawnOnRow(drawn, (int) ((38 + 4) * density)));
        // The middle of the second valve row, 8 dp lower, where the chained valve must be drawn
        // too.
        assertTrue(drawnOnRow(drawn, (int) ((38 + 8 + 4) * density)));
    }

    private boolean drawnOnRow(Bitmap drawn, int y) {
        for (int x = 0; x < drawn.getWidth(); x++) {
            // Only an exact match with the program_1 colour counts, so a single fully coloured
            // pixel anywhere on the row is enough.
            if (drawn.getPixel(x, y) == app.getResources().getColor(R.color.program_1)) {
                return true;
            }
        }
        return false;
    }
}
