/*
 * Reads the record count as an unsigned byte, so 0xFF gives 255, not -1; subclasses supply handle.
 */
package com.pelnetor.android.ble.commander;

/**
 * Record count response {@code 90 n}.
 */
public abstract class ActCountCommander implements Commander<ActCountCommander.ActCount> {
    @Override
    public ActCount decode(byte[] data) {
        ActCount actCount = new ActCount();
        actCount.count = data[1] & 0xFF;
        return actCount;
    }

    public static class ActCount {
        public int count;
    }
}
