/*
 * Builds a settings row with two separate tap targets: a CheckBox and an advanced-settings area,
 * with an arrow image whose taps are forwarded to that area. Both children can take new view ids
 * from XML attributes, so a host layout can find them by ids of its own. The checked state stays
 * in the CheckBox and is read and written through isClicked and setClicked, while the two getters
 * hand out the box and the settings area directly. setPreLayoutEnable switches the clickability of
 * both children, which also silences the arrow, since it forwards taps only while the settings
 * area is clickable.
 */
package com.lenovo.powercenter.ui.gadget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.ResourceIds;

public class PowerCheckBoxPreferenceDiv extends LinearLayout {
    private static final String TAG = "PowerCheckBoxPreferenceDiv";

    private final ImageView mIcon;
    private final ImageView mArrow_icon;
    private final ImageView mFeatureNotify;
    private final TextView mTitle;
    private final TextView mSummary;
    private final CheckBox mCheckBox;
    private final RelativeLayout mAdanvcedSetting;

    public PowerCheckBoxPreferenceDiv(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.power_checkboxpreference_div, this);
        mIcon = (ImageView) findViewById(R.id.power_checkboxpreference_icon);

        mArrow_icon = (ImageView) findViewById(R.id.arrow_icon);

        mFeatureNotify = (ImageView) findViewById(R.id.feature_notify);
        mTitle = (TextView) findViewById(R.id.power_checkboxpreference_title);
        mSummary = (TextView) findViewById(R.id.power_checkboxpreference_summary);
        mCheckBox = (CheckBox) findViewById(R.id.power_checkboxpreference_checkbox);
        mAdanvcedSetting = (RelativeLayout) findViewById(R.id.setting_layout);
        setClickable(true);

        // attrGroupTenF is read with the same meaning for cases 0 to 7 as in the checkable row,
        // and cases 8 and 9 add the two id overrides.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.AttrIds.attrGroupTenF);

        final int N = typedArray.getIndexCount();
        for (int i = 0; i < N; i++) {
            final int attr = typedArray.getIndex(i);
            switch (attr) {
                // title text
                case 0:
                    // A positive id means the XML gave a string reference, and 0 means a literal,
                    // which is read with getString instead.
                    final int resIdLabel = typedArray.getResourceId(0, 0);
                    setTitle((resIdLabel > 0 ? typedArray.getResources().getText(resIdLabel)
                            : typedArray.getString(0)) + "");
                    break;
                // summary text
                case 2:
                    final int summaryResIdLabel = typedArray.getResourceId(2, 0);
                    setSummary((summaryResIdLabel > 0 ? typedArray.getResources().getText(summaryResIdLabel)
                            : typedArray.getString(2)) + "");
                    break;

                // check box background
                case 5:
                    final int btnDrablable = typedArray.getResourceId(5, 0);
                    Drawable btnDrawable = btnDrablable > 0 ? typedArray.getResources().getDrawable(btnDrablable)
                            : typedArray.getDrawable(5);
                    mCheckBox.setBackgroundDrawable(btnDrawable);
                    break;

                // icon
                case 6:
                    final int resIdIcon = typedArray.getResourceId(6, 0);
                    Drawable drawableResIcon = resIdIcon > 0 ? typedArray.getResources().getDrawable(resIdIcon)
                            : typedArray.getDrawable(6);
                    mIcon.setImageDrawable(drawableResIcon);
                    break;

                // feature notify image
                case 7:
                    final int resIdFeatureNotify = typedArray.getResourceId(7, 0);
                    Drawable drawableFeatureNotify = resIdFeatureNotify > 0
                            ? typedArray.getResources().getDrawable(resIdFeatureNotify)
                            : typedArray.getDrawable(7);
                    mFeatureNotify.setImageDrawable(drawableFeatureNotify);
                    break;

                // id for the check box
                case 8:
                    // The new id replaces R.id.power_checkboxpreference_checkbox, so a later
                    // findViewById with the old id no longer finds the box. The field keeps its
                    // reference, so the methods in this class still reach it.
                    final int resCheckBoxID = typedArray.getResourceId(8, 0);
                    final int mCheckBoxID = resCheckBoxID;
                    mCheckBox.setId(mCheckBoxID);
                    break;
                // id for the advanced setting layout
                case 9:
                    // The settings layout gets the same treatment, so callers can find it by the
                    // id chosen in XML instead of R.id.setting_layout.
                    final int resLayoutID = typedArray.getResourceId(9, 0);
                    final int mLayoutId = resLayoutID;
                    mAdanvcedSetting.setId(mLayoutId);
                    break;

                default:
                    break;
            }
        }

        // The TypedArray goes back to its pool here, so it must not be read after this call.
        typedArray.recycle();

        // A tap on the arrow is passed on as a click of the settings layout, so one listener on
        // that layout serves both. While the layout is not clickable, the tap is dropped.
        mArrow_icon.setOnClickListener(new OnClickListener(){
        @Override
        public void onClick(View v){
                if (mAdanvcedSetting.isClickable()) {
                    mAdanvcedSetting.performClick();
                }
            }
                });
    }

    /**
     * This returns the settings layout. A listener set on it also receives the clicks forwarded
     * from the arrow.
     */
    public RelativeLayout getmAdanvcedSetting() {
        return mAdanvcedSetting;
    }

    /**
     * This reports the CheckBox's checked state, not whether it was tapped.
     */
    public boolean isClicked() {
        return mCheckBox.isChecked();
    }

    /**
     * This hands out the box itself, whose id may be the one assigned from attribute 8.
     */
    public CheckBox getCheckBox(){
        return mCheckBox;
    }

    public void setCheckBoxVisiblity(boolean isVisible) {
        mCheckBox.setVisibility(isVisible ? View.VISIBLE: View.GONE);

    }

    /**
     * Unlike the checkable row, the root stays clickable here. Only the settings area and the box
     * are switched, and with ison false the arrow's forwarding stops as well.
     */
    public void setPreLayoutEnable(Context mcontext,boolean ison) {
        final int backgroundId = mcontext.getResources().getColor(R.color.smart_item);
        setBackgroundColor(backgroundId);
        mAdanvcedSetting.setClickable(ison);
        mCheckBox.setClickable(ison);
        if(ison){
            mCheckBox.setBackgroundResource(R.drawable.selector_checkbox_choice);
            mTitle.setTextColor(mcontext.getResources().getColor(R.color.black));
        }
        else{
            mCheckBox.setBackgroundResource(R.drawable.selector_checkbox_choice_disable);
            mTitle.setTextColor(mcontext.getResources().getColor(R.color.tabcolor_unselector));

        }
    }

    /**
     * This sets the CheckBox's checked state and is the counterpart of isClicked.
     */
    public void setClicked(boolean checked) {
        mCheckBox.setChecked(checked);
    }

    public void toggle() {

    }

    public void setFeatureNotifyVisiblity(boolean isVisible) {
        mFeatureNotify.setVisibility(isVisible ? View.VISIBLE: View.GONE);
    }

    public final void setSummary(String summary) {
        mSummary.setText(summary);
    }

    public final void setTitle(String title) {
        mTitle.setText(title);
    }

}
