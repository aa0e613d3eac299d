// Stand-in for the wristband itself, a device: its clock, battery and step records, and its
// answers to the app's request frames (protocol in the wristband issue).
package com.pelnetor.wristband;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Wristband {
    /** How far the band's clock runs ahead of the real time, in ms. */
    private long mClockOffset;
    private int mBattery = 100;
    private int mDayStart = 7;
    private int mDayEnd = 23;
    /** One record per 6-hour block with steps, keyed by the block's start time. */
    private final TreeMap<Long, int[]> mRecords = new TreeMap<>();

    public Calendar getClock() {
        Calendar clock = Calendar.getInstance();
        clock.setTimeInMillis(System.currentTimeMillis() + mClockOffset);
        return clock;
    }

    public void setClock(Calendar clock) {
        mClockOffset = clock.getTimeInMillis() - System.currentTimeMillis();
    }

    public void setBattery(int percent) {
        mBattery = percent;
    }

    /** Counts steps in the hour of at. */
    public void count(Calendar at, int steps) {
        Calendar block = (Calendar) at.clone();
        block.set(Calendar.HOUR_OF_DAY, at.get(Calendar.HOUR_OF_DAY) / 6 * 6);
        block.set(Calendar.MINUTE, 0);
        block.set(Calendar.SECOND, 0);
        block.set(Calendar.MILLISECOND, 0);
        int[] hours = mRecords.get(block.getTimeInMillis());
        if (hours == null) {
            hours = new int[6];
            mRecords.put(block.getTimeInMillis(), hours);
        }
        hours[at.get(Calendar.HOUR_OF_DAY) % 6] += steps;
    }

    /** The response frame to a request frame, or null when the band does not answer. */
    public byte[] answer(byte[] request) {
        switch (request[0]) {
            case 0x52:
                return frame(0xD2, mBattery);
            case 0x05:
                return date(frame(0x85), getClock());
            case 0x04:
                Calendar clock = Calendar.getInstance();
                clock.set(2000 + request[1], request[2] - 1, request[3], request[4], request[5], request[6]);
                setClock(clock);
                return frame(0x84);
            case 0x10:
                return frame(0x90, mRecords.size());
            case 0x13:
                return record(request[1] & 0xFF);
            case 0x06:
                return frame(0x86, mDayStart, mDayEnd);
            case 0x07:
                mDayStart = request[1];
                mDayEnd = request[2];
                return frame(0x87);
            default:
                return null;
        }
    }

    /** {@code 93 sn yy MM dd hh} and the six hourly counts, high byte first. */
    private byte[] record(int sn) {
        if (sn >= mRecords.size()) {
            return null;
        }
        Map.Entry<Long, int[]> entry = new ArrayList<>(mRecords.entrySet()).get(sn);
        Calendar block = Calendar.getInstance();
        block.setTimeInMillis(entry.getKey());
        byte[] head = date(frame(0x93, sn), block);
        byte[] out = new byte[6 + 12];
        System.arraycopy(head, 0, out, 0, 6);
        int[] hours = entry.getValue();
        for (int i = 0; i < 6; i++) {
            out[6 + 2 * i] = (byte) (hours[i] >> 8);
            out[7 + 2 * i] = (byte) hours[i];
        }
        return out;
    }

    /** Appends yy MM dd hh mi ss of c to head. */
    private static byte[] date(byte[] head, Calendar c) {
        byte[] out = new byte[head.length + 6];
        System.arraycopy(head, 0, out, 0, head.length);
        int[] fields = {c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
        for (int i = 0; i < 6; i++) {
            out[head.length + i] = (byte) fields[i];
        }
        return out;
    }

    private static byte[] frame(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }
}
