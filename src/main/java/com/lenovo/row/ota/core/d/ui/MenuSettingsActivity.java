/*
 * Shows a two-row settings screen for automatic download and overnight install, backed by the
 * shared OtaPolicy. onCreate fills both switches from the policy. Depending on orientation, it
 * then attaches click listeners to either the landscape LinearLayout rows or the portrait
 * RelativeLayout rows. Each tap flips the policy value, writes a 1/0 system setting, sends a
 * broadcast and calls AvatarPlugin on a new thread. onResume then enables or disables each row
 * from the policy's CSDK flags and re-reads both checked states, so it relies on onCreate having
 * bound the row views for the current orientation.
 */
package com.lenovo.row.ota.core.d.ui;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatDelegate;

import com.lenovo.ota.R;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.d.receiver.SendBroadcastHelper;
import com.lenovo.row.ota.extra.plugins.avatar.AvatarPlugin;

import zui.widget.Switch;

public class MenuSettingsActivity extends BaseActivity {
    private Switch mDownloadSwitch;
    private Switch mRebootSwitch;
    Intent intent_send;
    /**
     * onCreate looks up only the row pair that matches the orientation at the time; the other pair
     * stays null.
     */
    private RelativeLayout downloadRelativeLayout,rebootRelativeLayout;
    private LinearLayout downloadLinearLayout,rebootLinearLayout;
    @Override
    protected void onCreate(final Bundle saving) {
        super.onCreate(saving);
        // The theme is set after super.onCreate but before setContentView, so the inflated layout
        // picks up settingTheme.
        setTheme(R.style.settingTheme);
        setActionBar();

        setContentView(R.layout.menu_settings_main);
        // Every click listener below captures this one policy object, so all taps write into the
        // same instance.
        final OtaPolicy otaPolicy=OtaPolicyManager.getOtaPolicy(this);

            mDownloadSwitch = (Switch) findViewById(R.id.zui_switch_download);
            // The switches themselves ignore taps. The enclosing row's listener toggles them, so
            // the state change and its side effects happen in one place.
            mDownloadSwitch.setClickable(false);
            mRebootSwitch = (Switch) findViewById(R.id.zui_switch_reboot);
            mRebootSwitch.setClickable(false);
        mDownloadSwitch.setChecked(otaPolicy.getmSettingNormalAutoDownload());
        mRebootSwitch.setChecked(otaPolicy.getmSettingNormalAutoInstall());

        // Only landscape and portrait are handled here, and onResume uses the same orientation
        // test to decide which row views it touches.
        if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE) {
            downloadLinearLayout=(LinearLayout)findViewById(R.id.zui_switch_download_ll);
            rebootLinearLayout=(LinearLayout)findViewById(R.id.zui_switch_reboot_ll);
            downloadLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Worked example: if the download switch shows on, the tap computes false,
                    // stores false in the policy, writes 0 to the system setting, broadcasts false
                    // and passes 0 to zup103.
                    final  boolean  newSettingsWifi=!mDownloadSwitch.isChecked();
                    otaPolicy.setmSettingNormalAutoDownload(newSettingsWifi);
                    mDownloadSwitch.setChecked(newSettingsWifi);

                    final int downloadStatus =  newSettingsWifi ? 1 : 0;
                    android.provider.Settings.System.putInt(getContentResolver(),"csdk_control_ota_downloadStatus",downloadStatus);
                    SendBroadcastHelper.sendBroadcast(MenuSettingsActivity.this, "com.lenovo.ota.change.wifi.auto", newSettingsWifi);

                    // The AvatarPlugin call runs on a fresh thread for each tap, keeping it off
                    // the UI thread; nothing waits for it to finish.
                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            AvatarPlugin avatarPlugin = new AvatarPlugin(MenuSettingsActivity.this);
                            avatarPlugin.zup103(newSettingsWifi?1:0);

                        }
                    }.start();
                }
            });

            rebootLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // This follows the same flow as the download row, for the overnight install
                    // flag. The inverted switch state goes to the policy, the overnightStatus
                    // setting, the night broadcast, and zup104 with a first argument of 1.
                    final  boolean  newSettingsAutoInstall=!mRebootSwitch.isChecked();
                    otaPolicy.setmSettingNormalAutoInstall(newSettingsAutoInstall);
                    mRebootSwitch.setChecked(newSettingsAutoInstall);


                    final  int overnightStatus=newSettingsAutoInstall ? 1 : 0;
                    android.provider.Settings.System.putInt(getContentResolver(),"csdk_control_ota_overnightStatus",overnightStatus);
                    SendBroadcastHelper.sendBroadcast(MenuSettingsActivity.this, "com.lenovo.ota.change.night.auto", newSettingsAutoInstall);

                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            AvatarPlugin avatarPlugin = new AvatarPlugin(MenuSettingsActivity.this);
                            avatarPlugin.zup104(1,newSettingsAutoInstall?1:0);

                        }
                    }.start();
                }
            });
        }



        // The portrait block mirrors the landscape block step for step, but binds the
        // RelativeLayout rows instead.
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
            downloadRelativeLayout=(RelativeLayout) findViewById(R.id.zui_switch_download_rl);
            rebootRelativeLayout=(RelativeLayout) findViewById(R.id.zui_switch_reboot_rl);
            downloadRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final  boolean  newSettingsWifi=!mDownloadSwitch.isChecked();
                    otaPolicy.setmSettingNormalAutoDownload(newSettingsWifi);
                    mDownloadSwitch.setChecked(newSettingsWifi);

                    final int downloadStatus =  newSettingsWifi ? 1 : 0;
                    android.provider.Settings.System.putInt(getContentResolver(),"csdk_control_ota_downloadStatus",downloadStatus);
                    SendBroadcastHelper.sendBroadcast(MenuSettingsActivity.this, "com.lenovo.ota.change.wifi.auto", newSettingsWifi);

                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            AvatarPlugin avatarPlugin = new AvatarPlugin(MenuSettingsActivity.this);
                            avatarPlugin.zup103(newSettingsWifi?1:0);

                        }
                    }.start();
                }
            });

            rebootRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final  boolean  newSettingsAutoInstall=!mRebootSwitch.isChecked();
                    otaPolicy.setmSettingNormalAutoInstall(newSettingsAutoInstall);
                    mRebootSwitch.setChecked(newSettingsAutoInstall);


                    final  int overnightStatus=newSettingsAutoInstall ? 1 : 0;
                    android.provider.Settings.System.putInt(getContentResolver(),"csdk_control_ota_overnightStatus",overnightStatus);
                    SendBroadcastHelper.sendBroadcast(MenuSettingsActivity.this, "com.lenovo.ota.change.night.auto", newSettingsAutoInstall);

                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            AvatarPlugin avatarPlugin = new AvatarPlugin(MenuSettingsActivity.this);
                            avatarPlugin.zup104(1,newSettingsAutoInstall?1:0);

                        }
                    }.start();
                }
            });
        }

    }
    @Override
    public void onResume() {
        super.onResume();
        boolean acsdk_AUTO_DOWNLOAD_SETTINGS_ENABLE,bcsdk_UPDATE_OVERNIGHT_SETTINGS_ENABLE;

        final OtaPolicy otaPolicy=OtaPolicyManager.getOtaPolicy(this);

        // Both enable flags are read again on every resume rather than once in onCreate.
        acsdk_AUTO_DOWNLOAD_SETTINGS_ENABLE = otaPolicy.isCSDK_AUTO_DOWNLOAD_SETTINGS_ENABLE();
        bcsdk_UPDATE_OVERNIGHT_SETTINGS_ENABLE = otaPolicy.isCSDK_UPDATE_OVERNIGHT_SETTINGS_ENABLE();
        try {
            // When a flag is off, the row stops taking clicks and the switch is greyed out; when
            // it is on, both are restored. The row is chosen by the same orientation test as in
            // onCreate.
            if(acsdk_AUTO_DOWNLOAD_SETTINGS_ENABLE)
            {
                if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
                    downloadLinearLayout.setClickable(true);
                else
                    downloadRelativeLayout.setClickable(true);
                mDownloadSwitch.setEnabled(true);
            }
            else{
                if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
                    downloadLinearLayout.setClickable(false);
                else
                    downloadRelativeLayout.setClickable(false);
                mDownloadSwitch.setEnabled(false);
            }
            if(bcsdk_UPDATE_OVERNIGHT_SETTINGS_ENABLE)
            {

                if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
                    rebootLinearLayout.setClickable(true);
                else
                    rebootRelativeLayout.setClickable(true);
                mRebootSwitch.setEnabled(true);
            }
            else{

                if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
                    rebootLinearLayout.setClickable(false);
                else
                    rebootRelativeLayout.setClickable(false);
                mRebootSwitch.setEnabled(false);
            }

        }catch (Exception e)
        {
            e.printStackTrace();
        }

        // The switch states are re-read from the policy on each resume so they match it again,
        // even though onCreate already set them once.
        mDownloadSwitch.setChecked(otaPolicy.getmSettingNormalAutoDownload());
        mRebootSwitch.setChecked(otaPolicy.getmSettingNormalAutoInstall());


    }

    private void setActionBar() {

        // Clearing the translucent status flag keeps the window from being laid out under the
        // status bar.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ActionBar actionBar = getActionBar();
        // The up arrow uses a custom drawable; onOptionsItemSelected handles it by finishing the
        // activity.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.menu_back_bg);
        actionBar.setElevation(0f);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle(R.string.ota_menu_settings_update_text);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // getIntent() still returns the launching intent here because setIntent is not called; the
        // new intent only goes to super.
        Intent fragment = getIntent();
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {
        int menuId = menu.getItemId();
        switch (menuId) {
            // The up button closes this screen, and every item, home included, is still passed on
            // to super.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(menu);
    }

    /**
     * Sets the activity title to the update-settings string and builds a new
     * UpdateSettingsFragment on each call, whatever the intent holds.
     */
    private Fragment getSettingFragment(Intent intent) {

        Fragment settingsFragment;
        String mainTitle;
        mainTitle = getBaseContext().getResources().getString(R.string.ota_menu_settings_update_text);
        setTitle(mainTitle);
        settingsFragment = new UpdateSettingsFragment();
        return settingsFragment;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the night-mode bits are compared. A change to day or night sets the app-wide
        // AppCompat default and recreates the activity so the theme is applied again; an undefined
        // night mode does nothing.
        switch(newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_NO:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                recreate();
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                recreate();
                break;
        }
    }
}
