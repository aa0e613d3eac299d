/*
 * Implementers return one pair of strings, a key and its value, from getKeyValue.
 */
package com.pelnetor.android.fragment;

import android.support.v4.util.Pair;

public interface InfoSettingCallback {

    Pair<String,String> getKeyValue();
}
