/*
 * Persists the current and previous WorkFlow stage in SharedPreferences and sets the pending mark
 * in Settings.System. Every public method is static synchronized on the class, so the read of the
 * current stage in updateCurrentStat and its write of both keys happen as one step for other
 * callers in the process. Reads fall back to INIT for a missing or unknown name.
 */
package com.lenovo.row.ota.core.a.workflow;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.lenovo.row.ota.core.a.android.Mylog;

/**
 * Keeps the current and the previous stage in a preferences file of its own, so clearing
 * otaPackageBrief does not lose the stage. Writes use commit(), so the stage is stored before the
 * caller's next broadcast.
 */
public class WorkFlowManager {
    private static final String PREFERENCE_NAME = "lenovo_ota_row_workflow";
    private static final String KEY_CURRENT = "current_stat";
    private static final String KEY_PREVIOUS = "previous_stat";
    /**
     * Settings.System key of the update-pending mark shown on the launcher icon: 1 set, 0 cleared.
     */
    private static final String SETTING_RED_DOT = "ota_reddot";

    public static synchronized WorkFlow getCurrentStat(Context context) {
        return read(context, KEY_CURRENT);
    }

    public static synchronized WorkFlow getPreStat(Context context) {
        return read(context, KEY_PREVIOUS);
    }

    public static synchronized void updateCurrentStat(Context context, WorkFlow stat) {
        WorkFlow current = read(context, KEY_CURRENT);
        Mylog.d("workflow " + current + " -> " + stat);
        // Both keys go in one commit, so previous always holds the stage that was current just
        // before. Example: INIT to DOWNLOADING stores previous=INIT and current=DOWNLOADING.
        // Passing the same stage again makes previous equal current.
        prefs(context).edit().putString(KEY_PREVIOUS, current.name()).putString(KEY_CURRENT, stat.name()).commit();
    }

    public static synchronized void reddot(Context context, int value) {
        // The value is written as given; nothing here limits it to 0 or 1.
        Settings.System.putInt(context.getContentResolver(), SETTING_RED_DOT, value);
    }

    private static WorkFlow read(Context context, String key) {
        // A missing key reads as INIT, the same result as an unknown name.
        String name = prefs(context).getString(key, WorkFlow.INIT.name());
        try {
            return WorkFlow.valueOf(name);
        } catch (IllegalArgumentException e) {
            Mylog.w("unknown workflow " + name);
            return WorkFlow.INIT;
        }
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context reaches the same file whatever Context the caller
        // passes.
        return context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
}
