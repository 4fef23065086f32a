/*
 * Mirrors six Settings.System integer values into the shared OTA policy object. init registers one
 * ContentObserver for all six setting URIs. When one of them changes, the observer reads the
 * setting name back from the URI, reads its current value and passes true or false to the matching
 * policy setter. A single controller is kept through getInstance, and init can be called again
 * because the earlier observer is unregistered before a new one is registered.
 */
package com.lenovo.row.ota.core.d.receiver;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.Settings;

import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;

public class CSDKController {

    /**
     * Each constant is both a Settings.System key and the name compared against the last path
     * segment of a changed URI, so the two uses must stay identical.
     */
    public final static String ACTION_AUTO_DOWNLOAD_STATUS = "csdk_control_ota_downloadStatus";
    public final static String ACTION_UPDATE_OVERNIGHT_STATUS = "csdk_control_ota_overnightStatus";
    public final static String ACTION_AUTO_DOWNLOAD_SETTINGS_ENABLE = "csdk_control_ota_downloadEnable";
    public final static String ACTION_UPDATE_OVERNIGHT_SETTINGS_ENABLE = "csdk_control_ota_overnightEnable";
    public final static String ACTION_AUTO_DOWNLOAD_LTE = "csdk_control_ota_downloadLte";
    public final static String ACTION_CHECKING_UPDATE_ENABLE = "csdk_control_ota_checkStatus";


    private static CSDKController sInstance = null;

    private ContentObserver mSettingsObserver;
    private Context mContext;

    /**
     * Lazily creates the shared controller, synchronized so that two threads on the first call
     * cannot build two instances; the context of the first call is kept and later contexts are
     * ignored.
     */
    public static synchronized CSDKController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CSDKController(context);
        }
        return sInstance;
    }

    public CSDKController(Context context) {
        mContext = context;
    }

    public void init() {
        watchForCsdkSettings();
    }

    /**
     * Returns -1 when the setting is absent, which callers treat like any other value that is not
     * 1.
     */
    private int getProp(String key) {
        return Settings.System.getInt(mContext.getContentResolver(), key, -1);
    }

    private void watchForCsdkSettings() {
        // Unregistering the old observer first keeps repeated init calls from stacking observers
        // that would each apply every change.
        if (mSettingsObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mSettingsObserver);
        }
        mSettingsObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);


                // Settings.System.getUriFor appends the key as the last path segment, so this
                // yields the setting name registered below.
                String propName = uri.getLastPathSegment();

                Mylog.d("watchForCsdkSettings onChange: " + propName + ": " + getProp(propName));

                OtaPolicy policy = OtaPolicyManager.getOtaPolicy(mContext);

                // Only the value 1 counts as enabled: 0, -1 for a missing setting, or 2 all give
                // false.
                boolean value = getProp(propName) == 1;
                if (propName.equals(ACTION_AUTO_DOWNLOAD_STATUS)) {
                    policy.setmSettingNormalAutoDownload(value);
                }

                if (propName.equals(ACTION_UPDATE_OVERNIGHT_STATUS)) {
                    policy.setmSettingNormalAutoInstall(value);
                }

                if (propName.equals(ACTION_AUTO_DOWNLOAD_SETTINGS_ENABLE)) {
                    policy.setCSDK_AUTO_DOWNLOAD_SETTINGS_ENABLE(value);
                }

                if (propName.equals(ACTION_UPDATE_OVERNIGHT_SETTINGS_ENABLE)) {
                    policy.setCSDK_UPDATE_OVERNIGHT_SETTINGS_ENABLE(value);
                }

                if (propName.equals(ACTION_AUTO_DOWNLOAD_LTE)) {
                    policy.setCSDK_AUTO_DOWNLOAD_LTE(value);
                }

                if (propName.equals(ACTION_CHECKING_UPDATE_ENABLE)) {
                    policy.setCSDK_CHECKING_UPDATE_ENABLE(value);
                }
            }
        };

        // notifyForDescendants is false, so only exact matches of these six URIs reach the
        // observer.
        mContext.getContentResolver().registerContentObserver(Settings.System.getUriFor(ACTION_AUTO_DOWNLOAD_STATUS),
                false, mSettingsObserver);
        mContext.getContentResolver().registerContentObserver(Settings.System.getUriFor(ACTION_UPDATE_OVERNIGHT_STATUS),
                false, mSettingsObserver);
        mContext.getContentResolver().registerContentObserver(Settings.System.getUriFor(ACTION_AUTO_DOWNLOAD_SETTINGS_ENABLE),
                false, mSettingsObserver);
        mContext.getContentResolver().registerContentObserver(Settings.System.getUriFor(ACTION_UPDATE_OVERNIGHT_SETTINGS_ENABLE),
                false, mSettingsObserver);
        mContext.getContentResolver().registerContentObserver(Settings.System.getUriFor(ACTION_AUTO_DOWNLOAD_LTE),
                false, mSettingsObserver);
        mContext.getContentResolver().registerContentObserver(Settings.System.getUriFor(ACTION_CHECKING_UPDATE_ENABLE),
                false, mSettingsObserver);
    }

}
