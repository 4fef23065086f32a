/*
 * Reads system properties with defaults through the MySystemProp singleton and derives from them
 * the region, the build's version string and feature flags. It also broadcasts
 * ACTION_CLOSE_SYSTEM_DIALOGS to close open system dialogs.
 */
package com.lenovo.row.ota.utils;

import android.content.Context;
import android.content.Intent;

import com.lenovo.row.ota.core.a.android.MySystemProp;

/**
 * Static access to the system properties the screens and plug-ins read.
 */
public class SysProp {

    public enum Region {
        PRC,
        ROW
    }

    public static String get(String key, String defaultValue) {
        return MySystemProp.getInstance().getProperty(key, defaultValue);
    }

    /**
     * Without ro.odm.lenovo.region, a build product containing "prc" is PRC and any other is ROW.
     * With it, only "row" is ROW.
     */
    public static Region getRegion() {
        String region = get("ro.odm.lenovo.region", "none");
        if (region.equals("none")) {
            // Example: product tb_prc with no region property gives PRC, and tb_row gives ROW; the
            // match is case-sensitive, so PRC in capitals doesn't count.
            return get("ro.build.product", "none").contains("prc") ? Region.PRC : Region.ROW;
        }
        // Any value other than row, such as prc or eu, gives PRC.
        return region.equals("row") ? Region.ROW : Region.PRC;
    }

    public static void collapsingNotification(Context context) {
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * The version of the running build, as the update packages name it (e.g. 15.0.123).
     */
    public static String getInternalVerison() {
        return get("ro.build.version.incremental", "");
    }

    /**
     * A development build carries DEV in its version, as the update packages' names do.
     */
    public static boolean getVerisonTypeDev() {
        // Case-sensitive; a missing version property reads as empty and gives false.
        return getInternalVerison().contains("DEV");
    }

    /**
     * Whether the build reports usage events with the new LUDP provider.
     */
    public static boolean isNewLUDP() {
        // Only the exact lowercase string true turns it on; a missing property reads as false.
        return "true".equals(get("ro.odm.lenovo.ludp", "false"));
    }
}
