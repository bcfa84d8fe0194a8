package com.jalsatra.date;

/**
 * Provides support for difference methods between times.
 */
public class Times {
    
    /**
     * Constructor made private to prevent instantiation.
     */
    private Times() {
        // intentionally empty
    }
    
    /**
     * Gives the difference interval between the given times.
     * @param time1 the first time
     * @param time2 the second time
     * @return      the difference interval
     */
    public static Interval difference(Time time1, Time time2) {
        // Neither time may be null.
        int diffHour = time1.getHour() - time2.getHour();
        int diffMinute = time1.getMinute() - time2.getMinute();
        int diffSecond = time1.getSecond() - time2.getSecond();
        // Field differences may be negative: 10:05:00 minus 09:50:30 gives 3600 - 2700 - 30 = 870
        // seconds, and swapping the times gives -870.
        int diffSeconds = (diffHour * Time.SECONDS_IN_HOUR) + (diffMinute * Time.SECONDS_IN_MINUTE) + diffSecond;
        return Interval.fromSeconds(diffSeconds);
    }

}
