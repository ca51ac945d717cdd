/*
 * Runs as a command-line tool that carries out one device-maintenance action named by its first
 * argument, using the second argument as that action's input. main stores the arguments in static
 * fields before run reads them and dispatches. The actions copy a package list file from external
 * storage into the cache directory, force-stop apps, clear an app's cache, release wake locks,
 * shut the device down, or run dumpsys and save a filtered or reformatted part of its output to a
 * file in a given directory. Failures are logged and the action simply ends.
 */
package com.lenovo.powercenter;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.pm.IPackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.IPowerManager;
import android.os.Power;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LFS {

	// /////////////////////////////////////////////////////Argument
	// Parameters///////////////////////////////////////////////

	private static final String KEY_COPYFILE = "-cpfile";
	private static final String KEY_STOP_PKG = "-fs";
	private static final String KEY_CLEAR_DATA = "-cc";

	private static final String KEY_REMOVE_WAKELOCK = "-rmwl";
	private static final String KEY_AIRPLANE = "airplane";
	private static final String KEY_SHUTDOWN = "-sd";
	private static final String KEY_POWER_MANAGER_SERVICE = "PowerManagerService";

	private static final String KEY_DUMP_SYSTEM_WAKELOCK = "-dp";
	private static final String KEY_DUMP_WAKELOCK_DETAIL = "-dpwl";
	private static final String KEY_DUMP_ALARM = "-dpalarm";

	/**
	 * The pairs below mark where the wake lock dump section starts and stops, in the two output
	 * layouts dumpsys power can produce.
	 */
	private static final String DUMPSYS_KEY1 = "mPokeLocks.size";
	private static final String DUMPSYS_KEY2 = "mLocks.size";
	private static final String DUMPSYS_TYPE2_KEY1 = "Suspend Blockers: size";
	private static final String DUMPSYS_TYPE2_KEY2 = "Wake Locks: size";

	private static final String DUMP_WAELOCK_FILE = "wakelocks";
	private static final String DUMP_ALARM_FILE = "alarms";
	private static final String DUMP_ALARM_TITLE = "Alarm Stats:";
	private static final String DUMP_ALARM_KEY = "wakeups";
	private static final String DUMP_ALARM_KEY_RUNNING = "running,";

	private static final String WLFILE = "wlfile";
	
	private static final String TAG = "LFS";

	// /////////////////////////////////////////////////////Member
	// Parameters///////////////////////////////////////////////
	private static int mArgcnt;
	/**
	 * Set only by main; run reads these, so run must come after main has filled them.
	 */
	private static String[] mArgs;
	/**
	 * Looked up from the package service when the object is built.
	 */
	private final IPackageManager mPkgMgr = IPackageManager.Stub
			.asInterface(ServiceManager.getService("package"));

	/**
	 * Both paths are joined to names by plain string concatenation, so cachePath must end in a
	 * slash and sdPath must start and end with one.
	 */
	public String cachePath = "/cache/";
	public String sdPath = "/powercenter/";

	public static void main(String[] args) {
		try {
			mArgcnt = args.length;
			mArgs = args;
			// Only IllegalArgumentException is caught here; other runtime exceptions from run are
			// not handled.
			new LFS().run();
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public void run() {
		Log.d(TAG, "LFS run");
		// Two arguments are needed even for commands that ignore the second, such as -cpfile,
		// -rmwl and -sd.
		if (mArgcnt < 2) {
			Log.e(TAG, "Args is less than 2 mArgs[0] ="
					+ (mArgcnt > 0 ? mArgs[0] : null));
			return;
		}

		String str1 = mArgs[0];
		String str2 = mArgs[1];
		Log.i(TAG, "run str1 = " + str1 + "str2 = " + str2 + "mArgcnt = "
				+ mArgcnt);

		// Flags match without regard to case; an unknown flag does nothing.
		if (KEY_COPYFILE.equalsIgnoreCase(str1)) {
			copyFile();
		} else if (KEY_STOP_PKG.equalsIgnoreCase(str1)) {
			forceStop(str2);
		} else if (KEY_CLEAR_DATA.equalsIgnoreCase(str1)) {
			clearCachedUserData(str2);
		} else if (KEY_REMOVE_WAKELOCK.equalsIgnoreCase(str1)) {
			removeWakeLock();
		} else if (KEY_DUMP_SYSTEM_WAKELOCK.equalsIgnoreCase(str1)) {
			dumpWakeLock(str2);
		} else if (KEY_DUMP_WAKELOCK_DETAIL.equalsIgnoreCase(str1)) {
			dumpWakelockDetail(str2);
		} else if (KEY_DUMP_ALARM.equalsIgnoreCase(str1)) {
			dumpAlarm(str2);
		} else if (KEY_SHUTDOWN.equalsIgnoreCase(str1)) {
			shutDown();
		}
	}

	private void clearCachedUserData(String packageName) {
		try {
			// A null observer means no callback reports when the cache deletion finishes.
			mPkgMgr.deleteApplicationCacheFiles(packageName, null);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private void copyFile() {
		final String fileName = "app_package.txt";
		File cacheFile = new File(cachePath + fileName);
		File catchDir = new File(cachePath);
		if (!catchDir.exists()) {
			catchDir.mkdirs();
		}
		// The old cache copy is removed before the source is checked, so if the source is missing,
		// nothing is left in the cache.
		if (cacheFile.exists()) {
			cacheFile.delete();
		}
		File sdDir = new File(Environment.getExternalStorageDirectory()
				+ sdPath);
		if (!sdDir.exists()) {
			Log.i(TAG, "sdDir not exist ,cancel!");
			return;
		} else {
			File sdFile = new File(Environment.getExternalStorageDirectory()
					+ sdPath + fileName);
			if (!sdFile.exists()) {
				Log.i(TAG, "sdFile not exist ,cancel!");
				return;
			}
		}
		InputStream in = null;
		FileOutputStream out = null;
		try {
			// FileOutputStream would also create the file; the copy then runs in 2048-byte chunks
			// until read returns -1.
			cacheFile.createNewFile();
			in = new FileInputStream(Environment.getExternalStorageDirectory()
					+ sdPath + fileName);
			out = new FileOutputStream(cachePath + fileName);
			byte[] buffer = new byte[2048];
			int len = -1;
			while (true) {
				len = in.read(buffer);
				if (-1 == len)
					break;
				out.write(buffer, 0, len);
				Log.i(TAG, "buffer = " + buffer.toString() + " len = " + len);
			}
			Log.i(TAG, "len = " + len);
		} catch (IOException e) {
			Log.i(TAG, "copyFile Error = " + e.toString());
		} finally {
			try {
				if (null != in) {
					in.close();
				}
				if (null != out) {
					out.flush();
					out.close();
				}

			} catch (Exception e) {

				Log.i(TAG, "final error = " + e.toString());
			}
		}
	}

	private void dumpWakeLock(String path) {
		BufferedReader bfReader = null;
		FileWriter output = null;
		Process p = null;

		try {
			File wlfile = new File(path + "/" + WLFILE);
			if (wlfile.exists()) {
				wlfile.delete();
			}
			wlfile.createNewFile();
			Runtime.getRuntime().exec(
					new String[] { "chmod", "777", wlfile.getAbsolutePath() });

			// The flag is cleared before the write and set after it, so neither the start header
			// nor the stop header is written. Blank lines are skipped. A later start header begins
			// copying again.
			p = Runtime.getRuntime().exec("dumpsys power");
			output = new FileWriter(wlfile);
			bfReader = new BufferedReader(new InputStreamReader(
					p.getInputStream()));

			String line = null;
			boolean isStartAnaylse = false;
			while ((line = bfReader.readLine()) != null) {
				if (line.startsWith(DUMPSYS_KEY1)
						|| line.startsWith(DUMPSYS_TYPE2_KEY1)) {
					isStartAnaylse = false;

				}

				if (isStartAnaylse && (!"".equals(line))) {
					// The added newline does not affect the startsWith check below.
					line += "\n";
					output.write(line, 0, line.length());
					output.flush();
				}

				if (line.startsWith(DUMPSYS_KEY2)
						|| line.startsWith(DUMPSYS_TYPE2_KEY2)) {
					isStartAnaylse = true;

				}
			}

		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {

			try {
				if (null != output) {
					output.close();
				}
				if (null != bfReader) {
					bfReader.close();
				}

			} catch (IOException e1) {
			}
			if (null != p) {
				p.destroy();
			}

		}
	}

	private void dumpWakelockDetail(String path) {
		BufferedReader bfReader = null;
		FileWriter output = null;
		Process p = null;

		try {
			File wlfile = new File(new File(path), DUMP_WAELOCK_FILE);
			if (wlfile.exists()) {
				wlfile.delete();
			}
			wlfile.createNewFile();

			output = new FileWriter(wlfile);
			Runtime.getRuntime().exec(
					new String[] { "chmod", "777", wlfile.getAbsolutePath() });

			p = Runtime.getRuntime().exec("dumpsys power");
			bfReader = new BufferedReader(new InputStreamReader(
					p.getInputStream()));

			String line = null;
			boolean bDumpWakelockTitleFound = false;
			// Only the first wake lock section is converted: copying starts after the Wake Locks
			// header and stops at the first blank line or the Suspend Blockers header.
			while ((line = bfReader.readLine()) != null) {
				if (bDumpWakelockTitleFound) {
					if (TextUtils.isEmpty(line.trim())
							|| line.startsWith(DUMPSYS_TYPE2_KEY1)) {
						break;
					}

					line = processWakelocknfo(line);
					line += "\n";
					output.write(line, 0, line.length());
				} else if (line.startsWith(DUMPSYS_TYPE2_KEY2)) {
					bDumpWakelockTitleFound = true;
				}

				// The file is flushed on every line read, including lines before the header.
				output.flush();
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {

			try {
				if (null != output) {
					output.close();
				}
				if (null != bfReader) {
					bfReader.close();
				}

			} catch (IOException e1) {
			}
			if (null != p) {
				p.destroy();
			}

		}
	}

	/**
	 * Turns one wake lock line into uid, tag and type fields. For the example below, the type is
	 * the text before the first quote (PARTIAL_WAKE_LOCK). The tag is the text from that quote to
	 * the last "(", with the quotes removed (sync). The uid is the text after "=" in "(uid=1000",
	 * which gives uid=1000;tag=sync;type=PARTIAL_WAKE_LOCK.
	 */
	private String processWakelocknfo(String line) {

		String str = line.trim();
		// ex:PARTIAL_WAKE_LOCK 'sync' (uid=1000, index=16, expire in 29 ms)
		int end = str.indexOf("'");
		int paren = str.lastIndexOf("(");
		// A line with no quote, a "(" before the quote, or no comma after the "(" is returned only
		// trimmed.
		if (end < 0 || paren < end || str.indexOf(",", paren) < 0) {
			return str;
		}
		String type = str.substring(0, end).trim();

		int start = end;
		end = paren;
		String tag = str.substring(start, end).replace("'", "").trim();
		start = end;

		end = str.indexOf(",", start);
		String uid = str.substring(start, end).split("=")[1];
		return "uid=" + uid + ";tag=" + tag + ";type=" + type;
	}

	private void dumpAlarm(String path) {
		BufferedReader bfReader = null;
		FileWriter output = null;
		Process p = null;

		try {
			File wlfile = new File(new File(path), DUMP_ALARM_FILE);
			if (wlfile.exists()) {
				wlfile.delete();
			}
			wlfile.createNewFile();

			output = new FileWriter(wlfile);
			Runtime.getRuntime().exec(
					new String[] { "chmod", "777", wlfile.getAbsolutePath() });

			p = Runtime.getRuntime().exec("dumpsys alarm");
			bfReader = new BufferedReader(new InputStreamReader(
					p.getInputStream()));

			String line = null;
			boolean bDumpAlarmTitleFound = false;

			// After the Alarm Stats title, every line that contains "wakeups" is converted, up to
			// the end of the output.
			while ((line = bfReader.readLine()) != null) {
				if (bDumpAlarmTitleFound) {
					if (line.contains(DUMP_ALARM_KEY)) {
						line = processAlarmInfo(line);
						line += "\n";
						output.write(line, 0, line.length());
					}
				} else if (line.contains(DUMP_ALARM_TITLE)) {
					bDumpAlarmTitleFound = true;
				}
				output.flush();
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {

			try {
				if (null != output) {
					output.close();
				}
				if (null != bfReader) {
					bfReader.close();
				}

			} catch (IOException e1) {
			}
			if (null != p) {
				p.destroy();
			}
		}
	}

	/**
	 * For a line such as "  com.example +1s23ms running, 5 wakeups:", the app name is the text up
	 * to one character before "+" with spaces removed (com.example). The count is the text between
	 * "running," and "wakeups" with spaces removed (5). This gives appName=com.example;times=5.
	 */
	private String processAlarmInfo(String line) {
		String appName = line.substring(0, line.indexOf("+") - 1);
		appName = appName.replace(" ", "");

		int beginPosition = line.indexOf(DUMP_ALARM_KEY_RUNNING)
				+ DUMP_ALARM_KEY_RUNNING.length();
		int endPosition = line.indexOf(DUMP_ALARM_KEY);
		String times = line.substring(beginPosition, endPosition).replace(" ", "");

		return "appName=" + appName + ";times=" + times;
	}

	/**
	 * Takes a comma-separated package list. Reflection picks the forceStopPackage signature by SDK
	 * level: from 17 it passes 0 as the extra int argument. Because the catch is outside the
	 * loops, the first failure skips the remaining packages.
	 */
	private void forceStop(String strArray) {

		Class<?> cls = IActivityManager.class;
		IActivityManager am = ActivityManagerNative.getDefault();
		try {
			// split drops trailing empty entries, but an empty entry between two commas is still
			// passed on.
			String[] stopPkgList = strArray.split(",");

			Method method = null;
			if (Build.VERSION.SDK_INT >= 17) {
				method = cls.getMethod("forceStopPackage", String.class,
						int.class);
				for (String pkg : stopPkgList) {
					method.invoke(am, pkg, 0);
				}
			} else {
				method = cls.getMethod("forceStopPackage", String.class);
				for (String pkg : stopPkgList) {
					method.invoke(am, pkg);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private void removeWakeLock() {
		if (Build.VERSION.SDK_INT >= 17) {
			IPowerManager mPM = IPowerManager.Stub.asInterface(ServiceManager
					.getService("power"));
			if (mPM != null) {
				try {
					// The method is looked up on the runtime class of the service proxy, since it
					// is called through reflection rather than through the interface type.
					Method method = mPM.getClass().getMethod(
							"releaseAllWakeLocks");
					if (method != null) {
						method.invoke(mPM);
					}
				} catch (IllegalArgumentException e) {
					Log.e(TAG, e.getMessage(), e);
				} catch (IllegalAccessException e) {
					Log.e(TAG, e.getMessage(), e);
				} catch (NoSuchMethodException e) {
					Log.e(TAG, e.getMessage(), e);
				} catch (InvocationTargetException e) {
					Log.e(TAG, e.getMessage(), e);
				}

			}
		} else {
			try {
				// Below SDK 17, only the wake lock held under the power service's id is released.
				Power.releaseWakeLock(KEY_POWER_MANAGER_SERVICE);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	private void shutDown() {
		Power.shutdown();
	}
}
