/*
 * Hosts UpdateSettingsFragment and NightSettingsFragment in MenuSettingsActivity, then checks the
 * policy, Settings.System and the engine commands. The tests drive each switch preference by
 * calling its change listener directly. That bypasses Preference's own value handling, so the
 * flipped checked state seen afterwards can only come from the listener.
 */
package com.lenovo.row.ota.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;

import com.lenovo.row.ota.OtaTestBase;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.d.ui.MenuSettingsActivity;
import com.lenovo.row.ota.core.d.ui.NightSettingsFragment;
import com.lenovo.row.ota.core.d.ui.UpdateSettingsFragment;
import com.lenovo.tbengine.EngineStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J16: the settings fragments of another version, hosted by an activity of the app. */
public class SettingsFragmentsTest extends OtaTestBase {

    private SwitchPreference host(PreferenceFragment fragment, String key) {
        Activity activity = Robolectric.buildActivity(MenuSettingsActivity.class).setup().get();
        // commitNow adds the fragment synchronously, so its preferences exist before
        // findPreference runs.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle(0);
        return (SwitchPreference) fragment.findPreference(key);
    }

    private static void toggle(SwitchPreference preference) {
        // Passes the opposite of the current state, as a user tap would.
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, !preference.isChecked());
    }

    @Test
    public void updateSettingsTogglesPolicySettingAndEngine() {
        EngineStandIn engine = engine();
        OtaPolicy policy = OtaPolicyManager.getOtaPolicy(app);
        // Turning off the overnight enable setting is expected to disable the night row before any
        // toggle.
        policy.setCSDK_UPDATE_OVERNIGHT_SETTINGS_ENABLE(false);
        UpdateSettingsFragment fragment = new UpdateSettingsFragment();
        SwitchPreference download = host(fragment, "update_settings_pre");
        assertTrue(download.isChecked());
        assertFalse(fragment.findPreference("night_settings_pre").isEnabled());

        toggle(download);
        idle(0);
        assertFalse(download.isChecked());
        assertFalse(policy.getmSettingNormalAutoDownload());
        // The -1 default tells an unwritten setting apart from the 0 the toggle writes.
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "csdk_control_ota_downloadStatus", -1));
        assertTrue(engine.received().contains("change.wifi.auto"));
    }

    @Test
    public void nightSettingsTogglesNightInstall() {
        SwitchPreference night = host(new NightSettingsFragment(), "night_settings_pre");
        assertTrue(night.isChecked());
        // No idle follows, so the night toggle must update the switch and the policy
        // synchronously.
        toggle(night);
        assertFalse(night.isChecked());
        assertFalse(OtaPolicyManager.getOtaPolicy(app).getmSettingNormalAutoInstall());
    }
}
