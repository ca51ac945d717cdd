/*
 * Runs a full-screen home activity for a reduced phone mode and handles entering and leaving that
 * mode. On entry, initLauncher binds the views and registers receivers, and prepareEnvironment
 * starts a background thread. That thread waits for a helper service, makes this activity the
 * preferred home, saves and switches off radios, touch, multi-window, airplane mode and
 * brightness, disables apps and lowers the CPU limits. restoreEnvironment, or restoreAfterReboot
 * after a restart, puts those saved states back in roughly reverse order. Static flags and
 * settings are shared by the setup, quit and reboot threads and by recreated instances, so a new
 * activity does not redo setup over saved values. Worker threads and the phone-state observer
 * reach the UI only through LauncherHandler, while AppLoadTask fills the app grid and the
 * receivers keep the clock, battery and timed-switch row current.
 */
package com.lenovo.powercenter.classicmode;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.classicmode.apps.ClassicModeAssistor;
import com.lenovo.powercenter.classicmode.apps.LauncherComponent;
import com.lenovo.powercenter.classicmode.apps.LauncherIntents;
import com.lenovo.powercenter.classicmode.apps.PackageFilter;
import com.lenovo.powercenter.classicmode.launcher.ClassicPhoneBaseActivity;
import com.lenovo.powercenter.classicmode.state.PhoneStateObserver;
import com.lenovo.powercenter.settings.AppConfig;
import com.lenovo.powercenter.settings.BatteryInfo;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.settings.PopupDialog;
import com.lenovo.powercenter.settings.RemainTimeHelper;
import com.lenovo.powercenter.settings.StatsReporter;
import com.lenovo.powercenter.settings.TimerSwitcher;
import com.lenovo.powercenter.util.Constants;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.upgrade.CpuFreqUtils;
import com.lenovo.powercenter.util2.ShellUtils;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Suppresses the lint warning because LauncherHandler is a non-static inner class, so queued
 * messages keep a reference to the activity.
 */
@SuppressLint("HandlerLeak")
public class ClassicPhoneLauncher extends ClassicPhoneBaseActivity implements
		View.OnClickListener, Constants {

	private final static String TAG = "ClassicPhoneLauncher";

	/**
	 * Ids for the legacy showDialog and onCreateDialog mechanism; onCreateDialog builds each one,
	 * and LauncherHandler removes the waiting dialogs by the same id.
	 */
	private static final int DIALOG_ENTER_WAITING = 1;
	private static final int DIALOG_QUIT_WAITING = 2;
	private static final int DIALOG_QUIT_CONFIRM = 3;
	private static final int DIALOG_LAUNCHER_FAILED = 6;
	private static final int DIALOG_ENTER_CONFIRM = 7;

	/**
	 * Written with the package of every grid tap that reaches handleSpecialApp, which reads it
	 * straight back to build the launch intent.
	 */
	private static String targetPackage = null;

	/**
	 * Computed once from the model string prefix; markPhoneActive only flags the phone app when
	 * this is true.
	 */
	private final static boolean isLenovoDevice = Build.MODEL.startsWith("Lenovo");

	/**
	 * These flags are static so they outlive one activity instance and are visible to the setup,
	 * quit and reboot threads. launcherRunning and prepareEnvRunning turn true once the helper
	 * service answers, and prepareFinished turns true when setup ends. restoreEnvironment, or
	 * releaseResources in a finishing activity, clears all three.
	 */
	private static boolean prepareFinished = false;
	private static boolean launcherRunning = false;
	private static boolean prepareEnvRunning = false;

	private static String widetouchPackage = "com.lenovo.widetouch";

	private static String widetouchService = "com.lenovo.widetouch.TouchService";

	/**
	 * Created lazily by the static save and restore helpers when null, and replaced by
	 * initLauncher; the setup and quit threads use whichever instance was assigned last.
	 */
	private static ModeSettingsHelper sharedSettings = null;

	/**
	 * Working copies of values read by the airplane and wide-touch helpers; the lasting copies are
	 * kept in the settings helper. The touch states start at -1.
	 */
	private static int airplaneState = 0;
	private static int floatButtonState = -1;
	private static int wideTouchState = -1;
	private static int totalWideTouchState = -1;

	/**
	 * Parts of the timed-switch row, shown or hidden by setTimedSwitcherVisible and filled in by
	 * updateSwitcher.
	 */
	private TextView switcherTarget;
	private TextView switcherTag;
	private ImageView switcherLighter;
	private LinearLayout switcherLayout;
	private View remainTimeLayout;
	/**
	 * One digit image per clock position, set by updateClock.
	 */
	private ImageView hourFront = null;
	private ImageView hourRear = null;
	private ImageView minuteFront = null;
	private ImageView minuteRear = null;

	/**
	 * Follows onPause and onResume; InCallTask stops moving the call screen forward once this is
	 * true.
	 */
	private boolean paused = false;

	// App Grid.
	private AppGridAdapter appAdapter = null;
	private GridView appGrid = null;

	// Battery.
	private ImageView batteryImage = null;
	private BatteryReceiver batteryReceiver = null;
	private SwitcherReceiver switcherReceiver = null;

	private LauncherHandler handler = null;

	private TextView dateText = null;

	private PhoneStateObserver.StateHolder modeState = null;

	/**
	 * Set by the first acquireLaunchGuard call, so restoreEnvironment starts its thread at most
	 * once per instance, whether the quit came from the dialog or from a broadcast.
	 */
	private boolean launchGuard = false;

	/**
	 * Written only on the handler's thread from STATUS_INACTIVE messages; read by
	 * shouldStartInCallTask and by InCallTask's background loop.
	 */
	private boolean inCallActive = false;

	/**
	 * Decides several API paths: the fullscreen flags, toggling classic mode, alarm handling and
	 * the in-call shortcut are all skipped before Honeycomb.
	 */
	private boolean preHoneycomb = false;

	// Static like the setup flags, so that a recreated launcher still restores what setup did.
	private static boolean restoreNeeded = false;

	/**
	 * Set by markPhoneActive; no shown code sets it back to false.
	 */
	private boolean phoneCallActive = false;

	/**
	 * Kept so that a tap while an earlier task is still running does not start a second one.
	 */
	private InCallTask inCallTask = null;

	private LauncherStateListener stateListener = null;

	private PhoneStateObserver stateManager = null;

	private TextView powerLevelText = null;
	private TextView remainHourText = null;
	private TextView remainMinuteText = null;

	/**
	 * Random id passed to disableApps during setup and to enableApps on quit; it is static so a
	 * recreated activity still has it.
	 */
	private static String sessionId = null;

	private TimeChangeReceiver timeReceiver = null;

	private final TextView spareText = null;

	/**
	 * Set by updateLaunchers only when no preferred home existed before classic mode took over.
	 */
	private ComponentName defaultLauncher = null;

	private TextView weekText = null;

	private ImageView shortcutButton = null;

	/**
	 * Sets the first CPU's scaling_max_freq back to the value CpuFreqUtils reports as its maximum
	 * and writes a core limit of 4. It does this only for the two product names checked below;
	 * other products return at once. It is called on quit and after a reboot to undo lowerCpuFreq.
	 */
	private static void limitCpuCores(Context context) {
		if (context == null)
			throw new IllegalArgumentException();
		boolean tpd_boost_cpu_cores = false;

		// modulate cpu cores
		PowerLog.logDebug(TAG, "decreaseCpuFreqIfNeeded,Build.PRODUCT:"
				+ Build.PRODUCT);
		int CpuCore_max = 0;
		String commmand = "";
		String commmond_cpucore = "";
		String tpd_boost_cpu_cores_str ="";
		
		// Only the first product also gets the tpd_boost_cpu_cores parameter written at the end.
		if ("S960".equals(Build.PRODUCT)) {
			tpd_boost_cpu_cores = true;
			CpuCore_max = 4;
		} else if ("phaeton".equals(Build.PRODUCT)) {
			CpuCore_max = 4;
		} else {
			PowerLog.logDebug(TAG,
					"restoreCpuFreqIfNeeded,no need ,do nothing,return ");
			return;
		}

		// The sysfs files must be writable first, either already or after setScalingFileRoot. If
		// both checks fail, nothing is written.
		boolean isFailedRooted = true;
		if (CpuFreqUtils.isScalingFileRooted(context, false)) {
			isFailedRooted = false;
		} else if (CpuFreqUtils.setScalingFileRoot(context, false)) {
			isFailedRooted = false;
		}

		if (isFailedRooted) {
			PowerLog.logDebug(TAG,
					"modulate  cpu  setScalingFileRoot  failed");
			return;
		}

		// Each change is an echo redirect run through ShellUtils with an empty second argument;
		// the command string ends in two newlines.
		commmand = String.format("echo %s > %s\n", CpuFreqUtils.getCpuInfoMaxFreq(),
				"/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq") + "\n";
		PowerLog.logDebug(TAG, "setFrequency.executeCommand command = "
				+ commmand);
		ShellUtils.executeCommand(context,"", commmand);

		commmond_cpucore = String.format("echo %s > %s\n", CpuCore_max,
						"/sys/devices/system/cpu/cpufreq/hotplug/cpu_num_limit") + "\n";
		PowerLog.logDebug(TAG,
				"setFrequency.executeCommand commmond_cpucore = "
						+ commmond_cpucore);
		ShellUtils.executeCommand(context, "", commmond_cpucore);

		// Writes 4 here, where lowerCpuFreq writes 1.
		if (tpd_boost_cpu_cores) {
			// 4 is to boot cpu cores to 4
			final int boot_cpu_cores = 4;
			tpd_boost_cpu_cores_str = String.format("echo %s > %s\n",
					String.valueOf(boot_cpu_cores),"/sys/module/tpd_debug/parameters/tpd_boost_cpu_cores") + "\n";
			PowerLog.logDebug(TAG,
					"setFrequency.executeCommand tpd_boost_cpu_cores_str = "
							+ tpd_boost_cpu_cores_str);
			ShellUtils.executeCommand(context,
					"", tpd_boost_cpu_cores_str);
		}
	}

	/**
	 * Saves the bluetooth state only when it is non-zero, then turns bluetooth off. When it is
	 * already off nothing is saved, so restoreBluetooth finds the -1 that its own last run left.
	 */
	private static void disableBluetooth(ModeSettingsHelper settings) {
		int btstate = settings.getSetting("bluetooth");
		if (btstate != 0) {
			settings.setClassicBluetoothState(btstate);
			settings.applySetting("bluetooth", 0);
		}
	}

	/**
	 * Works like disableBluetooth, but only on devices that ClassicModeAssistor reports as
	 * supporting GPS.
	 */
	private static void disableGps(Context context, ModeSettingsHelper settings) {
		if (ClassicModeAssistor.isGpsSupported(context)) {
			int gpsState = settings.getSetting("gps");
			if (gpsState != 0) {
				settings.setClassicGpsState(gpsState);
				settings.setGpsEnabled(0);
			}
		}
	}

	/**
	 * Path saved by storePath; restoreAfterReboot and restorePathIfSet both read it through here.
	 */
	private static String readSavedPath(ModeSettingsHelper settings) {
		if (settings == null)
			throw new IllegalArgumentException();
		return settings.getClassicDatabasePath();
	}

	/**
	 * Scans up to 100 running tasks in the order getRunningTasks returns them. It returns the id
	 * of the first task whose top activity belongs to pkgName, or -1. A task whose top activity
	 * comes from another package is not matched.
	 */
	private static int findTaskIdForPackage(Context context,String pkgName) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(100);
		for (ActivityManager.RunningTaskInfo taskInfo : tasks) {
			ComponentName component = taskInfo.topActivity;
			if (component != null) {
				if (component.getPackageName().equals(pkgName)) {
					return taskInfo.id;
				}
			}
		}
		return -1;
	}

	// Polls every half second, up to repeatCounter times.
	private static boolean waitForDemonService(int repeatCounter) {
		// Returns true on the first check that finds the service. Each failed check sleeps 500 ms,
		// the last one included, so a count of 6 takes up to 3 s, and 0 returns false at once.
		int i = 0;
		boolean isExsited =false;
		while (i < repeatCounter) {
			i++;
			boolean serviceStarted = ClassicModeAssistor.isServiceAvailable();
			isExsited = serviceStarted;
			if (serviceStarted) {
				isExsited = true;
				break;
			} else {
				sleepHalfSecond();
			}
		}
		return isExsited;
	}

	/**
	 * Resets the saved state to -1 before applying it, so a second call, such as quit followed by
	 * a reboot restore, does not apply the old value again.
	 */
	private static void restoreBluetooth(ModeSettingsHelper settings) {
		int btState = settings.getClassicBluetoothState();
		settings.setClassicBluetoothState(-1);
		if (btState != -1) {
			settings.applySetting("bluetooth", btState);
		}
	}

	/**
	 * Same pattern as restoreBluetooth, guarded by GPS support as in disableGps.
	 */
	private static void restoreGps(Context context,ModeSettingsHelper settings) {
		if (ClassicModeAssistor.isGpsSupported(context)) {
			int gpsState = settings.getClassicGpsState();
			settings.setClassicGpsState(-1);
			if (gpsState != -1) {
				settings.setGpsEnabled(gpsState);
			}
		}
	}

	/**
	 * Reads the states saved by restoreWifiAndData, clears both to -1 in one write and reapplies
	 * each one that is not -1. Both values are saved together when either is non-zero, so a saved
	 * 0 is reapplied too. For example, saved wifi 1 and data 0 turns wifi on and data off.
	 */
	private static void restoreDataAndWifi(Context context) {
		ModeSettingsHelper settings = new ModeSettingsHelper(context);
		int netowrkState = settings.getClassicPreData();
		int wifiState = settings.getClassicPreWifi();
		settings.saveClassicWifiData(-1, -1);
		if (netowrkState != -1) {
			settings.applySetting("data", netowrkState);
		}

		if (wifiState != -1) {
			settings.applySetting("wifi", wifiState);
		}
	}

	/**
	 * The InterruptedException is logged and swallowed. Thread.sleep clears the interrupt flag
	 * when it throws, so callers keep polling.
	 */
	private static void sleepHalfSecond() {
		try {
			Thread.sleep(500L);
		} catch (InterruptedException e) {
			PowerLog.logErrorWithThrowable(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Restores the system state that classic mode changed, e.g. after a
	 * reboot, and gives the default launcher back if classic mode still holds
	 * it.
	 */
	static void restoreAfterReboot(final Context context) {
		if (context == null)
			throw new IllegalArgumentException();
		PowerLog.logDebug(TAG,"restoreForSysReboot,ClassicModeAssistor.initDemonServiceProcess,start");
		// Starts the helper service first so it has all of step 1 to come up before the wait loop.
		ClassicModeAssistor.startDemonService(context);

		new Thread(new Runnable() {
			@Override
			public void run() {
				PowerLog.logDebug(TAG,"restoreForSysReboot.start.restore app.status.step 1.,isPrepareFinish:"
								+ prepareFinished+ " ,isLauncherRunningflg: "+ launcherRunning+ " , isExePrepareEnvflg :"+ prepareEnvRunning);
				// Step 1 undoes each system change from its saved value. An exception stops the
				// rest of step 1, but step 2 still runs.
				ModeSettingsHelper settings = new ModeSettingsHelper(context);
				try {
					android.os.Process.setThreadPriority(-2);
					// Clears the activating flag and disables the classic launcher component
					// before any state is restored.
					settings.setClassicPhoneActivating(false);
					ClassicModeAssistor.setLauncherEnabled(context, false);
					
					limitCpuCores(context);

					restoreDataAndWifi(context);
					restoreBluetooth(settings);
					restoreGps(context, settings);
					restoreWideTouch(context);
					startMultiWindow(context);
					restoreAirplane(context);
					restoreBrightness(context);
					
				} catch (Exception e) {
					e.printStackTrace();
					PowerLog.logWithThrowable(TAG,
							"restoreForSysReboot.start.restore app.status.step 1 ,show exception ",
							e);
				}
				PowerLog.logDebug(
						TAG,
						"restoreForSysReboot.start.restore system.status.step 2.,isPrepareFinish:"
								+ prepareFinished
								+ " ,isLauncherRunningflg: "
								+ launcherRunning
								+ " , isExePrepareEnvflg :"
								+ prepareEnvRunning);
				try {
						// Step 2 needs the helper service. It polls 6, 10 and 16 times with a
						// restart before each retry, 32 polls or about 16 s in all. If the service
						// never answers, the launcher and path restore are skipped.
						boolean isServiceStarted = false;
						isServiceStarted = waitForDemonService(6);
						if (!isServiceStarted) {
							ClassicModeAssistor
									.startDemonService(context);
							isServiceStarted = waitForDemonService(10);
							if (!isServiceStarted) {
								ClassicModeAssistor
										.startDemonService(context);
								isServiceStarted = waitForDemonService(16);
								if (!isServiceStarted) {
									PowerLog.logDebug(TAG,
											"wait 30s but service doesn't start... return");
									return;
								}
							}
						}
						// If classic mode is still the default launcher,
						// give the previous one back.
						String pkgName = ClassicModeAssistor
								.getHomePackageName(context);
						PowerLog.logDebug(TAG,
								"default launcher packageName = " + pkgName);
						// selector is 1 only when the current home package is classic mode's own;
						// then the saved launcher is made preferred again.
						int selector = 0;
						if (pkgName.equals(LauncherComponent.LAUNCHER_COMPONENT
								.getPackageName())) {
							selector = 1;
						}

						switch (selector) {
						case 1:
							ClassicPhoneLauncher.restoreDefaultLauncher(context,settings);
							break;
						case 0:
							break;
						}
						ClassicModeAssistor.setClassicModeEnabled(true);
						ClassicModeAssistor.clearBackground();
						// A non-empty saved path means setup disabled apps. The path is removed
						// and apps are enabled under a fresh random id.
						String defaultPath = readSavedPath(settings);
						if (!TextUtils.isEmpty(defaultPath)) {
							ClassicModeAssistor
									.removePath(defaultPath);
							String uuid = UUID.randomUUID().toString();
							ClassicModeAssistor
									.enableApps(uuid);
						}

					PowerLog.logDebug(TAG, "restoreForSysReboot.execute success ");
				} catch (Exception e) {
					e.printStackTrace();
					PowerLog.logWithThrowable(TAG,
							"restoreForSysReboot.start.restore app.status.step 1 ,show exception ",
							e);
				} 
			}
		}).start();
	}

	/**
	 * Starts the helper service and waits for it on a background thread with up to three restarts:
	 * 6, 6, 8 and 10 polls, 30 polls or about 15 s. The outcome is only logged.
	 */
	static void initDemonService(Context context) {
		ClassicModeAssistor.startDemonService(context);
		final Context contxt = context;
		new Thread(new Runnable() {
			@Override
			public void run() {
				PowerLog.logDebug(TAG, "initDemonService.new Thread start...,");
				try {
					boolean isServiceStarted = false;
					isServiceStarted = waitForDemonService(6);
					if (!isServiceStarted) {
						
						PowerLog.logDebug(TAG, "initDemonService.repeatWaitingServiceStarted 3s ,first,failded...");
						ClassicModeAssistor.startDemonService(contxt);
						isServiceStarted = waitForDemonService(6);
						if (!isServiceStarted) {
							PowerLog.logDebug(TAG, "initDemonService.repeatWaitingServiceStarted 3s ,second,failded...");
							ClassicModeAssistor.startDemonService(contxt);
							isServiceStarted = waitForDemonService(8);
							
							if (!isServiceStarted) {
								PowerLog.logDebug(TAG, "initDemonService.repeatWaitingServiceStarted 4s ,third,failded...");
								ClassicModeAssistor.startDemonService(contxt);
								isServiceStarted = waitForDemonService(10);
								
								if (!isServiceStarted) {
									PowerLog.logDebug(TAG, "initDemonService.repeatWaitingServiceStarted 5s ,fourth,failded...wait 15s but service doesn't start... return");
									return;
								}
							}
						}
					}
					PowerLog.logDebug(TAG, "initDemonService.repeatWaitingServiceStarted ,initDemonService ,success ........");
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}).start();
	}

	/**
	 * Stops classic mode's own launcher package, then makes the launcher saved by updateLaunchers
	 * preferred again. When getSelectedLauncher returns null, only the stop happens.
	 */
	static void restoreDefaultLauncher(Context contxt,ModeSettingsHelper settings) {
		ClassicModeAssistor
				.stopPackage(LauncherComponent.LAUNCHER_COMPONENT.getPackageName());
		PowerLog.logDebug(TAG, "clear launcher = "
				+ LauncherComponent.LAUNCHER_COMPONENT.getPackageName());
		ComponentName componentName = settings
				.getSelectedLauncher();
		if (componentName != null) {
			PowerLog.logDebug(TAG,
					"restore launcher = " + componentName.getPackageName());
			ClassicModeAssistor.setPreferredHome(contxt, componentName);
		}
	}

	/**
	 * Counterpart of limitCpuCores for entering the mode. On the same two products it writes a
	 * product-specific lower scaling_max_freq (988000 or 598000) and the same core limit of 4. On
	 * the first product it also writes a tpd_boost_cpu_cores value of 1 instead of 4. Other
	 * products, or a failed root step, leave the CPU settings alone.
	 */
	void lowerCpuFreq(Context context) {
		if (context == null) {
			throw new IllegalArgumentException();
		}
		// 设置推荐频率为最低档
		// modulate cpu frequency
		boolean tpd_boost_cpu_cores = false;
		PowerLog.logDebug(TAG, "decreaseCpuFreqIfNeeded,Build.PRODUCT:"
				+ Build.PRODUCT);
		int Cpufreq_min = 0;
		int CpuCore_min = 0;

		if ("S960".equals(Build.PRODUCT)) {
			tpd_boost_cpu_cores = true;
			CpuCore_min = 4;
			Cpufreq_min = 988000;
		} else if ("phaeton".equals(Build.PRODUCT)) {
			CpuCore_min = 4;
			Cpufreq_min = 598000;
		} else {
			PowerLog.logDebug(TAG,
					"decreaseCpuFreqIfNeeded,no need ,do nothing,return ");
			return;
		}

		boolean isFailedRooted = true;
		if (CpuFreqUtils.isScalingFileRooted(context, false)) {
			isFailedRooted = false;
		} else if (CpuFreqUtils.setScalingFileRoot(context, false)) {
			isFailedRooted = false;
		}

		if (isFailedRooted) {
			PowerLog.logDebug(TAG,
					"modulate  cpu  setScalingFileRoot  failed");
			return;
		}

		String commmand = "";
		String commmond_cpucore = "";
		commmand = String.format("echo %s > %s\n", Cpufreq_min,
				"/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq") + "\n";
		PowerLog.logDebug(TAG, "setFrequency.executeCommand command = "
				+ commmand);
		ShellUtils.executeCommand(context, "",commmand);

		commmond_cpucore =
				String.format("echo %s > %s\n", String.valueOf(CpuCore_min),"/sys/devices/system/cpu/cpufreq/hotplug/cpu_num_limit") + "\n";
		PowerLog.logDebug(TAG,
				"setFrequency.executeCommand commmond_cpucore = "
						+ commmond_cpucore);
		ShellUtils.executeCommand(context, "", commmond_cpucore);

		if (tpd_boost_cpu_cores) {
			final int boot_cpu_cores = 1;
			String commmond_cpucore_two = String.format("echo %s > %s\n",String.valueOf(boot_cpu_cores),"/sys/module/tpd_debug/parameters/tpd_boost_cpu_cores") + "\n";
			PowerLog.logDebug(TAG,
					"setFrequency.executeCommand commmond_cpucore = "+ commmond_cpucore_two);
			ShellUtils.executeCommand(context, "", commmond_cpucore_two);
		}
	}

	// Swallows the home key.
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Home key down and up events return true without reaching super, so the activity's key
		// handling never sees them; every other key goes through normally.
		boolean result = true;
		int action = event.getAction();
		if (action == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_HOME:
				return result;
			}
		} else if (action == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_HOME:
				return result;
			}
		}
		result = super.dispatchKeyEvent(event);
		return result;
	}

	@Override
	public void onBackPressed() {
		// Back only shows a hint and never calls super, so the activity cannot be left with back;
		// leaving goes through the quit-confirm dialog.
		Toast.makeText(this, R.string.classicmode_exit_hint_text,
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(View v) {
		// The shortcut button opens the popup menu; the quit area asks for confirmation before
		// anything is restored.
		switch (v.getId()) {
		case R.id.shortcutmenu:
			showShortcutMenu(shortcutButton);
			break;
		case R.id.classic_quit_layout:
			showDialog(DIALOG_QUIT_CONFIRM);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Monkey runs disable the launcher component and call finish. The window is made
		// fullscreen and untitled on Honeycomb and later, which has to happen before
		// setContentView. If the intent only brought an existing task to front, no content is set
		// here; onResume then finds the root view missing and initializes.
		PowerLog.logDebug(TAG, "onCreate ");
		super.onCreate(savedInstanceState);

		boolean ismonkey = ActivityManager.isUserAMonkey();
		PowerLog.logInfo(TAG, "ismonkey = " + ismonkey);
		if (ismonkey) {
			PowerLog.logInfo(TAG, "ismonkey");
			ClassicModeAssistor.setLauncherEnabled(this, false);
			finish();
		}

		StatsReporter.getInstance().reportLaunchClassicMode();

		// Sets the Integer.MIN_VALUE bit as both value and mask; every dialog below gets the same
		// flag.
		getWindow().setFlags(Integer.MIN_VALUE, Integer.MIN_VALUE);
		preHoneycomb = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB);

		if (!preHoneycomb) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			PowerLog.logInfo(TAG, "getIntent().getFlags()");
		} else {
			setContentView(R.layout.classicmode_launcher);

			// sharedSettings is static and may already exist from an earlier instance;
			// initLauncher replaces it either way.
			if (sharedSettings == null) {
				sharedSettings = new ModeSettingsHelper(getApplicationContext());
			}
			initLauncher(this);
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Builds each dialog once per id for the legacy dialog cache. removeDialog discards the
		// cached one, so the next showDialog builds it again. The waiting dialogs cannot be
		// cancelled, so only postRemoveDialog closes them.
		Dialog result = null;
		AlertDialog.Builder builder = null;

		switch (id) {
		case DIALOG_QUIT_WAITING:
			AlertDialog alertDialogQuit = null;
			builder = new AlertDialog.Builder(this)
					.setMessage(R.string.classic_phone_dialog_existing)
					.setCancelable(false);
			alertDialogQuit = builder.create();
			alertDialogQuit.getWindow().setFlags(Integer.MIN_VALUE, Integer.MIN_VALUE);
			result = alertDialogQuit;
			break;

		case DIALOG_ENTER_WAITING:
			AlertDialog alertDialogLauncher = null;
			builder = new AlertDialog.Builder(this)
					.setMessage(R.string.classic_phone_dialog_entering)
					.setCancelable(false);
			alertDialogLauncher = builder.create();
			alertDialogLauncher.getWindow().setFlags(Integer.MIN_VALUE, Integer.MIN_VALUE);
			result = alertDialogLauncher;
			break;

		// OK starts the quit through onQuitConfirmed; cancel only closes the dialog.
		case DIALOG_QUIT_CONFIRM:
			Dialog alertDialogExistint = new PopupDialog.Builder(this)
					.setTitle(R.string.classic_phone_dialog_title)
					.setMessage(R.string.classic_phone_dialog_exist)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									onQuitConfirmed();
								}
							})
					.setNegativeButton(android.R.string.cancel, null).create(false);
			alertDialogExistint.getWindow().setFlags(Integer.MIN_VALUE, Integer.MIN_VALUE);
			result = alertDialogExistint;
			break;

		// Shown through LAUNCHER_FAILED when setup could not reach the helper service; its only
		// button drops the dialog and finishes the activity.
		case DIALOG_LAUNCHER_FAILED:
			AlertDialog alertDialogLauncherFailed = null;
			builder = new AlertDialog.Builder(this) 
					.setMessage(
							R.string.classic_phone_failed_to_start_service)
					.setCancelable(false)
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									removeDialog(DIALOG_LAUNCHER_FAILED);
									finish();
								}
							});
			alertDialogLauncherFailed = builder.create();
			alertDialogLauncherFailed.getWindow().setFlags(Integer.MIN_VALUE, Integer.MIN_VALUE);
			result = alertDialogLauncherFailed;
			break;

		// OK runs the whole initLauncher path; cancel finishes without any setup.
		case DIALOG_ENTER_CONFIRM:
			Dialog alertDialogExist = new PopupDialog.Builder(this)
					.setMessage(R.string.classic_phone_dialog_enter)
					.setNotCancelable()
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									initLauncher(ClassicPhoneLauncher.this);
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).create(false);
			alertDialogExist.getWindow().setFlags(Integer.MIN_VALUE, Integer.MIN_VALUE);
			result = alertDialogExist;
			break;
		default:
			result = super.onCreateDialog(id); 
			break;
		}

		return result;
	}

	@Override
	protected void onDestroy() {
		// Unregisters the three receivers initLauncher registered, nulling each reference so none
		// is unregistered twice. It then detaches the state observer and releases the adapter and
		// pending handler work. The static flags are reset only when finishing, as
		// releaseResources decides.
		super.onDestroy();

		if (sharedSettings != null) {
			sharedSettings.setClassicPhoneActivating(false);
		}

		if (timeReceiver != null) {
			unregisterReceiver(timeReceiver);
			timeReceiver = null;
		}

		if (batteryReceiver != null) {
			unregisterReceiver(batteryReceiver);
			batteryReceiver = null;
		}

		if (switcherReceiver != null) {
			unregisterReceiver(switcherReceiver);
			switcherReceiver = null;
		}

		unregisterStateListener();

		releaseResources();

		PowerLog.logDebug(TAG, "onDestroy");
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

	}

	@Override
	public void onPause() {
		super.onPause();
		PowerLog.logInfo(TAG, "classic onpause");
		paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		PowerLog.logInfo(TAG, "classic onResume");
		paused = false;

		if (findViewById(R.id.activity_classic_phone) == null) {
			// The content view is gone; set it again and reinitialize.
			PowerLog.logWarning(TAG,
					"ContentView not found! Re-set contentView and do initializtion.");
			// Needed after onCreate skipped setContentView for an intent that brought the task to
			// front.
			setContentView(R.layout.classicmode_launcher);
			initLauncher(this);
		}

	}

	private void markPhoneActive(String pkgName, int appType) {
		// Only the platform phone package, under type 5 and on devices passing the model-prefix
		// check, sets the flag; once true it stays true.
		if (isLenovoDevice && !phoneCallActive) {
			if (appType == 5
					&& "com.android.phone".equals(pkgName)) {
				phoneCallActive = true;
			}
		}
	}

	private void sendTypeMessage(int type) {
		// Before a phone or message app starts, posts RESET_CALL for type 5 or RESET_SMS for type
		// 7 so the handler zeroes that count and the badge clears. Nothing is sent until a state
		// holder has arrived.
		if (AppTypes.isPhoneOrMessage(type) && ClassicPhoneLauncher.this.modeState != null) {
			int msgType = -1;
			if (type == 5) {
				msgType = LauncherHandler.RESET_CALL;
			} else if (type == 7) {
				msgType = LauncherHandler.RESET_SMS;
			}
			handler.sendEmptyMessage(msgType);
		}
	}

	private void disableDataAndWifi(ModeSettingsHelper settings) {
		// Must run after restoreWifiAndData has saved the current states; otherwise the saved
		// values would be the zeros written here.
		if (settings != null) {
			settings.applySetting("data", 0);
			settings.applySetting("wifi", 0);
		}
	}

	private void onQuitConfirmed() {
		restoreEnvironment();
	}

	private IntentFilter batteryFilter() {
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the last battery
		// intent at once and the level shows right after initLauncher.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction("com.lenovo.powercenter.UPDATE_REMAINTIME_STATE");
		filter.addAction("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE");
		return filter;
	}

	private IntentFilter switcherFilter() {
		// Timed-switch changes and the request to leave the mode; SwitcherReceiver handles both.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lenovo.powercenter.intent.action.TARGETSWITCHER_CHANGED");
		filter.addAction("com.lenovo.powercenter.intent.action.FINISH_SUPER_MODE");
		return filter;
	}

	private Intent intentForType(int type) {
		// Maps the three types that have their own intents: 5 to dial, 6 to contacts and 7 to
		// messaging. Any other type throws, so callers check hasDedicatedIntent first.
		Intent intent = null;
		switch (type) {
		case 5:
			intent = LauncherIntents.createDialIntent();
			break;

		case 6:
			intent = LauncherIntents.createContactsIntent();
			break;

		case 7:
			intent = LauncherIntents.createMmsIntent();
			break;

		default:
			throw new IllegalArgumentException();
		}
		return intent;
	}

	private String formatDate(Calendar calendar) {
		// Resets the shared calendar to now and formats it as year/month/day in the default
		// locale.
		calendar.setTimeInMillis(System.currentTimeMillis());

		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd",
				Locale.getDefault());
		return format.format(calendar.getTime());
	}

	private void updateClock(Calendar curDateTime) {
		// Picks a digit drawable by name for each clock position, using HOUR_OF_DAY for a 24-hour
		// clock. For 09:05, hour 9 gives number_0 and number_9, and minute 5 gives number_0 and
		// number_5. getIdentifier returns 0 for a name that does not exist.
		curDateTime.setTimeInMillis(System.currentTimeMillis());
		String pkgName = getPackageName();
		int hour = curDateTime.get(Calendar.HOUR_OF_DAY);
		int min = curDateTime.get(Calendar.MINUTE);
		int hour_front_id = getResources().getIdentifier(
				"number_" + hour / 10, "drawable", pkgName);
		int hour_rear_id = getResources().getIdentifier(
				"number_" + hour % 10, "drawable", pkgName);
		int minute_front_id = getResources().getIdentifier(
				"number_" + min / 10, "drawable", pkgName);
		int minute_rear_id = getResources().getIdentifier(
				"number_" + min % 10, "drawable", pkgName);

		hourFront.setImageResource(hour_front_id);
		hourRear.setImageResource(hour_rear_id);
		minuteFront.setImageResource(minute_front_id);
		minuteRear.setImageResource(minute_rear_id);
	}

	private IntentFilter timeFilter() {
		// TIME_TICK fires each minute and reaches only receivers registered in code, which is why
		// this filter is registered at runtime.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		return filter;
	}

	private String formatWeekday(Calendar calendar) {
		// Short weekday name in the default locale, from the pattern E.
		calendar.setTimeInMillis(System.currentTimeMillis());

		SimpleDateFormat format = new SimpleDateFormat("E", Locale.getDefault());
		return format.format(calendar.getTime());
	}

	@SuppressLint("NewApi")
	private void initLauncher(Context context) {
		bindViews();

		sharedSettings = new ModeSettingsHelper(this);
		if (sharedSettings.isTargetSwitcherChanged()) {
			PowerLog.logIfEnabled("Timing mode switch ",
					"Initialize response displays the timing information");
			setTimedSwitcherVisible(true);
		} else {
			PowerLog.logIfEnabled("Timing mode switch ",
					"Initialize response does not display the scheduled information");
			setTimedSwitcherVisible(false);
		}

		// Of the two helpers created here, this one, built from the passed context, is the one
		// left in sharedSettings.
		sharedSettings = new ModeSettingsHelper(context);
		sharedSettings.setClassicPhoneActivating(true);
		handler = new LauncherHandler();

		PowerLog.logDebug(TAG, "initLauncherData ,isPrepareFinish:"
				+ prepareFinished+ " ,isLauncherRunningflg: "+ launcherRunning+ " , isExePrepareEnvflg :"+ prepareEnvRunning);
		if (!launcherRunning) {
			PowerLog.logDebug(TAG, "prepareEnvirenmentOperation");
			prepareEnvironment();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new AppLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new AppLoadTask().execute();
		}
		timeReceiver = new TimeChangeReceiver();
		batteryReceiver = new BatteryReceiver();
		switcherReceiver = new SwitcherReceiver();

		registerReceiver(timeReceiver, timeFilter());
		registerReceiver(batteryReceiver, batteryFilter());
		registerReceiver(switcherReceiver, switcherFilter());

		registerStateListener();

		updateDateTime();
	}

	/**
	 * Must run after setContentView, since each lookup assumes the classic layout is present. A
	 * new adapter is made each time, so after a re-init the grid stays empty until AppLoadTask
	 * publishes.
	 */
	private void bindViews() {
		findViewById(R.id.classic_quit_layout).setOnClickListener(this);
		View content = findViewById(R.id.classic_content_layout);
		View batteryLayout = content
				.findViewById(R.id.classic_battery_layout);
		powerLevelText = (TextView) batteryLayout
				.findViewById(R.id.power_level);
		batteryImage = (ImageView) batteryLayout.findViewById(R.id.battery);

		View dateView = content.findViewById(R.id.classic_date_layout);
		dateText = (TextView) dateView.findViewById(R.id.date);
		weekText = (TextView) dateView.findViewById(R.id.week);

		View timeView = content.findViewById(R.id.classic_time_layout);
		hourFront = (ImageView) timeView
				.findViewById(R.id.classic_time_hour_front);
		hourRear = (ImageView) timeView
				.findViewById(R.id.classic_time_hour_rear);
		minuteFront = (ImageView) timeView
				.findViewById(R.id.classic_time_minute_front);
		minuteRear = (ImageView) timeView
				.findViewById(R.id.classic_time_minute_rear);

		remainTimeLayout = findViewById(R.id.classic_remain_time_layout);
		remainHourText = (TextView) remainTimeLayout
				.findViewById(R.id.classic_battery_remain_hour);
		remainMinuteText = (TextView) remainTimeLayout
				.findViewById(R.id.classic_battery_remain_minute);

		switcherLayout = (LinearLayout) findViewById(R.id.layout_switcher);
		switcherLighter = (ImageView) findViewById(R.id.img_switch_lighter);
		switcherTarget = (TextView) findViewById(R.id.txt_switcher_target);
		switcherTag = (TextView) findViewById(R.id.txt_switcher_tag);

		// App Grid.
		appGrid = (GridView) findViewById(R.id.classic_base_app_grid);
		appAdapter = new AppGridAdapter(this);
		appGrid.setAdapter(appAdapter);
		appGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		appGrid.setOnItemClickListener(new ItemClickListener());

		shortcutButton = (ImageView) findViewById(R.id.shortcutmenu);
		shortcutButton.setOnClickListener(this);
	}

	// Returns true only on the first call.
	private boolean acquireLaunchGuard() {
		// Not synchronized; its callers are the dialog button and SwitcherReceiver, both on the UI
		// thread.
		boolean result = true;
		if (launchGuard) {
			result = false;
		} else {
			launchGuard = true;
		}
		return result;
	}

	/**
	 * Enters the mode on a background thread: shows the entering dialog, waits for the helper
	 * service, then saves and changes system state. If the service is not reached after 6, 6, 8
	 * and 10 polls (about 15 s), it removes the dialog, shows the failure dialog, disables the
	 * launcher component and reports mode 0. In that case the static flags stay false.
	 */
	private void prepareEnvironment() {
		ClassicModeAssistor.startDemonService(getApplicationContext());
		Thread prepareThread = new Thread(new Runnable() {
			@Override
			public void run() {
				PowerLog.logDebug(TAG,
						"prepareEnvirenmentOperation.new Thread start...,isPrepareFinish:"
								+ prepareFinished
								+ " ,isLauncherRunningflg: " + launcherRunning
								+ " , isExePrepareEnvflg :"
								+ prepareEnvRunning);
				handler.postEnteringDialog();
				// Cleared here and set in the finally below, so restoreEnvironment can wait for
				// setup to end.
				prepareFinished = false;
				Context context = getApplicationContext();
				try {
					// start the service again while it is not running
					boolean isServiceStarted = false;
					isServiceStarted = waitForDemonService(6);
					if (!isServiceStarted) {
						PowerLog.logDebug(TAG,
								"prepareEnvirenmentOperation 3s ,first,failded...");

						ClassicModeAssistor
								.startDemonService(getApplicationContext());
						
						isServiceStarted = waitForDemonService(6);
						if (!isServiceStarted) {
							PowerLog.logDebug(TAG,
									"prepareEnvirenmentOperation 3s ,second,failded...");
							ClassicModeAssistor
									.startDemonService(getApplicationContext());

							isServiceStarted = waitForDemonService(8);
						}

						if (!isServiceStarted) {
							PowerLog.logDebug(TAG,
									"prepareEnvirenmentOperation 4s ,third,failded...");
							ClassicModeAssistor
									.startDemonService(getApplicationContext());

							isServiceStarted = waitForDemonService(10);
						}

						if (!isServiceStarted) {
							PowerLog.logDebug(TAG,
									"prepareEnvirenmentOperation 5s ,fourth,failded...");

							handler.postRemoveDialog(DIALOG_ENTER_WAITING);
							handler.sendEmptyMessage(LauncherHandler.LAUNCHER_FAILED);

							ClassicModeAssistor.setLauncherEnabled(context,false);
							sharedSettings.notifySuperModeChanged(context, 0);
							return;
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				PowerLog.logDebug(TAG,
						"prepareEnvirenmentOperation.new Thread initDemonService success...,isPrepareFinish:"
								+ prepareFinished
								+ " ,isLauncherRunningflg: "
								+ launcherRunning
								+ " , isExePrepareEnvflg :"
								+ prepareEnvRunning);
				try {
					// Set before any change, so a quit from this point on runs its restore even if
					// a later step throws.
					launcherRunning = true;
					prepareEnvRunning = true;
					// Reports mode 1 once the service is up; the failure path and the quit report
					// 0.
					sharedSettings.notifySuperModeChanged(context, 1);

					// Records the current home before classic mode takes it over.
					updateLaunchers(context);
					if (!preHoneycomb) {
						ClassicModeAssistor.setClassicModeEnabled(false);
					}
					// Asks the platform music service to pause.
					sendMusicCommand(true);
					saveWideTouch(context);
					stopMultiWindow(context);
					handler.postRemoveDialog(DIALOG_ENTER_WAITING);
					ClassicModeAssistor.clearBackground();
					// restoreNeeded records whether a path was set; the quit re-enables apps only
					// in that case.
					restoreNeeded = restorePathIfSet(sharedSettings);
					// Saves the wifi and data states, then the next calls turn them, bluetooth and
					// GPS off; the save has to come first.
					restoreWifiAndData(sharedSettings);
					disableDataAndWifi(sharedSettings);
					disableBluetooth(sharedSettings);

					disableGps(context, sharedSettings);

					// Apps are disabled under a new sessionId only on Jelly Bean MR1 and later,
					// which matches the version check on quit.
					if (restoreNeeded) {
						sessionId = UUID.randomUUID().toString();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							ClassicModeAssistor.disableApps(context, sessionId);
						}
					}

					ClassicModeAssistor.forceStopPackages(context);

					// limitCpuCores undoes this on quit and after a reboot.
					lowerCpuFreq(context);

					disableAirplane(context);
					saveBrightness(context);
					PowerLog.logDebug(TAG,
							"prepareEnvirenmentOperation.execute success ");
				} catch (Exception e) {
					e.printStackTrace();
					PowerLog.logWithThrowable(TAG,
							"prepareEnvirenmentOperation execute throw exception:",
							e);
				} finally {
					PowerLog.logDebug(TAG,
							"prepareRootOperation finised,isPrepareFinish:"
									+ prepareFinished
									+ " ,isLauncherRunningflg: "
									+ launcherRunning + " , isExePrepareEnvflg :"
									+ prepareEnvRunning);
					// Set even when a step threw, so a waiting restoreEnvironment does not sit out
					// its full 5 s.
					prepareFinished = true;
				}
			}
		});
		prepareThread.start();
	}

	private void registerStateListener() {
		// Creates a new observer on each init; LauncherStateListener turns its callbacks into
		// handler messages.
		stateListener = new LauncherStateListener();
		stateManager = new PhoneStateObserver(getApplicationContext());
		stateManager.addObserver(stateListener);
	}

	private void releaseResources() {
		// Drops queued state messages so none reach the adapter after it is cleared, and detaches
		// the adapter before its icon cache is emptied.
		if (handler != null) {
			handler.cancelPending();
		}

		if (appGrid != null) {
			appGrid.setAdapter(null);
			appGrid = null;

			if (appAdapter != null) {
				appAdapter.clearCache();
				appAdapter = null;
			}
		}

		// Only a finishing activity resets the static flags. One that the system destroys and
		// recreates keeps them, so the next instance does not prepare again over the saved states.
		if (isFinishing()) {
			launcherRunning = false;
			prepareEnvRunning = false;
			prepareFinished = false;
		}
	}

	private void restoreEnvironment() {
		// Leaves the mode once per instance. It shows the quit dialog, then on a background thread
		// undoes setup in roughly reverse order, and always finishes the activity at the end.
		if (acquireLaunchGuard()) {
			showDialog(DIALOG_QUIT_WAITING);
			Thread restoreThread = new Thread(new Runnable() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
					PowerLog.logDebug(TAG,
							"restoreEnvirenmentOperation.while wait status (isPrepareFinish)...,isPrepareFinish:"
									+ prepareFinished
									+ " ,isLauncherRunningflg: "
									+ launcherRunning
									+ " , isExePrepareEnvflg :"
									+ prepareEnvRunning);
					Context context = getApplicationContext();
					try {
						// Nothing was set up if the service never answered. The finally still
						// resets the flags, closes the dialog and finishes.
						if (!prepareEnvRunning) {
							return;
						}

						int i = 0;
						// Waits up to five one-second steps for a setup still in progress, then
						// restores anyway.
						while (!prepareFinished && i < 5) {
							PowerLog.logDebug(TAG,
									"prepare not finish!,waiting count,i:" + i);
							Thread.sleep(1000);
							i++;
						}

						// restore system status
						limitCpuCores(context);

						if (!preHoneycomb) {
							ClassicModeAssistor.setClassicModeEnabled(true);
						}

						ClassicModeAssistor.clearBackground();
						ClassicModeAssistor.setLauncherEnabled(
								context, false);
						// Hands the home role back before the radios and other states are
						// restored.
						restoreDefaultLauncher(context, sharedSettings);
						restoreDataAndWifi(context);
						restoreBluetooth(sharedSettings);
						restoreGps(context, sharedSettings);
						restoreTimedSwitch(sharedSettings);
						// Uses the same version check and sessionId as setup, so the apps disabled
						// on entry are enabled again.
						if (restoreNeeded
								&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							ClassicModeAssistor.enableApps(sessionId);
						}

						int tid = -1;
						// A phone task left over from the mode is killed; -1 means none was found.
						tid = findTaskIdForPackage(context, "com.android.phone");
						if (tid != -1) {
							ClassicModeAssistor.killTask(tid);
						}

						restoreWideTouch(context);
						startMultiWindow(context);
						restoreAirplane(context);
						restoreBrightness(context);

						PowerLog.logDebug(
								TAG,
								"restoreEnvirenmentOperation,quitRootOperation.execute success  incalltaskId = "
										+ tid);
					} catch (InterruptedException e) {
						e.printStackTrace();
						PowerLog.logWithThrowable(TAG,
								"restoreEnvirenmentOperation restore status ,throw InterruptedException",
								e);
					} catch (Exception e) {
						e.printStackTrace();
						PowerLog.logWithThrowable(TAG,
								"restoreEnvirenmentOperation restore status ,throw exception",
								e);
					} finally {
						PowerLog.logDebug(TAG,
								"restoreEnvirenmentOperation.restore status end,finally...,isPrepareFinish:"
										+ prepareFinished
										+ " ,isLauncherRunningflg: "
										+ launcherRunning
										+ " , isExePrepareEnvflg :"
										+ prepareEnvRunning);
						// Reset here as well as in releaseResources, so entering again from a new
						// instance runs setup again.
						launcherRunning = false;
						prepareEnvRunning = false;
						prepareFinished = false;

						handler.postRemoveDialog(DIALOG_QUIT_WAITING);
						sharedSettings.notifySuperModeChanged(context, 0);
						PowerLog.logIfEnabled("super_mode ","call finish method");
						ClassicPhoneLauncher.this.finish();
					}
				}
			});
			restoreThread.start();
		}
	}

	private void restoreTimedSwitch(ModeSettingsHelper settings) {
		// Restarts the timing switch if settings still have it switched on.
		if (settings.isTimingSwitchOn()) {
			settings.startTimingSwitch();
		}
	}

	private void storePath(ModeSettingsHelper settings,String last) {
		// restorePathIfSet only calls this with a non-empty path.
		if (settings == null || TextUtils.isEmpty(last)) {
			throw new IllegalArgumentException();
		}
		settings.setClassicDatabasePath(last);
	}

	private void updateLaunchers(Context contxt) {
		// Records the current home so restoreDefaultLauncher can give it back, then makes classic
		// mode's component the preferred home.
		List<ComponentName> lastDefaultLaunchers = ClassicModeAssistor
				.getPreferredHomes(contxt);
		// With no preferred home, empty names are saved and the other home from getOtherHome is
		// kept in defaultLauncher.
		if (lastDefaultLaunchers.size() == 0) {
			sharedSettings.setSelectedLauncher(
					"", "");
			defaultLauncher = ClassicModeAssistor.getOtherHome(contxt);
		} else {
			// Only the first preferred home is saved. Its package is stopped, and the thread
			// sleeps 0.5 s before classic mode is made preferred.
			ComponentName componentName = lastDefaultLaunchers.get(0);
			String pkgName = componentName.getPackageName();
			sharedSettings.setSelectedLauncher(
					pkgName, componentName.getClassName());
			ClassicModeAssistor.stopPackage(pkgName);
			sleepHalfSecond();
		}
		ClassicModeAssistor.setPreferredHome(contxt,
				LauncherComponent.LAUNCHER_COMPONENT);
	}

	private void restoreWifiAndData(ModeSettingsHelper settings) {
		// Saves the current wifi and data states only when at least one is on. When both are off,
		// the earlier saved values stay, normally -1 after the last restore, so the quit changes
		// neither.
		if (settings != null) {
			int wifiState = settings.getSetting("wifi");
			int dataState = settings.getSetting("data");
			if (wifiState != 0
					|| dataState != 0) {
				settings.saveClassicWifiData(wifiState, dataState);
			}
		}
	}

	private void setBatteryLevelImage(int level) {
		// Uses a level-list drawable whose image level is the battery percentage.
		if (batteryImage != null) {
			batteryImage.setImageResource(R.drawable.classicmode_battery_level_selector);
			batteryImage.setImageLevel(level);
		}
	}

	private void animateBattery(int level) {
		// Chooses the animation whose range contains level: 0–15, 16–27, 28–42, 43–56, 57–70,
		// 71–84 or 85–99. For example, 50 picks anim43 and starts it. At 100 the 85 animation is
		// set but stopped, and levels outside 0–100 leave the image as it is. A drawable that is
		// not an AnimationDrawable is logged instead of thrown.
		try {
			if (level >= 0 && level <= 15) {
				batteryImage.setImageResource(R.drawable.classicmode_battery_anim0);
			} else if (level > 15 && level < 28) {
				batteryImage.setImageResource(R.drawable.classicmode_battery_anim15);
			} else if (level >= 28 && level < 43) {
				batteryImage.setImageResource(R.drawable.classicmode_battery_anim28);
			} else if (level >= 43 && level < 57) {
				batteryImage.setImageResource(R.drawable.classicmode_battery_anim43);
			} else if (level >= 57 && level < 71) {
				batteryImage.setImageResource(R.drawable.classicmode_battery_anim57);
			} else if (level >= 71 && level < 85) {
				batteryImage.setImageResource(R.drawable.classicmode_battery_anim71);
			} else if (level >= 85 && level < 100) {
				batteryImage.setImageResource(R.drawable.classicmode_battery_anim85);
			} else if (level == 100) {
				batteryImage.setImageResource(R.drawable.classicmode_battery_anim85);
				AnimationDrawable mAnimationDrawable = (AnimationDrawable) batteryImage
						.getDrawable();
				mAnimationDrawable.stop();
				return;
			} else {
				return;
			}
			AnimationDrawable mAnimationDrawable = (AnimationDrawable) batteryImage
					.getDrawable();
			mAnimationDrawable.start();
		} catch (ClassCastException e) {
			PowerLog.logErrorWithThrowable(TAG, e.getMessage(), e);
		}
	}

	private void showRemainTime(int batteryLevel) {
		// Shows the remaining hours and minutes from RemainTimeHelper, index 0 for hours and 1 for
		// minutes. At 15 % or lower both numbers use the low color.
		if (remainTimeLayout != null) {
			remainTimeLayout.setVisibility(View.VISIBLE);
			int[] timeValue = RemainTimeHelper
					.getRemainTimeValues(ClassicPhoneLauncher.this);
			int hour = 0;
			int minute = 0;
			if (remainHourText != null) {
				hour = timeValue[0];
				remainHourText.setText(String.valueOf(hour));

				if (batteryLevel <= 15) {
					remainHourText.setTextColor(getResources().getColor(
							R.color.main_circle_low));
				} else {
					remainHourText.setTextColor(getResources().getColor(
							R.color.main_circle));
				}
			}

			if (remainMinuteText != null) {
				minute = timeValue[1];
				remainMinuteText.setText(String.valueOf(minute));

				if (batteryLevel <= 15) {
					remainMinuteText.setTextColor(getResources().getColor(
							R.color.main_circle_low));
				} else {
					remainMinuteText.setTextColor(getResources().getColor(
							R.color.main_circle));
				}
			}
		}
	}

	private void hideRemainTime() {
		if (remainTimeLayout != null) {
			remainTimeLayout.setVisibility(View.GONE);
		}
	}

	private void unregisterStateListener() {
		// Needs both the observer and the listener; after removal the observer is released.
		if (stateManager != null && stateListener != null) {
			stateManager.removeObserver(stateListener);
			stateManager.release();
		}
	}

	private boolean restorePathIfSet(ModeSettingsHelper settings) {
		// Uses databasePath when it is set, otherwise the path saved in settings. A non-empty path
		// is removed through ClassicModeAssistor and saved again so the reboot restore can find
		// it. Returns whether a path was handled.
		boolean result = false;
		String defaultPath = null;
		if (databasePath == null) {
			defaultPath = readSavedPath(settings);
		} else {
			defaultPath = databasePath;
		}
		 if (!TextUtils.isEmpty(defaultPath)) {
			ClassicModeAssistor.removePath(defaultPath);
			storePath(settings,defaultPath);
			result = true;
		}
		return result;
	}

	private void updateDateTime() {
		// dateText is null before bindViews, so early time broadcasts are ignored. One Calendar is
		// shared, and each helper resets it to now.
		if (dateText != null) {
			Calendar calendar = Calendar.getInstance();
			updateClock(calendar);
			dateText.setText(formatDate(calendar));
			weekText.setText(formatWeekday(calendar));
		}
	}


	private final class TimeChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Refreshes date, weekday and clock digits for any of the three time actions; other
			// actions are ignored.
			String action = intent.getAction();
			if (isTimeAction(action)) {
				updateDateTime();
			}
		}

		private boolean isTimeAction(String action) {
			return Intent.ACTION_TIME_CHANGED.equals(action)
					|| Intent.ACTION_TIME_TICK.equals(action)
					|| Intent.ACTION_TIMEZONE_CHANGED.equals(action);
		}
	}

	private class LauncherStateListener implements PhoneStateObserver.StateListener {
		/**
		 * Forwards the observer's callbacks as handler messages, so modeState and inCallActive
		 * change only on the handler's thread. The inactive callback carries 1 when the state is
		 * offhook, and the active callback carries the state holder itself.
		 */
		@Override
		public void onInactive(PhoneStateObserver.StateHolder state) {
			Message message = new Message();
			message.what = LauncherHandler.STATUS_INACTIVE;
			message.arg1 = state.isOffhook() ? 1 : 0;
			handler.sendMessage(message);
		}

		@Override
		public void onActive(PhoneStateObserver.StateHolder state) {
			Message message = new Message();
			message.what = LauncherHandler.STATUS_ACTIVE;
			message.obj = state;
			handler.sendMessage(message);
		}
	}

	/**
	 * Created in initLauncher on the UI thread, so every message is handled there. It overrides
	 * dispatchMessage rather than handleMessage, so only messages sent through it are handled;
	 * posted Runnables would not run.
	 */
	private final class LauncherHandler extends Handler {
		private static final int REMOVE_DIALOG = 1;
		private static final int RESET_SMS = 2;
		private static final int RESET_CALL = 3;
		private static final int STATUS_ACTIVE = 4;
		private static final int STATUS_INACTIVE = 7;
		private static final int SHOW_ENTER_WAITING = 8;

		public static final int LAUNCHER_FAILED = 6;
		public static final int TIMER_SWITCHER_CHANGED = 150;

		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {

			case REMOVE_DIALOG:
				// arg1 holds the dialog id from postRemoveDialog.
				removeDialog(msg.arg1);
				break;

			case RESET_SMS:
				if (modeState != null) {
					modeState.resetSmsCount();
					appAdapter.refreshIfReady();
				}
				break;

			case RESET_CALL:
				if (modeState != null) {
					modeState.resetCallCount();
					appAdapter.refreshIfReady();
				}
				break;

			case STATUS_ACTIVE:
				// Replaces the state holder and redraws, so the badges use the new counts.
				modeState = (PhoneStateObserver.StateHolder) msg.obj;
				appAdapter.refreshIfReady();
				break;

			case LAUNCHER_FAILED:
				showDialog(DIALOG_LAUNCHER_FAILED);
				break;

			case STATUS_INACTIVE:
				// arg1 is 1 when the observer reported offhook.
				inCallActive = (msg.arg1 == 1);
				break;

			case SHOW_ENTER_WAITING:
				showDialog(DIALOG_ENTER_WAITING);
				break;
			case TIMER_SWITCHER_CHANGED:
				// arg1 is 1 when SwitcherReceiver saw the target switcher change.
				boolean targetChanged = msg.arg1 == 1;
				setTimedSwitcherVisible(targetChanged);
				break;
			default:
				break;
			}
		}

		public void cancelPending() {
			// Removes only the state and reset messages; dialog, failure and timed-switch messages
			// already queued still run.
			removeMessages(RESET_SMS);
			removeMessages(RESET_CALL);
			removeMessages(STATUS_ACTIVE);
			removeMessages(STATUS_INACTIVE);
		}

		public void postRemoveDialog(int whichDialog) {
			// Lets worker threads close a dialog, because removeDialog has to run on the UI
			// thread.
			Message message = new Message();
			message.what = REMOVE_DIALOG;
			message.arg1 = whichDialog;
			sendMessage(message);
		}

		public void postEnteringDialog() {
			Message message = new Message();
			message.what = SHOW_ENTER_WAITING;
			sendMessage(message);
		}

	}

	private final class SwitcherReceiver extends BroadcastReceiver {
		public SwitcherReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// TARGETSWITCHER_CHANGED is passed to the handler as a 1/0 flag. FINISH_SUPER_MODE
			// starts the same quit as the dialog, and the launch guard keeps it from running
			// twice.
			String action = intent.getAction();
			if ("com.lenovo.powercenter.intent.action.TARGETSWITCHER_CHANGED"
					.equals(action)) {
				boolean tragetChanged = intent.getExtras().getBoolean("key_targetswicher_changed");
				PowerLog.logIfEnabled("Timing mode switch ","Receive timed switch emergency broadcast mode state change, brush response page:"+ tragetChanged);
				Message ms = new Message();
				ms.what = LauncherHandler.TIMER_SWITCHER_CHANGED;
				ms.arg1 = tragetChanged ? 1 : 0;
				handler.sendMessage(ms);
			} else if ("com.lenovo.powercenter.intent.action.FINISH_SUPER_MODE".equals(action)) {
				PowerLog.logIfEnabled("Timing mode switch ",
						"MODE ID has been changed,get TIMER SWITCHER ACTION TO FINISH SUPER UI:");
				ClassicPhoneLauncher.this.restoreEnvironment();
			}
		}
	}

	private final class BatteryReceiver extends BroadcastReceiver {
		public BatteryReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lenovo.powercenter.intent.action.ACTION_MODE_CHANGE".equals(action)
					|| Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				// A missing or 0 level extra falls back to BatteryInfo, so a real 0 % also shows
				// the cached level.
				int level = intent.getIntExtra("level", 0);
				if (level == 0) {
					level = BatteryInfo.getInstance().getLevel();
				}
				powerLevelText.setText(String.valueOf(level) + "%");
				// While charging, the battery animates and the remaining-time row is hidden;
				// otherwise a static level image and the remaining time are shown.
				if (BatteryInfo.getInstance().isStatusCharging()) {
					animateBattery(level);
					hideRemainTime();
				} else {
					setBatteryLevelImage(level);
					showRemainTime(level);
				}
			}
		}
	}

	private static final class AppEntry {
		/**
		 * In this code type 5 is phone, 6 contacts and 7 messaging; type 8 gets the alarm-clock
		 * icon and is launched by handleSpecialApp.
		 */
		String packageName = "";
		String appName = "";
		int appType = 0;

		public AppEntry(String packageName, String appName, int appType) {
			this.packageName = packageName;
			this.appName = appName;
			this.appType = appType;
		}
	}

	private static final class AppTypes {
		// Phone or message, the types that show a notice.
		public static boolean isPhoneOrMessage(int appType) {
			// Only these two types have a count, and so a notice badge, in getView.
			return appType == 5
					|| appType == 7;
		}

		public static boolean isDisplayable(int appType) {
			// Types below 5 are still recorded in loadApps' seen list, but they are never added to
			// the grid.
			return appType >= 5;
		}

		// Phone, contacts or message, which are started by their own intents.
		public static boolean hasDedicatedIntent(int launcherType) {
			// Types 5, 6 and 7 are launched by intentForType instead of the package's launch
			// intent.
			boolean result = false;

			switch (launcherType) {
			case 5:
			case 7:
			case 6:
				result = true;
				break;
			}

			return result;
		}
	}

	private final class AppItem implements Comparable {
		private AppEntry entry = null;

		public AppItem(AppEntry entry) {
			this.entry = entry;
		}

		public int compareByType(AppItem appItem) {
			// Sorts by type in ascending order; compareTo casts the raw argument. A null item
			// always compares as -1.
			int result = -1;
			if (appItem != null) {
				if (this.entry.appType < appItem.entry.appType) {
					result = -1;
				} else if (this.entry.appType > appItem.entry.appType) {
					result = 1;
				} else {
					result = 0;
				}
			}
			return result;
		}

		@Override
		public int compareTo(Object another) {
			return compareByType((AppItem) another);
		}

	}

	private final class AppLoadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Single use: onPreExecute creates these lists on the UI thread, doInBackground fills
		 * them, and onPostExecute copies them into the adapter and then nulls them. AsyncTask also
		 * refuses a second execute on the same instance.
		 */
		private List<AppItem> apps = null;
		private List<Integer> appTypes = null;

		@Override
		protected Void doInBackground(Void... params) {
			return loadAppsInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			publishApps(result);
		}

		private void addAppOfType(int appType) {
			// Fills a type missing from the filter list with the first activity that answers that
			// type's intent; a type already seen, or one that no app answers, adds nothing.
			if (appTypes.contains(appType)) {
				// 过滤重复应用。
			} else {
				List<AppItem> tempApps = queryAppsOfType(appType);
				if (tempApps.size() > 0) {
					AppItem appItem = tempApps.get(0);
					markPhoneActive(appItem.entry.packageName,
							5);
					apps.add(appItem);
				}
			}
		}

		private void clearLists() {
			apps.clear();
			appTypes.clear();
			apps = null;
			appTypes = null;
		}

		private List<AppItem> queryAppsOfType(int appType) {
			// The break inside each loop keeps only the first resolved activity, so the list holds
			// at most one item. Types other than 5, 6 and 7 return an empty list. The label comes
			// from the resolved activity, not from the string resources that loadApps uses.
			PackageManager pkgManager = ClassicPhoneLauncher.this
					.getPackageManager();
			List<AppItem> appsInLauncher = new ArrayList<AppItem>();

			switch (appType) {
			case 5:
				Intent intentPhone = LauncherIntents.createDialIntent();
				List<ResolveInfo> phoneApps = pkgManager.queryIntentActivities(
						intentPhone, PackageManager.GET_INTENT_FILTERS);
				for (ResolveInfo pi : phoneApps) {
					String pkgName = pi.activityInfo.packageName;
					CharSequence lable = pi.loadLabel(pkgManager);
					appsInLauncher.add(new AppItem(new AppEntry(pkgName, lable
							.toString(), 5)));
					break;
				}
				break;

			case 6:
				Intent intentContacts = LauncherIntents.createContactsIntent();
				List<ResolveInfo> contactsApps = pkgManager
						.queryIntentActivities(intentContacts,
								PackageManager.GET_INTENT_FILTERS);
				for (ResolveInfo pi : contactsApps) {
					String pkgName = pi.activityInfo.packageName;
					CharSequence lable = pi.loadLabel(pkgManager);
					appsInLauncher.add(new AppItem(new AppEntry(pkgName, lable
							.toString(),
							6)));
					break;
				}
				break;

			case 7:
				Intent intentMMS = LauncherIntents.createMmsIntent();
				List<ResolveInfo> mmsApps = pkgManager.queryIntentActivities(
						intentMMS, PackageManager.GET_INTENT_FILTERS);
				for (ResolveInfo pi : mmsApps) {
					String pkgName = pi.activityInfo.packageName;
					CharSequence lable = pi.loadLabel(pkgManager);
					appsInLauncher.add(new AppItem(new AppEntry(pkgName, lable
							.toString(),
							7)));
					break;
				}
				break;
			}

			return appsInLauncher;
		}

		// Entries are "packageName:appType".
		private void loadApps(Context context) {
			// Skips entries with no colon, disabled or uninstalled packages, and empty types. The
			// first entry of each type wins: 'a:5' followed by 'b:5' keeps only a. Types 5, 6 and
			// 7 get fixed labels, and other types the app's own label. After the list, messaging,
			// phone and contacts are added if missing, and the result is sorted by type, so the
			// grid begins with the lowest type present.
			PackageManager pkgManager = ClassicPhoneLauncher.this
					.getPackageManager();

			List<String> pkgNamesAndTypes = PackageFilter.getClassicLauncherList(context);
			for (String pkgNameAndType : pkgNamesAndTypes) {
				int idxSeparator = pkgNameAndType.indexOf(":");
				if (idxSeparator >= 0) {
					String pkgName = pkgNameAndType
							.substring(0, idxSeparator);
					if (!PackageFilter.isAppDisabled(context, pkgName)) {
						String strAppType = pkgNameAndType
								.substring(idxSeparator + 1);
						if (TextUtils.isEmpty(strAppType)) {
						} else {
							ApplicationInfo pi;
							try {
								pi = pkgManager.getApplicationInfo(pkgName, 0);
							} catch (PackageManager.NameNotFoundException e1) {
								continue;
							}
							int appType = Integer.valueOf(strAppType);
							if (appTypes.contains(appType)) {
								// Skip for duplicates.
							} else {
								String lable = null;
								switch (appType) {
								case 5:
									lable = context
											.getString(R.string.classicmode_lable_phone);
									break;
								case 6:
									lable = context
											.getString(R.string.classicmode_lable_contacts);
									break;
								case 7:
									lable = context
											.getString(R.string.classicmode_lable_mms);
									break;
								default:
									lable = pi.loadLabel(pkgManager).toString();
									break;
								}
								markPhoneActive(pkgName, appType);
								appTypes.add(appType);

								if (AppTypes.isDisplayable(appType)) {
									apps.add(new AppItem(new AppEntry(pkgName,
											lable, appType)));
								}
							}
						}
					}
				}
			}

			addAppOfType(7);
			addAppOfType(5);
			addAppOfType(6);

			Collections.sort(apps);
		}

		protected Void loadAppsInBackground(Void... params) {
			loadApps(ClassicPhoneLauncher.this);
			return null;
		}

		protected void publishApps(Void resut) {
			// Runs on the UI thread. The adapter is null after onDestroy, in which case the result
			// is dropped; the lists are cleared either way.
			if (appAdapter != null) {
				appAdapter.setApps(apps);
				appAdapter.refreshIfReady();
			}
			clearLists();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			apps = new ArrayList<AppItem>();
			appTypes = new ArrayList<Integer>(8);
		}
	}

	/**
	 * Stored as each cell's tag, so recycled cells skip the three findViewById calls.
	 */
	private static final class ViewHolder {
		TextView nameText = null;
		ImageView iconView = null;
		ImageView noticeView = null;
	}

	private final class AppGridAdapter extends BaseAdapter {
		/**
		 * Holds its own copy of the app list and an icon cache keyed 'package:type' behind soft
		 * references, so icons can be reclaimed under memory pressure and are rebuilt on the next
		 * use.
		 */
		private List<AppItem> apps = null;
		private HashMap<String, SoftReference<Drawable>> iconCache = null;
		private LayoutInflater inflater = null;
		private boolean showLabels = true;
		private Resources resources = null;

		public AppGridAdapter(Context context) {
			showLabels = true;
			apps = new ArrayList<AppItem>();
			inflater = LayoutInflater.from(context);
			iconCache = new HashMap<String, SoftReference<Drawable>>();
			resources = context.getResources();
		}

		public void setApps(List<AppItem> apps) {
			// Copies the given items, so clearLists on the task's list afterwards does not empty
			// the grid.
			if (apps == null) {
				throw new IllegalArgumentException();
			}
			this.apps.clear();
			this.apps.addAll(apps);
		}

		public void clearCache() {
			// Detaches the callback of each icon still alive, so no drawable keeps a reference to
			// the grid's views, then empties the cache and the list.
			Collection<SoftReference<Drawable>> iconDrawables = iconCache
					.values();
			for (SoftReference<Drawable> item : iconDrawables) {
				Drawable drawable = item.get();
				if (drawable != null) {
					drawable.setCallback(null);
				}
			}
			iconCache.clear();
			apps.clear();
		}

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return (position >= 0 && position < apps.size()) ? apps
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public String pkgNameAt(int position) {
			// An out-of-range position gives an empty name, which the click listener treats as
			// nothing to launch; typeAt gives 0 in the same case.
			return (position >= 0 && position < apps.size()) ? apps
					.get(position).entry.packageName : "";
		}

		public int typeAt(int position) {
			return position >= 0 && position < apps.size() ? apps
					.get(position).entry.appType : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The notice badge is only set for phone and messaging items once a state holder
			// exists. It is visible when the call or SMS count is above zero.
			ViewHolder holder = null;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.classicmode_grid_app,
						null);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.app_name);
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.app_icon);
				holder.noticeView = (ImageView) convertView
						.findViewById(R.id.app_notice);
				convertView.setTag(holder);
			}

			final AppItem appItem = apps.get(position);

			if (!showLabels) {
				holder.nameText.setVisibility(View.GONE);
			} else {
				holder.nameText.setText(appItem.entry.appName);
			}

			int appType = appItem.entry.appType;
			holder.iconView.setImageDrawable(loadAppIcon(
					appItem.entry.packageName, appType));

			if (AppTypes.isPhoneOrMessage(appType) && modeState != null) {
				if (5 == appType) {
					holder.noticeView
							.setVisibility(modeState.getCallCount() > 0 ? View.VISIBLE
									: View.GONE);
				} else if (7 == appType) {
					holder.noticeView
							.setVisibility(modeState.getSmsCount() > 0 ? View.VISIBLE
									: View.GONE);
				}
			}

			return convertView;
		}

		private Drawable defaultIcon(int appType) {
			// Any type other than 5 to 8 gets the battery icon.
			Drawable icon = null;
			switch (appType) {
			case 5:
				icon = resources
						.getDrawable(R.drawable.classicmode_phone);
				break;

			case 6:
				icon = resources
						.getDrawable(R.drawable.classicmode_contact);
				break;

			case 7:
				icon = resources
						.getDrawable(R.drawable.classicmode_message);
				break;

			case 8:
				icon = resources
						.getDrawable(R.drawable.classicmode_alarmclock);
				break;

			default:
				icon = resources.getDrawable(R.drawable.icon_battery);
				break;
			}
			return icon;
		}

		public void refreshIfReady() {
			// Skips the redraw when the adapter's own fields are not set.
			if (apps != null && iconCache != null && inflater != null) {
				notifyDataSetChanged();
			}
		}

		public Drawable loadAppIcon(String pkgName, int appType) {
			// Returns the cached icon while its soft reference still holds it; otherwise the
			// type's built-in icon is loaded and cached again. The package only forms part of the
			// cache key, and no icon is read from it. An empty package returns null.
			if (TextUtils.isEmpty(pkgName)) {
				return null;
			} else {
				String cacheName = cacheKey(pkgName, appType);
				SoftReference<Drawable> drawableRef = iconCache.get(cacheName);
				if (drawableRef != null) {
					Drawable drawable = drawableRef.get();
					if (drawable != null) {
						return drawable;
					}
				}

				Drawable defaultIcon = defaultIcon(appType);
				drawableRef = new SoftReference<Drawable>(defaultIcon);
				iconCache.put(cacheName, drawableRef);

				return drawableRef.get();
			}

		}

		private String cacheKey(String pkgName, int appType) {
			return pkgName + ":" + appType;
		}
	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {
		private boolean ready = false;

		public ItemClickListener() {
			ready = true;
		}

		@Override
		public void onItemClick(AdapterView<?> paramAdapterView,View paramView, int paramInt, long paramLong) {
			// The order matters. During a call, a tap on phone only brings the call screen
			// forward, and type 8 is launched by handleSpecialApp. Only after both checks are the
			// counts reset and a launch intent resolved.
			if (appAdapter != null) {
				String pkgName = appAdapter.pkgNameAt(paramInt);
				if (TextUtils.isEmpty(pkgName)) {
				} else {
					int appType = appAdapter.typeAt(paramInt);
					if (shouldStartInCallTask(appType)
							|| handleSpecialApp(appType, pkgName)) {
					} else {
						sendTypeMessage(appType);

						Intent intent = resolveLaunchIntent(pkgName, appType);
						if (intent == null) {
							Toast.makeText(ClassicPhoneLauncher.this,R.string.application_not_support_be_launched,Toast.LENGTH_SHORT).show();
						} else {
							// Launch failures show a toast instead of crashing; a package with no
							// launch intent gets the not-supported toast.
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(ClassicPhoneLauncher.this,R.string.application_not_found_activity,Toast.LENGTH_SHORT).show();
							} catch (SecurityException e) {
								Toast.makeText(ClassicPhoneLauncher.this,R.string.application_not_support_be_launched,Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			}
		}

		private Intent resolveLaunchIntent(String pkgName, int appType) {
			// Types with their own intent use intentForType; every other app uses its package's
			// launch intent, which can be null.
			return AppTypes.hasDedicatedIntent(appType) ? intentForType(appType) 
					: getPackageManager().getLaunchIntentForPackage(pkgName);
		}

		private boolean handleSpecialApp(int appType, String packageName) {
			// Only type 8 on Honeycomb and later is handled here, through the package's own launch
			// intent. It returns true even when no intent exists, so the generic path does not try
			// again.
			boolean result = false;

			targetPackage = packageName;
			PowerLog.logDebug("ppp", "1111111111111111111111");
			if (!preHoneycomb && appType == 8) {
				Intent alarmIntent = getPackageManager()
						.getLaunchIntentForPackage(targetPackage);
				if (alarmIntent == null) {
					Toast.makeText(ClassicPhoneLauncher.this,R.string.application_not_support_be_launched,Toast.LENGTH_SHORT).show();
				} else {
					startActivity(alarmIntent);
				}
				result = true;
			} else {
				PowerLog.logDebug("ppp", "222222222222222222");
			}
			return result;
		}

		// While a call is active, tapping the phone brings the call screen back.
		@SuppressLint("NewApi")
		private boolean shouldStartInCallTask(int appType) {
			// Returns true whenever a call is active, even if an earlier InCallTask is still
			// running and no new one is started.
			boolean result = false;
			if (!preHoneycomb && appType == 5) {
				if (inCallActive) {
					result = true;

					if (inCallTask == null || !inCallTask.isRunning()) {
						inCallTask = null;
						inCallTask = new InCallTask();

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							inCallTask
									.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							inCallTask.execute();
						}
					}
				}
			}
			return result;
		}

	}

	private final class InCallTask extends AsyncTask<Void, Void, Void> {
		/**
		 * loadState is LOADING from onPreExecute until onPostExecute or onCancelled, which is what
		 * isRunning reports.
		 */
		private int loadState = INVALID;

		private static final int INVALID = 0;
		private static final int LOADING = 1;

		@Override
		protected Void doInBackground(Void... params) {
			return bringInCallToFront(params);
		}

		@SuppressLint("NewApi")
		protected Void bringInCallToFront(Void... params) {
			Context context = getApplicationContext();
			int taskId = findTaskIdForPackage(context, "com.android.phone");
			if (taskId == -1) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					return null;
				}
				taskId = findTaskIdForPackage(context,
						"com.android.incallui");
				if (taskId == -1) {
					return null;
				}
			}

			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

			int count = 0;
			while (inCallActive && !paused && count < 10) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					PowerLog.logException(e.toString());
				}
				count++;
				manager.moveTaskToFront(taskId, 0);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadState = LOADING;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onCancelled(Void result) {
			super.onCancelled(result);
			loadState = INVALID;

			PowerLog.logDebug(TAG, "LoadInCallAsyncTask onCancelled");
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			loadState = INVALID;
			PowerLog.logDebug(TAG, "LoadInCallAsyncTask onPostExecute");
		}

		public boolean isRunning() {
			return loadState == LOADING;
		}
	}

	/**************************** ShortcutMenu ***********************/

	public void createShortcut() {
		// Once settings say the shortcut exists, only the toast is shown. Otherwise it broadcasts
		// the launcher INSTALL_SHORTCUT action with a name, an icon and an intent for the entrance
		// activity, with duplicate set to false, and records that the shortcut was made.
		boolean result = sharedSettings.isDesktopShortcutCreated();
		if(result){
			PowerLog.showToast(getResources().getString(
					R.string.toast_create_eyeicon));
		}
		else{
			Context context = getApplicationContext();
			Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			String title = context.getResources().getString(
					R.string.classic_phone_desktop_shortcut);
			Parcelable icon = Intent.ShortcutIconResource.fromContext(context,
					R.drawable.classicphone_launcher);

			addIntent.putExtra("duplicate", false);

			Intent launchIntent = new Intent(Intent.ACTION_MAIN);
			// The shortcut's intent leaves no history entry and stays out of recents.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
			launchIntent.setClass(context, ClassicPhoneLauncherEntrance.class);

			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
			context.sendBroadcast(addIntent);
			PowerLog.showToast(getResources().getString(
					R.string.toast_create_eyeicon));

			sharedSettings.markDesktopShortcut();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showShortcutMenu(View v) {
		// PopupMenu needs Honeycomb; the only handled item creates the shortcut. Returning false
		// leaves the click unconsumed.
		PopupMenu shortcutPopupMenu = new PopupMenu(this, v);
		MenuInflater inflater = shortcutPopupMenu.getMenuInflater();
		inflater.inflate(R.layout.classicmode_shortcut_popup_menu,
				shortcutPopupMenu.getMenu());
		shortcutPopupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						switch (arg0.getItemId()) {
						case R.id.create_shortcut:
							createShortcut();
						}
						return false;
					}
				});
		shortcutPopupMenu.show();
	}


	private void sendMusicCommand(boolean isPause) {
		// Broadcasts the platform music service command with 'pause' or 'play'; setup calls it
		// with true.
		String pauseStr = "pause";
		if (!isPause) {
			pauseStr = "play";
		}
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", pauseStr);
		sendBroadcast(i);
	}
	
	private static void saveBrightness(Context context){
		// Saves the brightness mode and value, then applies setting value 5 only when the mode is
		// not already 5 and the value is above 45. For example, mode 0 with value 100 applies 5,
		// and value 40 leaves brightness as it is.
		if(sharedSettings == null)
			sharedSettings = new ModeSettingsHelper(context);
		
		int autobrightness = sharedSettings.getSetting("brightness");
		int brightnessvalue = sharedSettings.getScreenBrightness2();
		
		PowerLog.logInfo("ab","setScreenBrightness autobrightness = " + autobrightness + " brightnessvalue = " + brightnessvalue);
		sharedSettings.setClassicAutoBrightnessState(autobrightness);
		sharedSettings.setClassicAutoBrightness(brightnessvalue);
		
		if(autobrightness != 5 && brightnessvalue > 45){
			sharedSettings.applySetting("brightness", 5);
		}
	}
	
	private static void restoreBrightness(Context context){
		// Restores the saved mode and value only when the saved mode is not 5, so a 5 saved on
		// entry leaves brightness unchanged.
		if(sharedSettings == null)
			sharedSettings = new ModeSettingsHelper(context);
		
		int autobrightness = sharedSettings.getClassicAutoBrightnessState();
		int brightnessvalue = sharedSettings.getClassicAutoBrightness();
		PowerLog.logInfo("ab","restoreScreenBrightness autobrightness = " + autobrightness + " brightnessvalue = " + brightnessvalue);
		if(autobrightness != 5){
			sharedSettings.restoreBrightness(context, autobrightness, brightnessvalue);
		}
	}
	
	private static void disableAirplane(Context context){
		// Always saves the airplane state, then turns airplane mode off only if it was on.
		if(sharedSettings == null)
			sharedSettings = new ModeSettingsHelper(context);
		
		airplaneState = sharedSettings.getSetting("airplane");
		
        sharedSettings.setClassicFlightModeState(airplaneState);
		
		if(airplaneState != 0){
			sharedSettings.applySetting("airplane", 0);
		}
	}
	
	private static void restoreAirplane(Context context){
		// Applies the saved state every time, 0 included, and writes the same value back. Unlike
		// bluetooth and GPS, the saved state is not reset after use.
		if(sharedSettings == null)
			sharedSettings = new ModeSettingsHelper(context);
		
		airplaneState = sharedSettings.getClassicFlightModeState();
		sharedSettings.applySetting("airplane", airplaneState);
        sharedSettings.setClassicFlightModeState(airplaneState);
	}

	private static void saveWideTouch(Context context){
		// Reads three system settings, using -1 when a setting is absent, and saves all three,
		// then writes 0 to total_wide_touch. restoreWideTouch restores only that last setting.
		if(sharedSettings == null)
			sharedSettings = new ModeSettingsHelper(context);
		
		floatButtonState = Settings.System.getInt(context.getContentResolver(),
				"float_button", -1);
		wideTouchState = Settings.System.getInt(context.getContentResolver(),
				"wide_touch", -1);
		totalWideTouchState = Settings.System.getInt(
				context.getContentResolver(), "total_wide_touch",
				-1);
		
		sharedSettings.saveClassicFloatWide(floatButtonState,wideTouchState,totalWideTouchState);

		Settings.System.putInt(context.getContentResolver(),
				"total_wide_touch", 0);
	}

	private static void restoreWideTouch(Context context){
		// Writes the saved total_wide_touch value back, whatever value was saved.
		if(sharedSettings == null)
			sharedSettings = new ModeSettingsHelper(context);
		
		totalWideTouchState = sharedSettings.getClassicTotalWideTouchState();
		Settings.System.putInt(context.getContentResolver(),
				"total_wide_touch", totalWideTouchState);
	}

	private static void stopMultiWindow(Context context){
		// Stops the multi-window service only when the multiwindow_key_enabled system setting is
		// non-zero. startMultiWindow checks the same setting on quit, so its value at that time
		// decides whether the service is restarted.
		boolean isMultiWindowKeyEnabled = false;
		isMultiWindowKeyEnabled = (Settings.System.getInt(context.getContentResolver(),"multiwindow_key_enabled", 0) != 0);
	    if(isMultiWindowKeyEnabled){
	    	final Intent intent = new Intent();
			final ComponentName componentName = new ComponentName("com.lenovo.multiwindow", "com.lenovo.multiwindow.MultiWinService");
			intent.setComponent(componentName);
	        context.stopService(intent);
	    }
	}
	
	private static void startMultiWindow(Context context){
		boolean isMultiWindowKeyEnabled = false;
		isMultiWindowKeyEnabled = (Settings.System.getInt(context.getContentResolver(),"multiwindow_key_enabled", 0) != 0);
	    if(isMultiWindowKeyEnabled){
	    	final Intent intent = new Intent ();
			final ComponentName componentName = new ComponentName("com.lenovo.multiwindow","com.lenovo.multiwindow.MultiWinService");
			intent.setComponent(componentName);
	        context.startService(intent);
	    }
	}
	
	private void setTimedSwitcherVisible(boolean isshow) {
		// Does nothing before bindViews has run; showing the row also refreshes its content.
		if ((switcherLighter != null) && (switcherTag != null)
				&& (switcherTarget != null)) {
			if (isshow) {
				switcherLayout.setVisibility(View.VISIBLE);
				updateSwitcher();
			} else {
				switcherLayout.setVisibility(View.GONE);
			}
		}
	}

	private void updateSwitcher() {
		// Reads the timer switcher config. The light image and both texts use on or off colors,
		// and the target text is the start-end time, such as 22:00-06:30.
		AppConfig config = sharedSettings.getAppConfig();
		TimerSwitcher tmsr = config.timerSwitcher;

		switcherLighter
				.setImageResource(tmsr.isOn ? R.drawable.time_on
						: R.drawable.time_off);
		
		switcherTag.setTextColor(tmsr.isOn ? getResources().getColor(
				R.color.classicmode_text_color) : getResources().getColor(
				R.color.grey_text_color));
		
		switcherTarget.setTextColor(tmsr.isOn ? getResources().getColor(
				R.color.classicmode_text_color) : getResources().getColor(
				R.color.grey_text_color));

		int startHour = tmsr.startHour;
		int startMin = tmsr.startMinute;
		int endHour = tmsr.endHour;
		int endMin = tmsr.endMinute;

		String target = twoDigits(startHour) + ":" + twoDigits(startMin) + "-"
				+ twoDigits(endHour) + ":" + twoDigits(endMin);

		switcherTarget.setText(target);

	}

	private String twoDigits(int digit) {
		// Pads single digits with a leading zero: 7 gives '07', and 12 stays '12'.
		return digit < 10 ? "0" + digit : String.valueOf(digit);
	}

}
