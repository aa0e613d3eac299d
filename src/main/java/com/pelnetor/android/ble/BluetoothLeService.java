/*
 * Owns one GATT connection at a time and its write queue. Connecting is a chain of callbacks:
 * connection, service discovery, then enabling notifications through a descriptor write. Only
 * after that is mWriteChar set and ACTION_GATT_CONNECTED broadcast, so send drops frames until
 * then. Requests become byte frames in send, wait in mQueue and leave one by one in writeNext,
 * with each write callback starting the next. A disconnect or unbind clears the queue and the
 * write state.
 */
package com.pelnetor.android.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Talks GATT to the band: each request frame goes to the write characteristic, one write at a
 * time, and each frame the band notifies is broadcast as ACTION_DATA_AVAILABLE.
 */
public class BluetoothLeService extends Service {
    private static final String PREFIX = "com.pelnetor.loveshoose.bluetooth.";
    public static final String ACTION_GATT_CONNECTED = PREFIX + "ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = PREFIX + "ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = PREFIX + "ACTION_DATA_AVAILABLE";
    /**
     * Extras of ACTION_DATA_AVAILABLE: the characteristic's UUID as a string and its raw value
     * bytes.
     */
    public static final String EXTRA_UUID_CHAR = PREFIX + "EXTRA_UUID_CHAR";
    public static final String EXTRA_DATA_RAW = PREFIX + "EXTRA_DATA_RAW";

    public static final UUID SERVICE_UUID = UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ff11-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb");
    /**
     * The standard client configuration descriptor. Writing ENABLE_NOTIFICATION_VALUE to it makes
     * the band push changes of NOTIFY_UUID.
     */
    public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The day mode setDayMode writes: the day runs from 8:00 to 22:00. */
    private static final int DAY_START = 8;
    private static final int DAY_END = 22;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Frames waiting to be written, oldest first. Like mWriting and mWriteChar, it is guarded by
     * the service's own monitor.
     */
    private final LinkedList<byte[]> mQueue = new LinkedList<>();
    private BluetoothAdapter mAdapter;
    private BluetoothGatt mGatt;
    /**
     * Address of the band mGatt belongs to, so connect can tell whether to reuse the connection.
     */
    private String mAddress;
    /** Set once notifications are on; null while not connected. */
    private BluetoothGattCharacteristic mWriteChar;
    /**
     * True while a write is in flight and its callback is still due; send starts writeNext only
     * when this is false.
     */
    private boolean mWriting;

    private final BluetoothGattCallback mCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery comes first; nothing can be sent until the notification descriptor
                // write completes.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Clearing the write state makes send drop frames until the next connection
                // finishes. mGatt itself stays, so connect with the same address can reconnect it.
                reset();
                broadcast(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // On a failed discovery, or without the band's service, the chain stops here and
            // ACTION_GATT_CONNECTED is never sent.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                return;
            }
            // Sent before notifications are on. Requests made on this broadcast alone are still
            // dropped by send, because mWriteChar is not set yet.
            broadcast(ACTION_GATT_SERVICES_DISCOVERED);
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            // Enabling this locally only routes changes to onCharacteristicChanged; the descriptor
            // write below tells the band to send them.
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CCC_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (BluetoothLeService.this) {
                // Reached after the notify descriptor write, the only descriptor written here, and
                // the write characteristic comes from the same service. Synchronized because send
                // and writeNext read mWriteChar under the same lock.
                mWriteChar = descriptor.getCharacteristic().getService().getCharacteristic(WRITE_UUID);
            }
            broadcast(ACTION_GATT_CONNECTED);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Every completed write, successful or not, starts the next queued frame, so the queue
            // keeps draining.
            writeNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Every notification is forwarded raw, and decoding is left to the receivers.
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            intent.putExtra(EXTRA_UUID_CHAR, characteristic.getUuid().toString());
            intent.putExtra(EXTRA_DATA_RAW, characteristic.getValue());
            sendBroadcast(intent);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding tears the connection down, so the service keeps no GATT client once its
        // clients have left.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Must succeed before connect, which returns false while mAdapter is null.
     */
    public boolean initialize() {
        mAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return mAdapter != null;
    }

    /** Connects to the band at address, reusing the connection to the same band. */
    public boolean connect(String address) {
        // Rejects malformed addresses, such as lower-case hex or missing colons, before touching
        // the adapter.
        if (mAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        // Same band: reconnects the existing GATT instead of opening a second one. The result
        // tells whether the reconnect request was started.
        if (mGatt != null && address.equals(mAddress)) {
            return mGatt.connect();
        }
        // A different band: the old connection and any queued frames are dropped first.
        close();
        mAddress = address;
        // autoConnect false makes a direct connection attempt; the outcome arrives in
        // onConnectionStateChange.
        mGatt = mAdapter.getRemoteDevice(address).connectGatt(this, false, mCallback);
        return true;
    }

    public void getBattery() {
        send(0x52);
    }

    public void getDeviceDate() {
        send(0x05);
    }

    /** month counts from 1. */
    public void setDeviceDate(int year, int month, int day, int hour, int minute, int second) {
        // The year goes out as one byte counting from 2000, so 2000 + n is sent as n. Years
        // outside 2000 to 2255 wrap when cast to a byte.
        send(0x04, year - 2000, month, day, hour, minute, second);
    }

    public void getActCount() {
        send(0x10);
    }

    public void getActData(byte sn, byte hour) {
        // The two bytes widen to int for send and are cast back unchanged, so negative byte values
        // survive.
        send(0x13, sn, hour);
    }

    public void getDayMode() {
        send(0x06);
    }

    public void setDayMode() {
        send(0x07, DAY_START, DAY_END);
    }

    /**
     * Queues a frame unless the same one already waits. Frames sent while not connected are
     * dropped; the callers repeat their requests.
     */
    private synchronized void send(int... values) {
        if (mWriteChar == null) {
            return;
        }
        // Each int keeps only its low byte, e.g. 0x152 goes out as 0x52 and -1 as 0xFF.
        byte[] frame = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            frame[i] = (byte) values[i];
        }
        // Duplicates are compared by content. A frame that has been written has left the queue, so
        // the same request can be queued again afterwards.
        for (byte[] queued : mQueue) {
            if (Arrays.equals(queued, frame)) {
                return;
            }
        }
        mQueue.add(frame);
        // Starts the chain only when idle; otherwise the pending write's callback picks this frame
        // up.
        if (!mWriting) {
            writeNext();
        }
    }

    /** Writes the next queued frame; the write's callback calls this again, maybe from within. */
    private synchronized void writeNext() {
        // poll returns null on an empty queue, which ends the chain and marks the writer idle.
        byte[] frame = mQueue.poll();
        mWriting = frame != null;
        if (mWriting) {
            mWriteChar.setValue(frame);
            // A refused write gets no callback, so mWriting is cleared here. Frames still queued
            // then wait for the next send to restart the chain.
            if (!mGatt.writeCharacteristic(mWriteChar)) {
                mWriting = false;
            }
        }
    }

    /**
     * Called from the GATT callback thread and from close, hence synchronized with send and
     * writeNext.
     */
    private synchronized void reset() {
        mWriteChar = null;
        mWriting = false;
        mQueue.clear();
    }

    /**
     * After this, connect must open a new GATT client even for the same address, because mGatt is
     * null.
     */
    private void close() {
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
        reset();
    }

    private void broadcast(String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Returned from onBind so that clients in the same process can call the service's methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }
}
