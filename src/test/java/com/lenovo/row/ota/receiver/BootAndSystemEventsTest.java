/*
 * A single test that follows the app from boot. BOOT_COMPLETED clears the install-complete and
 * countdown flags and sends the engine the auto-update settings. Connectivity changes are then
 * passed on as local broadcasts, and a change of device policy copies the system update policy
 * into OtaPolicy. All steps share one OtaPolicy and one engine, so their order matters.
 */
package com.lenovo.row.ota.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lenovo.row.ota.OtaTestBase;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.tbengine.EngineStandIn;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** J10: boot completed, then the connectivity and system update policy events it listens to. */
public class BootAndSystemEventsTest extends OtaTestBase {

    @Test
    public void bootResetsFlagsSendsSettingsAndListensToSystemEvents() {
        EngineStandIn engine = engine();
        OtaPolicy policy = OtaPolicyManager.getOtaPolicy(app);
        // Both flags are set first, so the asserts after boot show that boot cleared them.
        policy.setInstallComplete(true);
        policy.setIsCountDownDialogShow(true);
        // setPackage limits delivery to the app's own receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle(0);
        assertFalse(policy.isInstallComplete());
        assertFalse(policy.getIsCountDownDialogShow());
        // containsAll checks only that both settings were sent; other messages may have been sent
        // too.
        assertTrue(engine.received().containsAll(java.util.Arrays.asList("change.wifi.auto", "change.night.auto")));

        List<String> local = new ArrayList<>();
        IntentFilter filter = new IntentFilter("localintent.network.connected");
        filter.addAction("localintent.no.network");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent.getAction());
            }
        }, filter);
        // The first broadcast runs with Robolectric's default connected network and the second
        // with no active network, so each should give one local event.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        // Exactly one event per broadcast, connected first and then no network.
        assertEquals(java.util.Arrays.asList("localintent.network.connected", "localintent.no.network"), local);

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The window is given in minutes after midnight, 120 to 240, and the policy must copy both
        // ends and the windowed type unchanged.
        shadowOf(dpm).setSystemUpdatePolicy(SystemUpdatePolicy.createWindowedInstallPolicy(120, 240));
        app.sendBroadcast(new Intent(DevicePolicyManager.ACTION_SYSTEM_UPDATE_POLICY_CHANGED));
        idle(0);
        assertEquals(SystemUpdatePolicy.TYPE_INSTALL_WINDOWED, policy.getUpdatePolicy());
        assertEquals(120, policy.getInstallWindowStart());
        assertEquals(240, policy.getInstallWindowEnd());
    }
}
