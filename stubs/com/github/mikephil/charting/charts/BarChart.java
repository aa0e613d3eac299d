// Stand-in for MPAndroidChart's BarChart: plain bars for the first data set, each over its x
// label; a tap selects one.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

public class BarChart extends View {

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final Paint mPaint = new Paint();
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData mData;
    private OnChartValueSelectedListener mListener;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.rgb(63, 81, 181));
        mLabelPaint.setColor(Color.DKGRAY);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setData(BarData data) {
        mData = data;
    }

    public BarData getData() {
        return mData;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mListener = listener;
    }

    // Looks only: ignored.
    public void setNoDataTextDescription(String text) {
    }

    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawValueAboveBar(boolean enabled) {
    }

    public void setDescription(String description) {
    }

    public void setMaxVisibleValueCount(int count) {
    }

    /**
     * No zoom or drag exists here at all, unlike the library chart.
     */
    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    private List<BarEntry> entries() {
        return mData == null || mData.getDataSets().isEmpty() ? null
                : mData.getDataSets().get(0).getYVals();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        List<BarEntry> entries = entries();
        if (entries == null || entries.isEmpty()) {
            return;
        }
        float max = 1f;
        for (BarEntry e : entries) {
            max = Math.max(max, e.getVal());
        }
        float slot = (float) getWidth() / entries.size();
        // Labels up to three characters fit their slot; the bars stand on the label row.
        mLabelPaint.setTextSize(Math.min(slot / 2, 12 * getResources().getDisplayMetrics().density));
        float h = getHeight() - mLabelPaint.getTextSize() * 1.5f;
        for (int i = 0; i < entries.size(); i++) {
            float top = h - h * entries.get(i).getVal() / max;
            // The selected bar is drawn no differently here, while the library chart highlights
            // it.
            canvas.drawRect(slot * i + slot * 0.15f, top, slot * (i + 0.85f), h, mPaint);
            canvas.drawText(mData.getXVals().get(entries.get(i).getXIndex()), slot * (i + 0.5f),
                    getHeight() - mLabelPaint.getTextSize() * 0.25f, mLabelPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch ending inside the view selects the bar under it, even after a drag, and a
        // second tap on the same bar selects it again, whereas the library chart reacts only to
        // taps and clears the selection on that second tap.
        if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
            List<BarEntry> entries = entries();
            float x = event.getX();
            if (entries == null || entries.isEmpty() || x < 0 || x >= getWidth()) {
                mListener.onNothingSelected();
            } else {
                BarEntry e = entries.get((int) (x * entries.size() / getWidth()));
                mListener.onValueSelected(e, 0, new Highlight(e.getXIndex(), 0));
            }
        }
        return true;
    }
}
