package com.lenovo.row.ota.extra.lib.device.sdac;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Forwards each call on a dynamic proxy to the method with the same name and parameter types
 * declared on the stored class, invoking it on the stored target.
 */
public class HackerInvocationHandler implements InvocationHandler {
    Object mTarget;
    Class<?> mClass;

    public HackerInvocationHandler(Object target, Class<?> targetClass) {
        mTarget = target;
        mClass = targetClass;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            Method targetMethod = mClass.getDeclaredMethod(method.getName(), method.getParameterTypes());
            return targetMethod.invoke(mTarget, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
