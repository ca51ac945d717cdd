/*
 * Two-line row variant that only gives the base class its own layout and a taller row height, both
 * from resources.
 */
package com.lenovo.lenovoabout.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.lenovo.powercenter.R;

public class TwoLineListItemView extends ListItemView {

    public TwoLineListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.ab_two_line_list_item_view, null);
    }

    @Override
    public int getItemHeight() {
        // getDimension returns pixels as a float, and the cast drops any fraction, so 96.7 becomes
        // 96.
        return (int)getResources().getDimension(R.dimen.ab_two_line_list_item_view_height);
    }
}
