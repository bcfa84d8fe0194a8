package com.jalsatra.btt.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalsatra.btt.MyApplication;
import com.jalsatra.btt.R;
import com.jalsatra.btt.api.highlevel.DIGController;
import com.jalsatra.btt.api.highlevel.DIGSDK;
import com.jalsatra.btt.api.highlevel.DIGScheduledOffDate;
import com.jalsatra.btt.fragment.decorator.BackActionFragmentDecorator;
import com.jalsatra.btt.fragment.decorator.InfoFragmentDecorator;
import com.jalsatra.btt.presenter.ScheduledOffDatesView;
import com.jalsatra.date.LocalDate;

import java.util.List;

/**
 * Allows the user to schedule dates on which the controller should ignore its schedule
 *
 * Use the {@link ScheduledOffDatesFragment#newInstance()} factory method to
 * create an instance of this fragment.
 */
public class ScheduledOffDatesFragment extends DecoratedFragment
{
    /**
     * @return A new instance of ScheduledOffDatesFragment.
     */
    public static ScheduledOffDatesFragment newInstance()
    {
        return new ScheduledOffDatesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_scheduled_off_dates, container, false);

        final DIGController controller = MyApplication.getInstance().getActiveController();

        InfoFragmentDecorator.with(this, R.id.device_info)
                .controller(controller)
                .decorate();

        // The controller's array length is the slot count. Dates beyond it are dropped, and unused
        // slots get (-1, 0). Example: 3 slots and one date of month 7, day 4 give [(6, 4), (-1,
        // 0), (-1, 0)].
        final ScheduledOffDatesView scheduledOffDatesView = new ScheduledOffDatesView(view.findViewById(R.id.scheduled_off_dates), new ScheduledOffDatesView.Callback() {
            @Override
            public void onDatesChanged(List<LocalDate> dates) {
                // Set the dates on the controller object
                DIGScheduledOffDate[] offDates = controller.getScheduledOffDates();
                for (int i = 0; i < offDates.length; i++)
                {
                    if (i < dates.size()) {
                        // LocalDate months are one-based; DIGScheduledOffDate takes zero-based months
                        offDates[i] = new DIGScheduledOffDate((dates.get(i).getMonth() - 1), dates.get(i).getDay());
                    }
                    else {
                        offDates[i] = new DIGScheduledOffDate(-1, 0);
                    }
                }
                // The controller object is updated before the hardware update is requested.
                controller.setScheduledOffDates(offDates);

                // Update scheduled off dates in the hardware
                DIGSDK.updateScheduledOffDates();
            }
        });

        // Fills the view from the controller's current dates.
        scheduledOffDatesView.update(controller);

        // Attach a back-action fragment decorator
        BackActionFragmentDecorator.with(this, R.string.settings).decorate();

        return view;
    }
}
