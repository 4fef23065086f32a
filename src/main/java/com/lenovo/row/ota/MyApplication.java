/*
 * Application entry point that, when the process starts, stores itself as a static context, loads
 * the OTA policy and turns on dynamic colors. It then copies six integer system settings into that
 * policy. Each setting is read with -1 as the absent marker, so only a present value changes the
 * policy: 1 means true and any other value means false. The controller's init runs last, after the
 * policy already reflects those settings.
 */
package com.lenovo.row.ota;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.google.android.material.color.DynamicColors;
import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.d.receiver.CSDKController;

public class MyApplication extends Application {
    private static Context sContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that the getContext() call a few lines below, and any static caller during
        // the rest of onCreate, sees a non-null context.
        sContext = this;

        OtaPolicy policy = OtaPolicyManager.getOtaPolicy(this);
        DynamicColors.applyToActivitiesIfAvailable(this);

        // Resets the ServiceConnection flag to false on every process start; commit() writes it
        // synchronously before the settings are read.
        getContext().getSharedPreferences("lenovo_ota_row_ota_policy", Context.MODE_PRIVATE).edit().putBoolean("ServiceConnection", false).commit();
        int downloadStatus = Settings.System.getInt(getContentResolver(), "csdk_control_ota_downloadStatus",-1);
        int overnightStatus = Settings.System.getInt(getContentResolver(), "csdk_control_ota_overnightStatus",-1);
        int downloadEnable = Settings.System.getInt(getContentResolver(), "csdk_control_ota_downloadEnable",-1);
        int overnightEnable = Settings.System.getInt(getContentResolver(), "csdk_control_ota_overnightEnable",-1);
        int downloadLte = Settings.System.getInt(getContentResolver(), "csdk_control_ota_downloadLte",-1);
        int checkStatus = Settings.System.getInt(getContentResolver(), "csdk_control_ota_checkStatus",-1);
        Mylog.d("csdk_control_ota_downloadStatus: " + downloadStatus);
        Mylog.d("csdk_control_ota_overnightStatus: " + overnightStatus);
        Mylog.d("csdk_control_ota_downloadEnable: " + downloadEnable);
        Mylog.d("csdk_control_ota_overnightEnable: " + overnightEnable);
        Mylog.d("csdk_control_ota_downloadLte: " + downloadLte);
        Mylog.d("csdk_control_ota_checkStatus: " + checkStatus);
        // Example: a stored 0 turns auto-download off, 1 turns it on, and a missing key (-1)
        // leaves the policy's current value untouched.
        if (downloadStatus != -1) {
            policy.setmSettingNormalAutoDownload(downloadStatus == 1);
        }
        if (overnightStatus != -1) {
            policy.setmSettingNormalAutoInstall(overnightStatus == 1);
        }
        if (downloadEnable != -1) {
            policy.setCSDK_AUTO_DOWNLOAD_SETTINGS_ENABLE(downloadEnable == 1);
        }
        if (overnightEnable != -1) {
            policy.setCSDK_UPDATE_OVERNIGHT_SETTINGS_ENABLE(overnightEnable == 1);
        }
        if (downloadLte != -1) {
            policy.setCSDK_AUTO_DOWNLOAD_LTE(downloadLte == 1);
        }
        if (checkStatus != -1) {
            policy.setCSDK_CHECKING_UPDATE_ENABLE(checkStatus == 1);
        }
        CSDKController.getInstance(this).init();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
         return sContext;
    }

}
