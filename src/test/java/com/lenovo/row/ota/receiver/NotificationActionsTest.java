/*
 * Posts each notification, either through NotificationCenter or through the service flow, then
 * fires its pending intents as a tap would. It checks what reaches the engine, the workflow stage,
 * OtaPolicy, dialogs and started activities. posted always reads the first notification held by
 * the shadow NotificationManager, so each test works with one notification at a time.
 * OtaBroadCastReceiver is also driven directly, with explicit broadcasts carrying the actions the
 * notifications use.
 */
package com.lenovo.row.ota.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lenovo.ota.R;
import com.lenovo.row.ota.OtaTestBase;
import com.lenovo.row.ota.core.a.workflow.WorkFlow;
import com.lenovo.row.ota.core.a.workflow.WorkFlowManager;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.d.notification.NotificationCenter;
import com.lenovo.row.ota.core.d.notification.NotificationCenterManager;
import com.lenovo.row.ota.core.d.receiver.OtaBroadCastReceiver;
import com.lenovo.row.ota.core.d.services.ServiceController;
import com.lenovo.row.ota.core.d.ui.MainActivity;
import com.lenovo.tbengine.EngineStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemProperties;

/** J8: the notifications and what each of their actions does. */
public class NotificationActionsTest extends OtaTestBase {

    private Notification posted() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().get(0);
    }

    /**
     * Sending the action's PendingIntent is treated as the user's tap; idle(2) then gives the work
     * it starts time to run.
     */
    private void tap(Notification.Action action) throws Exception {
        action.actionIntent.send();
        idle(2);
    }

    private void sendToOtaBroadCastReceiver(String action) {
        // The explicit class makes OtaBroadCastReceiver the only receiver of the action.
        app.sendBroadcast(new Intent(action).setClass(app, OtaBroadCastReceiver.class));
        idle(0);
    }

    private String postedTitle() {
        return posted().extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void engineAsksForNotificationsWhileTheScreenIsLeft() {
        // With the AB property on and WiFi connected, the engine is primed with key and value
        // pairs: an update found, the version string, a size of 4 * 1024 * 1024 bytes, and an AB
        // package.
        ShadowSystemProperties.override("ro.build.ab_update", "true");
        onWifi();
        engine("update.found", "true", "update.version", "X_to_TB-X606F_ZUI_15.0.123_ROW",
                "update.size", String.valueOf(4L * 1024 * 1024), "ab", "true");
        Intent launcher = new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class);
        // The activity is set up, paused and stopped so the app counts as having left the screen,
        // which is the condition under which the engine's notification requests are expected to be
        // posted.
        Robolectric.buildActivity(MainActivity.class, launcher).setup().pause().stop();
        idle(0);

        // Each step replaces the single posted notification: the check posts the new-version
        // title, the download leads to the installing title, and verification leads to the
        // install-complete title.
        ServiceController.startCheckNewVersion(app);
        idle(0);
        assertEquals(app.getString(R.string.new_version_notification), postedTitle());
        ServiceController.startOrResumeDownload(app);
        idle(2);
        assertEquals(app.getString(R.string.fragment_title_installing), postedTitle());
        idle(2);
        ServiceController.startVerifyPackage(app);
        idle(4);
        assertEquals(app.getString(R.string.text_install_complete_content), postedTitle());
    }

    @Test
    public void newVersionDownloadActionStartsTheDownload() throws Exception {
        onWifi();
        EngineStandIn engine = engine();
        // The first action of the new-version notification starts the download: the engine gets
        // the start request, the stage moves to DOWNLOADING, and the policy records the download
        // as started by the user.
        NotificationCenterManager.getNotificationCenter(app).showNewVersionNotification();
        tap(posted().actions[0]);
        assertTrue(engine.received().contains("user.start.or.resume.download"));
        assertEquals(WorkFlow.DOWNLOADING, WorkFlowManager.getCurrentStat(app));
        assertTrue(OtaPolicyManager.getOtaPolicy(app).isDownloadByUser());
    }

    @Test
    public void countdownActionsRebootNowOrInOneHour() throws Exception {
        EngineStandIn engine = engine();
        NotificationCenter center = NotificationCenterManager.getNotificationCenter(app);
        // The countdown notification carries exactly two actions, reboot now and reboot in one
        // hour, in that order.
        center.showCountdownNotification("30", NotificationCenter.CHANNEL_COUNTDOWN);
        Notification countdown = posted();
        assertEquals(2, countdown.actions.length);
        tap(countdown.actions[0]);
        assertTrue(engine.received().contains("ab.reboot.now"));

        // Besides reaching the engine, the one-hour action turns the auto-update flag on and opens
        // the app through the activity start action.
        tap(countdown.actions[1]);
        assertTrue(engine.received().contains("ab.force.reboot.later.one.hour"));
        assertTrue(OtaPolicyManager.getOtaPolicy(app).getAutoUpdateFlag());
        assertEquals("com.lenovo.row.ota.activity.start", shadowOf(app).getNextStartedActivity().getAction());

        // Tapping the body instead opens dialog 11, with the countdown text ("30" here) passed
        // through as an extra.
        countdown.contentIntent.send();
        idle(2);
        Intent dialog = nextDialog();
        assertEquals(11, dialog.getIntExtra("dialog_modem", 0));
        assertEquals("30", dialog.getStringExtra("countdown"));
    }

    @Test
    public void updateResultOpensTheApp() throws Exception {
        NotificationCenterManager.getNotificationCenter(app).showUpdateResultNotification(true);
        posted().contentIntent.send();
        idle(0);
        assertEquals("com.lenovo.row.ota.activity.start", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void readyToInstallActionOpensTheInstallConfirm() throws Exception {
        NotificationCenterManager.getNotificationCenter(app).showReadyToInstallNotification();
        Notification ready = posted();
        // The last action of the ready-to-install notification opens dialog 2, and so does the
        // reboot.confirm broadcast below.
        tap(ready.actions[ready.actions.length - 1]);
        assertEquals(2, nextDialog().getIntExtra("dialog_modem", 0));

        sendToOtaBroadCastReceiver("com.lenovo.row.ota.reboot.confirm");
        assertEquals(2, nextDialog().getIntExtra("dialog_modem", 0));
    }

    @Test
    public void downloadActionsReachTheEngine() {
        onWifi();
        EngineStandIn engine = engine();
        // The stop action marks the pause as the user's. Stop, resume and cancel must reach the
        // engine as its first three requests, in that order.
        sendToOtaBroadCastReceiver("android.action.stop.download");
        assertTrue(OtaPolicyManager.getOtaPolicy(app).isUserPause());
        sendToOtaBroadCastReceiver("android.action.resume.download");
        sendToOtaBroadCastReceiver("android.action.cancel.download");
        assertEquals(java.util.Arrays.asList("stop.download", "user.start.or.resume.download", "cancel.download"),
                engine.received().subList(0, 3));

        // cancel.notification removes the verify notification, leaving none.
        NotificationCenterManager.getNotificationCenter(app).showVerifyPackageNotification();
        sendToOtaBroadCastReceiver("android.action.cancel.notification");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
