// Stand-in for TextCounter's CounterView: shows its end value on start(), without animation.
package com.github.premnirmal.textcounter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CounterView extends TextView {

    private float mEndValue;

    public CounterView(Context context) {
        super(context);
    }

    public CounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEndValue(float endValue) {
        mEndValue = endValue;
    }

    public void start() {
        // Sets the end value as text at once, unlike TextCounter, which counts up to it over time.
        setText(String.valueOf((long) mEndValue));
    }
}
