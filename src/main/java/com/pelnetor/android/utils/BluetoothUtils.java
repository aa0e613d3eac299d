/*
 * Wraps the system Bluetooth adapter for one activity: it reports whether Bluetooth is on and,
 * when it is off, starts the system enable dialog with REQUEST_ENABLE_BT.
 */
package com.pelnetor.android.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

/**
 * Checks the phone's Bluetooth and asks the user to turn it on.
 */
public class BluetoothUtils {
    public static final int REQUEST_ENABLE_BT = 1;
    private final Activity mActivity;
    private final BluetoothAdapter mAdapter;

    public BluetoothUtils(Activity activity) {
        mActivity = activity;
        mAdapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public BluetoothAdapter getAdapter() {
        return mAdapter;
    }

    public boolean isBluetoothOn() {
        // A phone without Bluetooth has a null adapter and counts as off.
        return mAdapter != null && mAdapter.isEnabled();
    }

    public void askUserToEnableBluetoothIfNeeded() {
        // With no adapter no dialog is shown, since there is nothing to enable.
        if (mAdapter != null && !mAdapter.isEnabled()) {
            mActivity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }
}
