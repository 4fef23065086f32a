/*
 * Adjusts the base OTA policy decisions to follow the system update policy held by
 * DevicePolicyManager. onGoogleSystemUpdatePolicyChanged snapshots the policy type and install
 * window into fields and persists them, and fromSharedPreference restores them. Each decision
 * method first checks that the snapshot is enabled and unexpired, then answers by type (automatic,
 * windowed by minute of day, or postpone). Otherwise it defers to the superclass. The query
 * spacing check reads and resets mLastQueryTime, which is shared with the superclass.
 */
package com.lenovo.row.ota.core.c.policy;

import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.row.ota.core.a.android.Mylog;

import java.util.Calendar;

public class GoogleSystemUpdatePolicy extends OtaPolicy {

    /**
     * 30 * 24 * 3600 = 2,592,000 fits in an int. Multiplying by 1000L promotes the product to
     * long, giving 2,592,000,000 ms, a value an int could not hold.
     */
    private static final long POLICY_VALID_PERIOD = 30 * 24 * 3600 * 1000L;// 30 days
    private long mLastGooglePolicyUpdateTime;
    /**
     * Holds a SystemUpdatePolicy type constant, or 0 when no policy was read. The value 0 matches
     * none of the switch cases below.
     */
    private int mGooglePolicyType;
    /**
     * Minutes after midnight as reported by SystemUpdatePolicy; only used for the windowed type.
     */
    private int mInstallWindowStart;
    private int mInstallWindowEnd;
    private boolean mGooglePolicyEnabled;

    GoogleSystemUpdatePolicy(Context context) {
        super(context);
        mLastGooglePolicyUpdateTime = 0;
        mGooglePolicyType = 0;
        mInstallWindowStart = 0;
        mInstallWindowEnd = 0;
        mGooglePolicyEnabled = false;
    }

    @Override
    void saveToSharedPreference() {
        super.saveToSharedPreference();
        SharedPreferences prefs = mContext.getSharedPreferences("lenovo_ota_row_ota_policy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("mLastGooglePolicyUpdateTime", mLastGooglePolicyUpdateTime);
        editor.putInt("mGooglePolicyType", mGooglePolicyType);
        editor.putInt("mInstallWindowStart", mInstallWindowStart);
        editor.putInt("mInstallWindowEnd", mInstallWindowEnd);
        editor.putBoolean("mGooglePolicyEnabled", mGooglePolicyEnabled);
        editor.commit();
        Mylog.d(toString());
    }

    @Override
    protected GoogleSystemUpdatePolicy fromSharedPreference() {
        super.fromSharedPreference();
        SharedPreferences prefs = mContext.getSharedPreferences("lenovo_ota_row_ota_policy", Context.MODE_PRIVATE);
        mLastGooglePolicyUpdateTime = prefs.getLong("mLastGooglePolicyUpdateTime", 0);
        mGooglePolicyType = prefs.getInt("mGooglePolicyType", 0);
        mInstallWindowStart = prefs.getInt("mInstallWindowStart", 0);
        mInstallWindowEnd = prefs.getInt("mInstallWindowEnd", 0);
        mGooglePolicyEnabled = prefs.getBoolean("mGooglePolicyEnabled", false);
        Mylog.d(toString());
        return this;
    }

    /**
     * Only postpone and windowed policies expire, 30 days after they were read. An automatic
     * policy stays enabled until the policy changes. For example, a windowed policy read at time T
     * reports false at T plus 31 days. The cleared flag lives only in memory until the next save.
     */
    private boolean isGoogleSystemUpdateEnabled() {
        if (mGooglePolicyType == SystemUpdatePolicy.TYPE_POSTPONE
                || mGooglePolicyType == SystemUpdatePolicy.TYPE_INSTALL_WINDOWED) {
            if ((mLastGooglePolicyUpdateTime + POLICY_VALID_PERIOD) < System.currentTimeMillis()) {
                Mylog.w("POLICY EXPIRED");
                mGooglePolicyEnabled = false;
            }
        }
        return mGooglePolicyEnabled;
    }

    private boolean isQueryIntervalOk() {
        // 5 * 60 * 60 * 1000 = 18,000,000 ms, still within int range.
        long interval = 5 * 60 * 60 * 1000;//5hour
        boolean ret = true;
        // A last-query time ahead of the clock, such as after the clock is set back, is reset to 0
        // and saved, and this call is allowed. Without this, queries would stay blocked until the
        // clock caught up.
        if (System.currentTimeMillis() < mLastQueryTime) {
            mLastQueryTime = 0;
            saveToSharedPreference();
            Mylog.d("last is in the futrue, reseting");
        } else if (System.currentTimeMillis() <= (mLastQueryTime + interval)) {
            ret = false;
        }
        return ret;
    }

    @Override
    public boolean canCheckUpdateNow() {

        // A type that matches no case leaves the switch and falls through to the superclass, as do
        // disabled or expired policies.
        if (isGoogleSystemUpdateEnabled()) {
            switch (mGooglePolicyType) {
                case SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC:
                    return isQueryIntervalOk();
                // Windowed checks need both the window and the five-hour spacing, while postpone
                // blocks background checks outright.
                case SystemUpdatePolicy.TYPE_INSTALL_WINDOWED:
                    return isPolicyWindowTime() && isQueryIntervalOk();
                case SystemUpdatePolicy.TYPE_POSTPONE:
                    return false;
            }
        }

        return super.canCheckUpdateNow();
    }

    @Override
    public boolean canCheckUpdateNowFromUI() {
        // Checks the user starts are not rate-limited: automatic and windowed allow them at any
        // hour, and postpone refuses them.
        if (isGoogleSystemUpdateEnabled()) {
            switch (mGooglePolicyType) {
                case SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC:
                    return true;
                case SystemUpdatePolicy.TYPE_INSTALL_WINDOWED:
                    return true;
                case SystemUpdatePolicy.TYPE_POSTPONE:
                    return false;
            }
        }
        return super.canCheckUpdateNowFromUI();
    }

    @Override
    public boolean canShowNewVersionNotificationNow() {
        if (isGoogleSystemUpdateEnabled()) {
            switch (mGooglePolicyType) {
                case SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC:
                    return true;
                case SystemUpdatePolicy.TYPE_INSTALL_WINDOWED:
                    return isPolicyWindowTime();
                case SystemUpdatePolicy.TYPE_POSTPONE:
                    Mylog.w("Should not be here!");
                    return false;
            }
        }
        return super.canShowNewVersionNotificationNow();
    }

    @Override
    public boolean forceAutoRebootAndInstall() {
        // Under windowed, automatic reboot also needs the superclass to agree, so the window can
        // only narrow the base behaviour. Automatic forces it regardless.
        if (isGoogleSystemUpdateEnabled()) {
            switch (mGooglePolicyType) {
                case SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC:
                    return true;
                case SystemUpdatePolicy.TYPE_INSTALL_WINDOWED:
                    return isPolicyWindowTime() && super.forceAutoRebootAndInstall();
                case SystemUpdatePolicy.TYPE_POSTPONE:
                    Mylog.w("Should not be here!");
                    return false;
            }
        }
        return super.forceAutoRebootAndInstall();
    }

    @Override
    public boolean istRomNotificaionCancelable() {
        // Under automatic and windowed policies the update notification cannot be dismissed.
        if (isGoogleSystemUpdateEnabled()) {
            switch (mGooglePolicyType) {
                case SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC:
                    return false;
                case SystemUpdatePolicy.TYPE_INSTALL_WINDOWED:
                    return false;
                case SystemUpdatePolicy.TYPE_POSTPONE:
                    Mylog.w("Should not be here!");
                    return true;
            }
        }
        return super.istRomNotificaionCancelable();
    }

    @Override
    public boolean isUICanCancelDownload() {
        // Under windowed, the user may cancel a download only outside the install window. Under
        // automatic, the user may never cancel.
        if (isGoogleSystemUpdateEnabled()) {
            switch (mGooglePolicyType) {
                case SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC:
                    return false;
                case SystemUpdatePolicy.TYPE_INSTALL_WINDOWED:
                    return !isPolicyWindowTime();
                case SystemUpdatePolicy.TYPE_POSTPONE:
                    Mylog.w("Should not be here!");
                    return true;
            }
        }
        return super.isUICanCancelDownload();
    }

    @Override
    public boolean forceDownloadOnWifi() {
        // Forced Wi-Fi download always applies under automatic and follows the install window
        // under windowed.
        if (isGoogleSystemUpdateEnabled()) {
            switch (mGooglePolicyType) {
                case SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC:
                    return true;
                case SystemUpdatePolicy.TYPE_INSTALL_WINDOWED:
                    return isPolicyWindowTime();
                case SystemUpdatePolicy.TYPE_POSTPONE:
                    Mylog.w("Should not be here!");
                    return false;
            }
        }
        return super.forceDownloadOnWifi();
    }

    /**
     * Window bounds are minutes after midnight, both inclusive; 02:30 gives nowMin 150. A start
     * after the end is a window that crosses midnight.
     */
    private boolean isPolicyWindowTime() {
        Calendar now = Calendar.getInstance();
        final int nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        Mylog.d("nowMin=" + nowMin);
        // Example of a window that crosses midnight: start 1320 (22:00) and end 120 (02:00). At
        // 23:00, nowMin 1380 passes the first test; at 01:00, nowMin 60 passes the second; at
        // 12:00, nowMin 720 fails both. Equal start and end match exactly one minute.
        if (mInstallWindowStart > mInstallWindowEnd) {
            return nowMin >= mInstallWindowStart || nowMin <= mInstallWindowEnd;
        }
        return nowMin >= mInstallWindowStart && nowMin <= mInstallWindowEnd;
    }

    /**
     * Re-reads the policy from the system, replaces the whole snapshot and persists it. With no
     * policy every field is zeroed, so decisions fall back to the superclass. With a policy the
     * expiry clock restarts and mLastQueryTime is set to 0, so the next background check is not
     * held back by the five-hour spacing.
     */
    public void onGoogleSystemUpdatePolicyChanged() {
        Mylog.d("onGoogleSystemUpdatePolicyChanged called!");
        SystemUpdatePolicy policy = getGoogleSystemUpdatePolicy();
        if (policy == null) {
            Mylog.e("Did not get Google SystemUpdatePolicy from system");
            mGooglePolicyEnabled = false;
            mGooglePolicyType = 0;
            mInstallWindowStart = 0;
            mInstallWindowEnd = 0;
            mLastGooglePolicyUpdateTime = 0;
        } else {
            mGooglePolicyEnabled = true;
            mGooglePolicyType = policy.getPolicyType();
            mInstallWindowStart = policy.getInstallWindowStart();
            mInstallWindowEnd = policy.getInstallWindowEnd();
            mLastGooglePolicyUpdateTime = System.currentTimeMillis();
            mLastQueryTime = 0;
        }
        saveToSharedPreference();
        Mylog.d(toString());
    }

    /**
     * Returns null when the service is unavailable, or when DevicePolicyManager has no system
     * update policy set.
     */
    private SystemUpdatePolicy getGoogleSystemUpdatePolicy() {
        DevicePolicyManager policyManager = (DevicePolicyManager) mContext.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        if (policyManager == null) {
            Mylog.e("Did not find DevicePolicyManager from system");
            return null;
        }
        return policyManager.getSystemUpdatePolicy();
    }

    @Override
    public String toString() {
        return "GoogleSystemUpdatePolicy{" +
                "mLastGooglePolicyUpdateTime=" + mLastGooglePolicyUpdateTime +
                ", mGooglePolicyType=" + mGooglePolicyType +
                ", mInstallWindowStart=" + mInstallWindowStart +
                ", mInstallWindowEnd=" + mInstallWindowEnd +
                ", mGooglePolicyEnabled=" + mGooglePolicyEnabled +
                '}';
    }
}
