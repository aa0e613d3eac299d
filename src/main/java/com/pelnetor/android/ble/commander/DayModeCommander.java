/*
 * Decodes both hours as unsigned bytes into a Pair of start and end; subclasses supply handle.
 */
package com.pelnetor.android.ble.commander;

import android.util.Pair;

/**
 * Day mode response {@code 86 a b}: the hours the band's day starts and ends.
 */
public abstract class DayModeCommander implements Commander<Pair<Integer, Integer>> {
    @Override
    public Pair<Integer, Integer> decode(byte[] data) {
        return new Pair<>(data[1] & 0xFF, data[2] & 0xFF);
    }
}
