/*
 * Chooses which device info variant to build, making a new object on every call. The debug variant
 * comes first when its enable property is true, then the carrier variant when its flag property is
 * true, then the base class.
 */
package com.lenovo.row.ota.core.a.device;

import android.content.Context;

import com.lenovo.row.ota.core.a.android.MySystemProp;

public class DeviceInfoManager {
    public static synchronized DeviceInfo getDeviceInfo(Context context) {
        if (DebugDeviceInfo.isDebugDeviceInfoEnabled(context)) {
            // Only the enable flag is checked here; the password is checked in the constructor.
            // With a wrong password the result acts as a plain DeviceInfo, without the carrier
            // model suffix.
            return new DebugDeviceInfo(context);
        }

        if (isCarrierAMXSupport()) {
            return new DeviceInfoForAmx(context);
        }

        return new DeviceInfo(context);
    }

    public static synchronized boolean isCarrierAMXSupport() {
        if ("true".equalsIgnoreCase(MySystemProp.getInstance()
                .getProperty("ro.odm.lenovo.ota.amx", "false"))) {
            return true;
        }

        return false;
    }
}
