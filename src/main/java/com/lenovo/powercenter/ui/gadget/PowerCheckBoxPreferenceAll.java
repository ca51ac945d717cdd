/*
 * Builds a checkable settings row by inflating a fixed layout of icon, notice image, title,
 * summary and check box into this LinearLayout, then filling those children from the XML
 * attributes passed to the constructor. The checked state lives only in the inner CheckBox:
 * isChecked and setChecked forward to it, so the row can stand wherever a Checkable view is
 * expected. After construction, callers adjust the row through the visibility setters, the text
 * setters and setPreLayoutEnable, which switches it between an enabled and a greyed look.
 */
package com.lenovo.powercenter.ui.gadget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.ResourceIds;

public class PowerCheckBoxPreferenceAll extends LinearLayout implements Checkable {
    private static final String TAG = "PowerCheckBoxPreferenceAll";
    
    private final ImageView mIcon;
    private final ImageView mFeatureNotify;
    private final TextView mTitle;
    private final TextView mSummary;
    private final CheckBox mCheckBox;
    
    public PowerCheckBoxPreferenceAll(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Inflation must come first, because every findViewById below looks up children of the
        // layout just attached to this view.
        inflate(context, R.layout.power_checkboxpreference_all, this);
        mIcon = (ImageView) findViewById(R.id.power_checkboxpreference_icon);
        mFeatureNotify = (ImageView) findViewById(R.id.feature_notify);
        mTitle = (TextView) findViewById(R.id.power_checkboxpreference_title);
        mSummary = (TextView) findViewById(R.id.power_checkboxpreference_summary);
        mCheckBox = (CheckBox) findViewById(R.id.power_checkboxpreference_checkbox);
        setClickable(true);
        
        // Only the attributes listed in attrGroupTenE are resolved, and the switch below matches
        // each value from getIndex against a position in that array, so case 0 is its first entry.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.AttrIds.attrGroupTenE);
        
        // getIndexCount counts only the attributes actually set in the XML, so unset ones are
        // skipped and their views keep the layout's defaults.
        final int N = typedArray.getIndexCount();
        for (int i = 0; i < N; i++) {
            final int attr = typedArray.getIndex(i);
            switch (attr) {
                // title text
                case 0:
                    // A reference such as @string/name yields a positive resource id and is loaded
                    // through Resources, while a literal string gives the default 0 and falls
                    // through to getString. Appending "" turns the CharSequence into the String
                    // that setTitle takes.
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
                    // This uses the same id-or-inline choice as the text: a drawable reference is
                    // loaded by id, and otherwise getDrawable reads the value directly, for
                    // example a color literal.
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
                default:
                    break;
            }
        }
        // This returns the TypedArray to the shared pool, so it must not be read after this call.
        typedArray.recycle();
    }
    
    @Override
    public boolean isChecked() {
        return mCheckBox.isChecked();
    }
    
    /**
     * GONE is used rather than INVISIBLE, so the hidden box gives its space back to the row.
     */
    public void setCheckBoxVisiblity(boolean isVisible) {
        mCheckBox.setVisibility(isVisible ? View.VISIBLE: View.GONE);
    }
    
    @Override
    public void setChecked(boolean checked) {
        mCheckBox.setChecked(checked);
    }
    
    @Override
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
    
    public void setPreLayoutEnable(Context mcontext,boolean ison) {
        // This holds a resolved color value, not a resource id, and the same background is applied
        // in both states.
        final int backgroundId = mcontext.getResources().getColor(R.color.smart_item);
        setBackgroundColor(backgroundId);  
        // When ison is false the row stops taking taps. The branches below swap the box selector
        // and the title color, replacing any box background set from attribute 5.
        setClickable(ison);
        if(ison){
            mCheckBox.setBackgroundResource(R.drawable.selector_checkbox_choice);
            mTitle.setTextColor(mcontext.getResources().getColor(R.color.black));
        }
        else{
            mCheckBox.setBackgroundResource(R.drawable.selector_checkbox_choice_disable);
            mTitle.setTextColor(mcontext.getResources().getColor(R.color.tabcolor_unselector));
        }
    }
}
