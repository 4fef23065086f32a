/*
 * Reads the values that identify this device, all in the constructor: an ID, a model, a firmware
 * version, an image code, the UI language, a country code and a PID from PidShareHandler. Each
 * value comes from a system property or a platform API, with a fallback or a caught error, so a
 * missing source gives a default and construction still succeeds. Nothing is re-read later; the
 * getters only return fields. Subclasses in this package overwrite the package-private fields
 * after super() returns.
 */
package com.lenovo.row.ota.core.a.device;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.lenovo.row.ota.core.a.android.MySystemProp;
import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.util.StringUtil;
import com.lenovo.row.ota.extra.lib.lsf.PidShareHandler;

import java.lang.reflect.Method;
import java.util.UUID;

public class DeviceInfo {
    String mDeviceId;
    String mOtaModel;

    String mOtaVersion;
    /**
     * Kept as a field so subclasses can read more properties through the same instance.
     */
    MySystemProp myProp;

    String mEasyimageCode;
    String mLanguageCode;
    String mCountryCode;
    String mLsfPid;


    DeviceInfo(Context context) {
        myProp = MySystemProp.getInstance();
        // The ID is read first; the reflective and Wi-Fi lookups inside it do not depend on the
        // other fields.
        mDeviceId = readDeviceId(context);

        mOtaModel = myProp.getProperty("ro.product.ota.model", null);

        if (mOtaModel == null || mOtaModel.isEmpty()) {
            mOtaModel = android.os.Build.MODEL;

            Mylog.w("the ro.product.ota.model is null, using android.os.Build.MODEL =" + mOtaModel);
        }

        // Spaces are stripped after the fallback is chosen, so "My Model" from either source
        // becomes "MyModel".
        mOtaModel = mOtaModel.replace(" ", "");

        // "NotSet" when the property is absent; DeviceInfoForAmx appends this value to the model.
        mEasyimageCode = myProp.getProperty("ro.odm.lenovo.easyimage.code", "NotSet");

        mOtaVersion = getFirmwareVersion();

        // Language of the current configuration, e.g. "en"; it reflects the UI locale at
        // construction time only.
        mLanguageCode = context.getResources().getConfiguration().locale.getLanguage();

        // Defaults to an empty string. The check below only logs, so getCountryCode can return "".
        mCountryCode = myProp.getProperty("ro.product.countrycode", "");

        if (StringUtil.isStringNullOrEmpty(mCountryCode)) {
            Mylog.e("locale country code is empty");
        }

        // Throwable is caught, so any failure of the PID lookup, Errors included, leaves an empty
        // PID and the constructor still completes.
        try {
            mLsfPid = PidShareHandler.getPid(context);

            Mylog.d("Get lsf pid = " + mLsfPid);
        } catch (Throwable e) {
            Mylog.e(e);
            mLsfPid = "";
        }
    }

    public String getmLsfPid() {
        return mLsfPid;
    }

    public String getmDeviceId() {
        return mDeviceId;
    }

    public String getmOtaModel() {
        return mOtaModel;
    }

    public String getmEasyimageCode() {
        return mEasyimageCode;
    }

    public String getmOtaVersion() {
        return mOtaVersion;
    }

    public String getmLanguageCode() {
        return mLanguageCode;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    @SuppressWarnings("deprecation")
    private String getFirmwareVersion() {
        // Spaces are removed so the version has no spaces, like the model.
        return android.os.Build.VERSION.INCREMENTAL.replace(" ", "");
    }

    /**
     * Tries these sources in order: GSN property, SN2 property, Build.getSerial, Wi-Fi MAC,
     * ANDROID_ID, then a random UUID. Empty values, "unknown" (any case) and the placeholder MAC
     * are skipped.
     */
    private String readDeviceId(Context context) {
        // get SN
        try {
            // SystemProperties is reached by reflection. Any failure in this block, including a
            // denied Build.getSerial, is logged by the catch and moves on to the MAC step.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class);
            String serial = (String) method.invoke(clazz, "ro.odm.lenovo.gsn");

            if (StringUtil.isStringNullOrEmpty(serial) || "unknown".equalsIgnoreCase(serial)) {
                serial = (String) method.invoke(clazz, "ro.lenovosn2");

                if (StringUtil.isStringNullOrEmpty(serial) || "unknown".equalsIgnoreCase(serial)) {
                    // If the serial is also empty or "unknown", the block ends without returning
                    // and control falls through to the Wi-Fi step.
                    serial = Build.getSerial();
                    if (!StringUtil.isStringNullOrEmpty(serial) && !"unknown".equalsIgnoreCase(serial)) {
                        Mylog.i("Using serial " + serial);
                        return serial;
                    }
                } else {
                    Mylog.i("Using SN2 " + serial);
                    return serial;
                }
            } else {
                Mylog.i("Using SN " + serial);
                return serial;
            }
        } catch (Throwable e) {
            Mylog.w(e);
        }

        // get WIFI MAC
        try {
            WifiManager wifiService = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            String myId = "";

            if ((wifiService != null)
                    && (wifiService.getConnectionInfo() != null)) {
                myId = wifiService.getConnectionInfo().getMacAddress();

                if (myId != null) {
                    // Colons are removed, so aa:bb:cc:dd:ee:ff becomes aabbccddeeff before the
                    // placeholder check.
                    myId = myId.replace(":", "");
                }
            }

            // Without the MAC permission the platform gives the placeholder 02:00:00:00:00:00,
            // which is the same on every device, so it is skipped.
            if (!StringUtil.isStringNullOrEmpty(myId) && !"020000000000".equals(myId)) {
                Mylog.i("Using MAC address" + myId);

                return myId;
            }
        } catch (Throwable e) {
            Mylog.w(e);
        }

        // get ANDROID ID
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            if (!StringUtil.isStringNullOrEmpty(androidId)) {
                Mylog.i("Using ANROID_ID" + androidId);

                return androidId;
            }
        } catch (Throwable e) {
            Mylog.w(e);
        }

        // get uuid
        String myDeviceId = UUID.randomUUID().toString();

        if (!TextUtils.isEmpty(myDeviceId)) {
            // Removing the four dashes leaves 32 hex characters. The value is random, so this ID
            // differs on every construction that reaches this step.
            myDeviceId = myDeviceId.replace("-", "");
        }

        Mylog.i("Using UUID" + myDeviceId);

        return myDeviceId;
    }
}
