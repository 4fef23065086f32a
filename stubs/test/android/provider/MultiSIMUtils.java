/*
 * Stand-in for the vendor platform's android.provider.MultiSIMUtils, a device class that this host
 * doesn't have and that SdacUtil reaches by reflection. Used by the tests only: each SIM slot's
 * device id is the IMEI that the device's TelephonyManager gives for that slot.
 */
package android.provider;

import android.content.Context;
import android.telephony.TelephonyManager;

public class MultiSIMUtils {
    private final TelephonyManager mTelephonyManager;

    private MultiSIMUtils(Context context) {
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static MultiSIMUtils getDefault(Context context) {
        return new MultiSIMUtils(context);
    }

    public String getDeviceId(int slotId) {
        return mTelephonyManager.getImei(slotId);
    }
}
