/*
 * Finds android.os.SystemProperties by reflection once, at class load, and keeps its two-argument
 * get method and a set method. getBackgroundDataState uses the stored get method to read
 * persist.backgrounddata.enable.
 */
package com.lenovo.powercenter.settings;

import com.lenovo.powercenter.util.PowerLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * refs: android.os.SystemProperties
 * 
 */
public final class SystemPropertiesReader {

	private static Method getMethod;
	private static Method setMethod;

	static {
		Class<?> systemProperties;
		try {
			systemProperties = Class.forName("android.os.SystemProperties");
			Method[] methods = systemProperties.getMethods();
			// Every public method of SystemProperties is logged at error level during the scan.
			PowerLog.logError("SysProp", "Methods are: ");
			for (Method method : methods) {
				PowerLog.logError("SysProp", "\t" + method);

				String name = method.getName();

				// Only get(String, String), the form getBackgroundDataState calls, is kept.
				if (name.equals("get") && method.getParameterTypes().length == 2) {
					getMethod = method;
				} else if (name.equals("set")) {
					setMethod = method;
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static String getBackgroundDataState() {
		String propertyName = "persist.backgrounddata.enable";
		String defaultValue = "UNKNOW";
		try {
			// The method is static, so the receiver is null. UNKNOW is returned when the property
			// is unset.
			return (String) getMethod.invoke(null, propertyName, defaultValue);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// Reached only after a reflection failure has been printed; the caller gets the same
		// UNKNOW default.
		return defaultValue;
	}

}
