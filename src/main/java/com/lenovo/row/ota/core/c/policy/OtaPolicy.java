/*
 * Holds the update policy state for an OTA client and decides whether it may check, notify,
 * download or install now. Flags and timestamps live in fields. saveToSharedPreference writes them
 * as one snapshot to one preference file, and fromSharedPreference reads them back. Device-policy
 * data, install-window bounds and a few flags are instead written and read key by key in a second
 * file on each call. Decisions combine these values with the server config intervals and modes, a
 * high-level package flag stored by other code in the otaPackageBrief file, battery and power-save
 * state, and the system update policy from DevicePolicyManager. Setters that call
 * saveToSharedPreference persist every snapshot field, so in-memory changes made by setters that
 * do not save are written by the next setter that does.
 */
package com.lenovo.row.ota.core.c.policy;

import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.device.DeviceInfo;
import com.lenovo.row.ota.core.a.device.DeviceInfoManager;
import com.lenovo.row.ota.core.a.serverconfig.ServerConfig;
import com.lenovo.row.ota.core.a.serverconfig.ServerConfigManager;
import com.lenovo.row.ota.core.d.ui.OtaDialogActivity;
import com.lenovo.row.ota.utils.SysProp;

import java.util.Calendar;
import java.util.List;

public class OtaPolicy {

    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000, which fits in an int.
     */
    public static final int DATETIME = 24 * 3600 * 1000;

    /**
     * Battery percentages an A/B update needs. Both are 30, so on A/B devices charging does not
     * lower the bar, unlike the non-A/B path where charging alone is enough.
     */
    private static final int AB_LOW_BATTERY_LEVEL_WITH_CHARGING = 30;
    private static final int AB_LOW_BATTERY_LEVEL_WITHOUT_CHARGING = 30;

    /**
     * File for the whole-object snapshot written by saveToSharedPreference and read by
     * fromSharedPreference.
     */
    protected static final String PREFERENCE_NAME = "lenovo_ota_row_ota_policy";
    /**
     * File for values read and written one key at a time, such as the device policy type, install
     * window, tab silence and battery flags. Some key names also appear in the snapshot file, but
     * the two files are separate stores.
     */
    protected static final String PREFERENCE_AUTO_UPDATE_NAME = "lenovo_ota_row_ota_policy_auto_update";

    /**
     * Wall-clock millis of the last finished update check. 0 means none, so canCheckUpdateNow
     * returns true as soon as the current time passes the interval.
     */
    long mLastQueryTime = 0;

    /**
     * Wall-clock millis of the last new-version notification. 0 lets
     * canShowNewVersionNotificationNow return true.
     */
    long mLastNotiNewVersionTime = 0;

    boolean isWifiOnly = true;
    boolean isCallStateIdle = true;

    boolean isBatteryOk = false;
    boolean isPauseDownload = false;
    /**
     * Volatile, so a write from one thread is seen by readers on another without locking.
     * mInstallProgress is not part of the snapshot and starts at 0 in every new object.
     */
    volatile boolean mIsPauseInstall = false;
    volatile int mInstallProgress = 0;
    boolean mIsInstallComplete = false;

    boolean mSettingNormalAutoDownload = true;
    boolean mSettingNormalAutoInstall = true;
    boolean isUpdatePolicyWindowShow = false;
    boolean isCountDownDialogShow = false;
    boolean isLowpowerPaused = false;
    boolean needShowDownDialogShowAfterOOBE = false;

    /**
     * Policy type codes compared with SystemUpdatePolicy.getPolicyType(). TYPE_NONE (0) is stored
     * when the device has no system update policy.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_INSTALL_AUTOMATIC = 1;
    public static final int TYPE_INSTALL_WINDOWED = 2;
    public static final int TYPE_POSTPONE = 3;
    public static final int TYPE_PAUSE = 4;

    /**
     * Consecutive outcome counters: setUpdateSuccess and setUpdateFailure each increment one
     * counter and zero the other.
     */
    int mUpdateSuccessCount = 0;
    int mUpdateFailCount = 0;
    int mUpdatePolicy = 0;
    int mInstallWindowStart = 0;
    int mInstallWindowEnd = 0;
    long mUpdatePolicyTime = 0l;
    /**
     * Last policy type read from an actual SystemUpdatePolicy. Unlike mUpdatePolicy, it is not
     * reset to TYPE_NONE when the policy disappears.
     */
    int mUpdatePolicyNoNone = 0;
    boolean mIsDownloadByUser = false;
    boolean mUserPause = false;
    boolean mCSDK_AUTO_DOWNLOAD_SETTINGS_ENABLE = true;
    boolean mCSDK_UPDATE_OVERNIGHT_SETTINGS_ENABLE = true;
    boolean mCSDK_AUTO_DOWNLOAD_LTE = false;
    boolean mCSDK_CHECKING_UPDATE_ENABLE = true;

    /**
     * Extras key for the dialog mode that OtaDialogActivity receives. The MODEM_* values below are
     * the modes; this class itself only sends MODEM_COUNT_DOWN_DIALOG.
     */
    public static final String MODEM_DIALOG_KEY = "dialog_modem";
    public static final int MODEM_COUNT_DOWN_DIALOG = 1;
    public static final int MODEM_INSTALL_WARNING_DIALOG = 2;
    public static final int MODEM_LOW_MEMORY_DIALOG = 3;
    public static final int MODEM_CHOOSE_NETTYPE_FROM_NOTIFICATION = 5;
    public static final int MODEM_CONFIRM_NETWORK = 6;
    public static final int MODEM_CONFIRM_DELETE = 7;
    public static final int MODEM_CLEAN_UP = 8;
    public static final int MODEM_PERMISSION = 9;
    public static final int MODEM_COUNT_DOWN_DIALOG_NUMBER = 11;
    public static final int MODEM_INSTALL_WARNING_DIALOG_FROM_NOTIFICATION = 21;

    /**
     * Night install range in local hours, start inclusive and end exclusive, so hours 2 and 3
     * qualify.
     */
    public static final int UX_NIGHT_AUTO_INSTALL_RANGE_START = 2;
    public static final int UX_NIGHT_AUTO_INSTALL_RANGE_END = 4;

    boolean cancelDialog = false;

    public boolean isCancelDialog() {
        return cancelDialog;
    }

    /**
     * Each persisting setter like this one rewrites the full snapshot with commit(), which writes
     * synchronously on the calling thread.
     */
    public void setCancelDialog(boolean cancelDialog) {
        this.cancelDialog = cancelDialog;
        saveToSharedPreference();
    }

    public boolean isCSDK_AUTO_DOWNLOAD_SETTINGS_ENABLE() {
        return mCSDK_AUTO_DOWNLOAD_SETTINGS_ENABLE;
    }

    public void setCSDK_AUTO_DOWNLOAD_SETTINGS_ENABLE(boolean CSDK_AUTO_DOWNLOAD_SETTINGS_ENABLE) {
        mCSDK_AUTO_DOWNLOAD_SETTINGS_ENABLE = CSDK_AUTO_DOWNLOAD_SETTINGS_ENABLE;
        saveToSharedPreference();
    }

    public boolean isCSDK_UPDATE_OVERNIGHT_SETTINGS_ENABLE() {
        return mCSDK_UPDATE_OVERNIGHT_SETTINGS_ENABLE;
    }

    public void setCSDK_UPDATE_OVERNIGHT_SETTINGS_ENABLE(boolean CSDK_UPDATE_OVERNIGHT_SETTINGS_ENABLE) {
        mCSDK_UPDATE_OVERNIGHT_SETTINGS_ENABLE = CSDK_UPDATE_OVERNIGHT_SETTINGS_ENABLE;
        saveToSharedPreference();
    }

    public boolean isCSDK_AUTO_DOWNLOAD_LTE() {
        return mCSDK_AUTO_DOWNLOAD_LTE;
    }

    public void setCSDK_AUTO_DOWNLOAD_LTE(boolean CSDK_AUTO_DOWNLOAD_LTE) {
        mCSDK_AUTO_DOWNLOAD_LTE = CSDK_AUTO_DOWNLOAD_LTE;
        saveToSharedPreference();
    }

    public boolean isCSDK_CHECKING_UPDATE_ENABLE() {
        return mCSDK_CHECKING_UPDATE_ENABLE;
    }

    public void setCSDK_CHECKING_UPDATE_ENABLE(boolean CSDK_CHECKING_UPDATE_ENABLE) {
        mCSDK_CHECKING_UPDATE_ENABLE = CSDK_CHECKING_UPDATE_ENABLE;
        saveToSharedPreference();
    }

    Context mContext;

    /*
     * return a otapolicy use isCallStateIdle = true; isBatteryOk= false;
     * isPauseDownload=false; isDownloadByUser=false; mIsInstallComplete=false;
     */
    OtaPolicy(Context context) {
        mContext = context;
        // Without a context, as with the no-argument constructor, mContext and mDPM stay null.
        // updateSystemUpdatePolicy then returns at once, and the preference methods need an
        // instance built with a context.
        mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    OtaPolicy() {
    }

    DevicePolicyManager mDPM = null;

    /**
     * Writes every persisted field in one edit. isBatteryOk, mUserPause and mInstallProgress are
     * not included, so they exist only in memory.
     */
    void saveToSharedPreference() {
        SharedPreferences sharedPreference = mContext
                .getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putLong("mLastQueryTime", mLastQueryTime);
        editor.putBoolean("isWifiOnly", isWifiOnly);
        editor.putLong("mLastNotiNewVersionTime", mLastNotiNewVersionTime);

        editor.putInt("mUpdateSuccessCount", mUpdateSuccessCount);
        editor.putInt("mUpdateFailCount", mUpdateFailCount);
        editor.putInt("mUpdatePolicy", mUpdatePolicy);
        editor.putInt("mUpdatePolicyNoNone", mUpdatePolicyNoNone);
        editor.putInt("mInstallWindowStart", mInstallWindowStart);
        editor.putInt("mInstallWindowEnd", mInstallWindowEnd);
        editor.putLong("mUpdatePolicyTime", mUpdatePolicyTime);
        editor.putBoolean("mIsDownloadByUser", mIsDownloadByUser);
        editor.putBoolean("isCountDownDialogShow", isCountDownDialogShow);
        editor.putBoolean("needShowDownDialogShowAfterOOBE", needShowDownDialogShowAfterOOBE);

        editor.putBoolean("mIsInstallComplete", mIsInstallComplete);
        editor.putBoolean("isPauseDownload", isPauseDownload);
        editor.putBoolean("mIsPauseInstall", mIsPauseInstall);
        editor.putBoolean("isCallStateIdle", isCallStateIdle);

        editor.putBoolean("mSettingNormalAutoDownload", mSettingNormalAutoDownload);
        editor.putBoolean("mSettingNormalAutoInstall", mSettingNormalAutoInstall);
        editor.putBoolean("isUpdatePolicyWindowShow", isUpdatePolicyWindowShow);

        // This key string differs from the field name. fromSharedPreference reads the same string,
        // so both must change together or the saved value is no longer found.
        editor.putBoolean("mCSDK_AUTO_DOWNLOAD_SETINGS_ENABLE", mCSDK_AUTO_DOWNLOAD_SETTINGS_ENABLE);
        editor.putBoolean("mCSDK_UPDATE_OVERNIGHT_SETTINGS_ENABLE", mCSDK_UPDATE_OVERNIGHT_SETTINGS_ENABLE);
        editor.putBoolean("mCSDK_AUTO_DOWNLOAD_LTE", mCSDK_AUTO_DOWNLOAD_LTE);
        editor.putBoolean("mCSDK_CHECKING_UPDATE_ENABLE", mCSDK_CHECKING_UPDATE_ENABLE);
        editor.putBoolean("cancelDialog", cancelDialog);

        editor.commit();
    }

    /**
     * Overwrites fields from the snapshot file and returns this for chaining. Each default equals
     * the field's initializer, so a fresh install reads the same as a newly built object.
     */
    protected OtaPolicy fromSharedPreference() {
        SharedPreferences sharedPreference = mContext
                .getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        mLastQueryTime = sharedPreference.getLong("mLastQueryTime", 0);
        isWifiOnly = sharedPreference.getBoolean("isWifiOnly", true);
        mLastNotiNewVersionTime = sharedPreference.getLong("mLastNotiNewVersionTime", 0);

        mUpdateSuccessCount = sharedPreference.getInt("mUpdateSuccessCount", 0);
        mUpdateFailCount = sharedPreference.getInt("mUpdateFailCount", 0);
        mUpdatePolicy = sharedPreference.getInt("mUpdatePolicy", 0);
        mUpdatePolicyNoNone = sharedPreference.getInt("mUpdatePolicyNoNone", 0);
        mInstallWindowStart = sharedPreference.getInt("mInstallWindowStart", 0);
        mInstallWindowEnd = sharedPreference.getInt("mInstallWindowEnd", 0);
        mUpdatePolicyTime = sharedPreference.getLong("mUpdatePolicyTime", 0l);

        mIsDownloadByUser = sharedPreference.getBoolean("mIsDownloadByUser", false);
        isCountDownDialogShow = sharedPreference.getBoolean("isCountDownDialogShow", false);
        needShowDownDialogShowAfterOOBE = sharedPreference.getBoolean("needShowDownDialogShowAfterOOBE", false);

        mIsInstallComplete = sharedPreference.getBoolean("mIsInstallComplete", false);
        isPauseDownload = sharedPreference.getBoolean("isPauseDownload", false);
        mIsPauseInstall = sharedPreference.getBoolean("mIsPauseInstall", false);
        isCallStateIdle = sharedPreference.getBoolean("isCallStateIdle", true);

        mSettingNormalAutoDownload = sharedPreference.getBoolean("mSettingNormalAutoDownload",
                true);
        mSettingNormalAutoInstall = sharedPreference.getBoolean("mSettingNormalAutoInstall", true);
        isUpdatePolicyWindowShow = sharedPreference.getBoolean("isUpdatePolicyWindowShow", false);

        mCSDK_AUTO_DOWNLOAD_SETTINGS_ENABLE = sharedPreference.getBoolean("mCSDK_AUTO_DOWNLOAD_SETINGS_ENABLE", true);
        mCSDK_UPDATE_OVERNIGHT_SETTINGS_ENABLE = sharedPreference.getBoolean("mCSDK_UPDATE_OVERNIGHT_SETTINGS_ENABLE", true);
        mCSDK_AUTO_DOWNLOAD_LTE = sharedPreference.getBoolean("mCSDK_AUTO_DOWNLOAD_LTE", false);
        mCSDK_CHECKING_UPDATE_ENABLE = sharedPreference.getBoolean("mCSDK_CHECKING_UPDATE_ENABLE", true);
        cancelDialog = sharedPreference.getBoolean("cancelDialog", false);

        return this;
    }

    public boolean isABUpdate() {

        boolean isAB = false;
        // A/B detection needs API 24 or later and the ro.build.ab_update property equal to exactly
        // "true". Anything else gives false, including a missing property, which falls back to
        // "false".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            isAB = TextUtils.equals(SysProp.get("ro.build.ab_update", "false"), "true");
        }
        Mylog.d("is ab update " + isAB);
        return isAB;
    }

    public boolean isWifiOnly() {
        return isWifiOnly;
    }

    /**
     * Changes memory only; the value is persisted by the next call that runs
     * saveToSharedPreference.
     */
    public OtaPolicy setWifiOnly(boolean isWifiOnly) {
        this.isWifiOnly = isWifiOnly;
        Mylog.d("isWifiOnly=" + isWifiOnly);
        return this;
    }

    public boolean getmSettingNormalAutoDownload() {
        return mSettingNormalAutoDownload;
    }

    public void setmSettingNormalAutoDownload(boolean isAutoDownload) {
        mSettingNormalAutoDownload = isAutoDownload;
        saveToSharedPreference();
        Mylog.d("mSettingNormalAutoDownload=" + isAutoDownload);
    }

    public boolean getmSettingNormalAutoInstall() {
        return mSettingNormalAutoInstall;
    }

    public void setmSettingNormalAutoInstall(boolean isAutoInstall) {
        mSettingNormalAutoInstall = isAutoInstall;
        saveToSharedPreference();
        Mylog.d("mSettingNormalAutoInstall=" + isAutoInstall);
    }

    /**
     * The key is spelled "auto_upate" here and in getAutoUpdateFlag, and the two must stay
     * identical.
     */
    public void saveAutoUpdateFlagFeference(boolean autoUpdate) {
        SharedPreferences sharedPreference = mContext
                .getSharedPreferences(PREFERENCE_AUTO_UPDATE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putBoolean("auto_upate", autoUpdate);
        editor.commit();
    }

    public void saveUpdatePolicyWindowShowStatus(boolean showStatus) {
        SharedPreferences sharedPreference = mContext
                .getSharedPreferences(PREFERENCE_AUTO_UPDATE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putBoolean("isUpdatePolicyWindowShow", showStatus);
        editor.commit();
    }

    /**
     * Reads the second file, not the isUpdatePolicyWindowShow field, which is only loaded from the
     * snapshot file.
     */
    public boolean getUpdatePolicyWindowShowStatus() {
        SharedPreferences sharedPreference = mContext
                .getSharedPreferences(PREFERENCE_AUTO_UPDATE_NAME, Context.MODE_PRIVATE);
        return sharedPreference.getBoolean("isUpdatePolicyWindowShow", false);
    }

    public void saveUpdatePolicy(int updatePolicyStatus) {
        SharedPreferences sharedPreference = mContext
                .getSharedPreferences(PREFERENCE_AUTO_UPDATE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putInt("mUpdatePolicy", updatePolicyStatus);
        editor.commit();
    }

    /**
     * Reads the second file and also refreshes mUpdatePolicy, so the field matches the last value
     * saveUpdatePolicy stored. Defaults to TYPE_NONE.
     */
    public int getUpdatePolicy() {
        SharedPreferences sharedPreference = mContext
                .getSharedPreferences(PREFERENCE_AUTO_UPDATE_NAME, Context.MODE_PRIVATE);
        mUpdatePolicy = sharedPreference.getInt("mUpdatePolicy", 0);

        return mUpdatePolicy;

    }

    /**
     * Returns -1 when nothing was stored, a value no TYPE_* code uses, so callers can tell "never
     * set" from TYPE_NONE.
     */
    public int getInstallingUpdatePolicy() {
        SharedPreferences sharedPreference = mContext
                .getSharedPreferences(PREFERENCE_AUTO_UPDATE_NAME, Context.MODE_PRIVATE);
        return sharedPreference.getInt("install_update_policy", -1);
    }

    public void setInstallUpdatePolicy(int updatePolicy) {
        SharedPreferences sharedPreference = mContext
                .getSharedPreferences(PREFERENCE_AUTO_UPDATE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putInt("install_update_policy", updatePolicy);
        editor.commit();
    }

    public void saveUpdatePolicyNoNone(int updatePolicyStatus) {
        SharedPreferences sharedPreference = mContext
                .getSharedPreferences(PREFERENCE_AUTO_UPDATE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putInt("mUpdatePolicyNoNone", updatePolicyStatus);
        editor.commit();
    }

    /**
     * Like getUpdatePolicy, refreshes the field from the second file. 0 means no real policy type
     * has been seen yet.
     */
    public int getUpdatePolicyNoNone() {
        SharedPreferences sharedPreference = mContext
                .getSharedPreferences(PREFERENCE_AUTO_UPDATE_NAME, Context.MODE_PRIVATE);
        mUpdatePolicyNoNone = sharedPreference.getInt("mUpdatePolicyNoNone", 0);

        return mUpdatePolicyNoNone;
    }

    public void saveInstallWindowStart(int windowStart) {
        SharedPreferences sharedPreference = mContext
                .getSharedPreferences(PREFERENCE_AUTO_UPDATE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putInt("mInstallWindowStart", windowStart);
        editor.commit();
    }

    /**
     * The stored bounds come from SystemUpdatePolicy, which gives minutes after local midnight.
     * Returns 0 if nothing was ever stored.
     */
    public int getInstallWindowStart() {
        SharedPreferences sharedPreference = mContext
                .getSharedPreferences(PREFERENCE_AUTO_UPDATE_NAME, Context.MODE_PRIVATE);
        mInstallWindowStart = sharedPreference.getInt("mInstallWindowStart", 0);

        return mInstallWindowStart;
    }

    public void saveInstallWindowEnd(int windowEnd) {
        SharedPreferences sharedPreference = mContext
                .getSharedPreferences(PREFERENCE_AUTO_UPDATE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putInt("mInstallWindowEnd", windowEnd);
        editor.commit();
    }

    public int getInstallWindowEnd() {
        SharedPreferences sharedPreference = mContext
                .getSharedPreferences(PREFERENCE_AUTO_UPDATE_NAME, Context.MODE_PRIVATE);
        mInstallWindowEnd = sharedPreference.getInt("mInstallWindowEnd", 0);

        return mInstallWindowEnd;
    }

    public void saveUpdatePolicyTime(long updatePolicyTime) {
        SharedPreferences sharedPreference = mContext
                .getSharedPreferences(PREFERENCE_AUTO_UPDATE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putLong("mUpdatePolicyTime", updatePolicyTime);
        editor.commit();
    }

    /**
     * Millis of the moment updateSystemUpdatePolicy last started a new policy period. Returns 0 if
     * it was never stamped.
     */
    public long getUpdatePolicyTime() {
        SharedPreferences sharedPreference = mContext
                .getSharedPreferences(PREFERENCE_AUTO_UPDATE_NAME, Context.MODE_PRIVATE);
        mUpdatePolicyTime = sharedPreference.getLong("mUpdatePolicyTime", 0l);

        return mUpdatePolicyTime;
    }

    /**
     * Copies the device's current system update policy into the second file and decides whether to
     * restart the policy timestamp, using the previously stored type.
     */
    public void updateSystemUpdatePolicy() {
        if (mDPM == null)
            return;
        // Null means no policy is set on the device.
        SystemUpdatePolicy p = mDPM.getSystemUpdatePolicy();

        if (p != null) {
            // The timestamp restarts for any non-postpone type, and for a postpone that follows an
            // automatic, windowed or pause policy. A postpone after a stored postpone keeps its
            // time. When the stored type is TYPE_NONE, mUpdatePolicyNoNone decides. Example:
            // postpone set, then cleared (stored 0, no-none 3), then postpone again keeps the
            // first time; a first-ever postpone (stored 0, no-none 0) is stamped now.
            if (p.getPolicyType() != TYPE_POSTPONE) {
                saveUpdatePolicyTime(System.currentTimeMillis());
            } else if (p.getPolicyType() == TYPE_POSTPONE && getUpdatePolicy() == TYPE_POSTPONE) {
                // still postponed: keep the original postpone start time
            } else if (p.getPolicyType() == TYPE_POSTPONE && (getUpdatePolicy() == TYPE_INSTALL_AUTOMATIC || getUpdatePolicy() == TYPE_INSTALL_WINDOWED || getUpdatePolicy() == TYPE_PAUSE)) {
                saveUpdatePolicyTime(System.currentTimeMillis());
            } else if (p.getPolicyType() == TYPE_POSTPONE && getUpdatePolicy() == TYPE_NONE && getUpdatePolicyNoNone() != TYPE_POSTPONE) {
                saveUpdatePolicyTime(System.currentTimeMillis());
            }
            // Saving happens only after the comparisons above, which need the previous stored
            // type. The window-show flag is reset to false for every non-null policy.
            mUpdatePolicy = p.getPolicyType();
            saveUpdatePolicy(mUpdatePolicy);
            saveUpdatePolicyNoNone(mUpdatePolicy);
            saveUpdatePolicyWindowShowStatus(false);
            // Window bounds are saved only for windowed policies, so other types leave the last
            // stored window in place.
            if (mUpdatePolicy == TYPE_INSTALL_WINDOWED) {
                mInstallWindowStart = p.getInstallWindowStart();
                mInstallWindowEnd = p.getInstallWindowEnd();
                saveInstallWindowStart(mInstallWindowStart);
                saveInstallWindowEnd(mInstallWindowEnd);
            }

            Mylog.d("========p.getPolicyType()=" + p.getPolicyType());
            Mylog.d("========p.getInstallWindowStart())=" + p.getInstallWindowStart());
            Mylog.d("========p.getInstallWindowEnd()=" + p.getInstallWindowEnd());
        } else {
            // Only the current type is cleared. mUpdatePolicyNoNone and the stored timestamp keep
            // their values for the next comparison.
            mUpdatePolicy = TYPE_NONE;
            saveUpdatePolicy(mUpdatePolicy);
        }
    }

    public void saveTabSilenceStatus(boolean isTabSilence) {
        SharedPreferences sharedPreference = mContext
                .getSharedPreferences(PREFERENCE_AUTO_UPDATE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putBoolean("tab_silence_status", isTabSilence);
        editor.commit();
    }

    public boolean getTabSilenceStatus() {
        SharedPreferences sharedPreference = mContext
                .getSharedPreferences(PREFERENCE_AUTO_UPDATE_NAME, Context.MODE_PRIVATE);
        return sharedPreference.getBoolean("tab_silence_status", false);
    }

    public void saveLowBatteryFlag(boolean isLowBattery) {
        SharedPreferences sharedPreference = mContext
                .getSharedPreferences(PREFERENCE_AUTO_UPDATE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putBoolean("ota_battery_status", isLowBattery);
        editor.commit();
    }

    public boolean getLowBatteryFlag() {
        SharedPreferences sharedPreference = mContext
                .getSharedPreferences(PREFERENCE_AUTO_UPDATE_NAME, Context.MODE_PRIVATE);
        return sharedPreference.getBoolean("ota_battery_status", false);
    }

    public boolean getAutoUpdateFlag() {
        SharedPreferences sharedPreference = mContext
                .getSharedPreferences(PREFERENCE_AUTO_UPDATE_NAME, Context.MODE_PRIVATE);
        return sharedPreference.getBoolean("auto_upate", false);
    }

    /**
     * Example: with a 7-day interval (604,800,000 ms) and a last check at time T, this returns
     * true only once the clock is past T + 604,800,000. A time exactly equal to that still returns
     * false.
     */
    public boolean canCheckUpdateNow() {
        Mylog.d("=========canCheckUpdateNow=====");
        // day2Mills turns the server's day count into millis using long arithmetic.
        long checkUpdateInterval = day2Mills(ServerConfigManager.getServerConfig(mContext)
                .getQueryNewVersionIntervalDay());

        // A last time ahead of the clock, as after the clock is set back, would otherwise block
        // checks until the clock catches up. It is cleared and saved, and a check is allowed.
        if (System.currentTimeMillis() < mLastQueryTime) {
            mLastQueryTime = 0l;
            saveToSharedPreference();
            Mylog.d("last is in the futrue, reseting");
            return true;
        }

        if (System.currentTimeMillis() > mLastQueryTime + checkUpdateInterval) {
            Mylog.d("needCheckUpdateNow=true");
            return true;
        }
        Mylog.d("needCheckUpdateNow=false");
        return false;
    }

    /**
     * Follows the same interval and clock-reset rules as canCheckUpdateNow, using the server's
     * notification interval. A high-level package skips the interval entirely.
     */
    public boolean canShowNewVersionNotificationNow() {
        if (isHigLevelOtaPackage()) {
            return true;
        }
        long showRomNotifyInterval = day2Mills(ServerConfigManager.getServerConfig(mContext)
                .getRomNotificationIntervalDay());

        if (System.currentTimeMillis() < mLastNotiNewVersionTime) {
            mLastNotiNewVersionTime = 0;
            saveToSharedPreference();
            Mylog.d("last is in the futrue, reseting");
            return true;
        }

        if (System.currentTimeMillis() > mLastNotiNewVersionTime + showRomNotifyInterval) {
            Mylog.d("needShowNewVersionNotify=true");
            return true;
        }
        Mylog.d("needShowNewVersionNotify=false");
        return false;
    }

    public boolean canShowVerifyPackageNotificationNow() {
        boolean ret = true;
        Mylog.d("canShowVerifyPackageNotificationNow=" + ret);
        return ret;
    }

    public boolean canShowReadyToInstallNotificatonNow() {
        boolean ret = true;
        Mylog.d("canShowReadyToInstallNotificatonNow=" + ret);
        return ret;
    }

    /**
     * The early return and the later test read the same otaPackageBrief flag. The result is
     * therefore true only when that flag is set and the server update mode is
     * COUNT_DOWN_NOT_CANCEL.
     */
    public boolean forceAutoRebootAndInstall() {

        if (!isEmergencyLenovoOtaPackage()) {
            return false;
        }

        ServerConfig sconfig = ServerConfigManager.getServerConfig(mContext);

        boolean ret = false;
        if (isHigLevelOtaPackage()
                && sconfig.getUpdateMode() == ServerConfig.UPDATE_MODE.COUNT_DOWN_NOT_CANCEL) {
            ret = true;
        }

        Mylog.d("forceAutoRebootAndInstall=" + ret);
        return ret;
    }

    public boolean isUICanCancelDownload() {
        if (isHigLevelOtaPackage()) {
            return false;
        }
        return true;
    }

    /**
     * Set by code outside this class in the otaPackageBrief file, and false when absent. Several
     * methods here lower the battery bar, skip intervals or block cancelling when it is true.
     */
    public boolean isHigLevelOtaPackage() {
        SharedPreferences sharedPreference = mContext.getSharedPreferences("otaPackageBrief",
                Context.MODE_PRIVATE);
        return sharedPreference.getBoolean("isHigLevelOtaPackage", false);
    }

    /**
     * Reads the same key as isHigLevelOtaPackage, so the two always agree.
     */
    public boolean isEmergencyLenovoOtaPackage() {
        SharedPreferences sharedPreference = mContext.getSharedPreferences("otaPackageBrief",
                Context.MODE_PRIVATE);
        return sharedPreference.getBoolean("isHigLevelOtaPackage", false);
    }

    /**
     * Percentage needed on the non-A/B path when not charging: 30, or 20 for a high-level package.
     */
    public int requriedBattery() {

        int ret = 30;
        if (isHigLevelOtaPackage()) {
            ret = 20;
        }

        Mylog.d("requriedBattery=" + ret);
        return ret;
    }

    /**
     * Example on a non-A/B device, not charging, at 25%: a high-level package passes (25 >= 20)
     * and any other fails (25 < 30). Charging passes at any level. On A/B devices charging changes
     * nothing and 30% is needed.
     */
    public boolean isBatteryOkToInstallPackageNow(boolean isCharging, int batteryLevel) {
        Mylog.d("charging=" + isCharging + " battery_level=" + batteryLevel);

        boolean ret = false;

        // On A/B devices the result is decided here, and the non-A/B rules below are never
        // reached.
        if (isABUpdate()) {
            DeviceInfo deviceInfo = DeviceInfoManager.getDeviceInfo(mContext);
            if (deviceInfo != null) {
                String model = deviceInfo.getmOtaModel();
                Log.e("=========", "isBatteryOkToInstallPackageNow: getmOtaModel " + model);
                // A device whose OTA model contains this token passes without any battery check. A
                // null DeviceInfo or an empty model falls through to the thresholds.
                if (!TextUtils.isEmpty(model) && model.contains("X6C6NB")) {
                    return true;
                }
            }
            if (isCharging) {
                if (batteryLevel >= AB_LOW_BATTERY_LEVEL_WITH_CHARGING) {
                    ret = true;
                }
            } else {
                if (batteryLevel >= AB_LOW_BATTERY_LEVEL_WITHOUT_CHARGING) {
                    ret = true;
                }
            }
            return ret;

        }

        if (isCharging) {
            ret = true;
        } else {
            if (batteryLevel >= requriedBattery()) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Reads the current charge percentage and charging state from BatteryManager. It then rejects
     * installation whenever power-save mode is on, even if the level check passes.
     */
    public boolean isBatteryOkToInstallPackageNow(Context context) {

        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        boolean isCharging = bm.isCharging();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isPowerSave = pm.isPowerSaveMode();
        Mylog.d("isPowerSaveMode: " + isPowerSave);

        return isBatteryOkToInstallPackageNow(isCharging, batLevel) && !isPowerSave;
    }

    /**
     * Memory only. Records the check time and clears the notification time, so the next
     * new-version notification is allowed at once. A later saveToSharedPreference is needed to
     * persist both.
     */
    public void setCheckedUpdateFinished() {
        mLastQueryTime = System.currentTimeMillis();

        mLastNotiNewVersionTime = 0;

    }

    /**
     * Linear, case-insensitive scan of every installed package; returns false when no name
     * matches.
     */
    public boolean isPackageAvilible(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        // 获取系统中安装的所有软件信息
        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);
        for (int i = 0; i < installedPackages.size(); i++) {
            if (installedPackages.get(i).packageName.equalsIgnoreCase(packageName))
                return true;
        }
        return false;
    }

    public void setNotificationNewVersionShowed() {
        mLastNotiNewVersionTime = System.currentTimeMillis();
    }

    /**
     * Same flag guard as forceAutoRebootAndInstall. Returns true only for a flagged package whose
     * server download mode is WIFIAUTO.
     */
    public boolean forceDownloadOnWifi() {

        if (!isEmergencyLenovoOtaPackage()) {
            return false;
        }

        boolean ret = ServerConfigManager.getServerConfig(mContext).getDownloadMode() == ServerConfig.DOWNLOAD_MODE.WIFIAUTO;

        Mylog.d("autoDownloadOnWifi=" + ret);
        return ret;
    }

    public boolean istRomNotificaionCancelable() {
        return !isHigLevelOtaPackage();
    }

    public boolean isDownloadCompleteNotificationCancelable() {
        return !isHigLevelOtaPackage();
    }

    /**
     * The counters change in memory only and are persisted by the next snapshot save.
     */
    public void setUpdateSuccess() {
        mUpdateSuccessCount += 1;
        mUpdateFailCount = 0;
    }

    public void setUpdateFailure() {
        mUpdateFailCount += 1;
        mUpdateSuccessCount = 0;
    }

    /**
     * A missing DEVICE_PROVISIONED value counts as not provisioned.
     */
    private boolean isOOBEProvisioned(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(),
                Settings.Secure.DEVICE_PROVISIONED, 0) == 1;
    }

    /**
     * Unlike isOOBEProvisioned, a missing USER_SETUP_COMPLETE value defaults to 1 and counts as
     * completed.
     */
    public boolean isOOBECompleted(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(),
                Settings.Secure.USER_SETUP_COMPLETE, 1) == 1;
    }

    /**
     * Resets the check and notification times so the next check and notification are allowed
     * immediately, and restores Wi-Fi-only download. Memory only until the next snapshot save.
     */
    public void setUpdateFinished() {
        mLastQueryTime = 0;
        mLastNotiNewVersionTime = 0;
        isWifiOnly = true;

        mIsDownloadByUser = false;

    }

    public boolean isCallStateIdle() {
        return isCallStateIdle;
    }

    public OtaPolicy setCallStateIdle(boolean isCallStateIdle) {
        this.isCallStateIdle = isCallStateIdle;
        saveToSharedPreference();
        return this;
    }

    public boolean isBatteryOk() {
        return isBatteryOk;
    }

    /**
     * Memory only; isBatteryOk is not part of the snapshot.
     */
    public OtaPolicy setBatteryOk(boolean isBatteryOk) {
        this.isBatteryOk = isBatteryOk;
        return this;
    }

    public boolean isDownloadByUser() {
        Mylog.d("mIsDownloadByUser: " + mIsDownloadByUser);
        return mIsDownloadByUser;
    }

    public void setDownloadByUser(boolean isByUser) {
        mIsDownloadByUser = isByUser;
        saveToSharedPreference();
    }

    public boolean isPauseDownload() {
        return isPauseDownload;
    }

    /**
     * Persisted at once, so a paused download stays paused after fromSharedPreference reloads
     * state.
     */
    public OtaPolicy setPauseDownload(boolean isPauseDownload) {
        Mylog.d("==================setPauseDownload========" + isPauseDownload);
        this.isPauseDownload = isPauseDownload;
        saveToSharedPreference();
        return this;
    }

    public boolean isUserPause() {
        return mUserPause;
    }

    /**
     * Memory only; mUserPause is not in the snapshot, so a new object starts unpaused.
     */
    public void setUserPause(boolean pause) {
        Mylog.d("setUserPause pause " + pause);
        mUserPause = pause;
    }

    public boolean isPauseInstall() {
        return mIsPauseInstall;
    }

    public OtaPolicy setPauseInstall(boolean isPauseInstall) {
        Mylog.d("==================setPauseInstall========" + isPauseInstall);
        this.mIsPauseInstall = isPauseInstall;
        saveToSharedPreference();
        return this;
    }

    public boolean isInstallComplete() {
        return mIsInstallComplete;
    }

    public OtaPolicy setInstallComplete(boolean isInstallComplete) {
        Mylog.d("==================setInstallComplete========" + isInstallComplete);
        this.mIsInstallComplete = isInstallComplete;

        saveToSharedPreference();
        return this;
    }

    public int getInstallProgress() {
        return mInstallProgress;
    }

    /**
     * Volatile field with no persistence; a new object reports 0.
     */
    public void setInstallProgress(int progress) {
        mInstallProgress = progress;
    }

    /**
     * Starts OtaDialogActivity in countdown mode. FLAG_ACTIVITY_NEW_TASK is required because the
     * application context is not an Activity.
     */
    public void showCountDownDialog() {
        Intent intent = new Intent(mContext.getApplicationContext(), OtaDialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(MODEM_DIALOG_KEY, MODEM_COUNT_DOWN_DIALOG);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * The 1L factor makes the product long before it grows. For example, 30 days gives
     * 2,592,000,000 ms, which would overflow an int (max 2,147,483,647).
     */
    private long day2Mills(int day) {
        return 1L * day * 24 * 60 * 60 * 1000;
    }

    /**
     * Uses the device's local time zone through Calendar.getInstance. 01:59 gives hour 1 (false),
     * 03:59 gives 3 (true), and 04:00 gives 4 (false).
     */
    public boolean isInNightAutoInstallRange() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        Mylog.d("isInNightAutoInstallRange now hour " + hour);
        return hour >= UX_NIGHT_AUTO_INSTALL_RANGE_START && hour < UX_NIGHT_AUTO_INSTALL_RANGE_END;
    }

    public boolean getIsCountDownDialogShow() {
        return isCountDownDialogShow;
    }

    public void setIsCountDownDialogShow(boolean isCountDownDialogShow) {
        this.isCountDownDialogShow = isCountDownDialogShow;
        saveToSharedPreference();
        Mylog.d("setIsCountDownDialogShow " + isCountDownDialogShow);
    }

    public boolean getIsLowpowerPaused() {
        return isLowpowerPaused;
    }

    public void setIsLowpowerPaused(boolean isLowpowerPaused) {
        this.isLowpowerPaused = isLowpowerPaused;
        saveToSharedPreference();
        Mylog.d("isLowpowerPaused " + isLowpowerPaused);
    }

    public boolean isNeedShowDownDialogShowAfterOOBE() {
        return needShowDownDialogShowAfterOOBE;
    }

    /**
     * Persisted with the snapshot, so the flag survives a restart until it is cleared.
     */
    public void setNeedShowDownDialogShowAfterOOBE(boolean needShowDownDialogShowAfterOOBE) {
        this.needShowDownDialogShowAfterOOBE = needShowDownDialogShowAfterOOBE;
        saveToSharedPreference();
        Mylog.d("needShowDownDialogShowAfterOOBE " + needShowDownDialogShowAfterOOBE);
    }
}
