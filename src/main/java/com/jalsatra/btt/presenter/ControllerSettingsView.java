/*
 * Fills the controller settings screen from a DIGController and wires each row to edit it.
 * updateController stores the controller and runs showSettings, which sets every switch, label and
 * click handler from the controller's current values. Most edits follow one order: change the
 * local controller, redraw with showSettings where a label depends on it, then call the matching
 * DIGSDK update. The budget, scheduled off dates and history rows open their own fragments in
 * R.id.fragment_container on the back stack. The picture and password rows rely on
 * MainActivity.self for the camera request and shared preferences.
 */
package com.jalsatra.btt.presenter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentTransaction;

import com.jalsatra.btt.ControllerImage;
import com.jalsatra.btt.Helpers;
import com.jalsatra.btt.MainActivity;
import com.jalsatra.btt.MyApplication;
import com.jalsatra.btt.R;
import com.jalsatra.btt.UIHelpers;
import com.jalsatra.btt.api.highlevel.ControllerHistory;
import com.jalsatra.btt.api.highlevel.DIGController;
import com.jalsatra.btt.api.highlevel.DIGSDK;
import com.jalsatra.btt.api.highlevel.DIGScheduledOffDate;
import com.jalsatra.btt.fragment.BudgetFragment;
import com.jalsatra.btt.fragment.HistoryFragment;
import com.jalsatra.btt.fragment.ScheduledOffDatesFragment;
import com.jalsatra.btt.widget.BypassedSwitchCompat;
import com.jalsatra.date.LocalDate;

import java.util.Calendar;
import java.util.Locale;

public class ControllerSettingsView {

    /**
     * Screen layout; the dividers beside the optional switches are looked up from it on each
     * redraw.
     */
    private View rootView;
    private SwitchCompat systemActive;
    private SwitchCompat masterValve;
    private SwitchCompat rainSensor;
    private View rainDelay;
    private View budget;
    private View scheduledOffDates;
    private View history;
    private View setName;
    private View setPicture;
    private View setPassword;
    private TextView versionTextView;
    private TextView buildTextView;
    private Context mContext;
    private DIGController controller;
    /**
     * Request code passed with the camera request from the picture row.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;

    /**
     * Looks up all row views once; later redraws only change their contents and handlers.
     */
    public ControllerSettingsView(Context context, View rootView){
        mContext = context;
        this.rootView = rootView;
        systemActive = rootView.findViewById(R.id.controller_settings_system_active_switch);
        masterValve = this.rootView.findViewById(R.id.controller_settings_master_valve_switch);
        rainSensor = this.rootView.findViewById(R.id.controller_settings_rain_sensor_switch);
        rainDelay = this.rootView.findViewById(R.id.controller_settings_list_options_item_rain_delay);
        budget = this.rootView.findViewById(R.id.controller_settings_list_options_item_budget);
        scheduledOffDates = this.rootView.findViewById(R.id.controller_settings_list_options_scheduled_off_dates);
        history = this.rootView.findViewById(R.id.controller_settings_list_options_history);
        setName = this.rootView.findViewById(R.id.controller_settings_list_options_set_name);
        setPicture = this.rootView.findViewById(R.id.controller_settings_list_options_set_picture);
        setPassword = this.rootView.findViewById(R.id.controller_settings_list_options_set_password);
        versionTextView = this.rootView.findViewById(R.id.version);
        buildTextView = this.rootView.findViewById(R.id.build);
    }

    /**
     * Must be called before the screen shows data, since showSettings reads the controller
     * throughout.
     */
    public void updateController(DIGController controller){
        this.controller = controller;
        showSettings();
    }

    /**
     * Called again after each edit. It rewrites every label and sets each row's click listener
     * again, which replaces the previous one on that view.
     */
    private void showSettings(){
        ((BypassedSwitchCompat) systemActive).setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes the new state locally, sends it with DIGSDK.updateSystemActive, then
                // redraws so the other rows reflect the change.
                controller.setSystemActive(isChecked);
                DIGSDK.updateSystemActive();
                showSettings();
            }
        }, true);
        systemActive.setChecked(controller.isSystemActive());
        UIHelpers.setSwitchColor(mContext, systemActive);
        UIHelpers.setSwitchColor(mContext, masterValve);
        // The master valve switch and its divider are shown only when the controller reports a
        // valve; otherwise both are GONE, so no empty row is left.
        if(controller.hasMasterValve()){
            masterValve.setChecked(controller.isMasterValveOn());
            masterValve.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.controller_settings_master_valve_divider).setVisibility(View.VISIBLE);
            ((BypassedSwitchCompat) masterValve).setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only the local value and the device update change here; the screen is not
                    // redrawn. Any exception from the update is caught, so the switch keeps its
                    // new position.
                    controller.setMasterValveOn(isChecked);
                    try {
                        DIGSDK.updateMasterValveOn();
                    } catch (Exception e){}
                }
            }, true);
        } else {
            masterValve.setVisibility(View.GONE);
            rootView.findViewById(R.id.controller_settings_master_valve_divider).setVisibility(View.GONE);
        }
        UIHelpers.setSwitchColor(mContext, rainSensor);
        // Same pattern as the master valve: the row and its divider appear only when a rain sensor
        // exists.
        if(controller.hasRainSensor()){
            rainSensor.setChecked(controller.isRainSensorActive());
            rainSensor.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.controller_settings_rain_sensor_divider).setVisibility(View.VISIBLE);
            ((BypassedSwitchCompat) rainSensor).setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    controller.setRainSensorActive(isChecked);
                    try {
                        DIGSDK.updateRainSensorActive();
                    } catch (Exception e){}
                }
            }, true);
        } else {
            rainSensor.setVisibility(View.GONE);
            rootView.findViewById(R.id.controller_settings_rain_sensor_divider).setVisibility(View.GONE);
        }
        ((TextView)rainDelay.findViewById(R.id.list_option_item_label)).setText(R.string.rain_delay);
        int rainDelayDays = controller.getRainDelay();
        String rainDelayLabel;
        // Zero or negative days show the off string. Otherwise the plural resource picks the form
        // by count, so 1 uses the singular entry and 3 the plural one.
        if(rainDelayDays < 1) {
            rainDelayLabel = mContext.getString(R.string.off);
        } else {
            rainDelayLabel = mContext.getResources().getQuantityString(R.plurals.days_format, rainDelayDays, rainDelayDays);
        }
        ((TextView)rainDelay.findViewById(R.id.list_option_item_details)).setText(rainDelayLabel);
        rainDelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picker position i means i days of delay, from 0 to 99, with position 0 labelled
                // off to match the row label.
                String[] options = new String[100];
                for(int i = 0; i < 100; i++){
                    if(i == 0) {
                        options[i] = mContext.getString(R.string.off);
                    } else {
                        options[i] = mContext.getResources().getQuantityString(R.plurals.days_format, i, i);
                    }
                }
                final NumberPicker rainDelayPicker = new NumberPicker(mContext);
                rainDelayPicker.setMaxValue(99);
                rainDelayPicker.setMinValue(0);
                rainDelayPicker.setDisplayedValues(options);
                rainDelayPicker.setWrapSelectorWheel(false);
                // Starts the picker at the controller's current delay, so confirming without
                // scrolling keeps it.
                rainDelayPicker.setValue(controller.getRainDelay());
                rainDelayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                AlertDialog.Builder builder = UIHelpers.digAlertBuilder(mContext, R.string.rain_delay);
                builder.setView(rainDelayPicker)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The picker position is stored directly as the day count.
                                // showSettings then refreshes the row label before
                                // DIGSDK.updateRainDelay sends the value.
                                controller.setRainDelay(rainDelayPicker.getValue());
                                showSettings();
                                DIGSDK.updateRainDelay();
                            }
                        });
                // The dialog is shown, and kept in mDialog, only while MainActivity.self exists;
                // otherwise the tap does nothing.
                if(MainActivity.self != null) {
                    MainActivity.self.mDialog = builder.show();
                }
            }
        });
        ((TextView)budget.findViewById(R.id.list_option_item_label)).setText(R.string.budget);
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so it indexes the budget array directly; in March it is 2
        // and the label shows budget[2].
        int selectedIndex = calendar.get(Calendar.MONTH);
        String budgetLabel = mContext.getString(R.string.budget_setting_format, calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, MyApplication.getInstance().getStringLocale()), controller.getBudget()[selectedIndex]);
        ((TextView) budget.findViewById(R.id.list_option_item_details)).setText(budgetLabel);
        budget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the month-by-month budget editor; the back-stack entry lets Back return to
                // this screen.
                BudgetFragment newFragment = BudgetFragment.newInstance();
                FragmentTransaction transaction = MainActivity.self.getSupportFragmentManager().beginTransaction();
                // Replace whatever is in the fragment_container view with this fragment,
                // and add the transaction to the back stack so the user can navigate back
                transaction.replace(R.id.fragment_container, newFragment);
                transaction.addToBackStack("budget");
                // Commit the transaction
                transaction.commit();
            }
        });
        ((TextView)scheduledOffDates.findViewById(R.id.list_option_item_label)).setText(R.string.scheduled_off_dates);
        DIGScheduledOffDate[] offDates = controller.getScheduledOffDates();
        int offDateCounter = 0;
        // Counts entries up to the first one whose day is 0, so a zero day ends the list. Days 5,
        // 12, 0, 7 give 2, and the trailing 7 is not counted.
        while(offDateCounter < offDates.length && offDates[offDateCounter].getDay() != 0){
            offDateCounter++;
        }
        String offDatesString = mContext.getResources().getQuantityString(R.plurals.off_dates_format, offDateCounter, offDateCounter);
        ((TextView)scheduledOffDates.findViewById(R.id.list_option_item_details)).setText(offDatesString);
        scheduledOffDates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScheduledOffDatesFragment newFragment = ScheduledOffDatesFragment.newInstance();
                FragmentTransaction transaction = MainActivity.self.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, newFragment);
                transaction.addToBackStack("off_dates");
                transaction.commit();
            }
        });
        // Summarises the current month: its name plus that month's total from the controller's
        // history, formatted as a long duration.
        ControllerHistory controllerHistory = ControllerHistory.from(controller);
        LocalDate currentLocalDate = LocalDate.now();
        String localMonthString = Helpers.getLocalMonthString(currentLocalDate, MyApplication.getInstance().getStringLocale());
        String monthlyTotalString = Helpers.getLongDurationString(mContext, controllerHistory.getMonthlyTotal(currentLocalDate.getMonth()));
        ((TextView)history.findViewById(R.id.list_option_item_label)).setText(R.string.history);
        ((TextView)history.findViewById(R.id.list_option_item_details)).setText(mContext.getString(R.string.history_detail_format, localMonthString, monthlyTotalString));
        history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HistoryFragment newFragment = HistoryFragment.newInstance();
                FragmentTransaction transaction = MainActivity.self.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, newFragment);
                transaction.addToBackStack("history");
                transaction.commit();
            }
        });
        ((TextView)setName.findViewById(R.id.list_option_item_label)).setText(R.string.set_name);
        String nameString = controller.getName();
        ((TextView)setName.findViewById(R.id.list_option_item_details)).setText(nameString);
        setName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EditText edittext = new EditText(mContext);
                edittext.setInputType(InputType.TYPE_CLASS_TEXT);
                // Prefills the current name and moves the cursor to its end, so typing appends to
                // it.
                edittext.setText(controller.getName());
                edittext.setSelection(edittext.getText().length());
                AlertDialog.Builder builder = UIHelpers.digAlertBuilder(mContext, R.string.change_name);
                builder.setView(edittext)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The local name is set before showSettings so the redraw shows
                                // it; DIGSDK.setControllerName then sends the same text.
                                controller.setName(edittext.getText().toString());
                                showSettings();
                                DIGSDK.setControllerName(edittext.getText().toString());
                            }
                        });
                if(MainActivity.self != null) {
                    MainActivity.self.mDialog = builder.show();
                }
            }
        });
        ((TextView)setPicture.findViewById(R.id.list_option_item_label)).setText(R.string.set_picture);
        ((TextView)setPicture.findViewById(R.id.list_option_item_details)).setText("");
        setPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the device serial number, the application and activity instances and
                // REQUEST_TAKE_PHOTO to ControllerImage to start the picture capture.
                ControllerImage.dispatchTakePictureIntent(controller.getDigDevice().getSerialNumber(), MyApplication.self, MainActivity.self, REQUEST_TAKE_PHOTO);
            }
        });
        ((TextView)setPassword.findViewById(R.id.list_option_item_label)).setText(R.string.set_password);
        SharedPreferences sharedPreferences = MainActivity.self.sharedPreferences;
        // A password counts as set when the stored long under controller_password_ plus the serial
        // is above 0; a missing key reads as 0, meaning no password.
        boolean isPasswordSet = sharedPreferences.getLong("controller_password_" + controller.getDigDevice().getSerialNumber(), 0) > 0;
        if(isPasswordSet){
            ((TextView)setPassword.findViewById(R.id.list_option_item_details)).setText(R.string.password_set);
        } else {
            ((TextView)setPassword.findViewById(R.id.list_option_item_details)).setText(R.string.no_password);
        }
        setPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout newPasswordLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.dialog_set_password, null);
                final EditText passwordEditText = newPasswordLayout.findViewById(R.id.dialog_password);
                final EditText passwordConfirmEditText = newPasswordLayout.findViewById(R.id.dialog_password_confirm);
                // Both fields start empty each time the dialog opens.
                passwordEditText.setText("");
                passwordConfirmEditText.setText("");
                // The title follows the flag read at the last redraw.
                AlertDialog.Builder builder = UIHelpers.digAlertBuilder(mContext, isPasswordSet ? R.string.change_password : R.string.set_password);
                builder.setView(newPasswordLayout)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                if(MainActivity.self != null) {
                    // The dialog is created and shown before its button is touched, since
                    // AlertDialog.getButton returns the button only after show.
                    final AlertDialog dialog = builder.create();
                    MainActivity.self.mDialog = dialog;
                    dialog.show();
                    // Replaces the default positive handler so the dialog stays open on mismatch
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only matching entries proceed, and two empty fields also match. On a
                            // match the error is hidden, DIGSDK.setPassword sends the text, the
                            // screen is redrawn and the dialog closes. On a mismatch the error
                            // line appears and the dialog stays open.
                            if (passwordEditText.getText().toString().equals(passwordConfirmEditText.getText().toString())) {
                                newPasswordLayout.findViewById(R.id.dialog_password_error).setVisibility(View.GONE);
                                DIGSDK.setPassword(passwordEditText.getText().toString());
                                showSettings();
                                dialog.dismiss();
                            } else {
                                newPasswordLayout.findViewById(R.id.dialog_password_error).setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        });
        // Major 2 and minor 15 show as v2.15, and build 340 as B340.
        versionTextView.setText(String.format(Locale.getDefault(), "v%d.%d", controller.getMajorVersion(), controller.getMinorVersion()));
        buildTextView.setText(String.format(Locale.getDefault(), "B%d", controller.getBuildVersion()));
    }

}
