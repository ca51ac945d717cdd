/*
 * Turns integer toggle codes for quick-settings shortcuts into localized tip strings, and into the
 * icon, text colour and activated flag of a caller-supplied TextView. The constructor reads the
 * brightness label array once, and getBrightnessTips indexes into it later. getStateChangedTips
 * and getStateChangingTips pick a label for an item code, then format it into an enable, disable
 * or changing template. Each update*View method maps a state code to a top drawable and a colour,
 * then calls setStatusIfNeeded so the activated flag follows the same code. The view methods
 * ignore a null TextView; the remaining helpers pad numbers, split a four-character string and
 * choose a timeout colour.
 */
package com.lenovo.powercenter.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.widget.TextView;

import com.lenovo.jarsupport.CommonUtils;
import com.lenovo.powercenter.R;
import com.lenovo.powercenter.utils.PowerLog;
import com.lenovo.powercenter.utils.ShorcutUtility;

public class CapacityShorcutAssistor
{
    private final Context mContext;
    /**
     * Holds the R.array.power_saving_brightness labels. getBrightnessTips reads indexes 0 to 4, so
     * the array must hold at least five entries or those reads throw
     * ArrayIndexOutOfBoundsException.
     */
    private final String[] mBrightnessArray;
    /**
     * Item codes 1 to 11 are the switch keys shared by getStateChangedTips, getNormalShorcutTips
     * and getStateChangingTips, so callers must pass these same values.
     */
    private static final int WIFI = 1;
    private static final int DATA = 2;
    private static final int GPS = 3;
    private static final int BLUETOOTH = 4;
    private static final int SYNC = 5;
    private static final int FLIGHTMODE = 6;
    private static final int BRIGHTNESS = 7;
    private static final int TIMEOUT = 8;
    private static final int VIBRATOR = 9;
    private static final int ROTATE = 10;
    private static final int RINGTONE = 11;

    public CapacityShorcutAssistor(Context con)
    {
        this.mContext = con;
        this.mBrightnessArray = this.mContext.getResources().getStringArray(
                R.array.power_saving_brightness);
    }

    /**
     * Brightness, timeout and ringtone fill the two-argument
     * R.string.change_homekey_screen_brightness template with the shortcut label and a label for
     * the value. Every other item takes value 1 as enabled and 0 as disabled; any other value
     * falls through to the empty string at the end.
     */
    public String getStateChangedTips(int item, int value)
    {
        switch (item)
        {
        case BRIGHTNESS:
            // The value label comes from getBrightnessTips, so a value outside 1 to 5 shows the
            // fifth array entry.
            return this.mContext.getString(R.string.change_homekey_screen_brightness,
                    new Object[]
                    {
                            this.mContext.getString(R.string.shortcut_brightness),
                            getBrightnessTips(value)
                    });
        case TIMEOUT:
            // ShorcutUtility.getTimeoutTipsResId maps the timeout value to a string resource,
            // which is resolved here.
            return this.mContext.getString(
                    R.string.change_homekey_screen_brightness,
                    new Object[]
                    {this.mContext.getString(R.string.shortcut_timeout),
                            this.mContext.getString(ShorcutUtility
                                    .getTimeoutTipsResId(value))});
        case RINGTONE:
            return this.mContext.getString(R.string.change_homekey_screen_brightness,
                    new Object[]
                    {
                            this.mContext.getString(R.string.shortcut_ringtone),
                            this.mContext.getString(ShorcutUtility
                                    .getRingtoneTipsResId(value))
                    });
        case ROTATE:
            // Rotate starts from the shared rotate label and has its own case because value 2
            // swaps that label for the shortcut_bind string.
            String name_r = getNormalShorcutTips(item);
            if (value == 2)
            {
                name_r = this.mContext.getResources().getString(
                        R.string.shortcut_bind);
            }
            if (value == 1)
            {
                return this.mContext.getString(
                        R.string.shortcut_enable_statement, new Object[]
                        {name_r});
            }
            if (value == 0)
            {
                return this.mContext.getString(
                        R.string.shortcut_disable_statement, new Object[]
                        {name_r});
            }
            break;
        default:
            // Codes with no label in getNormalShorcutTips, including codes outside 1 to 11, still
            // format the template, just with an empty name.
            String name = getNormalShorcutTips(item);

            if (value == 1)
            {
                return this.mContext.getString(
                        R.string.shortcut_enable_statement, new Object[]
                        {name});
            }
            if (value == 0)
            {
                return this.mContext.getString(
                        R.string.shortcut_disable_statement, new Object[]
                        {name});
            }
            break;
        }
        // Reached whenever a toggle value is neither 0 nor 1, so callers receive an empty string
        // rather than null.
        return "";
    }

    /**
     * Resolves the display label for the plain on/off items. Brightness, timeout, ringtone and any
     * unknown code leave the name as the empty string.
     */
    private String getNormalShorcutTips(int item)
    {
        String name = "";

        switch (item)
        {
        case WIFI:
            name = this.mContext.getString(R.string.shortcut_wlan);
            // The WLAN label goes through CommonUtils.getWIFIEnable, and its return value replaces
            // the label.
            name = CommonUtils.getWIFIEnable(name);
            break;
        case DATA:
            name = this.mContext.getString(R.string.shortcut_data);
            break;
        case GPS:
            name = this.mContext.getString(R.string.shortcut_gps);
            break;
        case BLUETOOTH:
            name = this.mContext.getString(R.string.shortcut_bluetooth);
            break;
        case SYNC:
            name = this.mContext.getString(R.string.shortcut_sync);
            break;
        case FLIGHTMODE:
            name = this.mContext.getString(R.string.shortcut_airplane);
            break;
        case VIBRATOR:
            name = this.mContext.getString(R.string.shortcut_vibrate);
            break;
        // Rotate is the last case, so it needs no break.
        case ROTATE:
            name = this.mContext
                    .getString(R.string.shortcut_rotate_screen_name);
        }
        return name;
    }

    public String getStateChangingTips(int item, int value)
    {
        // Only the toggles that take time to switch have a "changing" tip
        String name = "";
        // Sync, vibrate, rotate and the other items not listed here keep an empty name, which is
        // still formatted into the template below.
        switch (item)
        {
        case WIFI:
            name = CommonUtils.getWIFIEnable(this.mContext
                    .getString(R.string.shortcut_wlan));
            break;
        case DATA:
            name = this.mContext.getString(R.string.shortcut_data);
            break;
        case GPS:
            name = this.mContext.getString(R.string.shortcut_gps);
            break;
        case BLUETOOTH:
            name = this.mContext.getString(R.string.shortcut_bluetooth);
            break;
        case FLIGHTMODE:
            name = this.mContext.getString(R.string.shortcut_airplane);
            break;
        default:
            break;
        }

        String changingTips = "";
        // The value chooses the template: 1 selects on_keep_click_key_tips, 0 selects
        // off_keep_click_key_tips, and anything else yields an empty string whatever the item.
        switch (value)
        {
        case 1:
            changingTips = this.mContext.getString(
                    R.string.on_keep_click_key_tips, new Object[]
                    {name});
            break;
        case 0:
            changingTips = this.mContext.getString(
                    R.string.off_keep_click_key_tips, new Object[]
                    {name});
            break;
        default:
            changingTips = "";
        }

        return changingTips;
    }

    /**
     * Parses each of the first four characters as its own integer, so "1305" gives {1, 3, 0, 5}.
     * Characters after the fourth are ignored. A string shorter than four throws
     * StringIndexOutOfBoundsException, and a character Integer.parseInt rejects throws
     * NumberFormatException.
     */
    public int[] seperateFourDigit(String digit)
    {
        int[] digitArray =
        { 0, 0, 0, 0 };
        String aa = digit.substring(0, 1);
        String bb = digit.substring(1, 2);
        String cc = digit.substring(2, 3);
        String dd = digit.substring(3, 4);

        int a = Integer.parseInt(aa);
        int b = Integer.parseInt(bb);
        int c = Integer.parseInt(cc);
        int d = Integer.parseInt(dd);

        digitArray[0] = a;
        digitArray[1] = b;
        digitArray[2] = c;
        digitArray[3] = d;

        return digitArray;
    }

    /**
     * Only rank 1 gets the forbidden colour; every other rank, including 0 and negatives, gets the
     * normal colour.
     */
    public void setTimeoutTextColor(TextView textview, int timeoutRank)
    {
        switch (timeoutRank)
        {
        case 1:
            textview.setTextColor(this.mContext.getResources().getColor(
                    R.color.shortcut_forbidden));
            break;
        default:
            textview.setTextColor(this.mContext.getResources().getColor(
                    R.color.shortcut_normal));
        }
    }

    /**
     * Left-pads with one zero below ten, so 7 gives "07" and 12 gives "12". Values of 100 or more
     * come back with three or more characters.
     */
    public String toTwoDigits(int a)
    {
        String b = "";
        if (a < 10)
        {
            b = "0" + a;
        }
        else
        {
            b = "" + a;
        }
        return b;
    }

    /**
     * The threshold is inclusive: level 20 turns the text orange, while 21 turns it white. The
     * number is shown without a percent sign.
     */
    public void updateBatteryLevel(int battery_level, TextView textView)
    {
        if (textView != null)
        {
            textView.setText(String.valueOf(battery_level));
            if (battery_level <= 20)
            {
                textView.setTextColor(this.mContext.getResources().getColor(
                        R.color.shortcut_orange_color));
            }
            else
            {
                textView.setTextColor(this.mContext.getResources().getColor(
                        android.R.color.white));
            }
        }
    }

    /**
     * Brightness codes 1 to 5 select the 0, 25, 50, 75 and auto drawables. Code 1 alone uses the
     * forbidden colour, and any code outside the range falls back to the auto drawable with the
     * normal colour.
     */
    public void updateBrightnessStateView(int brightness, TextView textview)
    {
        if (textview != null)
        {
            int shortcutId, resColorId;
            resColorId = R.color.shortcut_normal;
            switch (brightness)
            {
            case 1:
                shortcutId = R.drawable.shortcut_brightness_0;
                resColorId = R.color.shortcut_forbidden;
                break;
            case 2:
                shortcutId = R.drawable.shortcut_brightness_25;
                break;
            case 3:
                shortcutId = R.drawable.shortcut_brightness_50;
                break;
            case 4:
                shortcutId = R.drawable.shortcut_brightness_75;
                break;
            case 5:
                shortcutId = R.drawable.shortcut_brightness_auto;
                break;
            default:
                shortcutId = R.drawable.shortcut_brightness_auto;
            }
            textview.setCompoundDrawablesWithIntrinsicBounds(0, shortcutId, 0,
                    0);
            textview.setTextColor(this.mContext.getResources().getColor(
                    resColorId));
            // Brightness always marks the view activated, even at code 1, unlike the on/off
            // toggles.
            setStatusIfNeeded(textview, true);
        }
    }

    // The activated state is only available from Honeycomb on
    @SuppressLint("NewApi")
    private void setStatusIfNeeded(TextView textView, boolean b)
    {
        // Below API level 11 this does nothing; from there on it passes b straight to
        // setActivated.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if(b) {
                textView.setActivated(true);
            }else {
                textView.setActivated(false);
            }
        }
       
    }

    /**
     * Codes -1 and 0 both show the off icon in the forbidden colour. Code 1 shows the on icon, and
     * codes 2 and 3 show the 3g and 4g drawables. Any other code leaves the drawable and colour
     * unchanged.
     */
    public void updateDataStateView(int data, TextView textview)
    {
        if (textview != null)
        {
            switch (data)
            {
            case -1:
                textview.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.shortcut_data_off, 0, 0);
                textview.setTextColor(this.mContext.getResources().getColor(
                        R.color.shortcut_forbidden));
                break;
            case 0:
                textview.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.shortcut_data_off, 0, 0);
                textview.setTextColor(this.mContext.getResources().getColor(
                        R.color.shortcut_forbidden));
                break;
            case 1:
                textview.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.shortcut_data_on, 0, 0);
                textview.setTextColor(this.mContext.getResources().getColor(
                        R.color.shortcut_normal));
               
                break;
            case 2:
                textview.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.shortcut_data_3g, 0, 0);
                textview.setTextColor(this.mContext.getResources().getColor(
                        R.color.shortcut_normal));
               
                break;
            case 3:
                textview.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.shortcut_data_4g, 0, 0);
                textview.setTextColor(this.mContext.getResources().getColor(
                        R.color.shortcut_normal));
               
                break;
            }
            // Logs every call at error level through PowerLog, whatever the code.
            PowerLog.e("CapacityShorcutAssistor", "data status is: " + data);
            // Only -1 and 0 count as inactive, so an unmatched code such as 4 still sets the
            // activated flag.
            setStatusIfNeeded(textview, (-1 != data && 0 != data));
        }
    }

    /**
     * Only state 1 counts as on; every other value, including unknown ones, keeps the off icon and
     * the forbidden colour.
     */
    public void updateOfflineStateView(int state, TextView textview)
    {
        if (textview != null)
        {
            int resColorId = R.color.shortcut_forbidden;
            int resId = R.drawable.shortcut_airplanemode_off;
            if (state == 1)
            {
                resColorId = R.color.shortcut_normal;
                resId = R.drawable.shortcut_airplanemode_on;
            }
            textview.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            textview.setTextColor(this.mContext.getResources().getColor(
                    resColorId));
            setStatusIfNeeded(textview, (1 == state));
        }
    }

    /**
     * Only the label text changes here; no time value is computed or inserted.
     */
    public void updateRemainTime(boolean isIncharging, TextView textView)
    {
        if (textView != null)
        {
            if (isIncharging)
            {
                textView.setText(this.mContext
                        .getString(R.string.battery_charging_full_time));
            }
            else
            {
                textView.setText(this.mContext
                        .getString(R.string.battery_disc_charging_full_time));
            }
        }
    }

    /**
     * The icon comes from ShorcutUtility.getRingToneDrawable for any mode. Only mode 0 gets the
     * forbidden colour and clears the activated flag.
     */
    public void updateRingToneStateView(int ringtoneMode, TextView textview)
    {
        if (textview != null)
        {
            int resColorId = R.color.shortcut_normal;
            if (ringtoneMode == 0)
            {
                resColorId = R.color.shortcut_forbidden;
            }

            textview.setCompoundDrawablesWithIntrinsicBounds(0,
                    ShorcutUtility.getRingToneDrawable(ringtoneMode), 0, 0);
            textview.setTextColor(this.mContext.getResources().getColor(
                    resColorId));
            setStatusIfNeeded(textview, (ringtoneMode != 0));
        }
    }

    /**
     * Rotate writes its own text as well as the icon, because mode 2 replaces the label with the
     * shortcut_bind string and modes 0 and 1 must restore the rotate name. A code other than 0, 1
     * or 2 leaves the view untouched but still sets activated.
     */
    public void updateRotateStateView(int rotate, TextView textview)
    {
        if (textview != null)
        {
            switch (rotate)
            {
            case 0:
                textview.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.shortcut_rotate_off, 0, 0);
                textview.setTextColor(this.mContext.getResources().getColor(
                        R.color.shortcut_forbidden));
                textview.setText(R.string.shortcut_rotate_screen_name);
                break;
            case 1:
                textview.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.shortcut_rotate_on, 0, 0);
                textview.setTextColor(this.mContext.getResources().getColor(
                        R.color.shortcut_normal));
                textview.setText(R.string.shortcut_rotate_screen_name);
                break;
            case 2:
                textview.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.shortcut_rotate_bind, 0, 0);
                textview.setTextColor(this.mContext.getResources().getColor(
                        R.color.shortcut_normal));
                textview.setText(R.string.shortcut_bind);
            }
            setStatusIfNeeded(textview, (rotate != 0));
        }
    }

    /**
     * Colour comes from setTimeoutTextColor, where rank 1 is forbidden, and the icon from
     * ShorcutUtility.getTimeoutDrawableResId. Timeout always counts as activated.
     */
    public void updateTimeoutView(int timeout, TextView textview)
    {
        if (null != textview)
        {
            setTimeoutTextColor(textview, timeout);
            textview.setCompoundDrawablesWithIntrinsicBounds(0,
                    ShorcutUtility.getTimeoutDrawableResId(timeout), 0, 0);
            setStatusIfNeeded(textview, true);
        }
    }

    /**
     * Codes 0 and 1 switch the icon and colour; any other code leaves them as they were but still
     * marks the view activated.
     */
    public void updateVibratorStateView(int vibrator, TextView textview)
    {
        if (null != textview)
        {
            switch (vibrator)
            {
            case 0:
                textview.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.shortcut_vibrator_off, 0, 0);
                textview.setTextColor(this.mContext.getResources().getColor(
                        R.color.shortcut_forbidden));
                break;
            case 1:
                textview.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.shortcut_vibrator_on, 0, 0);
                textview.setTextColor(this.mContext.getResources().getColor(
                        R.color.shortcut_normal));
            }
            setStatusIfNeeded(textview, (vibrator != 0));
        }
    }

    /**
     * Same mapping as the vibrator: 0 is off, 1 is on, and any other code keeps the previous icon
     * and colour while setting activated.
     */
    public void updateWifiStateView(int wifi, TextView textview)
    {
        if (textview != null)
        {
            switch (wifi)
            {
            case 0:
                textview.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.shortcut_wlan_off, 0, 0);
                textview.setTextColor(this.mContext.getResources().getColor(
                        R.color.shortcut_forbidden));
                break;
            case 1:
                textview.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.shortcut_wlan_on, 0, 0);
                textview.setTextColor(this.mContext.getResources().getColor(
                        R.color.shortcut_normal));
            }
            setStatusIfNeeded(textview, (wifi != 0));
        }
    }

    /**
     * Item values 1 to 5 map to array indexes 0 to 4. Any other value, such as 0 or 9, reuses
     * index 4, the same label as value 5, just as updateBrightnessStateView treats out-of-range
     * codes like code 5.
     */
    private String getBrightnessTips(int value)
    {
        int valueIndex = value - 1;
        if ((valueIndex >= 0) && (valueIndex <= 4))
        {
            return this.mBrightnessArray[valueIndex];
        }

        return this.mBrightnessArray[4];
    }
}
