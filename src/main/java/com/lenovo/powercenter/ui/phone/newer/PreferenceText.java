/*
 * Draws a preference-style row: a feature icon, a title, a summary and a status line inflated from
 * preference_text into this layout. The constructor presets them from XML attributes at fixed
 * indices of the attrGroupSixI array, and the setters change them afterwards. setStatus turns an
 * int code into one of four strings, and setPreLayoutEnable switches background color and
 * clickability together.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.ResourceIds;

/**
 * ClassName: PreferenceText Description: The preference status display View
 */
public class PreferenceText extends LinearLayout {

    private final ImageView mFeatureNotify;
    private final TextView mTitle;
    private final TextView mSummary;
    private final TextView mStatus;

    /**
     * constructor of PreferenceText
     * 
     * @param context Context
     * @param attrs AttributeSet
     */
    public PreferenceText(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.preference_text, this);

        mFeatureNotify = (ImageView) findViewById(R.id.feature_notify);
        mTitle = (TextView) findViewById(R.id.power_checkboxpreference_title);
        mSummary = (TextView) findViewById(R.id.power_checkboxpreference_summary);
        mStatus = (TextView) findViewById(R.id.status);
        // Clickable by default; setPreLayoutEnable can turn this off.
        setClickable(true);

        TypedArray a = context.obtainStyledAttributes(attrs,
                               ResourceIds.AttrIds.attrGroupSixI);
        // getIndexCount and getIndex visit only attributes that are actually set, so anything left
        // out of the XML keeps the layout's default.
        final int N = a.getIndexCount();
        // Attribute indices: 0 title, 2 summary, 4 status, 5 feature drawable
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 0: {
                    // A positive resource id is resolved through Resources; otherwise the literal
                    // string is used, and concatenation with an empty string turns the text into a
                    // String.
                    int resouceId = a.getResourceId(0, 0);
                    if (resouceId > 0) {
                        final Resources resource = a.getResources();
                        setTitle(resource.getText(resouceId) + "");
                    } else {
                        setTitle(a.getString(0) + "");
                    }
                    break;
                }
                
                case 2: {
                    int resouceId = a.getResourceId(2, 0);
                    if (resouceId > 0) {
                        final Resources resource = a.getResources();
                        setSummary(resource.getText(resouceId) + "");
                    } else {
                        setSummary(a.getString(2) + "");
                    }
                    break;
                }

                case 4:
                    // Uses the same codes as setStatus, defaulting to 0, which shows settings_off.
                    int status = a.getInt(4, 0);
                    setStatus(status);
                    break;

                case 5: {
                    // A referenced drawable is loaded by id; otherwise getDrawable reads the
                    // attribute value directly, such as a color.
                    int rId = a.getResourceId(5, 0);
                    if (rId > 0) {
                        final Resources resource = a.getResources();
                        mFeatureNotify.setImageDrawable(resource
                                .getDrawable(rId));
                    } else {
                        mFeatureNotify.setImageDrawable(a
                                .getDrawable(5));
                    }
                    break;
                }

                default:
                    break;
            }
        }
        // Recycling must come after all reads, because the array cannot be used afterwards.
        a.recycle();
    }

    /**
     * set feature visibility
     * 
     * @param isVisible feature visibility
     */
    public void setFeatureNotifyVisiblity(boolean isVisible) {
        // GONE also removes the icon's space, so the text shifts over when it is hidden.
        mFeatureNotify.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * setSummary
     * 
     * @param summary summary
     */
    public final void setSummary(String summary) {
        mSummary.setText(summary);
    }

    /**
     * get Summary
     * 
     * @return text of the summary view
     */
    public String getSummaryString() {
        return mSummary.getText().toString();
    }

    /**
     * setTitle
     * 
     * @param title title
     */
    public final void setTitle(String title) {
        mTitle.setText(title);
    }
    
    /**
     * setPreLayoutEnable
     * 
     * @param mcontext mcontext
     * @param ison ison
     */
    public void setPreLayoutEnable(Context mcontext, boolean ison) {
        int normal = mcontext.getResources().getColor(R.color.smart_item);
        int disablecolor = mcontext.getResources().getColor(R.color.greybg);
       
        // Enabled rows get the smart_item color and stay clickable, and disabled rows get greybg
        // and stop taking clicks.
        if (ison) {
            setBackgroundColor(normal);

        } else {
            setBackgroundColor(disablecolor);
           
        }
        setClickable(ison);
       
    }

    /**
     * setStatus
     * 
     * @param status changed status
     */
    public final void setStatus(final int status) {
        // Code 1 shows settings_on, 0 shows settings_off, 2 shows settings_not_all, and any other
        // value, such as -1 or 3, shows settings_not_wrong.
        if (status == 1) {
            mStatus.setText(getResources().getString(R.string.settings_on));
        } else if (status == 0) {
            mStatus.setText(getResources().getString(R.string.settings_off));
        } else if (status == 2) {
            mStatus.setText(getResources()
                    .getString(R.string.settings_not_all));
        } else {
            mStatus.setText(getResources()
                    .getString(R.string.settings_not_wrong));
        }
    }
}
