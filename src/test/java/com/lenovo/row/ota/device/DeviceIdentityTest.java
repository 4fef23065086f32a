/*
 * Checks which DeviceInfo class DeviceInfoManager returns as system properties are set, and which
 * model and device id it reports. It also checks how SdacUtil chooses a device id from the IMEI
 * slots. Overrides pile up within a test, so each step runs with every property set before it and
 * getDeviceInfo is called again after each change.
 */
package com.lenovo.row.ota.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lenovo.row.ota.OtaTestBase;
import com.lenovo.row.ota.core.a.device.DebugDeviceInfo;
import com.lenovo.row.ota.core.a.device.DeviceInfo;
import com.lenovo.row.ota.core.a.device.DeviceInfoForAmx;
import com.lenovo.row.ota.core.a.device.DeviceInfoManager;
import com.lenovo.row.ota.extra.lib.device.sdac.SdacUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

/** J18: the device identity that the server queries carry. */
public class DeviceIdentityTest extends OtaTestBase {

    @Test
    public void plainAmxAndDebugIdentities() {
        ShadowSystemProperties.override("ro.product.ota.model", "TB-X606F");
        DeviceInfo plain = DeviceInfoManager.getDeviceInfo(app);
        // With neither the amx nor the debug properties set, the plain class comes back and
        // reports ro.product.ota.model as given.
        assertSame(DeviceInfo.class, plain.getClass());
        assertEquals("TB-X606F", plain.getmOtaModel());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // The device id follows ANDROID_ID, read when getDeviceInfo is called after the setting
        // was written.
        assertEquals("a1b2c3d4", DeviceInfoManager.getDeviceInfo(app).getmDeviceId());

        ShadowSystemProperties.override("ro.odm.lenovo.ota.amx", "true");
        ShadowSystemProperties.override("ro.odm.lenovo.easyimage.code", "AMX1");
        DeviceInfo amx = DeviceInfoManager.getDeviceInfo(app);
        assertSame(DeviceInfoForAmx.class, amx.getClass());
        // With the amx flag on, the model is the plain model and the easyimage code joined by an
        // underscore: TB-X606F and AMX1 give TB-X606F_AMX1.
        assertEquals("TB-X606F_AMX1", amx.getmOtaModel());

        ShadowSystemProperties.override("persist.lenovo.ota.debug.device.enable", "true");
        ShadowSystemProperties.override("persist.lenovo.ota.debug.model", "DEBUG-MODEL");
        DeviceInfo debug = DeviceInfoManager.getDeviceInfo(app);
        assertSame(DebugDeviceInfo.class, debug.getClass());
        // The debug enable flag wins over the amx flag that is still set, yet the real model is
        // reported until the password property also matches, as the next step shows.
        assertEquals("TB-X606F", debug.getmOtaModel());

        ShadowSystemProperties.override("persist.lenovo.ota.debug.device.password", "lenovoota");
        assertEquals("DEBUG-MODEL", DeviceInfoManager.getDeviceInfo(app).getmOtaModel());
    }

    @Test
    public void sdacIdIsTheFirstSlotWithAUsableImei() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setImei(0, "0123456789");
        // With 0123456789 in slot 0 and no other slot filled, no id is taken and the result is the
        // empty string.
        assertEquals("", SdacUtil.readDeviceIdUsingSDAC(app));

        shadowOf(telephony).setImei(1, "356938035643809");
        // Slot 1's IMEI is returned once it is the only usable one.
        assertEquals("356938035643809", SdacUtil.readDeviceIdUsingSDAC(app));

        shadowOf(telephony).setImei(0, "490154203237518");
        // A usable IMEI in slot 0 wins over slot 1, so slots are tried from 0 upward.
        assertEquals("490154203237518", SdacUtil.readDeviceIdUsingSDAC(app));
    }
}
