/*
 * Sends action broadcasts to one fixed receiver class in one fixed package, with an optional
 * boolean extra. Each method builds a fresh Intent, targets it by both package and explicit
 * component, and requires receivers to hold a permission string. The methods differ only in the
 * log text, whether an args extra is added, and whether delivery is ordered or normal. The action
 * constants are the values callers pass in.
 */
package com.lenovo.row.ota.core.d.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lenovo.row.ota.core.a.android.Mylog;

public class SendBroadcastHelper {

    /**
     * Passed as receiverPermission to every send, so only receivers holding this permission get
     * the intent.
     */
    public static final String BROADCAST_PERMISSION = "lenovo.permission.udsengine.exported";
    public static final String OTA_PACKAGE = "com.lenovo.tbengine";
    /**
     * Fully qualified receiver class name built from the package, used together with it in the
     * explicit ComponentName.
     */
    public static final String OTA_BROADCAST_RECEIVER = OTA_PACKAGE + ".core.receiver.NotificationReceiver";

    /**
     * Action strings placed on outgoing intents; the receiving side must match these exact values.
     */
    public static final String ACTION_CHECK_NEW_VERSION = "com.lenovo.ota.check.new.version";
    public static final String ACTION_NEW_VERSION_FOUND = "com.lenovo.ota.new.version.found";
    public static final String ACTION_START_OR_RESUME_DOWNLOAD = "com.lenovo.ota.start.or.resume.download";
    public static final String ACTION_CANCEL_DOWNLOAD = "com.lenovo.ota.cancel.download";
    public static final String ACTION_STOP_DOWNLOAD = "com.lenovo.ota.stop.download";
    public static final String ACTION_START_VERIFY_PACKAGE = "com.lenovo.ota.start.verify.package";
    public static final String ACTION_NOTIFY_BACKGROUND = "com.lenovo.ota.notify.background";
    public static final String ACTION_NOTIFY_FOREGROUND = "com.lenovo.ota.notify.foreground";
    public static final String ACTION_USER_START_OR_RESUME_DOWNLOAD = "com.lenovo.ota.user.start.or.resume.download";
    public static final String ACTION_AVATAR_B112 = "com.lenovo.ota.avatar.b112";
    public static final String ACTION_AVATAR_B111 = "com.lenovo.ota.avatar.b111";

    public static final String ACTION_USER_START_OR_RESUME_DOWNLOAD_BYUSER = "com.lenovo.ota.user.start.or.resume.download.byuser";
    public static final String ACTION_USER_START_OR_RESUME_DOWNLOAD_WIFIONLY = "com.lenovo.ota.user.start.or.resume.download.wifionly";
    public static final String ACTION_AB_INSTALLING = "com.lenovo.ota.ab.installing";
    public static final String ACTION_AB_COMPLETE = "com.lenovo.ota.ab.complete";
    public static final String ACTION_AB_REBOOT_NOW = "com.lenovo.ota.ab.reboot.now";
    public static final String ACTION_AB_REBOOT_LATER = "com.lenovo.ota.ab.reboot.later";
    public static final String ACTION_AB_FORCE_REBOOT_LATER_ONE_HOUR = "com.lenovo.ota.ab.force.reboot.later.one.hour";
    public static final String ACTION_AB_PAUSE_INSTALLING = "com.lenovo.ota.ab.pause.installing";
    public static final String ACTION_AB_RESUME_INSTALLING = "com.lenovo.ota.ab.resume.installing";

    public static final String ACTION_CHANGE_WIFI_AUTO = "com.lenovo.ota.change.wifi.auto";
    public static final String ACTION_CHANGE_NIGHT_AUTO = "com.lenovo.ota.change.night.auto";
    public static final String ACTION_GET_WORKFLOW = "com.lenovo.ota.get.workflow";

    /**
     * Ordered delivery without an extra; behaves the same as sendBroadcast(Context, String) apart
     * from its log message.
     */
    public static void sendSpecialBroadcast(Context context, String action) {
        Mylog.d("sendSpecialBroadcast: " + action);
        Intent intent = new Intent();
        intent.setAction(action);

        intent.setPackage(OTA_PACKAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The explicit component makes this receiver class the only target, on top of the package
        // restriction set above.
        intent.setComponent(new ComponentName(OTA_PACKAGE, OTA_BROADCAST_RECEIVER));

        context.sendOrderedBroadcast(intent, BROADCAST_PERMISSION);
    }

    public static void sendBroadcast(Context context, String action) {
        Mylog.d("sendDialogBroadcast: " + action);
        Intent intent = new Intent();
        intent.setAction(action);

        intent.setPackage(OTA_PACKAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(OTA_PACKAGE, OTA_BROADCAST_RECEIVER));

        context.sendOrderedBroadcast(intent, BROADCAST_PERMISSION);
    }

    /**
     * Unlike the two-argument form, this sends a normal unordered broadcast, so the receiver
     * cannot abort it or pass a result along; the flag is read back under the extra key args.
     */
    public static void sendBroadcast(Context context, String action, boolean arg) {
        Mylog.d("sendDialogBroadcast: " + action + " " + arg);
        Intent intent = new Intent();
        intent.setAction(action);

        intent.putExtra("args", arg);
        intent.setPackage(OTA_PACKAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(OTA_PACKAGE, OTA_BROADCAST_RECEIVER));

        context.sendBroadcast(intent, BROADCAST_PERMISSION);
    }

    /**
     * Chooses the delivery mode by the ordered flag: true gives the same ordered send as the
     * two-argument form plus the extra, and false matches the three-argument form exactly.
     */
    public static void sendBroadcast(Context context, String action, boolean arg, boolean ordered) {
        Mylog.d("sendDialogBroadcast: " + action + " " + arg);
        Intent intent = new Intent();
        intent.setAction(action);

        intent.putExtra("args", arg);
        intent.setPackage(OTA_PACKAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(OTA_PACKAGE, OTA_BROADCAST_RECEIVER));

        if (ordered) {
            context.sendOrderedBroadcast(intent, BROADCAST_PERMISSION);
        } else {
            context.sendBroadcast(intent, BROADCAST_PERMISSION);
        }
    }

}
