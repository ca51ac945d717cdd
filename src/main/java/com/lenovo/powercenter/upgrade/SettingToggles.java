/*
 * Static helpers map ring-mode and screen-timeout codes to label strings and widget icons. They
 * also step brightness, ring mode and timeout through fixed sequences, reading and writing the
 * values through ModeSettingsHelper. Unknown codes fall to the default case: ringing for ring
 * mode, five minutes for timeout.
 */
package com.lenovo.powercenter.upgrade;

import android.content.Context;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.util.DataSet;

public class SettingToggles extends DataSet
{
	/**
	 * 0 gives mute, 1 vibrate, and any other value, 2 included, ringing; getSoundIcon follows the
	 * same split.
	 */
	public static int getRingtoneLabel(int ringMode)
	{
		int result = R.string.ringtone_ringing;

		switch (ringMode)
		{
		case 0:
			result = R.string.ringtone_mute;
			break;
		case 1:
			result = R.string.ringtone_vibrate;
		}

		return result;
	}

	public static int getSoundIcon(int ringMode)
	{
		int result = R.drawable.widget_sound_on;

		switch (ringMode)
		{
		case 0:
			result = R.drawable.widget_sound_off;
			break;
		case 1:
			result = R.drawable.widget_sound_vibrate;
		}

		return result;
	}

	/**
	 * Codes 2 and 3 map to 30 seconds and 1 minute; 5 and every unknown code fall back to the
	 * five-minute icon, as in getTimeoutLabel.
	 */
	public static int getTimeoutIcon(int timeout)
	{
		int result = R.drawable.widget_timeout_5m;

		switch (timeout)
		{
		case 2:
			result = R.drawable.widget_timeout_30s;
			break;
		case 3:
			result = R.drawable.widget_timeout_1m;
			break;
		}

		return result;
	}
	
	public static int getTimeoutLabel(int timeout)
	{
		int result = R.string.prompt_5mins;

		switch (timeout)
		{
		case 2:
			result = R.string.prompt_30s;
			break;
		case 3:
			result = R.string.prompt_1min;
			break;
		}

		return result;
	}
	

	public static void cycleBrightness(Context context)
	{
		int brightness;
		
		if (context == null)
		{
			throw new IllegalArgumentException();
		}

		ModeSettingsHelper settings = new ModeSettingsHelper(context);
		brightness = settings.getSetting("brightness");

		// Steps up through 1 to 5 and wraps 5 to 1, e.g. 3 becomes 4; values below 1 such as 0
		// also step up, and values above 5 are written back unchanged.
		if (brightness < 5)
		{
			++brightness;
		}
		else if (brightness == 5)
		{
			brightness = 1;
		}

		settings.applySetting("brightness", brightness);
	}

	public static void cycleRingMode(Context context)
	{
		int curRingMode;
		if (context == null)
		{
			throw new IllegalArgumentException();
		}
		
		ModeSettingsHelper settings = new ModeSettingsHelper(context);
		curRingMode = settings.getRingerMode();
		

		if (curRingMode < 2)
		{
			++curRingMode;
		}
		else if (curRingMode == 2)
		{
			curRingMode = 0;
		}
		
		// Volumes are saved on entering mode 0 and restored on entering mode 2 in the order 0, 1,
		// 2, 0; a value above 2 is kept as is and triggers neither.
		if (curRingMode == 0)
		{
			settings.backupVolumes();
		} else if (curRingMode == 2)
		{
			settings.restoreVolumes();
		}

		settings.setRingerMode(curRingMode);
	}
	
	/**
	 * Computes the same step and does the same volume backup or restore as cycleRingMode, but
	 * leaves setting the ringer mode to the caller.
	 */
	public static int nextRingMode(Context context, int curRingMode)
	{
		if (context == null)
		{
			throw new IllegalArgumentException();
		}
		
		ModeSettingsHelper settings = new ModeSettingsHelper(context);
		
		if (curRingMode < 2)
		{
			++curRingMode;
		}
		else if (curRingMode == 2)
		{
			curRingMode = 0;
		}
		
		if (curRingMode == 0)
		{
			settings.backupVolumes();
		} else if (curRingMode == 2)
		{
			settings.restoreVolumes();
		}
		
		return curRingMode;
	}

	public static void cycleTimeout(Context context)
	{
		int timeoutCur;
		int timeout = 0;
		
		if (context == null)
		{
			throw new IllegalArgumentException();
		}

		ModeSettingsHelper settings = new ModeSettingsHelper(context);
		timeoutCur = settings.getSetting("timeout");
		
		// Cycles 5 to 2 to 3 and back to 5; any other stored value restarts at 2.
		if (timeoutCur == 5)
		{
			timeout = 2;
		} else if (timeoutCur == 2) {
			timeout = 3;
		} else if (timeoutCur == 3) {
			timeout = 5;
		} else {
			timeout = 2;
		}

		settings.applySetting("timeout", timeout);
	}
}
