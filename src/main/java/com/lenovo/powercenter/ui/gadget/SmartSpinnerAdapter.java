/*
 * Supplies rows for a mode-selection spinner: a plain TextView for the closed spinner and an
 * inflated row with a radio mark and four icons for the drop-down. The label list depends on the
 * spinner type given to the constructor and, outside the shutdown type, on whether flight-mode
 * settings are supported, so it holds one, two or three entries. The checked row is read again
 * from ModeSettings each time a drop-down row is drawn. getSelectedMode and getModeIndex convert
 * between row positions and stored mode type numbers.
 */
package com.lenovo.powercenter.ui.gadget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.jarsupport.CommonUtils;
import com.lenovo.powercenter.R;
import com.lenovo.powercenter.data.ModeSettings;

public class SmartSpinnerAdapter extends BaseAdapter {

    /**
     * Row positions within the label and icon arrays. The shutdown row exists only for
     * SPINNER_TYPE_SHUTDOWN_MODE.
     */
    private final static int RADIO_MODE_INDEX = 0;
    private final static int ALARM_MODE_INDEX = 1;
    private final static int SHUTDOWN_MODE_INDEX = 2;

    /**
     * Spinner type values accepted by the constructor. They choose the label list and which stored
     * config marks the selected row.
     */
    public static final int SPINNER_TYPE_LOW_MODE = 0;
    public static final int SPINNER_TYPE_NIGHT_MODE = 1;
    public static final int SPINNER_TYPE_SHUTDOWN_MODE = 2;

    private final int mSpinnerType;

    private final Context mCtx;
    private final LayoutInflater mInflater;

    /**
     * Label string ids. Its length sets getCount, while every icon array is always built with
     * three entries.
     */
    private int[] mModeStringIds;
    private int[] mCheckerResIds;
    private int[] mSmsResIds;
    private int[] mWifiResIds;
    private int[] mDataResIds;
    private int[] mRadioResIds;

    /**
     * Source of the low-power and night mode configs that decide which row is checked.
     */
    private final ModeSettings mSetting;

    public SmartSpinnerAdapter(Context ctx, int spinnerType) {
        mCtx = ctx;
        mInflater = LayoutInflater.from(mCtx);
        mSpinnerType = spinnerType;
        mSetting = new ModeSettings(ctx);
        // Must run before any adapter call, because getCount and both view methods index these
        // arrays.
        initRes();
    }

    @Override
    public int getCount() {
        return mModeStringIds.length;
    }

    @Override
    public Object getItem(int position) {
        return mModeStringIds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view;
        int size = mModeStringIds.length;
        if (null == convertView) {
            view = new TextView(mCtx);
        } else {
            view = (TextView) convertView;
        }
        // A position past the labels falls back to row 0. For example, size 1 and position 1 shows
        // the smart mode label.
        int resId = (position >= size) ? 0 : position;
        view.setText(mModeStringIds[resId]);
        view.setTextColor(mCtx.getResources().getColor(R.color.smart_spinner_text_color));
        // setPadding takes pixels, so this is a fixed 10-pixel left inset for the plain TextView.
        view.setPadding(10, 0, 0, 0);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = mInflater.inflate(R.layout.common_ui_spinner_item, null);
        } else {
            view = convertView;
        }
        TextView tv = (TextView) view.findViewById(R.id.text);
        ImageView ivRB = (ImageView) view.findViewById(R.id.radio);
        ImageView iv1 = (ImageView) view.findViewById(R.id.icon1);
        ImageView iv2 = (ImageView) view.findViewById(R.id.icon2);
        ImageView iv3 = (ImageView) view.findViewById(R.id.icon3);
        ImageView iv4 = (ImageView) view.findViewById(R.id.icon4);
        tv.setText(mModeStringIds[position]);
        // This image is always replaced by the selection check below, so the array value never
        // stays on screen.
        ivRB.setImageResource(mCheckerResIds[position]);
        // The shutdown row shows no icons. Other rows get per-row radio, message, wifi and data
        // icons; for example, row 1 shows the alarm icon and the low message icon.
        if ((SHUTDOWN_MODE_INDEX == position)) {
            iv1.setVisibility(View.GONE);
            iv2.setVisibility(View.GONE);
            iv1.setVisibility(View.GONE);
            iv3.setVisibility(View.GONE);
            iv4.setVisibility(View.GONE);
        } else {
            iv1.setVisibility(View.VISIBLE);
            iv2.setVisibility(View.VISIBLE);
            iv1.setVisibility(View.VISIBLE);
            iv3.setVisibility(View.VISIBLE);
            iv4.setVisibility(View.VISIBLE);
            iv1.setImageResource(mRadioResIds[position]);
            iv2.setImageResource(mSmsResIds[position]);
            iv3.setImageResource(mWifiResIds[position]);
            iv4.setImageResource(mDataResIds[position]);
        }

        // Selection is recomputed from the saved settings on every call, so the radio mark follows
        // setting changes without rebuilding the adapter.
        if (getSelectedIndex(mSpinnerType) == position) {
            ivRB.setImageResource(R.drawable.common_ui_radiobutton_selected);
        } else {
            ivRB.setImageResource(R.drawable.common_ui_radiobutton_notselected);
        }
        return view;
    }

    // Maps a spinner position to its mode type
    public int getSelectedMode(int resId) {
        int type;
        // Position 0 gives type 2, position 1 gives type 1 and position 2 gives type 5. Any other
        // value falls back to 2, the same as position 0.
        switch (resId) {
            case RADIO_MODE_INDEX:
                type = 2;
                break;
            case ALARM_MODE_INDEX:
                type = 1;
                break;
            case SHUTDOWN_MODE_INDEX:
                type = 5;
                break;
            default:
                type = 2;
                break;
        }
        return type;
    }

    // Maps a mode type to its spinner position
    public int getModeIndex(int modeType) {
        int index;
        // Type 1 gives position 1 and type 5 gives position 2. Every other type, including 2, maps
        // to position 0, which reverses getSelectedMode for its three outputs.
        switch (modeType) {
            case 1:
                index = ALARM_MODE_INDEX;
                break;
            case 5:
                index = SHUTDOWN_MODE_INDEX;
                break;
            default:
                index = RADIO_MODE_INDEX;
                break;
        }
        return index;
    }

    /**
     * Chooses which stored config marks the selected row. An unknown spinner type selects row 0.
     */
    private int getSelectedIndex(int spinnerType) {
        int idx;
        switch (spinnerType) {
            case SPINNER_TYPE_LOW_MODE:
                idx = getLoweModeIndex();
                break;
            case SPINNER_TYPE_NIGHT_MODE:
                idx = getNightModeIndex();
                break;
            case SPINNER_TYPE_SHUTDOWN_MODE:
                idx = getShutdownModeIndex();
                break;
            default:
                idx = 0;
                break;

        }
        return idx;
    }

    private int getLoweModeIndex() {
        // Only stored mode type 1 selects the alarm row; any other type selects row 0.
        return !(1 == mSetting.getLowPowerModeConfig().getModeType()) ? RADIO_MODE_INDEX : ALARM_MODE_INDEX;
    }

    private int getNightModeIndex() {
        return !(1 == mSetting.getNightModeConfig().getModeType()) ? RADIO_MODE_INDEX : ALARM_MODE_INDEX;
    }

    private int getShutdownModeIndex() {
        // The shutdown spinner reads the night config: type 5 selects row 2, and otherwise the
        // night rule applies, so type 1 gives row 1 and type 2 gives row 0.
        return 5 != mSetting.getNightModeConfig().getModeType() ? getNightModeIndex() : SHUTDOWN_MODE_INDEX;
    }

    private void initRes() {
        // The shutdown spinner always lists three modes. The other types list smart mode alone, or
        // smart and night mode when flight-mode settings are supported.
        if (mSpinnerType == SPINNER_TYPE_SHUTDOWN_MODE) {
            mModeStringIds = new int[]{R.string.common_ui_smart_mode,
                    R.string.common_ui_night_mode,
                    R.string.common_ui_shutdown_mode};
        } else {
            if (!CommonUtils.isFlightModeSettingSupport(mCtx)) {
                mModeStringIds = new int[]{R.string.common_ui_smart_mode};
            } else {
                mModeStringIds = new int[]{R.string.common_ui_smart_mode,
                        R.string.common_ui_night_mode};
            }
        }
        // These arrays hold three rows whatever label count was chosen, and position i in each
        // lines up with label i.
        mCheckerResIds = new int[]{R.drawable.common_ui_radiobutton_notselected,
                R.drawable.common_ui_radiobutton_notselected,
                R.drawable.common_ui_radiobutton_notselected};

        mRadioResIds = new int[]{R.drawable.power_center_dropdown_radio_icon,
                R.drawable.power_center_dropdown_alarm_icon,
                R.drawable.power_center_dropdown_alarm_icon};

        mSmsResIds = new int[]{R.drawable.power_center_dropdown_msg_icon,
                R.drawable.power_center_dropdown_msg_icon_low,
                R.drawable.power_center_dropdown_msg_icon_low};

        mWifiResIds = new int[]{R.drawable.power_center_dropdown_wifi_icon,
                R.drawable.power_center_dropdown_wifi_icon,
                R.drawable.power_center_dropdown_wifi_icon};

        mDataResIds = new int[]{R.drawable.power_center_dropdown_gprs_icon,
                R.drawable.power_center_dropdown_gprs_icon,
                R.drawable.power_center_dropdown_gprs_icon};

    }

}
