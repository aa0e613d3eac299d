/*
 * A static screen. onCreate reads the installed package's version name and formats it into the
 * version string, and the up arrow just finishes the activity.
 */
package com.pelnetor.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.pelnetor.android.R;

/**
 * Shows the app's name and its version name.
 */
public class AboutActivity extends BaseActivity {

    public static void start(Context context) {
        Intent starter = new Intent(context, AboutActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            // Flags of 0 ask for no extra package details, and the app's own package is installed,
            // so the catch below is not expected to run.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.tvVersion)).setText(getString(R.string.version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // If it does run, the version text keeps whatever the layout set.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
