/*
 * Converts integer status codes for quick-setting items into localized sentences and into TextView
 * styling. The describe methods build sentences from string resources, using item names from
 * getItemName and brightness level names from an array loaded once in the constructor. The apply
 * methods each set a top compound drawable, a text colour and, on API 11 or later, the activated
 * state of a given view, and do nothing when the view is null. The stored Context is used for
 * every resource lookup, and the two static icon helpers can be used without an instance.
 */
package com.lenovo.powercenter.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.widget.TextView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.DeviceFeatureUtils;
import com.lenovo.powercenter.upgrade.SettingToggles;
import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.PowerLog;

/**
 * Provide miscellaneous support actions for setting the shortcut
 */
public class ShortcutAssistor extends DataSet {

	/**
	 * getBrightnessName indexes entries 0 to 4, so the resource array needs at least five entries
	 * or an ArrayIndexOutOfBoundsException follows.
	 */
	final private String[] brightnessEntries;
	private final Context context;

	/**
	 * Reads resources at once, so the Context must be non-null and have resources available when
	 * the object is built.
	 */
	public ShortcutAssistor(Context con) {
		context = con;
		brightnessEntries = context.getResources().getStringArray(
				R.array.screen_brightness_entries);
	}

	/**
	 * get the description on item operation
	 * 
	 * 
	 * @param item
	 *            device item
	 * @param opStatus
	 *            whether to execute
	 * @return describe sentence, such as: ring has already become silent
	 */
	public String describeItemState(int item, int opStatus) {
		// Items 7 (brightness), 8 (timeout) and 11 (ringtone) describe a level. Item 10 (rotation)
		// describes on (1), smart rotation on (2) or off (0). Every other item describes on (1)
		// or off (0), and any other opStatus leaves the result empty.
		String itemString = "";
		switch (item) {
		// getBrightnessName falls back to the fifth entry for any opStatus outside 1 to 5, so this
		// case never yields an empty sentence.
		case 7:
			itemString = context.getString(R.string.prompt_already_become,
					context.getString(R.string.prompt_brightness),
					getBrightnessName(opStatus));
			break;
		case 8:
			// SettingToggles supplies a string resource id for the level, which getString then
			// resolves.
			itemString = context.getString(R.string.prompt_already_become,
					context.getString(R.string.prompt_timeout),
					context.getString(SettingToggles.getTimeoutLabel(opStatus)));
			break;
		case 11:
			itemString = context.getString(R.string.prompt_already_become,
					context.getString(R.string.prompt_ringtone),
					context.getString(SettingToggles.getRingtoneLabel(opStatus)));
			break;
		case 10: {
			String rotateName = getItemName(item);
			// Status 2 swaps the rotation name for the smart-rotation name, and the check below
			// then treats it like on.
			if (opStatus == 2) {
				rotateName = context.getResources().getString(
						R.string.prompt_rotate_smart);
			}

			if (opStatus == 1 || opStatus == 2) {
				itemString = context.getString(R.string.prompt_open, rotateName);
			} else if (opStatus == 0) {
				itemString = context.getString(R.string.prompt_close, rotateName);
			}
			break;
		}
		default: {
			// An item missing from getItemName, such as 12, still gets an open or close sentence,
			// but with an empty name.
			String itemName = getItemName(item);
			if (opStatus == 1) {
				itemString = context.getString(R.string.prompt_open, itemName);
			} else if (opStatus == 0) {
				itemString = context.getString(R.string.prompt_close, itemName);
			}
			break;
		}
		}
		return itemString;
	}

	/**
	 * describe value of toggle such as, bluetooth,gps, wifi
	 */
	public String describeToggleStatus(int item, int opStatus) {
		// Items 1, 2, 3, 4 and 6 get a name; any other item keeps "" and is still formatted when
		// opStatus is 0 or 1.
		String itemString = "";
		switch (item) {
		case 1:
			itemString = DeviceFeatureUtils.replaceWlanString(context.getString(R.string.prompt_wifi));
			break;
		case 2:
			itemString = context.getString(R.string.prompt_data);
			break;
		case 3:
			itemString = context.getString(R.string.prompt_gps);
			break;
		case 4:
			itemString = context.getString(R.string.prompt_bluetooth);
			break;
		case 6:
			itemString = context.getString(R.string.prompt_offline);
			break;
		}

		switch (opStatus) {
		case 1:
			itemString = context.getString(R.string.prompt_opening, itemString);
			break;
		case 0:
			itemString = context.getString(R.string.prompt_closing, itemString);
			break;
		// Any opStatus other than 0 or 1 discards the name and returns "".
		default:
			itemString = "";
			break;
		}

		return itemString;
	}

	/**
	 * set style for the textview of timeout
	 */
	public void applyTimeoutStyle(TextView view, int timeout) {
		// Only level 1 gets the black colour; every other value, including unknown ones, gets the
		// activated colour.
		switch (timeout) {
		case 1:
			view.setTextColor(context.getResources().getColor(
					R.color.black_settingtext));
			break;
		default:
			view.setTextColor(context.getResources().getColor(
					R.color.activited_settingtext));
			break;
		}
	}

	/**
	 * set textview of brightness style according to its value
	 */
	public void applyBrightnessShortcut(int value, TextView target) {
		if (target != null) {
			// Defaults cover unknown values: the auto icon and the activated colour, so only value
			// 1 is shown in black.
			int brightnessIcon = R.drawable.shortcut_brightness_auto;
			int colorId = R.color.activited_settingtext;
			switch (value) {
			case 1:
				colorId = R.color.black_settingtext;
				brightnessIcon = R.drawable.shortcut_brightness_min;
				break;
			case 2:
				brightnessIcon = R.drawable.shortcut_brightness_30percent;
				break;
			case 3:
				brightnessIcon = R.drawable.shortcut_brightness_60percent;
				break;
			case 4:
				brightnessIcon = R.drawable.shortcut_brightness_max;
				break;
			case 5:
				brightnessIcon = R.drawable.shortcut_brightness_auto;
				break;
			}

			target.setCompoundDrawablesWithIntrinsicBounds(0, brightnessIcon,
					0, 0);
			target.setTextColor(context.getResources().getColor(colorId));
			// Brightness is always marked activated, whatever the value.
			setActivatedState(target, true);
		}
	}
	
	@SuppressLint("NewApi")
	private void setActivatedState(TextView target,boolean isActivated){
		// View.setActivated exists only from API 11, so older devices keep their default state;
		// the branch below amounts to setActivated(isActivated).
		if(Build.VERSION.SDK_INT >= 11){
			if(isActivated){
				target.setActivated(true);
			}else{
				target.setActivated(false);
			}
		}
	}

	/**
	 * set style for the textview of data
	 */
	public void applyDataShortcut(int status, TextView target) {
		if (target != null) {
			// Statuses 1 to 3 pick different "on" icons with the activated colour, while -1 and 0
			// both show the off icon in black; any other status leaves the icon and colour
			// unchanged.
			switch (status) {
			case 1:
				target.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.shortcut_data_on, 0, 0);
				target.setTextColor(context.getResources().getColor(
						R.color.activited_settingtext));
				break;
			case 2:
				target.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.shortcut_data_on_1, 0, 0);
				target.setTextColor(context.getResources().getColor(
						R.color.activited_settingtext));
				break;
			case 3:
				target.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.shortcut_data_on_2, 0, 0);
				target.setTextColor(context.getResources().getColor(
						R.color.activited_settingtext));
				break;
			case -1:
				target.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.shortcut_data_off, 0, 0);
				target.setTextColor(context.getResources().getColor(
						R.color.black_settingtext));
				break;
			case 0:
				target.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.shortcut_data_off, 0, 0);
                target.setTextColor(context.getResources().getColor(
						R.color.black_settingtext));
				break;
			}

			// Written at error level on every call, not only on failures.
			PowerLog.logError("CapacityShorcutAssistor", "data status is: "
					+ status);
			// An unknown status such as 4 is marked activated even though the switch above changed
			// no icon or colour.
			boolean isActivate = !(-1 == status || 0 == status);
			setActivatedState(target, isActivate);
		}
	}

	/**
	 * set style for the textview of airplane
	 */
	public void applyAirplaneShortcut(int status, TextView target) {
		if (target != null) {

			int iconId = R.drawable.shortcut_airplane_off;
			int colorId = R.color.black_settingtext;
			// Only status 1 counts as on; every other value shows the off icon.
			if (status == 1) {
				colorId = R.color.activited_settingtext;
				iconId = R.drawable.shortcut_airplane_on;
			}

			target.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
			target.setTextColor(context.getResources().getColor(colorId));
			setActivatedState(target, status == 1);
		}
	}

	/**
	 * update textview of batterytime according to the charging state
	 */
	public void setBatteryTimeLabel(boolean isCharging, TextView target) {
		if (target != null) {
			if (isCharging) {
				target.setText(context.getString(R.string.battery_charge_time));
			} else {
				target.setText(context.getString(R.string.battery_remain_time));
			}
		}
	}

	/**
	 * update ringtonetextview according to the ringtone mode
	 */
	public void applyRingtoneShortcut(int status, TextView target) {
		if (target != null) {
			int colorId = R.color.activited_settingtext;
			// Only status 0 turns the text black and clears the activated state.
			switch (status) {
			case 0:
				colorId = R.color.black_settingtext;
				break;
			}

			target.setCompoundDrawablesWithIntrinsicBounds(0, getSoundIcon(status), 0, 0);
			target.setTextColor(context.getResources().getColor(colorId));
			setActivatedState(target, status != 0);
		}
	}
	
	/**
	 * Statuses 0, 1 and 2 have their own shortcut icons; any other value falls back to the widget
	 * sound-on drawable.
	 */
	public static int getSoundIcon(int status) {
		int iconId = R.drawable.widget_sound_on;
		switch (status) {
		case 0:
			iconId = R.drawable.shortcut_sound_off;
			break;
		case 1:
			iconId = R.drawable.shortcut_sound_vibrate;
			break;
		case 2:
			iconId = R.drawable.shortcut_sound_on;
			break;
			}
		return iconId;
	}

	/**
	 * update label and style of rotationtextview
	 */
	public void applyRotationShortcut(int opStatus, TextView rotateTextView) {
		if (rotateTextView != null) {
			// Status 2 also replaces the label with the smart-rotation string; other statuses
			// change nothing here but are still marked activated below.
			switch (opStatus) {
			case 0:
				rotateTextView.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.shortcut_rotation_off, 0, 0);
				rotateTextView.setTextColor(context.getResources().getColor(
						R.color.black_settingtext));
				rotateTextView.setText(R.string.prompt_rotate);
				break;
			case 1:
				rotateTextView.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.shortcut_rotation_on, 0, 0);
				rotateTextView.setTextColor(context.getResources().getColor(
						R.color.activited_settingtext));
				rotateTextView.setText(R.string.prompt_rotate);
				break;
			case 2:
				rotateTextView.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.shortcut_smart_on, 0, 0);
				rotateTextView.setTextColor(context.getResources().getColor(
						R.color.activited_settingtext));
				rotateTextView.setText(R.string.prompt_rotate_smart);
				break;
			}
			setActivatedState(rotateTextView, opStatus != 0);
		}
	}

	/**
	 * update textview of timeout according to its rank
	 */
	public void applyTimeoutShortcut(int status, TextView target) {
		if (target != null) {
			// The colour comes from applyTimeoutStyle and the icon from getTimeoutIcon, so both
			// treat unknown levels the same way in each call.
			applyTimeoutStyle(target, status);
			target.setCompoundDrawablesWithIntrinsicBounds(0,
					getTimeoutIcon(status), 0, 0);
			setActivatedState(target, true);
		}
	}
	
	public static int getTimeoutIcon(int status) {
		// Levels 1 to 5 map to their own icons; 0, 6 or any other value falls back to this
		// default.
		int iconId = R.drawable.shortcut_timeout_10m;
		switch (status) {
		case 1:
			iconId = R.drawable.shortcut_timeout_15s;
			break;
		case 2:
			iconId = R.drawable.shortcut_timeout_30s;
			break;
		case 3:
			iconId = R.drawable.shortcut_timeout_1m;
			break;
		case 4:
			iconId = R.drawable.shortcut_timeout_2m;
			break;
		case 5:
			iconId = R.drawable.shortcut_timeout_5m;
			break;
		}
		return iconId;
	}

	/**
	 * update icon of vibratortextview, such as on or off
	 */
	public void applyVibratorShortcut(int status, TextView target) {
		if (target != null) {
			// Only 0 and 1 set the icon and colour; any other status changes only the activated
			// state.
			switch (status) {
			case 1:
				target.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.shortcut_vibration_on, 0, 0);
				target.setTextColor(context.getResources().getColor(
						R.color.activited_settingtext));
				break;
			case 0:
				target.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.shortcut_vibration_off, 0, 0);
				target.setTextColor(context.getResources().getColor(
						R.color.black_settingtext));
				break;
			}
			setActivatedState(target, status != 0);
		}
	}

	/**
	 * update icon of wifitextview
	 */
	public void applyWifiShortcut(int status, TextView target) {
		if (target != null) {
			// Same scheme as the vibrator view: 0 and 1 set the icon and colour, and any nonzero
			// status is marked activated.
			switch (status) {
			case 1:
				target.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.shortcut_wifi_on, 0, 0);
				target.setTextColor(context.getResources().getColor(
						R.color.activited_settingtext));
				break;
			case 0:
				target.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.shortcut_wifi_off, 0, 0);
				target.setTextColor(context.getResources().getColor(
						R.color.black_settingtext));
				break;
			}
			setActivatedState(target, status != 0);
		}
	}

	private String getBrightnessName(int value) {
		// Maps value 1 to 5 onto entries 0 to 4; for example, 3 gives entry 2, while 0 or 6 gives
		// entry 4, the same as 5.
		int location = value - 1;
		if (location < 0 || location > 4) {
			return brightnessEntries[4];
		} else {
			return brightnessEntries[location];
		}
	}

	private String getItemName(int item) {
		// Items 7, 8 and 11, and any unlisted item, return "", which describeItemState avoids for
		// 7, 8 and 11 by building their sentences elsewhere.
		String itemString = "";
		switch (item) {
		case 1:
			itemString = DeviceFeatureUtils.replaceWlanString(context.getString(R.string.prompt_wifi));
			break;
		case 4:
			itemString = context.getString(R.string.prompt_bluetooth);
			break;
		case 2:
			itemString = context.getString(R.string.prompt_data);
			break;
		case 3:
			itemString = context.getString(R.string.prompt_gps);
			break;
		case 5:
			itemString = context.getString(R.string.prompt_sync);
			break;
		case 6:
			itemString = context.getString(R.string.prompt_offline);
			break;
		case 9:
			itemString = context.getString(R.string.prompt_vibrator);
			break;
		case 10:
			itemString = context.getString(R.string.prompt_rotate);
			break;
		}
		return itemString;
	}
}
