/*
 * Schedules automatic power-on and power-off through one of two back ends, detected once and
 * cached in a static field. Each public method first runs checkPlatform if nothing is cached, then
 * dispatches to an XM or a WJ variant. The XM variants edit rows 1 (power-on) and 2 (power-off) of
 * a settings content provider and send alarm broadcasts. The WJ variants write Settings.System
 * keys and call a "start_shutdown" system service by reflection. Setting a power-on time also
 * silences boot audio, and when the platform is "unknown" the calls do nothing or return false or
 * null.
 */
package com.lenovo.powercenter.support;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.provider.Settings;
import android.text.TextUtils;

import com.lenovo.powercenter.data.ModeSettings;
import com.lenovo.powercenter.util2.ShellUtils;
import com.lenovo.powercenter.utils.PowerLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class PowerOnOffSetting {

	private static final String PLATFORM_XM = "xiamen";
	private static final String PLATFORM_WJ = "wangjing";
	private static final String PLATFORM_UNKNOWN = "unknown";
	private static final String TAG = "PowerOnOffSetting";
	/**
	 * Cached platform: null until the first checkPlatform call, then one of the three constants.
	 * It is shared by all public methods and never reset, so detection runs at most once per
	 * process unless the field is cleared.
	 */
	private static String mPowerOnOffPlatform = null;

	/**
	 * Reports false for every context; it does not consult the platform detection that the other
	 * public methods use.
	 */
	public static boolean isSupportPowerOnOff(Context context){
		return false;
	}	
	
	/**
	 * onOrOff 1 selects the power-on schedule and 2 the power-off schedule. For XM that is the
	 * provider row _id, for WJ the startup_on or shutdown_on key. The result is true only when the
	 * back end returns exactly 1.
	 */
	public static boolean isPowerOnOffEnable(Context context, int onOrOff) {
		boolean isEnabled = false;
		if (TextUtils.isEmpty(mPowerOnOffPlatform)) {
			checkPlatform(context);
		}
		if (PLATFORM_XM.equals(mPowerOnOffPlatform)) {
			isEnabled = (1 == isPowerOnOffEnableXM(context, onOrOff)) ? true
					: false;
		} else if (PLATFORM_WJ.equals(mPowerOnOffPlatform)) {
			isEnabled = (1 == isPowerOnOffEnableWJ(context, onOrOff)) ? true
					: false;
		} else if (PLATFORM_UNKNOWN.equals(mPowerOnOffPlatform)) {
			isEnabled = false;
		}
		return isEnabled;
	}

	/**
	 * Returns {startHour, startMinute, stopHour, stopMinute}, or null when the platform is
	 * unknown. Values the back end does not have come back as 0.
	 */
	public static int[] getPowerOnOffTime(Context context) {
		int[] time = null;
		if (TextUtils.isEmpty(mPowerOnOffPlatform)) {
			checkPlatform(context);
		}
		if (PLATFORM_XM.equals(mPowerOnOffPlatform)) {
			time = getPowerOnOffTimeXM(context);
		}
		if (PLATFORM_WJ.equals(mPowerOnOffPlatform)) {
			time = getPowerOnOffTimeWJ(context);
		}
		return time;
	}
	
	/**
	 * Clears both schedules; on XM this also cancels the pending power-off alarm before the row is
	 * disabled.
	 */
	public static void disablePowerOnOff(Context context) {
		if (TextUtils.isEmpty(mPowerOnOffPlatform)) {
			checkPlatform(context);
		}
		if (PLATFORM_XM.equals(mPowerOnOffPlatform)) {
			disablePowerOffXM(context);
			disablePowerOnXM(context);
		}
		if (PLATFORM_WJ.equals(mPowerOnOffPlatform)) {
			disablePowerOffWJ(context);
			disablePowerOnWJ(context);
		}
	}
	
	/**
	 * hour and minute are passed to the back end without any range check.
	 */
	public static void setPowerOffTime(Context context, int hour, int minute) {
		if (TextUtils.isEmpty(mPowerOnOffPlatform)) {
			checkPlatform(context);
		}
		if (PLATFORM_XM.equals(mPowerOnOffPlatform)) {
			setPowerOffTimeXM(context, hour, minute);
		}
		if (PLATFORM_WJ.equals(mPowerOnOffPlatform)) {
			setPowerOffTimeWJ(context, hour, minute);
		}
	}
	
	/**
	 * After scheduling power-on, the detected platform's boot and shutdown sounds are also turned
	 * off.
	 */
	public static void setPowerOnTime(Context context, int hour, int minute) {
		if (TextUtils.isEmpty(mPowerOnOffPlatform)) {
			checkPlatform(context);
		}
		if (PLATFORM_XM.equals(mPowerOnOffPlatform)) {
			setPowerOnTimeXM(context, hour, minute);
			disableAudioXM(context);
		}
		if (PLATFORM_WJ.equals(mPowerOnOffPlatform)) {
			setPowerOnTimeWJ(context, hour, minute);
			disableAudioWJ(context);
		}
	}

	/**
	 * XM is probed first, so a device that passes both probes is treated as XM. A Build.MODEL
	 * without "Lenovo" is marked unknown without probing. The WJ probe briefly rewrites a system
	 * setting.
	 */
	private static void checkPlatform(Context context) {
		if (Build.MODEL.indexOf("Lenovo") >= 0) {
			if (isSuportXMPowerOnOff(context)) {
				mPowerOnOffPlatform = PLATFORM_XM;
			} else if (isSupportWJPowerOnOff(context)) {
				mPowerOnOffPlatform = PLATFORM_WJ;
			} else {
				mPowerOnOffPlatform = PLATFORM_UNKNOWN;
			}
		} else {
			mPowerOnOffPlatform = PLATFORM_UNKNOWN;

		}
	}
	
	/**
	 * Turns on silent boot and silent shutdown through the start_shutdown service, each only if it
	 * is not already on, and writes startup_sounds_enabled = 0. Both flags are read again at the
	 * end, so isAuto and isBoot are both true only when the service confirms the final state.
	 */
	private static void disableAudioWJ(Context context){
		boolean isAuto = false;
		boolean isBoot = false ;
		try {
			Object mStartShutdownManager = context
					.getSystemService("start_shutdown");

			if (mStartShutdownManager != null) {
					// isSilentBoot()   setSilentBoot(true)
					Method mf = mStartShutdownManager.getClass().getMethod(
							"isSilentBoot", new Class[] {});
					// A null service or any reflective failure leaves both flags false, which
					// triggers the marker-file fallback below.
					isAuto = ((Boolean) mf.invoke(mStartShutdownManager, new Object[] {}))
							.booleanValue();

					if (!isAuto){
						Method ma = mStartShutdownManager.getClass().getMethod(
								"setSilentBoot", new Class[] { boolean.class });
						ma.invoke(mStartShutdownManager, new Object[] { Boolean.valueOf(true) });
					}

					//isSilentShutdown()  setSilentShutdown(true)
					Method mf2 = mStartShutdownManager.getClass().getMethod(
							"isSilentShutdown", new Class[] {});
					isBoot = ((Boolean) mf2.invoke(mStartShutdownManager, new Object[] {}))
							.booleanValue();

					if (!isBoot){
						Method ma2 = mStartShutdownManager.getClass().getMethod(
								"setSilentShutdown", new Class[] { boolean.class });
						ma2.invoke(mStartShutdownManager, new Object[] { Boolean.valueOf(true) });
					}
					ContentResolver localContentResolver2 = context
							.getContentResolver();

						Settings.System.putInt(localContentResolver2,
								"startup_sounds_enabled", 0);
						
						Method mff = mStartShutdownManager.getClass().getMethod(
								"isSilentBoot", new Class[] {});
						// The flags are re-read after the setters so the fallback check uses the
						// state after the changes, not the values read before them.
						isAuto = ((Boolean) mff.invoke(mStartShutdownManager, new Object[] {}))
								.booleanValue();
						
						Method mff2 = mStartShutdownManager.getClass().getMethod(
								"isSilentShutdown", new Class[] {});
						isBoot = ((Boolean) mff2.invoke(mStartShutdownManager, new Object[] {}))
								.booleanValue();
			}
		}catch (Exception e){
			PowerLog.e(TAG, " disableAudioWJ!" + e.getMessage(), e);			
		}
		
		// Fall back to marker files when silent boot/shutdown could not be confirmed
		if (!(isAuto & isBoot)) {
			// Both files are created through ShellUtils, with an empty string as the second
			// argument, whenever either flag is still false.
			String cmd1 = "touch /data/system/startup_param \n";
			String cmd2 = "touch /data/system/shutdown_param \n";
			ShellUtils.executeCommand(context, "", cmd1);
			ShellUtils.executeCommand(context, "", cmd2);
		}
	}
	
	/**
	 * Turns off boot audio for the active audio profile, but only when that profile's scenario
	 * prints as GENERAL or OUTDOOR; other scenarios are left unchanged. The listed reflection
	 * exceptions are logged and swallowed, and nothing happens if the audioprofile service is
	 * absent.
	 */
	private static void disableAudioXM(Context context){
		Object audioService = context.getSystemService("audioprofile");
		if (audioService != null) {
			Class<?> audioServiceClass = audioService.getClass();
			try {

				Method ma = audioServiceClass.getMethod("getActiveProfileKey",
						new Class[] {});
				String ActiveProfileKey = (String) ma.invoke(audioService,
						new Object[] {});

				Method mf = audioServiceClass.getMethod("getScenario",
						new Class[] { String.class });
				Object mState = mf.invoke(audioService,
						new Object[] { ActiveProfileKey });

				if ("GENERAL".equals(mState.toString())
						|| "OUTDOOR".equals(mState.toString())) {
					Method ma2 = audioServiceClass.getMethod(
							"setBootAudioEnabled", new Class[] { String.class,
									boolean.class });
					ma2.invoke(audioService, new Object[] {
							ActiveProfileKey, false });
				}

			} catch (NoSuchMethodException e) {
				PowerLog.e(TAG, " disableAudioXM!" + e.getMessage(),e);
			} catch (IllegalArgumentException e) {
				PowerLog.e(TAG, " disableAudioXM!" + e.getMessage(),e);
			} catch (IllegalAccessException e) {
				PowerLog.e(TAG, " disableAudioXM!" + e.getMessage(),e);
			} catch (InvocationTargetException e) {
				PowerLog.e(TAG, " disableAudioXM!" + e.getMessage(),e);
			}
		}
	};
	
	/**
	 * Calls disableAutoShutdown on the service and reads isAutoShutdownEnable only for logging.
	 * shutdown_on is set to 0 even when the service is absent, but a reflective exception jumps
	 * past that write.
	 */
	private static void disablePowerOffWJ(Context context) {
		boolean isAuto = false;
		try {
			Object mStartShutdownManager = context
					.getSystemService("start_shutdown");
			if (mStartShutdownManager != null) {
					Method ma = mStartShutdownManager.getClass().getMethod(
							"disableAutoShutdown", new Class[] {});
					ma.invoke(mStartShutdownManager, new Object[] {});
					Method mf = mStartShutdownManager.getClass().getMethod(
							"isAutoShutdownEnable", new Class[] {});
					isAuto = ((Boolean) mf.invoke(mStartShutdownManager, new Object[] {}))
							.booleanValue();
					PowerLog.d(TAG, "isAutoShutdownEnable = " + isAuto);
			}

			Settings.System.putInt(context.getContentResolver(),
					"shutdown_on", 0);
		} catch (Exception e) {
			PowerLog.e(TAG, " disablePowerOffWJ!" + e.getMessage(),e);
		}
	}

	private static void disablePowerOnWJ(Context context) {
		// Only the flag is cleared; startup_time_hour and startup_time_minute keep their last
		// values.
		Settings.System.putInt(context.getContentResolver(), "startup_on", 0);
	}

	private static void disablePowerOnXM(Context context) {
		// Row 1 of the schpwr provider holds the power-on schedule, and only its enabled column is
		// changed.
		Uri CONTENT_URI = Uri
				.parse("content://com.android.settings/schpwr/1");
		ContentValues cv = new ContentValues();
		cv.put("enabled", "0");
		try {
			context.getContentResolver()
					.update(CONTENT_URI, cv, null, null);
		} catch (Exception e) {
			PowerLog.e("TAG", " disablePowerOnXM!" + e.getMessage(), e);
		}
	}

	private static void disablePowerOffXM(Context context) {

		// This intent must match the one built in enablePowerOff (same action, request code 0) for
		// AlarmManager.cancel to find the alarm. Intent matching ignores extras, so the missing
		// alarm_raw extra does not matter.
		Intent intent = new Intent(
				"com.android.settings.schpwronoff.PWR_OFF_ALERT");

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		am.cancel(sender);
		PowerLog.d(TAG, "am.cancel");

		// Row 2 holds the power-off schedule; it is disabled after the alarm has been cancelled.
		Uri CONTENT_URI = Uri
				.parse("content://com.android.settings/schpwr/2");
		ContentValues cv = new ContentValues();
		cv.put("enabled", "0");
		try {
			context.getContentResolver()
					.update(CONTENT_URI, cv, null, null);
		} catch (Exception e) {
			PowerLog.e("TAG", " setPowerOffTimeXM!" + e.getMessage(), e);
		}

	}	
	
	/**
	 * Serializes the cursor's current row into a Parcel and schedules a PWR_OFF_ALERT broadcast at
	 * atTimeInMillis. The write order (_id, enabled, hour, minutes, daysofweek, time, vibrate,
	 * message, alert URI, silent flag) defines the byte layout sent as intent.extra.alarm_raw, so
	 * anything that reads it must use the same order. A null cursor throws NullPointerException,
	 * which the caller catches.
	 */
	private static void enablePowerOff(Context context, Cursor c, long atTimeInMillis){   
	       
			Parcel out = Parcel.obtain();
	        String alertString = c.getString(c.getColumnIndexOrThrow(
	                "alert"));
	        boolean mSilent = false;
	        Uri mAlert = null;
	        // An alert of "silent" stores no URI and sets the silent flag; otherwise the stored
	        // URI is used, or the default alarm ringtone when none is stored.
	        if ("silent".equals(alertString)) {
	            mSilent = true;
	        } else {
	            if (alertString != null && alertString.length() != 0) {
	                mAlert = Uri.parse(alertString);
	            }
	            // If the database alert is null or it failed to parse, use the
	            // default alert.
	            if (mAlert == null) {
	                mAlert = RingtoneManager.getDefaultUri(
	                        RingtoneManager.TYPE_ALARM);
	            }
	        }

	        out.writeInt(c.getInt(c.getColumnIndexOrThrow("_id")));
	        out.writeInt(c.getInt(c.getColumnIndexOrThrow("enabled")));
	        out.writeInt(c.getInt(c.getColumnIndexOrThrow("hour")));
	        out.writeInt(c.getInt(c.getColumnIndexOrThrow("minutes")));
	        out.writeInt(c.getInt(c.getColumnIndexOrThrow("daysofweek")));
	        out.writeLong(atTimeInMillis);
	        out.writeInt(c.getInt(c.getColumnIndexOrThrow("vibrate")));
	        out.writeString(c.getString(c.getColumnIndexOrThrow("message")));
	        out.writeParcelable(mAlert, 0);
	        out.writeInt(mSilent ? 1 : 0);
	        out.setDataPosition(0);        

			Intent intent = new Intent("com.android.settings.schpwronoff.PWR_OFF_ALERT");
			intent.putExtra("intent.extra.alarm_raw", out.marshall());

			// FLAG_CANCEL_CURRENT drops any earlier pending power-off intent, so each call
			// replaces the previous alarm instead of adding another.
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);

			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// Type 0 is AlarmManager.RTC_WAKEUP, so the alarm wakes the device at wall-clock time
			// atTimeInMillis.
			am.set(0, atTimeInMillis, sender);
			PowerLog.d(TAG, "System.currentTimeMillis() = "
					+ System.currentTimeMillis());
			PowerLog.d(TAG, "am.set atTimeInMillis = " + atTimeInMillis);

	   }	

	/**
	 * Builds the same parcel layout as enablePowerOff but sends PWR_ON_ALERT as an immediate
	 * broadcast, with no AlarmManager. atTimeInMillis only ends up inside the payload.
	 */
	private static void enablePowerOn(Context context, Cursor c, long atTimeInMillis){   
		
		Parcel out = Parcel.obtain();
        String alertString = c.getString(c.getColumnIndexOrThrow(
                "alert"));
        boolean mSilent = false;
        Uri mAlert = null;
        if ("silent".equals(alertString)) {
            mSilent = true;
        } else {
            if (alertString != null && alertString.length() != 0) {
                mAlert = Uri.parse(alertString);
            }
            // If the database alert is null or it failed to parse, use the
            // default alert.
            if (mAlert == null) {
                mAlert = RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_ALARM);
            }
        }

        out.writeInt(c.getInt(c.getColumnIndexOrThrow("_id")));
        out.writeInt(c.getInt(c.getColumnIndexOrThrow("enabled")));
        out.writeInt(c.getInt(c.getColumnIndexOrThrow("hour")));
        out.writeInt(c.getInt(c.getColumnIndexOrThrow("minutes")));
        out.writeInt(c.getInt(c.getColumnIndexOrThrow("daysofweek")));
        out.writeLong(atTimeInMillis);
        out.writeInt(c.getInt(c.getColumnIndexOrThrow("vibrate")));
        out.writeString(c.getString(c.getColumnIndexOrThrow("message")));
        out.writeParcelable(mAlert, 0);
        out.writeInt(mSilent ? 1 : 0);
        out.setDataPosition(0);   
        
		Intent intent = new Intent(
				"com.android.settings.schpwronoff.PWR_ON_ALERT");

		intent.putExtra("intent.extra.alarm_raw", out.marshall());
		context.sendBroadcast(intent);

	}	
	
	/**
	 * Returns the milliseconds from now until the next occurrence of the config's start hour and
	 * minute. It returns 0 when the config is null or the current time equals the start to the
	 * second. Example: at 22:30:00 (81000 s) with start 01:00 (3600 s), now > start, so the result
	 * is (86400 - 81000 + 3600) * 1000 = 9,000,000 ms, 2.5 hours.
	 */
	private static long getNextPowerOffTimeInterval(ModeSettings.NightModeConfig mConfig) {
		long intervalTime = 0;
        if(mConfig == null){
        	return intervalTime;	
        }

		GregorianCalendar cal =  new GregorianCalendar();
		int now_hour = cal.get(Calendar.HOUR_OF_DAY);
		int now_minute = cal.get(Calendar.MINUTE);
		int now_second = cal.get(Calendar.SECOND);
		
		// Both values are seconds since local midnight; the start has no seconds part, so at
		// 20:00:30 with start 23:00 the interval is (82800 - 72030) * 1000 = 10,770,000 ms.
		long nowtime = now_hour * 3600 + now_minute * 60 + now_second;		
		long starttime = mConfig.getStartHour() * 3600 + mConfig.getStartMin() * 60;
		
		if (nowtime > starttime)
			intervalTime = (86400 - nowtime + starttime) * 1000;
		else if (nowtime < starttime)
			intervalTime = (starttime - nowtime) * 1000;
			
		return intervalTime;	
	}	
	
	/**
	 * Reads startup_on for 1 or shutdown_on for 2, defaulting to 0; any other onOrOff returns 0
	 * without a lookup.
	 */
	private static int isPowerOnOffEnableWJ(Context context, int onOrOff) {
		int enabled = 0;
		if (1 == onOrOff) {
			enabled = Settings.System.getInt(context.getContentResolver(),
					"startup_on", 0);
		} else if (2 == onOrOff) {
			enabled = Settings.System.getInt(context.getContentResolver(),
					"shutdown_on", 0);
		}
		return enabled;
	}	

	/**
	 * Scans every schpwr row for the one whose _id equals onOrOff and returns its enabled column.
	 * The result is 0 when the query returns null, has no rows, or has no matching _id.
	 */
	private static int isPowerOnOffEnableXM(Context context, int onOrOff) {
		Uri CONTENT_URI = Uri
				.parse("content://com.android.settings/schpwr/");
		Cursor c = null;
		int enabled = 0;

		c = context.getContentResolver().query(
				CONTENT_URI, null, null, null, null);
		if (c != null && c.getCount() != 0) {
			while (c.moveToNext()) {
				int id = c.getInt(c.getColumnIndexOrThrow("_id"));
				if (onOrOff == id) {
					enabled = c.getInt(c.getColumnIndexOrThrow("enabled"));
					PowerLog.d(TAG, "id = " + id + " enabled = " + enabled);
					break;
				}
			}
		}
		if (c != null) {
			c.close();
		}
		return enabled;
	}

	private static int[] getPowerOnOffTimeWJ(Context context) {
		// Unset keys read as 0, so a schedule that was never stored reads as 00:00 and cannot be
		// told apart from midnight.
		int startHour = Settings.System.getInt(context.getContentResolver(),
				"startup_time_hour", 0);
		int startMinute = Settings.System.getInt(context.getContentResolver(),
				"startup_time_minute", 0);
		int stopHour = Settings.System.getInt(context.getContentResolver(),
				"shutdown_time_hour", 0);
		int stopMinute = Settings.System.getInt(context.getContentResolver(),
				"shutdown_time_minute", 0);
		int time[] = { startHour, startMinute, stopHour, stopMinute };
		return time;
	}
	

	/**
	 * Row 1 supplies the power-on pair and row 2 the power-off pair; other rows are ignored, and a
	 * missing row leaves its pair at 0.
	 */
	private static int[] getPowerOnOffTimeXM(Context context) {

		Uri CONTENT_URI = Uri
				.parse("content://com.android.settings/schpwr/");
		int startHour = 0;
		int startMinute = 0;
		int stopHour = 0;
		int stopMinute = 0;
		Cursor c = context.getContentResolver().query(
				CONTENT_URI, null, null, null, null);
		if (c != null && c.getCount() != 0) {
			while (c.moveToNext()) {
				int id = c.getInt(c.getColumnIndexOrThrow("_id"));

				if (1 == id) {
					startHour = c.getInt(c.getColumnIndexOrThrow("hour"));
					startMinute = c.getInt(c
							.getColumnIndexOrThrow("minutes"));
				} else if (2 == id) {
					stopHour = c.getInt(c.getColumnIndexOrThrow("hour"));
					stopMinute = c.getInt(c
							.getColumnIndexOrThrow("minutes"));
				}

				PowerLog.d(TAG, " startHour = "
						+ startHour + " startMinute = " + startMinute
						+ " stopHour = " + stopHour + " stopMinute = "
						+ stopMinute);
			}
		}
		if (c != null) {
			c.close();
		}
		int time[] = { startHour, startMinute, stopHour, stopMinute };
		return time;
	}	
	
	/**
	 * Requires the schpwr provider to return at least one row and both PWR_OFF_ALERT and
	 * PWR_ON_ALERT to resolve to a broadcast receiver. Any exception, for example from a missing
	 * provider, yields false. Because & does not short-circuit, both receiver lookups run even
	 * when the cursor check already failed.
	 */
	private static boolean isSuportXMPowerOnOff(Context context) {
		Cursor c = null;
		boolean SPT_SV = false;
		try {
			Uri CONTENT_URI = Uri.parse("content://com.android.settings/schpwr/");
			c = context.getContentResolver().query(CONTENT_URI, null, null,
					null, null);
			SPT_SV = (c != null && c.getCount() != 0);

			SPT_SV = (SPT_SV
					& isSupportAction(context,
							"com.android.settings.schpwronoff.PWR_OFF_ALERT")
					& isSupportAction(context,
							"com.android.settings.schpwronoff.PWR_ON_ALERT"));

		} catch (Exception e) {
			PowerLog.e("TAG", " isSuportXMPowerOnOff!" + e.getMessage(), e);   
			SPT_SV = false;
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return SPT_SV;
	}
	
	/**
	 * True when at least one broadcast receiver is registered for the action.
	 */
	private static boolean isSupportAction(Context context, String action) {
		Intent intent = new Intent(action);
		List<ResolveInfo> localList = context
				.getPackageManager().queryBroadcastReceivers(intent,
						PackageManager.GET_RESOLVED_FILTER);
		return (1 <= localList.size());
	}	
	
	// Probes the settings store by writing a test value and restoring the original
	private static boolean isSupportWJPowerOnOff(Context context) {
		// Support needs two things: a written 23 must read back as 23, and the start_shutdown
		// service must exist.
		boolean SPT_SV = false;

		try {
            int backi = Settings.System.getInt(context.getContentResolver(),
                    "shutdown_time_hour" , 0);
			PowerLog.d(TAG, "backi = " + backi);
            Settings.System.putInt(context.getContentResolver(),
                    "shutdown_time_hour" , 23);
            int i = Settings.System.getInt(context.getContentResolver(),
                    "shutdown_time_hour" , 0);
			PowerLog.d(TAG, "getInt = " + i);
            // The previous value is written back even when the key was never set, so afterwards it
            // exists with value 0.
            Settings.System.putInt(context.getContentResolver(),
                    "shutdown_time_hour" , backi);
			SPT_SV =  (23==i)? true:false;
			SPT_SV = SPT_SV & ( (context.getSystemService("start_shutdown") != null) );
		} catch (Exception e) {
			SPT_SV = false;
			PowerLog.e("TAG", " isSupportWJPowerOnOff!" + e.getMessage(), e);
		}
		return SPT_SV;
	}	
	
	/**
	 * On a match, returns the cursor left on that row; the caller owns it and must close it. On no
	 * rows or no match, the cursor is closed and null is returned. Each visited row is fully read
	 * for logging, so any missing column, including alarmtime, makes getColumnIndexOrThrow throw.
	 */
	private static Cursor getRecord(Context context, int id) {
		Uri CONTENT_URI = Uri.parse("content://com.android.settings/schpwr/");
		Cursor c = null;
		c = context.getContentResolver().query(CONTENT_URI, null, null, null, null);
		if (c == null || c.getCount() == 0) {
			if (c != null) {
				c.close();
			}
			return null;
		} else {
			while (c.moveToNext()) {
				int _id = c.getInt(c.getColumnIndexOrThrow("_id"));
				int hour = c.getInt(c.getColumnIndexOrThrow("hour"));
				int min = c.getInt(c.getColumnIndexOrThrow("minutes"));
				int daysofweek = c.getInt(c.getColumnIndexOrThrow("daysofweek"));
				int enabled = c.getInt(c.getColumnIndexOrThrow("enabled"));
				long alarmtime = c.getLong(c.getColumnIndexOrThrow("alarmtime"));
				int vibrate = c.getInt(c.getColumnIndexOrThrow("vibrate"));
				String message = c.getString(c.getColumnIndexOrThrow("message"));
				String alert = c.getString(c.getColumnIndexOrThrow("alert"));
			
				PowerLog.d(TAG, "id = " + _id + " hour = " + hour + " minutes = " + min + 
						" daysofweek = " + daysofweek + " alarmtime = " + alarmtime + " enabled = " + enabled +
				        " vibrate = " + vibrate + " message = " + message + " alert = " + alert);
				
				// Returning here keeps the cursor open and on this row, which is where
				// enablePowerOff and enablePowerOn read their fields.
				if(id == _id) return c;
			}
		}
		c.close();
		return null;
	}	
	
	/**
	 * The Settings keys are written before the service call, so they hold the new schedule even if
	 * reflection fails. The service then receives the same hour and minute through
	 * enableAutoShutdown, and the final reads are only logged.
	 */
	private static void setPowerOffTimeWJ(Context context, int hour, int minute) {
		PowerLog.d(TAG, "setPowerOffTimeWJ hour = " + hour + " minute = "
				+ minute);
		Settings.System.putInt(context.getContentResolver(), "shutdown_on", 1);
		Settings.System.putInt(context.getContentResolver(),
				"shutdown_time_hour", hour);
		Settings.System.putInt(context.getContentResolver(),
				"shutdown_time_minute", minute);

		try {
			Object mStartShutdownManager = context
					.getSystemService("start_shutdown");
			if (mStartShutdownManager != null) {
				boolean isAuto = false;
					Method ma = mStartShutdownManager.getClass().getMethod(
							"enableAutoShutdown", new Class[] { int.class,
									int.class });
					ma.invoke(mStartShutdownManager, new Object[] { hour,
							minute });
					Method mf = mStartShutdownManager.getClass().getMethod(
							"isAutoShutdownEnable", new Class[] {});
					isAuto = ((Boolean) mf.invoke(mStartShutdownManager,
							new Object[] {})).booleanValue();
					PowerLog.d(TAG, "isAutoShutdownEnable = " + isAuto);
			}

		} catch (Exception e) {
			PowerLog.e(TAG, " setPowerOffTimeWJ!" + e.getMessage(), e);
		}

		// If shutdown_on cannot be read, the default of 1 is returned, so this log line reads 1 in
		// that case.
		int isEanbled = Settings.System.getInt(context.getContentResolver(),
				"shutdown_on", 1);
		int mHour = Settings.System.getInt(context.getContentResolver(),
				"shutdown_time_hour", 0);
		int mMinute = Settings.System.getInt(context.getContentResolver(),
				"shutdown_time_minute", 0);
		PowerLog.d(TAG, "SHUTDOWN_ON = " + isEanbled);
		PowerLog.d(TAG, "SHUTDOWN_TIME_HOUR = " + mHour);
		PowerLog.d(TAG, "SHUTDOWN_TIME_MINUTE = " + mMinute);
	}	
	
	/**
	 * Updates row 2 with hour and minute, alarmtime 0, enabled 1, and daysofweek 127, which has
	 * all seven low bits set. The alarm itself is scheduled from the night-mode start time read
	 * through CapacityPreference, not from the hour and minute passed in.
	 */
	private static void setPowerOffTimeXM(Context context, int hour, int minute) {
		PowerLog.d(TAG, "setPowerOffTimeXM hour = " + hour + " minute = " + minute);
		Cursor c = null;
		Uri CONTENT_URI = Uri
				.parse("content://com.android.settings/schpwr/2");
		if (CONTENT_URI != null) {
			ContentValues cv = new ContentValues();
			cv.put("hour", Integer.valueOf(hour));
			cv.put("minutes", Integer.valueOf(minute));
			cv.put("alarmtime", Integer.valueOf(0));
			cv.put("daysofweek", "127");
			cv.put("enabled", "1");

			try {

				context.getContentResolver().update(CONTENT_URI, cv,
						null, null);
				
				// If row 2 is missing, getRecord returns null and enablePowerOff throws. The
				// exception is caught below, so the row update stays but no alarm is set.
				c = getRecord(context, 2);

				CapacityPreference mPreference = new CapacityPreference(context);
				long intervalTime = getNextPowerOffTimeInterval(mPreference.getNightModeConfig());
				PowerLog.d(TAG, "intervalTime = " + intervalTime);
				
				enablePowerOff(context, c, System.currentTimeMillis() + intervalTime);
			} catch (Exception e) {
				PowerLog.e("TAG", " setPowerOffTimeXM!" + e.getMessage(), e);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}
	
	/**
	 * Mirrors setPowerOffTimeWJ with the startup keys and the service's enableAutoStart and
	 * isAutoStartEnable methods.
	 */
	private static void setPowerOnTimeWJ(Context context, int hour, int minute) {
		PowerLog.d(TAG, "setPowerOnTimeWJ hour = " + hour + " minute = "
				+ minute);

		Settings.System.putInt(context.getContentResolver(), "startup_on", 1);
		Settings.System.putInt(context.getContentResolver(),
				"startup_time_hour", hour);
		Settings.System.putInt(context.getContentResolver(),
				"startup_time_minute", minute);

		try {
			Object mStartShutdownManager = context
					.getSystemService("start_shutdown");
			if (mStartShutdownManager != null) {
				boolean isAuto = false;

				Method ma = mStartShutdownManager.getClass().getMethod(
						"enableAutoStart", new Class[] { int.class, int.class });
				ma.invoke(mStartShutdownManager, new Object[] { hour, minute });

				Method mf = mStartShutdownManager.getClass().getMethod(
						"isAutoStartEnable", new Class[] {});
				isAuto = ((Boolean) mf.invoke(mStartShutdownManager,
						new Object[] {})).booleanValue();
				PowerLog.d(TAG, "isAutoStartEnable = " + isAuto);

			}
		} catch (Exception e) {
			PowerLog.e(TAG, " setPowerOnTimeWJ!" + e.getMessage(), e);
		}

		int isEanbled = Settings.System.getInt(context.getContentResolver(),
				"startup_on", 1);
		int mHour = Settings.System.getInt(context.getContentResolver(),
				"startup_time_hour", 0);
		int mMinute = Settings.System.getInt(context.getContentResolver(),
				"startup_time_minute", 0);
		PowerLog.d(TAG, "STARTUP_ON = " + isEanbled);
		PowerLog.d(TAG, "STARTUP_TIME_HOUR = " + mHour);
		PowerLog.d(TAG, "STARTUP_TIME_MINUTE = " + mMinute);
	}	
	
	/**
	 * Updates row 1 the same way setPowerOffTimeXM updates row 2. It then broadcasts PWR_ON_ALERT
	 * at once, with the current time in the payload, and schedules no alarm.
	 */
	private static void setPowerOnTimeXM(Context context, int hour, int minute) {
		PowerLog.d(TAG, "setPowerOnTimeXM hour = " + hour + " minute = " + minute);
		Cursor c = null;
		Uri CONTENT_URI = Uri
				.parse("content://com.android.settings/schpwr/1");
		if (CONTENT_URI != null) {
			ContentValues cv = new ContentValues();
			cv.put("hour", Integer.valueOf(hour));
			cv.put("minutes", Integer.valueOf(minute));
			cv.put("alarmtime", Integer.valueOf(0));
			cv.put("daysofweek", "127");
			cv.put("enabled", "1");

			try {				
				context.getContentResolver().update(CONTENT_URI, cv,
						null, null);

				// A missing row 1 gives a null cursor; enablePowerOn then throws, and the catch
				// below logs it after the row update has been applied.
				c = getRecord(context, 1);
				 
				enablePowerOn(context, c, System.currentTimeMillis());
				
			} catch (Exception e) {
				PowerLog.e(TAG, " setPowerOnTimeXM!" + e.getMessage(), e);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}	

}
