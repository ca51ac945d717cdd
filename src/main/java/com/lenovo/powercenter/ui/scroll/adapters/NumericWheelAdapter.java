/*
 * Supplies a wheel with the whole numbers from minValue to maxValue, one TextView each: index i
 * shows minValue + i, so 5 to 10 gives 6 items with index 0 showing "5". A cached TextView passed
 * in is relabeled; otherwise a new centered text view is built.
 */
package com.lenovo.powercenter.ui.scroll.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lenovo.powercenter.R;

/**
 * Wheel adapter for the whole numbers from minValue to maxValue, each shown as a text row.
 */
public class NumericWheelAdapter implements WheelViewAdapter {

    private final Context context;
    private final int minValue;
    private final int maxValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this.context = context;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        // Out-of-range indexes give null rather than wrapping; WheelView normalizes indexes before
        // calling.
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        // A cached view of any other type is ignored and a new TextView is made.
        TextView text = cachedView instanceof TextView ? (TextView) cachedView : createTextView();
        text.setText(String.valueOf(minValue + index));
        return text;
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    @Override
    public View getEmptyItem(View cachedView, ViewGroup parent) {
        TextView text = cachedView instanceof TextView ? (TextView) cachedView : createTextView();
        // The empty item has the same styling, with blank text.
        text.setText("");
        return text;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // the numbers never change, so there is nothing to notify
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    private TextView createTextView() {
        TextView text = new TextView(context);
        text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        text.setGravity(Gravity.CENTER);
        // setTextSize with a single float argument takes scaled pixel units.
        text.setTextSize(48);
        text.setTextColor(context.getResources().getColor(R.color.main_circle));
        return text;
    }
}
