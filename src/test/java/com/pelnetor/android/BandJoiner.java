/*
 * Connects a Wristband object to the app's BluetoothLeService inside Robolectric. join turns
 * Bluetooth on and names the remote device; whenever the app opens a GATT connection to that
 * device, wire builds the band's service and relays the app's writes to the band. Each write is
 * copied and answered a little later on the main looper, and a non-null answer comes back as a
 * notification on the notify characteristic. advertise feeds the device to running LE scans, and
 * join also routes bindService to one service instance so that the app's binding reaches it.
 */
package com.pelnetor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelnetor.android.ble.BluetoothLeService;
import com.pelnetor.wristband.Wristband;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Joins the wristband stand-in to BluetoothLeService through Robolectric's Bluetooth shadows: the
 * band's GATT service, its answers as notifications on the main looper.
 */
public final class BandJoiner {
    /**
     * Device name that the shadow reports; the check screens list it with the address on the next
     * line.
     */
    public static final String NAME = "Wristband";

    /** Turns Bluetooth on, puts the band in reach at address and lets bindService reach the service. */
    public static BluetoothDevice join(final Wristband band, String address) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(adapter()).setEnabled(true);
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                // A band is reached only while Bluetooth is on.
                if (adapter().isEnabled()) {
                    wire(band, gatt);
                }
            }
        });
        // setupService runs the service's creation, and its binder is then returned to any
        // bindService call for that component name.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        return device;
    }

    /** Hands device to every running LE scan, as its advertisement would. */
    public static void advertise(BluetoothDevice device) {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter()).getLeScanCallbacks()) {
            // -60 is passed as the signal strength and the scan record is empty. A callback
            // registered after this call never sees the device.
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private static void wire(final Wristband band, final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        // The app's own callback is read before setGattCallback replaces it; in the other order,
        // the forwarding methods would call the wrapper itself.
        final BluetoothGattCallback app = shadow.getGattCallback();
        final Handler main = new Handler(Looper.getMainLooper());
        BluetoothGattService service = new BluetoothGattService(BluetoothLeService.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluetoothLeService.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The notify characteristic gets a writable descriptor under CCC_UUID, so the app's
        // descriptor write has a target; notifications are also allowed on the shadow below.
        notify.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CCC_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeService.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Registered so that the app's service discovery finds it.
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The value is copied before the app's callback runs, because the characteristic
                // may hold a later write by the time the delayed answer reads it.
                final byte[] request = c.getValue().clone();
                app.onCharacteristicWrite(g, c, status);
                // The band answers a few ms later, on the main looper, where the band lives.
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        byte[] answer = band.answer(request);
                        if (answer != null) {
                            notify.setValue(answer);
                            // Every answer goes back on the same characteristic object, and a null
                            // answer sends nothing.
                            app.onCharacteristicChanged(gatt, notify);
                        }
                    }
                }, 5);
            }
        });
        // Posted rather than called, so the connection is reported on a later main-looper turn,
        // after the interceptor and the connect call have returned.
        main.post(new Runnable() {
            @Override
            public void run() {
                shadow.notifyConnection(gatt.getDevice().getAddress());
            }
        });
    }
}
