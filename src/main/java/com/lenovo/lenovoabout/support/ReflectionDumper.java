/*
 * Reports an object's simple getter values to a callback. dump walks the public methods found by
 * reflection, calls each qualifying one on the object, and hands its name and its value as text to
 * the Listener, one call per method.
 */
package com.lenovo.lenovoabout.support;

import java.lang.reflect.Method;

public class ReflectionDumper {
    public interface Listener {
        public void onValue(String key, String value);
    }

    /**
     * Invokes every public no-argument method not declared by Object that returns
     * int, String, boolean or long, and reports its name and value to the listener.
     */
    public void dump(Object object, Listener listener) throws Exception {
        // getMethods includes inherited public methods, so superclass getters are reported as
        // well, in no guaranteed order.
        Method[] methods = object.getClass().getMethods();
        // An exception from invoke, including one thrown by a getter, leaves dump at once and
        // skips the remaining methods.
        for (Method m: methods) {
            if (m.getDeclaringClass().equals(Object.class)) {
                continue;
            }
            if (m.getParameterTypes().length != 0) {
                continue;
            }
            Class<?> returnType = m.getReturnType();
            // invoke returns primitive results boxed, so they are unboxed and turned into text
            // with + ""; a String result is passed unchanged, even when null.
            if (returnType.equals(int.class)) {
                int result = (Integer) m.invoke(object);
                listener.onValue(m.getName(), result + "");
            } else if (returnType.equals(String.class)) {
                String result = (String) m.invoke(object);
                listener.onValue(m.getName(), result);
            } else if (returnType.equals(boolean.class)) {
                boolean result = (Boolean) m.invoke(object);
                listener.onValue(m.getName(), result + "");
            } else if (returnType.equals(long.class)) {
                long result = (Long) m.invoke(object);
                listener.onValue(m.getName(), result + "");
            }
        }
    }
}
