// Stand-in for the Baidu location SDK's LocationClientOption; the values are kept but not used.
package com.baidu.location;

public class LocationClientOption {

    private boolean mOpenGps;
    private String mCoorType;
    private int mPriority;
    private int mScanSpan;
    private boolean mIsNeedAddress;

    public void setOpenGps(boolean openGps) {
        mOpenGps = openGps;
    }

    public void setCoorType(String coorType) {
        mCoorType = coorType;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }

    /**
     * The city is sought anyway here; the SDK gives a null city unless this is true.
     */
    public void setIsNeedAddress(boolean isNeedAddress) {
        mIsNeedAddress = isNeedAddress;
    }
}
