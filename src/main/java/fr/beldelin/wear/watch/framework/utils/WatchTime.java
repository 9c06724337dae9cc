package fr.beldelin.wear.watch.framework.utils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The time a frame is drawn for, in the default time zone.
 */
public class WatchTime {
    private final Calendar mCalendar = Calendar.getInstance();

    public void set(long timeMillis) {
        mCalendar.setTimeZone(TimeZone.getDefault());
        mCalendar.setTimeInMillis(timeMillis);
    }

    /** Hour of the day, 0 to 23. */
    public int getHours() {
        return mCalendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinutes() {
        return mCalendar.get(Calendar.MINUTE);
    }

    public int getSeconds() {
        return mCalendar.get(Calendar.SECOND);
    }
}
