/*
 * Builds a bare NumberPicker as its whole view and reports the picked value, as a string, under
 * its key through getKeyValue. Subclasses fix the key, range and start value in their
 * constructors.
 */
package com.pelnetor.android.fragment;

import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

/**
 * Wizard step that picks a whole number for one profile key.
 */
public abstract class NumberPickerFragment extends BaseFragment implements InfoSettingCallback {
    private final String mKey;
    private final int mMin;
    private final int mMax;
    private final int mStart;
    private NumberPicker mNumberPicker;

    protected NumberPickerFragment(String key, int min, int max, int start) {
        mKey = key;
        mMin = min;
        mMax = max;
        mStart = start;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mNumberPicker = new NumberPicker(getActivity());
        mNumberPicker.setMinValue(mMin);
        mNumberPicker.setMaxValue(mMax);
        mNumberPicker.setValue(mStart);
        return mNumberPicker;
    }

    @Override
    public Pair<String, String> getKeyValue() {
        // Valid only after onCreateView, because the picker field is null before then. Values are
        // already clamped to the range by the picker.
        return new Pair<>(mKey, String.valueOf(mNumberPicker.getValue()));
    }
}
