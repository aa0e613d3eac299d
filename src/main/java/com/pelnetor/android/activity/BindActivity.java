/*
 * Reuses the scanning list of CheckDeviceActivity and overrides only the tap: the chosen device's
 * address is stored under BIND_DEVICE_ADDRESS and the screen closes.
 */
package com.pelnetor.android.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelnetor.android.R;
import com.pelnetor.android.constant.Constant;
import com.tumblr.remember.Remember;

/**
 * Lists the devices in reach; tapping one binds it as the user's wristband.
 */
public class BindActivity extends CheckDeviceActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, BindActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.bind_device);
    }

    @Override
    protected void onDeviceClick(BluetoothDevice device) {
        // Overwrites any address bound earlier, so only one band is bound at a time.
        Remember.putString(Constant.BIND_DEVICE_ADDRESS, device.getAddress());
        finish();
    }
}
