/*
 * Subclasses get the logout receiver by calling super.onCreate. They also share the mToolbar
 * field, which each one fills after setting its own layout.
 */
package com.pelnetor.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.pelnetor.android.constant.Constant;

/**
 * Every screen closes itself when the logout broadcast is sent.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Left null here; each subclass assigns it from its own layout before calling
     * setSupportActionBar.
     */
    protected Toolbar mToolbar;
    private BroadcastReceiver mLogoutReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerLogoutEvent();
    }

    protected void registerLogoutEvent() {
        mLogoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(mLogoutReceiver, new IntentFilter(Constant.ACTION_LOG_OUT));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This is null only if registerLogoutEvent never ran, for example when a subclass
        // overrides it. Unregistering a receiver that was never registered throws.
        if (mLogoutReceiver != null) {
            unregisterReceiver(mLogoutReceiver);
        }
    }
}
