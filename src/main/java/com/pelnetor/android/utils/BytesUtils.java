/*
 * Joins a high and a low byte into one unsigned 16-bit int.
 */
package com.pelnetor.android.utils;

/**
 * 字节转化工具类
 */
public class BytesUtils {
    //高位在前，低位在后
    public static int bytes2int(byte bh, byte bl) {
        return (bh & 0xFF) << 8 | (bl & 0xFF);
    }
}
