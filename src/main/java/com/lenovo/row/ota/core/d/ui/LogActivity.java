/*
 * Shows the update log: a version label and release notes read from the "otaPackageLog"
 * preferences. When no version number is stored, it falls back to system properties for the label.
 * It recreates itself when the system night mode changes, applying the new mode through
 * AppCompatDelegate.
 */
package com.lenovo.row.ota.core.d.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.lenovo.ota.R;
import com.lenovo.row.ota.core.a.android.MySystemProp;
import com.lenovo.row.ota.utils.SysProp;

public class LogActivity extends Activity {
    private TextView currentVersion;
    private TextView currentVersionContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before the action bar is configured and the layout inflated, so both
        // use settingTheme.
        setTheme(R.style.settingTheme);
        setActionBar();
        setContentView(R.layout.activity_log);
        currentVersion = (TextView) findViewById(R.id.current_version_log);
        currentVersionContent = (TextView) findViewById(R.id.current_version_content_log);
        if (SysProp.getRegion().equals(SysProp.Region.ROW)) {
            View zuiText = findViewById(R.id.zui_text);
            zuiText.setVisibility(View.GONE);
        }
        SharedPreferences tLogSharedPreferences = getSharedPreferences("otaPackageLog",
                MODE_PRIVATE);
        Boolean isDev = false;
        // A stored version number takes priority. Both the stable and development strings are
        // built from that same number, and the stored isDev flag (default false) picks which one
        // is shown.
        if (!TextUtils.isEmpty(tLogSharedPreferences.getString("NewVersionNumber", ""))) {
            isDev = tLogSharedPreferences.getBoolean("isDev", false);
            String stableVersionStr = tLogSharedPreferences.getString(
                    "NewVersionNumber", "");
            stableVersionStr = getString(R.string.stable_version, stableVersionStr);
            String devVersionStr = tLogSharedPreferences.getString("NewVersionNumber",
                    "");
            devVersionStr = getString(R.string.development_version, devVersionStr);
            String version = isDev ? devVersionStr : stableVersionStr;
            currentVersion.setText(version);
        } else {
            // Without a stored number, the label uses "ro.external.version.code", defaulting to
            // SysProp.getInternalVerison(), and is marked development or stable by
            // SysProp.getVerisonTypeDev().
            String version = SysProp.getVerisonTypeDev() ? getString(R.string.development_version, MySystemProp
                    .getInstance().getProperty("ro.external.version.code", SysProp
                            .getInternalVerison())) : getString(R.string.stable_version, MySystemProp.getInstance()
                    .getProperty("ro.external.version.code", SysProp
                            .getInternalVerison()));
            currentVersion.setText(version);
        }
        // Empty or missing notes leave whatever text the layout defines.
        if (!TextUtils.isEmpty(tLogSharedPreferences.getString(
                "NewVersionContent", ""))) {
            currentVersionContent.setText(tLogSharedPreferences.getString(
                    "NewVersionContent", ""));
        }
    }


    private void setActionBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ActionBar tActionBar = getActionBar();
        tActionBar.setDisplayHomeAsUpEnabled(true);
        tActionBar.setHomeAsUpIndicator(R.drawable.menu_back_bg);
        tActionBar.setDisplayShowHomeEnabled(false);
        tActionBar.setElevation(0);
        // Any '>' characters in the update_log string are removed for the title.
        tActionBar.setTitle(getString(R.string.update_log).replace(">", ""));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // The activity finishes and false is returned for the up button rather than
                // deferring to the superclass.
                return false;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the night bits of uiMode are examined. The mode is set app-wide and the activity
        // recreated for YES or NO, and any other value is ignored.
        int mode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (mode) {
            case Configuration.UI_MODE_NIGHT_YES:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                recreate();
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                recreate();
                break;
        }
    }
}
