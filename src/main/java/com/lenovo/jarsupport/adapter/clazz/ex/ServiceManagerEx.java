/*
 * Calls the hidden ServiceManager.getService by reflection through one shared wrapper instance,
 * returning the named service's binder, or null when the method cannot be found.
 */
package com.lenovo.jarsupport.adapter.clazz.ex;

import android.os.IBinder;

import com.lenovo.jarsupport.adapter.base.PortingClass;

public class ServiceManagerEx extends PortingClass {

    private static ServiceManagerEx staticServiceManagerEx = new ServiceManagerEx();
    public ServiceManagerEx() {
        super("android.os.ServiceManager");
    }

    public static IBinder getService(String servicename){
        return staticServiceManagerEx.invokeStaticMethod("getService", new Class[]{String.class}, IBinder.class,servicename);
    }

}
