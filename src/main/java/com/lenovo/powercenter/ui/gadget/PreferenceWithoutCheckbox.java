/*
 * Shows a settings row with no check box: title, summary, a status text and an optional arrow
 * image, inflated from a fixed layout and filled from XML attributes. It reads the same attribute
 * array as the checkable row, but also takes text sizes from entries 1 and 3 and uses entry 6 for
 * the arrow instead of an icon. The status text is never set from XML and is filled only by
 * setStatus.
 */
package com.lenovo.powercenter.ui.gadget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.ResourceIds;

public class PreferenceWithoutCheckbox extends LinearLayout {

    private final ImageView mArrow;
    private final TextView  mTitle;
    private final TextView  mSummary;
    private final TextView  mStatus;


    public PreferenceWithoutCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.preference_checkbox_left_checkbox, this);
        mArrow =  (ImageView) findViewById(R.id.preference_child_radiobutton);
        mTitle = (TextView) findViewById(R.id.preference_child_title);
        mSummary = (TextView) findViewById(R.id.preference_child_summary);
        mStatus = (TextView) findViewById(R.id.preference_child_status);

        // This centers the inflated children vertically inside the row.
        this.setGravity(Gravity.CENTER_VERTICAL);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.AttrIds.attrGroupTenE);

        final int N = typedArray.getIndexCount();
        for (int i = 0; i < N; i++) {
            final int attr = typedArray.getIndex(i);
            switch (attr) {
                // title text
                case 0:
                    final int resIdLabel = typedArray.getResourceId(0, 0);
                    setTitle((resIdLabel > 0 ? typedArray.getResources().getText(resIdLabel)
                            : typedArray.getString(0)) + "");
                    break;

                // title text size
                case 1:
                    // The value is read as a plain float and passed to
                    // TextView.setTextSize(float), which treats it as scaled pixels, so a value of
                    // 19 gives 19sp text.
                    final float titleSize = typedArray.getFloat(1, 19);
                    setTitleSize(titleSize);
                    break;

                // summary text
                case 2:
                    final int summaryResIdLabel = typedArray.getResourceId(2, 0);
                    setSummary((summaryResIdLabel > 0 ? typedArray.getResources().getText(summaryResIdLabel)
                            : typedArray.getString(2)) + "");
                    break;

                // summary text size
                case 3:
                    // The summary size follows the same rule, so 14 here gives 14sp.
                    final float summarySize = typedArray.getFloat(3, 14);
                    setSummarySize(summarySize);
                    break;

                // arrow image; shown only when given
                case 6:
                    // The arrow is made visible before its drawable is resolved, so any use of
                    // attribute 6 shows it. Without the attribute, the arrow keeps the visibility
                    // set in the layout.
                    mArrow.setVisibility(View.VISIBLE);
                    final int resIdIcon = typedArray.getResourceId(6, 0);
                    Drawable drawableResIcon = resIdIcon > 0 ? typedArray.getResources().getDrawable(resIdIcon)
                            : typedArray.getDrawable(6);
                    mArrow.setImageDrawable(drawableResIcon);
                    break;
                default:
                    break;
            }
        }
        typedArray.recycle();
    }

    /**
     * This is the only way the status text gets filled, since no attribute feeds it.
     */
    public void setStatus(String param) {
        mStatus.setText(param);
    }

    public final void setSummary(String summary) {
        mSummary.setText(summary);
    }

    public final void setSummarySize(float size) {
        mSummary.setTextSize(size);
    }

    public final void setTitle(String title) {
        mTitle.setText(title);
    }


    public final void setTitleSize(float size) {
        mTitle.setTextSize(size);
    }

}
