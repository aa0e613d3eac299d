/*
 * Binds the generic number picker to the weight key and range. The public no-argument constructor
 * lets the framework recreate it.
 */
package com.pelnetor.android.fragment;

import com.pelnetor.android.constant.Constant;

/**
 * Weight in kg, from 20 to 200, starting at 50 as in MyActivity.
 */
public class WeighttFragment extends NumberPickerFragment {
    public WeighttFragment() {
        super(Constant.USERINFO_WEIGHT, 20, 200, 50);
    }

    public static WeighttFragment newInstance() {
        return new WeighttFragment();
    }
}
