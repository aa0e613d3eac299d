/*
 * Shows the current user's step counts for the current Monday-to-Sunday week as a bar chart, and
 * fills four text views with details for the bar the user taps. onViewCreated opens Realm, binds
 * the views, styles the chart and calls setData. setData starts an async Realm query, and its
 * change listener rebuilds the seven bars and the mDatas index each time results arrive.
 * onValueSelected looks up mDatas by bar index, so it shows details only after the listener has
 * run at least once.
 */
package com.pelnetor.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.pelnetor.android.R;
import com.pelnetor.android.constant.Constant;
import com.pelnetor.android.pojo.SportData;
import com.pelnetor.android.utils.SportUtils;
import com.pelnetor.android.utils.TimeUtils;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.LocalDate;

public class StaticsFragment extends Fragment implements OnChartValueSelectedListener {

    private Realm mRealm;

    public static StaticsFragment newInstance() {
        return new StaticsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_statics, container, false);
    }

    private TextView mTvSteps;
    private TextView mTvSpeed;
    private TextView mTvCal;
    private TextView mTvMileage;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Opened here and closed in onDestroyView. The async query and its change listener run on
        // this instance, so it must stay open while the chart can update.
        mRealm = Realm.getDefaultInstance();


        mTvSteps = (TextView) view.findViewById(R.id.tvSteps);
        mTvSpeed = (TextView) view.findViewById(R.id.tvSpeed);
        mTvCal = (TextView) view.findViewById(R.id.tvCal);
        mTvMileage = (TextView) view.findViewById(R.id.tvMileage);

        mChart = (BarChart) view.findViewById(R.id.barchart);
        mChart.setOnChartValueSelectedListener(this);
        // This text is shown while the chart has no data, which lasts until the first change
        // callback sets it.
        mChart.setNoDataTextDescription(getString(R.string.no_data));

        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(true);
        mChart.setDescription("");

        // if more than 60 entries are displayed in the chart, no values will be
        // drawn
        mChart.setMaxVisibleValueCount(60);

        // scaling can now only be done on x- and y-axis separately
        mChart.setPinchZoom(false);

        mChart.setDrawGridBackground(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setSpaceBetweenLabels(2);

        // Both Y axes share one formatter instance, so their labels are formatted the same way.
        YAxisValueFormatter custom = new MyYAxisValueFormatter();

        YAxis leftAxis = mChart.getAxisLeft();
        // The label count is not forced, so the library may adjust it to land on rounder values.
        leftAxis.setLabelCount(8, false);
        leftAxis.setValueFormatter(custom);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        // This leaves 15 percent of headroom above the tallest bar, so the value drawn above that
        // bar fits.
        leftAxis.setSpaceTop(15f);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setLabelCount(8, false);
        rightAxis.setValueFormatter(custom);
        rightAxis.setSpaceTop(15f);

        Legend l = mChart.getLegend();
        l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        l.setForm(Legend.LegendForm.SQUARE);
        l.setFormSize(9f);
        l.setTextSize(11f);
        l.setXEntrySpace(4f);

        // This must run last, because setData and its listener use mChart and mRealm.
        setData();
    }

    protected String[] mMonths = new String[]{
            "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep",
            "Okt", "Nov", "Dec"
    };

    public class MyYAxisValueFormatter implements YAxisValueFormatter {

        @Override
        public String getFormattedValue(float value, YAxis yAxis) {
            // The cast drops the fraction, so 1234.7 becomes 1234.
            return String.valueOf((int) value);
        }
    }

    /**
     * The results are kept in a field so the query and its listener stay referenced, and the
     * listener iterates this field.
     */
    private RealmResults<SportData> mAllAsync;

    /**
     * Maps each bar index from 0 to 6 to the record drawn there. Days without a record have no
     * entry, so get returns null for them.
     */
    private SparseArray<SportData> mDatas;

    private void setData() {
        LocalDate now = new LocalDate();
        // Joda-Time uses ISO weeks, so these two values are the Monday and the Sunday of the
        // current week.
        final LocalDate weekStart = now.dayOfWeek().withMinimumValue();
        final LocalDate weekEnd = now.dayOfWeek().withMaximumValue();
        Date beginDate = weekStart.toDate();
        Date endDate = weekEnd.toDate();

        Calendar beginCal = Calendar.getInstance();
        beginCal.setTime(beginDate);
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endDate);

        // Realm's between is inclusive at both ends, so records for the Sunday are included.
        final int startKey = TimeUtils.getDateKey(beginCal);
        int endKey = TimeUtils.getDateKey(endCal);

        RealmQuery<SportData> query = mRealm.where(SportData.class);
        query.between("date", startKey, endKey);
        query.equalTo("user", AVUser.getCurrentUser().getObjectId());
        mAllAsync = query.findAllAsync();
        // The listener fires when the async query completes and again on each later change to
        // matching rows. Each time, it rebuilds the whole chart from scratch.
        mAllAsync.addChangeListener(new RealmChangeListener() {
            @Override
            public void onChange() {
                ArrayList<String> xVals = new ArrayList<>();
                for (int i = 0; i < 7; i++) {
                    LocalDate d = weekStart.plusDays(i);
                    // Labels are month and day, each zero-padded: month 3, day 4 gives 03/04.
                    String s = String.format("%02d/%02d", d.monthOfYear().get(), d.dayOfMonth().get());
                    xVals.add(s);
                }

                ArrayList<BarEntry> yVals1 = new ArrayList<>();
                mDatas = new SparseArray<>();
                // Exactly seven entries are produced, one per x index, so every label has a bar.
                for (int i = 0; i < 7; i++) {
                    boolean hasDate = false;
                    for (SportData sportData : mAllAsync) {
                        // A record's bar index is its date key minus the week's start key. Only
                        // the first record whose offset matches i is used, because of the break.
                        int days = sportData.getDate() - startKey;
                        if (days == i) {
                            BarEntry barEntry = new BarEntry(sportData.getSteps(), i);
                            yVals1.add(barEntry);
                            mDatas.put(i, sportData);
                            hasDate = true;
                            break;
                        }
                    }

                    // A day without a record gets a zero-height bar but no mDatas entry.
                    if (!hasDate) {
                        BarEntry barEntry = new BarEntry(0, i);
                        yVals1.add(barEntry);
                    }
                }

                BarDataSet set1 = new BarDataSet(yVals1, getString(R.string.steps));
                // 35 percent of each bar's slot is left as a gap.
                set1.setBarSpacePercent(35f);
                ArrayList<BarDataSet> dataSets = new ArrayList<>();
                dataSets.add(set1);
                BarData data = new BarData(xVals, dataSets);
                data.setValueTextSize(10f);
                mChart.setData(data);
                mChart.invalidate();
            }
        });
    }

    private BarChart mChart;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This closes the instance opened in onViewCreated; a new one is opened if the view is
        // created again.
        mRealm.close();
    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        // The entry's x index is the day offset, which is the same key used when mDatas was
        // filled.
        SportData data = mDatas.get(e.getXIndex());
        // Tapping a day that has no record changes nothing, so the previous values stay on screen.
        if (data != null) {
            int sum = data.getSteps();
            int[] stepsDetail = data.getStepsDetail();

            mTvSteps.setText(String.valueOf(sum));

            // Mileage is steps times the step length, which is derived from the stored height and
            // sex. For example, 5000 steps at 0.7 gives 3500.00.
            float step_len = SportUtils.getStepLenght(Constant.getHeight(), Constant.getSex());
            mTvMileage.setText(String.format("%.2f", step_len * sum));

            // Counts the detail slots that have any steps; this count is the divisor for the speed
            // below.
            int activeTime = 0;
            for (int d : stepsDetail) {
                if (d > 0) {
                    activeTime++;
                }
            }

            // Average steps per active slot times step length. For 6000 steps over 4 slots with
            // length 0.6 this gives 900.00. With no active slot the speed is 0.
            mTvSpeed.setText(String.format("%.2f", activeTime == 0 ? 0f : (float) sum / activeTime * step_len));
            // Calories come from the stored weight, the step total and the step length, shown with
            // two decimals.
            mTvCal.setText(String.format("%.2f", SportUtils.getCalurie(Constant.getWeight(), sum, step_len)));
        }
    }

    /**
     * Nothing is cleared here, so the text views keep the last selection.
     */
    @Override
    public void onNothingSelected() {

    }
}
