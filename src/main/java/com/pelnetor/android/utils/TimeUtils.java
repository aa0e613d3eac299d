/*
 * Splits a count of seconds into hours, minutes and an HH:MM:SS string, and counts whole days from
 * a fixed start day using Joda-Time.
 */
package com.pelnetor.android.utils;

import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Interval;

/**
 * 计时类
 */
public class TimeUtils {

    public static int getHourFromSeconds(int seconds) {

        return seconds / 3600;
    }

    public static int getMinuteFromSeconds(int seconds) {
        // Removes whole hours first, e.g. 3725 s leaves 125 s, and 125 / 60 gives 2 minutes.
        return (seconds - (seconds / 3600) * 3600) / 60;
    }

    public static String getTImerString(int seconds) {
        // For example, 3725 gives 01:02:05; hours above 99 print with more digits.
        return String.format("%02d:%02d:%02d", getHourFromSeconds(seconds), getMinuteFromSeconds(seconds), seconds % 60);
    }

    // 从 2015-12-01 起算的天数
    public static int getDateKey(Calendar calendar) {
        Calendar startCalendar = Calendar.getInstance();
        // clear() zeroes the time fields, so the start is midnight.
        startCalendar.clear();
        startCalendar.set(Calendar.YEAR, 2015);
        startCalendar.set(Calendar.MONTH, Calendar.DECEMBER);
        startCalendar.set(Calendar.DAY_OF_MONTH, 1);
        new Interval(startCalendar.getTimeInMillis(), calendar.getTimeInMillis());
        DateTime startData = new DateTime(startCalendar);
        DateTime endData = new DateTime(calendar);
        // Counts whole days only, so the day after the start gives 1 at any hour.
        return Days.daysBetween(startData, endData).getDays();
    }


}
