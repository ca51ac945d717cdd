/*
 * A LinearLayout that inflates the power_history_app_item layout into itself and fills one row
 * with an icon, a label and content text. The constructor looks up the three child views once. The
 * init overloads then write to them, and the icon overloads hide the icon with GONE when no image
 * is given.
 */
package com.lenovo.powercenter.ui.gadget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.powercenter.R;

public class PowerUseLayout extends LinearLayout {
    private final ImageView icon;
    private final TextView label;
    private final TextView content;

    public PowerUseLayout(Context context) {
        super(context);

        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.power_history_app_item, this);
        icon = (ImageView) findViewById(R.id.app_icon);
        label = (TextView) findViewById(R.id.app_label);
        content = (TextView) findViewById(R.id.app_content);
    }

    /**
     * Shows the given icon, or hides the icon view when none is given.
     */
    public final void init(Drawable appIcon) {
        if (appIcon != null) {
            icon.setImageDrawable(appIcon);
        } else {
            icon.setVisibility(View.GONE);
        }
    }

    /**
     * A resource id of 0 hides the icon. Neither branch sets VISIBLE, so an icon hidden by an
     * earlier call stays hidden when a valid id is given later.
     */
    public final void init(int resId) {
        if (resId != 0) {
            icon.setImageResource(resId);
        } else {
            icon.setVisibility(View.GONE);
        }
    }

    public final void init(String labelText, String contentText) {
        label.setText(labelText);
        content.setText(contentText);
    }
}
