/*
 * Turns events from the OTA download, verification and install flow into broadcast Intents so that
 * other parts of the app can react without holding a reference to the code that raised the event.
 * Every method is static and stateless. Each one builds a fresh Intent whose action is one of the
 * constants below, adds extras where needed, and hands it to a broadcaster. Most use
 * LocalBroadcastManager, which stays inside this process and delivers later on the main thread.
 * Two methods use the system-wide Context.sendBroadcast instead, and one of those waits an hour
 * first. The action strings and extra keys act as the shared contract between these senders and
 * their receivers.
 */
package com.lenovo.row.ota.core.d.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.d.receiver.OtaBroadCastReceiver;

/**
 * Constant holder plus static senders. Receivers must register filters on these exact string
 * values, spelling included, because matching compares the value and not the constant's name.
 */
public class ServiceEventSender {
    /**
     * Actions with the INTENT_ prefix are not all sent the same way. INTENT_POST_DELAY_INSTALL and
     * INTENT_UPDATE_NEW_VERSION_STATUS go through the system broadcaster below.
     * INTENT_CHECK_WORKFLOW_AND_SHOWFRAG and INTENT_FINISH_ACTIVITY go through
     * LocalBroadcastManager.
     */
    public static final String INTENT_START_DOWNLOAD = "android.action.start.download";
    public static final String INTENT_STOP_DOWNLOAD = "android.action.stop.download";
    public static final String INTENT_RESUME_DOWNLOAD = "android.action.resume.download";
    public static final String INTENT_CANCEL_DOWNLOAD = "android.action.cancel.download";
    public static final String INTENT_INSTALL_UPGRADE_PACKAGE = "android.action.install.upgrade.package";
    public static final String INTENT_CHECK_WORKFLOW_AND_SHOWFRAG = "otaintent.check.workflow.and.showfrag";
    public static final String INTENT_POST_DELAY_INSTALL = "android.action.post.delay.install";
    public static final String INTENT_UPDATE_NEW_VERSION_STATUS = "otaintent.update.new.version.status";
    public static final String INTENT_CANCEL_NOTIFICATION_ACTION = "android.action.cancel.notification";

    public static final String LOCAL_EVT_REFRESH_LOG = "localintent.refresh.log";


    /**
     * The value ends in "success" although the constant says FINISH, so a receiver filtering on a
     * literal must use the value shown here.
     */
    public static final String LOCAL_EVT_QUERY_NEW_VERSION_FINISH = "localintent.query.version.success";
    public static final String LOCAL_EVT_QUERY_NEW_VERSION_NETWORK_ERROR = "localintent.query.version.network.error";

    public static final String LOCAL_EVT_QUERY_NEW_VERSION_SERVER_ERROR = "localintent.query.version.server.error";
    public static final String LOCAL_EVT_NETWORK_CONNECTED = "localintent.network.connected";
    public static final String LOCAL_EVT_NO_NETWORK = "localintent.no.network";

    public static final String LOCAL_EVT_DOWNLOAD_SUCCESS = "localintent.download.success";
    /**
     * Carries three extras, added by sendDownloadProgressUpdate: an int percent under
     * EXTRA_PROGRESS_PERCENT and two caller-formatted size strings.
     */
    public static final String LOCAL_EVT_DOWNLOAD_PROGRESS = "localintent.download.progress";
    public static final String LOCAL_EVT_DOWNLOAD_START = "localintent.download.start";
    public static final String LOCAL_EVT_DOWNLOAD_ERROR_NETWORK = "localintent.download.error.network";
    public static final String LOCAL_EVT_DOWNLOAD_ERROR_SERVER = "localintent.download.error.server";
    public static final String LOCAL_EVT_DOWNLOAD_ERROR_LOCALFILE = "localintent.download.error.localfile";
    public static final String LOCAL_EVT_DOWNLOAD_STOP = "localintent.download.stop";

    public static final String LOCAL_EVT_DOWNLOAD_LOW_SPACE = "localintent.download.low.space";
    public static final String LOCAL_EVT_DOWNLOAD_ENOUGH_SPACE = "localintent.download.enough.space";

    /**
     * The value spells "lowerpower" while the constant says LOWPOWER. Only the value takes part in
     * filter matching.
     */
    public static final String LOCAL_EVT_DOWNLOAD_LOWPOWER_PAUSED = "localintent.download.lowerpower.pause";
    public static final String LOCAL_EVT_DOWNLOAD_CANCEL = "localintent.download.cancel";
    public static final String LOCAL_EVT_DOWNLOAD_NOT_ALLOWED = "localintent.download.notallowed";

    public static final String LOCAL_EVT_PACKAGE_VERIFY_SUCCESS = "localintent.package.verify.success";
    public static final String LOCAL_EVT_PACKAGE_VERIFY_ERROR = "localintent.package.verify.error";
    public static final String LOCAL_EVT_PACKAGE_REBOOT_INSTALL = "localintent.package.reboot.install";
    public static final String LOCAL_EVT_PACKAGE_REBOOT_INSTALL_ERROR = "localintent.package.reboot.install.error";

    public static final String LOCAL_EVT_BATTERY_OK = "localintent.battery.ok";
    public static final String LOCAL_EVT_BATTERY_LOW = "localintent.battery.low";


    /**
     * The only event with a boolean payload, EXTRA_UPDATE_RESULT, set by sendShowUpdateResultUI.
     */
    public static final String LOCAL_EVT_OTA_UPDATE_RESULT = "localintent.update.result";

    /**
     * Read with getBooleanExtra. A receiver must supply its own default, since the key is absent
     * on any Intent not built by sendShowUpdateResultUI.
     */
    public static final String EXTRA_UPDATE_RESULT = "extra.boolean.update.success";

    /**
     * The value contains "intstall", so a filter must copy the string exactly. The pause event
     * built on LOCAL_EVT_AB_INSTALL_PAUSE also carries a "reason" string extra whose key has no
     * constant here.
     */
    public static final String LOCAL_EVT_AB_INSTALL_PROGRESS = "localintent.intstall.progress";
    public static final String LOCAL_EVT_AB_INSTALL_PAUSE = "localintent.install.pause";
    public static final String LOCAL_EVT_AB_INSTALL_RESUME = "localintent.install.resume";
    public static final String LOCAL_EVT_AB_INSTALL_ERROR = "localintent.ab.install.error";
    public static final String LOCAL_EVT_AB_INSTALL_NEED_REBOOT = "localintent.ab.install.need_reboot";
    public static final String LOCAL_EVT_AB_INSTALL_ONE_HOUR = "localintent.ab.install.one.hour";
    public static final String LOCAL_EVT_AB_INSTALL_REFRESS_DESC = "localintent.ab.install.refress.desc";




    /**
     * Shared by two actions, download progress and A/B install progress. In both cases the value
     * is an int that the caller puts in unchanged, with no clamping to 0–100 in this class.
     */
    public static final String EXTRA_PROGRESS_PERCENT = "extra.int.progress.percent";
    /**
     * String extras, so the sizes arrive already formatted for display; receivers do no arithmetic
     * on them here.
     */
    public static final String EXTRA_DOWNLOAD_SIZE = "extra.string.download.size";
    public static final String EXTRA_PACKAGE_SIZE = "extra.string.package.size";


    public static final String INTENT_FINISH_ACTIVITY = "localintent.finish.activity";

    /**
     * Same pattern as the senders below: a bare Intent with only an action, posted locally.
     * LocalBroadcastManager.sendBroadcast returns whether any receiver matched, and that result is
     * dropped, so an event raised while no receiver is registered is lost without error.
     */
    public static void sendFinishActivity(Context context) {
        Intent intent = new Intent();
        intent.setAction(INTENT_FINISH_ACTIVITY);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    /**
     * Sent locally despite its INTENT_ prefix, so a receiver registered with
     * Context.registerReceiver will not see it.
     */
    public static void sendCheckWorkflowAndShowFrag(Context context) {
        Intent intent = new Intent();
        intent.setAction(INTENT_CHECK_WORKFLOW_AND_SHOWFRAG);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Despite the name, the action is LOCAL_EVT_QUERY_NEW_VERSION_FINISH, whose value is
     * "localintent.query.version.success".
     */
    public static void sendQueryNewVersionSuccess(Context context) {
        Intent intent = new Intent();
        intent.setAction(LOCAL_EVT_QUERY_NEW_VERSION_FINISH);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendNetworkConnected(Context context) {
        Intent intent = new Intent();
        intent.setAction(LOCAL_EVT_NETWORK_CONNECTED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendNoNetwork(Context context) {
        Intent intent = new Intent();
        intent.setAction(LOCAL_EVT_NO_NETWORK);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendRefreshLog(Context context) {
        Intent intent = new Intent();
        intent.setAction(LOCAL_EVT_REFRESH_LOG);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendQueryNewVersionNetworkError(Context context) {
        Intent intent = new Intent();
        intent.setAction(LOCAL_EVT_QUERY_NEW_VERSION_NETWORK_ERROR);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendQueryNewVersionServerError(Context context) {
        Intent intent = new Intent();
        intent.setAction(LOCAL_EVT_QUERY_NEW_VERSION_SERVER_ERROR);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendDownloadStart(Context context) {
        Intent intent = new Intent();
        intent.setAction(LOCAL_EVT_DOWNLOAD_START);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendLowSpace(Context context) {
        Intent intent = new Intent();
        intent.setAction(LOCAL_EVT_DOWNLOAD_LOW_SPACE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendEnoughSpace(Context context) {
        Intent intent = new Intent();
        intent.setAction(LOCAL_EVT_DOWNLOAD_ENOUGH_SPACE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendDownloadStop(Context context) {
        Intent intent = new Intent();
        intent.setAction(LOCAL_EVT_DOWNLOAD_STOP);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendLowpowerDonwloadPaused(Context context) {
        Intent intent = new Intent();
        intent.setAction(LOCAL_EVT_DOWNLOAD_LOWPOWER_PAUSED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendDownloadCancel(Context context) {
        Intent intent = new Intent();
        intent.setAction(LOCAL_EVT_DOWNLOAD_CANCEL);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendDownloadNotAllowed(Context context) {
        Intent intent = new Intent();
        intent.setAction(LOCAL_EVT_DOWNLOAD_NOT_ALLOWED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendDownloadErrorNetwork(Context context) {
        Intent intent = new Intent();
        intent.setAction(LOCAL_EVT_DOWNLOAD_ERROR_NETWORK);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendDownloadErrorServer(Context context) {
        Intent intent = new Intent();
        intent.setAction(LOCAL_EVT_DOWNLOAD_ERROR_SERVER);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendDownloadErrorLocalFile(Context context) {
        Intent intent = new Intent();
        intent.setAction(LOCAL_EVT_DOWNLOAD_ERROR_LOCALFILE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendDownloadSuccess(Context context) {
        Intent intent = new Intent();
        intent.setAction(LOCAL_EVT_DOWNLOAD_SUCCESS);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Puts all three extras on one Intent so a receiver can update the percent and both size
     * labels from a single event. For example, progress 42 with "420 MB" and "1 GB" arrives as
     * those exact values.
     */
    public static void sendDownloadProgressUpdate(Context context, int progress, String downloadSizeString, String totalSizeString) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_PROGRESS_PERCENT, progress);
        intent.putExtra(EXTRA_DOWNLOAD_SIZE, downloadSizeString);
        intent.putExtra(EXTRA_PACKAGE_SIZE, totalSizeString);
        intent.setAction(LOCAL_EVT_DOWNLOAD_PROGRESS);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendOtaPackageVerifySuccess(Context context) {
        Intent intent = new Intent();
        intent.setAction(LOCAL_EVT_PACKAGE_VERIFY_SUCCESS);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendOtaPackageVerifyError(Context context) {
        Intent intent = new Intent();
        intent.setAction(LOCAL_EVT_PACKAGE_VERIFY_ERROR);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendRebootToInstall(Context context) {
        Intent intent = new Intent();
        intent.setAction(LOCAL_EVT_PACKAGE_REBOOT_INSTALL);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendRebootToInstallError(Context context) {
        Intent intent = new Intent();
        intent.setAction(LOCAL_EVT_PACKAGE_REBOOT_INSTALL_ERROR);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendBatteryOk(Context context) {
        Intent intent = new Intent();
        intent.setAction(LOCAL_EVT_BATTERY_OK);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendBatteryLow(Context context) {
        Intent intent = new Intent();
        intent.setAction(LOCAL_EVT_BATTERY_LOW);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A receiver tells success from failure only by the boolean extra, since both outcomes share
     * one action.
     */
    public static void sendShowUpdateResultUI(Context context, boolean isSuccess) {
        Intent intent = new Intent();
        intent.setAction(LOCAL_EVT_OTA_UPDATE_RESULT);
        intent.putExtra(EXTRA_UPDATE_RESULT, isSuccess);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Schedules the install trigger rather than sending it now. The caller's thread must have a
     * Looper, because new Handler() binds to it and throws a RuntimeException otherwise.
     */
    public static void sendPostDelayInstall(final Context context){
        // The delay is 60 × 60 × 1000 = 3,600,000 ms, one hour. It is measured on the uptime
        // clock, so time the device spends in deep sleep does not count and the real wait can be
        // longer. The Handler is not kept, so nothing here can cancel the post, and each call
        // queues another independent broadcast. The pending message lives only in this process's
        // queue and does not survive the process ending.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // An explicit component makes the system deliver this to OtaBroadCastReceiver even
                // if it is declared only in the manifest, which implicit broadcasts on Android 8.0
                // and later would not reach.
                Intent intent = new Intent(context, OtaBroadCastReceiver.class)
                                        .setAction(INTENT_POST_DELAY_INSTALL);
                // 发送广播
                context.sendBroadcast(intent);
                Mylog.d("==========context.sendBroadcast=========");
            }
        }, 60 * 60 * 1000);
    }
    /**
     * Uses the system broadcaster, not LocalBroadcastManager, so receivers registered only with
     * LocalBroadcastManager do not get it.
     */
    public static void sendNewVersionStatusUpdateEvent(Context context) {
        Intent intent = new Intent();
        intent.setAction(INTENT_UPDATE_NEW_VERSION_STATUS);
        // The intent names no component or package, so on Android 8.0 and later manifest-declared
        // receivers do not get it. A receiver registered at runtime with a matching filter does.
        context.sendBroadcast(intent);
    }

    /**
     * Uses the Intent(String) constructor, which sets the action just as setAction does in the
     * earlier senders.
     */
    public static void sendABInstallPause(Context context, String reason) {
        Mylog.d("send pause");
        Intent intent = new Intent(LOCAL_EVT_AB_INSTALL_PAUSE);
        // The key is the literal "reason" rather than a shared constant, so a receiver must read
        // getStringExtra("reason"). The value may be null if the caller passes null.
        intent.putExtra("reason", reason);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendABInstallResume(Context context) {
        Mylog.d("send resume");
        Intent intent = new Intent(LOCAL_EVT_AB_INSTALL_RESUME);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The same int goes to the log and into EXTRA_PROGRESS_PERCENT, the key download progress also
     * uses. A receiver listening to both actions must therefore branch on the action to tell
     * install progress from download progress.
     */
    public static void sendABInstallProgress(Context context, int progress) {
        Mylog.d("progress " + progress);
        Intent intent = new Intent(LOCAL_EVT_AB_INSTALL_PROGRESS);
        intent.putExtra(EXTRA_PROGRESS_PERCENT, progress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A bare local event; any reboot prompt or action belongs to its receivers.
     */
    public static void sendABInstallNeedReboot(Context context) {
        Mylog.d("send need reboot");
        Intent intent = new Intent(LOCAL_EVT_AB_INSTALL_NEED_REBOOT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendABInstallError(Context context) {
        Mylog.d("sendABInstallError");
        Intent intent = new Intent(LOCAL_EVT_AB_INSTALL_ERROR);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Only announces the event. Unlike sendPostDelayInstall, it sets no timer and sends right
     * away, locally.
     */
    public static void sendABInstallOneHour(Context context) {
        Mylog.d("sendABInstallOneHour");
        Intent intent = new Intent(LOCAL_EVT_AB_INSTALL_ONE_HOUR);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The action value spells "refress" as the constant does; receivers must match that spelling
     * exactly.
     */
    public static void sendABInstallRefressDesc(Context context) {
        Mylog.d("sendABInstallRefressDesc");
        Intent intent = new Intent(LOCAL_EVT_AB_INSTALL_REFRESS_DESC);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
