/*
 * Reads Android system properties through reflection on the hidden SystemProperties.get(String)
 * method, which is looked up again each time getInstance() builds an object. getProperty returns
 * the property value if it is non-empty. Otherwise it retries with an ro.odm.lenovo prefix
 * rewritten to ro.lenovo, and failing that returns the default. If the reflective lookup failed,
 * it returns the default at once.
 */
package com.lenovo.row.ota.core.a.android;

import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MySystemProp {
    private Method mMethod = null;

    private MySystemProp() {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            mMethod = systemProperties.getDeclaredMethod("get", String.class);
        } catch (Exception e) {
            Mylog.d("e " + e);
        }
    }

    public static MySystemProp getInstance() {
        return new MySystemProp();
    }

    public String getProperty(String key, String defaultValue) {
        String retValue = defaultValue;
        if (mMethod == null) {
            return defaultValue;
        } else {
            try {
                retValue = (String) mMethod.invoke(null, key);
                if (!TextUtils.isEmpty(retValue)) {
                    return retValue;
                }

                // Example: an empty ro.odm.lenovo.wificert is retried as ro.lenovo.wificert.
                if (key.contains("ro.odm.lenovo")) {
                    String newKey = key.replace("ro.odm.lenovo", "ro.lenovo");
                    retValue = (String) mMethod.invoke(null, newKey);
                    if (!TextUtils.isEmpty(retValue)) {
                        return retValue;
                    }
                }
                return defaultValue;
            } catch (IllegalArgumentException e) {
                Mylog.d("e " + e);
            } catch (IllegalAccessException e) {
                Mylog.d("e " + e);
            } catch (InvocationTargetException e) {
                Mylog.d("e " + e);
            }

            // Reached only after an exception. retValue then holds what the last successful invoke
            // gave, or the default if none succeeded.
            return retValue;
        }
    }

    public boolean isWifiCertPassed() {
        // Only the exact lowercase "pass" counts; a missing property yields "no" and so false.
        String wifiCert = this.getProperty("ro.odm.lenovo.wificert", "no");
        return "pass".equals(wifiCert);
    }

}
