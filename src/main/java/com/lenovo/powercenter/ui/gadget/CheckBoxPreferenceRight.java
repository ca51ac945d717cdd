/*
 * Preference-style row with a title, a summary, a status line and, on the right, either a CheckBox
 * or an arrow image. The constructor inflates the layout and applies the styled attributes that
 * set texts, sizes, which right-hand control shows, and its image. The checked state is read and
 * written through the CheckBox.
 */
package com.lenovo.powercenter.ui.gadget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.ResourceIds;

/**
 * this custom preference can show either a CheckBox with a summary line of any
 * other string, or a custom image button at the right
 */
public class CheckBoxPreferenceRight extends LinearLayout implements Checkable {

  
    private final CheckBox mCheckBox;
    private final ImageView mArrow;
    private final TextView mTitle;
    private final TextView mStatus;
    private final TextView mSummary;
    private final RelativeLayout mArrowLayout;
    /**
     * Flipped only by toggle; isChecked and setChecked go through mCheckBox and never read or
     * write this field.
     */
    private boolean mChecked;
    
    public CheckBoxPreferenceRight(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        inflate(context, R.layout.preference_checkbox_rectangle, this);
        mArrow = (ImageView) findViewById(R.id.preference_child_radiobutton);
        mTitle = (TextView)findViewById(R.id.preference_child_title);
        mSummary = (TextView)findViewById(R.id.preference_child_summary);
        mStatus = (TextView)findViewById(R.id.preference_child_status);
        mCheckBox = (CheckBox) findViewById(R.id.toggle_check);
        mArrowLayout = (RelativeLayout) findViewById(R.id.layout_selected);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);

        // getIndex returns positions in ResourceIds.AttrIds.attrGroupTenE. Cases 0 to 6
        // map to those positions, and position 5 is ignored.
        TypedArray styleAttrs = context.obtainStyledAttributes(attrs,ResourceIds.AttrIds.attrGroupTenE);
        int N = styleAttrs.getIndexCount();
        boolean switchstatus = false;
        for (int i = 0; i < N; i++) {
            int attr = styleAttrs.getIndex(i);
            switch (attr) {
            case 0:
                // A resource id above 0 is resolved through the resources; otherwise the raw
                // string value is taken. Appending "" turns the CharSequence into a String.
                int titleId = styleAttrs.getResourceId(0, 0);
                String title = (titleId > 0 ? styleAttrs.getResources().getText(titleId)
                        : styleAttrs.getString(0))+"";
                setTitle(title);
                break;
            case 1:
                // setTextSize with a float uses scaled pixels, so 19 means 19sp. The default is
                // returned only if the attribute holds no value; summary size works the same way
                // with 14.
                float titleSize = styleAttrs.getFloat(1,19);
                setTitleSize(titleSize);
                break;
            case 2:
                int summaryId = styleAttrs.getResourceId(2, 0);
                String subTitle = (summaryId > 0 ? styleAttrs.getResources().getText(summaryId)
                        : styleAttrs.getString(2))+"";
                setSummary(subTitle);
                break;     
            case 3:
                float summarySize = styleAttrs.getFloat(3,14);
                setSummarySize(summarySize);
                break;     
            case 4:
                 // true shows the arrow area and hides the checkbox; false does the reverse.
                 switchstatus = styleAttrs.getBoolean(4,false);
                if (switchstatus) {
                    mArrowLayout.setVisibility(View.VISIBLE);
                    mCheckBox.setVisibility(View.GONE);
                } else {
                    mArrowLayout.setVisibility(View.GONE);
                    mCheckBox.setVisibility(View.VISIBLE);
                }
             
                break;   
            case 6:
                int imgId = styleAttrs.getResourceId(6, 0);
                // Uses switchstatus as case 4 left it. If case 4 has not been seen earlier in this
                // loop, the value is still false, so the drawable goes to the checkbox background.
                if (switchstatus) {
                    mArrow.setImageDrawable(imgId > 0 ? styleAttrs.getResources().getDrawable(imgId) : styleAttrs.getDrawable(6));  
                } else {
                    mCheckBox.setBackgroundDrawable(imgId > 0 ? styleAttrs.getResources().getDrawable(imgId) : styleAttrs.getDrawable(6));
                }
                
                break;   
            default:
                break;
            }
            
        }
        // Returns the TypedArray to the system; it must not be read after this.
        styleAttrs.recycle();
    }

    public boolean isChecked() {
        return mCheckBox.isChecked();
    }

    public void setChecked(boolean checked) {
        mCheckBox.setChecked(checked);
    }

    public void setStatus(String status) {
        mStatus.setText(status);
       
    }

    /**
     * set the summary line to any String
     *
     * @param text
     */
    public final void setSummary(String text) {
        mSummary.setText(text);
        
    }
    
    public final void setSummarySize(float size) {
        mSummary.setTextSize(size);
    }
    /**
     * set the title to any String
     *
     * @param title
     */
    public final void setTitle(String title) {
        mTitle.setText(title);
       
    }
    
    public final void setTitleSize(float size) {
        mTitle.setTextSize(size);
    }


    /**
     * Flips the CheckBox and mChecked in step, so the two stay equal only if setChecked is never
     * used.
     */
    public void toggle() {
        mChecked = !mChecked;
        mCheckBox.toggle();
    }


}
