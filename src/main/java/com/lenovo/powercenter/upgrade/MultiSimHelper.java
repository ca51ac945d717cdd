/*
 * Reaches a multi-SIM utility class through reflection and exposes its phone count, per-slot SIM
 * state, per-slot subscriber ids and data subscriber id. One shared instance holds the resolved
 * class and object. When either could not be resolved, or a call fails, each method logs and
 * returns null or 0 instead of throwing.
 */
package com.lenovo.powercenter.upgrade;

import android.content.Context;

import com.lenovo.powercenter.util.PowerLog;

import java.lang.reflect.Method;

public class MultiSimHelper {

    private static MultiSimHelper instance = null;

    private static boolean multiSimEnabled = false;
    private static boolean multiSimChecked = false;

    private Class<?> utilsClass = null;
    private Object utilsInstance = null;

    /**
     * A null context returns the existing instance, which is null if none has been created yet.
     * Only the context of the first non-null call is used.
     */
    public static MultiSimHelper getInstance(Context context) {
    	
        if (context == null ) {
            return instance;
        }
        
        if (instance == null ) {
            instance = new MultiSimHelper(context);
        }
        return instance;
    }

    /**
     * Any failure leaves utilsClass or utilsInstance null, which makes every later call return its
     * default result.
     */
    private MultiSimHelper(Context context) {
        try {
            utilsClass = Class.forName("android.provider.MultiSIMUtils");
            Method m = utilsClass.getMethod("getDefault", Context.class);
            utilsInstance = m.invoke(null, context);
        } catch (Exception ex) {
            PowerLog.logError("MultiSimHelper", "Exception occured while initializing: " + ex.getMessage());
        }
    }

    public String getDataSubscriberId() {

        if (utilsClass == null || utilsInstance == null) {
            return null;
        }

        String imsi = null;
        try {
            Method m = utilsClass.getMethod("getDataSubscriberId");
            imsi = (String) m.invoke(utilsInstance);
        } catch (Exception e) {
            PowerLog.logErrorWithThrowable("MultiSimHelper",e.getMessage(),e);
        }

        return imsi;
    }

    public int getPhoneCount() {

        if (utilsClass == null || utilsInstance == null) {
            return 0;
        }

        int phoneCount = 0;
        try {
            Method m = utilsClass.getMethod("getPhoneCount");
            phoneCount = ((Integer) m.invoke(utilsInstance)).intValue();
        } catch (Exception e) {
            PowerLog.logErrorWithThrowable("MultiSimHelper",e.getMessage(),e);
        }
       
        return phoneCount;
    }

    public int getSimState(int slotId) {

        if (utilsClass == null || utilsInstance == null) {
            return 0;
        }

        int state = 0;

        try {
            Method m = utilsClass.getMethod("getSimState", int.class);
            state = ((Integer) m.invoke(utilsInstance, slotId)).intValue();
        } catch (Exception ex) {
            PowerLog.logErrorWithThrowable("MultiSimHelper",ex.getMessage(),ex);
        }

        return state;

    }

    public String getSubscriberId(int slotId) {

        if (utilsClass == null || utilsInstance == null) {
            return null;
        }

        String sid = null;

        try {
            Method m = utilsClass.getMethod("getSubscriberId", int.class);
            sid = (String) m.invoke(utilsInstance, slotId);
        } catch (Exception ex) {
            PowerLog.logErrorWithThrowable("MultiSimHelper",ex.getMessage(),ex);
        }

        return sid;

    }

    /**
     * The first answer is kept in static fields for the life of the process. A phone count of 0
     * from a failed lookup therefore makes this false for good.
     */
    public boolean isMultiSim() {
        if (multiSimChecked)
            return multiSimEnabled;

        multiSimChecked = true;
        int phoneCount = getPhoneCount();
        multiSimEnabled = phoneCount > 1 ? true : false;

        return multiSimEnabled;
    }

}
