package com.lenovo.jarsupport.adapter.base;

import java.lang.reflect.Method;

/**
 * Pairs a reflected method of a PortingClass with the arguments for its next invoke. Any failure
 * of the call is printed and gives null.
 */
public class PortingMethod {
	private PortingClass owner = null;
	private Method method = null;
	private Object[] args = null;

	public PortingMethod(PortingClass portingClass, Method portingMethod) {
		owner = portingClass;
		method = portingMethod;
	}

	public PortingMethod setInvokeParams(Object... params) {
		args = params;
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T> T invoke(Object target, Class<T> returnType) {
		try {
			if (method != null)
				return args == null ? (T) method.invoke(target) : (T) method.invoke(target, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
