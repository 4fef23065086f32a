/*
 * Shows two switches, automatic download and overnight automatic install, and keeps them in step
 * with OtaPolicy. onCreate loads one of two preference layouts depending on whether the device
 * uses A/B updates and, on first run only, seeds both settings from values saved by the setup
 * wizard. onResume enables or disables each switch according to policy flags and refreshes its
 * checked state. A change to either switch is written to the policy, to a system setting and to a
 * broadcast, and reported to a plugin on a new thread.
 */
package com.lenovo.row.ota.core.d.ui;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lenovo.ota.R;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.d.receiver.SendBroadcastHelper;
import com.lenovo.row.ota.extra.plugins.avatar.AvatarPlugin;

public class UpdateSettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener {


    private SwitchPreference mUpdateSettingsPre;
    private SwitchPreference nightPreference;

    @Override
    public void onResume() {
        super.onResume();
        OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(getActivity());

        boolean isCsdkAutoDownloadEnabled = otaPolicy.isCSDK_AUTO_DOWNLOAD_SETTINGS_ENABLE();
        boolean isCsdkAutoInstallEnabled = otaPolicy.isCSDK_UPDATE_OVERNIGHT_SETTINGS_ENABLE();

        // A switch is greyed out, not hidden, when the policy disallows changing it; its checked
        // state is still refreshed below.
        if (isCsdkAutoDownloadEnabled) {
            mUpdateSettingsPre.setEnabled(true);
        } else {
            mUpdateSettingsPre.setEnabled(false);
        }
        if (isCsdkAutoInstallEnabled) {
            nightPreference.setEnabled(true);
        } else {
            nightPreference.setEnabled(false);
        }
        mUpdateSettingsPre.setChecked(otaPolicy.getmSettingNormalAutoDownload());
        nightPreference.setChecked(otaPolicy.getmSettingNormalAutoInstall());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(getActivity());
        // Both layouts have to define the keys update_settings_pre and night_settings_pre, since
        // the casts and listener setup below depend on them.
        if (otaPolicy.isABUpdate()) {
            addPreferencesFromResource(R.xml.ab_update_settings_preferences);
        } else {
            addPreferencesFromResource(R.xml.update_settings_preferences);
        }
        mUpdateSettingsPre = (SwitchPreference) findPreference("update_settings_pre");
        mUpdateSettingsPre.setOnPreferenceChangeListener(this);
        nightPreference = (SwitchPreference) findPreference("night_settings_pre");
        nightPreference.setOnPreferenceChangeListener(this);

        // The oobe_set flag makes the setup-wizard import happen only once; later launches read
        // the settings back from the policy.
        boolean oobeSet = getActivity().getSharedPreferences("lenovo_ota_row_ota_policy", Context.MODE_PRIVATE).getBoolean("oobe_set", false);
        if (!oobeSet) {
            // A missing global setting counts as 1, so both features start turned on unless setup
            // explicitly stored another value, for example 0 turns the matching switch off.
            int autoUpdate = Settings.Global.getInt(getActivity().getContentResolver(), "setup_wizard_privacy_auto_update", 1);
            int otaKey = Settings.Global.getInt(getActivity().getContentResolver(), "setup_wizard_privacy_ota_key", 1);
            otaPolicy.setmSettingNormalAutoDownload(autoUpdate == 1);
            otaPolicy.setmSettingNormalAutoInstall(otaKey == 1);
            // The flag is stored after the policy values, so a crash before this line would repeat
            // the import on the next launch.
            getActivity().getSharedPreferences("lenovo_ota_row_ota_policy", Context.MODE_PRIVATE).edit().putBoolean("oobe_set", true).apply();
            mUpdateSettingsPre.setChecked(autoUpdate == 1);
            nightPreference.setChecked(otaKey == 1);
        } else {
            mUpdateSettingsPre.setChecked(otaPolicy.getmSettingNormalAutoDownload());
            nightPreference.setChecked(otaPolicy.getmSettingNormalAutoInstall());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(getActivity());
        // Keys are compared rather than objects, and both ifs are checked, each switch being
        // handled in its own branch.
        if (preference.getKey().equals(mUpdateSettingsPre.getKey())) {
            otaPolicy.setmSettingNormalAutoDownload((Boolean) newValue);
            mUpdateSettingsPre.setChecked((Boolean) newValue);
            // Written as 1 for on and 0 for off.
            Settings.System.putInt(getActivity().getContentResolver(), "csdk_control_ota_downloadStatus", (Boolean) newValue ? 1 : 0);
            /**
             * 自动下载状态改变时发送广播
             */
            SendBroadcastHelper.sendBroadcast(getActivity(), "com.lenovo.ota.change.wifi.auto", (Boolean) newValue);

            // The plugin call runs on a new thread so the preference callback returns without
            // waiting for it.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    new AvatarPlugin(getActivity()).zup103((Boolean) newValue?1:0);


                }
            }.start();

        }
        if (preference.getKey().equals(nightPreference.getKey())) {
            otaPolicy.setmSettingNormalAutoInstall((Boolean) newValue);
            nightPreference.setChecked((Boolean) newValue);
            Settings.System.putInt(getActivity().getContentResolver(), "csdk_control_ota_overnightStatus", (Boolean) newValue ? 1 : 0);
            /**
             * 夜间自动升级状态改变时发送广播
             */
            SendBroadcastHelper.sendBroadcast(getActivity(), "com.lenovo.ota.change.night.auto", (Boolean) newValue);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Takes a fixed first argument of 1 plus 1 or 0 for the new switch state.
                    new AvatarPlugin(getActivity()).zup104(1,(Boolean) newValue?1:0);


                }
            }.start();
        }
        // Returning false stops the framework from applying and persisting the value itself; the
        // checked state was already set by hand above, and OtaPolicy holds the stored setting.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
