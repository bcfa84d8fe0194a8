/*
 * Runs an editor screen for valve programs. It binds views under a root view, shows one DIGProgram
 * at a time (enabled switch, schedule type, up to five start times and a paged grid of per-valve
 * durations) and sends each user edit through DIGSDK.updateProgram. updatePrograms must be called
 * first, since it stores the program array and selector buttons that every later call indexes, and
 * it ends by calling selectProgram(0). Each edit handler changes the program, redraws the part it
 * touched, then pushes the program. Input has two gates: switchInteractionEnabled, set only by
 * setInteractable, and interactionEnabled, which also follows the selected program's enabled
 * switch.
 */
package com.jalsatra.btt.presenter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalsatra.btt.MainActivity;
import com.jalsatra.btt.MyApplication;
import com.jalsatra.btt.R;
import com.jalsatra.btt.UIHelpers;
import com.jalsatra.btt.api.highlevel.DIGDuration;
import com.jalsatra.btt.api.highlevel.DIGProgram;
import com.jalsatra.btt.api.highlevel.DIGSDK;
import com.jalsatra.btt.widget.BypassedSwitchCompat;
import com.jalsatra.date.LocalDate;
import com.jalsatra.date.Time;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * View for a program, to set start times and durations for each valve in the configuration
 */

public class ProgramView {

    /**
     * Programs being edited, indexed by selector position. It is set by updatePrograms and read by
     * every display and edit method, so none of them may run before it.
     */
    private DIGProgram[] programs;
    View weeklyOptions, evenOddOptions, cyclicalOptions, programSelectors;
    /**
     * days holds the seven weekday buttons of the weekly type and is rebuilt in
     * displayProgramType. durations is the flat list of valve slots across all pager pages and is
     * rebuilt in displayDurations, so a slot's list index equals its valve index.
     */
    ArrayList<View> days, durations;
    /**
     * Six selector buttons in program order, refilled on each updatePrograms call; index i pairs
     * with programs[i] and programColors.get(i).
     */
    ArrayList<View> programSelectorButtons;
    View evenDaysButton, oddDaysButton, startTimesButton, programTypeWeekly, programTypeEvenOdd, programTypeCyclical, programStartTimesView, programDurationsView, cyclicalIntervalButton, cyclicalStartDateButton, programActiveSwitch;
    Context mContext;
    private View rootView;
    /**
     * Valve count passed to the constructor; displayDurations takes its own count from the
     * program's durations array instead.
     */
    private int numValves;
    /**
     * Index of the program on screen. setProgramColors reads the old value before selectProgram
     * overwrites it, so the previous button can be restored.
     */
    private int selectedProgramIndex;

    /**
     * Separate Drawable objects made from each resource's constant state; setProgramColors
     * restrokes and refills them in the selected program's color.
     */
    private Drawable backgroundCircleSelected;
    private Drawable backgroundCircleUnselected;
    private Drawable backgroundBorderGrayFill;
    private Drawable roundStart;
    private Drawable roundCenter;
    private Drawable roundEnd;
    private Drawable roundCorners;
    private Drawable roundStartSelected;
    private Drawable roundCenterSelected;
    private Drawable roundEndSelected;
    private Drawable roundCornersSelected;
    private Drawable tabIndicatorSelected;
    private Drawable tabIndicatorDefault;
    /**
     * Six colors, one per program selector, in selector order.
     */
    private ArrayList<Integer> programColors;
    /**
     * interactionEnabled gates edits to the selected program's contents and follows its enabled
     * switch. switchInteractionEnabled gates the enabled switch and program selection, and changes
     * only through setInteractable.
     */
    private boolean interactionEnabled;
    private boolean switchInteractionEnabled;
    /**
     * Pager page last shown in the durations area. It is restored after each redraw, so editing a
     * valve on a later page does not jump back to the first page.
     */
    int durationPageIndex;


    /**
     * Constructs an instance of ProgramView
     */
    public ProgramView(Context context, View view, int numValves) {

        // Every id looked up below must exist under view. programActiveSwitch must be a
        // BypassedSwitchCompat, because it is cast to that type and to SwitchCompat.
        mContext = context;
        rootView = view;
        this.numValves = numValves;

        //populate views
        weeklyOptions = rootView.findViewById(R.id.program_type_options_weekly);
        evenOddOptions = rootView.findViewById(R.id.program_type_options_even_odd);
        cyclicalOptions = rootView.findViewById(R.id.program_type_options_cyclical);
        programSelectors = rootView.findViewById(R.id.program_selectors);
        programTypeWeekly = rootView.findViewById(R.id.program_type_selector_weekly);
        programTypeEvenOdd = rootView.findViewById(R.id.program_type_selector_even_odd);
        programTypeCyclical = rootView.findViewById(R.id.program_type_selector_cyclical);
        programStartTimesView = rootView.findViewById(R.id.program_start_times);
        programDurationsView = rootView.findViewById(R.id.program_durations);
        cyclicalIntervalButton = rootView.findViewById(R.id.cyclical_interval_text);
        cyclicalStartDateButton = rootView.findViewById(R.id.cyclical_start_date_text);
        programActiveSwitch = rootView.findViewById(R.id.program_active_switch);

        // Tints the enabled switch through UIHelpers using the application context.
        UIHelpers.setSwitchColor(mContext.getApplicationContext(), (SwitchCompat) programActiveSwitch);

        //create necessary drawables
        backgroundCircleSelected = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_circle_selected, null).getConstantState().newDrawable();
        backgroundCircleUnselected = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_circle, null).getConstantState().newDrawable();
        backgroundBorderGrayFill = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_square_border_gray_fill, null).getConstantState().newDrawable();
        roundStart = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_start, null).getConstantState().newDrawable();
        roundCenter = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_center, null).getConstantState().newDrawable();
        roundEnd = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_end, null).getConstantState().newDrawable();
        roundCorners = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_border, null).getConstantState().newDrawable();
        roundStartSelected = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_start_selected, null).getConstantState().newDrawable();
        roundCenterSelected = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_center_selected, null).getConstantState().newDrawable();
        roundEndSelected = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_end_selected, null).getConstantState().newDrawable();
        roundCornersSelected = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_border_selected, null).getConstantState().newDrawable();
        tabIndicatorSelected = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.tab_indicator_selected, null).getConstantState().newDrawable();
        tabIndicatorDefault = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.tab_indicator_default, null).getConstantState().newDrawable();


        // The six colors must stay in step with the six selector ids filled in updatePrograms,
        // because both are indexed by the same i.
        programColors = new ArrayList<>();
        programColors.add(ResourcesCompat.getColor(mContext.getResources(), R.color.program_1, null));
        programColors.add(ResourcesCompat.getColor(mContext.getResources(), R.color.program_2, null));
        programColors.add(ResourcesCompat.getColor(mContext.getResources(), R.color.program_3, null));
        programColors.add(ResourcesCompat.getColor(mContext.getResources(), R.color.program_4, null));
        programColors.add(ResourcesCompat.getColor(mContext.getResources(), R.color.program_5, null));
        programColors.add(ResourcesCompat.getColor(mContext.getResources(), R.color.program_6, null));

        // Starts true while switchInteractionEnabled starts false. Until setInteractable(true) is
        // called, the enabled switch and the program selectors ignore input.
        interactionEnabled = true;
    }

    /**
     * Shows the given programs and selects the first one
     *
     * @param programs array of programs
     */
    public void updatePrograms(DIGProgram[] programs) {
        // Stores the caller's array itself, so later edits go into these same program objects.
        this.programs = programs;
        // Only the first program is normalized unless a second program exists; the same test
        // decides selector visibility below.
        int numberOfPrograms = 1;
        selectedProgramIndex = 0;
        programSelectorButtons = new ArrayList<>();
        programSelectorButtons.add(programSelectors.findViewById(R.id.program_selector_1));
        programSelectorButtons.add(programSelectors.findViewById(R.id.program_selector_2));
        programSelectorButtons.add(programSelectors.findViewById(R.id.program_selector_3));
        programSelectorButtons.add(programSelectors.findViewById(R.id.program_selector_4));
        programSelectorButtons.add(programSelectors.findViewById(R.id.program_selector_5));
        programSelectorButtons.add(programSelectors.findViewById(R.id.program_selector_6));

        //replace unset (negative) start times with the empty marker 15555
        if (programs.length > 1 && programs[1] != null) {
            // A non-null second entry marks a multi-program array, so the start times of every
            // program are normalized.
            numberOfPrograms = programs.length;
        }
        for (int p = 0; p < numberOfPrograms; p++) {
            // Five slots match the five start-time views drawn by displayStartTimes.
            int times[] = new int[5];
            for (int t = 0; t < programs[p].getStartTimes().length; t++) {
                if (programs[p].getStartTimes()[t] < 0) {
                    // Negative entries become the disabled marker, which editStartTime treats as
                    // an empty slot and titles its dialog for adding a time.
                    times[t] = DIGProgram.PROGRAM_START_TIME_DISABLED;
                } else {
                    times[t] = programs[p].getStartTimes()[t];
                }
            }
            // Writes the normalized array back before any display method reads start times.
            programs[p].setStartTimes(times);
        }

        //only display program selectors when more than 1 program is set
        if (programs.length > 1 && programs[1] != null) {
            // With several programs, each of the six buttons gets its number, its color, an
            // enabled or disabled icon and a click handler. programs[0] to programs[5] must then
            // all be non-null, because updateProgramIcon reads each one.
            programSelectors.setVisibility(View.VISIBLE);
            for (int i = 0; i < programSelectorButtons.size(); i++) {
                ((TextView) programSelectorButtons.get(i).findViewById(R.id.program_select_number)).setTextColor(programColors.get(i));
                ((ImageView) programSelectorButtons.get(i).findViewById(R.id.program_select_icon)).setColorFilter(programColors.get(i));
                ((TextView) programSelectorButtons.get(i).findViewById(R.id.program_select_number)).setText((i + 1) + "");
                updateProgramIcon(i);
                programSelectorButtons.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (switchInteractionEnabled) {
                            // indexOf maps the clicked button back to its program index. The click
                            // is ignored unless setInteractable(true) has been called.
                            selectProgram(programSelectorButtons.indexOf(v));
                        }
                    }
                });
            }
        } else {
            // A single program needs no selector row.
            programSelectors.setVisibility(View.GONE);
        }
        // selectedProgramIndex was reset to 0 above, so setProgramColors first restores button 0's
        // default look and then highlights it.
        selectProgram(0); //sets up default program

    }

    /**
     * Sets both gates at once. Click handlers read the flags when clicked, but start-time slot
     * clickability and the switch's enabled state change only on the next display call.
     * displayProgramActive may then lower interactionEnabled again for a disabled program.
     */
    public void setInteractable(boolean interactable) {
        this.interactionEnabled = interactable;
        this.switchInteractionEnabled = interactable;
    }

    /**
     * Shows a check icon for an enabled program and a disabled icon otherwise. index must be valid
     * for both programs and programSelectorButtons.
     */
    private void updateProgramIcon(int index) {
        if (programs[index].isEnabled()) {
            ((ImageView) programSelectorButtons.get(index).findViewById(R.id.program_select_icon)).setImageResource(R.drawable.check);
        } else {
            ((ImageView) programSelectorButtons.get(index).findViewById(R.id.program_select_icon)).setImageResource(R.drawable.disabled);
        }
    }

    //called when program selected, sets proper program type toggle and start times/durations button visibility
    private void selectProgram(int index) {
        // Must run before selectedProgramIndex changes, since it restores the previously selected
        // button from that field.
        setProgramColors(index);
        selectedProgramIndex = index;
        // Runs before displayStartTimes because it can change interactionEnabled, which decides
        // whether start-time slots are clickable. false means the switch is not animated when the
        // program changes.
        displayProgramActive(false);
        displayProgramType();
        displayStartTimes();
        displayDurations();
    }

    /**
     * Highlights selector 0 and restores the button at selectedProgramIndex, without changing
     * selectedProgramIndex itself. updatePrograms must already have filled programSelectorButtons.
     */
    public void resetColors() {
        setProgramColors(0);
    }

    private void setProgramColors(int index) {
        // The stroke width is 1 dp rounded to pixels: at density 2.75, 1 * 2.75 + 0.5 = 3.25,
        // which truncates to 3 px.
        float scale = mContext.getResources().getDisplayMetrics().density;
        int color = programColors.get(index);
        // Restores the old selection first (selected-text color as background, its program color
        // on number and icon), then gives the new button the inverse. When index equals the old
        // index, the button therefore ends up highlighted.
        programSelectorButtons.get(selectedProgramIndex).setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_selected, null));
        ((TextView) programSelectorButtons.get(selectedProgramIndex).findViewById(R.id.program_select_number)).setTextColor(programColors.get(selectedProgramIndex));
        ((ImageView) programSelectorButtons.get(selectedProgramIndex).findViewById(R.id.program_select_icon)).setColorFilter(programColors.get(selectedProgramIndex));
        programSelectorButtons.get(index).setBackgroundColor(color);
        ((TextView) programSelectorButtons.get(index).findViewById(R.id.program_select_number)).setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_selected, null));
        ((ImageView) programSelectorButtons.get(index).findViewById(R.id.program_select_icon)).setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_selected, null));
        ((GradientDrawable) rootView.findViewById(R.id.program_box).getBackground()).setStroke((int) (1 * scale + 0.5f), color);
        ((GradientDrawable) rootView.findViewById(R.id.program_content_box).getBackground()).setStroke((int) (1 * scale + 0.5f), color);
        ((GradientDrawable) rootView.findViewById(R.id.program_start_times_container).getBackground()).setStroke((int) (1 * scale + 0.5f), color);
        ((GradientDrawable) rootView.findViewById(R.id.program_durations_container).getBackground()).setStroke((int) (1 * scale + 0.5f), color);
        ((GradientDrawable) backgroundCircleSelected).setStroke((int) (1 * scale + 0.5f), color);
        ((GradientDrawable) backgroundCircleSelected).setColor(color);
        ((GradientDrawable) backgroundCircleUnselected).setStroke((int) (1 * scale + 0.5f), color);
        ((GradientDrawable) backgroundBorderGrayFill).setStroke((int) (1 * scale + 0.5f), color);
        ((GradientDrawable) roundStart).setStroke((int) (1 * scale + 0.5f), color);
        ((GradientDrawable) roundCenter).setStroke((int) (1 * scale + 0.5f), color);
        ((GradientDrawable) roundEnd).setStroke((int) (1 * scale + 0.5f), color);
        ((GradientDrawable) roundCorners).setStroke((int) (1 * scale + 0.5f), color);
        ((GradientDrawable) roundStartSelected).setStroke((int) (1 * scale + 0.5f), color);
        ((GradientDrawable) roundStartSelected).setColor(color);
        ((GradientDrawable) roundCenterSelected).setStroke((int) (1 * scale + 0.5f), color);
        ((GradientDrawable) roundCenterSelected).setColor(color);
        ((GradientDrawable) roundEndSelected).setStroke((int) (1 * scale + 0.5f), color);
        ((GradientDrawable) roundEndSelected).setColor(color);
        ((GradientDrawable) roundCornersSelected).setStroke((int) (1 * scale + 0.5f), color);
        ((GradientDrawable) roundCornersSelected).setColor(color);

    }

    /**
     * Copies the selected program's enabled flag into the switch. It sets interactionEnabled from
     * that flag only while switchInteractionEnabled is on, so a disabled program locks its
     * contents. animated is true only when the change comes from the user toggling the switch.
     */
    private void displayProgramActive(boolean animated) {
        final DIGProgram program = programs[selectedProgramIndex];
        boolean isChecked = program.isEnabled();
        if (switchInteractionEnabled)
            interactionEnabled = isChecked;
        ((BypassedSwitchCompat) programActiveSwitch).setChecked(isChecked, animated);
        // The listener is reattached on each call with the current program captured, so a toggle
        // edits the program shown at that moment.
        if (switchInteractionEnabled) {
            programActiveSwitch.setEnabled(true);
            ((BypassedSwitchCompat) programActiveSwitch).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    selectProgramEnabled(program, isChecked);
                }
            }, true);
        } else {
            // With switch input off, the switch is shown disabled and keeps whatever listener it
            // had before.
            programActiveSwitch.setEnabled(false);
        }
        // Overlay order matters: the enabled or disabled foreground is set first. It is then
        // replaced by the interaction-disabled one whenever interactionEnabled is false, which
        // includes a disabled program while switch input is on.
        if (isChecked) {
            rootView.findViewById(R.id.program_content_box_frame).setForeground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.foreground_enabled, null));
        } else {
            rootView.findViewById(R.id.program_content_box_frame).setForeground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.foreground_disabled, null));
        }
        if (!interactionEnabled) {
            rootView.findViewById(R.id.program_content_box_frame).setForeground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.foreground_interaction_disabled, null));
        }
    }

    /**
     * Handles a user toggle. It updates the flag, the selector icon, the switch and overlay
     * (animated), and the start-time slots whose clickability depends on interactionEnabled, then
     * pushes the program.
     */
    private void selectProgramEnabled(DIGProgram program, boolean isEnabled) {
        interactionEnabled = isEnabled;
        program.setEnabled(isEnabled);
        updateProgramIcon(selectedProgramIndex);
        displayProgramActive(true);
        displayStartTimes();
        // Any exception from updateProgram is caught and dropped, so the screen keeps the new
        // state whatever the call does.
        try {
            DIGSDK.updateProgram(program);
        } catch (Exception e) {
        }
    }

    //called when program type is toggled, sets new program type in config
    private void selectProgramType(final DIGProgram program, int type) {
        // Changes the type, redraws the type area, then pushes the program; an exception from
        // updateProgram is not caught here.
        program.setProgramType(type);
        displayProgramType();
        DIGSDK.updateProgram(program);

    }

    private void selectDayToggle(DIGProgram program, int dayIndex) {
        // dayIndex 0 to 6 follows the labels set in displayProgramType, where slot i shows
        // Calendar day i + 1. Index 0 is therefore Sunday, since Calendar.SUNDAY is 1.
        boolean[] daysOfWeek = program.getDaysOfWeek();
        // Flips one day; the array then goes back through setDaysOfWeek so the program holds the
        // change.
        daysOfWeek[dayIndex] = !daysOfWeek[dayIndex];
        program.setDaysOfWeek(daysOfWeek);
        displayProgramType();

        DIGSDK.updateProgram(program);


    }

    private void selectEvenOdd(DIGProgram program, boolean evenDays) {
        // true selects even days and false selects odd days. displayProgramType then attaches a
        // click handler only to the button that is not selected.
        program.setEvenDays(evenDays);
        displayProgramType();

        DIGSDK.updateProgram(program);

    }

    //Called to save selected cyclical interval to the config
    private void selectCyclicalInterval(DIGProgram program, int interval) {
        // interval is the picker value, from 1 to 30 days; displayProgramType shows 1 as every
        // day.
        program.setCyclicalPeriod(interval);
        displayProgramType();

        DIGSDK.updateProgram(program);

    }

    //Called to save selected cyclical start date to the config
    private void selectCyclicalStartDate(DIGProgram program, Calendar date) {
        // Stores epoch milliseconds from the Calendar. The Calendar came from getInstance with
        // only year, month and day replaced, so the stored instant carries the current time of
        // day.
        program.setCyclicalStartDate(date.getTime().getTime());
        displayProgramType();

        DIGSDK.updateProgram(program);

    }

    //Launches dialog to select a start time
    private void editStartTime(final DIGProgram program, final int index) {
        // Opens a TimePicker for one slot of the program's start times. The dialog's title and its
        // extra delete button depend on whether that slot already holds a time.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final TextView titleTextView = new TextView(mContext);
        titleTextView.setPadding(10, 20, 10, 20);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_unselected, null));
        titleTextView.setTextSize(20f);
        builder.setCustomTitle(titleTextView);
        final TimePicker timePicker = new TimePicker(mContext);
        // Follows the device's 12/24-hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(mContext));
        final int times[] = program.getStartTimes();
        int currentTime = times[index];
        // A negative value, or an hour part over 24, counts as no time, so the picker opens at the
        // current clock time. Otherwise minutes since midnight split into hour and minute: 390
        // gives 6 and 30.
        if (currentTime < 0 || currentTime / 60 > 24) {
            Calendar now = Calendar.getInstance();
            timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(now.get(Calendar.MINUTE));
        } else {
            timePicker.setCurrentHour(currentTime / 60);
            timePicker.setCurrentMinute(times[index] % 60);
        }

        builder.setView(timePicker);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Minutes since midnight: 18:45 gives 18 * 60 + 45 = 1125.
                int time = timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute();
                boolean timeExists = false;
                int existingEntryIndex = -1;
                // Scans every slot for the picked time; if several match, the last one wins.
                for (int i = 0; i < times.length; i++) {
                    if (time == times[i]) {
                        timeExists = true;
                        existingEntryIndex = i;
                    }
                }
                // A new time is written into the slot. A time already held by another slot clears
                // the edited slot instead, so two slots never share a time: with [360, 600, ...],
                // editing slot 0 to 10:00 leaves only 600. Picking the slot's own time changes
                // nothing.
                if (!timeExists) {
                    times[index] = time;
                } else if (existingEntryIndex != index) {
                    times[index] = DIGProgram.PROGRAM_START_TIME_DISABLED;
                }
                // Sorting keeps the times in ascending order, which the pairwise overlap checks in
                // displayStartTimes compare; the slot the user clicked may therefore move.
                Arrays.sort(times);
                program.setStartTimes(times);
                displayStartTimes();
                try {
                    DIGSDK.updateProgram(program);
                } catch (Exception e) {
                }
            }
        });
        // Only a slot that holds a time gets the change title and the delete button; an empty slot
        // gets the add title.
        if (times[index] != DIGProgram.PROGRAM_START_TIME_DISABLED) {
            titleTextView.setText(R.string.change_start_time);
            builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deleting writes the disabled marker and re-sorts, so the remaining times
                    // stay ordered. Unlike the OK handler, this one does not catch exceptions from
                    // updateProgram.
                    times[index] = DIGProgram.PROGRAM_START_TIME_DISABLED;
                    Arrays.sort(times);
                    program.setStartTimes(times);
                    displayStartTimes();
                    DIGSDK.updateProgram(program);
                }
            });
        } else {
            titleTextView.setText(R.string.add_start_time);
        }

        // The dialog is shown and kept in MainActivity.self.mDialog only when that reference is
        // set; when it is null, no dialog appears.
        if (MainActivity.self != null) {
            MainActivity.self.mDialog = builder.show();
        }

    }

    /**
     * Launches dialog to select the duration of a valve
     *
     * @param program  the current program of display
     * @param valveNum the index of the valve should have a duration changed, 0 indexed (valve 0 is actually valve 1)
     */
    @Deprecated
    private void editValveDuration(final DIGProgram program, final int valveNum) {
        // Uses a TimePicker as an hours-and-minutes duration picker: 135 minutes opens as 2:15.
        final TimePicker timePicker = new TimePicker(mContext);
        timePicker.setCurrentHour(program.getDurations()[valveNum].getMinutes() / 60);
        timePicker.setCurrentMinute(program.getDurations()[valveNum].getMinutes() % 60);
        AlertDialog.Builder builder = UIHelpers.digAlertBuilder(mContext, mContext.getString(R.string.valve_number_duration_title, valveNum + 1));

        builder.setView(timePicker)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })

                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DIGDuration durations[] = program.getDurations();
                        // Writes into the array returned by getDurations, then passes it back
                        // through setDurations.
                        durations[valveNum].setMinutes(timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute());
                        program.setDurations(durations);

                        displayDurations();

                        DIGSDK.updateProgram(program);
                    }
                });

        if (MainActivity.self != null) {
            MainActivity.self.mDialog = builder.show();
        }
    }

    /**
     * Prepares the hour and minute pickers of the duration dialog
     *
     * @param valveNum    Valve number for which to set the duration
     * @param minutesSelected Total minutes selected in program.duration
     * @param isChained   Is this duration part of a chain with the previous duration, true if it is.
     */
    private void editValveDuration(final int valveNum, final int minutesSelected, final boolean isChained) {

        // Format and load data into dialog's Input fields (hours and minutes)
        final int minutesH = minutesSelected/60;
        // Remainder minutes: 135 gives 2 hours and 15 minutes.
        final int minutesM = minutesSelected-60*minutesH;

        // Sixty labels cover minute values 0 to 59. Thirty hour labels exceed the 13 hour values
        // the picker offers, which NumberPicker accepts as long as each value has a label.
        final String[] displayedMinuteValues = new String[60];
        final String[] displayedHourValues = new String[30];

        int minCounterM = 0;
        int minCounterH = 0;

        // With no whole hours, minute 0 reads as off rather than as 0 minutes.
        if (minutesH == 0){
            displayedMinuteValues[0] = mContext.getString(R.string.off);
            minCounterM = 1;
        }

        for (int i=minCounterM; i<60; i++){
            displayedMinuteValues[i] = mContext.getResources()
                    .getQuantityString(R.plurals.minutes_format, i, i);
        }

        // With no spare minutes, hour 0 reads as ---.
        if (minutesM == 0){
            displayedHourValues[0] = "---";
            minCounterH = 1;
        }

        for (int i=minCounterH; i<30; i++){
            displayedHourValues[i] = mContext.getResources()
                    .getQuantityString(R.plurals.hours_format, i, i);
        }

        // Retrieve dialog
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View customLayout = inflater.inflate(R.layout.dialog_duration_select, null);
        // Hours run from 0 to 12. Minutes reach 59 except at 12 hours, where only 0 is allowed,
        // which caps a duration at 12 hours.
        NumberPicker picker_h = this.initializeDurationNumberPicker(customLayout, R.id.number_picker_hours, 0, 12);
        NumberPicker picker_m = this.initializeDurationNumberPicker(customLayout, R.id.number_picker_minutes, 0, (picker_h.getValue()<12 ? 59:0));
        picker_h.setDisplayedValues(displayedHourValues);
        picker_m.setDisplayedValues(displayedMinuteValues);

        // Setting listener for update of selected values in dialog
        picker_h.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            // As the hour wheel moves, this relabels minute 0 between off and 0 minutes and limits
            // the minute wheel at 12 hours.
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // Hours are larger than 0 -> Minutes are available (OFF is not necessary)
                if (newVal>0) {
                    // If we have increased hour from 0
                    if (oldVal==0) {
                        // Replace "OFF" by "0 minutes" in minute's picker
                        displayedMinuteValues[0] = mContext.getResources()
                                .getQuantityString(R.plurals.minutes_format, 0, 0);
                        picker_m.setDisplayedValues(displayedMinuteValues);
                    }
                    // If we have decreased hours from 12 -> Minutes are available again
                    else if (oldVal==12)
                        picker_m.setMaxValue(59);
                    // If we incremented to 12 hours, can't have minutes
                    if (newVal==12)
                        picker_m.setMaxValue(0);
                }
                // If we decremented to 0 hour:
                else {
                    // With 0 hours, minute 0 means "OFF" again
                    displayedMinuteValues[0] = mContext.getString(R.string.off);

                    if (oldVal==12)
                        picker_m.setMaxValue(59);
                }
            }
        });

        // As minutes move away from 0 or back to it, this relabels hour 0 between --- and 0 hours.
        picker_m.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // Minutes larger than 0 -> Hours are available (OFF is not necessary)
                if (newVal>0) {
                    // If we have increased minute from 0
                    if (oldVal==0) {
                        // Replace "---" by "0 hours" in hour's picker
                        displayedHourValues[0] = mContext.getResources()
                                .getQuantityString(R.plurals.hours_format, 0, 0);
                        picker_h.setDisplayedValues(displayedHourValues);
                    }
                }
                // If 0 minutes we can only consider 0 or more hours
                else {
                    // If there are no minutes, show hours as "---" instead of "OFF"
                    displayedHourValues[0] = "---";
                    picker_h.setDisplayedValues(displayedHourValues);
                }
            }
        });

    }

    // Sub-method initializing in one call all properties of a NumberPicker (hours/minutes) in dialog
    private NumberPicker initializeDurationNumberPicker (View v, int NumPick_resID, int minVal, int maxVal){

        // Applies the range and input settings shared by both duration wheels, and returns the
        // picker so the caller can keep configuring it.
        NumberPicker numberPicker;
        numberPicker = v.findViewById(NumPick_resID);
        numberPicker.setMinValue(minVal);
        numberPicker.setMaxValue(maxVal);
        // With no wrapping, scrolling past the maximum does not jump back to the minimum.
        numberPicker.setWrapSelectorWheel(false);
        // Blocks focus on the picker's inner text field, so values are chosen by scrolling and no
        // soft keyboard opens for typing.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        return numberPicker;
    }

    // Launch dialog to redesigned duration picking
    private void editValveDuration2(final DIGProgram program, final int valveIndex) {
        // Format and load data into dialog's Input fields (hours and minutes)
        int minutesH = program.getDurations()[valveIndex].getMinutes() / 60;
        // Splits the stored total into whole hours and a remainder: 135 gives minutesH 2 and
        // minutesM 15.
        int minutesM = program.getDurations()[valveIndex].getMinutes() - 60 * minutesH;

        String[] displayedMinuteValues = new String[60];
        String[] displayedHourValues = new String[30];

        // Minute 0 reads off only when the hours part is 0, and hour 0 reads --- only when the
        // minutes part is 0. A total of 0 gives both zeros those labels; for 45 minutes, hour 0
        // reads 0 hours.
        for (int i = 0; i < 60; i++) {
            if (i > 0 || minutesH > 0) {
                displayedMinuteValues[i] = mContext.getResources().getQuantityString(R.plurals.minutes_format, i, i);
            } else {
                displayedMinuteValues[i] = mContext.getString(R.string.off);
            }
        }
        for (int i = 0; i < 30; i++) {
            if (i > 0 || minutesM > 0) {
                displayedHourValues[i] = mContext.getResources().getQuantityString(R.plurals.hours_format, i, i);
            } else {
                displayedHourValues[i] = "---";
            }
        }

        // Retrieve dialog
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // The cast requires the inflated layout's root to be a RelativeLayout.
        RelativeLayout customLayout = (RelativeLayout) inflater.inflate(R.layout.dialog_duration_select, null);
        NumberPicker picker_m = customLayout.findViewById(R.id.number_picker_minutes);
        picker_m.setMinValue(0);
        picker_m.setMaxValue(59);
        picker_m.setWrapSelectorWheel(false);
        picker_m.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker_m.setDisplayedValues(displayedMinuteValues);
        NumberPicker picker_h = customLayout.findViewById(R.id.number_picker_hours);
        picker_h.setMinValue(0);
        // Hour range 0 to 12; the 30 hour labels exceed the 13 values needed, which NumberPicker
        // allows.
        picker_h.setMaxValue(12);
        picker_h.setWrapSelectorWheel(false);
        picker_h.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker_h.setDisplayedValues(displayedHourValues);

        // Wrapping is off, so out-of-range values are clamped. A stored 800 minutes gives hours
        // 13, shown as 12, and the check below forces minutes from 20 to 0, so the dialog shows 12
        // hours.
        picker_h.setValue(minutesH);
        picker_m.setValue(minutesM);
        // At 12 hours only 0 minutes is allowed, and minute 0 is relabeled 0 minutes because the
        // hours part is nonzero.
        if (picker_h.getValue() == 12) {
            picker_m.setValue(0);
            picker_m.setMaxValue(0);
            displayedMinuteValues[0] = mContext.getResources().getQuantityString(R.plurals.minutes_format, 0, 0);
            picker_m.setDisplayedValues(displayedMinuteValues);
        }
        picker_m.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // Minute changes only relabel hour 0: any nonzero minute makes it read 0 hours,
                // and minute 0 makes it read --- again.
                if (newVal != 0) {
                    displayedHourValues[0] = mContext.getResources().getQuantityString(R.plurals.hours_format, 0, 0);
                    picker_h.setDisplayedValues(displayedHourValues);

                    // move the wheel away and back so the new labels are redrawn
                    int selectedHours = picker_h.getValue();
                    picker_h.setValue(picker_h.getMaxValue());
                    picker_h.setValue(picker_h.getMinValue() + 1);
                    picker_h.setValue(selectedHours);


                } else if (newVal == 0) {
                    displayedHourValues[0] = "---";
                    picker_h.setDisplayedValues(displayedHourValues);

                    int selectedHours = picker_h.getValue();
                    picker_h.setValue(picker_h.getMaxValue());
                    picker_h.setValue(picker_h.getMinValue() + 1);
                    picker_h.setValue(selectedHours);


                }
            }
        });
        picker_h.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // Hour changes set the minute limit and the minute-0 label. Hours 1 to 11 allow 0
                // to 59 with 0 minutes, hour 0 allows 0 to 59 with off, and hour 12 forces minutes
                // to 0 and caps them there.
                if (newVal != 0 && newVal != 12) {
                    picker_m.setMaxValue(59);
                    displayedMinuteValues[0] = mContext.getResources().getQuantityString(R.plurals.minutes_format, 0, 0);
                    picker_m.setDisplayedValues(displayedMinuteValues);

                    // The same redraw hop is used for the minute wheel. setMaxValue(59) runs
                    // first, so after coming down from 12 hours the hop to min + 1 is in range.
                    // setValue does not fire the change listener, so the hop cannot trigger the
                    // other wheel's listener.
                    int selectedMinutes = picker_m.getValue();
                    picker_m.setValue(picker_m.getMaxValue());
                    picker_m.setValue(picker_m.getMinValue() + 1);
                    picker_m.setValue(selectedMinutes);


                } else if (newVal == 0) {
                    picker_m.setMaxValue(59);
                    displayedMinuteValues[0] = mContext.getString(R.string.off);
                    picker_m.setDisplayedValues(displayedMinuteValues);

                    int selectedMinutes = picker_m.getValue();
                    picker_m.setValue(picker_m.getMaxValue());
                    picker_m.setValue(picker_m.getMinValue() + 1);
                    picker_m.setValue(selectedMinutes);

                } else if (newVal == 12) {
                    // Setting the value before shrinking the maximum leaves the minute wheel at 0;
                    // the minute-0 label is left as it was.
                    picker_m.setValue(0);
                    picker_m.setMaxValue(0);
                }
            }
        });

        // One-element array, so the click listener can flip the chained flag that the OK handler
        // reads later.
        final Boolean[] isChained = new Boolean[1];
        final ImageView chainButton = customLayout.findViewById(R.id.duration_selection_chain);
        // Only valves after the first can chain, because displayDurations draws a chained valve
        // from the state of the valve before it. The first valve always saves as not chained.
        if (valveIndex > 0) {
            chainButton.setVisibility(View.VISIBLE);
            isChained[0] = program.getDurations()[valveIndex].isChained();
            // A chained valve's wheels are disabled and greyed, and the chain button is filled
            // with the primary color; an unchained valve gets the reverse.
            if (isChained[0]) {
                chainButton.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(), R.color.colorPrimary, null));
                chainButton.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_selected, null));

                picker_h.setEnabled(false);
                picker_m.setEnabled(false);
                customLayout.findViewById(R.id.duration_selection_frame).setForeground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.foreground_disabled, null));


            } else {
                chainButton.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_selected, null));
                chainButton.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.colorPrimary, null));

                picker_h.setEnabled(true);
                picker_m.setEnabled(true);
                customLayout.findViewById(R.id.duration_selection_frame).setForeground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.foreground_enabled, null));
            }
            chainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the flag and repaints the button and wheels as in the initial setup;
                    // nothing is saved until OK.
                    isChained[0] = !isChained[0];
                    if (isChained[0]) {
                        chainButton.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(), R.color.colorPrimary, null));
                        chainButton.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_selected, null));

                        picker_h.setEnabled(false);
                        picker_m.setEnabled(false);
                        customLayout.findViewById(R.id.duration_selection_frame).setForeground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.foreground_disabled, null));

                    } else {
                        chainButton.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_selected, null));
                        chainButton.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.colorPrimary, null));

                        picker_h.setEnabled(true);
                        picker_m.setEnabled(true);
                        customLayout.findViewById(R.id.duration_selection_frame).setForeground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.foreground_enabled, null));

                    }
                }
            });
        } else {
            chainButton.setVisibility(View.GONE);
            isChained[0] = false;
        }

        AlertDialog.Builder builder = UIHelpers.digAlertBuilder(mContext, mContext.getString(R.string.valve_number_duration_title, valveIndex + 1));
        builder.setView(customLayout)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })

                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saves both the picked minutes and the chained flag, including minutes
                        // left on the disabled wheels of a chained valve.
                        DIGDuration durations[] = program.getDurations();
                        durations[valveIndex].setMinutes(picker_h.getValue() * 60 + picker_m.getValue());
                        durations[valveIndex].setChained(isChained[0]);
                        program.setDurations(durations);

                        // Start times are redrawn too, because their overlap coloring uses the
                        // total of the unchained durations.
                        displayDurations();
                        displayStartTimes();

                        // Exceptions from updateProgram are dropped, as in the other handlers that
                        // wrap this call.
                        try {
                            DIGSDK.updateProgram(program);
                        } catch (Exception e) {
                        }
                    }
                });

        if (MainActivity.self != null) {
            MainActivity.self.mDialog = builder.show();
        }
    }


    //displays the proper UI depending on the selected program type and handles all input
    private void displayProgramType() {
        // Rebuilds the schedule-type area for the selected program. It hides all three option
        // panels, then for the program's type shows that panel, styles the three type buttons and
        // attaches handlers. Each handler captures this program and checks interactionEnabled when
        // clicked.
        final DIGProgram program = programs[selectedProgramIndex];

        //hide all program types to start
        weeklyOptions.setVisibility(View.GONE);
        evenOddOptions.setVisibility(View.GONE);
        cyclicalOptions.setVisibility(View.GONE);


        //take action depending on the selected type of program
        switch (program.getProgramType()) {
            // For the weekly type, handlers go only on the even/odd and cyclical type buttons.
            case DIGProgram.PROGRAM_TYPE_WEEKLY: {
                //sets listeners for the toggle and program type button
                programTypeEvenOdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (interactionEnabled)
                            selectProgramType(program, DIGProgram.PROGRAM_TYPE_EVEN_ODD);
                    }
                });
                programTypeCyclical.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (interactionEnabled)
                            selectProgramType(program, DIGProgram.PROGRAM_TYPE_CYCLICAL);
                    }
                });
                //show the weekly program options (toggle through days of week)
                weeklyOptions.setVisibility(View.VISIBLE);
                // The buttons are listed in day order 0 to 6, matching the indexes of
                // getDaysOfWeek.
                days = UIHelpers.findViewsByIds(rootView, R.id.program_weekly_day0, R.id.program_weekly_day1, R.id.program_weekly_day2, R.id.program_weekly_day3, R.id.program_weekly_day4, R.id.program_weekly_day5, R.id.program_weekly_day6); //list of buttons including correct day text on each button
                Calendar cal = Calendar.getInstance();
                Locale locale = MyApplication.getInstance().getStringLocale();
                // The loop runs over getDaysOfWeek().length, so that array must not be longer than
                // the seven buttons.
                for (int i = 0; i < program.getDaysOfWeek().length; i++) {
                    if (program.getDaysOfWeek()[i]) {
                        // Selected days use the shared circle drawable recolored by
                        // setProgramColors; unselected days get a freshly loaded
                        // background_circle.
                        days.get(i).setBackground(backgroundCircleSelected);
                        ((TextView) days.get(i)).setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_selected, null));
                    } else {
                        days.get(i).setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_circle, null));
                        ((TextView) days.get(i)).setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_unselected, null));
                    }

                    // The label for slot i comes from Calendar day i + 1, so slot 0 shows the
                    // locale's short name for Sunday, uppercased in the app's string locale.
                    cal.set(Calendar.DAY_OF_WEEK, (i + 1));
                    ((TextView) days.get(i)).setText(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale).toUpperCase(locale));
                    ViewGroup.LayoutParams params = days.get(i).getLayoutParams();
                    float scale = mContext.getResources().getDisplayMetrics().density;
                    // 40 dp in pixels, truncated: at density 3, each day button becomes 120 by 120
                    // px.
                    params.width = (int) (40 * scale);
                    params.height = (int) (40 * scale);
                    days.get(i).setLayoutParams(params);
                }
                days.get(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (interactionEnabled)
                            selectDayToggle(program, 0);
                    }
                });
                days.get(1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (interactionEnabled)
                            selectDayToggle(program, 1);
                    }
                });
                days.get(2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (interactionEnabled)
                            selectDayToggle(program, 2);
                    }
                });
                days.get(3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (interactionEnabled)
                            selectDayToggle(program, 3);
                    }
                });
                days.get(4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (interactionEnabled)
                            selectDayToggle(program, 4);
                    }
                });
                days.get(5).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (interactionEnabled)
                            selectDayToggle(program, 5);
                    }
                });
                days.get(6).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (interactionEnabled)
                            selectDayToggle(program, 6);
                    }
                });
                // Marks weekly as selected: filled start segment with selected text color, the
                // other two segments outlined.
                programTypeWeekly.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_start_selected, null));
                ((TextView) programTypeWeekly).setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_selected, null));
                programTypeEvenOdd.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_center, null));
                ((TextView) programTypeEvenOdd).setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_unselected, null));
                programTypeCyclical.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_end, null));
                ((TextView) programTypeCyclical).setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_unselected, null));
                break;
            }
            // For the even/odd type, handlers go on the weekly and cyclical buttons.
            case DIGProgram.PROGRAM_TYPE_EVEN_ODD: {
                //sets listeners for the toggle and program type button
                programTypeWeekly.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (interactionEnabled)
                            selectProgramType(program, DIGProgram.PROGRAM_TYPE_WEEKLY);
                    }
                });
                programTypeCyclical.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (interactionEnabled)
                            selectProgramType(program, DIGProgram.PROGRAM_TYPE_CYCLICAL);
                    }
                });
                //show the even/odd program options (select even or odd buttons)
                evenOddOptions.setVisibility(View.VISIBLE);
                evenDaysButton = evenOddOptions.findViewById(R.id.even_days);
                oddDaysButton = evenOddOptions.findViewById(R.id.odd_days);
                // Only the unselected button of the even/odd pair gets a click handler here.
                if (program.isEvenDays()) {
                    evenDaysButton.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_start_selected, null));
                    ((TextView) evenDaysButton).setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_selected, null));
                    oddDaysButton.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_end, null));
                    ((TextView) oddDaysButton).setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_unselected, null));
                    oddDaysButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (interactionEnabled)
                                selectEvenOdd(program, false);
                        }
                    });
                } else {
                    oddDaysButton.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_end_selected, null));
                    ((TextView) oddDaysButton).setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_selected, null));
                    evenDaysButton.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_start, null));
                    ((TextView) evenDaysButton).setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_unselected, null));
                    evenDaysButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (interactionEnabled)
                                selectEvenOdd(program, true);
                        }
                    });
                }
                programTypeWeekly.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_start, null));
                ((TextView) programTypeWeekly).setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_unselected, null));
                programTypeEvenOdd.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_center_selected, null));
                ((TextView) programTypeEvenOdd).setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_selected, null));
                programTypeCyclical.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_end, null));
                ((TextView) programTypeCyclical).setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_unselected, null));
                break;
            }
            // For the cyclical type, handlers go on the weekly and even/odd buttons.
            case DIGProgram.PROGRAM_TYPE_CYCLICAL: {
                //sets listeners for the toggle and program type button
                programTypeWeekly.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (interactionEnabled)
                            selectProgramType(program, DIGProgram.PROGRAM_TYPE_WEEKLY);
                    }
                });
                programTypeEvenOdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (interactionEnabled)
                            selectProgramType(program, DIGProgram.PROGRAM_TYPE_EVEN_ODD);
                    }
                });
                //show the cyclical program options (interval and start date, each set in a popup)
                cyclicalOptions.setVisibility(View.VISIBLE);
                cyclicalStartDateButton.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_border, null));
                cyclicalIntervalButton.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_border, null));
                // An interval of 1 shows the every-day string; other values use the plural format,
                // so 3 gives the three-days form.
                int currentInterval = program.getCyclicalPeriod();
                String intervalText = "";
                if (currentInterval == 1) {
                    intervalText = mContext.getResources().getString(R.string.every_day);
                } else {
                    intervalText = mContext.getResources().getQuantityString(R.plurals.cyclical_period_format, currentInterval, currentInterval);

                }
                ((TextView) cyclicalIntervalButton).setText(intervalText);
                // Formats the stored start instant as a date, using the app's pattern and string
                // locale, inside the button text.
                com.jalsatra.date.DateFormat dateFormat = com.jalsatra.date.DateFormat.getInstance(mContext.getString(R.string.cyclic_start_date_format), MyApplication.getInstance().getStringLocale());
                LocalDate localDate = LocalDate.fromTimeInMillis(program.getCyclicalStartDate());
                String formattedDate = dateFormat.format(localDate);
                String cyclicStartDateButtonText = mContext.getString(R.string.cyclic_start_date_button_format, formattedDate);
                ((TextView) cyclicalStartDateButton).setText(cyclicStartDateButtonText);

                cyclicalIntervalButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (interactionEnabled) {
                            // Thirty labels for values 1 to 30, with items[i] naming i + 1 days,
                            // matching the picker range set next.
                            String[] items = new String[30];
                            for (int i = 0; i < 30; i++) {
                                items[i] = mContext.getResources().getQuantityString(R.plurals.days_format, i + 1, i + 1);
                            }
                            final NumberPicker picker = new NumberPicker(mContext);
                            picker.setMaxValue(30);
                            picker.setMinValue(1);
                            picker.setDisplayedValues(items);
                            picker.setWrapSelectorWheel(false);
                            // Opens at the interval captured when the panel was drawn; because
                            // wrapping is off, a value outside 1 to 30 is clamped.
                            picker.setValue(currentInterval);
                            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                            AlertDialog.Builder builder = UIHelpers.digAlertBuilder(mContext, R.string.run_every);
                            builder.setView(picker)
                                    .setNegativeButton(R.string.cancel, UIHelpers.DIALOG_ON_CLICK_DISMISS_LISTENER)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            selectCyclicalInterval(program, picker.getValue());
                                        }
                                    });

                            if (MainActivity.self != null) {
                                MainActivity.self.mDialog = builder.show();
                            }
                        }
                    }
                });
                cyclicalStartDateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (interactionEnabled) {
                            final DatePicker picker = new DatePicker(mContext);
                            LocalDate localDate = LocalDate.fromTimeInMillis(program.getCyclicalStartDate());
                            // DatePicker counts months from 0, so the stored month is reduced by
                            // one.
                            picker.updateDate(localDate.getYear(), localDate.getMonth() - 1, localDate.getDay());
                            AlertDialog.Builder builder = UIHelpers.digAlertBuilder(mContext, R.string.start_date);
                            builder.setView(picker)
                                    .setNegativeButton(R.string.cancel, UIHelpers.DIALOG_ON_CLICK_DISMISS_LISTENER)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Calendar calendar = Calendar.getInstance();
                                            // Only year, month and day are replaced, so the
                                            // Calendar keeps the current time of day, which
                                            // selectCyclicalStartDate stores with the date.
                                            calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                                            selectCyclicalStartDate(program, calendar);
                                        }
                                    });
                            if (MainActivity.self != null) {
                                MainActivity.self.mDialog = builder.show();
                            }
                        }
                    }
                });
                programTypeWeekly.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_start, null));
                ((TextView) programTypeWeekly).setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_unselected, null));
                programTypeEvenOdd.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_center, null));
                ((TextView) programTypeEvenOdd).setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_unselected, null));
                programTypeCyclical.setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_end_selected, null));
                ((TextView) programTypeCyclical).setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_selected, null));
                break;
            }
            // Any other type value shows the weekly panel without drawing or wiring its day
            // buttons, and leaves the type buttons as they were.
            default:
                weeklyOptions.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Wraps one start-time slot view and its text. It remembers the click listener so that
     * clickability can be turned off and on again without losing it.
     */
    private static class StartTimeViewHolder {
        private View mStartTimeView;
        private TextView mStartTimeTextView;
        private View.OnClickListener mOnClickListener;

        public StartTimeViewHolder(View startTimeView, boolean interactionEnabled, View.OnClickListener onClickListener) {
            mStartTimeView = startTimeView;
            mStartTimeTextView = startTimeView.findViewById(R.id.program_start_times_time_timetext);
            // The listener is attached only when interaction is enabled at construction time, but
            // it is stored either way.
            mStartTimeView.setOnClickListener(interactionEnabled ? onClickListener : null);
            mStartTimeView.setClickable(interactionEnabled);
            mStartTimeView.setFocusable(interactionEnabled);
            mOnClickListener = onClickListener;
        }

        public void setText(String text) {
            mStartTimeTextView.setText(text);
        }

        public void setVisibility(int visibility) {
            mStartTimeView.setVisibility(visibility);
        }

        /**
         * Replaces the stored listener and attaches it only if the view is currently clickable.
         */
        public void setOnClickListener(View.OnClickListener listener) {
            mOnClickListener = listener;
            mStartTimeView.setOnClickListener(mStartTimeView.isClickable() ? listener : null);
        }

        /**
         * Turning clickability on restores the stored listener; turning it off detaches it.
         */
        public void setClickable(boolean clickable) {
            mStartTimeView.setOnClickListener(!clickable ? null : mOnClickListener);
            mStartTimeView.setClickable(clickable);
            mStartTimeView.setFocusable(clickable);
        }

        public void setTextColor(int color) {
            mStartTimeTextView.setTextColor(color);
        }
    }

    // method to display start times in the proper round box button
    private void displayStartTimes() {
        // Rebuilds the five start-time slots for the selected program. It labels each set time,
        // hides empty ones and colors overlaps red; when fewer than five times are set and switch
        // input is on, the add button replaces the last slot.
        final DIGProgram program = programs[selectedProgramIndex];
        // New holders are made on each call, each capturing the current program and the current
        // interactionEnabled value.
        ArrayList<StartTimeViewHolder> startTimeViewHolders = new ArrayList<>(5);
        startTimeViewHolders.add(new StartTimeViewHolder(rootView.findViewById(R.id.start_time_0), interactionEnabled, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editStartTime(program, 0);
            }
        }));
        startTimeViewHolders.add(new StartTimeViewHolder(rootView.findViewById(R.id.start_time_1), interactionEnabled, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editStartTime(program, 1);
            }
        }));
        startTimeViewHolders.add(new StartTimeViewHolder(rootView.findViewById(R.id.start_time_2), interactionEnabled, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editStartTime(program, 2);
            }
        }));
        startTimeViewHolders.add(new StartTimeViewHolder(rootView.findViewById(R.id.start_time_3), interactionEnabled, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editStartTime(program, 3);
            }
        }));
        startTimeViewHolders.add(new StartTimeViewHolder(rootView.findViewById(R.id.start_time_4), interactionEnabled, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editStartTime(program, 4);
            }
        }));
        // The add button always edits slot 4, the slot it replaces on screen while fewer than five
        // times are shown.
        startTimesButton = rootView.findViewById(R.id.start_time_button);
        startTimesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (interactionEnabled)
                    editStartTime(program, 4);
            }
        });
        // The add button's inner view always gets the selected border, in the current program
        // color.
        startTimesButton.findViewById(R.id.start_times_button_button).setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_border_selected, null));
        DIGDuration[] durations = program.getDurations();
        int totalDuration = 0; // chained durations are not added to the program's total duration
        // Example: durations 30, chained 30 and 15 give a total of 45.
        for (DIGDuration d : durations) {
            if (!d.isChained()){
                totalDuration += d.getMinutes();
            }
        }

        int startTimes[] = program.getStartTimes();
        int startTimesCount = 0;
        // A slot counts as empty when its hour falls outside 0 to 23: 1500 minutes gives hour 25.
        for (int i = 0; i < startTimes.length; i++) {
            int minutes24 = startTimes[i];
            int hours24 = minutes24 / 60;
            // Empty slots are made INVISIBLE, so they keep their place in the row.
            if (hours24 < 0 || hours24 >= 24) {
                startTimeViewHolders.get(i).setText("");
                startTimeViewHolders.get(i).setVisibility(View.INVISIBLE);
            } else {
                startTimesCount++;
                String displayText = "";
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, hours24);
                // Remainder minutes: 390 gives 6:30.
                cal.set(Calendar.MINUTE, minutes24 - hours24 * 60);
                if (android.text.format.DateFormat.is24HourFormat(mContext)) {
                    String timePattern = mContext.getString(R.string.time_24_format);
                    // The 24-hour display formats cal with the app's 24-hour pattern and places it
                    // in the start-time string.
                    displayText = String.format(mContext.getString(R.string.start_time_format_24), android.text.format.DateFormat.format(timePattern, cal));
                } else {
                    String timePattern = mContext.getString(R.string.time_12_format);
                    String amPm = "";
                    // AM or PM comes from the 24-hour value, not from the pattern: hour 12 is PM
                    // and hour 0 is AM.
                    if (hours24 < 12) {
                        amPm = mContext.getString(R.string.start_time_am);
                    } else {
                        amPm = mContext.getString(R.string.start_time_pm);
                    }
                    displayText = String.format(mContext.getString(R.string.start_time_format_12), android.text.format.DateFormat.format(timePattern, cal), amPm);
                }
                startTimeViewHolders.get(i).setText(displayText);
                startTimeViewHolders.get(i).setVisibility(View.VISIBLE);

                // A slot turns red when the previous start plus the total unchained watering
                // reaches past this start on the same day.
                // Example: 360 + 45 = 405 is later than 390, so the 06:30 slot is red.
                if (i > 0 && startTimes[i - 1] + totalDuration > startTimes[i]) {
                    startTimeViewHolders.get(i).setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.redColor, null));
                } else {
                    startTimeViewHolders.get(i).setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_unselected, null));
                }
            }
        }
        // The wrap check needs at least two shown times and reads the last one at index
        // startTimesCount - 1. It relies on the shown times sitting first, in ascending order.
        if (startTimesCount > 1) {
            //check that first and last timeslots don't overlap in next valid period by checking duration total minutes + last timeslot > 24 hours + first timeslot
            if (hasConsecutiveDays(program) && startTimes[startTimesCount - 1] + totalDuration - Time.MINUTES_IN_DAY > startTimes[0]) {
                startTimeViewHolders.get(0).setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.redColor, null));
            }
        }

        // When a slot is free and switch input is on, the add button shows and the fifth slot is
        // GONE. Otherwise the fifth slot is made visible, with empty text when it holds no time.
        if (startTimesCount < startTimeViewHolders.size() && switchInteractionEnabled) {
            //start times add button
            startTimesButton.setVisibility(View.VISIBLE);
            startTimeViewHolders.get(startTimeViewHolders.size() - 1).setVisibility(View.GONE);
        } else {
            //start times add button
            startTimesButton.setVisibility(View.GONE);
            startTimeViewHolders.get(startTimeViewHolders.size() - 1).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Modulo that is never negative for a positive mod: mod(-1, 7) gives -1 % 7 = -1, plus 7 = 6.
     */
    private int mod(int value, int mod) {
        int ret = value % mod;
        if (ret < 0) {
            ret += mod;
        }
        return ret;
    }

    /**
     * True when the program can run on two days in a row, the only case in which the wrap check in
     * displayStartTimes applies.
     */
    private boolean hasConsecutiveDays(DIGProgram program) {
        switch (program.getProgramType()) {
            case DIGProgram.PROGRAM_TYPE_CYCLICAL: {
                // The cyclical type counts only with a period of 1 day.
                return program.getCyclicalPeriod() == 1;
            }
            case DIGProgram.PROGRAM_TYPE_WEEKLY: {
                boolean daysOfWeek[] = program.getDaysOfWeek();
                // Any selected day with a selected neighbour counts, wrapping around the week:
                // Sunday (0) and Saturday (6) are neighbours, while Monday and Wednesday alone are
                // not.
                for (int i = 0; i < 7; i++) {
                    if (daysOfWeek[i]) {
                        if (daysOfWeek[mod(i + 1, 7)] || daysOfWeek[mod(i - 1, 7)]) {
                            return true;
                        }
                    }
                }
                return false;
            }
            // Even/odd and any other type return false.
            default: {
                return false;
            }
        }


    }

    //method to display valve numbers and durations on the buttons
    private void displayDurations() {
        // Rebuilds the durations pager from scratch. It inflates one page of six slots per six
        // valves, fills each slot, installs a new adapter and tab strip, wires the clicks and
        // returns to the last viewed page.
        final DIGProgram program = programs[selectedProgramIndex];
        durations = new ArrayList<>();
        // This local count, taken from the program's durations, shadows the numValves field.
        int numValves = program.getDurations().length;

        ViewPager viewPager = rootView.findViewById(R.id.durations_pager);
        ArrayList<View> pageContents = new ArrayList<View>();
        // whether the preceding valve runs; chained valves show the same state
        boolean previousActive = false;
        // The page count rounds up: 8 valves give (8 + 5) / 6 = 2 pages, 6 give 1, and 0 give
        // none.
        for(int p = 0; p < (numValves + 5) / 6; p++) {
            View pageView = LayoutInflater.from(mContext).inflate(R.layout.program_durations_page, null, false);
            pageContents.add(pageView);
            durations.add(pageView.findViewById(R.id.duration_0));
            durations.add(pageView.findViewById(R.id.duration_1));
            durations.add(pageView.findViewById(R.id.duration_2));
            durations.add(pageView.findViewById(R.id.duration_3));
            durations.add(pageView.findViewById(R.id.duration_4));
            durations.add(pageView.findViewById(R.id.duration_5));

            // durations holds 6 * (p + 1) views at this point, so each pass fills only the six
            // slots of page p. The program's durations, loaded after the view was made, give the
            // valve count.
            for(int i = p * 6; i < program.getDurations().length && i < durations.size(); i++) {
                ((TextView) durations.get(i).findViewById(R.id.duration_valve_number)).setText(String.format(MyApplication.getInstance().getStringLocale(), "%d", i + 1));

                // A null entry is drawn as an unchained valve with 0 minutes, which shows as off.
                boolean isChained = false;
                int minutes = 0;

                if (program.getDurations()[i] != null) {
                    minutes = program.getDurations()[i].getMinutes();
                    isChained = program.getDurations()[i].isChained();
                }

                // A chained valve hides its time and shows the chain mark. Chained valves never
                // change previousActive, so a run of them follows the last unchained valve before
                // it, even across page boundaries.
                if (isChained) {
                    durations.get(i).findViewById(R.id.valve_chain).setVisibility(View.VISIBLE);
                    durations.get(i).findViewById(R.id.duration_valve_duration).setVisibility(View.GONE);
                    if (previousActive) {
                        durations.get(i).findViewById(R.id.duration_valve_button).setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_border_selected, null));
                    } else {
                        durations.get(i).findViewById(R.id.duration_valve_button).setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_border_disabled, null));
                    }
                } else {
                    durations.get(i).findViewById(R.id.valve_chain).setVisibility(View.GONE);
                    durations.get(i).findViewById(R.id.duration_valve_duration).setVisibility(View.VISIBLE);
                    // Nonzero minutes show as HH:MM (75 gives 01:15) and mark any following
                    // chained valves as active.
                    if (minutes != 0) {
                        String time = String.format("%02d", minutes / 60) + ":" + String.format("%02d", minutes % 60);

                        ((TextView) durations.get(i).findViewById(R.id.duration_valve_duration)).setText(time);
                        durations.get(i).findViewById(R.id.duration_valve_button).setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_border_selected, null));
                        previousActive = true;
                    } else {
                        ((TextView) durations.get(i).findViewById(R.id.duration_valve_duration)).setText(R.string.off);
                        durations.get(i).findViewById(R.id.duration_valve_button).setBackground(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.background_round_border_disabled, null));
                        previousActive = false;
                    }
                }
                // Slots past the last valve are not touched and keep the visibility the page
                // layout gives them.
                durations.get(i).setVisibility(View.VISIBLE);
                }
        }

        // The listener added below on the last draw is dropped; setupWithViewPager adds the tabs' own again.
        viewPager.clearOnPageChangeListeners();
        // A new adapter holding the freshly inflated pages replaces the old one on every redraw.
        viewPager.setAdapter(new CustomPageAdapter(mContext, pageContents));
        final TabLayout tabLayout = rootView.findViewById(R.id.duration_tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        // INVISIBLE rather than GONE keeps the tab strip's space when there is one page or none.
        if(pageContents.size() < 2) {
            tabLayout.setVisibility(View.INVISIBLE);
        }
        else {
            tabLayout.setVisibility(View.VISIBLE);
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Remembers the page so the next redraw can return to it.
                durationPageIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // durations is flat across pages, so indexOf gives the valve index: slot 2 on the second
        // page is index 8, which is valve 9.
        for(int i = 0; i < durations.size() && i < program.getDurations().length; i++) {
            durations.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (interactionEnabled)
                        editValveDuration2(program, durations.indexOf(v));

                }
            });
        }
        // ViewPager clamps this index to the new page count, so a program with fewer pages opens
        // on its last page.
        viewPager.setCurrentItem(durationPageIndex);
    }

    /**
     * Serves prebuilt page views by position. A view is added to the pager when its page is
     * requested and removed when the page is destroyed.
     */
    class CustomPageAdapter extends PagerAdapter {
        private Context mContext;
        private ArrayList<View> pageViews;

        public CustomPageAdapter(Context mContext, ArrayList<View> pageViews) {
            this.mContext = mContext;
            this.pageViews = pageViews;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // The View itself is returned as the page key, which isViewFromObject then matches by
            // equality.
            collection.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }

}
