/*
 * A preference screen with one switch for overnight automatic install, read from and written to
 * OtaPolicy. Each change also notifies EventPluginManager on a background thread.
 */
package com.lenovo.row.ota.core.d.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lenovo.ota.R;
import com.lenovo.row.ota.core.a.device.DeviceInfoManager;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageManager;
import com.lenovo.row.ota.core.b.plugin.EventPluginManager;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;

public class NightSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    private SwitchPreference nightPreference;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.update_deeply_night_preferences);

        // Looks up the switch by key, so the preference XML must define night_settings_pre for the
        // listener to be attached.
        nightPreference = (SwitchPreference) findPreference("night_settings_pre");
        nightPreference.setOnPreferenceChangeListener(this);

        final OtaPolicy otaPolicy=OtaPolicyManager.getOtaPolicy(getActivity());
        nightPreference.setChecked(otaPolicy.getmSettingNormalAutoInstall());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, final Object newValue) {

        final OtaPolicy otaPolicy=OtaPolicyManager.getOtaPolicy(getActivity());
        // The new value is stored in the policy and then pushed to the switch by hand.
        otaPolicy.setmSettingNormalAutoInstall((boolean)newValue);
        nightPreference.setChecked((boolean)newValue);

        new Thread(){
            @Override
            public void run() {
                super.run();
                // The plugin call runs off the UI thread and receives the current device info, the
                // last saved package info and the new flag.
                EventPluginManager.getInstance().onNightAutoDownloadChange(DeviceInfoManager.getDeviceInfo(getContext()), OtaPackageManager.getLastSavedPackageInfo(getContext()),(boolean)newValue);
            }
        }.start();
        // Returning false tells the framework not to apply the change itself, because the
        // setChecked call above has already done so.
        return false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
