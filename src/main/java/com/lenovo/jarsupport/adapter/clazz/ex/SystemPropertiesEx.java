/*
 * Reads a system property through the hidden SystemProperties.get(String) using a shared
 * reflective wrapper, returning null if that method cannot be found.
 */
package com.lenovo.jarsupport.adapter.clazz.ex;

import com.lenovo.jarsupport.adapter.base.PortingClass;

public class SystemPropertiesEx extends PortingClass {

    private static SystemPropertiesEx systemPropertiesEx = new SystemPropertiesEx();
    public SystemPropertiesEx() {
        super("android.os.SystemProperties");
    }

    public static String get(String key){
        return systemPropertiesEx.invokeStaticMethod("get", new Class[]{String.class}, String.class, key);
    }

}
