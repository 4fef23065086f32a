/*
 * Calls methods on a target object by name through reflection, resolving only public methods of
 * the stored class. Passing a null target with a class reaches static methods, as MultiSIMUtils
 * does.
 */
package com.lenovo.row.ota.extra.lib.device.sdac;

import java.lang.reflect.Method;

public class HackerHelper {
    Object mTarget;
    Class<?> mClass;

    public HackerHelper(Object target) {
        this(target, target.getClass());
    }

    public HackerHelper(Object target, Class<?> targetClass) {
        mTarget = target;
        mClass = targetClass;
    }

    public <T> T invoke(String methodName, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // Parameter types come from the arguments' runtime classes, so a null argument throws
            // here and primitive parameters will not match their boxed types; use
            // invokeWithParamTypes for those.
            types[i] = args[i].getClass();
        }
        return invokeWithParamTypes(methodName, types, args);
    }

    @SuppressWarnings("unchecked")
    public <T> T invokeWithParamTypes(String methodName, Class<?>[] types, Object... args) throws Exception {
        Method method = mClass.getMethod(methodName, types);
        method.setAccessible(true);
        return (T)method.invoke(mTarget, args);
    }

    public void printMethods() throws Exception {
        Method[] methods = mClass.getDeclaredMethods();
        if (methods == null) {
            return;
        }

        for (Method m : methods) {
        }
    }
}
