/*
 * Runs MainService one stage at a time through Robolectric's ServiceController, against an
 * OtaServerStandIn that serves one package from a temporary folder. Each test writes the stage
 * with start, sends that stage's action, and then polls with await until the expected stage or
 * condition appears, because the service finishes its work later than the command returns. The
 * helpers build on each other: checked runs the version check, halfDownloaded writes half the zip
 * to the app's store path, and downloaded completes it. Each helper commits the package info that
 * the next stage reads. The device version, the battery broadcast and the system properties decide
 * which branch the service takes.
 */
package com.lenovo.row.ota.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.lenovo.ota.R;
import com.lenovo.row.ota.OtaTestBase;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageInfo;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageManager;
import com.lenovo.row.ota.core.a.serverconfig.ServerConfigManager;
import com.lenovo.row.ota.core.a.storage.StorageInfoManager;
import com.lenovo.row.ota.core.a.util.SHA256Util;
import com.lenovo.row.ota.core.a.workflow.WorkFlow;
import com.lenovo.row.ota.core.a.workflow.WorkFlowManager;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.d.services.MainService;
import com.lenovo.row.ota.core.d.services.SwfABInstalling;

import devicestandin.ShadowRecoverySystem;
import otaserver.OtaServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** J14: MainService and its stages, started as Android starts them, against the server stand-in. */
public class InAppWorkflowTest extends OtaTestBase {
    /**
     * The zip and its release-notes .txt share this base name; the check is expected to report
     * update version "123" for it.
     */
    private static final String PACKAGE_NAME = "100_to_123";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File config;
    private File zip;
    private OtaServerStandIn server;
    /**
     * Built once and reused by every start call in a test, so all commands reach the same
     * instance; setting it to null forces a fresh service.
     */
    private ServiceController<MainService> service;

    /** The device's build version, as Build and the system properties give it. */
    private static void deviceVersion(String version) {
        ShadowBuild.setVersionIncremental(version);
        ShadowSystemProperties.override("ro.build.version.incremental", version);
    }

    @Before
    public void serverWithOnePackage() throws Exception {
        deviceVersion("100");
        config = folder.newFile("config.json");
        // The served config sets a notification interval of 3, which the check test reads back,
        // and the update mode default.
        Files.write(config.toPath(), "{\"rom_notifacation\": 3, \"update_mode\": \"default\"}".getBytes(StandardCharsets.UTF_8));
        File packages = folder.newFolder("packages");
        zip = new File(packages, PACKAGE_NAME + ".zip");
        writeAbPackage(zip);
        // The .txt beside the zip holds the release notes, "Fixes", which the check stores as the
        // description.
        Files.write(new File(packages, PACKAGE_NAME + ".txt").toPath(), "Fixes".getBytes(StandardCharsets.UTF_8));
        server = new OtaServerStandIn(config, packages);
        // The store directory is created before any download, so the service has a place to write
        // the package.
        new File("/data/ota_package").mkdirs();
        onWifi();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void start(WorkFlow stage, String action) {
        // The stage is stored before the command is sent, so the service sees it when the command
        // arrives.
        WorkFlowManager.updateCurrentStat(app, stage);
        if (service == null) {
            // create runs only for the first start; later starts deliver further commands to the
            // same instance, each with startId 1.
            service = Robolectric.buildService(MainService.class).create();
        }
        service.withIntent(new Intent(action).setClass(app, MainService.class)).startCommand(0, 1);
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times, idling the main looper and sleeping 50 ms each round, so a
        // condition gets about ten seconds. A final idle flushes posted work before the assertion.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    private void awaitStage(WorkFlow stage) throws InterruptedException {
        await(() -> WorkFlowManager.getCurrentStat(app) == stage);
    }

    private void battery(int level, boolean charging) {
        // The broadcast is sticky, so a later registerReceiver for ACTION_BATTERY_CHANGED returns
        // it. With a scale of 100, a level of 80 reads as 80 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS,
                        charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    private OtaPackageInfo checked() throws Exception {
        // With the device at version 100, the check is expected to end in NEW_VERSION_FOUND.
        start(WorkFlow.CHECKING_NEW_VERSION, "com.lenovo.row.ota.service.workflow.check.new.version");
        awaitStage(WorkFlow.NEW_VERSION_FOUND);
        return OtaPackageManager.getLastSavedPackageInfo(app);
    }

    /** The package as a stopped download leaves it: half of it on disk. */
    private OtaPackageInfo halfDownloaded() throws Exception {
        OtaPackageInfo info = checked();
        // Writes the first half of the zip to the app's own store path, truncating any older file
        // first, and records half the length as downloaded. For example, a 10,000-byte zip leaves
        // 5,000 bytes on disk and a stored size of 5,000.
        String local = StorageInfoManager.getStorageInfo(app).getOtaPackageStoreFile(info);
        byte[] bytes = Files.readAllBytes(zip.toPath());
        try (RandomAccessFile out = new RandomAccessFile(local, "rw")) {
            out.setLength(0);
            out.write(bytes, 0, bytes.length / 2);
        }
        info.setmOtaPackageLocalFile(local);
        info.setmDownloadedOtaPackageSize(bytes.length / 2);
        OtaPackageManager.commit(info);
        return info;
    }

    private OtaPackageInfo downloaded() throws Exception {
        OtaPackageInfo info = halfDownloaded();
        // Replaces the half file with the whole zip and records its full length, so verification
        // sees a complete package.
        Files.copy(zip.toPath(), new File(info.getmOtaPackageLocalFile()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        info.setmDownloadedOtaPackageSize(zip.length());
        OtaPackageManager.commit(info);
        return info;
    }

    @Test
    public void checkFindsTheNewVersionAndSavesIt() throws Exception {
        OtaPackageInfo info = checked();
        // getMd5 holds the SHA-256 sum the server reported, which must match the zip's own sum.
        assertEquals(SHA256Util.sha256sum(zip.getPath()), info.getMd5());
        assertEquals(zip.length(), info.getSize());
        assertEquals("123", info.getUpdateToVersion());
        assertEquals("Fixes", info.getDescpOfCurrentLang());
        assertEquals(3, ServerConfigManager.getServerConfig(app).getRomNotificationIntervalDay());
    }

    @Test
    public void checkWithoutUpdateOrWithServerErrorReturnsToInit() throws Exception {
        // With the device already at 123, the check finds no update and returns to INIT. After the
        // config is deleted, a second check also ends in INIT.
        deviceVersion("123");
        start(WorkFlow.CHECKING_NEW_VERSION, "com.lenovo.row.ota.service.workflow.check.new.version");
        awaitStage(WorkFlow.INIT);
        assertFalse(OtaPackageManager.getLastSavedPackageInfo(app).isUpdateFound());

        assertTrue(config.delete());
        start(WorkFlow.CHECKING_NEW_VERSION, "com.lenovo.row.ota.service.workflow.check.new.version");
        awaitStage(WorkFlow.INIT);
    }

    @Test
    public void downloadResumesWithRangeAndMovesToVerify() throws Exception {
        OtaPackageInfo info = halfDownloaded();
        start(WorkFlow.DOWNLOADING, "com.lenovo.row.ota.service.workflow.download.start.or.resume");
        awaitStage(WorkFlow.VERIFY_PACKAGE);
        // The resume asks for bytes from 4096 before the stored half. For a 10,000-byte zip the
        // first Range header is "bytes=904-", and the finished file must still hash to the checked
        // sum.
        assertEquals("bytes=" + (zip.length() / 2 - 4096) + "-", server.ranges().get(0));
        assertEquals(info.getMd5(), SHA256Util.sha256sum(info.getmOtaPackageLocalFile()));
    }

    @Test
    public void downloadStartsOverWhenTheServerIgnoresRange() throws Exception {
        OtaPackageInfo info = halfDownloaded();
        // When ranges are ignored the server sends the whole file, and the result must still hash
        // correctly, so the half already on disk cannot stay in front of the new bytes.
        server.ignoreRange();
        start(WorkFlow.DOWNLOADING, "com.lenovo.row.ota.service.workflow.download.start.or.resume");
        awaitStage(WorkFlow.VERIFY_PACKAGE);
        assertEquals(info.getMd5(), SHA256Util.sha256sum(info.getmOtaPackageLocalFile()));
    }

    @Test
    public void downloadCountOverThePackageSizeIsClearedWithTheFiles() throws Exception {
        OtaPackageInfo info = checked();
        // A stored count one byte over the package size must be reset to 0 by the download
        // command.
        info.setmDownloadedOtaPackageSize(info.getSize() + 1);
        OtaPackageManager.commit(info);
        start(WorkFlow.DOWNLOADING, "com.lenovo.row.ota.service.workflow.download.start.or.resume");
        await(() -> OtaPackageManager.getLastSavedPackageInfo(app).getmDownloadedOtaPackageSize() == 0);
    }

    @Test
    public void stopReachesAServiceThatHasNotDownloadedYet() throws Exception {
        checked();
        // The stop command arrives before any download has begun: the stage stays DOWNLOADING and
        // the policy records a user pause.
        start(WorkFlow.DOWNLOADING, "com.lenovo.row.ota.setvice.workflow.download.stop");
        assertEquals(WorkFlow.DOWNLOADING, WorkFlowManager.getCurrentStat(app));
        assertTrue(OtaPolicyManager.getOtaPolicy(app).isUserPause());
    }

    @Test
    public void backgroundJobWaitsWhileTheScreenIsShown() throws Exception {
        checked();
        // With the UI marked as foreground, a network change leaves the stage at NEW_VERSION_FOUND
        // half a second later.
        com.lenovo.row.ota.core.d.services.ServiceController.notifyMeUiForegound(app);
        try {
            start(WorkFlow.NEW_VERSION_FOUND, "com.lenovo.row.ota.service.network.changed");
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
            assertEquals(WorkFlow.NEW_VERSION_FOUND, WorkFlowManager.getCurrentStat(app));
        } finally {
            // The mark is restored to background even if the assertion fails, so it does not
            // outlast the test.
            com.lenovo.row.ota.core.d.services.ServiceController.notifyMeUiBackgound(app);
        }
    }

    @Test
    public void verifiedPackageMovesToBatteryCheck() throws Exception {
        // A complete package is verified, flagged as verified, and moves on to CHECK_BATTERY.
        downloaded();
        start(WorkFlow.VERIFY_PACKAGE, "com.lenovo.row.ota.service.workflow.verify.package");
        awaitStage(WorkFlow.CHECK_BATTERY);
        assertTrue(OtaPackageManager.getLastSavedPackageInfo(app).ismPackageVerified());
    }

    @Test
    public void corruptPackageIsDeletedWithAnError() throws Exception {
        OtaPackageInfo info = downloaded();
        // Changing one byte at offset 100 breaks the hash, so the service deletes the file,
        // returns to INIT and posts the verify-error notification.
        try (RandomAccessFile out = new RandomAccessFile(info.getmOtaPackageLocalFile(), "rw")) {
            out.seek(100);
            out.write(0x55);
        }
        start(WorkFlow.VERIFY_PACKAGE, "com.lenovo.row.ota.service.workflow.verify.package");
        awaitStage(WorkFlow.INIT);
        assertFalse(new File(info.getmOtaPackageLocalFile()).exists());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.text_package_verify_error),
                shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
    }

    @Test
    public void abPackageInstallsThroughUpdateEngineAndReboots() throws Exception {
        ShadowSystemProperties.override("ro.build.ab_update", "true");
        downloaded();
        // With the AB property on and the battery at 80 percent and charging, verification goes
        // straight on to AB_INSTALLING, and the install command then reaches AB_COMPLETE.
        battery(80, true);
        start(WorkFlow.VERIFY_PACKAGE, "com.lenovo.row.ota.service.workflow.verify.package");
        awaitStage(WorkFlow.AB_INSTALLING);
        start(WorkFlow.AB_INSTALLING, "com.lenovo.row.ota.service.workflow.ab.installing");
        awaitStage(WorkFlow.AB_COMPLETE);

        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Each reboot action is checked by its effect: one-hour schedules job 102, later schedules
        // job 100, and now reboots the device once.
        start(WorkFlow.AB_COMPLETE, "com.lenovo.row.ota.reboot.one.hour");
        assertNotNull(jobs.getPendingJob(102));
        start(WorkFlow.AB_COMPLETE, "com.lenovo.row.ota.reboot.later");
        assertNotNull(jobs.getPendingJob(100));
        start(WorkFlow.AB_COMPLETE, "com.lenovo.row.ota.reboot.now");
        assertEquals(1, shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getTimesRebooted());
    }

    @Test
    public void idleJobResumesAnInstallThatTheUserPaused() throws Exception {
        ShadowSystemProperties.override("ro.build.ab_update", "true");
        downloaded();
        // At 10 percent and not charging, the install does not proceed; the pause command then
        // leads the service to schedule job 106, which await polls for.
        battery(10, false);
        start(WorkFlow.AB_INSTALLING, "com.lenovo.row.ota.service.workflow.ab.installing");
        start(WorkFlow.AB_INSTALLING, "com.lenovo.row.ota.service.ab.pause.installing");
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        await(() -> jobs.getPendingJob(106) != null);

        // Starting job 106 by hand clears the install pause; once the battery reads 80 and
        // charging, the install runs on to AB_COMPLETE.
        Robolectric.buildService(SwfABInstalling.MyJobService.class).create().get()
                .onStartJob(new JobParameters(null, null, 106, null, null, null, 0, false, false, false, null, null, null));
        assertFalse(OtaPolicyManager.getOtaPolicy(app).isPauseInstall());
        battery(80, true);
        awaitStage(WorkFlow.AB_COMPLETE);
    }

    @Test
    public void forcedRebootArmsTheNightAlarmWithAutoInstallOff() throws Exception {
        ShadowSystemProperties.override("ro.build.ab_update", "true");
        // The served update mode is countdownnotcancel, the package is marked isHigLevelOtaPackage
        // and normal auto install is off; under these settings, reboot.later must arm an alarm.
        Files.write(config.toPath(), "{\"update_mode\": \"countdownnotcancel\"}".getBytes(StandardCharsets.UTF_8));
        checked();
        app.getSharedPreferences("otaPackageBrief", Context.MODE_PRIVATE).edit().putBoolean("isHigLevelOtaPackage", true).commit();
        OtaPolicyManager.getOtaPolicy(app).setmSettingNormalAutoInstall(false);
        start(WorkFlow.AB_COMPLETE, "com.lenovo.row.ota.reboot.later");
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void automaticSystemPolicyInstallsThroughRecoveryAfterBoot() throws Exception {
        downloaded();
        battery(80, true);
        // The device policy reports automatic install, and updateSystemUpdatePolicy copies it into
        // OtaPolicy before boot_complete, so the service goes on to REBOOT_INSTALL.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setSystemUpdatePolicy(SystemUpdatePolicy.createAutomaticInstallPolicy());
        OtaPolicyManager.getOtaPolicy(app).updateSystemUpdatePolicy();
        start(WorkFlow.CHECK_BATTERY, "com.lenovo.row.ota.service.main.boot_complete");
        awaitStage(WorkFlow.REBOOT_INSTALL);
    }

    @Test
    public void recoveryInstallThenResultAfterReboot() throws Exception {
        OtaPackageInfo info = downloaded();
        battery(80, true);
        java.util.List<String> local = new java.util.ArrayList<>();
        // A local listener catches battery.ok, so the test knows the battery check has passed
        // before it asks for the recovery install.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        local.add(intent.getAction());
                    }
                }, new android.content.IntentFilter("localintent.battery.ok"));
        start(WorkFlow.CHECK_BATTERY, "com.lenovo.row.ota.service.workflow.check.battery");
        await(() -> local.contains("localintent.battery.ok"));

        start(WorkFlow.REBOOT_INSTALL, "com.lenovo.row.ota.service.main.reboot.install");
        // The install goes through recovery: ShadowRecoverySystem records the package, and the
        // device reboots with REBOOT_RECOVERY as the reason.
        await(() -> !ShadowRecoverySystem.installed().isEmpty());
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        assertEquals(PowerManager.REBOOT_RECOVERY, shadowOf(pm).getRebootReasons().get(0));

        // The device now reports 123 and a fresh service is built, as after the reboot;
        // boot_complete then returns the stage to INIT and posts the success notification naming
        // 123.
        deviceVersion("123");
        service = null;
        start(WorkFlow.REBOOT_INSTALL, "com.lenovo.row.ota.service.main.boot_complete");
        awaitStage(WorkFlow.INIT);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.update_success, "123"),
                shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
    }
}
