/*
 * Asks the user, through the given activity, for whichever runtime permissions in a list are not
 * yet granted. Both public arrays hold the same three storage and phone-state permissions for
 * callers to pass in, and doCheckAndApplyPermission filters the list and raises one request.
 */
package com.lenovo.row.ota.core.a.android;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class DangerousPermissionController {
    public static String[] DEFAULT_OTA_APP_PERMISSION = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_PHONE_STATE,
    };

    public static String[] OTA_SDCARD_UPDATE_PERMSSION = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_PHONE_STATE,
    };

    private Activity mActivity;

    public DangerousPermissionController(Activity activity) {
        mActivity = activity;
    }

    /**
     * Only the missing permissions are requested, together in one call with request code 0. If
     * every one is already granted, no dialog appears. The user's answer arrives later through the
     * activity's permission-result callback, not here.
     */
    public void doCheckAndApplyPermission(String[] permissions) {
        List<String> permissionsNeeded = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++) {
            if (mActivity.checkSelfPermission(permissions[i])
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permissions[i]);
            }
        }
        if (permissionsNeeded.size() > 0) {
            mActivity.requestPermissions(permissionsNeeded.toArray(
                    new String[permissionsNeeded.size()]), 0);
        }
    }

}
