/*
 * Drives NotificationReceiver with explicit broadcasts named "com.lenovo.ota." plus a status
 * suffix, as the engine reports its progress, and checks what each status leaves behind. The
 * checked effects are the local actions relayed through LocalBroadcastManager, the preference
 * files otaPackageBrief and otaPackageLog, the OtaPolicy flags, the workflow stage, dialogs and
 * notifications. Every test goes through status, which addresses the intent to the receiver class
 * and idles before the next assertion reads any state. The list local is shared by every listener
 * that listenLocally registers in one test, so a size check counts every relayed action since the
 * test began.
 */
package com.lenovo.row.ota.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lenovo.row.ota.OtaTestBase;
import com.lenovo.row.ota.core.a.workflow.WorkFlow;
import com.lenovo.row.ota.core.a.workflow.WorkFlowManager;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.d.receiver.NotificationReceiver;
import com.lenovo.tbengine.EngineStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

/** J9: each engine status that NotificationReceiver handles, as the engine sends it. */
public class EngineStatusTest extends OtaTestBase {
    /**
     * Pairs each engine status suffix with the local action the receiver must relay for it.
     * battery.ok comes after battery.low here, so the battery flag checked after the loop in
     * eachStatusSendsItsLocalEvent is left true.
     */
    private static final String[][] LOCAL_EVENTS = {
            {"download.start", "localintent.download.start"},
            {"download.stop", "localintent.download.stop"},
            {"download.cancel", "localintent.download.cancel"},
            {"download.lowpower.paused", "localintent.download.lowerpower.pause"},
            {"download.error.network", "localintent.download.error.network"},
            {"download.error.server", "localintent.download.error.server"},
            {"download.not.allowed", "localintent.download.notallowed"},
            {"error.localfile", "localintent.download.error.localfile"},
            {"low.space.normal", "localintent.download.low.space"},
            {"enough.space", "localintent.download.enough.space"},
            {"update.result", "localintent.update.result"},
            {"no.network", "localintent.no.network"},
            {"network.connected", "localintent.network.connected"},
            {"battery.low", "localintent.battery.low"},
            {"battery.ok", "localintent.battery.ok"},
            {"download.success", "localintent.download.success"},
            {"package.verify.success", "localintent.package.verify.success"},
            {"package.verify.error", "localintent.package.verify.error"},
            {"ab.install.pause", "localintent.install.pause"},
            {"ab.install.resume", "localintent.install.resume"},
            {"ab.install.error", "localintent.ab.install.error"},
            {"ab.install.need.reboot", "localintent.ab.install.need_reboot"},
            {"query.new.version.network.error", "localintent.query.version.network.error"},
            {"query.new.version.server.error", "localintent.query.version.server.error"},
    };

    /**
     * Actions caught by the local listeners, in arrival order. Listeners are never unregistered
     * within a test, so an early listener keeps adding entries whenever its action is relayed
     * again.
     */
    private final List<String> local = new ArrayList<>();

    /**
     * Each call registers a new receiver on the app's LocalBroadcastManager, so listening to the
     * same action twice would record it twice.
     */
    private void listenLocally(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent.getAction());
            }
        }, filter);
    }

    private void status(Intent intent) {
        // setClass makes the broadcast explicit, so only NotificationReceiver gets it, whatever
        // its manifest filter says; idle(0) follows so the delivery has been handled before the
        // caller asserts.
        app.sendBroadcast(intent.setClass(app, NotificationReceiver.class));
        idle(0);
    }

    private void status(String action) {
        // For example, "download.start" is sent as the action "com.lenovo.ota.download.start".
        status(new Intent("com.lenovo.ota." + action));
    }

    private SharedPreferences brief() {
        // Mode 0 is Context.MODE_PRIVATE; otaPackageBrief is the file the receiver writes
        // download, query and verify state into.
        return app.getSharedPreferences("otaPackageBrief", 0);
    }

    @Test
    public void eachStatusSendsItsLocalEvent() {
        // A listener is registered before each status, and the relayed action is removed from
        // local once seen. A status that relays nothing, or the wrong action, makes remove return
        // false and fails with the status name as the message.
        for (String[] event : LOCAL_EVENTS) {
            listenLocally(event[1]);
            status(event[0]);
            assertTrue(event[0], local.remove(event[1]));
        }
        // Once every status has run, the download-finished and package-verified flags, the
        // install-complete flag and the battery-ok flag must all be left set.
        OtaPolicy policy = OtaPolicyManager.getOtaPolicy(app);
        assertTrue(brief().getBoolean("isDownloadFinished", false));
        assertTrue(brief().getBoolean("PackageVerified", false));
        assertTrue(policy.isInstallComplete());
        assertTrue(policy.isBatteryOk());
    }

    @Test
    public void queryResultIsStoredWithTheVersionNumberParsed() {
        listenLocally("localintent.query.version.success");
        // The query result carries a raw version string and a size in bytes. The receiver stores
        // only "15.0.123" as the version, sets isDev from the string, and formats 5 * 1024 * 1024
        // bytes as "5 MB".
        status(new Intent("com.lenovo.ota.query.new.version.success").putExtra("isUpdateFound", true)
                .putExtra("NewVersionNumber", "X_to_TB-X606F_ZUI_15.0.123_DEV").putExtra("NewVersionContent", "Notes")
                .putExtra("size", 5L * 1024 * 1024));
        assertEquals("15.0.123", brief().getString("NewVersionNumber", null));
        assertTrue(brief().getBoolean("isDev", false));
        assertEquals("5 MB", brief().getString("packageSize", null));
        // The release notes go to a second file, otaPackageLog, not to otaPackageBrief.
        assertEquals("Notes", app.getSharedPreferences("otaPackageLog", 0).getString("NewVersionContent", null));
        // Exactly one local action, the query success, is relayed for this status.
        assertEquals(1, local.size());

        // log.desc parses its version in the same way but writes to otaPackageLog:
        // "A_to_B_DF_2.0.1_X" is stored as "2.0.1".
        status(new Intent("com.lenovo.ota.log.desc").putExtra("NewVersionNumber", "A_to_B_DF_2.0.1_X"));
        assertEquals("2.0.1", app.getSharedPreferences("otaPackageLog", 0).getString("NewVersionNumber", null));
    }

    @Test
    public void progressIsStoredOnlyWhileConnected() {
        // With the default connectivity, download progress 40 is stored as percent and the AB
        // install progress 70 as updatePercent.
        status(new Intent("com.lenovo.ota.download.progress").putExtra("percent", 40)
                .putExtra("downloadSize", "120").putExtra("packageSize", "300 MB"));
        assertEquals(40, brief().getInt("percent", 0));
        status(new Intent("com.lenovo.ota.ab.install.progress").putExtra("args", 70));
        assertEquals(70, brief().getInt("updatePercent", 0));

        // With no active network the receiver drops progress, so the later 60 is ignored and
        // percent stays at 40.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        status(new Intent("com.lenovo.ota.download.progress").putExtra("percent", 60));
        assertEquals(40, brief().getInt("percent", 0));
    }

    @Test
    public void setWorkflowStoresTheStageAndTheRedDotInPrc() {
        // The region property is set to prc before any status, so the receiver takes the path that
        // writes the ota_reddot system setting.
        ShadowSystemProperties.override("ro.odm.lenovo.region", "prc");
        listenLocally("otaintent.check.workflow.and.showfrag");
        // Setting DOWNLOADING stores the stage, sets ota_reddot to 1, and relays one local action
        // that asks the screen to recheck the workflow.
        status(new Intent("com.lenovo.ota.set.workflow").putExtra("args", "DOWNLOADING"));
        assertEquals(WorkFlow.DOWNLOADING, WorkFlowManager.getCurrentStat(app));
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "ota_reddot", -1));
        assertEquals(1, local.size());

        // An isUpdateFound flag is planted so the test can see the INIT status remove it, along
        // with turning the red dot to 0.
        brief().edit().putBoolean("isUpdateFound", true).commit();
        status(new Intent("com.lenovo.ota.set.workflow").putExtra("args", "INIT"));
        assertEquals(WorkFlow.INIT, WorkFlowManager.getCurrentStat(app));
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "ota_reddot", -1));
        assertFalse(brief().contains("isUpdateFound"));

        // Right after INIT, a NEW_VERSION_FOUND status leaves the stored stage at INIT.
        status(new Intent("com.lenovo.ota.set.workflow").putExtra("args", "NEW_VERSION_FOUND"));
        assertEquals(WorkFlow.INIT, WorkFlowManager.getCurrentStat(app));
    }

    @Test
    public void dialogStatusesOpenTheirDialogs() {
        // Each dialog status is paired with the dialog_modem extra expected on the dialog intent
        // that nextDialog returns for it.
        String[][] dialogs = {{"dialog.low.memory", "3"}, {"dialog.install.warning", "2"},
                {"dialog.countdown", "1"}, {"low.space.force", "8"}};
        for (String[] dialog : dialogs) {
            status(dialog[0]);
            assertEquals(dialog[0], Integer.parseInt(dialog[1]), nextDialog().getIntExtra("dialog_modem", 0));
        }
    }

    @Test
    public void notificationStatusesPostAndCancel() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] posting = {"notification.downloading", "notification.downloading.pause", "notification.install",
                "notification.install.pause", "notification.new.version", "notification.verify",
                "notification.verify.error", "notification.update.result", "notification.install.reboot"};
        // Cancelling before each post means the expected count of one belongs to the status under
        // test, so a status that posts nothing fails with its own name.
        for (String action : posting) {
            status("notification.cancel");
            status(action);
            assertEquals(action, 1, shadowOf(nm).getAllNotifications().size());
        }
        // A last cancel, sent while one notification is showing, must leave none.
        status("notification.cancel");
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void policyStatusesAndCheckingRequest() {
        EngineStandIn engine = engine();
        // Each policy status copies its boolean args into OtaPolicy: call.state false makes the
        // call state non-idle, and download.status and install.status true set the two pause
        // flags.
        status(new Intent("com.lenovo.ota.call.state").putExtra("args", false));
        status(new Intent("com.lenovo.ota.download.status").putExtra("args", true));
        status(new Intent("com.lenovo.ota.install.status").putExtra("args", true));
        OtaPolicy policy = OtaPolicyManager.getOtaPolicy(app);
        assertFalse(policy.isCallStateIdle());
        assertTrue(policy.isPauseDownload());
        assertTrue(policy.isPauseInstall());

        // checking.new.version is forwarded to the engine as check.new.version and opens no
        // dialog.
        status("checking.new.version");
        assertTrue(engine.received().contains("check.new.version"));
        assertNull(nextDialog());
    }
}
