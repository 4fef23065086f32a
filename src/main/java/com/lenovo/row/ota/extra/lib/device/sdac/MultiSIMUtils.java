/*
 * Exposes a platform MultiSIMUtils class, loaded by name at runtime, through a typed interface.
 */
package com.lenovo.row.ota.extra.lib.device.sdac;

import android.content.Context;

import java.lang.reflect.Proxy;

public interface MultiSIMUtils {
    public String getDeviceId(int slotId) throws Exception;

    public class CREATOR {
        public static MultiSIMUtils getDefault(Context context) throws Exception {

            final String C_UTIL = "android.provider.MultiSIMUtils";
            Class<?> clazz = Class.forName(C_UTIL);

            // A null target makes getDefault a static call; its result becomes the proxy's target,
            // so getDeviceId calls reach that instance.
            HackerHelper hc = new HackerHelper(null, clazz);
            Object target = hc.invokeWithParamTypes("getDefault", new Class<?>[]{Context.class}, context);

            return (MultiSIMUtils) Proxy.newProxyInstance(MultiSIMUtils.class.getClassLoader(),
                    new Class<?>[]{ MultiSIMUtils.class },
                    new HackerInvocationHandler(target, clazz));
        }
    }
}
