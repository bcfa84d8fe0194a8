/*
 * Tests the History screen against a ControllerStandIn whose history array holds minutes per valve
 * (first index) and month (second index). Each test fills a few months and connects through
 * openHistory. openHistory checks that the Settings row ends with this month's total, then opens
 * History. Only then are the rows read. Months are listed newest first. With several valves, each
 * month is a heading followed by one row per valve; with a single valve, there is one row per
 * month and no heading.
 */
package com.jalsatra.btt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.jalsatra.btt.fragment.HistoryFragment;
import com.jalsatra.btt.stubs.ControllerStandIn;

import org.junit.Test;

import java.util.Calendar;

public class HistoryTest extends AppTest {
    /**
     * Calendar months start at 0 (January), so this is the column into history[valve][month].
     */
    private final int thisMonth = Calendar.getInstance().get(Calendar.MONTH);
    /**
     * Adding 11 instead of subtracting 1 keeps the result non-negative: in January, (0 + 11) % 12
     * = 11 (December); in March, (2 + 11) % 12 = 1 (February).
     */
    private final int lastMonth = (thisMonth + 11) % 12;

    @Test
    public void eachValvesMonthlyRunTimeMatchesTheControllersHistory() {
        ControllerStandIn controller = new ControllerStandIn();
        controller.history[0][thisMonth] = 135;
        controller.history[1][thisMonth] = 50;
        controller.history[3][lastMonth] = 7;
        // Only this month's minutes add up to the Settings total: 135 + 50 = 185 minutes, or 3
        // hours 5 minutes. Valve 4's 7 minutes are last month's, so they are not counted.
        openHistory(controller, "3 hours 5 minutes");

        // Newest month first: its heading, then one row per valve
        ViewGroup rows = activity.findViewById(R.id.history_container);
        assertEquals(12 * (1 + 4), rows.getChildCount());
        // Child 0 is this month's heading; 135 minutes is shown as 2 hours and 15 minutes.
        assertRow(rows.getChildAt(1), "Valve 1", "2 hours 15 minutes");
        assertRow(rows.getChildAt(2), "Valve 2", "50 minutes");
        // A valve with no run time this month still gets a row, which reads "0 minutes".
        assertRow(rows.getChildAt(4), "Valve 4", "0 minutes");
        // Last month's block starts at child 5 with its heading, so Valve 4 is child 5 + 4 = 9.
        assertRow(rows.getChildAt(5 + 4), "Valve 4", "7 minutes");
    }

    @Test
    public void aSingleValveControllerGetsOneRowPerMonth() {
        ControllerStandIn controller = new ControllerStandIn();
        controller.numValves = 1;
        controller.history[0][thisMonth] = 42;
        controller.history[0][lastMonth] = 61;
        openHistory(controller, "42 minutes");

        ViewGroup rows = activity.findViewById(R.id.history_container);
        assertEquals(12, rows.getChildCount());
        // With one valve there are no headings, so child 0 is already this month's row.
        assertEquals("42 minutes", text(rows.getChildAt(0), R.id.history_list_item_details));
        // 61 minutes reads "1 hour 1 minute", with both units in the singular.
        assertEquals("1 hour 1 minute", text(rows.getChildAt(1), R.id.history_list_item_details));
    }

    /** Opens History from Settings, whose row shows this month's total first. */
    private void openHistory(ControllerStandIn controller, String thisMonthsTotal) {
        connect(controller);
        click(R.id.bottom_tab_controller_settings);
        String row = text(activity.findViewById(R.id.controller_settings_list_options_history), R.id.list_option_item_details);
        // The row text is passed as the failure message; only the part after ": " is checked.
        assertTrue(row, row.endsWith(": " + thisMonthsTotal));
        click(R.id.controller_settings_list_options_history);
        assertTrue(shown() instanceof HistoryFragment);
    }

    private void assertRow(View row, String title, String details) {
        assertEquals(title, text(row, R.id.history_list_item_title));
        assertEquals(details, text(row, R.id.history_list_item_details));
    }
}
