/*
 * Rebuilds the band's clock as a Calendar in the phone's default time zone; subclasses supply
 * handle.
 */
package com.pelnetor.android.ble.commander;

import java.util.Calendar;

/**
 * Clock response {@code 85 yy MM dd hh mi ss}, yy counted from 2000 and MM from 1.
 */
public abstract class GetDateCommander implements Commander<Calendar> {
    @Override
    public Calendar decode(byte[] data) {
        Calendar calendar = Calendar.getInstance();
        // Zeroes every field first, so milliseconds and other fields from the current time don't
        // leak in.
        calendar.clear();
        calendar.set(2000 + (data[1] & 0xFF), (data[2] & 0xFF) - 1, data[3] & 0xFF,
                data[4] & 0xFF, data[5] & 0xFF, data[6] & 0xFF);
        return calendar;
    }
}
