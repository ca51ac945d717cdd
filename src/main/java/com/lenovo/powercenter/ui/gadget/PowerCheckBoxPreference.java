/*
 * Clickable settings row with an icon, a title, a summary, an optional feature-notify image, an
 * optional text label, and either a check box or an arrow icon in its place. The constructor
 * inflates the layout and applies styled attributes by their index in the styleable group. The
 * checked state lives only in the inner CheckBox: isChecked and setChecked delegate to it, and
 * toggle does nothing. setPreLayoutEnable switches the background colour and clickability
 * together.
 */
package com.lenovo.powercenter.ui.gadget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.ResourceIds;

public class PowerCheckBoxPreference extends LinearLayout implements Checkable {
    private final ImageView mIcon;
    private final ImageView mFeatureNotify;
    private final TextView mTitle;
    private final TextView mSummary;
    private final TextView txt_checkbox;
    private final CheckBox mCheckBox;
    /**
     * Arrow image shown instead of the check box when the checkbox-background attribute names the
     * long right arrow drawable.
     */
    private final ImageView mOldCheckBoxIcon;

    public PowerCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.power_checkboxpreference, this);

        mIcon = (ImageView) findViewById(R.id.power_checkboxpreference_icon);
        mFeatureNotify = (ImageView) findViewById(R.id.feature_notify);
        mTitle = (TextView) findViewById(R.id.power_checkboxpreference_title);
        mSummary = (TextView) findViewById(R.id.power_checkboxpreference_summary);
        txt_checkbox = (TextView) findViewById(R.id.txt_checkbox);
        // The label under the check box stays hidden unless the layout sets its text attribute.
        txt_checkbox.setVisibility(View.GONE);
        mCheckBox = (CheckBox) findViewById(R.id.power_checkboxpreference_checkbox);
        mOldCheckBoxIcon = (ImageView) findViewById(R.id.arrow_icon);

        // The row as a whole takes clicks; setPreLayoutEnable later turns this on or off with the
        // background.
        setClickable(true);

        // Only attributes present in the layout are visited, so views whose attribute is absent
        // keep their state from the layout file.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.AttrIds.attrGroupTenE);

        final int attrCount = typedArray.getIndexCount();
        for (int i = 0; i < attrCount; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case 0: {
                    // title text
                    int iconId = typedArray.getResourceId(attr, 0);
                    StringBuilder builder = new StringBuilder();
                    // A positive resource id is read as a string resource; otherwise the literal
                    // attribute value is used and the builder turns either into a String.
                    builder.append(iconId > 0 ? typedArray.getResources().getText(iconId) : typedArray
                            .getString(attr));
                    builder.append("");
                    setTitle(builder.toString());
                    break;
                }
                case 2: {
                	// summary text
                    int iconId = typedArray.getResourceId(attr, 0);
                    StringBuilder builder = new StringBuilder();
                    builder.append(iconId > 0 ? typedArray.getResources().getText(iconId) : typedArray
                            .getString(attr));
                    builder.append("");
                    setSummaryValue(builder.toString());
                    break;
                }
                case 5: {
                    // checkbox background, or the arrow icon in its place
                    int iconId = typedArray.getResourceId(attr, 0);
                    // Naming this one drawable turns the row into a navigation row: the check box
                    // is removed and the arrow shown; any other value becomes the check box
                    // background.
                    if (iconId == R.drawable.arrow_right_normal_long) {
                        mCheckBox.setVisibility(View.GONE);
                        mOldCheckBoxIcon.setVisibility(View.VISIBLE);
                    } else{
                    	mCheckBox.setVisibility(View.VISIBLE);
                        mCheckBox.setBackgroundDrawable(iconId > 0 ? typedArray
                                .getResources().getDrawable(iconId) : typedArray
                                .getDrawable(attr));
                        mOldCheckBoxIcon.setVisibility(View.GONE);
                    }

                    break;
                }
                case 6: {
                    // icon
                    int iconId = typedArray.getResourceId(attr, 0);

                    // A resource reference is loaded from resources; a non-reference value such as
                    // an inline colour is read by TypedArray.getDrawable instead.
                    mIcon.setImageDrawable(iconId > 0 ? typedArray
                            .getResources().getDrawable(iconId) : typedArray
                            .getDrawable(attr));

                    break;
                }
                case 7: {
                    // feature notify image
                    int iconId = typedArray.getResourceId(attr, 0);
                    mFeatureNotify.setImageDrawable(iconId > 0 ? typedArray.getResources().getDrawable(iconId) : typedArray.getDrawable(attr));
                    break;
                }

                case 9: {
                	// checkbox text
                	txt_checkbox.setVisibility(View.VISIBLE);
                    // The label becomes visible as soon as its attribute is present, before its
                    // text is resolved.
                    int iconId = typedArray.getResourceId(attr, 0);
                    StringBuilder builder = new StringBuilder();
                    builder.append(iconId > 0 ? typedArray.getResources().getText(iconId) : typedArray.getString(attr));
                    builder.append("");
                    txt_checkbox.setText(builder.toString());
                    break;
                }
            }
        }
        typedArray.recycle();
    }

    @Override
    public boolean isChecked() {
        return mCheckBox.isChecked();
    }

    /**
     * GONE frees the check box's space in the row; the arrow icon is not changed here.
     */
    public void setCheckBoxVisiblity(boolean show) {
        mCheckBox.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setChecked(boolean checked) {
        mCheckBox.setChecked(checked);
    }

    public void setFeatureNotifyVisiblity(boolean show) {
        mFeatureNotify.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setSummaryValue(String summary) {
        mSummary.setText(summary);
    }

    public final String getSummaryString() {
        return mSummary.getText().toString();
    }

    public final void setTitle(String title) {
        mTitle.setText(title);
    }

    /**
     * Left empty, so toggling through Checkable has no effect; the state changes only through
     * setChecked.
     */
    @Override
    public void toggle() {
    }

    /**
     * Enabling paints the smart_item colour and accepts clicks; disabling paints greybg and stops
     * clicks, so both stay in step.
     */
    public void setPreLayoutEnable(Context mcontext, boolean enable) {
        int l = (int) mcontext.getResources().getColor(R.color.smart_item);
        int u = (int) mcontext.getResources().getColor(R.color.greybg);
        if (enable) {
            setBackgroundColor(l);
        } else {
            setBackgroundColor(u);
        }
        setClickable(enable);
    }
}
