/*
 * Checks that writing each csdk_control_ota_* value into Settings.System updates the matching
 * OtaPolicy flag once the main looper runs; 0 clears a flag and 1 sets it.
 */
package com.lenovo.row.ota.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.lenovo.row.ota.OtaTestBase;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;

import org.junit.Test;

/** J12: a change of a csdk_control_ota_* setting reaches the policy at once. */
public class CsdkControlTest extends OtaTestBase {

    private void put(String key, int value) {
        Settings.System.putInt(app.getContentResolver(), key, value);
        // Running the looper lets any callback posted by the write run before the test reads the
        // policy.
        idle(0);
    }

    @Test
    public void eachSettingUpdatesThePolicy() {
        OtaPolicy policy = OtaPolicyManager.getOtaPolicy(app);
        put("csdk_control_ota_downloadStatus", 0);
        put("csdk_control_ota_overnightStatus", 0);
        put("csdk_control_ota_downloadEnable", 0);
        put("csdk_control_ota_overnightEnable", 0);
        put("csdk_control_ota_checkStatus", 0);
        // downloadLte is written as 1 to show a set value arriving, while the other five are
        // written as 0 to show cleared ones.
        put("csdk_control_ota_downloadLte", 1);
        assertFalse(policy.getmSettingNormalAutoDownload());
        assertFalse(policy.getmSettingNormalAutoInstall());
        assertFalse(policy.isCSDK_AUTO_DOWNLOAD_SETTINGS_ENABLE());
        assertFalse(policy.isCSDK_UPDATE_OVERNIGHT_SETTINGS_ENABLE());
        assertFalse(policy.isCSDK_CHECKING_UPDATE_ENABLE());
        assertTrue(policy.isCSDK_AUTO_DOWNLOAD_LTE());

        // Putting downloadStatus back to 1 sets the auto-download flag again, so the policy
        // follows changes both ways.
        put("csdk_control_ota_downloadStatus", 1);
        assertTrue(policy.getmSettingNormalAutoDownload());
    }
}
