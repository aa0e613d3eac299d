// Stand-in for MPAndroidChart's YAxis; the plain chart draws no axes, so its settings are ignored.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis {

    public enum YAxisLabelPosition { OUTSIDE_CHART }

    public void setLabelCount(int count, boolean force) {
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
    }

    public void setPosition(YAxisLabelPosition position) {
    }

    public void setSpaceTop(float percent) {
    }

    public void setDrawGridLines(boolean enabled) {
    }
}
