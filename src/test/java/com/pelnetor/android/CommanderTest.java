/*
 * Checks each commander's decode on hand-built frames, with no band involved. The anonymous
 * subclasses have handle do nothing, because only decode is under test. frame narrows ints to
 * bytes, so high values such as 0xFF can be written directly.
 */
package com.pelnetor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Pair;

import com.pelnetor.android.ble.commander.ActCountCommander;
import com.pelnetor.android.ble.commander.ActDataCommander;
import com.pelnetor.android.ble.commander.DayModeCommander;
import com.pelnetor.android.ble.commander.GetBatteryCommander;
import com.pelnetor.android.ble.commander.GetDateCommander;
import com.pelnetor.android.ble.util.ByteUtils;

import java.util.Calendar;

import org.junit.Test;

/** The decoders' rules: full year, month as Calendar.MONTH counts it, unsigned 16-bit counts high byte first. */
public class CommanderTest {
    private static byte[] frame(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so 0xFF becomes byte -1, and decoders must read it
            // back as 255.
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void date() {
        Calendar c = new GetDateCommander() {
            @Override
            public void handle(Calendar data) {
            }
        }.decode(frame(0x85, 26, 1, 31, 23, 59, 7));
        // The byte 26 decodes to year 2026, and month byte 1 decodes to Calendar.JANUARY, which is
        // 0.
        assertEquals(2026, c.get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, c.get(Calendar.MONTH));
        assertEquals(31, c.get(Calendar.DATE));
        assertEquals(23, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(59, c.get(Calendar.MINUTE));
        assertEquals(7, c.get(Calendar.SECOND));
    }

    @Test
    public void actData() {
        ActDataCommander.ActData d = new ActDataCommander() {
            @Override
            public void handle(ActData data) {
            }
        }.decode(frame(0x93, 2, 25, 12, 31, 18, 0x01, 0x2C, 0xFF, 0xFF, 0x80, 0, 0, 0x7F, 0, 0, 0, 0));
        // After the hour byte 18, each byte pair gives a count, high byte first: 0x01 0x2C is 300,
        // 0xFF 0xFF is 65535 and 0x80 0x00 is 32768.
        assertEquals(2025, d.year);
        assertEquals(Calendar.DECEMBER, d.mm);
        assertEquals(31, d.dd);
        assertEquals(18, d.hh);
        assertArrayEquals(new int[]{300, 65535, 32768, 127, 0, 0}, d.datas);
    }

    @Test
    public void countsBatteryDayModeAreUnsigned() {
        // The byte 200 stays 200; a signed read of that byte would give -56.
        assertEquals(200, new ActCountCommander() {
            @Override
            public void handle(ActCount data) {
            }
        }.decode(frame(0x90, 200)).count);
        assertEquals(Integer.valueOf(100), new GetBatteryCommander() {
            @Override
            public void handle(Integer data) {
            }
        }.decode(frame(0xD2, 100)));
        Pair<Integer, Integer> mode = new DayModeCommander() {
            @Override
            public void handle(Pair<Integer, Integer> data) {
            }
        }.decode(frame(0x86, 8, 22));
        assertEquals(8, (int) mode.first);
        assertEquals(22, (int) mode.second);
        // Hex output is upper case and zero-padded, with one space between bytes and none at the
        // end.
        assertEquals("D2 05 FF", ByteUtils.byteArrayToHexString(frame(0xD2, 5, 0xFF)));
    }
}
