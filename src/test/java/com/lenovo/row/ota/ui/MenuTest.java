/*
 * Checks MainActivity's options menu and the screens its items open. Each item is clicked through
 * Robolectric and the started intent is read; where needed, the target activity is built from that
 * intent and inspected. Values written by the app are read back from Settings.System and
 * SharedPreferences, and engine commands from EngineStandIn.received().
 */
package com.lenovo.row.ota.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.widget.Switch;
import android.widget.TextView;

import com.lenovo.ota.R;
import com.lenovo.row.ota.OtaTestBase;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.d.ui.LogActivity;
import com.lenovo.row.ota.core.d.ui.MainActivity;
import com.lenovo.row.ota.core.d.ui.MenuSettingsActivity;
import com.lenovo.tbengine.EngineStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** J7: the menu of MainActivity and the screens it opens. */
public class MenuTest extends OtaTestBase {

    /** The app's menu as it is prepared each time the user opens it. */
    private Menu menuOf(MainActivity activity) {
        // A fresh RoboMenu on each call, so visibility set by an earlier preparation cannot carry
        // into the next check.
        Menu menu = new RoboMenu(activity);
        activity.getMenuInflater().inflate(R.menu.ota_setting_menu, menu);
        // The tests rely on item visibility being decided here, so inflating alone would not
        // reveal the local install item.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void settingsRowsToggleAutoDownloadAndNightInstall() {
        EngineStandIn engine = engine();
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.update_settings);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(MenuSettingsActivity.class.getName(), settings.getComponent().getClassName());

        // Built from the started intent, so the activity gets the same extras as when it is opened
        // from the menu.
        MenuSettingsActivity activity = Robolectric.buildActivity(MenuSettingsActivity.class, settings).setup().get();
        Switch download = activity.findViewById(R.id.zui_switch_download);
        assertTrue(download.isChecked());
        // The rows, not the switches, are clicked, so the row listeners must flip the switches and
        // write the settings.
        activity.findViewById(R.id.zui_switch_download_rl).performClick();
        activity.findViewById(R.id.zui_switch_reboot_rl).performClick();
        idle(0);
        assertFalse(download.isChecked());
        assertFalse(OtaPolicyManager.getOtaPolicy(app).getmSettingNormalAutoDownload());
        assertFalse(OtaPolicyManager.getOtaPolicy(app).getmSettingNormalAutoInstall());
        // The -1 default tells an unwritten setting apart from one written as 0.
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "csdk_control_ota_downloadStatus", -1));
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "csdk_control_ota_overnightStatus", -1));
        assertTrue(engine.received().contains("change.wifi.auto"));
        assertTrue(engine.received().contains("change.night.auto"));
    }

    @Test
    public void csdkDisabledSettingsDisableTheRows() {
        // With csdk_control_ota_downloadEnable at 0, only the download row is disabled; the night
        // install switch stays enabled.
        Settings.System.putInt(app.getContentResolver(), "csdk_control_ota_downloadEnable", 0);
        idle(0);
        MenuSettingsActivity activity = Robolectric.buildActivity(MenuSettingsActivity.class).setup().get();
        assertFalse(activity.findViewById(R.id.zui_switch_download).isEnabled());
        assertFalse(activity.findViewById(R.id.zui_switch_download_rl).isClickable());
        assertTrue(activity.findViewById(R.id.zui_switch_reboot).isEnabled());
    }

    @Test
    public void updateLogShowsStoredVersionAndNotes() {
        // With isDev true, the log screen is expected to format the version through
        // development_version rather than show it plain.
        app.getSharedPreferences("otaPackageLog", 0).edit().putString("NewVersionNumber", "15.0.123")
                .putBoolean("isDev", true).putString("NewVersionContent", "Fixes").commit();
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.memu_update_log);
        Intent log = shadowOf(main).getNextStartedActivity();
        LogActivity activity = Robolectric.buildActivity(LogActivity.class, log).setup().get();
        assertEquals(app.getString(R.string.development_version, "15.0.123"),
                ((TextView) activity.findViewById(R.id.current_version_log)).getText().toString());
        assertEquals("Fixes", ((TextView) activity.findViewById(R.id.current_version_content_log)).getText().toString());
    }

    @Test
    public void feedbackStartsItsIntent() {
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.memu_feedback);
        assertEquals("com.tblenovo.center.action.feedback", shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void sixTapsShowLocalInstall() throws Exception {
        EngineStandIn engine = engine();
        MainActivity main = launch();
        assertFalse(menuOf(main).findItem(R.id.memu_localInstall).isVisible());
        // Six taps on the version text unlock the local install item; menuOf must be called again
        // to see the change.
        for (int i = 0; i < 6; i++) {
            main.findViewById(R.id.current_version_content).performClick();
        }
        Menu menu = menuOf(main);
        assertTrue(menu.findItem(R.id.memu_localInstall).isVisible());

        shadowOf(main).clickMenuItem(R.id.memu_localInstall);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no ota.zip in external storage, the item only shows a warning.
        assertEquals(app.getString(R.string.text_install_no_file_title), shadowOf(warning).getMessage().toString());

        File zip = new File(Environment.getExternalStorageDirectory(), "ota.zip");
        zip.getParentFile().mkdirs();
        // An empty file is enough for the item to start the A/B install and mark the package
        // verified in otaPackageBrief.
        assertTrue(zip.createNewFile());
        shadowOf(main).clickMenuItem(R.id.memu_localInstall);
        idle(0);
        assertTrue(engine.received().contains("ab.installing"));
        assertTrue(app.getSharedPreferences("otaPackageBrief", 0).getBoolean("PackageVerified", false));
    }
}
