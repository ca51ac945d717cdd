/*
 * Loads a class by name at construction and calls its declared methods reflectively for
 * subclasses. findMethod resolves a method declared on that class itself, makes it accessible and
 * wraps it in a ReflectMethod. callMethod chains findMethod, setArgs and invoke. Load and lookup
 * failures are logged and become null results rather than exceptions.
 */
package com.lenovo.powercenter.core.reflect;

import android.util.Log;

import java.lang.reflect.Method;

public class ReflectClass {
	private String className = null;
	private Class<?> clazz = null;
	private Object target = null;

	public ReflectClass(String clazzName) {
		className = clazzName;
		try {
			// If loading fails, clazz stays null and every later findMethod returns null.
			clazz = Class.forName(className);
		} catch (Exception e) {
			Log.v("power", "clazzName:" + clazzName + " can't be loaded!");
			e.printStackTrace();
		}
	}

	ReflectMethod findMethod(String methodName, Class<?>... paramsClass) {
		ReflectMethod reflectMethod = null;
		if (clazz == null) {
			Log.v("power", "ClazzName:" + className + " ,Method:" + methodName
					+ " class not loaded");
			return null;
		}
		try {
			// getDeclaredMethod sees only methods declared on this class, not inherited ones, and
			// setAccessible lets private ones be called.
			Method method = clazz.getDeclaredMethod(methodName, paramsClass);
			method.setAccessible(true);
			reflectMethod = new ReflectMethod(this, method);
		} catch (SecurityException e) {
			Log.v("power", "ClazzName:" + className + " ,Method:" + methodName
					+ " has no permission!");
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			Log.v("power", "ClazzName:" + className + " ,Method:" + methodName
					+ " not found");
			e.printStackTrace();
		}
		return reflectMethod;
	}

	protected <T> T callMethod(String methodName, Class<?>[] paramsClass,
			Class<T> returnType, Object... params) {
		ReflectMethod method = findMethod(methodName, paramsClass);
		Log.v("__POINTINGCLASS", "class:" + className + " methodName:"
				+ methodName + " ,method = " + method);
		if (method == null) {
			return null;
		}
		// static call: no receiver instance
		return method.setArgs(params).invoke(null, returnType);
	}

	@Override
	public String toString() {
		return clazz == null ? "null" : "class:" + clazz.getName();
	}
}
