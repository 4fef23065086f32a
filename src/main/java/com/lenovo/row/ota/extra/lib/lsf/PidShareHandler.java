/*
 * Returns the first colon-separated field of a Base64-encoded system setting, or an empty string
 * when the setting is unset or empty.
 */
package com.lenovo.row.ota.extra.lib.lsf;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

public class PidShareHandler {
    private static final String KEY_PID = "cm_lnv_lsf_pid_share";

    public static String getPid(Context context) {
        String share = getPidInfo(context);
        if (share == null) {
            return "";
        }
        // Without a colon, the whole decoded text is returned.
        return share.split(":")[0];
    }

    private static String getPidInfo(Context context) {
        String res = Settings.System.getString(context.getContentResolver(), KEY_PID);
        if (res == null || res.length() == 0) {
            return null;
        }
        return new String(Base64.decode(res, Base64.DEFAULT));
    }
}
