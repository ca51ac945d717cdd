/*
 * Reaches the platform's android.provider.MultiSIMUtils through reflection, using one shared
 * instance. The constructor obtains the utility object through the static getDefault(Context).
 * Each query reflectively calls a method on that object and returns null or 0 when the class is
 * unavailable or the call fails. isMultiSim caches its answer in static fields, so later calls
 * skip the lookup.
 */
package com.lenovo.powercenter.utils;

import android.content.Context;

import java.lang.reflect.Method;

public class MultiSimHelper {

	private static MultiSimHelper sInstance = null;
	private static boolean sIsMultiSimChecked = false;
	private static boolean sIsMultiSim = false;
	private Class<?> clazz = null;
	private Object mUtils = null;

	/**
	 * A null context never creates an instance: it returns the existing one, or null before the
	 * first call that has a context.
	 */
	public static MultiSimHelper getInstance(Context context) {
		if (context == null) {
			return sInstance;
		}

		if (sInstance == null) {
			sInstance = new MultiSimHelper(context);
		}

		return sInstance;
	}

	/**
	 * Any failure only logs. It leaves clazz or mUtils null, which makes every getter return its
	 * default.
	 */
	private MultiSimHelper(Context context) {
		try {
			clazz = Class.forName("android.provider.MultiSIMUtils");

			Method getDefaultMethod = clazz.getMethod("getDefault",
					new Class[] { Context.class });
			mUtils = getDefaultMethod.invoke(null, new Object[] { context });
		} catch (Exception e) {
			PowerLog.e("MultiSimHelper",
					"Exception occured while initializing: " + e.getMessage());
		}
	}

	public String getDataSubscriberId() {
		String dataId = null;
		if (clazz != null && mUtils != null) {
			try {
				Method getDataSubIdMethod = clazz.getMethod(
						"getDataSubscriberId", new Class<?>[]{});
				dataId = ((String) getDataSubIdMethod.invoke(mUtils,
						(Object[]) null));
			} catch (Exception e) {
				PowerLog.e("MultiSimHelper", e.getMessage(), e);
			}
		}
		return dataId;
	}

	public int getPhoneCount() {
		int result = 0;
		if (clazz != null && mUtils != null) {
			try {
				Method getPhoneCountMethod = clazz.getMethod("getPhoneCount",
						new Class[] {});
				result = ((Integer) getPhoneCountMethod.invoke(mUtils,
						new Object[] {})).intValue();
			} catch (Exception e) {
				PowerLog.e("MultiSimHelper", e.getMessage(), e);
			}
		}

		return result;
	}

	public int getSimState(int mSlot) {
		int state = 0;
		if (clazz != null && mUtils != null) {
			try {
				Method getSimStateMethod = clazz.getMethod("getSimState",
						new Class[] { Integer.TYPE });
				// The slot is passed as a primitive int, matching the Integer.TYPE signature
				// looked up above.
				state = ((Integer) getSimStateMethod.invoke(mUtils,
						new Object[] { Integer.valueOf(mSlot) })).intValue();
			} catch (Exception e) {
				PowerLog.e("MultiSimHelper", e.getMessage(), e);
			}
		}
		return state;
	}

	public String getSubscriberId(int mSlot) {
		String subId = null;
		if (clazz != null && mUtils != null) {
			try {
				Method getSubIdMethod = clazz.getMethod("getSubscriberId",
						new Class[] { Integer.TYPE });
				subId = ((String) getSubIdMethod.invoke(mUtils,
						new Object[] { Integer.valueOf(mSlot) }));
			} catch (Exception e) {
				PowerLog.e("MultiSimHelper", e.getMessage(), e);
			}
		}
		return subId;
	}

	/**
	 * After the first call, the answer is kept for the life of the process. A count of 0 from a
	 * failed lookup is therefore cached as false too. For example, a count of 2 gives true, and 1
	 * or 0 gives false.
	 */
	public boolean isMultiSim() {
		if (sIsMultiSimChecked) {
			return sIsMultiSim;
		}

		sIsMultiSimChecked = true;
		int cardCount = getPhoneCount();
		sIsMultiSim = cardCount > 1;
		return sIsMultiSim;
	}

}
