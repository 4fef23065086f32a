/*
 * Keeps one process-wide cached OtaPackageInfo, loaded lazily from preferences with the
 * application context, and persists through it. getNewPackageInfo returns a fresh unsaved object,
 * and commit makes the given object the cached one if it differs and then writes it. All methods
 * lock on the class.
 */
package com.lenovo.row.ota.core.a.otapackage;

import android.content.Context;

import com.lenovo.row.ota.core.a.android.Mylog;

public class OtaPackageManager
{
    private static OtaPackageInfo sOtaPackageInfo = null;

    public static synchronized OtaPackageInfo getLastSavedPackageInfo(final Context context)
    {
        if (sOtaPackageInfo == null)
        {
            sOtaPackageInfo = OtaPackageInfo.fromSharedPrefs(context.getApplicationContext());
        }
        return sOtaPackageInfo;
    }

    public static synchronized OtaPackageInfo getNewPackageInfo(Context context)
    {
        return new OtaPackageInfo(context.getApplicationContext());
    }

    public static synchronized void commit(final OtaPackageInfo info)
    {
        if (sOtaPackageInfo != info)
        {
            Mylog.w("OtaPackageInfo reference changed!!!!!!!");
            sOtaPackageInfo = info;
        }
        sOtaPackageInfo.commitToPersist();
    }
}
