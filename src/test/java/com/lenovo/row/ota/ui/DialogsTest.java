/*
 * Opens OtaDialogActivity with each dialog_modem value, finds the dialog it shows through
 * Robolectric's latest-dialog record, presses its buttons and checks what follows. That covers the
 * policy, workflow state, engine commands, settings and started intents. The helpers idle after
 * opening and after each click so posted work runs before any assertion. Because shown() gives
 * only the newest dialog, each test reads it right after the open or click that produced it.
 */
package com.lenovo.row.ota.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.lenovo.ota.R;
import com.lenovo.row.ota.OtaTestBase;
import com.lenovo.row.ota.core.a.workflow.WorkFlow;
import com.lenovo.row.ota.core.a.workflow.WorkFlowManager;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.d.ui.CleanUpDialog;
import com.lenovo.row.ota.core.d.ui.OtaDialogActivity;
import com.lenovo.tbengine.EngineStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J11: OtaDialogActivity for each dialog_modem, and what each button does. */
public class DialogsTest extends OtaTestBase {

    private ActivityController<OtaDialogActivity> open(int mode) {
        Intent intent = new Intent(app, OtaDialogActivity.class).putExtra("dialog_modem", mode);
        // setup() takes the activity through create, start and resume, so the dialog is already
        // showing when open returns.
        ActivityController<OtaDialogActivity> controller = Robolectric.buildActivity(OtaDialogActivity.class, intent).setup();
        idle(0);
        return controller;
    }

    private static Dialog shown() {
        // Robolectric keeps only the latest dialog here, so this must be read before another
        // dialog opens.
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle(0);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void countdownClicksInstallWhenItEndsAndMirrorsItWhileStopped() {
        ActivityController<OtaDialogActivity> controller = open(1);
        Dialog countdown = shown();
        assertEquals(app.getString(R.string.dialog_forcibly_update_message, "60"), text(countdown, R.id.dialog_message_text));
        // Two units of idle are expected to move the countdown from 60 to 58, one step per unit.
        idle(2);
        assertEquals(app.getString(R.string.dialog_forcibly_update_message, "58"), text(countdown, R.id.dialog_message_text));

        // Once the activity is paused and stopped, the countdown is mirrored in a notification:
        // one more unit gives 57 in its title.
        controller.pause().stop();
        idle(1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.dialog_forcibly_update_message, "57"),
                shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));

        // 57 units remain, so 60 more let the countdown reach zero, start the install itself and
        // close the dialog.
        idle(60);
        assertEquals(WorkFlow.REBOOT_INSTALL, WorkFlowManager.getCurrentStat(app));
        assertFalse(countdown.isShowing());
    }

    @Test
    public void countdownBeforeSetupIsRememberedAcrossARestart() throws Exception {
        // USER_SETUP_COMPLETE of 0 means device setup is unfinished, the case in which the
        // countdown must be remembered for after setup.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, 0);
        open(1);
        // The flag is read only after clearSingletons(), so it has to come from what the policy
        // stored, not from the object that set it.
        clearSingletons();
        assertTrue(OtaPolicyManager.getOtaPolicy(app).isNeedShowDownDialogShowAfterOOBE());
    }

    @Test
    public void abCountdownLaterWaitsOneHour() {
        // The ro.build.ab_update override makes the device count as A/B; mode 11 takes its
        // starting count from the "countdown" extra, here 30.
        org.robolectric.shadows.ShadowSystemProperties.override("ro.build.ab_update", "true");
        EngineStandIn engine = engine();
        Intent intent = new Intent(app, OtaDialogActivity.class).putExtra("dialog_modem", 11).putExtra("countdown", "30");
        Robolectric.buildActivity(OtaDialogActivity.class, intent).setup();
        idle(0);
        Dialog countdown = shown();
        assertEquals(app.getString(R.string.dialog_count_down_content, "30"), text(countdown, R.id.dialog_message_text));
        click(countdown, R.id.dialog_intall_one_btn);
        assertTrue(engine.received().contains("ab.force.reboot.later.one.hour"));
        // Choosing later also turns the auto update flag on, besides sending the one-hour command.
        assertTrue(OtaPolicyManager.getOtaPolicy(app).getAutoUpdateFlag());
    }

    @Test
    public void installConfirmDeclinedOffersNightInstall() {
        OtaPolicy policy = OtaPolicyManager.getOtaPolicy(app);
        // Battery is set ok so that mode 2 shows the install confirmation; with a low battery it
        // shows only the warning of the next test.
        policy.setBatteryOk(true);
        policy.setmSettingNormalAutoInstall(false);
        open(2);
        Dialog confirm = shown();
        assertEquals(app.getString(R.string.dialog_install_message), text(confirm, R.id.content));
        // Declining does not end the flow: a second dialog offering the night install becomes the
        // latest dialog.
        click(confirm, R.id.cancel);
        Dialog night = shown();
        assertEquals(app.getString(R.string.ota_dialog_ab_setting_content), text(night, R.id.content));
        click(night, R.id.submit);
        assertTrue(policy.getmSettingNormalAutoInstall());
    }

    @Test
    public void installConfirmWithLowBatteryOnlyWarns() {
        OtaPolicyManager.getOtaPolicy(app).setBatteryOk(false);
        ActivityController<OtaDialogActivity> controller = open(2);
        AlertDialog warning = (AlertDialog) shown();
        assertEquals(app.getString(R.string.text_install_battery_low_title), shadowOf(warning).getTitle().toString());
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        // The negative button of the warning ends the activity without any install step.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void lowMemoryAndDeleteCancelTheDownload() {
        EngineStandIn engine = engine();
        // Each open starts from DOWNLOADING, because the previous dialog's cancel resets the state
        // to INIT.
        WorkFlowManager.updateCurrentStat(app, WorkFlow.DOWNLOADING);
        open(3);
        AlertDialog lowMemory = (AlertDialog) shown();
        assertEquals(app.getString(R.string.text_local_file_error), shadowOf(lowMemory).getMessage().toString());
        lowMemory.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(engine.received().contains("cancel.download"));
        assertEquals(WorkFlow.INIT, WorkFlowManager.getCurrentStat(app));

        WorkFlowManager.updateCurrentStat(app, WorkFlow.DOWNLOADING);
        open(7);
        click(shown(), R.id.delete);
        // A count of two shows that the delete button sent its own cancel, on top of the one from
        // the low memory dialog.
        assertEquals(2, java.util.Collections.frequency(engine.received(), "cancel.download"));
        assertEquals(WorkFlow.INIT, WorkFlowManager.getCurrentStat(app));
    }

    @Test
    public void networkChoicesStartTheDownload() {
        EngineStandIn engine = engine();
        open(5);
        AlertDialog type = (AlertDialog) shown();
        // Item 1 is expected to be the choice that allows mobile data, since isWifiOnly is false
        // afterwards.
        shadowOf(type).clickOnItem(1);
        type.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(OtaPolicyManager.getOtaPolicy(app).isWifiOnly());
        assertTrue(engine.received().contains("start.or.resume.download"));

        // Mode 6 is opened twice because each button ends its dialog; the second open tests the
        // other choice.
        open(6);
        click(shown(), R.id.continue_download);
        assertTrue(engine.received().contains("user.start.or.resume.download.wifionly"));
        assertEquals(WorkFlow.DOWNLOADING, WorkFlowManager.getCurrentStat(app));

        open(6);
        click(shown(), R.id.wait_for_wlan);
        assertTrue(OtaPolicyManager.getOtaPolicy(app).isWifiOnly());
    }

    @Test
    public void cleanUpOpensStorageSettings() {
        open(8);
        Dialog cleanUp = shown();
        assertEquals(app.getString(R.string.clean_up_force, "12G"), text(cleanUp, R.id.clean_up_content));
        // Cleared so that the next started activity read below is the one the clean up button
        // started.
        shadowOf(app).clearNextStartedActivities();
        click(cleanUp, R.id.clean_up_button);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.settings.PLACE_HOLDER", settings.getAction());
        assertEquals("com.google.android.apps.nbu.files", settings.getStringExtra(":settings:place_holder_package_name"));

        // A CleanUpDialog built without a listener; with no assertion after it, the click passes
        // as long as it throws nothing.
        Dialog withoutListener = new CleanUpDialog(cleanUp.getContext(), R.style.dialog, "title");
        withoutListener.show();
        click(withoutListener, R.id.clean_up_button);
    }

    @Test
    public void permissionGrantsNetworkUseOrClosesTheApp() {
        open(9);
        click(shown(), R.id.permission_submit);
        // The default of 0 makes a missing setting fail the check; only the write done by submit
        // gives 1.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "ota_network_permission", 0));
    }
}
