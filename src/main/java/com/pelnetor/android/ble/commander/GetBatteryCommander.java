/*
 * Reads the percent as an unsigned byte, so values above 127 stay positive.
 */
package com.pelnetor.android.ble.commander;

/**
 * Battery response {@code D2 pct}: the level in percent.
 */
public abstract class GetBatteryCommander implements Commander<Integer> {
    @Override
    public Integer decode(byte[] data) {
        return data[1] & 0xFF;
    }
}
