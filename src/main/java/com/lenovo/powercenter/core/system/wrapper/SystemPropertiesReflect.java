/*
 * Reads system properties by calling android.os.SystemProperties.get(String) reflectively on one
 * shared instance; getProperty returns null when the lookup or call fails.
 */
package com.lenovo.powercenter.core.system.wrapper;

import com.lenovo.powercenter.core.reflect.ReflectClass;

public class SystemPropertiesReflect extends ReflectClass {

	private static SystemPropertiesReflect instance = new SystemPropertiesReflect();

	public SystemPropertiesReflect() {
		super("android.os.SystemProperties");
	}

	public static String getProperty(String prop) {
		return instance.callMethod("get", new Class<?>[] { String.class },
				String.class, prop);
	}
}
