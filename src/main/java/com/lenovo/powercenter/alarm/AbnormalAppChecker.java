/*
 * Decides which apps were active in abnormal ways while the screen was off and offers to stop them
 * through a floating dialog. hasAbnormalApps runs checkAbnormalCount, which gathers sensor,
 * wakelock and alarm usage into static maps and merges them by package. The merged map is then
 * filtered through ComUtils against the cleanable-app list and the not-alert list, and stored in
 * abnormalApps and abnormalCount. showAbnormalDialog reads that shared abnormalApps, so it must
 * run after a check that found something, on a thread with a Looper. Dismissing the dialog, or
 * calling reset, clears every shared result map so the next check starts empty.
 */
package com.lenovo.powercenter.alarm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.AppStatus;
import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.settings.SensorStatus;
import com.lenovo.powercenter.settings.TimeoutConfig;
import com.lenovo.powercenter.settings.WindowUtils;
import com.lenovo.powercenter.upgrade.AppCleaner;
import com.lenovo.powercenter.util.DataSet;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.util.PowerSettings;
import com.lenovo.powercenter.util.SettingsManager;
import com.lenovo.powercenter.provider.AlarmMonitorProvider;
import com.lenovo.powercenter.ui.phone.newer.AppDeepClearActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class AbnormalAppChecker extends DataSet {
  
  // get the count and apps for checking (sensor+wakelock+alarm) while the screen was off
  
  public static String startCheckPoint;
  /**
   * Stamped with the current time by every checkAbnormalCount call and used as the end of the
   * alarm window.
   */
  public static String endCheckPoint;

  /**
   * Baseline alarm counts subtracted from the live AlarmManager counts in non-intelligent mode;
   * this class only ever clears it.
   */
  public static HashMap<String, AppStatus> cachedAlarmApps;
  public static HashMap<String, AppStatus> alarmApps;
  public static HashMap<String, AppStatus> wakelockApps;
  public static HashMap<String, AppStatus> sensorApps;
  /**
   * Final per-package result, read by showAbnormalDialog and by its Stop button; null until a
   * check with a start point runs, and again after any dismissal or reset.
   */
  public static HashMap<String, AppStatus> abnormalApps;
  /**
   * Alarm part of the last check; null when the history query returned no rows.
   */
  private static HashMap<String, AppStatus> alarmList;
  
  // IF START CHECK SUCCESS , GET THE COUNT
  public static int abnormalCount = 0;

  /**
   * Sensor and wakelock data are collected and endCheckPoint is stamped before the start-point
   * test, so they are refreshed even when this returns 0; without a start point, abnormalCount and
   * abnormalApps keep their previous values.
   */
  private static int checkAbnormalCount(Context context) {
    collectSensorApps(context);
    collectWakelockApps(context);
    endCheckPoint = ComUtils.getCurrentTimeString();

    if (startCheckPoint == null) {
      PowerLog.logIfEnabled("abnormal_alarm ",
          "mAlarmStartCheckPoint has not been set ,may be not screen off correct");
      return 0;
    } else {
      alarmList = filterAlarmApps(context, startCheckPoint, endCheckPoint);
      // Merges by package in steps: wakelock with sensor, then the alarm list, then the
      // cleanable-app filter, then removal of not-alert packages, so the count covers only
      // packages left after all of them.
      abnormalApps = ComUtils.mergeUsageMaps(wakelockApps, sensorApps);
      abnormalApps = ComUtils.mergeUsageMaps(abnormalApps, alarmList);
      abnormalApps = ComUtils.filterMapByWhiteList(abnormalApps,
          AppCleaner.getCleanableApps(context));
      abnormalApps = ComUtils.removeBasePkgEntries(abnormalApps,
          ComUtils.getAlertNotList(context));
      abnormalCount = abnormalApps.size();

      // for test
      if (sensorApps != null)
        PowerLog.logIfEnabled("abnormal_alarm ",
            "Final:mCheckedSensorApps" + sensorApps.toString());
      if (wakelockApps != null)
        PowerLog.logIfEnabled("abnormal_alarm ",
            "Final:mCheckedWakelockApps" + wakelockApps.toString());
      if (alarmList != null)
        PowerLog.logIfEnabled("abnormal_alarm ",
            "Final:mCheckAlarmlist" + alarmList.toString());
      if (abnormalApps != null)
        PowerLog.logIfEnabled("abnormal_alarm ",
            "Final:mCheckedAbnormalApps" + abnormalApps.toString());
    }
    return abnormalCount;
  }

  private static void collectWakelockApps(Context context) {
    // The wakelock query runs on the controller before it is released and closed; only the
    // returned map is kept.
    ScreenModeController screenMode = ScreenModeController.getInstance(context);
    wakelockApps = screenMode.queryWakelockApps(context);
    screenMode.release();
    screenMode.close();
  }

  private static void collectSensorApps(Context context) {
    sensorApps = getSensorApps(context);
  }

  private static HashMap<String, AppStatus> filterAlarmApps(Context context, String begin,
      String end) {
    PowerSettings powerSettings = SettingsManager.getInstance().settings;
    HashMap<String, AppStatus> mAppAlarms;
    // intelligentMode picks the alarm source: when off, live AlarmManagerAdapter counts minus the
    // cached baseline are filtered by frequency; when on, trigger history for the begin..end
    // window is read from the provider.
    boolean mFlag = powerSettings.intelligentMode;

    if (!mFlag) {  
    AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    AlarmManagerAdapter mAlarmManagerAdapter = new AlarmManagerAdapter(alarm, context);
    alarmApps = mAlarmManagerAdapter.getAbnormalAlarms();

    // subtract the cached alarm counts from the current ones
    HashMap<String, AppStatus> mSubatractResult = ComUtils.subtractUsageMaps(
        alarmApps, cachedAlarmApps);
      mAppAlarms = filterAlarmFrequency(mSubatractResult, begin, end);
    } else {
      mAppAlarms = getAlarmAbnormalApps(context, begin, end);
    }
    return mAppAlarms;
  }

  private static HashMap<String, AppStatus> filterAlarmFrequency(
      HashMap<String, AppStatus> usageApps, String begin, String end) {
    // frequency above which an alarm counts as abnormal
    double ALARM_FREQUENCE_LIMITED = 3.0 / 9.0;
    //end-begin
    double timeinterval = ComUtils.getIntervalMinutes(begin, end);
    // Entries are removed in place through the iterator, so the returned map is the same object as
    // usageApps.
    Iterator<Map.Entry<String, AppStatus>> it = usageApps.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, AppStatus> entry = it.next();
      // When ComUtils.isIntervalUnder3Hours reports true, nothing is removed and every entry
      // passes through unfiltered.
      if (ComUtils.isIntervalUnder3Hours(begin, end) == false) {
        String pkg = entry.getKey();
        AppStatus longtime = entry.getValue();
        int times = longtime.getAlarmStatus().getTimes();
        // An int divided by a double, so the frequency is fractional; timeinterval is in minutes.
        double frequence = times / timeinterval;
        if (frequence > ALARM_FREQUENCE_LIMITED)
          continue;
        PowerLog.logIfEnabled("abnormal_alarm ", "check K7 alarm frequence is:" + pkg
            + ":" + times + " times .REMOVE");
        it.remove();
      }
    }
    PowerLog.logIfEnabled("abnormal_alarm ", "k7 alarm while screem( frequence big than frequence:)"
        + ALARM_FREQUENCE_LIMITED + "PKG:" + usageApps.toString());
    return usageApps;
  }

  private static HashMap<String, AppStatus> getAlarmAbnormalApps(Context context, String begin,
      String end) {
        
    HashMap<String, AppStatus> appAlarm = new HashMap<String, AppStatus>();
    ContentResolver mResolver = context.getContentResolver();
    Uri uri = Uri.parse(AlarmMonitorProvider.AlarmHistoryColumns.historyContentUriString + "/alert/pkg"); 
    
    
    // Only the package column is requested; the trigger-time column name serves as both the
    // selection and the sort order, with begin and end as selection arguments, and how these are
    // applied is up to the provider for this path.
    Cursor c = mResolver.query(uri,
          new String[] {AlarmMonitorProvider.AlarmHistoryColumns.packageColumn },
        AlarmMonitorProvider.AlarmHistoryColumns.triggerTimeColumn,
            new String[] {begin, end}, AlarmMonitorProvider.AlarmHistoryColumns.triggerTimeColumn);
    try {
      // A null or empty cursor returns null rather than an empty map, so alarmList can be null;
      // the finally block still runs and closes a non-null cursor.
      if ((c == null) || (c.getCount() == 0)){
        PowerLog.logIfEnabled("abnormal_alarm ", "getAppAlarmWhileScreenOff==null return");
        return null;
      }
      PowerLog.logIfEnabled("abnormal_alarm ", "getAppAlarmWhileScreenOff Cursor size=" + c.getCount());
      List<String> get_pkgs = new ArrayList<String>();

      c.moveToFirst();
      while (!c.isAfterLast()) {

        String pkg = c.getString(c.getColumnIndex(AlarmMonitorProvider.AlarmHistoryColumns.packageColumn));
        PowerLog.logIfEnabled("abnormal_alarm ", "ALARM CHECK GET ABNORMAL PKG "+ "<First all during>IS:                  " + pkg);
        get_pkgs.add(pkg);
        c.moveToNext();
      }
      
      
      // List.remove(Object) drops only the first match, so the loop repeats until every copy of
      // this package is gone.
      while (get_pkgs.contains("com.lenovo.powercenter"))
        get_pkgs.remove("com.lenovo.powercenter"); 
        // drop system apps
        Iterator<String> it = get_pkgs.iterator();
        int i = 0;
        int flag_removed = 0;   
        while (it.hasNext()) {
          String name = it.next();         
          // Packages that AppCleaner.isSystemApp accepts are removed through the iterator; i
          // counts every visited entry only for the log, and flag_removed counts the removals.
          if (AppCleaner.isSystemApp(name, context)) {   //   judge the app whether is system app            
            PowerLog.logIfEnabled("abnormal_alarm ", "whitelist:filter system app:[" + i +"] " + name);
            it.remove();        
            
            flag_removed++;         
          }
          i++;
        }
        if(flag_removed == 0)
          PowerLog.logIfEnabled("abnormal_alarm ", "whitelist:no system to be filted");
         
      // Each row is one trigger, so counting repeats gives triggers per package, e.g. [a, b, a]
      // becomes {a=2, b=1}.
      Map<String/* name */, Integer/* times */> map = new HashMap<String, Integer>();
        
        for (String temp : get_pkgs) {
            Integer times = map.get(temp);
            // 该单词尚未无记录，第一次出现
            map.put(temp, (times == null ? 1 : times + 1));
        }
        for (Map.Entry<String, Integer> mapEntry : map.entrySet()) {
            String pkg = mapEntry.getKey();                            
            Integer times = mapEntry.getValue();
            // As in filterAlarmFrequency, a window under three hours adds nothing and the returned
            // map stays empty; otherwise, e.g. 90 triggers in 240 minutes give 0.375 and the
            // package is added.
            if (ComUtils.isIntervalUnder3Hours(begin, end) == false) {
            //end-begin
             double timeinterval = ComUtils.getIntervalMinutes(begin, end);
             
            double frequence = times / timeinterval;
            // frequency above which an alarm counts as abnormal
            double ALARM_FREQUENCE_LIMITED = 3.0 / 9.0;
            PowerLog.logIfEnabled("abnormal_alarm ", "pkg-repeat times: " + pkg + "-" + times);
            PowerLog.logIfEnabled("abnormal_alarm ", "timeinterval: " + timeinterval);
            PowerLog.logIfEnabled("abnormal_alarm ", "frequence: " + frequence + " base ALARM_FREQUENCE_LIMITED=" + ALARM_FREQUENCE_LIMITED);            
            if (frequence > ALARM_FREQUENCE_LIMITED) 
            {          
               PowerLog.logIfEnabled("abnormal_alarm ", "ALARM CHECK GET ABNORMAL PKG "+ "<Second Add ABnormal alarm>IS:"
                       + pkg + ":" + times + "次");
              
               // Only packages above the limit are added, with their trigger count stored in the
               // alarm status and their display label taken from ComUtils.
               TimeoutConfig timeoutconfig_alarm = new TimeoutConfig(times, pkg);
               AppStatus alarmStatus = new AppStatus();
               alarmStatus.setAlarmStatus(timeoutconfig_alarm);              
               alarmStatus.setAppName(ComUtils.getAppLabel(context, pkg));
               appAlarm.put(pkg, alarmStatus);
             } 
            else
            {
              PowerLog.logIfEnabled("abnormal_alarm ", "ALARM CHECK GET ABNORMAL PKG "+ "<Second Rm normal alarm>IS:                  " + pkg);
            }
            } 
            
      }
    
        
    } catch (Exception e) {
      // Any exception is logged, and the map built so far is still returned.
      e.printStackTrace();
      PowerLog.logIfEnabled("abnormal_alarm ", "ALARM CHECK GET ABNORMAL EXCEPTION.."+e.toString());
    } finally {
      if (c != null) {
        c.close();
      }
    }    
    
          PowerLog.logIfEnabled("abnormal_alarm ", "ALARM CHECK GET ABNORMAL PKG "+ "<Third Final abnormal alarm>IS:                  "
              + ToStringBuilder.reflectionToString(appAlarm, ToStringStyle.SHORT_PREFIX_STYLE));
    return appAlarm;
  }

  /**
   * Runs a full check, refreshing abnormalApps and abnormalCount, which showAbnormalDialog relies
   * on.
   */
  public static boolean hasAbnormalApps(Context context) {
    return checkAbnormalCount(context) > 0;
  }

  @SuppressLint("StringFormatMatches")
  public static void showAbnormalDialog(final Context context) {

    // A null context is rejected outright, while a null or empty result only logs and returns
    // without showing anything.
    if (context == null) throw new IllegalArgumentException(); 

    // ABNORMALAPPS AFTER WHITE LIST && system White List
    if (abnormalApps == null) {
      PowerLog.logIfEnabled("abnormal ",
          "mCheckedAbnormalApps check IS NULL,plz check it");
      return;
    }
    int num = abnormalApps.size();
    if (num <= 0) {
      PowerLog.logIfEnabled("abnormal ",
          "mCheckedAbnormalApps size <=0,plz check it");
      return;
    }
    final WindowManager windowManager = (WindowManager) context
        .getSystemService(Context.WINDOW_SERVICE);

    final View view = (View) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
        .inflate(R.layout.alert_choice_view, null);
    GridView gridIcons = (GridView) view.findViewById(R.id.gridIcons);
    //abnormalApps display the package name
    PowerLog.logIfEnabled("abnormal ",
        "mCheckedAbnormalApps IS " + abnormalApps.toString());
    //display the Icon
    IconAdapter adapter = new IconAdapter(context, getTopIcons(context, abnormalApps, 6));    
    gridIcons.setAdapter(adapter);

    Button btn_ignore = (Button) view.findViewById(R.id.btn_ignore);
    Button btn_stop = (Button) view.findViewById(R.id.btn_stop);
    
    // when click IGNORE , the popup window closes
    btn_ignore.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dismissView(windowManager, view);
      }
    });
    //when click STOP, go to the deep clear activity
    btn_stop.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        
        // The bundle maps every abnormal package to false under "bundle_refresh_whitelist"; it
        // must be built before dismissView, which nulls abnormalApps.
        Intent mIt = new Intent(context, AppDeepClearActivity.class);
        mIt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// started from a non-activity context
        Bundle mBundle = new Bundle();
        for (Map.Entry<String, AppStatus> mapEntry : abnormalApps
            .entrySet()) {
          String pkgName = mapEntry.getKey();
          mBundle.putBoolean(pkgName, false);
        }
        mIt.putExtra("bundle_refresh_whitelist",
            mBundle);
        context.startActivity(mIt);
        dismissView(windowManager, view);
      }
    });

    //when touching outside the window, close it
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent ev) {
        // Returning false leaves the touch unconsumed, so the buttons still receive their clicks.
        final int action = ev.getAction();
        if (action == MotionEvent.ACTION_OUTSIDE) {
          dismissView(windowManager, view);
        }
        return false;
      }
    });

    //close automatically after 30 s
    Handler handler = new Handler();
    // new Handler() binds to the calling thread's Looper, so this method needs a thread that has
    // one. The timer still fires after a button dismissal, but then leaves the shared state alone.
    handler.postDelayed(new Runnable(){            
          @Override
          public void run() {    
            if (view.getParent() != null)
              dismissView(windowManager, view);
          }
      }, 30 * 1000);
  
    
    // The view is added only after its listeners and the timer are set up, using the WindowUtils
    // default parameters.
    windowManager.addView(view, WindowUtils.createDefaultLayoutParams());
  }
  /**
   * Clears the same shared results as dismissView without touching any window; startCheckPoint and
   * endCheckPoint are kept.
   */
  public static void reset(){
    abnormalCount = 0;
    alarmList = null;
    wakelockApps = null;
    alarmApps = null;
    cachedAlarmApps = null;
    sensorApps = null;
    abnormalApps = null;

  }
  /**
   * The view is removed only while it is shown, so repeated calls do not try to remove it twice;
   * the shared state is cleared on every call.
   */
  private static void dismissView(WindowManager windowManager, View view) {
    if (view.isShown())
      windowManager.removeViewImmediate(view);

    abnormalCount = 0;
    alarmList = null;
    wakelockApps = null;
    sensorApps = null;
    abnormalApps = null;
    alarmApps = null;
    cachedAlarmApps = null;
  }

  /**
   * Rebuilds the sensor map from scratch on each call.
   */
  public static HashMap<String, AppStatus> getSensorApps(Context context) {
    return buildSensorApps(context);
  }

  /**
   * Adds one entry per element of the UidStats array, keyed by package name and given
   * SensorStatus(1, package); a package seen twice keeps the last entry.
   */
  private static HashMap<String, AppStatus> buildSensorApps(Context context) {
    HashMap<String, AppStatus> sensorApps = new HashMap<String, AppStatus>();
    SparseArray<?> uids = UidStats.getStats(context.getApplicationContext(), 0, false);

    for (int i = 0; i < uids.size(); i++) {
      UidStats.UidStat app = (UidStats.UidStat) uids.valueAt(i);
      AppStatus struct = new AppStatus();
      SensorStatus sensor = new SensorStatus(1, app.getPackageName());
      struct.setAppName(ComUtils.getAppLabel(context, app.getPackageName()));
      struct.setSensorStatus(sensor);
      sensorApps.put(app.getPackageName(), struct);
    }
    PowerLog.logIfEnabled("abnormal ", "get sensor:" + sensorApps.toString());
    return sensorApps;
  }

  // icons of the first installed packages that are in pkgList
  private static List<Drawable> getTopIcons(final Context context,
      final HashMap<String, AppStatus> pkgList, final int screenOffResultIconNum) {
    PowerLog.logIfEnabled("abnormal ", "pkglist " + pkgList.toString());

    final PackageManager pm = context.getPackageManager();
    List<PackageInfo> lPackageInfo = pm.getInstalledPackages(0);
    List<Drawable> lDrawable = new ArrayList<Drawable>(4);

    int index = 0;
    for (PackageInfo packageInfo : lPackageInfo) {
      String packageName = packageInfo.packageName;
      if (pkgList.containsKey(packageName)) {
        ApplicationInfo info = packageInfo.applicationInfo;
        Drawable icon = pm.getApplicationIcon(info);
        lDrawable.add(icon);
        index++;
      }
      if (index == screenOffResultIconNum) break;
    }
    return lDrawable;
  }

  /**
   * Grid adapter over the icon list; a cell layout is inflated only when no convertView is offered
   * for reuse.
   */
  private final static class IconAdapter extends BaseAdapter {
    private List<Drawable> icons = new ArrayList<Drawable>(0);

    LayoutInflater inflater = null;

    public IconAdapter(Context context, List<Drawable> icon) {

      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      icons = icon;
    }

    public int getCount() {
      return icons.size();
    }

    public Object getItem(int position) {
      // Out-of-range positions return null instead of throwing.
      if (position < 0 || position >= getCount()) return null;
      return icons.get(position);
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      if (convertView == null) {
        v = (View) inflater.inflate(R.layout.app_clear_result_icon_item, null);
      }
      ImageView ivIcon = (ImageView) v.findViewById(R.id.icon);
      ivIcon.setImageDrawable(icons.get(position));
      return v;
    }
  }
}
