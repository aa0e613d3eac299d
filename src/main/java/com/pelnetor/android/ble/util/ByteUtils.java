/*
 * Turns a byte array into readable hex text; an empty array gives an empty string.
 */
package com.pelnetor.android.ble.util;

public class ByteUtils {
    /** Bytes as upper-case hex pairs separated by spaces, e.g. "D2 55". */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The separator goes before every pair except the first, so no space trails.
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
