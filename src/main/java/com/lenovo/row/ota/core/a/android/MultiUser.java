/*
 * Reports whether the app runs under Android user 0, and answers true on error.
 */
package com.lenovo.row.ota.core.a.android;

import android.content.Context;
import android.os.Process;

public class MultiUser {
    public static boolean isUnderPrimaryUser(Context context) {
        try {
            // Android gives each user a uid range of 100000, so uid 1010123 gives user 10.
            int userId = Process.myUid() / 100000;
            Mylog.d("userId=" + userId);
            return userId == 0;
        } catch (Throwable throwable) {
            Mylog.e(throwable);
        }
        return true;
    }

}
