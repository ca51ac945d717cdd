package com.lenovo.powercenter.settings;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.alarm.AlarmManagerAdapter;
import com.lenovo.powercenter.application.PowerCenterApplication;
import com.lenovo.powercenter.classicmode.ClassicPhoneLauncherEntrance;
import com.lenovo.powercenter.util.Constants;
import com.lenovo.powercenter.util.FeatureFlags;
import com.lenovo.powercenter.util.PowerConfig;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.util.SettingsManager;
import com.lenovo.powercenter.util.SwitchState;
import com.lenovo.powercenter.provider.AlarmMonitorProvider;
import com.lenovo.powercenter.service.NotificationService;
import com.lenovo.powercenter.upgrade.AppCleaner;
import com.lenovo.powercenter.upgrade.PowerNotificationManager;
import com.lenovo.powercenter.upgrade.WindowHelper;
import com.lenovo.powercenter.utils.AppCleanManager;
import com.lenovo.powercenter.utils.PackageUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Common utility methods.
 *
 */
public final class ComUtils implements FeatureFlags, Constants {

  /**
   * Process-wide flags held only in memory, reset when the process restarts. shouldShowEyeAlert
   * reads eyeKeeperClosedManually.
   */
  public static boolean eyeKeeperClosedManually = false;
  public static boolean smartBrightnessClosedManually = false;
  public static boolean brightnessSwitchPending = false;

  /**
   * Save a map object into the given SharedPreference file.
   *
   * @param mContext The calling context.
   * @param map The map object to be saved.
   * @param fileName SharedPreference file name.
   * @return True if the map was saved successfully else false.
   */
  public static boolean saveMapToPrefsFile(Context mContext, Map<String, Object> map,
      String fileName) {
    // Each value is committed right after it is put. Values that are not Boolean, Integer, String
    // or Long are skipped. True only means the loop finished without throwing; commit results are
    // not checked.
    boolean result = false;
    SharedPreferences mPrefs;
    SharedPreferences.Editor editor;

    try {
      mPrefs = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
      editor = mPrefs.edit();
      Set<String> keys = map.keySet();

      for (String pkgName : keys) {
        Object listValue = map.get(pkgName);

        if (listValue instanceof Boolean) {
          editor.putBoolean(pkgName, (Boolean) listValue);

          editor.commit();
        } else if (listValue instanceof Integer) {
          editor.putInt(pkgName, (Integer) listValue);
          editor.commit();
        } else if (listValue instanceof String) {
          editor.putString(pkgName, (String) listValue);
          editor.commit();
        } else if (listValue instanceof Long) {
          editor.putLong(pkgName, (Long) listValue);
          editor.commit();
        }
      }
      result = true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Save a map object into the default SharedPreference file.
   * @param mContext The calling context.
   * @param map The map object to be saved.
   * @return True if save map to SharedPreference successfully else false.
   */
  public static boolean saveMapToSharedPrefs(Context mContext, Map<String, Object> map) {
    boolean result = false;
    SharedPreferences mPrefs;
    SharedPreferences.Editor editor;

    try {
      // The same default file as getPref and the other helpers here.
      mPrefs = mContext.getSharedPreferences("lenovopower_share", Context.MODE_PRIVATE);
      editor = mPrefs.edit();
      Set<String> keys = map.keySet();

      for (String pkgName : keys) {
        Object listValue = map.get(pkgName);

        if (listValue instanceof Boolean) {
          editor.putBoolean(pkgName, (Boolean) listValue);

          editor.commit();
        } else if (listValue instanceof Integer) {
          editor.putInt(pkgName, (Integer) listValue);
          editor.commit();
        } else if (listValue instanceof String) {
          editor.putString(pkgName, (String) listValue);
          editor.commit();
        } else if (listValue instanceof Long) {
          editor.putLong(pkgName, (Long) listValue);
          editor.commit();
        }
      }
      result = true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * read custom sharedPreference
   */
  public static Object getCustomPref(Context mContext, String keyname, Object defaultobj) {
    final SharedPreferences prefs =
        mContext.getSharedPreferences("lenovopower_share_custom", Context.MODE_PRIVATE);

    // The default's type picks the getter. A null or unsupported default returns null, and a
    // stored value of another type makes SharedPreferences throw ClassCastException.
    return (defaultobj instanceof Boolean ? Boolean.valueOf(prefs.getBoolean(keyname,
        ((Boolean) defaultobj).booleanValue())) : (defaultobj instanceof Integer ? Integer
        .valueOf(prefs.getInt(keyname, ((Integer) defaultobj).intValue())) : (defaultobj instanceof String ? prefs
        .getString(keyname, (String) defaultobj) : (defaultobj instanceof Long ? Long
        .valueOf(prefs.getLong(keyname, ((Long) defaultobj).longValue())) : null))));

  }

  /**
   * read sharedPreference depend SharedPreferences
   */
  public static Object readPref(SharedPreferences prefs, String keyname, Object defaultobj) {
    // Returns null when the default is null or of an unsupported type.
    Object name = null;
    if (defaultobj instanceof Boolean) {
      Boolean deflt = ((Boolean) defaultobj).booleanValue();
      Boolean boolName = prefs.getBoolean(keyname, deflt);
      name = boolName;
    } else if (defaultobj instanceof Integer) {
      Integer deflt = ((Integer) defaultobj).intValue();
      Integer intName = prefs.getInt(keyname, deflt);
      name = intName;
    } else if (defaultobj instanceof String) {
      String deflt = (String) defaultobj;
      String valueName = prefs.getString(keyname, deflt);
      name = valueName;
    } else if (defaultobj instanceof Long) {
      Long deflt = ((Long) defaultobj).longValue();
      Long lName = prefs.getLong(keyname, deflt);
      name = lName;
    }
    return name;
  }

  /**
   * Read default sharedPreference.
   *
   * @param mContext The current context.
   * @param keyname The key name to be queried from sharedPreference file.
   * @param defaultobj The object to be set default value.
   * @return The instance of an sub class of Object.
   */
  public static Object getPref(Context mContext, String keyname, Object defaultobj) {
    final SharedPreferences prefs =
        mContext.getSharedPreferences("lenovopower_share", Context.MODE_PRIVATE);

    return (defaultobj instanceof Boolean ? Boolean.valueOf(prefs.getBoolean(keyname,
        ((Boolean) defaultobj).booleanValue())) : (defaultobj instanceof Integer ? Integer
        .valueOf(prefs.getInt(keyname, ((Integer) defaultobj).intValue())) : (defaultobj instanceof String ? prefs
        .getString(keyname, (String) defaultobj) : (defaultobj instanceof Long ? Long
        .valueOf(prefs.getLong(keyname, ((Long) defaultobj).longValue())) : null))));

  }

  /**
   * Commit a data boolean value with key word,and commit.
   *
   * @param editor The SharedPreferences editor.
   * @param key The key word for SharedPreferences file.
   * @param value The boolean value to be commit.
   */
  public static void putBooleanPref(Editor editor, String key, boolean value) {
    // Throws IllegalArgumentException for a null editor or an empty key. commit writes
    // synchronously.
    checkEditorKey(editor, key);
    editor.putBoolean(key, value);
    editor.commit();
  }

  /**
   * Commit an int data with key word.
   *
   * @param editor The SharedPreferences editor.
   * @param key The key word for SharedPreferences file.
   * @param value The int value to be commit.
   */
  public static void putIntPref(Editor editor, String key, int value) {
    checkEditorKey(editor, key);
    editor.putInt(key, value);
    editor.commit();
  }

  public static void putIntSyncEyelight(Context context,Editor editor, String key, int value) {
    checkEditorKey(editor, key);
    // The system brightness mode is switched before the eye-light value is committed.
    syncEyelightMode(context, key, value);
    editor.putInt(key, value);
    editor.commit();
  }

  // Switches the screen to automatic brightness while the eye light is on and restores it afterwards.
  private static void syncEyelightMode(Context context,String key, int value) {
    // Only the eye-light key affects the brightness mode. Values other than 0 and 1 change
    // nothing.
    if (key.equals("other_eyelight")) {
      Log.i("ComUtils", "value " + value + " mode " + getScreenBrightnessMode(context));
      if (value == 1) {
        if (getScreenBrightnessMode(context) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
          setScreenBrightnessMode(context, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
          // Remembers that this class turned automatic mode on, so turning the eye light off
          // restores manual mode only in that case. The flag lives only in memory, so after a
          // process restart, value 0 leaves automatic mode as it is.
          autoBrightnessSwitched = true;
        }
      } else if (value == 0) {
        if (autoBrightnessSwitched) {
          setScreenBrightnessMode(context, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
          autoBrightnessSwitched = false;
        }
      }
    }
  }

  /**
   * Set and cleared only by syncEyelightMode.
   */
  private static boolean autoBrightnessSwitched = false;
  private static int getScreenBrightnessMode(Context context) {
    // Falls back to manual mode when the setting cannot be read. Both setting failures are only
    // logged.
    int screenMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
    try {
      screenMode = Settings.System.getInt(context.getContentResolver(),
              Settings.System.SCREEN_BRIGHTNESS_MODE);
    }catch (Exception localException) {
      Log.e("ComUtils", "getScreenMode:" + localException.getMessage());
    }
    return screenMode;
  }
  private static void setScreenBrightnessMode(Context context ,int para){
    try{
      Settings.System.putInt(context.getContentResolver(),
              Settings.System.SCREEN_BRIGHTNESS_MODE, para);
    }catch (Exception localException) {
      Log.e("ComUtils", "getScreenMode:" + localException.getMessage());
    }
  }

  /**
   * Commit multiple int datas with key word.
   *
   * @param editor The {@link SharedPreferences} editor
   * @param keys The keys accordingly the values. The keys should
   *        be corresponding to the values one by one
   * @param values The values accordingly the keys
   */
  public static void putIntPrefs(Editor editor, String[] keys, int[] values) {
    // values must be at least as long as keys, or indexing throws. Extra values are ignored, and
    // all pairs go out in one commit.
    checkEditorKeys(editor, keys);

    final int count = keys.length;
    for (int index = 0; index < count; index++) {
      editor.putInt(keys[index], values[index]);
    }

    editor.commit();
  }

  /**
   * Commit a data long value with key word,and commit.
   *
   * @param editor The SharedPreferences editor.
   * @param key The key word for SharedPreferences file.
   * @param value The long value to be commit.
   */
  public static void putLongPref(Editor editor, String key, long value) {
    checkEditorKey(editor, key);
    editor.putLong(key, value);
    editor.commit();
  }

  /**
   * Commit a string data with the given key word.
   *
   * @param editor The {@link Editor}.
   * @param key The key word for SharedPreferences file.
   * @param value The data to be committed(String).
   */
  public static void putStringPref(Editor editor, String key, String value) {
    checkEditorKey(editor, key);
    editor.putString(key, value);

    editor.commit();
  }

  /**
   * Commit multiple objects with key word.
   *
   * @param editor The {@link Editor}.
   * @param keys The keys.
   * @param values The values.
   */
  public static void putStringPrefs(Editor editor, String[] keys, String[] values) {
    checkEditorKeys(editor, keys);

    final int count = keys.length;
    for (int index = 0; index < count; index++) {
      editor.putString(keys[index], values[index]);
    }
    editor.commit();
  }

  private static void checkEditorKey(Editor editor, String key) {
    // Shared guard for the single-key put helpers.
    if (editor == null || TextUtils.isEmpty(key)) {
      throw new IllegalArgumentException();
    }
  }

  private static void checkEditorKeys(Editor editor, String[] keys) {
    if (editor == null || keys == null || keys.length <= 0) {
      throw new IllegalArgumentException();
    }
  }

  /**
   * sleep the thread for a short time..
   */
  public static void sleepQuietly(long delaytime) {
    try {
      // An interrupt is only printed, and the thread's interrupt status stays cleared.
      Thread.sleep(delaytime);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Check whether it is the eye keep enter type.
   * @param modeType Enter type value.
   * @return true if it is any of the eye keep types else false.
   */
  public static boolean isEyeModeType(int modeType) {

    boolean bEyeEnter =false;

    if (modeType == 102 || modeType == 101
            || modeType == 3) {
      bEyeEnter =  true;
    }

    return bEyeEnter;
  }

  /**
   * Check whether automatic clean-up result is needed to noitification.
   * @param mContext The calling context.
   * @return true if automatic clean-up result is needed to noitification.
   */
  public static boolean isScreenOffCleanNoticeEnabled(Context mContext) {
    final SharedPreferences prefs = mContext.getSharedPreferences(
        "lenovopower_share", Context.MODE_PRIVATE);
    return prefs.getBoolean("noticeScreenOffCleanResult", true);
  }

  /**
   * Translate brightness to corresponding brightness bucket.
   *
   * @return brightness level, which is corresponding with brightness value.
   */
  public static int brightnessLevel(int brtValue) {
    // Buckets: below 80 gives 1, 80 to 159 gives 2, 160 to 254 gives 3, 255 and above gives 4.
    // Example: 100 gives 2.
    int brighLevelcount = 4;

    if (brtValue < 80) {
      brighLevelcount = 1;
    } else if (brtValue < 160) {
      brighLevelcount = 2;
    } else if (brtValue < 255) {
      brighLevelcount = 3;
    } else {
      brighLevelcount = 4;
    }

    return brighLevelcount;
  }

  /**
   * Translate timeout to corresponding timeout bucket.
   *
   * @return screen off timeout level corresponding to the timeout value. level scales from 1 to 6.
   */
  public static int screenOffTimeoutLevel(int timeoutValue) {
    // Mapping: -1 gives 6; up to 30000 gives 2; up to 120000 gives 3; up to 300000 gives 5;
    // anything longer gives 6. Other negative values give 2, and levels 1 and 4 are never
    // returned.
    int level = 6;

    if (timeoutValue == -1) {
      level = 6;
    } else if (timeoutValue <= 30000) {
      level = 2;
    } else if (timeoutValue <= 60000) {
      level = 3;
    } else if (timeoutValue <= 120000) {
      level = 3;
    } else if (timeoutValue <= 300000) {
      level = 5;
    }

    return level;
  }

  /**
   * Translate brightness bucket to brightness Number.
   *
   * @param level brightness level
   * @return brightness value
   */
  public static int levelToBrightness(int level) {
    // Level 1 and unknown levels give 10, and level 5 gives -1. Example:
    // brightnessLevel(levelToBrightness(2)) = brightnessLevel(80) = 2.
    int brightness = 10;
    switch (level) {
    case 2:
      brightness = 80;
      break;
    case 3:
      brightness = 160;
      break;
    case 4:
      brightness = 255;
      break;
    case 5:
      brightness = -1;
      break;
    default:
      break;
    }
    return brightness;
  }

  /**
   * get the status text according to the input mode .
   * @param mContext
   * @param status 1 on, 0 off, 2 not all
   * @return the status text
   */
  public static String getStatusText(Context mContext, int status) {
    String strRet = null;
    if (status == 1) {
      strRet = mContext.getResources().getString(R.string.settings_on);
    } else if (status == 0) {
      strRet = mContext.getResources().getString(R.string.settings_off);
    } else if (status == 2) {
      strRet = mContext.getResources().getString(R.string.settings_not_all);
    } else {
      strRet = mContext.getResources().getString(R.string.settings_not_wrong);
    }
    return strRet;
  }

  /**
   * Send broadcast to update Time Usage.
   * @param mContext
   * @param ntype the update type
   */
  public static void sendTimeUpdateBroadcast(Context mContext, int ntype) {
    Intent mIntent = new Intent("com.lenovo.powercenter.powertime_refresh");
    mIntent.putExtra("key_time_update", ntype);
    mContext.sendBroadcast(mIntent);
  }

  /**
   * Get version code saved in preference.
   * @param mContext
   * @return int version
   */
  public static int getSavedVersionCode(Context mContext) {
    final SharedPreferences mPrefs =
        mContext.getSharedPreferences("versionInfoPrefs", Context.MODE_PRIVATE);

    // 0 when no version was ever saved; saveVersionCode writes the same file and key.
    return mPrefs.getInt("version_code", 0);
  }

  /**
   * Save version code into preference.
   *
   * @param mContext
   * @param versionCode
   */
  public static void saveVersionCode(Context mContext, int versionCode) {
    final SharedPreferences mPrefs =
        mContext.getSharedPreferences("versionInfoPrefs", Context.MODE_PRIVATE);

    putIntPref(mPrefs.edit(), "version_code", versionCode);
  }

  /**
   * Translate screen off timeout level to timeout value.
   * @param level
   * @return the screen off timeout value corresponding to the level.
   */
  public static int levelToTimeout(int level) {
    // Level 2 gives 30000 and 3 gives 60000; every other level gives 300000. Example:
    // screenOffTimeoutLevel(300000) is 5, and levelToTimeout(5) returns 300000.
    int  timeout = 300000;
    switch (level) {
    case 2:
      timeout = 30000;
      break;
    case 3:
      timeout = 60000;
      break;
    default:
      break;
    }
    return timeout;
  }

  /**
   * Save that the app log is enabled.
   * @param bChecked whether the app log is enabled
   */
  public static void setAppLogEnabled(Context mContext, boolean bChecked) {
    // Only turns the log on; false changes nothing, so key_app_log cannot be cleared here.
    if (bChecked) {
      SharedPreferences mPrefs = mContext.getSharedPreferences("lenovopower_share", Context.MODE_PRIVATE);
      putBooleanPref(mPrefs.edit(), "key_app_log", true);
      PowerConfig.getInstance().debugEnabled = true;
    }
  }

  /**
   * to judge current app log setting is enabled.
   * @param mContext
   */
  public static void loadAppLogSetting(Context mContext) {
    // The cast holds because the default is boxed to Boolean, which makes getPref return a
    // Boolean.
    PowerConfig.getInstance().debugEnabled =
        (Boolean) getPref(mContext, "key_app_log", gpsPowerSaving);
  }

  /**
   * Show a toast to prompt that switcher can be closed.
   *
   * @param mContext The calling context.
   */
  public static void showCloseHint(Context mContext) {
    String hint = mContext.getString(R.string.prompt_close, mContext.getString(R.string.switcher));
    PowerLog.showToast(hint);
  }

  /**
   * Return the selection status of ListView .
   *
   * @param adapterLists The {@link SwitchState} array.
   * @return -1:none available, 0:none checked, 1:all checked, 2:some checked
   */
  public static int getSelectionState(List<SwitchState> adapterLists) {
    final ArrayList<SwitchState> reses = new ArrayList<SwitchState>();

    for (SwitchState adapterList : adapterLists) {
      if (adapterList.supported) {
        reses.add(adapterList);
      }
    }

    final int allSize = reses.size();

    // Unavailable entries are ignored. An empty list, or one where no entry is available, gives
    // -1.
    int state = -1;
    int okSize = 0;
    int noSize = 0;
    if (allSize == 0) {
      state = -1;
    } else {
      for (SwitchState res : reses) {
        if (res.open) {
          okSize++;
        } else {
          noSize++;
        }
      }

      if (okSize == allSize) {
        state = 1;
      } else {
        if (noSize == allSize) {
          state = 0;
        } else {
          state = 2;
        }
      }
    }

    return state;
  }

  /**
   * Get the SDK version of this device.
   *
   * @return SDK version.
   */
  public static int getSdkVersion() {
    return Build.VERSION.SDK_INT;
  }

  public static String identityPath(String path) {
    return path;
  }

  /**
   * Create a {@link Drawable} for eye protection model.
   *
   * @param progress The current progress of automatic adjusted brightness, scales from 0
   *        to 100.
   * @return A ColorDrawable which is a shade of black and adapts to be eye-friendly,
   *         its alpha is corresponding to the progress.
   */
  public static Drawable createEyeProtectDrawable(int progress) {
	    PowerLog.logIfEnabled("Eye protection ","EyeKeeper current progress="+progress);

		     int bgalpha = 100;
		     if(progress>100||progress<0){
			    throw new IllegalArgumentException("progress must be in the scale of 0 to 100");
		   	}
		   	
			int endvalue=200;  
			int startvalue=100; 
		    
		     // Alpha runs linearly from 100 at progress 0 to 200 at progress 100. Example:
		     // progress 50 gives 100 + 50 = 150.
		     bgalpha = interpolateAlpha(endvalue, startvalue, progress);
			 PowerLog.logIfEnabled("Eye protection ","EyeKeeper current value is bgalpha="+bgalpha);
             return new ColorDrawable(Color.argb(bgalpha, 0, 0, 0));
	  }

  /**
   * The Boolean is unboxed for each setter, so null throws. Keep-screen-on follows the same flag.
   */
  public static void setViewInteractive(View view, Boolean clickable) {
    view.setFocusable(clickable);
    view.setClickable(clickable);
    view.setKeepScreenOn(clickable);
    view.setLongClickable(clickable);
    view.setFocusableInTouchMode(clickable);
    view.setEnabled(clickable);
  }

  private static double divideScaled(double v1, double v2,int scale) {
		if (scale < 0) {
			throw new IllegalArgumentException(
					"The scale must be a positive integer or zero");
		}
		// Goes through Double.toString so the decimal value is divided, not the binary expansion
		// of the double. A zero v2 throws ArithmeticException.
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
	
	private static double multiplyDouble(double v1, double v2) {
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.multiply(b2).doubleValue();
	}
	private static int interpolateAlpha(int endvalue, int startvalue, int progress) {
		  int addvalue;
		  double percent;
		  percent =ComUtils.divideScaled(progress, 100, 5);
		  // The int cast truncates. Example: progress 33 gives percent 0.33 and 100 * 0.33 = 33,
		  // so the alpha is 133.
		  addvalue = (int)multiplyDouble(endvalue-startvalue, percent);
		  
		  return (startvalue+addvalue);
	}
	
	public static int dp25ToPixels(Context context){
	    DisplayMetrics dm = context.getResources().getDisplayMetrics();
	    float density = dm.density;
	    // Rounds up. Example: density 1.5 gives 37.5, returned as 38.
	    return (int) Math.ceil(density * 25);
	}
	
  /**
   * Send broadcast to refresh remain time .
   *
   * @param context
   * @param startTag is internal parameter
   */
  public static void sendRemainTimeUpdate(Context context, int startTag) {
    context.sendBroadcast(new Intent("com.lenovo.powercenter.UPDATE_REMAINTIME_STATE").putExtra("time_extra_from",
                startTag));
  }

  public static String getDeviceModel() {
    return Build.MODEL;
  }

  /**
   * read lines from a asset file
   *
   * @param context
   * @param filePath asset file path
   * @return list of string
   */
  public static List<String> readLinesFromAsset(Context context, String filePath) {
    List<String> pkgList = new ArrayList<String>();
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filePath)));

      String tempStr;
      while ((tempStr = reader.readLine()) != null) {
        // Lines are trimmed, and blank lines stay as empty strings.
        pkgList.add(tempStr.trim());
      }
    } catch (IOException localIOException) {
      // A missing asset or a failure partway through gives an empty list, dropping lines already
      // read.
      pkgList = new ArrayList<String>(0);
    } finally {
      if (reader != null)
        try {
          reader.close();
        } catch (IOException e) {
          PowerLog.logException(e.toString());
        }
    }
    return pkgList;
  }

  /**
   * drawable to bitmap drawable and bitmap is reusable.
   *
   * @param drawable the drawable to be converted.
   * @return bitmap created from drawable.
   */
  public static Bitmap drawableToBitmap(Drawable drawable) {
    Bitmap bitmap;
    if (drawable instanceof BitmapDrawable) {
      // No new bitmap is made here; the drawable's own bitmap is returned.
      bitmap = ((BitmapDrawable) drawable).getBitmap();
    } else {
      // createBitmap throws IllegalArgumentException when the intrinsic size is not positive, as
      // it is for drawables without one.
      int width = drawable.getIntrinsicWidth();
      int height = drawable.getIntrinsicHeight();
      bitmap =
          Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      drawable.draw(canvas);
    }

    return bitmap;
  }

  /**
   * show the alert view above of other view.
   *
   * @param context
   * @param pkgName current foreground package
   * @param isEntering indicate eye keep entering state
   */
  public static void showEyeAlert(final Context context, final String pkgName, boolean isEntering) {
    showAlertView(context, pkgName, isEntering);
  }

  /**
   * handle smart brigtness and eye keeper popup window for every package.
   *
   * @param context
   * @param pkgName current foreground package
   *
   * @return true if the package is in the popup white list
   */
  public static boolean handlePopupForPackage(Context context, String pkgName) {
    // The same asset list serves both the smart brightness and the eye-keeper popups.
    final boolean isWhite = isInWhiteList(pkgName, "eye_keep_popup_show");
    final boolean supportBright = SettingsManager.getInstance().settings.lowPowerMode;
    if (supportBright && isSmartBrightnessOn(context)) {
      updateSmartBrightnessState(context, isWhite);
    }

    final boolean usePopur = isWhite;
    // Packages not on the list get both windows hidden. The return value is the list membership.
    if (!usePopur) {
      WindowHelper.hideSmallWindow(context);
      WindowHelper.hidePopupView(context);
    }

    return usePopur;
  }

  /**
   * show the alert view above of other view.
   *
   * @param context
   * @param pkgName current foreground package
   * @param isEntering indicate eye keep entering state
   * @return null, if need not show alert.
   */
  private static View showAlertView(Context context, String pkgName, boolean isEntering) {

    final boolean supportBright = SettingsManager.getInstance().settings.lowPowerMode;
    final boolean brightAlert = shouldShowBrightnessAlert(context, pkgName);
    final boolean eyeAlert = shouldShowEyeAlert(pkgName, context, isEntering);

    // Any existing small window or popup is hidden before deciding, so at most one is visible.
    WindowHelper.hideSmallWindow(context);
    WindowHelper.hidePopupView(context);

    final String savePkg =
        context.getSharedPreferences("lenovopower_share", 32768).getString(
            "current_pkg_name", "");
    // Shows a window only if the package is still the one saved as current, so an outdated
    // foreground event hides the windows without replacing them.
    if (savePkg.equals(pkgName)) {
      // Window types: 0 for both alerts, 2 for brightness only, 1 for the eye alert only. The
      // brightness alert also needs the feature to be supported.
      if (brightAlert && supportBright && eyeAlert) {
        return createAlertView(context, 0);
      } else if (brightAlert && supportBright) {
        return createAlertView(context, 2);
      } else if (eyeAlert) {
        return createAlertView(context, 1);
      }
    }
    return null;
  }

  // update the smart brightmess state and show notification according to current
  // foreground package and is white_list package.
  private static void updateSmartBrightnessState(Context context, boolean isWhite) {
    final Editor edit = context.getSharedPreferences("lenovopower_share", 32768)
        .edit();
    final PowerNotificationManager mNotifiManager = PowerNotificationManager.getInstance();
    boolean remind = (Boolean) getPref(context, "smart_brightness_no_remind", false);
    Log.d("test", "remind = "+remind+ ", isWhite = " + isWhite);
    // Entering the listed area shows the reminder once, clears the reminder flag, and stamps the
    // entry time with elapsedRealtime.
    if (isWhite) {
      // put into bright area
      if (remind) {
        mNotifiManager.showNotification(context.getResources().getString(
            R.string.smart_brightness_pop_content));
        putBooleanPref(edit, "smart_brightness_no_remind", false);
      }
      putIntPref(edit, "brightness_in", 1);
      putLongPref(edit, "entry_time", SystemClock.elapsedRealtime());
    } else {
      final Integer brightValue = (Integer) getPref(context, "brightness_in", 0);
      //more than 5 minutes
      long exitTime = SystemClock.elapsedRealtime() / 1000L;
      long entryTime = getEntryTime(context) / 1000L;
      // Minutes since entering the listed area, in elapsedRealtime seconds. Example: entry at
      // 100000 ms and exit at 520000 ms give (520 - 100) / 60 = 7, which passes the five-minute
      // check.
      long runningTime = ((exitTime - entryTime ) / 60);

      // Must be read before entry_time and the screen-on records are zeroed below, because
      // getSavingMinutes is computed from them.
      long duration = getSavingMinutes(context);
      Log.d("test", "s = "+(duration * 0.3));

      // brightness_in stays 1 when the stay was shorter than five minutes. elapsedRealtime
      // restarts at boot, so an entry_time saved before a reboot gives a negative running time and
      // no notification.
      if (brightValue == 1 && (runningTime >= 5) && entryTime != 0)  {
        // Shows 30% of the saving minutes, truncated for display. Example: 20 minutes give 6,
        // while 3 minutes give 0.9 and the generic text instead.
        if ((duration * 0.3) > 1) {
          mNotifiManager.showNotification(context.getResources().getString(R.string.smart_brightness_pop_exit_with_saving_time,
                  (int)(duration * 0.3)));
        } else {
          mNotifiManager.showNotification(context.getResources().getString(
                  R.string.smart_brightness_pop_exit));
        }

      	// put out bright area
      	putIntPref(edit, "brightness_in", 0);
      }
      // reset the time records when leaving the bright area
      putLongPref(edit, "entry_time", 0);
      putLongPref(edit, "screen_on_time", 0); // need clear last time record
      putLongPref(edit, "screen_on_duration", 0);
    }
  }
  public static long getEntryTime(Context mContext) {
    // 0 means no entry is recorded; the reset branch in updateSmartBrightnessState writes it.
    long entryTime = (Long) getPref(mContext, "entry_time", (long)0);
    return entryTime;
  }

  /**
   * Collect screen on time.
   * @param mContext The calling context.
   */
  public static void recordScreenOnTime(Context mContext) {
    final Editor editor = mContext.getSharedPreferences("lenovopower_share", 32768)
            .edit();

    long entryTime = getEntryTime(mContext);
    long now = SystemClock.elapsedRealtime();
    //not in lightmode, dont count
    if ((now > entryTime) && entryTime != 0) {
      putLongPref(editor, "screen_on_time", now);//last screenon
    }
  }

  /**
   * Accumulate the screen on duration in milliseconds.
   * @param mContext The calling context.
   */
  public static void accumulateScreenOnDuration(Context mContext) {
    final Editor editor = mContext.getSharedPreferences("lenovopower_share", 32768)
            .edit();
    long duration = (Long) getPref(mContext, "screen_on_duration", (long)0);
    long entryTime = getEntryTime(mContext);
    long lastScreenOn = (Long) getPref(mContext, "screen_on_time", (long)0);//last screen on time
    long now = SystemClock.elapsedRealtime();

    // Counting starts at the later of the last screen-on and the entry, so time before entering is
    // never added. Example: entry 1000, last on 5000, now 8000 adds 3000 ms.
    lastScreenOn = lastScreenOn > entryTime ? lastScreenOn : entryTime;

    // entry_time 0 means outside the area, so nothing is accumulated.
    if (now > lastScreenOn && entryTime != 0) {// screen on in dark area
      duration = now - lastScreenOn + duration;
      putLongPref(editor, "screen_on_duration", duration);
    }
  }

  private static long getSavingMinutes(Context mContext) {
    long now = SystemClock.elapsedRealtime() / 1000L;
    long entryTime = getEntryTime(mContext) /1000L;
    long duration = (Long) getPref(mContext, "screen_on_duration", (long)0) / 1000L;
    long lastScreenOn = (Long) getPref(mContext, "screen_on_time", (long)0) / 1000L;
    //not screen on in dark
    Log.d("test", "now = "+now+ ", duration = "+duration +", lastScreenOnTime = "+ lastScreenOn);
    // With no screen-on recorded, this returns whole minutes since entry. Otherwise it adds the
    // accumulated on-time to the time since the last screen-on. Example: duration 600 s, last on
    // 1000 s, now 1300 s gives (600 + 300) / 60 = 15.
    return lastScreenOn == 0 ? (now - entryTime) / 60 : (duration + now - lastScreenOn) / 60;
  }
  
  private static View createAlertView(Context context, int alertType) {
	  return WindowHelper.showSmallWindow(context, alertType);
  }

  /**
   * should show alert.
   * @param pkgName current foreground package
   * @param isEntering indicate eye keep entering state.
   * @return true if should show ,otherwise false.
   * @param context The calling context.
   */
  public static boolean shouldShowEyeAlert(final String pkgName, final Context context,
      boolean isEntering) {
    boolean result = false;
    if (isEntering) {
      final int EYELIGHT_MODE = (Integer) readPref(
          context.getSharedPreferences("lenovopower_share", Context.MODE_PRIVATE), "other_eyelight", 0);
      final boolean isOpen = EYELIGHT_MODE == 1? true : false;
      final boolean inEyeKeeperList = isInWhiteList(pkgName, "eye_keep_popup_show");
      final SharedPreferences sp = context.getSharedPreferences(
          "lenovopower_share", 32768);
      // The in-memory manual-close flag counts only when eye_close_time equals today's key. A
      // missing key defaults to today's key, so the flag also counts then.
      boolean isClosedManual = sp.getString(
          "eye_close_time", getTodayDateKey()).equals(getTodayDateKey())?
              eyeKeeperClosedManually : false;

      // The alert needs the eye light off, the package listed, no manual close today, and a night
      // hour. With isEntering false the result is always false.
      final boolean codifine = !(isOpen) && inEyeKeeperList && !(isClosedManual);
      result = codifine && isNightHour();
      PowerLog.logIfEnabled("smart_tip ","SHOW EYEKEEPER ALERT= < !isOpen="+!isOpen+" | "
                +"inEyeKeeperList="+inEyeKeeperList+" | "+"!isClosedManual="+!isClosedManual
                +" | "+"envBrightLowset="+isEntering+" | "+"result="+result+" > ");
    }
    return result;

  }

  private static boolean shouldShowBrightnessAlert(final Context context, final String pkgName) {
    // judge in brightness white list
    final boolean inSmartBrightList = isInWhiteList(pkgName, "eye_keep_popup_show");
    final boolean isOpen = isSmartBrightnessOn(context);
    boolean res = !isOpen && inSmartBrightList;
    PowerLog.logIfEnabled("smart_tip ","SHOW BRIGHTNESS ALERT=<!isOpen="+!isOpen+" | "
        +"inSmartBrightList="+inSmartBrightList+" | "+"res="+res+">");
    return res;
  }

  /**
   * is smart brightness on.
   * @param context The calling context.
   * @return true if smart brightness is on.
   */
  private static boolean isSmartBrightnessOn(Context context) {
    final ModeSettingsHelper modeSettings = new ModeSettingsHelper(context);
    final ModeInfo modeInfo =
        modeSettings.openLocationSettings(modeSettings.getCurrentMode());

    // Smart brightness counts as on only when smartBrightness is exactly 1.
    final boolean isOpen = (modeInfo.configSettings.smartScreen.smartBrightness == 1) ?
            true : false;
    return isOpen;

  }

  /**
   * return true if in white list.
   * @param packageName the package name.
   * @param whiltListName the white list name.
   * @return true if the packageName is in the named white list, otherwise false.
   */
  private static boolean isInWhiteList(String packageName, String whiltListName) {
    boolean result = false;
    if (packageName != null && !("".equals(packageName))) {
      // The asset is reread on every call. Matches are exact against trimmed lines, and a null or
      // empty package name is never listed.
      List<String> whiteList = readLinesFromAsset(PowerCenterApplication.getInstance(),
          whiltListName);
      result = whiteList.contains(packageName);
    }
    return result;
  }

  /**
   * return the named white list.
   * @param whiltListName the white list name.
   * @return the package names of the named white list.
   */
  public static List<String> getWhiteList(String whiltListName) {
    List<String> whiteList = readLinesFromAsset(PowerCenterApplication.getInstance(),
        whiltListName);

    return whiteList;
  }

  /**
   * open eyelight and mark it in sharepreferences.
   * @param mContext The calling context.
   */
  public static void openEyelightFromPopup(Context mContext) {
    boolean isOpen = false;
    isOpen = ((Integer) readPref(
          mContext.getSharedPreferences("lenovopower_share", Context.MODE_PRIVATE), "other_eyelight", 0)
           == 1) ? true : false;
    // Broadcasts and stores 1 only when the eye light is not already on. This path does not change
    // the system brightness mode.
    if (!isOpen) {
      final Intent eyesChange = new Intent("com.lenovo.powercenter.action.ACTION_EYES_KEEPER_CHANGE");
      eyesChange.putExtra("intent_eyekeeper_status", 1);
      PowerLog.logIfEnabled("smart_tip ","OPEN EYELIGHT in pop window");
      mContext.sendBroadcast(eyesChange);
      SharedPreferences prefs =
          mContext.getSharedPreferences("lenovopower_share", 32768);
      putIntPref(prefs.edit(), "other_eyelight", 1);
    }
  }

  /**
   * enable smart brightness in current mode from pop window.
   * @param context The calling context.
   */
  public static void enableSmartBrightnessFromPopup(Context context) {
    final ModeSettingsHelper modeSettings = new ModeSettingsHelper(context);
    final ModeInfo modeInfo =
        modeSettings.openLocationSettings(modeSettings.getCurrentMode());
    boolean isOpen;
    isOpen = modeInfo.configSettings.smartScreen.smartBrightness == 1 ? true : false;
    // Needs root (settings.enabled). The mode is persisted only after smart brightness has been
    // started.
    if (!isOpen && SettingsManager.getInstance().settings.enabled) {

      final SmartBrightness mBrightnessModulation = SmartBrightness.getInstance();
      PowerLog.logIfEnabled("smart_tip ","OPEN SMART_BRIGHTNESS in pop window");
      mBrightnessModulation.startSmartBrightness(context);

      modeInfo.configSettings.smartScreen.smartBrightness =  1;
      modeSettings.saveModeInfo(modeInfo);

    }
  }
  /*** helper method */
  private static boolean isNightHour() {
    final Time t = new Time();
    t.setToNow(); // get system time
    final int hour = t.hour; // 0-23
    // True from 20:00 through 05:59 local time, both ends inclusive.
    return ((hour >= 0 && hour <= 5) || (hour >= 20) && hour <= 23);
  }

  /**
   * is environment dark
   * @param context The calling context.
   * @return true if it is environment dark, otherwise false.
   */
  public static boolean isEnvironmentDark(Context context) {
    // Single-element arrays let the local listener class write readings back into this method,
    // because a local class can capture only effectively final variables. Both readings start at 0
    // and stay 0 if no event arrives in time.
    final float[] envBrightInfo = new float[1];
    final float[] envProximityInfo = new float[1];

    class SensorListener implements SensorEventListener{
      public void onAccuracyChanged(Sensor sensor, int accuracy) {
      }
      public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
          case Sensor.TYPE_LIGHT :
              Log.i("envBrightLowset", "get current LIGHT=" + event.values[0]);
              envBrightInfo[0] =  event.values[0];
              break;
          case Sensor.TYPE_PROXIMITY:
              Log.i("envBrightLowset", "get current PROXIMITY=" + event.values[0]);
              envProximityInfo[0] = event.values[0];
              break;
          default:
              break;
        }
      }
    }
    SensorManager mgr;
    Sensor light;
    Sensor proximity;
    final SensorEventListener mSensorEventListener = new SensorListener();
    mgr = ((SensorManager) context.getSystemService("sensor"));
    light = mgr.getDefaultSensor(Sensor.TYPE_LIGHT);
    proximity = mgr.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    // Without an explicit handler, events are delivered on the main thread's looper. If this
    // method runs on the main thread, the sleep below keeps any event from arriving, so both
    // readings stay 0 and the result is false.
    mgr.registerListener(mSensorEventListener, proximity,
        SensorManager.SENSOR_DELAY_NORMAL);
    mgr.registerListener(mSensorEventListener, light,
        SensorManager.SENSOR_DELAY_NORMAL);
    final boolean[] res = new boolean[1];
    try {
      // Blocks the calling thread for a fixed two seconds so the sensors can report at least once.
      // Call this only from a worker thread.
      Thread.sleep(2000);
    } catch (InterruptedException e) {
      e.printStackTrace();
    } finally {

      PowerLog.logIfEnabled("smart_tip ", "get res LIGHT="+envBrightInfo[0]);
      PowerLog.logIfEnabled("smart_tip ","get res PROXIMITY="+envProximityInfo[0]);
      // A proximity reading of 0, including no reading at all, makes the result false. Otherwise
      // the light reading must be below 10 to count as dark.
      res[0] = (envProximityInfo[0]!= 0) && (envBrightInfo[0]<10);
      PowerLog.logIfEnabled("smart_tip ","Sensor Listener result:"+res[0]);
      // Runs in finally so both listeners are unregistered even after an interrupt.
      mgr.unregisterListener(mSensorEventListener, light);
      mgr.unregisterListener(mSensorEventListener, proximity);
    }
    return res[0];
  }

  /** close notification bar.
   * @param context The calling context.
   */
  public static void collapseStatusBar(Context context) {
    try {
      Object statusBarManager = context.getSystemService("statusbar");
      Method collapse;
      // The hidden status bar method is looked up by reflection: collapse up to API 16,
      // collapsePanels after. Any failure is only printed.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
        collapse = statusBarManager.getClass().getMethod("collapse");
      } else {
        collapse = statusBarManager.getClass().getMethod("collapsePanels");
      }
      collapse.invoke(statusBarManager);
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }
  /*
   * get date key
   */
  public static String getTodayDateKey() {
    final java.util.Calendar ca = java.util.Calendar.getInstance();
    int year = ca.get(java.util.Calendar.YEAR);// get year
    int month = ca.get(java.util.Calendar.MONTH);// month
    int day = ca.get(java.util.Calendar.DATE);// day
    // Calendar months are zero-based and the parts are joined without padding. The key is only
    // compared for equality with a stored key.
    return String.valueOf(year) + String.valueOf(month) + String.valueOf(day);
  }

  public static HashMap<String, AppStatus> mergeUsageMaps(HashMap<String, AppStatus> mapReturn,
                                                   HashMap<String, AppStatus> mapBase){
		  if(mapReturn == null){
			   if(mapBase!=null){
				   // With a null mapReturn, mapBase itself is returned, not a copy.
				   mapReturn = mapBase;
			   }else{
				   mapReturn = new HashMap<String, AppStatus>();
			   }
		  }else{
			  if(mapBase != null) {
                  PowerLog.logIfEnabled("abnormal_alarm ", "mergeMap " + mapReturn.toString() + "|" + mapBase.toString());
                  for (Iterator<Map.Entry<String, AppStatus>> it = mapBase.entrySet().iterator(); it.hasNext(); ) {
                      Map.Entry<String, AppStatus> entry = it.next();
                      final String mkey = entry.getKey();
                      final AppStatus mValue = entry.getValue();

                      // For a key in both maps, the counts are added into mapReturn's own
                      // AppStatus objects and the key is then removed from mapBase, so the
                      // caller's mapBase is changed. Example: alarm counts 3 in mapReturn and 2 in
                      // mapBase give 5 in mapReturn, and the key leaves mapBase.
                      if (mapReturn.containsKey(mkey)) {
                          mapReturn.get(mkey).getAlarmStatus().setTimes(
                                  mapReturn.get(mkey).getAlarmStatus().getTimes()
                                          + mValue.getAlarmStatus().getTimes());
                          mapReturn.get(mkey).getWakelockStatus().setTimes(
                                  mapReturn.get(mkey).getWakelockStatus().getTimes()
                                          + mValue.getWakelockStatus().getTimes());
                          mapReturn.get(mkey).getSensorStatus().setCount(
                                  mapReturn.get(mkey).getSensorStatus().getCount()
                                          + mValue.getSensorStatus().getCount());
                          PowerLog.logIfEnabled("abnormal ","REMOVE mapReturn IN mapBase = "+mkey);
                          it.remove();
                      } else {
                          // Keys found only in mapBase are moved over as the same AppStatus
                          // objects, so the two maps share them afterwards.
                          mapReturn.put(mkey, mValue);
                      }
                  }
              }
		  }
	      return mapReturn;
  }
  
  public static HashMap<String, AppStatus> subtractUsageMaps(HashMap<String, AppStatus> mapReturn,
          HashMap<String, AppStatus> mapBase){
	  if(mapReturn == null){
		   if(mapBase!=null){
			   mapReturn = mapBase;
		   }else{
			   mapReturn = new HashMap<String, AppStatus>();
		   }
	  }else{
		  if(mapBase != null) {
              PowerLog.logIfEnabled("abnormal_alarm ", "K7-----subMap " + mapReturn.toString() + "|" + mapBase.toString());
              for (Iterator<Map.Entry<String, AppStatus>> it = mapBase.entrySet().iterator(); it.hasNext(); ) {
                  Map.Entry<String, AppStatus> entry = it.next();
                  final String mkey = entry.getKey();
                  final AppStatus mValue = entry.getValue();

                  // Same rules as mergeUsageMaps, but counts are subtracted: 5 in mapReturn minus
                  // 2 in mapBase leaves 3, and the key is removed from mapBase.
                  if (mapReturn.containsKey(mkey)) {
                 	 mapReturn.get(mkey).getAlarmStatus().setTimes(mapReturn.get(mkey).getAlarmStatus().getTimes() - mValue.getAlarmStatus().getTimes());
                     mapReturn.get(mkey).getWakelockStatus().setTimes(mapReturn.get(mkey).getWakelockStatus().getTimes() - mValue.getWakelockStatus().getTimes());
                     mapReturn.get(mkey).getSensorStatus().setCount(mapReturn.get(mkey).getSensorStatus().getCount() - mValue.getSensorStatus().getCount());
                     PowerLog.logIfEnabled("abnormal ","sub endMap(mapReturn) IN mapBase = "+mkey);
                     it.remove();
           	     }else {
           		     // A key found only in mapBase is put in with its counts unchanged, not
           		     // negated.
           		     mapReturn.put(mkey, mValue);
             	 }
              }
	      }	
    }
	return mapReturn;
}

  /**
   * get app`s name from package name
   * @param context
   * @param pkg package name
   * @return the application label, or null if the package is not found
   */
  public static String getAppLabel(Context context, String pkg) {
    PackageManager pm = context.getPackageManager();
    String name = null;
    ApplicationInfo ai = null;

    try {
      ai = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
      // Returns null when the package is not found.
      name = String.valueOf(ai.loadLabel(pm));

    } catch (NameNotFoundException e) {
      e.printStackTrace();
    }
    return name;
  }

  /**
   * get current time as yyyy-MM-dd HH:mm:ss
   * @return the formatted current time
   */
  public static String getCurrentTimeString() {
    // Keep this pattern identical to the one parseDateSeconds parses.
    FastDateFormat formatter = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    return formatter.format(new Date());

  }

  /**
   * minutes interval between formatStart and formatEnd, both formatted as yyyy-MM-dd HH:mm:ss
   * @param formatStart
   * @param formatEnd
   * @return the interval in minutes, 0 if a parameter is null
   */
  public static double getIntervalMinutes(String formatStart, String formatEnd) {
    double minutes = 0;
    if (formatStart != null && formatEnd != null) {
      // Example: 10:00:00 to 10:30:30 on the same day gives 1830 / 60 = 30.5. An unparseable date
      // counts as 0 seconds, so the result becomes very large.
      minutes = (parseDateSeconds(formatEnd) - parseDateSeconds(formatStart)) / 60.0;
    } else {
      PowerLog.logIfEnabled("abnormal_wakelock ", "getTimeInterval has null params");
    }
    return minutes;
  }
  /**
   * Check whether end is less than 180 seconds after start, both formatted as yyyy-MM-dd HH:mm:ss
   * @param start
   * @param end
   * @return true if the interval is below 180 seconds, false if it is not or a parameter is null
   */
  public static boolean isIntervalUnder3Hours(String start, String end) {
    boolean result = false;
    long departure = 0;
    long toDest = 0;
    if (start != null && end != null) {
      PowerLog.logIfEnabled("abnormal ", "check time interval:start="+start + " |end="+end);
      departure = parseDateSeconds(start);
      toDest = parseDateSeconds(end);
      // The threshold is 180 seconds, which is 3 minutes. An end before start gives a negative
      // difference and also returns true, and an unparseable date counts as 0 seconds.
      if (toDest - departure < (60 * 3)){
        result = true;
      }
    } else {
      PowerLog.logIfEnabled("abnormal ", "getTimeInterval has null params");
    }
    return result;
  }
  /**
   * parse a date formatted as yyyy-MM-dd HH:mm:ss
   * @param date
   * @return seconds since the epoch, 0 if the date cannot be parsed
   */
  private static long parseDateSeconds(String date) {
    long lTime = 0;
    // A new formatter per call, since SimpleDateFormat is not thread-safe. Parsing uses the local
    // time zone.
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // set
    // date format

    Date dt2 = null;
    try {
      // A null date throws here rather than returning 0, so callers check for null first.
      dt2 = df.parse(date);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    if (dt2 != null) {
      lTime = dt2.getTime();
      // Milliseconds are truncated to whole seconds since the epoch.
      lTime = lTime / 1000;
    }
    return lTime;
  }

  /**
   * retain elements in the white list
   * @param mSet
   * @param pkgListSet
   * @return the filtered set
   */
  public static Set<String> retainWhiteListed(Set<String> mSet,
                                              Set<String> pkgListSet) {
    PowerLog.logIfEnabled("abnormal_wakelock ", "mSet TO BE FILTER = " + mSet);
    PowerLog.logIfEnabled("abnormal_wakelock ", "BASE pkgListSet = " + pkgListSet);
    // Filters mSet in place and returns it. A null pkgListSet throws.
    for (Iterator<String> it = mSet.iterator(); it.hasNext(); ) {
      String element = it.next();
      if (!pkgListSet.contains(element)) {
        it.remove();
      }
    }
    return mSet;
  }
  /**
   * retain entries whose keys are in the white list
   * @param map
   * @param pkgListSet
   * @return the filtered map
   */
  public static HashMap<String, AppStatus> filterMapByWhiteList(HashMap<String, AppStatus> map,
                                                                Set<String> pkgListSet) {
    // A null white list leaves the map unchanged; otherwise entries are removed in place.
    if (pkgListSet != null) {
      PowerLog.logIfEnabled("abnormal ", "mMap TO BE FILTER = " + map.toString());
      PowerLog.logIfEnabled("abnormal ", "BASE pkgListSet = " + pkgListSet);
      for (Iterator<Map.Entry<String, AppStatus>> it = map.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<String, AppStatus> entry = it.next();
        final String mkey = entry.getKey();
        if (!pkgListSet.contains(mkey)) {
          PowerLog.logIfEnabled("abnormal ","REMOVE LIST NOT IN WHITELIST = "+mkey);
          it.remove();
        }
      }
    }
    return map;
  }

  public static boolean isSelfConsumptionEnabled(Context mContext) {
    boolean value = (Boolean) getPref(mContext, "key_app_self_consumption", false);
    return value;
  }

  public static void setSelfConsumption(Context mContext, boolean bChecked) {
    // Only turns the setting on; false changes nothing.
    if (bChecked) {
      SharedPreferences mPrefs = mContext.getSharedPreferences("lenovopower_share", Context.MODE_PRIVATE);
      putBooleanPref(mPrefs.edit(), "key_app_self_consumption", bChecked);
    }
  }
  /*
   * start notification service
   */
  public static void startNotificationService(Context mContext){
  	Intent mServiceIntent=new Intent(mContext.getApplicationContext(), NotificationService.class);
  	mServiceIntent.setAction("com.lenovo.powercenter.ALERT_IN_NOTIFICATION");
  	mContext.startService(mServiceIntent);
  }
  /*
   * get alert not in list from SharedPreferences
   */
  @TargetApi(11)
  public static	Set<String> getAlertNotList(Context mContext){
	  // getStringSet exists from API 11. The result is null when nothing is stored, and callers
	  // must not modify the returned set.
	  Set<String> alert_not_list = mContext.getSharedPreferences(
				"lenovopower_share", Context.MODE_PRIVATE).getStringSet(
						"alert_not_list", null);
	  
	  return alert_not_list;
  }


  public static HashMap<String, AppStatus> removeBasePkgEntries(HashMap<String, AppStatus> mapReturn,
                                                                Set<String> basePkgSet){
    // Removes matching entries from mapReturn in place; a null set changes nothing.
    if (basePkgSet != null) {
      for (Iterator<Map.Entry<String, AppStatus>> it = mapReturn.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<String, AppStatus> entry = it.next();
        final String mkey = entry.getKey();
        if (basePkgSet.contains(mkey)) {
        PowerLog.logIfEnabled("abnormal ","REMOVE mapReturn that has same key with basePkgSet, mapReturn KEY= "+mkey);
        it.remove();
        }
      }
    }
    return mapReturn;
  }

  public static void setAbnormalAppsState(final HashMap<String,AppStatus> pkgNames,
                                          final Context mContext) {
    if (pkgNames == null || pkgNames.size() == 0) {
    } else {
      final Iterator<Map.Entry<String, AppStatus>> it = pkgNames.entrySet().iterator();
      // The key array is sized from the map once; the index guard keeps the loop inside it.
      String[] pkgs = new String[pkgNames.size()];
      int index = 0;
      while (it.hasNext()) {
        Map.Entry<String, AppStatus> entry = it.next();
        final String mkey = entry.getKey();
        if (index < pkgs.length) {
          pkgs[index++] = mkey;
        }
      }
      boolean isSucess;
      if (AppWhiteListUtility.isWhiteListActive()) {
    	  PowerLog.logIfEnabled("abnormal ","appabnormal  if(AppWhiteListUtility.isUseSafeCenterWhiteList()) ");
        isSucess = AppWhiteListUtility.updateProviderStates(mContext, pkgs, 1);
      } else {
    	  PowerLog.logIfEnabled("abnormal ","appabnormal else");
        isSucess = AppWhiteListUtility.setPackagesState(mContext, pkgs, 1);
      }
      // The provider column is set to 1 before the outcome is known. On failure it is set back to
      // 0, so the two stores agree either way.
      updateAlarmMonitorProvider(pkgs, true, mContext);
      if (isSucess) {
    	  PowerLog.logIfEnabled("abnormal ","appabnormal  if (isSucess)");
      } else {
        updateAlarmMonitorProvider(pkgs, false, mContext);
        // Toast needs a thread with a Looper, so a failed call must come from such a thread.
        Toast.makeText(mContext, R.string.failed_switch_app_state,
                Toast.LENGTH_SHORT).show();
      }

    }
  }

  private static void updateAlarmMonitorProvider(String[]pkgs, boolean isAdd, Context mContext) {
    if(pkgs.length>=1){
      for(int index=0;index<pkgs.length;index++){
        ContentResolver resolver = mContext.getContentResolver();
        // One provider update per package, addressed by appending the package name to the content
        // URI. isAdd writes 1, otherwise 0.
        Uri uri = Uri.parse(AlarmMonitorProvider.AlarmColumns.contentUriString+"/"+pkgs[index]);
        ContentValues values = new ContentValues();
        values.put(AlarmMonitorProvider.AlarmColumns.rtcWakeupEnableColumn, isAdd?1:0);
        PowerLog.logIfEnabled("abnormal ","pkg = "+pkgs[index]+", value = "+values);
        resolver.update(uri, values, null, null);
      }
    }
  }

  public static void runAppsKiller (Context mContext) {
    final AppCleanManager appCleanManager = new AppCleanManager(mContext);
    appCleanManager.startClean(mContext, 2);
  }

  /** True between 06:00 and 23:00. */
  public static boolean isInNightTime () {
    GregorianCalendar now = new GregorianCalendar();
    int currentHour = now.get(Calendar.HOUR_OF_DAY);
    int currentMinute = now.get(Calendar.MINUTE);
    int currentTime = currentHour * 60 + currentMinute;
    int startTime = 1380; // 11pm
    int endTime = 360; // 6am
    Log.d("batteryFull", "start---current = "+currentTime);
    // True from 06:00 (360) through 22:59 (1379), false from 23:00 (1380) through 05:59.
    if (currentTime < startTime && currentTime >= endTime) {
      Log.d("batteryFull", "in time --- current = "+currentTime);
      return true;
    }
    return false;
  }
  /** Apply the initial alarm policies of all candidate apps. */
  public static void initAlarmListPowerOn(Context mContext) {
		Map<String, Integer> map = getAlarmCandidates(mContext);
	    HashMap mapReturn = new HashMap();
	    Iterator it = map.entrySet().iterator();
	    int index=1;
	    while(it.hasNext()){  
	      Map.Entry entry = (Map.Entry)it.next();  
	      final String mkey = (String)entry.getKey();  
	      final Integer mValue = (Integer)entry.getValue();
	      System.out.println("***initAlarmListPowerOn mkey: "+index+" "+(String)entry.getKey());
	      System.out.println("***initAlarmListPowerOn original mValue: "+(Integer)entry.getValue());
	      mapReturn.put(mkey,mValue);
	      index++;
	    }  
	    AlarmManagerAdapter managerAdapter = new AlarmManagerAdapter((AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE),mContext);
	    managerAdapter.updatePolicies(mapReturn);
	}
  
  
  /**
   * 
   * @param context
   * @return a map of launcher applications, excluding system and white-listed ones,
   *         to their alarm policy: 0 for allowed apps, 2 for the rest
   */
  public static HashMap<String, Integer> getAlarmCandidates(
			final Context context) {
		final Context ctx = context.getApplicationContext();
		final HashMap<String, Integer> allPkg = new HashMap<String, Integer>();
		final PackageManager pm = ctx.getPackageManager();
		final Map<String, Integer> whiteList = AppWhiteListUtility
				.getEffectiveWhiteList(ctx);
		final boolean isUseSafeCenter = AppWhiteListUtility.isWhiteListActive();
		final List<String> appsInLauncher = getLauncherApps(ctx);
		final List<ApplicationInfo> installedApps = pm
				.getInstalledApplications(0);
	
		for (ApplicationInfo appInfo : installedApps) {
			String pkgName = appInfo.packageName;
			// Only packages with a launcher activity are kept. AppCleaner's list, this app itself,
			// excluded packages, and system or updated system apps are skipped.
			if (!appsInLauncher.contains(pkgName)
					|| AppCleaner.isInWhiteList(pkgName)
					|| "com.lenovo.powercenter".equals(pkgName)) {
				continue;
			}

			if (PackageUtils.isExcluded(ctx, pkgName)) {
				continue;
			}
			
			if (isSystemApp(pkgName,context))
				continue;

			pm.getApplicationLabel(appInfo);

			// if there is no white list, all app should be RESET.
			if (whiteList == null) {
				allPkg.put(pkgName, 2);
				continue;
			}

			// While AppWhiteListUtility.isWhiteListActive() is true, being listed is enough for
			// policy 0. Otherwise the stored state must also be a white-list state.
			if (whiteList.containsKey(pkgName) && (isUseSafeCenter
					|| AppWhiteListUtility.AppState.isWhiteListState(whiteList.get(pkgName)))) {
				allPkg.put(pkgName, 0);
			} else {
				allPkg.put(pkgName, 2);
			}
		}
		return allPkg;
	}
  /*
	 * Stop all abnormal apps alarm for K7 Mode
	 */
	public static void stopK7Alarms(Context mContext) {
		final Context ctx = mContext.getApplicationContext();
		final HashMap<String, Integer> allPkg = new HashMap<String, Integer>();
		final PackageManager pm = ctx.getPackageManager();
		final List<String> appsInLauncher = getLauncherApps(ctx);
		final List<ApplicationInfo> installedApps = pm
				.getInstalledApplications(0);
		for (ApplicationInfo appInfo : installedApps) {
			String pkgName = appInfo.packageName;
			if (!appsInLauncher.contains(pkgName)
					|| AppCleaner.isInWhiteList(pkgName)
					|| "com.lenovo.powercenter".equals(pkgName)) {
				continue;
			}
			
			if (PackageUtils.isExcluded(ctx, pkgName)) {
				continue;
			}
			
			if (isSystemApp(pkgName,mContext))
				continue;
			pm.getApplicationLabel(appInfo);
			// Every candidate gets 0, the same value getAlarmCandidates gives listed apps.
			allPkg.put(pkgName, 0);
		}
		System.out.println("***Stop K7 alarm:"+Arrays.toString(allPkg.entrySet().toArray()));
		AlarmManagerAdapter managerAdapter = new AlarmManagerAdapter(
				(AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE),
				mContext);
		managerAdapter.updatePolicies(allPkg);
	}

  private static List<String> getLauncherApps(Context context) {
    // A null context is rejected before any package query.
    if (context == null) {
      throw new IllegalArgumentException();
    }
    // Start from the launcher intent, which usually includes normal applications.
    final List<String> appsInLauncher = new ArrayList<String>();
    final Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    final List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
    // A package with several launcher activities appears more than once; callers only test
    // membership.
    for (ResolveInfo info : list) {
      appsInLauncher.add(info.activityInfo.packageName);
    }
    return appsInLauncher;

  }
  public  static boolean isSystemApp(String pkg,Context  mContext){
		PackageManager pm = mContext.getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(pkg, 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		boolean flag = false;
		if(appInfo != null){
			// Updated system apps count as system apps. An unknown package returns false.
			flag = (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) || (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)!=0);
		}
		
		return flag;
	}
  /**create eye shortcut in home*/
  public static void createEyeShortcut(Context baseContext) {
		String shortName = baseContext.getString(
				R.string.classic_phone_desktop_shortcut).trim();
		// The launcher is checked for an existing shortcut with this title first. The duplicate
		// extra below also asks the launcher not to add a second one.
		if (!isShortcutInstalled(baseContext, shortName) && SettingsManager.getInstance().settings.enabled) {
			Context context = baseContext.getApplicationContext();
			Intent addIntent = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");
			String title = context.getResources().getString(
					R.string.classic_phone_desktop_shortcut);
			Parcelable icon = Intent.ShortcutIconResource.fromContext(context,
					R.drawable.classicphone_launcher);

			addIntent.putExtra("duplicate", false);

			Intent intent1 = new Intent(Intent.ACTION_MAIN);
			intent1.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent1.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent1.addCategory(Intent.CATEGORY_DEFAULT);
			intent1.setClass(context, ClassicPhoneLauncherEntrance.class);

			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
			addIntent
					.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent1);
			context.sendBroadcast(addIntent);
			PowerLog.showToast(baseContext.getResources().getString(R.string.toast_create_eyeicon));
		}
	}
  
  public static boolean isShortcutInstalled(Context context,String shortcurName) {
		boolean isInstalled = false;
		Uri CONTENT_URI = Uri
				.parse("content://com.android.launcher.settings/favorites?notify=true");
		Cursor cursor = context.getContentResolver().query(
				CONTENT_URI,
				new String[] { "title",
						"iconResource" },
				"title=?", new String[] { shortcurName },
				null);

		// No cursor, or no matching row, means not installed. The cursor is closed in both cases.
		if (cursor != null && cursor.getCount() > 0) {
			isInstalled = true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return isInstalled;
	}
}
