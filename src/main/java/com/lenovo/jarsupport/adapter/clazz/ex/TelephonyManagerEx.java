/*
 * Creates one shared reflective wrapper around TelephonyManager when the class initialises, adding
 * nothing beyond what PortingClass provides.
 */
package com.lenovo.jarsupport.adapter.clazz.ex;

import android.telephony.TelephonyManager;

import com.lenovo.jarsupport.adapter.base.PortingClass;

public class TelephonyManagerEx extends PortingClass {
    
    private static TelephonyManagerEx staticInstance = new TelephonyManagerEx();

    public TelephonyManagerEx() {
        super(TelephonyManager.class.getName());
    }
    
}
