/*
 * Wraps a platform class looked up by name, so subclasses can call its methods by reflection
 * without linking against it. The constructor loads the class once. findMethod resolves a declared
 * method by name and parameter types, makes it accessible, and wraps it in a PortingMethod bound
 * to this wrapper. invokeStaticMethod builds on findMethod to call a static method and return its
 * result as a requested type. Load and lookup failures are logged and turn into null results
 * instead of exceptions.
 */
package com.lenovo.jarsupport.adapter.base;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class PortingClass {
    private Class<?> clazz = null;
    private String clazzName = null;
    private Map<String, Method> methodsCache = null;
    
    protected Object realObject = null;
    
    public PortingClass(String clazzName) {
        this.clazzName = clazzName;
        try {
            // If loading fails, it is only logged and clazz stays null; findMethod then returns
            // null.
            this.clazz = Class.forName(this.clazzName);
        } catch (Exception e) {
            Log.v("_FUCK_", "clazzName:" + clazzName + " can't be loaded!");
            e.printStackTrace();
        }
        methodsCache = new HashMap<String,Method>();
    }
    
    /**
     * getDeclaredMethod sees only methods declared on the loaded class itself, not inherited ones,
     * and setAccessible lets non-public ones be called. The lookup runs again on every call.
     * SecurityException and NoSuchMethodException are logged and give null.
     */
    public PortingMethod findMethod(String funcName, Class<?>... params) {
        Method method = null;
        PortingMethod portingMethod = null;
        if (clazz == null) {
            Log.v("_FUCK_", "ClazzName:" + clazzName + " ,Method:" + funcName + " class not loaded");
            return null;
        }
        try {
            method = clazz.getDeclaredMethod(funcName, params);
            method.setAccessible(true);
            portingMethod = new PortingMethod(this, method);
            
        } catch (SecurityException e) {
            Log.v("_FUCK_", "ClazzName:" + clazzName + " ,Method:" + funcName + " has no permission!");
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Log.v("_FUCK_", "ClazzName:" + clazzName + " ,Method:" + funcName + " not found");
            e.printStackTrace();
        }
        
        return portingMethod;
    }

    protected <T> T invokeStaticMethod(String methodName,Class<?>[] paramsClass, Class<T> clazz,Object... params){
        PortingMethod method = findMethod(methodName, paramsClass);
        Log.v("__POINTINGCLASS", "class:" + clazzName + " methodName:" + methodName + " ,method = " + method);
        // The receiver is null because the method is static. A missing method gives null.
        if (method == null) {
            return null;
        }
        // The arguments are bound to the PortingMethod, and the expected result type is passed
        // along with the call.
        return method.setInvokeParams(params).invoke(null, clazz);
    }

    @Override
    public String toString() {
        // Reports "null" when the class failed to load.
        if(clazz == null){
            return "null";
        }
        return "class:" + clazz.getName();
    }
}
