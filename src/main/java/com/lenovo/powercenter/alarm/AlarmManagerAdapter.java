/*
 * Reads and writes per-package alarm data through AlarmManager methods that the platform API does
 * not expose, found at run time with reflection. getAbnormalAlarms turns a stats Bundle into a map
 * from package name to AppStatus. updatePolicies packs a package-to-integer map into a Bundle and
 * hands it to the alarm manager. Both methods do nothing in intelligent mode. On reflection
 * failures they print the stack trace and carry on.
 */
package com.lenovo.powercenter.alarm;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;

import com.lenovo.powercenter.settings.AppStatus;
import com.lenovo.powercenter.settings.ComUtils;
import com.lenovo.powercenter.settings.TimeoutConfig;
import com.lenovo.powercenter.util.PowerSettings;
import com.lenovo.powercenter.util.SettingsManager;

import vendor.bundle.BundleConstants;
import vendor.bundle.BundleUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class AlarmManagerAdapter {
    private AlarmManager alarmManager;
    private Context context;
    private final PowerSettings config;

    public AlarmManagerAdapter(AlarmManager aManager, Context con) {
        this.alarmManager = aManager;
        this.context = con;
        this.config = SettingsManager.getInstance().settings;
    }

    // Reads per-package alarm counts through a hidden AlarmManager method.
    public HashMap<String, AppStatus> getAbnormalAlarms() {
        // Returned empty in intelligent mode, when the stats Bundle is null, or when a reflection
        // call throws.
        HashMap<String, AppStatus> alarmMap = new HashMap();
        if (!this.config.intelligentMode) {
            Class cls = this.alarmManager.getClass();
            try {
                // getDeclaredMethod searches only the runtime class itself, not its superclasses.
                // If the method is absent, the NoSuchMethodException is caught below and the empty
                // map is returned.
                Method getStatsBundle = cls.getDeclaredMethod("getStatsBundle", new Class[0]);
                getStatsBundle.setAccessible(true);
                Bundle resBundle = (Bundle) getStatsBundle.invoke(this.alarmManager, new Object[0]);
                if (resBundle != null) {
                    BundleUtils.process(resBundle, BundleConstants.ALARM_STATS);
                    // Each key is taken as a package name with an int count. For example, {"a.b":
                    // 3} yields an entry "a.b" holding TimeoutConfig(3, "a.b") and that package's
                    // label. A value that is not an int reads as 0.
                    for (String packageName : resBundle.keySet()) {
                        AppStatus abnormalInfo = new AppStatus();
                        TimeoutConfig alarmStatus = new TimeoutConfig(resBundle.getInt(packageName), packageName);
                        abnormalInfo.setAlarmStatus(alarmStatus);
                        abnormalInfo.setAppName(ComUtils.getAppLabel(this.context, packageName));
                        alarmMap.put(packageName, abnormalInfo);
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e2) {
                e2.printStackTrace();
            } catch (InvocationTargetException e3) {
                e3.printStackTrace();
            } catch (NoSuchMethodException e4) {
                e4.printStackTrace();
            }
        }
        return alarmMap;
    }

    // Pushes the per-package alarm policies through a hidden AlarmManager method.
    public void updatePolicies(HashMap<String, Integer> app_policys) {
        // Intelligent mode skips both building the Bundle and the reflective call.
        if (!this.config.intelligentMode) {
            Class c = this.alarmManager.getClass();
            Bundle b = new Bundle();
            for (Map.Entry<String, Integer> entry : app_policys.entrySet()) {
                String mkey = (String) entry.getKey();
                // Every value must be non-null, since unboxing a null throws before the Bundle is
                // complete.
                int mValue = ((Integer) entry.getValue()).intValue();
                b.putInt(mkey, mValue);
            }
            try {
                // Looked up with the exact signature (Bundle, boolean), and invoked below with
                // false as the second argument.
                Method setAlarmAuthority_bundle = c.getDeclaredMethod("updatePolicyBundle", new Class[]{Bundle.class, Boolean.TYPE});
                setAlarmAuthority_bundle.setAccessible(true);
                setAlarmAuthority_bundle.invoke(this.alarmManager, new Object[]{b, Boolean.valueOf(false)});
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e2) {
                e2.printStackTrace();
            } catch (InvocationTargetException e3) {
                e3.printStackTrace();
            } catch (NoSuchMethodException e4) {
                e4.printStackTrace();
            }
        }
    }
}
