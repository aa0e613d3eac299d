/*
 * Scanning follows visibility: onResume asks for Bluetooth and the location permission and starts
 * an LE scan, and onPause stops it. Results may arrive on another thread and are handed to the UI
 * thread. There each new device is appended both to mDevices and to the adapter's text rows, so
 * list position i maps to mDevices.get(i). Subclasses react to taps by overriding onDeviceClick.
 */
package com.pelnetor.android.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnetor.android.R;
import com.pelnetor.android.utils.BluetoothUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for BLE devices while shown and lists each one found by name and address.
 */
public class CheckDeviceActivity extends BaseActivity {
    /**
     * Request code for the location permission dialog.
     */
    private static final int REQUEST_LOCATION = 2;
    /**
     * Kept in the same order as the adapter rows and touched only on the UI thread; a list
     * position indexes straight into it.
     */
    private final List<BluetoothDevice> mDevices = new ArrayList<>();
    private ArrayAdapter<String> mListAdapter;
    private BluetoothUtils mBluetoothUtils;

    /**
     * Called for each advertisement, so one device is reported many times. The contains check,
     * which compares devices by address, keeps one row per device.
     */
    private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mDevices.contains(device)) {
                        mDevices.add(device);
                        String name = device.getName();
                        // A device without a name shows the unknown_device text on the first line,
                        // and the address always follows on the second.
                        mListAdapter.add((name == null ? getString(R.string.unknown_device) : name)
                                + "\n" + device.getAddress());
                    }
                }
            });
        }
    };

    public static void start(Context context) {
        context.startActivity(new Intent(context, CheckDeviceActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_device);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mListAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.lvDevices);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This works because rows and mDevices are appended together, in the same order.
                onDeviceClick(mDevices.get(position));
            }
        });
        mBluetoothUtils = new BluetoothUtils(this);
    }

    /** A tap on a listed device; nothing here, BindActivity binds it. */
    protected void onDeviceClick(BluetoothDevice device) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens the system enable dialog when Bluetooth is off. startScan below then does nothing
        // until a later onResume finds Bluetooth on.
        mBluetoothUtils.askUserToEnableBluetoothIfNeeded();
        // Scans find nothing without the location permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            startScan();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since only one permission is requested. An empty
        // result or a denial leaves the list empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScan();
        }
    }

    private void startScan() {
        // Skipped when there is no adapter or it is switched off.
        if (mBluetoothUtils.isBluetoothOn()) {
            mBluetoothUtils.getAdapter().startLeScan(mScanCallback);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Same guard as startScan. Passing the same callback object stops the scan that onResume
        // started.
        if (mBluetoothUtils.isBluetoothOn()) {
            mBluetoothUtils.getAdapter().stopLeScan(mScanCallback);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
