/*
 * Shows the yearly off dates (month and day only) read from a DIGController, and lets the user
 * add, change or delete them through a month/day picker dialog. update() replaces the working list
 * mScheduledOffDates and redraws the rows. Each edit made in the dialog changes that list, hands a
 * copy to the Callback and redraws. Every date built here uses the leap year 2000, so February 29
 * can be chosen. The dialog's day wheel runs over day-of-year indexes 0..365, and three static
 * helpers convert between those indexes, zero-based months and month lengths.
 */
package com.jalsatra.btt.presenter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalsatra.btt.Helpers;
import com.jalsatra.btt.MainActivity;
import com.jalsatra.btt.MyApplication;
import com.jalsatra.btt.R;
import com.jalsatra.btt.UIHelpers;
import com.jalsatra.btt.api.Constants;
import com.jalsatra.btt.api.highlevel.DIGController;
import com.jalsatra.btt.api.highlevel.DIGScheduledOffDate;
import com.jalsatra.date.LocalDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ScheduledOffDatesView {
    /**
     * Year given to every LocalDate built here; 2000 is a leap year, so a February 29 off date can
     * be built.
     */
    private static final int LEAP_YEAR = 2000;

    /**
     * Receives a new list of all off dates after each add, change or delete made in this view;
     * update() does not call it.
     */
    public interface Callback {
        void onDatesChanged(List<LocalDate> newDates);
    }

    private final Context        mContext;
    private final View           mAddDateButton;
    private final ViewGroup      mDatesContainer;
    private final Callback       mCallback;

    /**
     * Each row carries its list position as its tag (set in displayScheduledOffDates), so a click
     * opens the edit dialog for that entry.
     */
    private final View.OnClickListener mOnDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            displayEditDateDialog((int) v.getTag());
        }
    };

    /**
     * Working copy of the off dates, rebuilt by update() and edited by the dialogs; row tags index
     * into it, so every change ends with a full redraw.
     */
    private ArrayList<LocalDate> mScheduledOffDates = new ArrayList<>();

    /**
     * Orders by month, then day; the year is ignored, which suits dates that all share LEAP_YEAR.
     */
    private final Comparator<LocalDate> mAscendingLocalDateComparator = new Comparator<LocalDate>() {
        @Override
        public int compare(LocalDate a, LocalDate b) {
            if (a.getMonth() < b.getMonth()) {
                return -1;
            }
            if (a.getMonth() > b.getMonth()) {
                return 1;
            }
            if (a.getDay() < b.getDay()) {
                return -1;
            }
            if (a.getDay() > b.getDay()) {
                return 1;
            }
            return 0;
        }
    };

    /**
     * contentView must contain the add button and the row container; callback may be null, in
     * which case changes are only redrawn.
     */
    public ScheduledOffDatesView(View contentView, Callback callback) {
        mContext = contentView.getContext();
        mAddDateButton = contentView.findViewById(R.id.scheduled_off_dates_plus_button);
        mDatesContainer = contentView.findViewById(R.id.off_dates_container);

        mAddDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayAddDateDialog();
            }
        });

        mCallback = callback;
    }

    public void update(DIGController digController) {
        updateScheduledOffDates(digController.getScheduledOffDates());
    }

    private void updateScheduledOffDates(DIGScheduledOffDate[] digScheduledOffDates) {

        // Convert the DIGScheduledOffDates array to a more flexible LocalDates ArrayList
        mScheduledOffDates.clear();
        for (DIGScheduledOffDate digDate : digScheduledOffDates) {
            // Entries with a negative month are skipped; the controller's months are zero-based,
            // so 0 becomes January (month 1).
            if (digDate.getMonth() >= 0) {
                mScheduledOffDates.add(new LocalDate(LEAP_YEAR, digDate.getMonth() + 1, digDate.getDay()));
            }
        }

        displayScheduledOffDates();
    }

    /**
     * Rebuilds every row from scratch, one per date, in list order.
     */
    private void displayScheduledOffDates() {

        mDatesContainer.removeAllViews();

        for (int ii = 0; ii < mScheduledOffDates.size(); ii++) {
            View newOffDateElement = LayoutInflater.from(mContext).inflate(R.layout.scheduled_off_dates_list_item, mDatesContainer, false);

            String dateString = Helpers.getLocalDayMonthDateString(mScheduledOffDates.get(ii), MyApplication.getInstance().getStringLocale());

            ((TextView) newOffDateElement.findViewById(R.id.scheduled_off_dates_list_item_title)).setText(dateString);
            ((TextView) newOffDateElement.findViewById(R.id.scheduled_off_dates_list_item_details)).setText("");

            // The tag is the list index read back by mOnDateClickListener; it stays valid because
            // any change to the list is followed by this redraw.
            newOffDateElement.setTag(ii);
            newOffDateElement.setOnClickListener(mOnDateClickListener);

            mDatesContainer.addView(newOffDateElement);
        }

        // The add button hides once NUM_SCHEDULED_OFF_TIMES dates are stored; INVISIBLE, unlike
        // GONE, keeps its space in the layout.
        if(mScheduledOffDates.size() < Constants.NUM_SCHEDULED_OFF_TIMES) {
            mAddDateButton.setVisibility(View.VISIBLE);
        } else {
            mAddDateButton.setVisibility(View.INVISIBLE);
        }
    }

    private void displayEditDateDialog(final int index) {
        displayDateDialog(mScheduledOffDates.get(index), index, R.string.change_off_date, true);
    }

    private void displayAddDateDialog() {
        // A new date starts at today's month and day; the OK handler drops the current year and
        // uses LEAP_YEAR.
        displayDateDialog(LocalDate.now(), -1, R.string.add_off_date, false);
    }

    /**
     * Shows a month/day picker dialog. The day wheel covers all 366 days of a leap year and
     * is kept in sync with the month wheel. An index of -1 adds a new date, otherwise the date
     * at that index is edited.
     */
    private void displayDateDialog(LocalDate date, final int index, int title, boolean delBtn) {

        RelativeLayout dialogLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.dialog_duration_select, null);

        // The dialog reuses a duration layout: by default the hours wheel holds months and the
        // minutes wheel holds days.
        int monthPickerId=R.id.number_picker_hours, dayPickerId=R.id.number_picker_minutes;

        try {
            // When defineDayMonthOrder returns true the two wheels trade places; a ParseException
            // leaves the default.
            if (Helpers.defineDayMonthOrder(MyApplication.getInstance().getStringLocale())) {//swap the numberpicker refs
                dayPickerId = R.id.number_picker_hours;
                monthPickerId = R.id.number_picker_minutes;
            }
        } catch (ParseException e) {/*keep the default order*/}
            final NumberPicker numberPickerM = dialogLayout.findViewById(monthPickerId);
            final NumberPicker numberPickerD = dialogLayout.findViewById(dayPickerId);

        dialogLayout.findViewById(R.id.duration_selection_chain).setVisibility(View.GONE);

            String[] dayLabels = new String[366];                   //day-of-month labels for every day of the year
            // Each call writes labels 1..n into the slice of the year a month occupies, e.g. index
            // 1 (February) starts at 31 and fills indexes 31..59 with 1..29, so the wheel shows
            // the day of month while its value is the day of year.
            fillDaysOfMonth(dayLabels, getDayOfYearIndex(0), 31);
            fillDaysOfMonth(dayLabels, getDayOfYearIndex(1), 29);
            fillDaysOfMonth(dayLabels, getDayOfYearIndex(2), 31);
            fillDaysOfMonth(dayLabels, getDayOfYearIndex(3), 30);
            fillDaysOfMonth(dayLabels, getDayOfYearIndex(4), 31);
            fillDaysOfMonth(dayLabels, getDayOfYearIndex(5), 30);
            fillDaysOfMonth(dayLabels, getDayOfYearIndex(6), 31);
            fillDaysOfMonth(dayLabels, getDayOfYearIndex(7), 31);
            fillDaysOfMonth(dayLabels, getDayOfYearIndex(8), 30);
            fillDaysOfMonth(dayLabels, getDayOfYearIndex(9), 31);
            fillDaysOfMonth(dayLabels, getDayOfYearIndex(10), 30);
            fillDaysOfMonth(dayLabels, getDayOfYearIndex(11), 31);
            // Without wrapping, scrolling past December 31 stops instead of jumping to January 1.
            numberPickerD.setWrapSelectorWheel(false);
            numberPickerD.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS); //prevents force on-screen keyboard on picker touch
            numberPickerD.setDisplayedValues(dayLabels);
            numberPickerD.setMinValue(0);
            numberPickerD.setMaxValue(365);
            // Day-of-year index of the start date, e.g. March 5 gives 60 + 5 - 1 = 64.
            numberPickerD.setValue(getDayOfYearIndex(date.getMonth() - 1) + date.getDay() - 1);

        String[] monthLabels = new String[12];                              //month labels
        fillMonths(monthLabels);
        numberPickerM.setWrapSelectorWheel(false);
        numberPickerM.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);//prevents force on-screen keyboard on picker touch
        numberPickerM.setDisplayedValues(monthLabels);
        numberPickerM.setMinValue(0);
        numberPickerM.setMaxValue(11);
        numberPickerM.setValue(date.getMonth() - 1);

            // Keeps the month wheel on the month of the selected day, e.g. moving from 59
            // (February 29) to 60 sets the month wheel to 2 (March).
            numberPickerD.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    int oldMonth = getMonthIndex(oldVal);
                    int newMonth = getMonthIndex(newVal);
                    if(oldMonth != newMonth){              // moved to a new month
                        numberPickerM.setValue(newMonth);  // the spinner no longer matches the month
                    }
                }
            });

            // Moves the day wheel into the chosen month. Each listener writes only when the wheels
            // disagree, so a write made by one leaves nothing for the other to change.
            numberPickerM.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    if(newVal != getMonthIndex(numberPickerD.getValue())){//moved to a new month. the spinner no longer matches the day
                        // Example: January 31 is index 30, so day = 30 - 0 = 30; choosing February
                        // (1) gives max = 28, day is clamped to 28 and the wheel goes to 31 + 28 =
                        // 59, February 29.
                        int day = numberPickerD.getValue() - getDayOfYearIndex(getMonthIndex(numberPickerD.getValue()));//keep the day of the month for the new month
                        int max = getDaysInMonth(newVal) - 1;
                        if(day > max){ //but keep it within the month range
                            day = max;
                        }
                        numberPickerD.setValue(getDayOfYearIndex(newVal) + day);
                    }
                }
            });

            AlertDialog.Builder dialogBuilder
                    = UIHelpers.digAlertBuilder(mContext, title)
                               .setView(dialogLayout)
                               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       dialog.dismiss();
                                   }
                               })
                               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       // The date comes from the day wheel alone, since its index
                                       // fixes both month and day; e.g. 64 gives month 3 and day
                                       // 64 - 60 + 1 = 5.
                                       int day,
                                           month = getMonthIndex(numberPickerD.getValue())+1;

                                       day = numberPickerD.getValue() - getDayOfYearIndex(month - 1) + 1;
                                       LocalDate newOffDate = new LocalDate(LEAP_YEAR, month, day);

                                       // if editing, remove the old off date.
                                       if (index >= 0) {
                                           // An unchanged date is left alone, so nothing is pushed
                                           // or redrawn.
                                           if (!newOffDate.equals(mScheduledOffDates.get(index))) {
                                               mScheduledOffDates.remove(index);
                                               // A date already stored is kept once, and the removal is pushed.
                                               if (mScheduledOffDates.contains(newOffDate)) {
                                                   pushChanges();
                                               } else {
                                                   // addDate sorts and pushes, which also carries the
                                                   // removal just made.
                                                   addDate(newOffDate);
                                               }
                                           }
                                       } else {
                                           // Adding a date that is already in the list does
                                           // nothing, not even a redraw.
                                           addDate(newOffDate);
                                       }
                                   }
                               });

        // Only the edit dialog offers Delete, and index there is the edited row.
        if(delBtn) {
            dialogBuilder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeDate(index);
                }
            });
        }

        // The dialog is shown only while MainActivity.self is set, and is kept in its mDialog
        // field.
        if(MainActivity.self != null)
            MainActivity.self.mDialog = dialogBuilder.show();
    }

    /**
     * Appends the date unless an equal one is stored, then sorts by month and day and pushes; a
     * duplicate leaves the list, the callback and the rows untouched.
     */
    private void addDate(LocalDate newOffDate) {

        boolean dupe = false;
        for(LocalDate existing : mScheduledOffDates) {
            if(existing.equals(newOffDate)) {
                dupe = true;
                break;
            }
        }
        if(!dupe) {
            mScheduledOffDates.add(newOffDate);
            Collections.sort(mScheduledOffDates, mAscendingLocalDateComparator);
            pushChanges();
        }
    }

    /**
     * index comes from a row tag; removing keeps the rest in order, so no sort is needed.
     */
    private void removeDate(int index) {
        mScheduledOffDates.remove(index);
        pushChanges();
    }

    /**
     * Hands the callback a new list holding the current dates, then redraws the rows and the add
     * button.
     */
    private void pushChanges() {
        if(mCallback != null)
            mCallback.onDatesChanged(new ArrayList<>(mScheduledOffDates));

        displayScheduledOffDates();
    }

    /**
     * Writes the labels 1..numberOfDays into array from index start; start + numberOfDays must
     * stay within the array.
     */
    private void fillDaysOfMonth(String[] array, int start, int numberOfDays) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(Calendar.MONTH, Calendar.DECEMBER);
        for(int i=start; i<(start+numberOfDays); i++) {
            cal.set(Calendar.DAY_OF_MONTH, i+1);
            array[i] = String.valueOf(i - start + 1);
        }
    }

    /**
     * Formats the first day of each month 0..11 with the offdate_month_format pattern in the app's
     * string locale, giving the twelve month labels in order.
     */
    private void fillMonths(String[] array) {
        Locale aLocale = MyApplication.getInstance().getStringLocale();
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(Calendar.DAY_OF_MONTH, 1);

        SimpleDateFormat monthDayFormat = new SimpleDateFormat(MyApplication.getInstance().getString(R.string.offdate_month_format), aLocale);

        for(int i=0; i<Calendar.DECEMBER + 1; i++){
            cal.set(Calendar.MONTH, i);
            array[i] = monthDayFormat.format(cal.getTime());
        }
    }

    /**
     * Returns the days of a leap year before the zero-based month, which is also the day-of-year
     * index of its first day. The cases fall through, so entering at a month adds the lengths of
     * all earlier months: month 2 (March) enters at case 3 and sums 29 + 31 = 60, and month 11
     * gives 335. A month outside 0..11 matches no case and gives 0.
     */
    private static int getDayOfYearIndex(int month) {
        int offset = 0;

        switch (month + 1) {
            case 12: offset += 30;
            case 11: offset += 31;
            case 10: offset += 30;
            case  9: offset += 31;
            case  8: offset += 31;
            case  7: offset += 30;
            case  6: offset += 31;
            case  5: offset += 30;
            case  4: offset += 31;
            case  3: offset += 29;
            case  2: offset += 31;
            case  1: break;
        }
        return offset;
    }

    /**
     * Length of a zero-based month in a leap year; February is always 29 days, and any value
     * outside 0..11 falls to 31.
     */
    private static int getDaysInMonth(int month) {
        month++;
        switch (month)
        {
            case 2:
                return 29;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 31;
        }
    }

    /**
     * Inverse of getDayOfYearIndex: maps a day-of-year index to a zero-based month with the same
     * leap-year boundaries, e.g. 59 is February (1) and 60 is March (2); 335 and above give
     * December (11).
     */
    private static int getMonthIndex(int dayOfYear) {
        return (dayOfYear < 31 ? 1 : dayOfYear < 60 ? 2 : dayOfYear < 91 ? 3 : dayOfYear < 121 ? 4 : dayOfYear < 152 ? 5 : dayOfYear < 182 ? 6 :
                dayOfYear < 213 ? 7 : dayOfYear < 244 ? 8 : dayOfYear < 274 ? 9 : dayOfYear < 305 ? 10 : dayOfYear < 335 ? 11: 12) - 1;
    }
}
