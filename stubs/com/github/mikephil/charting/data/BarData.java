// Stand-in for MPAndroidChart's BarData: the bar data sets (x labels are not drawn).
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData {

    private final List<BarDataSet> mDataSets;

    public BarData(List<String> xVals, List<BarDataSet> dataSets) {
        mDataSets = dataSets;
    }

    public List<BarDataSet> getDataSets() {
        return mDataSets;
    }

    /** Looks only: ignored. */
    public void setValueTextSize(float size) {
    }
}
