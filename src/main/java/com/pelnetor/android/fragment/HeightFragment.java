/*
 * Binds the generic number picker to the height key and range. The public no-argument constructor
 * lets the framework recreate it.
 */
package com.pelnetor.android.fragment;

import com.pelnetor.android.constant.Constant;

/**
 * Height in cm, from 100 to 200, starting at 165 as in MyActivity.
 */
public class HeightFragment extends NumberPickerFragment {
    public HeightFragment() {
        super(Constant.USERINFO_HEIGHT, 100, 200, 165);
    }

    public static HeightFragment newInstance() {
        return new HeightFragment();
    }
}
