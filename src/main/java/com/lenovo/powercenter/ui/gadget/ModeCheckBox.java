/*
 * Compound settings row that combines a check box, a clickable content area with a title, a time
 * and a summary, a notice icon and an optional setting tag. Clicks on these parts are forwarded to
 * an OnClickObserver along with the mode id set through setIndicator. A no-op observer stands in
 * whenever no listener is registered, so onClick never has to check for null. The checked state is
 * kept in mIsChecked beside the inner CheckBox. setChecked updates both of them and hides the
 * notice.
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

public class ModeCheckBox extends LinearLayout implements View.OnClickListener,
        Checkable {
    private final CheckBox mCheckBox;
    private final View mContent;
    private final TextView mTitle;
    private final TextView mSummary;
    private final TextView mTime;
    private final ImageView mNotice;
    private final ImageView mSetting_tag;
    /**
     * Replaced in the constructor by a no-op observer; regClickListener refuses null, so this
     * field never holds null after construction.
     */
    private OnClickObserver mClickObserver = null;
    /**
     * Identifier reported with every click callback; it stays 1 until setIndicator is called.
     */
    private int mModeId = 1;
    private boolean mIsChecked;

    public interface OnClickObserver {
        void clickCheckBox(int modeId);

        void clickSummary(int modeId);
        
        void clickTagIcon(int modeId);
    }

    public ModeCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.preference_checkbox_round, this);
        mClickObserver = new NoOpClickObserver();

        mCheckBox = (CheckBox) findViewById(R.id.preference_child_radiobutton);
        mContent = findViewById(R.id.preference_child_content);
        mTitle = (TextView) findViewById(R.id.preference_child_title);
        mTime = (TextView) findViewById(R.id.preference_child_title_time);
        mSummary = (TextView) findViewById(R.id.preference_child_summary);
        mNotice = (ImageView) findViewById(R.id.preference_mode_members_changed_attension);
        mSetting_tag = (ImageView) findViewById(R.id.setting_tag);

        // The notice and summary start hidden; the summary is shown only when the layout supplies
        // the summary attribute.
        mNotice.setVisibility(GONE);
        mSummary.setVisibility(GONE);

        mContent.setOnClickListener(this);
        mCheckBox.setOnClickListener(this);

        // Walks only the attributes actually set in the layout, telling title, summary and tag
        // apart by their index in the styleable group.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.AttrIds.attrGroupTenE);
        final int attrCount = typedArray.getIndexCount();
        for (int i = 0; i < attrCount; i++) {
            int attr = typedArray.getIndex(i);
            if (attr == 0) {
                // title text
                int iconId = typedArray.getResourceId(attr, 0);
                StringBuilder builder = new StringBuilder();
                // A positive resource id is resolved to text from resources; otherwise the
                // attribute's literal string is used, and the builder turns either into a plain
                // String.
                builder.append(iconId > 0 ? typedArray.getResources().getText(iconId) : typedArray
                        .getString(attr));
                builder.append("");
                setTextViewTitle(builder.toString());
            } else if (attr == 2) {
                // summary text
                mSummary.setVisibility(VISIBLE);
                // Summary attribute present, so the summary view is made visible before its text
                // is set.
                int iconId = typedArray.getResourceId(attr, 0);
                StringBuilder builder = new StringBuilder();
                builder.append(iconId > 0 ? typedArray.getResources().getText(iconId) : typedArray
                        .getString(attr));
                builder.append("");
                setSummary(builder.toString());
            }

            if (attr == 8) {
                // setting tag visibility
                boolean tag = typedArray.getBoolean(attr, false);
                // When the tag flag is false the icon stays INVISIBLE, keeping its space in the
                // row, and gets no click listener, so clickTagIcon can only fire when the flag is
                // true.
                mSetting_tag.setVisibility(tag ? View.VISIBLE : View.INVISIBLE);
                if (tag) {
                    mSetting_tag.setOnClickListener(this);
                }
            }

        }
        typedArray.recycle();
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    /**
     * Dispatches by view id; only the content area, the check box and the tag ever register this
     * listener.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.preference_child_content:
                mClickObserver.clickSummary(mModeId);
                break;
            case R.id.preference_child_radiobutton:
                mClickObserver.clickCheckBox(mModeId);
                break;
            case R.id.setting_tag:
                mClickObserver.clickTagIcon(mModeId);
            default:
        }
    }

    public void regClickListener(OnClickObserver listener) {
        // Null is rejected so mClickObserver always has an object to call; use unregClickListener
        // to detach.
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        mClickObserver = listener;
    }

    /**
     * Keeps the field and the visible box in step, then hides the notice.
     */
    public void setChecked(boolean checked) {
        mIsChecked = checked;
        mCheckBox.setChecked(checked);
        setNoticeVisible();
    }

    public void setIndicator(int modeId) {
        mModeId = modeId;
    }

    /**
     * Always hides the notice icon; the boolean overload is the one that can show it.
     */
    public void setNoticeVisible() {
        mNotice.setVisibility(GONE);
    }

    public void setNoticeVisible(boolean visible) {
        mNotice.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTime(String time) {
        mTime.setText(time);
    }

    public void setTextViewTitle(String title) {
        mTitle.setText(title);
    }

    /**
     * Flips only the field; the visible check box changes only through setChecked.
     */
    public void toggle() {
        mIsChecked = !mIsChecked;
    }

    public void unregClickListener() {
        mClickObserver = new NoOpClickObserver();
    }

    private void setSummary(String summaryString) {
        mSummary.setText(summaryString);
    }

    private class NoOpClickObserver implements OnClickObserver {
        public void clickCheckBox(int modeId) {
        }

        public void clickSummary(int modeId) {
        }
        
        public void clickTagIcon(int modeId) {
        }
    }

}
