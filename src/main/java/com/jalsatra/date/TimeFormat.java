package com.jalsatra.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * <code>TimeFormat</code> formats time objects according to the locale.
 */
public class TimeFormat {
    
    /** Full formatting */
    public static final int FULL = 0;
    
    /** Long formatting */
    public static final int LONG = 1;
    
    /** Medium formatting */
    public static final int MEDIUM = 2;
    
    /** Short formatting */
    public static final int SHORT = 3;
    
    /**
     * Constructor with style and locale.
     * @param timeFormatStyle   format style
     * @param locale            <code>Locale</code>
     */
    private TimeFormat(int timeFormatStyle, Locale locale) {
        // Style values 0 to 3 match DateFormat.FULL, LONG, MEDIUM and SHORT, as getTimeInstance
        // expects; other values throw IllegalArgumentException.
        mTimeFormat = SimpleDateFormat.getTimeInstance(timeFormatStyle, locale);
        mDate = new java.util.Date();
        // The calendar keeps the date of construction, so zone names or offsets in the output
        // follow that day's daylight-saving state.
        mCalendar = Calendar.getInstance();
        // Milliseconds are zeroed once, because format only ever sets hour, minute and second.
        clear();
    }
    
    /**
     * Formats a time object, according to the locale.
     * @param time  <code>Time</code> object
     * @return      <code>String</code> representation of the formatted time
     */
    public String format(Time time) {
        // A null time gives null.
        String formatted = null;
        if (null!=time) {
            // The calendar and date are reused across calls, so one instance must not serve
            // several threads at once.
            mCalendar.set(Calendar.HOUR_OF_DAY, time.getHour());
            mCalendar.set(Calendar.MINUTE, time.getMinute());
            mCalendar.set(Calendar.SECOND, time.getSecond());
            formatted = mTimeFormat.format(mCalendar.getTime());
        }
        return formatted;
    }
    
    /**
     * Formats the given 'millis' value, according to the locale.
     * @param millis    milliseconds elapsed since midnight, January 1, 1970 UTC
     * @return          formatted time
     */
    public String formatMillis(long millis) {
        mDate.setTime(millis);
        return mTimeFormat.format(mDate);
    }
    
    /**
     * Static method for preferred instantiation of a <code>TimeFormat</code>.
     * @param timeFormatStyle   format style: FULL, LONG, MEDIUM or SHORT
     * @param locale            <code>Locale</code>
     * @return                  <code>TimeFormat</code> object
     */
    public static TimeFormat getInstance(int timeFormatStyle, Locale locale) {
        return new TimeFormat(timeFormatStyle, locale);
    }
    
    private void clear() {
        mCalendar.set(Calendar.MILLISECOND, 0);
    }
    
    private java.text.DateFormat mTimeFormat;
    private java.util.Date mDate;
    private Calendar mCalendar;

}
