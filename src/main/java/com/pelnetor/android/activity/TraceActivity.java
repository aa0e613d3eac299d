/*
 * onCreate reads today's SportData from Realm once and takes its per-hour step array. It turns the
 * array into one bar per index, with the index as the x label. The chart shows what was stored
 * when the screen opened and does not refresh.
 */
package com.pelnetor.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.pelnetor.android.R;
import com.pelnetor.android.pojo.SportData;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Today's trace: the stored step count of each hour as a bar chart.
 */
public class TraceActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, TraceActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trace);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Realm realm = Realm.getDefaultInstance();
        // Calendar.getInstance() is the current moment, so this looks up today's record. The step
        // array is read before realm.close().
        int[] hours = SportData.getFromDb(realm, Calendar.getInstance()).getStepsDetail();
        realm.close();
        List<String> xVals = new ArrayList<>();
        List<BarEntry> entries = new ArrayList<>();
        for (int i = 0; i < hours.length; i++) {
            xVals.add(String.valueOf(i));
            // Each bar's value is the step count and its x index is i. For example, 120 steps in
            // slot 9 becomes BarEntry(120, 9) above the label "9".
            entries.add(new BarEntry(hours[i], i));
        }
        List<BarDataSet> dataSets = new ArrayList<>();
        dataSets.add(new BarDataSet(entries, getString(R.string.steps)));
        ((BarChart) findViewById(R.id.chart)).setData(new BarData(xVals, dataSets));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
