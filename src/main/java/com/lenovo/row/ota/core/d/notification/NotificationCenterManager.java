package com.lenovo.row.ota.core.d.notification;

import android.content.Context;

public class NotificationCenterManager {
    private static NotificationCenter sNotificationCenter;

    public static NotificationCenter getNotificationCenter(Context context) {
        return getNotificationCenter(context, 4);
    }

    public static NotificationCenter getNotificationCenter(Context context, int NotificationCenterType) {

        // The first call's context and type are kept; later calls get the same instance whatever
        // type they pass.
        if (sNotificationCenter == null) {
            sNotificationCenter = new NotificationCenter(context, NotificationCenterType);
        }
        return sNotificationCenter;

    }

}
