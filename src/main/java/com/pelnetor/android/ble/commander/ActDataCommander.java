/*
 * Turns a record frame into an ActData with a calendar-style month; subclasses supply handle.
 */
package com.pelnetor.android.ble.commander;

import com.pelnetor.android.utils.BytesUtils;

/**
 * Record response {@code 93 sn yy MM dd hh} and six 16-bit hourly step counts, high byte first.
 */
public abstract class ActDataCommander implements Commander<ActDataCommander.ActData> {
    @Override
    public ActData decode(byte[] data) {
        ActData actData = new ActData();
        actData.year = 2000 + (data[2] & 0xFF);
        actData.mm = (data[3] & 0xFF) - 1;
        actData.dd = data[4] & 0xFF;
        actData.hh = data[5] & 0xFF;
        // Every two bytes after the six-byte header hold one count. For example, an 18-byte frame
        // gives (18-6)/2 = 6 counts, and a stray odd byte at the end is ignored.
        actData.datas = new int[(data.length - 6) / 2];
        for (int i = 0; i < actData.datas.length; i++) {
            actData.datas[i] = BytesUtils.bytes2int(data[6 + 2 * i], data[7 + 2 * i]);
        }
        return actData;
    }

    public static class ActData {
        public int year;
        /** Month as Calendar.MONTH counts it, from 0. */
        public int mm;
        public int dd;
        /** First hour of the record's 6-hour block. */
        public int hh;
        public int[] datas;
    }
}
