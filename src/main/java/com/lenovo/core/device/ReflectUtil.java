/*
 * Finds and calls methods by name through reflection, turning any failure into false or null so
 * callers only test the result. Both invoke helpers first require the name among the class's own
 * declared methods, then resolve a public method by exact parameter types, so an inherited method
 * not redeclared is skipped.
 */
package com.lenovo.core.device;

import java.lang.reflect.Method;

public class ReflectUtil {

	public static boolean hasDeclaredMethod(Class<?> clsAuto, String paraName) {
		try {
			Method[] ms = clsAuto.getDeclaredMethods();
			for (Method m : ms) {
				if (paraName.equals(m.getName()))
					return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	public static Object invokeMethod(Object inst, String paraName, Class<?>[] argTypes, Object... param){
		try {
			if (hasDeclaredMethod(inst.getClass(), paraName)) {
				Method method = inst.getClass().getMethod(paraName, argTypes);
				return method.invoke(inst, param);
			}	
		} catch (Exception e) {
		}
		return null;
	}	

	public static Object invokeStaticMethod(String classFullName, String paraName, Class<?>[] argTypes,
			Object... param) {

		try {
			Class<?> cls = Class.forName(classFullName);
			if (hasDeclaredMethod(cls, paraName)) {
				Method method = cls.getMethod(paraName, argTypes);
				return method.invoke(cls, param);
			}
		} catch (Exception e) {
		}

		return null;
	}	
}
