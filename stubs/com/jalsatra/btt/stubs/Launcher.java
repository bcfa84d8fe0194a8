/*
 * The start command (README: mvn -q test -Dtest=Launcher). It plays the phone and its user under
 * Robolectric: grants the Bluetooth permissions, starts the app's launcher activity with two
 * controller stand-ins advertising, goes through the app's screens as a user would, and prints
 * what each screen shows. It is compiled with the tests, never into the app.
 */
package com.jalsatra.btt.stubs;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jalsatra.btt.AppTest;
import com.jalsatra.btt.R;

import org.junit.Test;

import java.io.PrintStream;

import static org.robolectric.Shadows.shadowOf;

public class Launcher extends AppTest {
    @Test
    public void run() throws InterruptedException {
        // Robolectric reports each broadcast on System.err; the user sees none of that.
        final PrintStream err = System.err;
        System.setErr(new PrintStream(err, true) {
            @Override
            public PrintStream format(String format, Object... args) {
                return format.startsWith("Intent = ") ? this : super.format(format, args);
            }
        });

        ControllerStandIn front = new ControllerStandIn();
        front.name = "Front Lawn";
        front.setPassword("1234");
        front.budget[11] = 80;
        front.history[0][11] = 95;
        front.history[1][10] = 30;
        front.offTimes.month[0] = 12;
        front.offTimes.day[0] = 25;
        ControllerStandIn back = new ControllerStandIn();
        back.name = "Back Garden";
        back.address = "00:11:22:33:44:66";
        back.serial = 1002;
        back.numValves = 1;
        startWith(front, back);
        for (int i = 0; i < 6; i++) {
            front.advertise();
            back.advertise();
            sleep(500);
        }
        screen();

        tap(front);
        idleFor(1000);
        if (dialog() != null && dialog().isShowing()) {
            System.out.println("(password asked: entering 1234)");
            find(dialog().getWindow().getDecorView(), EditText.class).setText("1234");
            press(DialogInterface.BUTTON_POSITIVE);
            idleFor(1000);
        }
        screen();

        System.out.println("(Manual run: valve 2 for 10 minutes)");
        click(R.id.bottom_tab_manual_run);
        idleFor(1000);
        ViewGroup valves = activity.findViewById(R.id.manual_run_valve_container);
        valves.getChildAt(1).findViewById(R.id.valve_duration).performClick();
        idle();
        ((NumberPicker) dialog().findViewById(R.id.number_picker_hours)).setValue(0);
        ((NumberPicker) dialog().findViewById(R.id.number_picker_minutes)).setValue(10);
        press(DialogInterface.BUTTON_POSITIVE);
        touch(valves.getChildAt(1).findViewById(R.id.valve_switch));
        idleFor(1000);
        screen();
        System.out.println("(the controller runs valve " + (front.runningValve + 1) + ", " + front.runSeconds / 60 + " minutes left)");
        System.out.println();

        click(R.id.bottom_tab_controller_settings);
        idleFor(1000);
        screen();
        for (int row : new int[]{R.id.controller_settings_list_options_item_budget,
                R.id.controller_settings_list_options_scheduled_off_dates, R.id.controller_settings_list_options_history}) {
            click(row);
            idleFor(1000);
            screen();
            activity.onBackPressed();
            idleFor(1000);
        }

        System.out.println("(back from the tabs: disconnect)");
        activity.onBackPressed();
        idleFor(1000);
        screen();

        shadowOf(activity).clickMenuItem(R.id.action_previous_connections);
        idle();
        screen();
        shadowOf((ListView) activity.findViewById(R.id.controller_list)).performItemClick(0);
        idleFor(1000);
        screen();
        activity.onBackPressed();
        idle();
        activity.onBackPressed();
        idle();

        shadowOf(activity).clickMenuItem(R.id.action_contact_us);
        idle();
        screen();
        activity.onBackPressed();
        idle();

        System.out.println("(demo mode on)");
        shadowOf(activity).clickMenuItem(R.id.action_demo_mode);
        idle();
        screen();
        shadowOf((ListView) activity.findViewById(R.id.controller_list)).performItemClick(0);
        idleFor(1000);
        click(R.id.bottom_tab_controller_settings);
        idleFor(1000);
        screen();
    }

    /** Prints the action bar's title and every text the shown screen holds. */
    private void screen() {
        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        print(activity.findViewById(R.id.fragment_container), "  ");
        System.out.println();
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                System.out.println(indent + "- row " + (i + 1));
                print(adapter.getView(i, null, (ViewGroup) view), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        } else if (view instanceof CompoundButton) {
            System.out.println(indent + "[" + (((CompoundButton) view).isChecked() ? "on" : "off") + "] " + ((CompoundButton) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
    }
}
