/*
 * Turns a configured parameter spec into a string value for this device. A spec starting with
 * "prop." reads the system property named by the rest. A spec starting with "noprop." names a
 * telephony or Wi-Fi value. Any other spec, or null, returns the default. The context given at
 * construction is kept and used for every system service lookup.
 */
package com.lenovo.row.ota.core.a.device;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.lenovo.row.ota.core.a.android.MySystemProp;

public class ExtraDeviceInfoReader {
    public static final String ANDROID_PROPERTY_PREFIX = "prop.";
    public static final String NO_ANDROID_PROPERTY_PREFIX = "noprop.";

    private Context mContext = null;

    public ExtraDeviceInfoReader(Context context) {
        mContext = context;
    }

    private String getParam(String supportedValue, String defaultValue) throws Exception {
        if (supportedValue == null) return defaultValue;

        // The spec is trimmed before the prefix checks, so " prop.ro.x " reads property ro.x. The
        // two prefixes cannot clash, since "noprop." does not start with "prop.".
        supportedValue = supportedValue.trim();

        if (supportedValue.startsWith(ANDROID_PROPERTY_PREFIX)) {
            return getSystemProperty(supportedValue.substring(ANDROID_PROPERTY_PREFIX.length()), defaultValue);
        } else if (supportedValue.startsWith(NO_ANDROID_PROPERTY_PREFIX)) {
            return getOtherParam(supportedValue.substring(NO_ANDROID_PROPERTY_PREFIX.length()), defaultValue);
        } else {
            return defaultValue;
        }
    }

    private String getSystemProperty(String name, String defaultValue) {
        return MySystemProp.getInstance().getProperty(name, defaultValue);
    }

    private String getOtherParam(String param, String defaultValue) {
        String returnValue = null;

        if ("mcc".equals(param) || "mnc".equals(param)) {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            String op = tm.getNetworkOperator();

            if (op != null) {
                // The operator string is split after its third character, so "310260" gives mcc
                // 310 and mnc 260. Parsing to int drops leading zeros: an mnc of "01" comes back
                // as "1". A string shorter than three digits throws, and getParam passes the error
                // on.
                int mcc = Integer.parseInt(op.substring(0, 3));
                int mnc = Integer.parseInt(op.substring(3));

                return Integer.toString("mcc".equals(param) ? mcc : mnc);
            }
        }

        // When the operator is null, "mcc" or "mnc" reaches this point, matches no telephony name
        // and ends up as the default.
        if ("mac".equals(param)) {
            returnValue = getMAC(defaultValue);
        } else {
            returnValue = getTelephonManagerParams(param);

            if (returnValue == null) {
                returnValue = defaultValue;
            }
        }

        return returnValue;
    }

    /**
     * Names are matched exactly and case-sensitively. An unknown name, a missing service or a null
     * from the manager returns null, and getOtherParam then returns the default.
     */
    private String getTelephonManagerParams(String param) {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String returnValue = null;

        if (tm == null) return null;

        if ("DeviceId".equals(param)) returnValue = tm.getDeviceId();

        if ("SimState".equals(param)) returnValue = Integer.toString(tm.getSimState());
        if ("SimSerialNumber".equals(param)) returnValue = tm.getSimSerialNumber();
        if ("SimOperatorName".equals(param)) returnValue = tm.getSimOperatorName();
        if ("SimCountryIso".equals(param)) returnValue = tm.getSimCountryIso();
        if ("isNetworkRoaming".equals(param)) returnValue = Boolean.toString(tm.isNetworkRoaming());
        if ("NetworkType".equals(param)) returnValue = Integer.toString(tm.getNetworkType());

        return returnValue;
    }

    /**
     * The default is kept only when the Wi-Fi service or its connection info is missing. Otherwise
     * the platform's MAC, colons included, replaces it even if that MAC is null.
     */
    private String getMAC(String defaultValue) {
        String mac = defaultValue;

        WifiManager wifiService = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        if (wifiService != null && wifiService.getConnectionInfo() != null) {
            mac = wifiService.getConnectionInfo().getMacAddress();
        }

        return mac;
    }
}
