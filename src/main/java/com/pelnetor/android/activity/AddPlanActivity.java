/*
 * onConfirm reads the form into two objects with the same values: a local SportPlan and a server
 * AVObject. It then saves the server object in the background. Only a successful save makes the
 * callback give the plan the server-assigned object id, write it to Realm and close the screen. A
 * failure shows the server's message and leaves the form open for another try.
 */
package com.pelnetor.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.pelnetor.android.R;
import com.pelnetor.android.pojo.SportPlan;
import com.pelnetor.android.utils.CommonUtils;

import io.realm.Realm;

/**
 * Adds a sport plan: a name, a start and an end time and its weekdays. It is saved on the server
 * first, then its copy in Realm.
 */
public class AddPlanActivity extends BaseActivity {
    private EditText mEtPlanName;
    private TimePicker mTpStart;
    private TimePicker mTpEnd;
    private LinearLayout mLlWeekday;

    public static void start(Context context) {
        Intent starter = new Intent(context, AddPlanActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_plan);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mEtPlanName = (EditText) findViewById(R.id.etPlanName);
        mTpStart = (TimePicker) findViewById(R.id.tpStart);
        mTpEnd = (TimePicker) findViewById(R.id.tpEnd);
        mTpStart.setIs24HourView(true);
        mTpEnd.setIs24HourView(true);
        mLlWeekday = (LinearLayout) findViewById(R.id.llWeekday);
        // One checkbox per day; the box at index i stands for bit i of the weekday mask.
        for (String day : getResources().getStringArray(R.array.weekvalue)) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(day);
            mLlWeekday.addView(checkBox);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Seconds since midnight from the picker's 24-hour time, e.g. 7:30 gives 7*3600 + 30*60 =
     * 27000. Seconds are not read, so every value is a multiple of 60.
     */
    private static int getSeconds(TimePicker timePicker) {
        return timePicker.getCurrentHour() * 3600 + timePicker.getCurrentMinute() * 60;
    }

    public void onConfirm(View view) {
        String name = mEtPlanName.getText().toString().trim();
        // The name was trimmed first, so an all-space name also stops here.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.plan_name_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Builds the weekday mask from the checkboxes in the order onCreate added them. For
        // example, checking the first and third boxes gives 1 | 4 = 5, and checking none gives 0.
        int weekday = 0;
        for (int i = 0; i < mLlWeekday.getChildCount(); i++) {
            if (((CheckBox) mLlWeekday.getChildAt(i)).isChecked()) {
                weekday |= 1 << i;
            }
        }
        final SportPlan sportPlan = new SportPlan();
        sportPlan.setName(name);
        sportPlan.setStartTime(getSeconds(mTpStart));
        sportPlan.setEndTime(getSeconds(mTpEnd));
        sportPlan.setWeekday(weekday);
        // The local copy stores the user's object id as a string, while the server object below
        // stores the user object itself.
        sportPlan.setUser(AVUser.getCurrentUser().getObjectId());

        final AVObject avObject = new AVObject("SportPlan");
        avObject.put("user", AVUser.getCurrentUser());
        avObject.put("name", name);
        avObject.put("startTime", sportPlan.getStartTime());
        avObject.put("endTime", sportPlan.getEndTime());
        avObject.put("weekday", weekday);
        // Nothing is written locally until this callback runs.
        avObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e != null) {
                    Toast.makeText(AddPlanActivity.this, CommonUtils.getMessageFromAVException(e), Toast.LENGTH_SHORT).show();
                } else {
                    // The primary key exists only after the server save, which is why the Realm
                    // write happens here and not earlier.
                    sportPlan.setObjectId(avObject.getObjectId());
                    // A fresh Realm instance is opened and closed around one transaction.
                    // copyToRealmOrUpdate writes a managed copy and leaves sportPlan itself
                    // unmanaged.
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    realm.copyToRealmOrUpdate(sportPlan);
                    realm.commitTransaction();
                    realm.close();
                    finish();
                }
            }
        });
    }
}
