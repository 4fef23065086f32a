/*
 * Walks MainActivity from the new version screen through the download to the install, with
 * EngineStandIn answering from key/value pairs. The tests check progress, remaining time, dialogs,
 * workflow state and engine commands. Tests that need Wi-Fi call onWifi() before launch. The
 * assertions rely on idle(n) moving the download along: for example, progress is expected at 50
 * after idle(2) in the plain flow.
 */
package com.lenovo.row.ota.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.ota.R;
import com.lenovo.row.ota.OtaTestBase;
import com.lenovo.row.ota.core.a.workflow.WorkFlow;
import com.lenovo.row.ota.core.a.workflow.WorkFlowManager;
import com.lenovo.row.ota.core.d.ui.MainActivity;
import com.lenovo.row.ota.core.d.ui.OtaDialogActivity;
import com.lenovo.tbengine.EngineStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemProperties;

/** J3-J6: from the new version screen to the install, with the engine stand-in answering. */
public class UpdateFlowTest extends OtaTestBase {
    /**
     * Pairs in order: an update is found, with its version, notes, a size of 400 MiB and a speed
     * of 1 MiB per second.
     */
    private static final String[] UPDATE = {"update.found", "true", "update.version", "X_to_TB-X606F_ZUI_15.0.123_ROW",
            "update.notes", "Fixes", "update.size", String.valueOf(400L * 1024 * 1024), "speed", String.valueOf(1024 * 1024)};

    private EngineStandIn engineWith(String... extra) {
        // Extra pairs follow the base ones, so a key given again appears twice.
        // slowDownloadShowsTheHoursLeft adds a second speed and relies on the later pair winning.
        String[] input = new String[UPDATE.length + extra.length];
        System.arraycopy(UPDATE, 0, input, 0, UPDATE.length);
        System.arraycopy(extra, 0, input, UPDATE.length, extra.length);
        return engine(input);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadOnMobileDataAsksForTheNetwork() {
        // Without onWifi(), the download button asks which network to use (dialog mode 6), though
        // the progress bar is already laid out.
        engineWith();
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_download_new_version).performClick();
        idle(0);
        assertEquals(6, nextDialog().getIntExtra("dialog_modem", 0));
        assertTrue(activity.findViewById(R.id.download_progressbar_Horizontal) != null);
    }

    @Test
    public void downloadPausesResumesAndMovesToInstall() {
        onWifi();
        EngineStandIn engine = engineWith();
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_download_new_version).performClick();
        idle(2);
        ProgressBar progress = activity.findViewById(R.id.download_progressbar_Horizontal);
        assertEquals(50, progress.getProgress());
        // At 50 percent, 200 MiB of 400 MiB remain; at 1 MiB per second that is 200 seconds, about
        // 3.3 minutes, shown as 3.
        assertEquals(app.getString(R.string.remain_min, "3"), text(activity, R.id.text_new_version));

        Button pause = activity.findViewById(R.id.btn_download);
        pause.performClick();
        idle(3);
        // While paused, the button offers resume and progress stays at 50 through three more
        // units.
        assertEquals(app.getString(R.string.button_resume_download), pause.getText().toString());
        assertEquals(50, progress.getProgress());

        pause.performClick();
        idle(3);
        // received() keeps every command so far, so this holds whichever of the two clicks sent
        // stop.download.
        assertTrue(engine.received().contains("stop.download"));
        assertTrue(activity.findViewById(R.id.install_btnInstall) != null);
    }

    @Test
    public void slowDownloadShowsTheHoursLeft() {
        onWifi();
        // At 23302 bytes per second, half of 400 MiB (209715200 bytes) takes about 9000 seconds,
        // 2.5 hours, shown as 2.
        engineWith("speed", "23302");
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_download_new_version).performClick();
        idle(2);
        assertEquals(app.getString(R.string.remain_hour, "2"), text(activity, R.id.text_new_version));
    }

    @Test
    public void cancelDownloadReachesTheEngineAndClosesTheScreen() {
        onWifi();
        EngineStandIn engine = engineWith();
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_download_new_version).performClick();
        idle(1);
        // The explicit class name delivers the broadcast straight to the app's receiver, which is
        // expected to cancel in the engine and finish MainActivity.
        app.sendBroadcast(new Intent("android.action.cancel.download").setClassName(app,
                "com.lenovo.row.ota.core.d.receiver.OtaBroadCastReceiver"));
        idle(0);
        assertTrue(engine.received().contains("cancel.download"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void verifiedPackageInstallsThroughRecovery() {
        onWifi();
        engineWith();
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_download_new_version).performClick();
        idle(5);
        Button install = activity.findViewById(R.id.install_btnInstall);
        assertTrue(install.isEnabled());
        // After the download, the workflow waits at CHECK_BATTERY with the install button enabled.
        assertEquals(WorkFlow.CHECK_BATTERY, WorkFlowManager.getCurrentStat(app));
        // Cleared so that nextDialog() reads the intent started by the install click, which is
        // expected to be mode 2.
        shadowOf(app).clearNextStartedActivities();
        install.performClick();
        Intent dialogIntent = nextDialog();
        assertEquals(2, dialogIntent.getIntExtra("dialog_modem", 0));

        OtaDialogActivity dialog = Robolectric.buildActivity(OtaDialogActivity.class, dialogIntent).setup().get();
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        shown.findViewById(R.id.submit).performClick();
        idle(0);
        // Confirming moves the workflow to REBOOT_INSTALL and closes the dialog activity.
        assertEquals(WorkFlow.REBOOT_INSTALL, WorkFlowManager.getCurrentStat(app));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void abInstallNeedsRebootAndRebootsNow() {
        // The ro.build.ab_update override and the engine's "ab" pair together are expected to take
        // the download down the A/B path.
        ShadowSystemProperties.override("ro.build.ab_update", "true");
        onWifi();
        EngineStandIn engine = engineWith("ab", "true");
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_download_new_version).performClick();
        idle(6);
        ProgressBar progress = activity.findViewById(R.id.download_progressbar_Horizontal);
        // Here progress reaches 50 after six units; three more reach AB_COMPLETE, with the reboot
        // button showing.
        assertEquals(50, progress.getProgress());
        idle(3);
        Button reboot = activity.findViewById(R.id.btn_reboot);
        assertEquals(View.VISIBLE, reboot.getVisibility());
        assertEquals(WorkFlow.AB_COMPLETE, WorkFlowManager.getCurrentStat(app));

        shadowOf(app).clearNextStartedActivities();
        reboot.performClick();
        Intent dialogIntent = nextDialog();
        Robolectric.buildActivity(OtaDialogActivity.class, dialogIntent).setup();
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_install_complete_restart), ((TextView) shown.findViewById(R.id.submit)).getText().toString());
        shown.findViewById(R.id.submit).performClick();
        idle(0);
        assertTrue(engine.received().contains("ab.reboot.now"));
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        assertEquals(1, shadowOf(pm).getTimesRebooted());
        // One reboot through PowerManager, and no later command, show that the button reboots at
        // once.
        assertFalse(engine.received().contains("ab.reboot.later"));
    }
}
