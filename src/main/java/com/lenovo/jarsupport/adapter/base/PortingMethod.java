package com.lenovo.jarsupport.adapter.base;

import com.lenovo.powercenter.core.reflect.ReflectMethod;

import java.lang.reflect.Method;

/**
 * The porting layer's name for a reflected method of a PortingClass: a ReflectMethod whose
 * arguments are set with setInvokeParams. Any failure of the call is printed and gives null.
 */
public class PortingMethod extends ReflectMethod {

	public PortingMethod(PortingClass portingClass, Method portingMethod) {
		super(null, portingMethod);
	}

	public PortingMethod setInvokeParams(Object... params) {
		setArgs(params);
		return this;
	}
}
