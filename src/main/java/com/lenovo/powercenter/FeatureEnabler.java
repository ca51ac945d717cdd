/*
 * Decides once, at construction, whether the network feature is on (1) or off (0) and keeps the
 * answer under the "network" key for getNetFeature. The sources are tried in a fixed order and the
 * first one that gives an answer wins: the "lesec_network" system setting, then the
 * "persist.backgrounddata.enable" property, then a project check that forces 0, and last the first
 * line of the "config" asset read as JSON.
 */
package com.lenovo.powercenter;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.lenovo.powercenter.buonly.action.SettingUtils;
import com.lenovo.powercenter.buonly.action.SysProp;
import com.lenovo.powercenter.utils.PowerLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能开启控制工具类
 *
 */
public class FeatureEnabler {
	private final Map<String, Integer> map = new HashMap<String, Integer>(1);

    public FeatureEnabler(Context context) {
		//优先使用系统设置中的值，-1 表示未设置
		int value = getPushValueFromSettings(context);
		// A stored setting of -1 cannot be told apart from a missing one, so it also falls through
		// to the property.
		if (value != -1) {
			map.put("network", value);
		} else {
			String usertype = userChoosedNetType();
			// Matching is exact and case-sensitive, so "TRUE" or the default "UNKNOW" both go on
			// to the project check.
			if (usertype.equals("true")) {
				map.put("network", 1);
			} else if (usertype.equals("false")) {
				map.put("network", 0);
			} else if (SettingUtils.isTdorRowProject(context) == true) {
				map.put("network", 0);
			} else {
				parse(context);
			}
		}
    }


private String userChoosedNetType() {
    return SysProp.get("persist.backgrounddata.enable", "UNKNOW");
}

    public int getNetFeature() {
        return map.get("network");
    }

    private int getPushValueFromSettings(Context context) {
        int value = -1;
        try {
            value = Settings.System.getInt(context.getContentResolver(), "lesec_network");
        } catch (Settings.SettingNotFoundException e) {
            PowerLog.e("NetFeatureEnabler", e.getMessage(), e);
        }
        return value;
    }

    private void parse(Context context) {
		if (context == null) {
			throw new IllegalArgumentException();
        }

        BufferedReader br = null;
        String strLine = null;
        try {
            InputStream is = context.getAssets().open("config");
            br = new BufferedReader(new InputStreamReader(is));
            // Only the first line is read, so the asset's JSON object must fit on one line.
            strLine = br.readLine();
        } catch (IOException e) {
            PowerLog.fd("NetFeatureEnabler", e.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        // A missing asset or an empty first line leaves the map untouched.
        if (!TextUtils.isEmpty(strLine)) {
            JSONObject config;
            try {
                config = new JSONObject(strLine);
                map.put("network", Integer.valueOf(config.getString("network")));
            } catch (JSONException e) {
                PowerLog.fd("NetFeatureEnabler", e.getMessage());
            }
        }
    }
}
