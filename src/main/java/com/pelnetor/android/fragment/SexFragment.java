/*
 * Inflates a radio group as its whole view and turns the checked button into the stored sex code.
 */
package com.pelnetor.android.fragment;

import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.pelnetor.android.R;
import com.pelnetor.android.constant.Constant;

/**
 * Wizard step that asks for the sex, male unless female is checked.
 */
public class SexFragment extends BaseFragment implements InfoSettingCallback {
    private RadioGroup mRgSex;

    public static SexFragment newInstance() {
        return new SexFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRgSex = (RadioGroup) inflater.inflate(R.layout.fragment_sex, container, false);
        return mRgSex;
    }

    @Override
    public Pair<String, String> getKeyValue() {
        // Any state other than rbFemale being checked, including no button checked at all, counts
        // as male.
        int sex = mRgSex.getCheckedRadioButtonId() == R.id.rbFemale ? Constant.FEMALE : Constant.MALE;
        // The code is stored as its decimal string, like the number pickers' values, and only
        // after onCreateView has set mRgSex.
        return new Pair<>(Constant.USERINFO_SEX, String.valueOf(sex));
    }
}
