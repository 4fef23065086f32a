/*
 * Reads a device identifier through the reflective MultiSIMUtils proxy, trying slot 0 first and
 * then slot 1.
 */
package com.lenovo.row.ota.extra.lib.device.sdac;

import android.content.Context;

import com.lenovo.row.ota.core.a.android.Mylog;

public class SdacUtil {

    public static String readDeviceIdUsingSDAC(Context ctx) {

        try {
            MultiSIMUtils msu = MultiSIMUtils.CREATOR.getDefault(ctx);

            String imeiMeid1 = msu.getDeviceId(0);
            // Values of ten characters or fewer are treated as unusable and fall through to the
            // next slot.
            if (imeiMeid1 != null && imeiMeid1.length() > 10) {
                return imeiMeid1;
            }

            String imeiMeid2 = msu.getDeviceId(1);
            if (imeiMeid2 != null && imeiMeid2.length() > 10) {
                return imeiMeid2;
            }
        } catch (Throwable t) {
            Mylog.w(t);
        }
        // An empty string is returned on any failure or when neither slot qualifies.
        return "";
    }
}
