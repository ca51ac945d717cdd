/*
 * Decides a single "network" value and keeps it in a per-instance map. The constructor tries its
 * sources in order: the lesec_network system setting, then the background data system property
 * ("true" gives 1, "false" gives 0), then 0 for an overseas operator. Last comes the "network"
 * field of the JSON on the first line of the "config" asset. loadSharedConfig parses the same
 * asset but stores the result in a class-wide map instead.
 */
package com.lenovo.powercenter.upgrade;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.lenovo.powercenter.settings.SystemPropertiesReader;
import com.lenovo.powercenter.util.PowerLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetFeatureEnabler {

    /** The network configuration shared by all instances, loaded from the "config" asset. **/
	private static final Map<String, Integer> sharedConfig = new HashMap<String, Integer>(1);

    /** The network configuration of this instance. **/
	private final Map<String, Integer> networkConfig;

    /**
     * Loads the network configuration from the system settings, the user type
     * or the "config" file in assets.
     *
     * @param context application context, this value must be valid.
     */
    public NetFeatureEnabler(Context context) {
        networkConfig = new HashMap<String, Integer>(1);

        // A value of -1 marks the setting as absent, so a stored -1 also falls through to the
        // other sources.
        int savedNetwork = getSettingNetwork(context);
        if (savedNetwork != -1) {
            networkConfig.put("network", savedNetwork);
        } else {
        	String userType = getUserType();
			if (userType.equals("true")) {
				networkConfig.put("network", 1);
			} else if (userType.equals("false")) {
				networkConfig.put("network", 0);
			} else if (SettingUtils.isOverseasOperator(context)) {
				networkConfig.put("network", 0);
			} else {
				loadNetworkConfig(context);
			}
        }
    }
    /**
     * Gets the user type.
     * @return user type.
     */
	private String getUserType() {
		return SystemPropertiesReader.getBackgroundDataState();
	}

    /** Gets the network definition. **/
    @SuppressWarnings("boxing")
    public int getNetwork() {
        // Unboxes the entry put by whichever source the constructor reached.
        return networkConfig.get("network");
    }
    @SuppressWarnings("boxing")
	private int getSettingNetwork(Context context) {
    	int network = -1;
		try {
			// Settings.System.getInt without a default throws SettingNotFoundException when the
			// key is absent, which leaves network at -1.
			network = Settings.System.getInt(context.getContentResolver(), "lesec_network");
		} catch (Settings.SettingNotFoundException e) {
			PowerLog.logErrorWithThrowable("NetFeatureEnabler", e.getMessage(), e);
		}
		return network;
	}

    @SuppressWarnings("boxing")
    private void loadNetworkConfig(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        BufferedReader reader = null;
        String line = null;
        try {
            InputStream input = context.getAssets().open("config");
            reader = new BufferedReader(new InputStreamReader(input));
            // Only the first line of the asset holds the configuration
            line = reader.readLine();
        } catch (IOException e) {
            PowerLog.writeDebugLog("NetFeatureEnabler", e.getMessage());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                PowerLog.logException(e.toString());
            }
        }
        // An empty asset or a failed read leaves line null and the map unchanged.
        if (!TextUtils.isEmpty(line)) {
            try {
            	JSONObject json = new JSONObject(line);
            	String jsonValue = "";
            	// getString coerces a numeric JSON value, so both {"network":1} and
            	// {"network":"1"} give 1. A missing key throws JSONException, which is only
            	// logged. A value that is not a decimal integer throws NumberFormatException,
            	// which is not caught here.
            	jsonValue = json.getString("network");
                networkConfig.put("network", Integer.valueOf(jsonValue));
            } catch (JSONException e) {
                PowerLog.writeDebugLog("NetFeatureEnabler", e.getMessage());
            }
        }
    }

    /**
     * Uses the same parsing as loadNetworkConfig, but puts the result into sharedConfig, so each
     * call overwrites the value seen by every instance.
     */
    public void loadSharedConfig(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        BufferedReader reader = null;
        String line = null;
        try {
            InputStream input = context.getAssets().open("config");
            reader = new BufferedReader(new InputStreamReader(input));
            // Only the first line of the asset holds the configuration
            line = reader.readLine();
        } catch (IOException e) {
            PowerLog.writeDebugLog("NetFeatureEnabler", e.getMessage());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                PowerLog.logException(e.toString());
            }
        }
        if (!TextUtils.isEmpty(line)) {
            try {
            	JSONObject json = new JSONObject(line);
            	String jsonValue = "";
            	jsonValue = json.getString("network");
                sharedConfig.put("network", Integer.valueOf(jsonValue));
            } catch (JSONException e) {
                PowerLog.writeDebugLog("NetFeatureEnabler", e.getMessage());
            }
        }
    }
}
