/*
 * Single-line row variant: it inflates the single-line layout at the list item height and adds a
 * colon view that follows the summary's visibility.
 */
package com.lenovo.lenovoabout.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lenovo.lenovoabout.ResourceIds;
import com.lenovo.powercenter.R;

public class SingleLineListItemView extends ListItemView {
    TextView colonView;

    public SingleLineListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The colon can only be found after super returns, because the superclass constructor adds
        // the content. The show-summary flag is read again here to set the colon's first
        // visibility.
        colonView = (TextView) findViewById(R.id.colon);
        TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.titleAttrs);
        boolean isShowSummary = ta.getBoolean(3, true);
        ta.recycle();
        colonView.setVisibility(isShowSummary ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemHeight() {
        return (int)getResources().getDimension(R.dimen.ab_list_item_view_height);
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.ab_single_line_list_item_view, null);
    }

    @Override
    public void setSummaryVisibility(int visiblity) {
        super.setSummaryVisibility(visiblity);
        colonView.setVisibility(visiblity);
    }
}
