/*
 * Tests the Scheduled Off Dates screen. The ControllerStandIn keeps parallel month and day arrays,
 * one slot per date, and withOffDates fills the first slots with the 17th of March, April and so
 * on. The tests list the dates, add one, change one, delete one, merge a date changed into one
 * already stored, and stop at nine dates. Each checks the rows and the controller's slots with
 * assertOffDates. Dates are picked through the dialog's day wheel by day-of-year index.
 */
package com.jalsatra.btt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.jalsatra.btt.fragment.ScheduledOffDatesFragment;
import com.jalsatra.btt.stubs.ControllerStandIn;

import org.junit.Test;

public class OffDatesTest extends AppTest {
    // Day wheel indexes: the days of a leap year, 0 = January 1
    private static final int MARCH_18 = 31 + 29 + 17, APRIL_17 = 31 + 29 + 31 + 16, JULY_4 = 31 + 29 + 31 + 30 + 31 + 30 + 3;

    @Test
    public void theOffDatesAreListedAndAnAddedOneReachesTheController() {
        ControllerStandIn controller = withOffDates(2);
        openSettings(controller);
        // The Settings row gives the count in words, in the plural: "2 off dates".
        assertEquals("2 off dates", text(activity.findViewById(R.id.controller_settings_list_options_scheduled_off_dates), R.id.list_option_item_details));

        click(R.id.controller_settings_list_options_scheduled_off_dates);
        assertTrue(shown() instanceof ScheduledOffDatesFragment);
        assertEquals(2, rows().getChildCount());
        // Month 3 of the 1-based slots is shown as March.
        assertEquals("March 17", title(0));
        assertEquals("April 17", title(1));

        click(R.id.scheduled_off_dates_plus_button);
        pickDay(JULY_4);
        press(DialogInterface.BUTTON_POSITIVE);
        idleFor(1000);
        assertEquals("July 4", title(2));
        // The added date lands in the third slot, and the trailing 0, 0 checks that the fourth is
        // still empty.
        assertOffDates(controller, 3, 17, 4, 17, 7, 4, 0, 0);
    }

    @Test
    public void aChangedAndADeletedDateReachTheController() {
        ControllerStandIn controller = withOffDates(2);
        openOffDates(controller);

        rows().getChildAt(0).performClick();
        idle();
        pickDay(MARCH_18);
        press(DialogInterface.BUTTON_POSITIVE);
        idleFor(1000);
        assertEquals("March 18", title(0));
        // The changed date stays in slot 0; slot 2 is still empty.
        assertOffDates(controller, 3, 18, 4, 17, 0, 0);

        rows().getChildAt(1).performClick();
        idle();
        // The neutral button of the date dialog deletes the date.
        press(DialogInterface.BUTTON_NEUTRAL);
        idleFor(1000);
        assertEquals(1, rows().getChildCount());
        // Deleting the second date leaves slot 1 empty, since it was the last one.
        assertOffDates(controller, 3, 18, 0, 0);
    }

    @Test
    public void aDateChangedToAnotherStoredDateLeavesThatDateOnce() {
        ControllerStandIn controller = withOffDates(2);
        openOffDates(controller);

        rows().getChildAt(0).performClick();
        idle();
        pickDay(APRIL_17);
        press(DialogInterface.BUTTON_POSITIVE);
        idleFor(1000);
        assertEquals(1, rows().getChildCount());
        assertEquals("April 17", title(0));
        // Changing March 17 into the stored April 17 leaves a single April 17, which takes slot 0.
        assertOffDates(controller, 4, 17, 0, 0);
    }

    @Test
    public void theNinthDateIsTheLastOffered() {
        // Eight dates, the 17th of March through October, so the plus button is still offered.
        ControllerStandIn controller = withOffDates(8);
        openOffDates(controller);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scheduled_off_dates_plus_button).getVisibility());

        click(R.id.scheduled_off_dates_plus_button);
        pickDay(JULY_4);
        press(DialogInterface.BUTTON_POSITIVE);
        idleFor(1000);
        assertEquals(9, rows().getChildCount());
        // July 4 is stored between June 17 and July 17, so the nine slots come out in date order.
        assertOffDates(controller, 3, 17, 4, 17, 5, 17, 6, 17, 7, 4, 7, 17, 8, 17, 9, 17, 10, 17);
        // INVISIBLE keeps the button's space, but it can no longer be tapped.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scheduled_off_dates_plus_button).getVisibility());
    }

    /** A controller with this many off dates: the 17th of March, April, ... */
    private static ControllerStandIn withOffDates(int count) {
        ControllerStandIn controller = new ControllerStandIn();
        for (int i = 0; i < count; i++) {
            // Months count from 3, so the counts used here, 2 and 8, give months 3–4 and 3–10.
            controller.offTimes.month[i] = (byte) (3 + i);
            controller.offTimes.day[i] = 17;
        }
        return controller;
    }

    private void openSettings(ControllerStandIn controller) {
        connect(controller);
        click(R.id.bottom_tab_controller_settings);
    }

    private void openOffDates(ControllerStandIn controller) {
        openSettings(controller);
        click(R.id.controller_settings_list_options_scheduled_off_dates);
    }

    private ViewGroup rows() {
        return activity.findViewById(R.id.off_dates_container);
    }

    private String title(int row) {
        return text(rows().getChildAt(row), R.id.scheduled_off_dates_list_item_title);
    }

    /** Sets the shown dialog's day wheel, the right-hand picker where the month comes first (en-US). */
    private void pickDay(int dayOfYear) {
        ((NumberPicker) dialog().findViewById(R.id.number_picker_minutes)).setValue(dayOfYear);
    }

    /** The controller's first slots, month (1-12, 0 = empty) and day pairs. */
    private static void assertOffDates(ControllerStandIn controller, int... monthDay) {
        // The integer division pairs the values; an odd final value would be ignored, and slots
        // past those given are not checked.
        for (int i = 0; i < monthDay.length / 2; i++) {
            // The message names the slot, so a failure shows which pair differs.
            assertEquals("month " + i, monthDay[2 * i], controller.offTimes.month[i]);
            assertEquals("day " + i, monthDay[2 * i + 1], controller.offTimes.day[i]);
        }
    }
}
