/*
 * Base for list row views that inflate their own content layout and expose title, summary and
 * arrow child views. The constructor reads text and visibility flags from styled attributes, asks
 * the subclass for the content view and row height, finds the three children by id, adds the
 * content at full width, and sets a selector background from the theme. A subclass layout must
 * contain title, summary and arrow ids, or the constructor fails on a null view.
 */
package com.lenovo.lenovoabout.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.lenovoabout.ResourceIds;
import com.lenovo.powercenter.R;

abstract public class ListItemView extends LinearLayout {
    protected TextView titleView;
    protected TextView summaryView;
    protected ImageView arrowView;

    public ListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The code reads index 0 as the title, 1 as the summary, 2 as the show-arrow flag and 3 as
        // the show-summary flag; both flags default to true when unset.
        TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.titleAttrs);
        boolean isShowArrow = ta.getBoolean(2, true);
        boolean isShowSummary = ta.getBoolean(3, true);
        String titleValue = ta.getString(0);
        String summaryValue = ta.getString(1);
        ta.recycle();

        LayoutInflater flater = LayoutInflater.from(context);
        // createContentView and getItemHeight run inside this constructor, before the subclass's
        // own fields are set, so overrides must not depend on those fields.
        View content = createContentView(flater);     
        titleView = (TextView) content.findViewById(R.id.title);
        summaryView  = (TextView) content.findViewById(R.id.summary);
        arrowView = (android.widget.ImageView) content.findViewById(R.id.arrow);
        arrowView.setVisibility(isShowArrow ? View.VISIBLE : View.GONE);
        summaryView.setVisibility(isShowSummary ? View.VISIBLE : View.GONE);
        setTitle(titleValue);
        setSummary(summaryValue);
        // Width fills the parent, and the height is the pixel value the subclass returns.
        addView(content, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, getItemHeight()));
        setClickable(true);

        TypedValue tv = new TypedValue();
        // The theme's listItemSelector attribute is resolved, following references, to a drawable
        // resource id for the background.
        getContext().getTheme().resolveAttribute(R.attr.listItemSelector, tv, true);  
        setBackgroundResource(tv.resourceId);
    }

    abstract public int getItemHeight();
    abstract protected View createContentView(LayoutInflater inflater);

    public void setTitleVisibility(int visiblity) {
        titleView.setVisibility(visiblity);
    }

    public void setSummaryVisibility(int visiblity) {
        summaryView.setVisibility(visiblity);
    }

    public void setArrowVisibility(int visiblity) {
        arrowView.setVisibility(visiblity);
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getSummaryView() {
        return summaryView;
    }

    public ImageView getArrowView() {
        return arrowView;
    }

    public void setSummary(String text) {
        summaryView.setText(text);
    }

    public void setSummaryResource(int text) {
        summaryView.setText(text);
    }

    public void setTitle(String text) {
        titleView.setText(text);
    }

    public void setTitleResource(int textResId) {
        titleView.setText(textResId);
    }

    /**
     * Copies text as plain strings, so any styling spans are lost, and copies all three
     * visibilities through the setters, so subclass overrides such as the colon handling also
     * apply.
     */
    public void copyFrom(ListItemView from) {
        setTitle(from.getTitleView().getText().toString());
        setSummary(from.getSummaryView().getText().toString());
        setTitleVisibility(from.getTitleView().getVisibility());
        setSummaryVisibility(from.getSummaryView().getVisibility());
        setArrowVisibility(from.getArrowView().getVisibility());
    }
}
