package com.lenovo.row.ota.core.d.notification;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationCenterManager {
    private static NotificationCenter sNotificationCenter;

    public static NotificationCenter getNotificationCenter(Context context) {
        return getNotificationCenter(context, NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationCenter getNotificationCenter(Context context, int importance) {

        // The first call's context and importance are kept; later calls get the same instance
        // whatever importance they pass.
        if (sNotificationCenter == null) {
            sNotificationCenter = new NotificationCenter(context, importance);
        }
        return sNotificationCenter;

    }

}
