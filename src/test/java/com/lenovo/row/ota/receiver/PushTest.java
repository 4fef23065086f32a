/*
 * Checks the push path end to end. The manifest routes the rfus001 action to OTAPushReciver, and
 * PushReciver hands only that action's body to onReceiveData. RegisterUtil broadcasts a
 * registration, and a pid shared through a system setting reaches DeviceInfoManager.
 */
package com.lenovo.row.ota.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.util.Base64;

import com.lenovo.row.ota.OtaTestBase;
import com.lenovo.row.ota.core.a.device.DeviceInfoManager;
import com.lenovo.row.ota.extra.lib.lsf.OTAPushReciver;
import com.lenovo.row.ota.extra.lib.lsf.PushReciver;
import com.lenovo.row.ota.extra.lib.lsf.RegisterUtil;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** J17: push registration, delivery to the receiver, and the shared pid in queries. */
public class PushTest extends OtaTestBase {

    @Test
    public void pushReachesOnReceiveDataAndRegistrationIsSent() {
        // The package-scoped query shows that the app's manifest declares OTAPushReciver, as the
        // first match, for the rfus001 action.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(
                new Intent("rfus001").setPackage(app.getPackageName()), 0);
        assertEquals(OTAPushReciver.class.getName(), receivers.get(0).activityInfo.name);

        List<String> bodies = new ArrayList<>();
        PushReciver receiver = new PushReciver() {
            @Override
            public void onReceiveData(Context context, String pushMessage) {
                bodies.add(pushMessage);
            }
        };
        // Only the body of the rfus001 intent is delivered; the PTReceiver intent is dropped, so
        // the list holds exactly one entry.
        receiver.onReceive(app, new Intent("rfus001").putExtra("body", "new firmware"));
        receiver.onReceive(app, new Intent("PTReceiver").putExtra("body", "other"));
        assertEquals(java.util.Collections.singletonList("new firmware"), bodies);

        RegisterUtil.register(app);
        // The registration is the last broadcast the app sent; it names rfus001 as sid and the
        // app's package as package_name.
        Intent registration = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.lenovo.leos.push.intent.REGISTER", registration.getAction());
        assertEquals("rfus001", registration.getStringExtra("sid"));
        assertEquals("com.lenovo.ota", registration.getStringExtra("package_name"));
    }

    @Test
    public void sharedPidGoesIntoTheDeviceInfo() {
        // The setting holds Base64 text, and the device info keeps the part before the colon:
        // "pid42:token" yields "pid42".
        Settings.System.putString(app.getContentResolver(), "cm_lnv_lsf_pid_share",
                Base64.encodeToString("pid42:token".getBytes(), Base64.DEFAULT));
        assertEquals("pid42", DeviceInfoManager.getDeviceInfo(app).getmLsfPid());
    }
}
