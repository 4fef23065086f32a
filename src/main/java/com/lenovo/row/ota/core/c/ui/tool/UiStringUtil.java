/*
 * Turns resource strings into display text through the application context. It covers Wi-Fi
 * wording, which is swapped for WLAN depending on a system property, byte counts as megabytes, and
 * integer percentages.
 */
package com.lenovo.row.ota.core.c.ui.tool;

import android.content.Context;

import com.lenovo.ota.R;
import com.lenovo.row.ota.core.a.android.MySystemProp;

import java.text.DecimalFormat;

public class UiStringUtil {
    private Context mContext;

    public UiStringUtil(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext();
        }
    }

    /**
     * Gets a string resource; unless Wi-Fi certification has passed,
     * Wi-Fi spellings are replaced with WLAN.
     */
    public String wifiStrWrapp(int resId) {
        String s = mContext.getString(resId);
        if (s == null) return s;
        if (MySystemProp.getInstance().isWifiCertPassed()) {
            return s;
        }
        // Replacements are case-sensitive, so only these five spellings change and a spelling such
        // as "Wifi" is left as is.
        return s.replace("Wi-Fi", "WLAN")
                .replace("WiFi", "WLAN")
                .replace("wifi", "WLAN")
                .replace("wi-fi", "WLAN")
                .replace("WIFI", "WLAN");
    }

    /**
     * Files below 1 MB are shown with three decimals (2333 -> 0.002),
     * larger files as whole megabytes.
     */
    public String getSizeStringOfMb(long fileSize) {
        if (fileSize >= 1024 * 1024) {
            // Integer division truncates, so 3,670,016 bytes (3.5 MB) shows as 3.
            return mContext.getString(R.string.text_mb, String.valueOf(fileSize / 1024 / 1024));
        } else {
            DecimalFormat df = new DecimalFormat("0.000");
            // Float division keeps the fraction, so 524,288 bytes formats as 0.500.
            String msg = df.format((float) fileSize / 1024 / 1024);
            return mContext.getString(R.string.text_mb, msg);
        }
    }


    public String getPercentString(int value){
        return mContext.getString(R.string.text_percent, value);
    }

}
