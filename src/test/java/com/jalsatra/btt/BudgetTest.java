/*
 * Checks that the budget screen shows each month's percentage as read from a ControllerStandIn,
 * and that a new value picked for one month is written back to that month alone.
 */
package com.jalsatra.btt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.NumberPicker;

import com.jalsatra.btt.fragment.BudgetFragment;
import com.jalsatra.btt.stubs.ControllerStandIn;
import com.jalsatra.btt.widget.MonthlyBudgetView;

import org.junit.Test;

public class BudgetTest extends AppTest {
    @Test
    public void theMonthsShowTheControllersBudgetAndAChangedMonthReachesIt() {
        ControllerStandIn controller = new ControllerStandIn();
        // July is index 6; the other months keep the value the assertions expect to be 100.
        controller.budget[6] = 70;
        connect(controller);
        click(R.id.bottom_tab_controller_settings);
        click(R.id.controller_settings_list_options_item_budget);
        assertTrue(shown() instanceof BudgetFragment);
        assertEquals("Jan", text(activity.findViewById(R.id.budget_month_0), R.id.budget_month_text));
        assertEquals("Jul", text(activity.findViewById(R.id.budget_month_6), R.id.budget_month_text));
        assertEquals(100, bar(R.id.budget_month_0).getPercentage());
        assertEquals(70, bar(R.id.budget_month_6).getPercentage());

        click(R.id.budget_month_6);
        assertTrue(shows(dialog().getWindow().getDecorView(), "July"));
        NumberPicker picker = find(dialog().getWindow().getDecorView(), NumberPicker.class);
        // The picker holds the percentage divided by 5.
        assertEquals(14, picker.getValue()); // 70%, in steps of 5
        // 24 steps of 5 give the 120% asserted below.
        picker.setValue(24);
        press(DialogInterface.BUTTON_POSITIVE);
        idleFor(1000);
        assertEquals(120, controller.budget[6]);
        assertEquals(120, bar(R.id.budget_month_6).getPercentage());
        // June still at 100 shows that only the edited month was sent.
        assertEquals(100, controller.budget[5]);
    }

    private MonthlyBudgetView bar(int monthId) {
        return activity.findViewById(monthId).findViewById(R.id.budget_month_bar);
    }
}
