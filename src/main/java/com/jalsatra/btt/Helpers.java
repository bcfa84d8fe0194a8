/*
 * Formats dates and durations into localized display strings. The LocalDate overloads convert to a
 * java.util.Date through a cleared Calendar and then delegate to the Date overloads. The
 * month-and-year formatter first probes the locale's short date format to decide whether the month
 * or the year comes first. Several methods read resources or the string locale through
 * MyApplication.getInstance(), so the application must already have been created.
 */
package com.jalsatra.btt;

import android.content.Context;
import android.content.res.Resources;

import com.jalsatra.date.LocalDate;
import com.jalsatra.date.Time;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Helpers {

    //Helper methods
    public static String getLocalDayMonthDateString(Date date, Locale locale){
        // The pattern comes from a string resource, so the day and month layout can differ per
        // translation.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(MyApplication.getInstance().getString(R.string.offdate_date_format), locale);
        return simpleDateFormat.format(date);
    }

    public static String getLocalDayMonthDateString(LocalDate date, Locale locale){
        Calendar c = Calendar.getInstance();
        // Clearing zeroes the time fields, which would otherwise keep the current time of day. The
        // month is reduced by one because Calendar months start at zero, so a LocalDate month of 3
        // becomes Calendar.MONTH 2.
        c.clear();
        c.set(Calendar.YEAR, date.getYear());
        c.set(Calendar.MONTH, date.getMonth() - 1);
        c.set(Calendar.DAY_OF_MONTH, date.getDay());
        return getLocalDayMonthDateString(c.getTime(), locale);
    }

    public static String getLocalMonthString(LocalDate date, Locale locale){
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Calendar.YEAR, date.getYear());
        c.set(Calendar.MONTH, date.getMonth() - 1);
        c.set(Calendar.DAY_OF_MONTH, date.getDay());
        // MMM yields only the locale's abbreviated month name.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM", locale);
        return simpleDateFormat.format(c.getTime());
    }

    public static String getLongDurationString(Context context, int minutes){
        Resources res = context.getResources();
        // Splits the total into whole hours and leftover minutes: 135 becomes 2 hours and 15
        // minutes, and the two parts are joined through history_full_format. Under an hour, only
        // the plural minutes string is returned.
        int hours = minutes / Time.MINUTES_IN_HOUR;
        int remainingMinutes = minutes - hours * Time.MINUTES_IN_HOUR;
        String minutesString = res.getQuantityString(R.plurals.minutes_format, remainingMinutes, remainingMinutes);
        if (hours > 0) {
            String hoursString = res.getQuantityString(R.plurals.hours_format, hours, hours);
            return res.getString(R.string.history_full_format, hoursString, minutesString);
        }
        else {
            return minutesString;
        }
    }

    public static String getLocalMonthYearString(Date date, Locale locale){
        try {
            boolean monthFirst = defineMonthYearOrder(locale);
            SimpleDateFormat simpleDateFormat;
            if (monthFirst) {
                simpleDateFormat = new SimpleDateFormat("MMM yyyy", locale);
            } else {
                simpleDateFormat = new SimpleDateFormat("yyyy MMM", locale);
            }
            return simpleDateFormat.format(date);
        }
        catch (ParseException e){
            e.printStackTrace();
            MyApplication application = MyApplication.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d", application.getStringLocale());
            return simpleDateFormat.format(date);
        }
    }

    public static String getLocalMonthYearString(LocalDate date, Locale locale){
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Calendar.YEAR, date.getYear());
        c.set(Calendar.MONTH, date.getMonth() - 1);
        c.set(Calendar.DAY_OF_MONTH, date.getDay());
        return getLocalMonthYearString(c.getTime(), locale);
    }

    // Utility Methods

    public static boolean defineDayMonthOrder(Locale locale) throws ParseException{
        MyApplication application = MyApplication.getInstance();

        // Parses a known date, 10 November 2012, formats it in the locale's short style and
        // compares where the day 10 and the month 11 appear. For a short format such as 11/10/12
        // the month comes first, so the result is false.
        SimpleDateFormat probeFormat = new SimpleDateFormat("dd.MM.yy", application.getStringLocale());
        Date date = probeFormat.parse("10.11.12");

        DateFormat shortDateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT, locale);
        String testDateString = shortDateFormat.format(date);

        int dayIndex = testDateString.indexOf("10");
        int monthIndex = testDateString.indexOf("11");

        if (dayIndex < monthIndex) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean defineMonthYearOrder(Locale locale) throws ParseException {
        MyApplication application = MyApplication.getInstance();

        SimpleDateFormat probeFormat = new SimpleDateFormat("dd.MM.yy", application.getStringLocale());
        Date date = probeFormat.parse("10.11.12");

        DateFormat shortDateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT, locale);
        String testDateString = shortDateFormat.format(date);

        // Same probe as defineDayMonthOrder: with 11/10/12 the month index 0 is below the year
        // index 6, so the month goes first.
        int yearIndex = testDateString.indexOf("12");
        int monthIndex = testDateString.indexOf("11");

        return monthIndex < yearIndex;
    }

}
