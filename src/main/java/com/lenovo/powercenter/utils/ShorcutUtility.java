/*
 * Maps the stored state codes of quick-setting toggles (brightness, mobile data, ringer, screen
 * timeout, Wi-Fi) to drawable and string resources. The bubble variants use "pressed" artwork and
 * the others use "normal" artwork. The update methods step brightness, ringer mode and timeout to
 * their next value: each reads the current code from ModeSettings, advances it, writes it back and
 * hands it to the PowerLPSReaper singleton. Codes outside the handled range fall back to a default
 * resource rather than failing.
 */
package com.lenovo.powercenter.utils;

import android.content.Context;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.reaper.PowerLPSReaper;

public class ShorcutUtility {
	
	/**
	 * Codes 1 to 5 pick auto, light, bright, brighter and brightest. Any other code also gets the
	 * auto icon.
	 */
	public static int getBubbleBrightnessDrawable(int brightness) {
		int brightnessDrawable = R.drawable.circle_icon_brightness_auto_pressed;
		if (brightness == 1) {
			brightnessDrawable = R.drawable.circle_icon_brightness_auto_pressed;
		}
		else if (brightness == 2) {
			brightnessDrawable = R.drawable.circle_icon_brightness_light_pressed;
		}
		else if (brightness == 3) {
			brightnessDrawable = R.drawable.circle_icon_brightness_bright_pressed;
		}
		else if (brightness == 4) {
			brightnessDrawable = R.drawable.circle_icon_brightness_brighter_pressed;
		}
		else if (brightness == 5) {
			brightnessDrawable = R.drawable.circle_icon_brightness_brightest_pressed;
		}
		return brightnessDrawable;
	}
	
	public static int getBubbleDataDrawable(int status) {
		// The initial value is always replaced: 1 gives the data-on icon, and every other code
		// gives the data-off one.
		int dataDrawable = R.drawable.circle_icon_data_off_normal;
		if (status == 1) {
			dataDrawable = R.drawable.circle_icon_data_on_pressed;
		}
		else {
			dataDrawable = R.drawable.circle_icon_data_off_pressed;
		}
		return dataDrawable;
	}
	
	/**
	 * 1 is sound on, 0 is sound off, and any other code (for example 2) gives the vibrate icon.
	 * getRingToneDrawable uses the same mapping with normal artwork.
	 */
	public static int getBubbleRingToneDrawable(int status) {
		int ringToneDrawable = R.drawable.circle_icon_sound_vibrate_pressed;
		switch (status) {
		case 1:
			ringToneDrawable = R.drawable.circle_icon_sound_on_pressed;
			break;
		case 0:
			ringToneDrawable = R.drawable.circle_icon_sound_off_pressed;
			break;
		default:
			break;
			
		}
		return ringToneDrawable;
	}
	
	public static int getBubbleTimeoutDrawable(int status) {
		int timoutDrawableID = R.drawable.circle_icon_sleep_never_pressed;
		switch (status) {
		case 1:
			timoutDrawableID = R.drawable.circle_icon_sleep_15sec_pressed;
			break;
			
		case 2:
			timoutDrawableID = R.drawable.circle_icon_sleep_30sec_pressed;
			break;
			
		case 3:
			timoutDrawableID = R.drawable.circle_icon_sleep_1min_pressed;
			break;
			
		case 4:
			timoutDrawableID = R.drawable.circle_icon_sleep_2min_pressed;
			break;
			
		case 5:
			timoutDrawableID = R.drawable.circle_icon_sleep_10min_pressed;
			break;
			
		default:
			break;
		}
		
		return timoutDrawableID;
	}
	
	public static int getBubbleWifiDrawable(boolean is_turn_on) {
		return is_turn_on ? R.drawable.circle_icon_wifi_on_pressed : 
			R.drawable.circle_icon_wifi_off_pressed;
	}
	
	public static int getRingToneDrawable(int status) {
		int ringToneDrawable = R.drawable.circle_icon_sound_vibrate_normal;
		switch (status) {
		case 1:
			ringToneDrawable = R.drawable.circle_icon_sound_on_normal;
			break;
		case 0:
			ringToneDrawable = R.drawable.circle_icon_sound_off_normal;
			break;
		default:
			break;
			
		}
		return ringToneDrawable;
	}
	
	/**
	 * Maps 1 to the ring-and-vibrate tip, 0 to the ring tip, and any other code to the vibrate
	 * tip.
	 */
	public static int getRingtoneTipsResId(int ringToneType) {
		int promptId = R.string.tips_send_ring_select_vibrate;
		switch (ringToneType) {
		case 1:
			promptId = R.string.tips_send_ring_select_ring_vibrate;
			break;
		case 0:
			promptId = R.string.tips_send_ring_select_ring;
			break;
		default:
			break;
		}
		
		return promptId;
	}
	
	/**
	 * 1 to 5 map to 15 s, 30 s, 1 min, 2 min and 10 min. 0, 6 and any other code show the
	 * never-sleep icon, the same fallback getTimeoutTipsResId uses for tips.
	 */
	public static int getTimeoutDrawableResId(int status) {
		int timeoutDrawble = R.drawable.circle_icon_sleep_never_normal;
		switch (status) {
			case 1:
				timeoutDrawble = R.drawable.circle_icon_sleep_15sec_normal;
				break;
				
			case 2:
				timeoutDrawble = R.drawable.circle_icon_sleep_30sec_normal;
				break;
				
			case 3:
				timeoutDrawble = R.drawable.circle_icon_sleep_1min_normal;
				break;
				
			case 4:
				timeoutDrawble = R.drawable.circle_icon_sleep_2min_normal;
				break;
				
			case 5:
				timeoutDrawble = R.drawable.circle_icon_sleep_10min_normal;
				break;
			
			default:
				break;
		}
		return timeoutDrawble;
	}
	
	public static int getTimeoutTipsResId(int status) {
		int idError = R.string.tips_screen_timeout_never;
		switch (status) {
			case 1:
				idError = R.string.tips_screen_timeout_15_second;
				break;
				
			case 2:
				idError = R.string.tips_screen_timeout_30_second;
				break;
				
			case 3:
				idError = R.string.tips_screen_timeout_1_min;
				break;
				
			case 4:
				idError = R.string.tips_screen_timeout_2_min;
				break;
				
			case 5:
				idError = R.string.tips_screen_timeout_10_min;	
				break;
			default:
				break;
		}
		return idError;
	}
	
	public static void updateBrightnessSetting(Context context) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		ModeSettings setting = new ModeSettings(context);
		int brightness = setting.getState("brightness");
		// Cycles 1 to 5 and wraps 5 back to 1. Codes below 1 are also incremented (0 becomes 1),
		// while codes above 5 are written back unchanged.
		if (brightness < 5) {
			brightness++;
		} else if (brightness == 5) {
			brightness = 1;
		}

		setting.setState("brightness", brightness);
		PowerLPSReaper.getInstance().setBrightness(brightness);
	}
	
	public static void updateRingToneSetting(Context context) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		ModeSettings setting = new ModeSettings(context);
		int curRingMode = setting.getAudioRingerMode();
		// Cycles 0, 1, 2 and back to 0. Codes above 2 stay as they are.
		if (curRingMode < 2) {
			curRingMode++;
		} else if (curRingMode == 2) {
			curRingMode = 0;
		}
		
		// keep the ringtone volume while silent and bring it back afterwards
		if (0 == curRingMode) {
			setting.saveRingtoneValue();
		} else if(2 == curRingMode){
			setting.restoreAudioRingtoneValue();
		}
		setting.setAudioRingerMode(curRingMode);
		PowerLPSReaper.getInstance().setRingtone(curRingMode);
	}
	
	public static void updateTimeoutSetting(Context context) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		ModeSettings setting = new ModeSettings(context);
		int timeoutCur = setting.getState("timeout");
		int timeout = 0;
		// Steps upward and wraps 6 to 1; for example, 5 becomes 6 and 6 becomes 1. Any code above
		// 6 leaves timeout at its initial 0. Code 6 has no entry in the drawable and tip maps, so
		// those maps show it as never.
		if (timeoutCur < 6)
		{
			timeout = timeoutCur + 1;
		}
		else if (6 == timeoutCur)
		{
			timeout = 1;
		}
		setting.setState("timeout", timeout);
		PowerLPSReaper.getInstance().setScreenLock(timeout);
	}
}
