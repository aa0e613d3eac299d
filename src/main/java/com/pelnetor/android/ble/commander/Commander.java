/*
 * Links a raw band frame to its handler: decode converts the bytes and handle consumes the result.
 */
package com.pelnetor.android.ble.commander;

/**
 * Decodes one kind of band response and handles the decoded value.
 */
public interface Commander<T> {
    T decode(byte[] data);

    void handle(T data);
}
