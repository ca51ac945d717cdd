/*
 * Sends usage events to the analytics SDK's AnalyticsTracker through a single lazily created
 * instance. Each report method checks the enabled flag and that a tracker was obtained. It then
 * calls trackEvent with a category, an event name, an empty label and the value 1, and logs and
 * swallows any exception so analytics failures never reach the caller. The Config_2.0 methods also
 * attach a ParamMap holding one status entry. If the tracker could not be obtained at
 * construction, every later report does nothing.
 */
package com.lenovo.powercenter.settings;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.powercenter.util.PowerLog;

public class StatsReporter {
	/**
	 * Assigned once by getInstance and never cleared.
	 */
	private static StatsReporter instance = null;
	private boolean enabled = true;
	/**
	 * Stays null when AnalyticsTracker.getInstance throws, and every report method tests it before
	 * use.
	 */
	private AnalyticsTracker tracker = null;

	/**
	 * Synchronized so that two threads making the first call at once cannot create two instances.
	 */
	public static synchronized StatsReporter getInstance() {
		if (instance == null)
			instance = new StatsReporter();
		return instance;
	}

	private StatsReporter() {
		// Any exception here is logged and absorbed, so construction still succeeds with a null
		// tracker.
		try {
			tracker = AnalyticsTracker.getInstance();
		} catch (Exception e) {
			PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
		}
	}

	/**
	 * Sends one LaunchApp event in the App_2.0 category; a tracker failure is only logged, never
	 * thrown.
	 */
	public void reportLaunchApp() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("App_2.0", "LaunchApp", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Shares the App_2.0 category with reportLaunchApp and differs only by event name.
	 */
	public void reportLaunchClassicMode() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("App_2.0", "LaunchClassicMode", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * First of the Home_2.0 events; nothing is sent while the tracker is null.
	 */
	public void reportLaunchScheduleSwitch() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("Home_2.0", "LaunchScheduleSwitch", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * The empty string is the label argument and 1 is the event value, as in every report here.
	 */
	public void reportLaunchLeftMenu() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("Home_2.0", "LaunchLeftMenu", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Opens the LeftMenu_2.0 group, which the following whitelist and menu launch reports share.
	 */
	public void reportLaunchScreenSetting() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("LeftMenu_2.0", "LaunchScreenSetting", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * A LeftMenu_2.0 event with no parameter map; the handler keeps analytics errors inside this
	 * method.
	 */
	public void reportLaunchNWShutdownWhiteList() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("LeftMenu_2.0", "LaunchNWShutdownWhiteList", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Same shape as the other LeftMenu_2.0 launches; only the event name differs.
	 */
	public void reportLaunchCleanWhiteList() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("LeftMenu_2.0", "LaunchCleanWhiteList", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * LeftMenu_2.0 launch event; the caller gets no result and no exception either way.
	 */
	public void reportLaunchAlarmWhiteList() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("LeftMenu_2.0", "LaunchAlarmWhiteList", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * LeftMenu_2.0 launch event, skipped silently when no tracker was obtained.
	 */
	public void reportLaunchConnectivityTimeout() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("LeftMenu_2.0", "LaunchConnectivityTimeout", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * LeftMenu_2.0 launch event sent with an empty label and value 1.
	 */
	public void reportLaunchIntelligentLearn() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("LeftMenu_2.0", "LaunchIntelligentLearn", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * LeftMenu_2.0 launch event; any failure inside trackEvent is only logged.
	 */
	public void reportLaunchConsumptionRank() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("LeftMenu_2.0", "LaunchConsumptionRank", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * LeftMenu_2.0 launch event with no extra parameters.
	 */
	public void reportLaunchFrozenAppList() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("LeftMenu_2.0", "LaunchFrozenAppList", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Distinct from reportLeftMenuClickGoggles, which sends LeftMenuClickGoggles in the same
	 * category.
	 */
	public void reportLaunchGoggles() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("LeftMenu_2.0", "LaunchGoggles", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Filed under Home_2.0 rather than LeftMenu_2.0, unlike the launch events just above it.
	 */
	public void reportLaunchBatteryOverCharge() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("Home_2.0", "LaunchBatteryOverCharge", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Home_2.0 launch event with the same guard and error handling as the rest.
	 */
	public void reportLaunchBatteryCalibrate() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("Home_2.0", "LaunchBatteryCalibrate", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * The Home_2.0 click events start here, and each sends one event with value 1.
	 */
	public void reportHomeClickDailyMode() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("Home_2.0", "HomeClickDailyMode", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Home_2.0 click event, told apart from the other home clicks only by its name.
	 */
	public void reportHomeClickSavingMode() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("Home_2.0", "HomeClickSavingMode", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Separate from reportWidgetClickClassicMode, which sends its own event under Widget_2.0.
	 */
	public void reportHomeClickClassicMode() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("Home_2.0", "HomeClickClassicMode", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Home_2.0 click event sent without a parameter map.
	 */
	public void reportHomeClickSavingGuide() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("Home_2.0", "HomeClickSavingGuide", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Opens the Guide_2.0 group; each of these reports sends only its event name.
	 */
	public void reportGuideCloseWifi() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("Guide_2.0", "GuideCloseWifi", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Guide_2.0 event; skipped when the tracker is null.
	 */
	public void reportGuideCloseData() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("Guide_2.0", "GuideCloseData", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Guide_2.0 event with an empty label and value 1.
	 */
	public void reportGuideClickAutoBrightness() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("Guide_2.0", "GuideClickAutoBrightness", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Guide_2.0 event; exceptions are logged and dropped.
	 */
	public void reportGuideClickScreenTimeout() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("Guide_2.0", "GuideClickScreenTimeout", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Guide_2.0 event, same guard as the other guide reports.
	 */
	public void reportGuideCloseGPS() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("Guide_2.0", "GuideCloseGPS", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Guide_2.0 event with no parameters attached.
	 */
	public void reportGuideCloseSync() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("Guide_2.0", "GuideCloseSync", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Last Guide_2.0 event; errors stay inside the method.
	 */
	public void reportGuideCloseBluetooth() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("Guide_2.0", "GuideCloseBluetooth", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Separate from reportLaunchScheduleSwitch, which sends LaunchScheduleSwitch in the same
	 * Home_2.0 category.
	 */
	public void reportHomeClickScheduleSwitch() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("Home_2.0", "HomeClickScheduleSwitch", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	public void reportLeftMenuClickGoggles() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("LeftMenu_2.0", "LeftMenuClickGoggles", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Opens the Widget_2.0 group; every widget report shares the guard and log-and-drop handling.
	 */
	public void reportWidgetClickDailyMode() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("Widget_2.0", "WidgetClickDailyMode", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Widget_2.0 click event, differing from its neighbours only by name.
	 */
	public void reportWidgetClickSavingMode() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("Widget_2.0", "WidgetClickSavingMode", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Widget_2.0 counterpart of reportHomeClickClassicMode, with its own event name.
	 */
	public void reportWidgetClickClassicMode() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("Widget_2.0", "WidgetClickClassicMode", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Widget_2.0 click event sent without parameters.
	 */
	public void reportWidgetClickWifi() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("Widget_2.0", "WidgetClickWifi", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Widget_2.0 click event; skipped when no tracker exists.
	 */
	public void reportWidgetClickData() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("Widget_2.0", "WidgetClickData", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Widget_2.0 click event; a tracker exception is logged only.
	 */
	public void reportWidgetClickBrightness() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("Widget_2.0", "WidgetClickBrightness", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Widget_2.0 click event with an empty label and value 1.
	 */
	public void reportWidgetClickScreenTimeout() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("Widget_2.0", "WidgetClickScreenTimeout", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Last Widget_2.0 click event in the class.
	 */
	public void reportWidgetClickVolume() {
		if (enabled && tracker != null) {
			try {
				tracker.trackEvent("Widget_2.0", "WidgetClickVolume", "", 1);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Config_2.0 events carry a ParamMap whose slot 1 holds a status string. Here the int is sent
	 * in decimal, so a status of 3 becomes "3".
	 */
	public void reportCurrentMode(int status) {
		if (enabled && tracker != null) {
			try {
				ParamMap paramMap = new ParamMap();
				paramMap.put(1, "status", String.valueOf(status));
				tracker.trackEvent("Config_2.0", "ConfigCurrentMode", "", 1,
						paramMap);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Boolean settings reach the tracker as the text "true" or "false" through String.valueOf.
	 */
	public void reportScheduleSwitchConfig(boolean enable) {
		if (enabled && tracker != null) {
			try {
				ParamMap paramMap = new ParamMap();
				paramMap.put(1, "status", String.valueOf(enable));
				tracker.trackEvent("Config_2.0", "ConfigScheduleSwitch", "", 1,
						paramMap);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Config_2.0 event whose status text is "true" or "false".
	 */
	public void reportAutoBrightnessConfig(boolean enable) {
		if (enabled && tracker != null) {
			try {
				ParamMap paramMap = new ParamMap();
				paramMap.put(1, "status", String.valueOf(enable));
				tracker.trackEvent("Config_2.0", "ConfigAutoBrightness", "", 1,
						paramMap);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Config_2.0 event; the boolean is sent as text in parameter slot 1.
	 */
	public void reportSmsBlockerConfig(boolean enable) {
		if (enabled && tracker != null) {
			try {
				ParamMap paramMap = new ParamMap();
				paramMap.put(1, "status", String.valueOf(enable));
				tracker.trackEvent("Config_2.0", "ConfigSmsBlocker", "", 1,
						paramMap);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Config_2.0 event with one status parameter built from the boolean.
	 */
	public void reportScreenTimeoutConfig(boolean enable) {
		if (enabled && tracker != null) {
			try {
				ParamMap paramMap = new ParamMap();
				paramMap.put(1, "status", String.valueOf(enable));
				tracker.trackEvent("Config_2.0", "ConfigScreenTimeout", "", 1,
						paramMap);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Config_2.0 event; a ParamMap error inside the try is also logged and dropped.
	 */
	public void reportNWShutdownWhiteListConfig(boolean enable) {
		if (enabled && tracker != null) {
			try {
				ParamMap paramMap = new ParamMap();
				paramMap.put(1, "status", String.valueOf(enable));
				tracker.trackEvent("Config_2.0", "ConfigNWShutdownWhiteList", "",
						1, paramMap);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Config_2.0 event with a boolean status parameter.
	 */
	public void reportCleanWhiteListConfig(boolean enable) {
		if (enabled && tracker != null) {
			try {
				ParamMap paramMap = new ParamMap();
				paramMap.put(1, "status", String.valueOf(enable));
				tracker.trackEvent("Config_2.0", "ConfigCleanWhiteList", "", 1,
						paramMap);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Config_2.0 event with a boolean status parameter.
	 */
	public void reportAlarmWhiteListConfig(boolean enable) {
		if (enabled && tracker != null) {
			try {
				ParamMap paramMap = new ParamMap();
				paramMap.put(1, "status", String.valueOf(enable));
				tracker.trackEvent("Config_2.0", "ConfigAlarmWhiteList", "", 1,
						paramMap);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Config_2.0 event; nothing is sent while the tracker is null.
	 */
	public void reportConnectivityTimeoutConfig(boolean enable) {
		if (enabled && tracker != null) {
			try {
				ParamMap paramMap = new ParamMap();
				paramMap.put(1, "status", String.valueOf(enable));
				tracker.trackEvent("Config_2.0", "ConfigConnectivityTimeout", "",
						1, paramMap);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * Config_2.0 event with a boolean status parameter, like the whitelist configs above.
	 */
	public void reportShowBatteryNotificationConfig(boolean enable) {
		if (enabled && tracker != null) {
			try {
				ParamMap paramMap = new ParamMap();
				paramMap.put(1, "status", String.valueOf(enable));
				tracker.trackEvent("Config_2.0", "ConfigShowBatteryNotification",
						"", 1, paramMap);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}

	/**
	 * The status is fixed to "true", so every call sends the same parameter value.
	 */
	public void reportWidgetAddMode3() {
		if (enabled && tracker != null) {
			try {
				ParamMap paramMap = new ParamMap();
				paramMap.put(1, "status", String.valueOf(true));
				tracker.trackEvent("Config_2.0", "WidgetAddMode3", "", 1,
						paramMap);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}
	
	/**
	 * Identical to reportWidgetAddMode3 apart from the event name.
	 */
	public void reportWidgetAddMode5() {
		if (enabled && tracker != null) {
			try {
				ParamMap paramMap = new ParamMap();
				paramMap.put(1, "status", String.valueOf(true));
				tracker.trackEvent("Config_2.0", "WidgetAddMode5", "", 1,
						paramMap);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}
	/**
	 * Sends the int status as decimal text like reportCurrentMode, but under the name
	 * ScheduleSwitchMode.
	 */
	public void reportScheduleSwitchMode(int status) {
		if (enabled && tracker != null) {
			try {
				ParamMap paramMap = new ParamMap();
				paramMap.put(1, "status", String.valueOf(status));
				tracker.trackEvent("Config_2.0", "ScheduleSwitchMode", "", 1,
						paramMap);
			} catch (Exception e) {
				PowerLog.logIfEnabled("Data Collection ", "LPS ERROR");
			}
		}
	}
}
