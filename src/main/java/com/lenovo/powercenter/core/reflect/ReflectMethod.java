/*
 * Holds one reflected Method plus the arguments for its next call; setArgs stores them and invoke
 * runs the method, turning any exception into null.
 */
package com.lenovo.powercenter.core.reflect;

import java.lang.reflect.Method;

public class ReflectMethod {
	private ReflectClass owner = null;
	private Method method = null;
	private Object[] args = null;
	
	public ReflectMethod(ReflectClass refClass, Method refMethod){
		owner = refClass;
		method = refMethod;
	}
	
	public ReflectMethod setArgs(Object... params){
		args = params;
		return this;
	}
	@SuppressWarnings("unchecked")
	public <T> T invoke(Object target, Class<T> returnType){
		try {
			// A null args calls with no arguments, and returnType serves only to type the
			// unchecked cast.
			if(method != null)
				return args == null ? (T)method.invoke(target) : (T)method.invoke(target, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
		
	
	}

}
