// Stand-in for MPAndroidChart's BarDataSet: a list of bar entries (the label is not drawn).
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet {

    private final List<BarEntry> mYVals;

    public BarDataSet(List<BarEntry> yVals, String label) {
        mYVals = yVals;
    }

    public List<BarEntry> getYVals() {
        return mYVals;
    }

    /** Looks only: ignored. */
    public void setBarSpacePercent(float percent) {
    }
}
