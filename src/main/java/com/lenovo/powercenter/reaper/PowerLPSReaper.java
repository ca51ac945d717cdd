/*
 * Records user actions in the power center as analytics events by forwarding fixed category and
 * action strings to one shared AnalyticsTracker. Callers get the instance through getInstance.
 * They call loginApplication with a context to read the stored setting and initialize the tracker,
 * call onResume and onPause as a pair, and call the event methods as actions happen. Each event
 * method checks the shared enable flag and that the tracker exists. It then sends either a plain
 * event or one carrying a single status value. The caller gets no result and no error back either
 * way.
 */
package com.lenovo.powercenter.reaper;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.powercenter.data.Preferences;

/**
 * Singleton wrapper around the analytics tracker. Every public method swallows any Throwable, so
 * tracking can never crash the caller. Category and action strings are passed through verbatim, so
 * renaming one changes what gets recorded.
 */
public class PowerLPSReaper {
	/**
	 * Created lazily by getInstance and never reset, so all callers share one tracker and one
	 * enable flag.
	 */
	private static PowerLPSReaper mLpsReaper = null;
	/**
	 * Null when the SDK could not supply an instance. Every sending method tests it before use,
	 * except loginApplication, which relies on its catch instead.
	 */
	private AnalyticsTracker mTracker = null;
	/**
	 * Starts true, so events sent before loginApplication runs still reach the tracker. Only
	 * loginApplication changes it.
	 */
	private boolean enable = true;

	/**
	 * Synchronized so that two threads calling this at once cannot each create an instance.
	 */
	public synchronized static PowerLPSReaper getInstance() {
		// The check runs inside the class lock, so the first caller creates the instance and every
		// later caller on any thread receives that same object.
		if (mLpsReaper == null) {
			mLpsReaper = new PowerLPSReaper();
		}
		return mLpsReaper;
	}

	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private PowerLPSReaper() {
		// Throwable rather than Exception, so errors raised while loading the SDK class also just
		// leave mTracker null. Every method then checks for null instead of failing.
		try {
			mTracker = AnalyticsTracker.getInstance();
		} catch (Throwable e) {
		}
	}

	/**
	 * All plain events below pass an empty third argument and 1 as the fourth. Only the category
	 * and action strings differ.
	 */
	public void applyCustomizeMode() {
		// Most event methods below follow this order: enable first, then the try, then the null
		// check on mTracker. If any check fails, the method returns with nothing sent.
		if (enable) {
			try {
				if (mTracker != null) {
					mTracker.trackEvent("SaveMode", "ApplyCustomizeMode", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Shares the SaveMode category with applyCustomizeMode, so the two are told apart only by the
	 * action string.
	 */
	public void cancelCustomizeMode() {
		if (enable) {
			try {
				if (mTracker != null) {
					mTracker.trackEvent("SaveMode", "CancelCustomizeMode", "",
							1);
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * The status argument is accepted but not sent with the event.
	 */
	public void clearInOneKey(boolean status) {
		if (enable) {
			try {
				if (mTracker != null) {
					// The same event goes out whether status is true or false, so the two outcomes
					// look identical in the recorded data.
					mTracker.trackEvent("Widget", "OneKeyClear", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void clickSmartSettings() {
		if (enable) {
			try {
				if (mTracker != null) {
					// Like SwitchModeClick below, this click goes under PowerCapacity with no
					// status value, unlike the parameterized PowerCapacity settings further down.
					mTracker.trackEvent("PowerCapacity", "SmartSettingsClick",
							"", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void clickSwitchMode() {
		if (enable) {
			try {
				if (mTracker != null) {
					mTracker.trackEvent("PowerCapacity", "SwitchModeClick", "",
							1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void configAlarm() {
		if (enable) {
			try {
				if (mTracker != null) {
					mTracker.trackEvent("SmartSettings", "ConfigAlarm", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void configNetWorkShutDown() {
		if (enable) {
			try {
				if (mTracker != null) {
					// The action text capitalizes the W in NetWork. Because strings are sent
					// verbatim, changing the case would record under a different action string.
					mTracker.trackEvent("SmartSettings",
							"ConfigNetWorkShutDown", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void configWakelock() {
		if (enable) {
			try {
				if (mTracker != null) {
					// The method name says Wakelock but the action sent is ConfigWakeLock. Only
					// the action string reaches the tracker.
					mTracker
							.trackEvent("SmartSettings", "ConfigWakeLock", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void configWhiteListFromClearNotice() {
		if (enable) {
			try {
				if (mTracker != null) {
					// The action string ends in SetFromNotice, which differs from the method name.
					// Anyone searching recorded data needs the string, not the method name.
					mTracker.trackEvent("SmartSettings",
							"ConfigWhiteListSetFromNotice", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void configWhiteListFromSmart() {
		if (enable) {
			try {
				if (mTracker != null) {
					mTracker.trackEvent("SmartSettings",
							"ConfigWhiteListFromSmart", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void dismissClearNotice() {
		if (enable) {
			try {
				if (mTracker != null) {
					mTracker.trackEvent("SmartSettings", "DismissClearNotice",
							"", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void freezeApp() {
		if (enable) {
			try {
				if (mTracker != null) {
					mTracker.trackEvent("CommonSettings", "FreezeApp", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void launchAppFromNotification() {
		if (enable) {
			try {
				if (mTracker != null) {
					mTracker.trackEvent("Notification",
							"LaunchAppFromNotification", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void launchAppFromWidget() {
		if (enable) {
			try {
				if (mTracker != null) {
					// Goes under the Widget category, the same category that clearInOneKey uses.
					mTracker.trackEvent("Widget", "LaunchAppFromWidget", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void launchApplication() {
		if (enable) {
			try {
				if (mTracker != null) {
					// Unlike loginApplication, this only sends an event and neither reads
					// preferences nor initializes the tracker. Called before loginApplication, it
					// still reaches the tracker while enable holds its starting value of true.
					mTracker.trackEvent("App", "LaunchApp", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void batteryrecal() {
		try {
			// Here enable and the null check sit in one condition inside the try. The outcome
			// matches the other methods, because reading a boolean field cannot throw.
			if (enable && mTracker != null) {
				mTracker.trackEvent("PowerCharging", "laubatrec", "", 1);
			}
		} catch (Throwable e) {
		}
	}

	public void batteryrecalibrate() {
		try {
			if (enable && mTracker != null) {
				// Shares the PowerCharging category with batteryrecal. The two differ only in the
				// action string.
				mTracker.trackEvent("PowerCharging", "recalibrate", "", 1);
			}
		} catch (Throwable e) {
		}
	}

	public void enterClassicMode() {
		if (enable) {
			try {
				if (mTracker != null) {
					// This category string starts with a lowercase letter, unlike the other
					// categories, and is sent exactly as written.
					mTracker.trackEvent("launcherClassicMode",
							"EnterClassicMode", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}
	public void launchClassicMode(){
		if (enable) {
			try {
				if (mTracker != null) {
					// Same category as enterClassicMode, with a different action string.
					mTracker.trackEvent("launcherClassicMode",
							"LauncherClassicMode", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}
	/**
	 * The flag travels as a ParamMap entry at index 1 under the key "status". String.valueOf turns
	 * true into "true", and the int overloads below turn 3 into "3".
	 */
	public void lockScreen2Opt(boolean status) {
		if (enable) {
			try {
				if (mTracker != null) {
					// A new ParamMap is built on every call, so no map entry from an earlier call
					// is carried into this event.
					ParamMap param = new ParamMap();
					param.put(1, "status", String.valueOf(status));
					// The five-argument overload attaches the map. The event still carries an
					// empty third argument and 1 as the fourth, like the plain events.
					mTracker.trackEvent("PowerCapacity",
							"LockScreen2Optimization", "", 1, param);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void networkshutdown2Opt(boolean status) {
		if (enable) {
			try {
				if (mTracker != null) {
					// Unlike the ParamMap methods, this puts the status on the tracker itself
					// before sending a four-argument event.
					mTracker.setParam(1, "status", String.valueOf(status));
					// The action reuses the LockScreen2Opt prefix, but it is a separate action
					// string from LockScreen2Optimization above.
					mTracker.trackEvent("PowerCapacity",
							"LockScreen2OptforNetWorkShutDown", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * A null context leaves enable and the tracker untouched. Otherwise the stored
	 * "enable_network" value, defaulting to 1 when absent, decides enable on every call, so a
	 * later call can turn tracking back on or off.
	 */
	public void loginApplication(Context context) {
		if (context != null) {
			enable = Preferences.Feature.isEnabled(Preferences.Feature
					.getIntValue(context, "enable_network", 1));
			// The tracker is initialized only when enabled. A disabled flag also silences every
			// method that checks enable.
			if (enable) {
				try {
					// There is no null check here. If the constructor left mTracker null, the
					// resulting exception lands in the catch below, so this method never throws.
					mTracker.initialize(context);
				} catch (Throwable e) {
				}
			}
		}
	}

	public void modifyCustomizeMode() {
		if (enable) {
			try {
				if (mTracker != null) {
					// A fourth SaveMode action in the customize group, alongside apply, cancel and
					// set.
					mTracker
							.trackEvent("SaveMode", "ModifyCustomizeMode", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void neverShowClearNotice() {
		if (enable) {
			try {
				if (mTracker != null) {
					mTracker.trackEvent("SmartSettings", "NeverShowClearNotice",
							"", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Meant to be paired with onResume for the same context. A null context is ignored rather than
	 * passed to the tracker.
	 */
	public void onPause(Context context) {
		if (enable) {
			if (context != null) {
				try {
					if (mTracker != null) {
						// The tracker receives whatever context the caller passes. Keeping the
						// pairing means passing the same object given to onResume.
						mTracker.trackPause(context);
					}
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * A null context is ignored, and nothing is sent while enable is false.
	 */
	public void onResume(Context context) {
		if (enable) {
			if (context != null) {
				try {
					if (mTracker != null) {
						// The checks run in the same order as in onPause. If loginApplication
						// flips enable between the two calls, only one call of the pair reaches
						// the tracker.
						mTracker.trackResume(context);
					}
				} catch (Throwable e) {
				}
			}
		}
	}

	public void saveOnLowPower(boolean status) {
		if (enable) {
			try {
				if (mTracker != null) {
					// Uses the same status scheme as lockScreen2Opt: true is recorded as the text
					// true and false as false.
					ParamMap param = new ParamMap();
					param.put(1, "status", String.valueOf(status));
					mTracker.trackEvent("PowerCapacity", "LowPowerSave", "", 1,
							param);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void setAlarmMode() {
		if (enable) {
			try {
				if (mTracker != null) {
					// SetAlarmMode, SetPhoneMode and SetSurfMode are separate actions in the
					// SaveMode category, none with a status value.
					mTracker.trackEvent("SaveMode", "SetAlarmMode", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * The int overloads send the raw number as text, so whatever the caller's constants mean is
	 * what gets recorded.
	 */
	public void setBrightness(int status) {
		if (enable) {
			try {
				if (mTracker != null) {
					ParamMap param = new ParamMap();
					// A brightness of 128 is recorded as the string 128. Negative values keep
					// their sign, since String.valueOf(-1) yields -1. There is no range check
					// before sending.
					param.put(1, "status", String.valueOf(status));
					mTracker
							.trackEvent("PowerCapacity", "SetBrightness", "", 1, param);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void setCpuFM(boolean status) {
		if (enable) {
			try {
				if (mTracker != null) {
					ParamMap param = new ParamMap();
					// The parameter is a boolean, unlike setBrightness, so only the strings true
					// and false can appear for this action.
					param.put(1, "status", String.valueOf(status));
					mTracker.trackEvent("PowerCapacity", "SetCpuFM", "", 1, param);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void setCustomizeMode() {
		if (enable) {
			try {
				if (mTracker != null) {
					mTracker.trackEvent("SaveMode", "SetCustomizeMode", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void setEnduranceLearning(boolean status) {
		if (enable) {
			try {
				if (mTracker != null) {
					ParamMap param = new ParamMap();
					param.put(1, "status", String.valueOf(status));
					// Sent under SmartSettings, unlike most status-carrying events, which go under
					// PowerCapacity or CommonSettings.
					mTracker.trackEvent("SmartSettings", "SetEnduranceLearning",
							"", 1, param);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void setLedLight(boolean status) {
		if (enable) {
			try {
				if (mTracker != null) {
					ParamMap param = new ParamMap();
					param.put(1, "status", String.valueOf(status));
					mTracker.trackEvent("CommonSettings", "SetLedLight", "", 1,
							param);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void setNightMode(boolean status) {
		if (enable) {
			try {
				if (mTracker != null) {
					ParamMap param = new ParamMap();
					param.put(1, "status", String.valueOf(status));
					// This NightMode action under PowerCapacity is separate from startNightMode,
					// which sends StartNightMode under SmartSettings. The two never share a
					// string.
					mTracker
							.trackEvent("PowerCapacity", "NightMode", "", 1, param);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void setNotification(boolean status) {
		if (enable) {
			try {
				if (mTracker != null) {
					ParamMap param = new ParamMap();
					param.put(1, "status", String.valueOf(status));
					mTracker.trackEvent("CommonSettings", "SetNotification", "",
							1, param);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void setPhoneMode() {
		if (enable) {
			try {
				if (mTracker != null) {
					mTracker.trackEvent("SaveMode", "SetPhoneMode", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void setPowerAvoid(boolean status) {
		if (enable) {
			try {
				if (mTracker != null) {
					ParamMap param = new ParamMap();
					param.put(1, "status", String.valueOf(status));
					mTracker.trackEvent("CommonSettings", "SetPowerAvoid", "", 1,
							param);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void setPowerControl(boolean status) {
		if (enable) {
			try {
				if (mTracker != null) {
					ParamMap param = new ParamMap();
					param.put(1, "status", String.valueOf(status));
					mTracker.trackEvent("CommonSettings", "SetPowerControl", "",
							1, param);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void setRingtone(int status) {
		if (enable) {
			try {
				if (mTracker != null) {
					ParamMap param = new ParamMap();
					param.put(1, "status", String.valueOf(status));
					// Any int is accepted and sent as text. For example, 2 becomes 2.
					mTracker.trackEvent("PowerCapacity", "SetRingtone", "", 1,
							param);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void setRotation(int status) {
		if (enable) {
			try {
				if (mTracker != null) {
					ParamMap param = new ParamMap();
					param.put(1, "status", String.valueOf(status));
					mTracker
							.trackEvent("PowerCapacity", "SetRotation", "", 1, param);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void setScreenLock(int status) {
		if (enable) {
			try {
				if (mTracker != null) {
					ParamMap param = new ParamMap();
					param.put(1, "status", String.valueOf(status));
					mTracker.trackEvent("PowerCapacity", "SetScreenLock", "", 1,
							param);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void setScreenOnBlocking(boolean status) {
		if (enable) {
			try {
				if (mTracker != null) {
					ParamMap param = new ParamMap();
					param.put(1, "status", String.valueOf(status));
					mTracker.trackEvent("CommonSettings", "SetScreenOnBlocking",
							"", 1, param);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void setScreenSaver(boolean status) {
		if (enable) {
			try {
				if (mTracker != null) {
					ParamMap param = new ParamMap();
					param.put(1, "status", String.valueOf(status));
					mTracker
							.trackEvent("CommonSettings", "SetScreenSaver", "", 1,
									param);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void setScreenSleep4Charging(boolean status) {
		if (enable) {
			try {
				if (mTracker != null) {
					ParamMap param = new ParamMap();
					param.put(1, "status", String.valueOf(status));
					mTracker.trackEvent("CommonSettings",
							"SetScreenSleep4Charging", "", 1, param);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void setSmartLedTrace(boolean status) {
		if (enable) {
			try {
				if (mTracker != null) {
					ParamMap param = new ParamMap();
					param.put(1, "status", String.valueOf(status));
					// The action string is SetSmartLed, shorter than the method name
					// setSmartLedTrace.
					mTracker.trackEvent("CommonSettings", "SetSmartLed", "", 1,
							param);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void setSurfMode() {
		if (enable) {
			try {
				if (mTracker != null) {
					mTracker.trackEvent("SaveMode", "SetSurfMode", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void setTouch(int status) {
		if (enable) {
			try {
				if (mTracker != null) {
					ParamMap param = new ParamMap();
					param.put(1, "status", String.valueOf(status));
					// Same int-to-text scheme as setBrightness. A status of 0 is recorded as the
					// string 0.
					mTracker.trackEvent("PowerCapacity", "SetTouch", "", 1, param);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void setWLAN(int status) {
		if (enable) {
			try {
				if (mTracker != null) {
					ParamMap param = new ParamMap();
					param.put(1, "status", String.valueOf(status));
					// Like setTouch, this sends its int status under PowerCapacity in a fresh map
					// at index 1 under the key status.
					mTracker.trackEvent("PowerCapacity", "SetWLAN", "", 1, param);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void startCharging() {
		if (enable) {
			try {
				if (mTracker != null) {
					// A plain PowerCharging event. The same category also holds the two
					// recalibration actions above.
					mTracker.trackEvent("PowerCharging", "StartCharging", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void startLowPowerMode() {
		if (enable) {
			try {
				if (mTracker != null) {
					// Both start events here use SmartSettings, while saveOnLowPower records its
					// status under PowerCapacity as a separate action.
					mTracker
							.trackEvent("SmartSettings", "StartLowPowerMode", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void startNightMode() {
		if (enable) {
			try {
				if (mTracker != null) {
					mTracker.trackEvent("SmartSettings", "StartNightMode", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void switch2Capacity() {
		if (enable) {
			try {
				if (mTracker != null) {
					// Each switch2 method sends an action named Switch2 followed by its own
					// category string. For example, PowerCapacity gives Switch2PowerCapacity.
					mTracker.trackEvent("PowerCapacity",
							"Switch2PowerCapacity", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void switch2CommonSetting() {
		if (enable) {
			try {
				if (mTracker != null) {
					mTracker.trackEvent("CommonSettings",
							"Switch2CommonSettings", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void switch2Charging() {
		if (enable) {
			try {
				if (mTracker != null) {
					// Same naming rule as the other switch2 methods. PowerCharging gives
					// Switch2PowerCharging.
					mTracker.trackEvent("PowerCharging",
							"Switch2PowerCharging", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void switch2Ranking() {
		if (enable) {
			try {
				if (mTracker != null) {
					// Same naming rule again. ConsumptionRanking gives Switch2ConsumptionRanking,
					// the category that the ranking events below also use.
					mTracker.trackEvent("ConsumptionRanking",
							"Switch2ConsumptionRanking", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void switch2Save() {
		if (enable) {
			try {
				if (mTracker != null) {
					mTracker.trackEvent("SaveMode", "Switch2SaveMode", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void trackHardwareRanking() {
		if (enable) {
			try {
				if (mTracker != null) {
					// Hardware and software rankings are distinct actions in the
					// ConsumptionRanking category, each sent as a plain event.
					mTracker.trackEvent("ConsumptionRanking",
							"HardwareConsumptionRanking", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void trackSoftwareRanking() {
		if (enable) {
			try {
				if (mTracker != null) {
					mTracker.trackEvent("ConsumptionRanking",
							"SoftwareConsumptionRanking", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

	public void upgrade() {
		if (enable) {
			try {
				if (mTracker != null) {
					// A plain CommonSettings event with no status value. It goes through the same
					// enable and null checks as the others.
					mTracker.trackEvent("CommonSettings", "Upgrade", "", 1);
				}
			} catch (Throwable e) {
			}
		}
	}

}
