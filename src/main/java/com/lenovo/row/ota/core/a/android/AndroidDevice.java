/*
 * Decides whether the device is a Wi-Fi-only tablet from the telephony feature flag and two system
 * properties.
 */
package com.lenovo.row.ota.core.a.android;

import android.content.Context;
import android.content.pm.PackageManager;

public class AndroidDevice {

    public static boolean isWifiOnlyDevice(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                return false; // have phone, it's not wifi-only device
            }

            // Both must match case-insensitively: device "tablet" with tablet "WIFI" gives true.
            // Any error falls through to false.
            String devType = MySystemProp.getInstance().getProperty("ro.odm.lenovo.device", "");
            String tabType = MySystemProp.getInstance().getProperty("ro.odm.lenovo.tablet", "");
            return "tablet".equalsIgnoreCase(devType) && "wifi".equalsIgnoreCase(tabType);
        } catch (Throwable t) {
            Mylog.e(t);
        }
        return false;
    }


}
