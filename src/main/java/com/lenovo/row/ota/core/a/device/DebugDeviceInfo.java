/*
 * Builds device info like the base class, then swaps in values from debug properties. This happens
 * only when a debug enable property is "true" (any case) and a password property matches a fixed
 * string (any case).
 */
package com.lenovo.row.ota.core.a.device;

import android.content.Context;

import com.lenovo.row.ota.core.a.android.MySystemProp;

public class DebugDeviceInfo extends DeviceInfo {
    public DebugDeviceInfo(Context context) {
        super(context);

        // Each debug property defaults to the value the base constructor already read, so an unset
        // property keeps it. Country code and PID are never overridden.
        if (isDebugDeviceInfoEnabled(context) && isPasswordOk()) {
            mDeviceId = myProp.getProperty("persist.lenovo.ota.debug.deviceid", mDeviceId);
            mOtaModel = myProp.getProperty("persist.lenovo.ota.debug.model", mOtaModel);
            mOtaVersion = myProp.getProperty("persist.lenovo.ota.debug.version", mOtaVersion);
            mEasyimageCode = myProp.getProperty("persist.lenovo.ota.debug.easyimagecode", mEasyimageCode);
            mLanguageCode = myProp.getProperty("persist.lenovo.ota.debug.lang", mLanguageCode);
        }
    }

    /**
     * Reads the property through the shared instance; a missing property gives null, which the
     * comparison treats as a mismatch.
     */
    boolean isPasswordOk() {
        String password = MySystemProp.getInstance().getProperty("persist.lenovo.ota.debug.device.password", null);

        return "lenovoota".equalsIgnoreCase(password);
    }

    static boolean isDebugDeviceInfoEnabled(Context context) {
        if ("true".equalsIgnoreCase(MySystemProp.getInstance().getProperty("persist.lenovo.ota.debug.device.enable", "false"))) {
            return true;
        }

        return false;
    }
}
