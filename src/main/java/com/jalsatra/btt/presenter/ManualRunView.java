/*
 * Runs the manual-watering screen: one valve at a time for a set number of minutes, or one of six
 * programs, started and stopped through DIGSDK. updateDIGController must be called before anything
 * else, including the public updateView, because it sets the controller and builds the valve rows
 * and switch lists that later calls read. Switch changes go through updateValveRunning and
 * updateProgramRunning, which keep valve and program runs exclusive by stopping whichever is
 * running first. A CountDownTimer shows the time left on the running valve's row. The valve run's
 * end time is kept in slot 0 of the durationEndTime list passed in, so updateView can resume the
 * countdown when the screen is rebuilt.
 */
package com.jalsatra.btt.presenter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;

import com.jalsatra.btt.MainActivity;
import com.jalsatra.btt.R;
import com.jalsatra.btt.UIHelpers;
import com.jalsatra.btt.api.highlevel.DIGController;
import com.jalsatra.btt.api.highlevel.DIGProgram;
import com.jalsatra.btt.api.highlevel.DIGSDK;
import com.jalsatra.btt.widget.BypassedSwitchCompat;

import java.util.ArrayList;
import java.util.Date;

public class ManualRunView {
    private DIGController controller;
    private Context mContext;
    private View rootView;

    private View nextButton;
    private View valveView;
    private View programView;
    private View byValveLabelView;

    private ArrayList<View> valveSwitches;
    private ArrayList<View> programSwitches;
    /**
     * Minutes per valve, indexed by valve number. The constructor keeps the caller's list object
     * itself, so the dialog's edits and the 5-minute defaults are written into that list.
     */
    private ArrayList<Integer> valveDurations;
    /**
     * Only slot 0 is used: the epoch-millisecond time at which the manual valve run ends, or -1
     * when no timed run is being tracked.
     */
    private ArrayList<Long> durationEndTime;
    private ArrayList<View> valveDurationViews;

    /**
     * Index of the valve this view believes is running, or -1 for none. updateView overwrites it
     * with the controller's active valve.
     */
    private int runningValveIndex = -1;
    /**
     * Index into programSwitches and controller.getPrograms() of the program started here, or -1
     * for none.
     */
    private int runningProgramIndex = -1;
    /**
     * Shared by all valve and program switches, so a change on any switch blocks touches on every
     * switch for one second. While it is still 0 the guard is off.
     */
    private long lastManualRunSwitchInteractionTime;

    /**
     * Non-null only while a countdown runs. Code that stops it calls cancel() and then onFinish()
     * by hand, because cancel() alone does not run onFinish and the row text and end time would
     * not be reset.
     */
    private CountDownTimer mCountDownTimer;

    public ManualRunView(Context c, View v, ArrayList<Integer> durations, ArrayList<Long> durationEndTime)
    {
        rootView = v;
        mContext = c;
        valveDurations = durations;
        this.durationEndTime = durationEndTime;
        programView = v.findViewById(R.id.manual_run_by_program);
        valveView = rootView.findViewById(R.id.manual_run_by_valve);
        nextButton = rootView.findViewById(R.id.manual_run_next_button);
        byValveLabelView = rootView.findViewById(R.id.byValveLabel);
    }

    /**
     * Returns true only if the program is enabled, its first start time is set, at least one of
     * the seven days is chosen when the program is weekly, and at least one duration has non-zero
     * minutes. A weekly program with no days returns false even if it has durations.
     */
    private boolean isProgramValid(DIGProgram p)
    {
        if(p.isEnabled() && p.getStartTimes()[0]!=DIGProgram.PROGRAM_START_TIME_DISABLED)
        {
            if(p.getProgramType() == DIGProgram.PROGRAM_TYPE_WEEKLY)
            {
                boolean isValid = false;
                for(int i = 0; i < 7; i++)
                {
                    if(p.getDaysOfWeek()[i])
                    {
                        isValid = true;
                        break;
                    }
                }
                if(!isValid)
                    return false;

            }
            // Non-weekly programs skip the day check and are judged only on their durations.
            for(int i = 0; i < p.getDurations().length; i++)
            {
                if(p.getDurations()[i].getMinutes() != 0)
                    return true;
            }
        }
        return false;
    }

    /**
     * The default is filled before the rows are built because showValves and the click handlers
     * index valveDurations by valve number. For 4 valves and an empty list, the list becomes [5,
     * 5, 5, 5].
     */
    public void updateDIGController(DIGController controller)
    {
        this.controller = controller;
        // A default of 5 minutes for each valve that has none yet. showValves reads
        // valveDurations.get(i) for every valve.
        while (valveDurations.size() < controller.getNumValves()) {
            valveDurations.add(5);
        }

        // Slot 0 must exist before showValves runs, since its closing updateView reads
        // durationEndTime.get(0).
        if(durationEndTime.size() == 0) {
            durationEndTime.add(-1L);
        }
        // Order matters: showValves creates valveSwitches and valveDurationViews, which the
        // next-button handler and updateView depend on.
        showManualRun();
        showValves();
        showPrograms();
    }

    /**
     * With fewer than two valves, the program section, the next button and the by-valve label are
     * hidden, leaving only the valve list.
     */
    private void showManualRun()
    {
        if(controller.getNumValves() < 2)
        {
            programView.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            byValveLabelView.setVisibility(View.GONE);
        }
        else
        {
            programView.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            byValveLabelView.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the valve after the running one, wrapping to the first. With 3 valves
                    // and valve 2 running, next is 3 and wraps to 0. With no valve running (-1),
                    // next is 0.
                    int next = runningValveIndex+1;
                    if(next >= valveSwitches.size() || next >= valveDurations.size())
                        next = 0;
                    updateValveRunning(next, valveDurations.get(next));
                }
            });
        }
        // Cleared here, and updateView later sets it again from the controller.
        runningValveIndex = -1;
    }



    /**
     * Program switches are six fixed views in the layout, not built from the controller. Switch i
     * maps to controller.getPrograms()[i].
     */
    private void showPrograms()
    {
        programSwitches = new ArrayList<>();

        programSwitches.add(programView.findViewById(R.id.program_switch_0));
        programSwitches.add(programView.findViewById(R.id.program_switch_1));
        programSwitches.add(programView.findViewById(R.id.program_switch_2));
        programSwitches.add(programView.findViewById(R.id.program_switch_3));
        programSwitches.add(programView.findViewById(R.id.program_switch_4));
        programSwitches.add(programView.findViewById(R.id.program_switch_5));

        for(int i = 0; i < programSwitches.size(); i++)
        {
            UIHelpers.setSwitchColor(mContext, (SwitchCompat) programSwitches.get(i));

            // Swallow touches within a second of the last switch change
            programSwitches.get(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(lastManualRunSwitchInteractionTime > 0 && (new Date().getTime() - lastManualRunSwitchInteractionTime) < 1000)
                        return true;
                    return false;
                }
            });

            ((BypassedSwitchCompat) programSwitches.get(i)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The time is stamped before the run changes, so the touch guard above blocks
                    // a second tap while the command is sent.
                    lastManualRunSwitchInteractionTime = (new Date().getTime());
                    int id = programSwitches.indexOf(buttonView);
                    updateProgramRunning(id);
                }
            }, true);
        }
        updateView();
    }

    /**
     * Shows an hours-and-minutes picker for valve id, from 0:00 up to 12:00. On OK it saves the
     * total minutes and rebuilds the valve rows. The running valve never reaches here, because the
     * click listener refuses it.
     */
    private void editValveDurations(final int id)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

        TextView tv = new TextView(mContext);
        tv.setText(String.format(mContext.getString(R.string.valve_number_duration_title), id+1));
        tv.setPadding(10, 20, 10, 20);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_unselected, null));
        tv.setTextSize(20);

        dialog.setCustomTitle(tv);

        // At index 0 each array shows a placeholder ("off" for minutes, "---" for hours) while the
        // other wheel is also 0. The listeners swap in a "0 minutes" or "0 hours" label once the
        // other wheel is non-zero.
        final String[] minutePickerValues = new String[60];
        final String[] hourPickerValues = new String[30];

        for(int i = 0; i < 60; i++)
        {
            if(i > 0)
                minutePickerValues[i] = mContext.getResources().getQuantityString(R.plurals.minutes_format, i, i);
            else
                minutePickerValues[i] = mContext.getString(R.string.off);
        }

        for(int i = 0; i < 30; i++)
        {
            if(i > 0)
                hourPickerValues[i] = mContext.getResources().getQuantityString(R.plurals.hours_format, i, i);
            else
                hourPickerValues[i] = "---";
        }

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        RelativeLayout durationSelectDialog = (RelativeLayout) layoutInflater.inflate(R.layout.dialog_duration_select, null);

        //To disable soft keyboard and focusability of number picker
        final NumberPicker numberPickerM = durationSelectDialog.findViewById(R.id.number_picker_minutes);
        numberPickerM.setMinValue(0);
        numberPickerM.setMaxValue(59);
        numberPickerM.setWrapSelectorWheel(false);
        numberPickerM.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPickerM.setDisplayedValues(minutePickerValues);

        final NumberPicker numberPickerH = durationSelectDialog.findViewById(R.id.number_picker_hours);
        numberPickerH.setMinValue(0);
        // The hour wheel ends at 12, so the longest duration is 12 h = 720 minutes. Only 13 of the
        // 30 hour labels are shown.
        numberPickerH.setMaxValue(12);
        numberPickerH.setWrapSelectorWheel(false);
        numberPickerH.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS); // to disable number picker focusable
        numberPickerH.setDisplayedValues(hourPickerValues);

        // The stored minutes are split into wheels, e.g. 135 becomes hours 2 and minutes 15.
        numberPickerH.setValue(valveDurations.get(id)/60);
        numberPickerM.setValue(valveDurations.get(id)%60);

        // At the 12-hour cap the minute wheel is pinned to 0 so the total cannot go past 720
        // minutes. Its 0 label reads "0 minutes" rather than "off".
        if(numberPickerH.getValue()==12) {
            numberPickerM.setValue(0);
            numberPickerM.setMaxValue(0);
            minutePickerValues[0] = mContext.getResources().getQuantityString(R.plurals.minutes_format, 0, 0);
            numberPickerM.setDisplayedValues(minutePickerValues);
        }


        numberPickerM.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // The hour wheel's 0 label depends on the minutes: with minutes set it reads "0
                // hours", and with minutes at 0 it goes back to "---".
                if(newVal != 0)
                {
                    hourPickerValues[0] = mContext.getResources().getQuantityString(R.plurals.hours_format, 0, 0);
                    numberPickerH.setDisplayedValues(hourPickerValues);
                    int selectedHours = numberPickerH.getValue();
                    // Jumping to the max and to min+1 before restoring the saved value keeps the
                    // selection but moves the wheel through other values, so it is redrawn with
                    // the replaced label.
                    numberPickerH.setValue(numberPickerH.getMaxValue());
                    numberPickerH.setValue(numberPickerH.getMinValue()+1);
                    numberPickerH.setValue(selectedHours);
                }
                else if(newVal == 0)
                {
                    hourPickerValues[0] = "---";
                    numberPickerH.setDisplayedValues(hourPickerValues);
                    int selectedHours = numberPickerH.getValue();
                    numberPickerH.setValue(numberPickerH.getMaxValue());
                    numberPickerH.setValue(numberPickerH.getMinValue()+1);
                    numberPickerH.setValue(selectedHours);
                }
            }
        });

        numberPickerH.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // For 1 to 11 hours the full minute range is restored in case it was pinned at 12,
                // and minute 0 reads "0 minutes". At 0 hours it reads "off".
                if(newVal != 0 && newVal!=12)
                {
                    numberPickerM.setMaxValue(59);

                    minutePickerValues[0] = mContext.getResources().getQuantityString(R.plurals.minutes_format, 0, 0);
                    numberPickerM.setDisplayedValues(minutePickerValues);
                    int selectedMinutes = numberPickerM.getValue();
                    numberPickerM.setValue(numberPickerM.getMaxValue());
                    numberPickerM.setValue(numberPickerM.getMinValue()+1);
                    numberPickerM.setValue(selectedMinutes);
                }
                else if(newVal == 0)
                {
                    numberPickerM.setMaxValue(59);
                    minutePickerValues[0] = mContext.getString(R.string.off);
                    numberPickerM.setDisplayedValues(minutePickerValues);
                    int selectedMinutes = numberPickerM.getValue();
                    numberPickerM.setValue(numberPickerM.getMaxValue());
                    numberPickerM.setValue(numberPickerM.getMinValue()+1);
                    numberPickerM.setValue(selectedMinutes);
                }
                else if(newVal==12)
                {
                    // Reaching 12 hours pins the minutes at 0, as at dialog start.
                    numberPickerM.setValue(0);
                    numberPickerM.setMaxValue(0);
                }
            }
        });
        ImageView chainImage = durationSelectDialog.findViewById(R.id.duration_selection_chain);
        chainImage.setVisibility(View.GONE);


        dialog.setView(durationSelectDialog);
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
        });
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The total is stored in minutes, e.g. 2 h and 15 min saves 135. showValves then
                // redraws every row with the new text.
                valveDurations.set(id, numberPickerH.getValue()*60 + numberPickerM.getValue());
                showValves();
            }
        });

        // The dialog is only shown and recorded in mDialog when MainActivity.self exists.
        // Otherwise nothing appears.
        if(MainActivity.self != null)
            MainActivity.self.mDialog = dialog.show();
    }

    private final View.OnClickListener onValveClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The valve is identified by the position of the tapped duration view, which matches
            // the valve index because showValves adds one per valve in order.
            int id = valveDurationViews.indexOf(v);
            if(id == runningValveIndex)
            {
                showActiveError();
                return;
            }
            editValveDurations(id);
        }
    };

    /**
     * Rebuilds every valve row from scratch, replacing both view lists. Any row or switch
     * reference held from before is no longer in them.
     */
    private void showValves()
    {
        int valveCount = controller.getNumValves();
        LinearLayout valveContainer = valveView.findViewById(R.id.manual_run_valve_container);
        valveContainer.removeAllViews();
        valveSwitches = new ArrayList<>();
        valveDurationViews = new ArrayList<>();
        for(int i = 0; i < valveCount; i++)
        {

            View valveRow = LayoutInflater.from(mContext).inflate(R.layout.manual_run_valve, null);

            TextView valveLabel = valveRow.findViewById(R.id.valve_number);
            valveLabel.setText(""+(i+1));
            SwitchCompat valveSwitch = valveRow.findViewById(R.id.valve_switch);
            UIHelpers.setSwitchColor(mContext, valveSwitch);

            valveContainer.addView(valveRow);
            valveSwitches.add(valveSwitch);

            valveSwitch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(lastManualRunSwitchInteractionTime > 0 && (new Date().getTime() - lastManualRunSwitchInteractionTime) < 1000)
                        return true;
                    return false;
                }
            });
            ((BypassedSwitchCompat) valveSwitch).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    lastManualRunSwitchInteractionTime = (new Date().getTime());
                    int id = valveSwitches.indexOf(buttonView);
                    updateValveRunning(id, valveDurations.get(id));
                }
            }, true);

            TextView valveDurationBtn = valveRow.findViewById(R.id.valve_duration);

            int durationMinutes = valveDurations.get(i);
            String durationHHString;

            // Idle rows show the set duration as HH:MM:00, e.g. 135 minutes gives "02:15:00".
            durationHHString = (String.format("%02d", durationMinutes / 60)) + ":"
                    + String.format("%02d", (durationMinutes % 60)) + ":00";
            valveDurationBtn.setText(durationHHString);
            valveDurationViews.add(valveDurationBtn);
            valveDurationViews.get(i).setOnClickListener(onValveClickListener);
            // runningValveIndex is cleared here and restored from the controller by the updateView
            // call below.
            runningValveIndex = -1;
        }
        updateView();
    }

    /**
     * Brings the switches and countdown in line with the controller's active valve and program. It
     * is called after rows are built, and it is public so the current state can be refreshed at
     * any time.
     */
    public void updateView() {
        for (int i = 0; i < valveSwitches.size(); i++) {
            if (controller.getActiveValve() == i) {
                ((SwitchCompat) valveSwitches.get(i)).setChecked(true);
                runningValveIndex = i;
            }
            else {
                ((SwitchCompat) valveSwitches.get(i)).setChecked(false);
            }
        }

        // The controller reports no active valve while this view still had one, so the run has
        // ended. The row gets back its set duration and the timer is stopped.
        if ((controller.getActiveValve() == -1) && (runningValveIndex >= 0)) {
        int durationMinutes = valveDurations.get(runningValveIndex);
        String durationHoursString = (String.format("%02d", (durationMinutes / 60))) + ":"+ (String.format("%02d", (durationMinutes % 60)))+ ":00";
        ((TextView) valveDurationViews.get(runningValveIndex)).setText(durationHoursString);
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            // Called by hand because cancel() does not run it. It also resets durationEndTime slot
            // 0 to -1.
            mCountDownTimer.onFinish();
            mCountDownTimer = null;
            }
        }

        runningValveIndex = controller.getActiveValve();
        long duration;
        if(controller.getActiveProgram()==-1){
            // For a manual valve run, the time left comes from the stored end time. With an end of
            // 10:00:00 and a current time of 09:58:30 it is 90000 ms. A stored -1 gives a negative
            // value, so no timer starts.
            duration  = durationEndTime.get(0) - (new Date()).getTime();
        }
        else {
            // During a program, getActiveDuration() is multiplied by 1000 and used as
            // milliseconds, so it is treated as seconds. Any old timer is dropped so the countdown
            // restarts from the controller's figure.
            duration = controller.getActiveDuration() * 1000;
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mCountDownTimer.onFinish();
                mCountDownTimer = null;
            }
        }
        // A timer that is already running is left alone. Without a positive time left, the running
        // row shows the running text instead of a countdown.
        if ((runningValveIndex >= 0) && (duration > 0) && (mCountDownTimer == null)) {
            startValveTimer(duration, runningValveIndex);
        } else if((runningValveIndex >= 0) && (mCountDownTimer == null))
            ((TextView) valveDurationViews.get(runningValveIndex)).setText(R.string.valve_running_text);
    }

    /**
     * Handles a program switch change. Any running valve is stopped first. Then id -1 clears the
     * selection, the same id toggles its program off, and another id starts it, stopping the
     * previous program first. SDK exceptions are ignored, so the state fields change even if the
     * command failed.
     */
    private void updateProgramRunning(int id)
    {
        if(runningValveIndex != -1)
        {
            try { DIGSDK.manualStopValve(runningValveIndex); } catch (Exception e) { }
            ((SwitchCompat)valveSwitches.get(runningValveIndex)).setChecked(false);
            runningValveIndex = -1;
        }

        if(id == -1)
        {
            if(runningProgramIndex != -1)
                ((SwitchCompat)programSwitches.get(runningProgramIndex)).setChecked(false);
            runningProgramIndex = -1;
        }
        else if(runningProgramIndex == id)
        {
            // Tapping the running program again stops it.
            runningProgramIndex = -1;
            try {
                DIGSDK.manualStopProgram(controller.getPrograms()[id]);
            } catch (Exception e) {
            }
        }
        else if(runningProgramIndex == -1)
        {
            runningProgramIndex = id;
            try {
                DIGSDK.manualStartProgram(controller.getPrograms()[id]);
            } catch (Exception e) {
            }
        }
        else
        {
            // The old program's switch is unchecked so only the newly started one stays on.
            try { DIGSDK.manualStopProgram(controller.getPrograms()[runningProgramIndex]); } catch (Exception ignored) { }
            ((SwitchCompat)programSwitches.get(runningProgramIndex)).setChecked(false);
            runningProgramIndex = id;
            try {
                DIGSDK.manualStartProgram(controller.getPrograms()[id]);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Counts down in one-second steps on the given valve's row and stores the timer in
     * mCountDownTimer, which callers check to avoid starting two.
     */
    private void startValveTimer(long duration, final int index) {
        mCountDownTimer = new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The milliseconds left are split into H:M:S, e.g. 5430000 ms is 5430 s, shown as
                // "01:30:30".
                int seconds = (int) (millisUntilFinished / 1000);
                int hours = seconds / 3600;
                seconds -= hours * 3600;
                int minutes = seconds / 60;
                seconds -= minutes * 60;

                String time = (String.format("%02d", hours)) + ":"+(String.format("%02d", minutes))+":"+(String.format("%02d", seconds));
                ((TextView) valveDurationViews.get(index)).setText(time);
            }

            @Override
            public void onFinish() {
                int duration = valveDurations.get(index);
                String durationHHString = (String.format("%02d", duration / 60)) + ":"
                        + (String.format("%02d", (duration % 60)))+":00";
                ((TextView) valveDurationViews.get(index)).setText(durationHHString);
                // The end time is cleared so a later updateView does not resume a countdown that
                // has finished.
                durationEndTime.set(0, -1L);
            }
        }.start();
    }

    /**
     * Handles a valve switch change, or the next button, with time in minutes. It resets the row
     * text, end time and timer, stops any program, and then toggles this valve off or starts it,
     * stopping another running valve first. Unlike updateProgramRunning, exceptions from DIGSDK
     * are not caught here.
     */
    private void updateValveRunning(int id, int time)
    {
        int duration = valveDurations.get(id);
        String durationHHString;
        durationHHString = (String.format("%02d", duration / 60)) + ":"
                + (String.format("%02d", (duration % 60)))+":00";
        ((TextView) valveDurationViews.get(id)).setText(durationHHString);
        durationEndTime.set(0, -1L);

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            // onFinish resets the row of the valve the timer was counting, which can differ from
            // id.
            mCountDownTimer.onFinish();
            mCountDownTimer = null;
        }

        if(runningProgramIndex != -1)
        {
            DIGSDK.manualStopProgram(controller.getPrograms()[runningProgramIndex]);
            ((SwitchCompat)programSwitches.get(runningProgramIndex)).setChecked(false);
            runningProgramIndex = -1;
        }

        if(id == -1)
        {
            if(runningValveIndex != -1)
                ((SwitchCompat)valveSwitches.get(runningValveIndex)).setChecked(false);
            runningValveIndex = -1;
        }
        else if(runningValveIndex == id)
        {
            // The switch of the running valve was turned off, so the valve is stopped.
            runningValveIndex = -1;
            DIGSDK.manualStopValve(id);
        }
        else
        {
            if(runningValveIndex != -1)
            {
                DIGSDK.manualStopValve(runningValveIndex);
                ((SwitchCompat)valveSwitches.get(runningValveIndex)).setChecked(false);
                runningValveIndex = -1;
            }
            // A false return is shown to the user as low battery, and the switch is turned back
            // off.
            if(DIGSDK.manualRunValveForDuration(id, time)) {
                runningValveIndex = id;
                // The end time is saved in the shared list so a rebuilt screen can resume the
                // countdown. For 5 minutes it is now + 300000 ms.
                durationEndTime.set(0, (new Date()).getTime()+(time*60*1000));
                startValveTimer(time*60*1000, id);
            }
            else
            {
                showBatteryError();
                ((SwitchCompat)valveSwitches.get(id)).setChecked(false);
            }
        }
    }

    /**
     * Shown when the duration of the running valve is tapped. Like the other dialogs, it appears
     * only if MainActivity.self exists.
     */
    private void showActiveError() {
        AlertDialog alertDialog = UIHelpers.digAlertBuilder(mContext, R.string.valve_active_dialog_title)
                .setMessage(R.string.valve_active_dialog_message)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, UIHelpers.DIALOG_ON_CLICK_DISMISS_LISTENER)
                .create();
        if(MainActivity.self != null) {
            MainActivity.self.mDialog = alertDialog;
            alertDialog.show();
        }

    }


    /**
     * Shown when manualRunValveForDuration returns false. The dialog is registered in mDialog
     * before it is shown.
     */
    private void showBatteryError() {
        AlertDialog alertDialog = UIHelpers.digAlertBuilder(mContext, R.string.low_battery)
                .setMessage(R.string.low_battery_message)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, UIHelpers.DIALOG_ON_CLICK_DISMISS_LISTENER)
                .create();
        if(MainActivity.self != null) {
            MainActivity.self.mDialog = alertDialog;
            alertDialog.show();
        }
    }
}
