/*
 * Routes the updater's internal broadcasts, keyed by action string, to notifications, dialogs,
 * stored state and the update service. Each call to onReceive fetches the OtaPolicy and opens the
 * "otaPackageBrief" preferences. Exactly one switch branch then runs: it shows a notification
 * through NotificationCenterManager, opens OtaDialogActivity with a dialog code, changes policy
 * flags, or forwards the event through ServiceEventSender or ServiceController. Several branches
 * write preference keys that other branches read later: install progress feeds the install
 * notifications, the verified flag gates a workflow change, and query and log results fill the
 * version details. The current WorkFlowManager state decides whether some events are forwarded at
 * all.
 */
package com.lenovo.row.ota.core.d.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.lenovo.row.ota.core.a.android.AndroidDevice;
import com.lenovo.row.ota.core.a.android.AndroidNetworkUtil;
import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageInfo;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageManager;
import com.lenovo.row.ota.core.a.workflow.WorkFlow;
import com.lenovo.row.ota.core.a.workflow.WorkFlowManager;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.c.ui.tool.UiStringUtil;
import com.lenovo.row.ota.core.d.notification.NotificationCenterManager;
import com.lenovo.row.ota.core.d.services.ServiceController;
import com.lenovo.row.ota.core.d.services.ServiceEventSender;
import com.lenovo.row.ota.core.d.ui.OtaDialogActivity;
import com.lenovo.row.ota.extra.plugins.avatar.AvatarPlugin;
import com.lenovo.row.ota.utils.SysProp;

/**
 * The class holds no instance fields, so anything that must survive between broadcasts lives in
 * OtaPolicy, WorkFlowManager or SharedPreferences.
 */
public class NotificationReceiver extends BroadcastReceiver {

    /**
     * These action strings are the switch keys in onReceive. Many branches match a literal string
     * rather than the constant, so changing a constant's value means changing the matching case
     * literal too. Most senders put their payload in the "args" extra, and its type depends on the
     * action. The downloading and install notifications take an int percent. The update result and
     * the call, download and install status actions take a boolean. The workflow and install pause
     * actions take a String.
     */
    public static final String ACTION_DOWNLOADING_NOTIFICATION = "com.lenovo.ota.notification.downloading";
    public static final String ACTION_DOWNLOADING_PAUSE_NOTIFICATION = "com.lenovo.ota.notification.downloading.pause";

    /**
     * The install notification actions take a percent in "args". A value of 0, or a missing extra,
     * is replaced by the last progress stored under "updatePercent".
     */
    public static final String ACTION_INSTALL_NOTIFICATION = "com.lenovo.ota.notification.install";
    public static final String ACTION_INSTALL_PAUSE_NOTIFICATION = "com.lenovo.ota.notification.install.pause";
    public static final String ACTION_INSTALL_REBOOT_NOTIFICATION = "com.lenovo.ota.notification.install.reboot";

    public static final String ACTION_CANCEL_NOTIFICATION = "com.lenovo.ota.notification.cancel";

    /**
     * Only the new-version notification asks NotificationCenterManager for a high-importance
     * center; every other notification uses the default overload.
     */
    public static final String ACTION_NEW_VERSION_NOTIFICATION = "com.lenovo.ota.notification.new.version";
    public static final String ACTION_VERIFY_NOTIFICATION = "com.lenovo.ota.notification.verify";
    public static final String ACTION_VERIFY_ERROR_NOTIFICATION = "com.lenovo.ota.notification.verify.error";
    /**
     * Carries a boolean outcome in "args" that defaults to false and goes to the notification bar.
     * ACTION_OTA_UPDATE_RESULT is a different action: it defaults to true and goes to the service
     * instead.
     */
    public static final String ACTION_UPDATE_RESULT_NOTIFICATION = "com.lenovo.ota.notification.update.result";


    /**
     * Each of these opens OtaDialogActivity with its own dialog code under
     * OtaPolicy.MODEM_DIALOG_KEY.
     */
    public static final String ACTION_DIALOG_COUNTDOWN = "com.lenovo.ota.dialog.countdown";
    public static final String ACTION_DIALOG_INSTALL_WARNING = "com.lenovo.ota.dialog.install.warning";
    public static final String ACTION_DIALOG_LOW_MEMORY = "com.lenovo.ota.dialog.low.memory";


    /**
     * battery
     */
    public static final String ACTION_BATTERY_LOW = "com.lenovo.ota.battery.low";
    /**
     * The battery flag is set in the policy before the matching event is sent to the service.
     */
    public static final String ACTION_BATTERY_OK = "com.lenovo.ota.battery.ok";

    /**
     * CONNECTIVITY
     */
    public static final String ACTION_NETWORK_CONNECTED = "com.lenovo.ota.network.connected";
    /**
     * Network connected also resends the two auto-setting broadcasts before the service is told.
     */
    public static final String ACTION_NO_NETWORK = "com.lenovo.ota.no.network";


    /**
     * space
     */
    public static final String ACTION_LOW_SPACE_NORMAL = "com.lenovo.ota.low.space.normal";
    /**
     * NORMAL shows a cleanup notification and FORCE opens the cleanup dialog; both send the same
     * low-space event to the service.
     */
    public static final String ACTION_LOW_SPACE_FORCE = "com.lenovo.ota.low.space.force";
    public static final String ACTION_ENOUGH_SPACE = "com.lenovo.ota.enough.space";


    /**
     * user interaction
     */
    public static final String ACTION_OTA_UPDATE_RESULT = "com.lenovo.ota.update.result";
    /**
     * The call state carries a boolean in "args" that is stored as the policy's idle-call flag; a
     * missing extra counts as idle.
     */
    public static final String ACTION_CALL_STATE = "com.lenovo.ota.call.state";
    public static final String ACTION_DOWNLOAD_START = "com.lenovo.ota.download.start";
    public static final String ACTION_DOWNLOAD_STOP = "com.lenovo.ota.download.stop";
    public static final String ACTION_DOWNLOAD_CANCEL = "com.lenovo.ota.download.cancel";
    public static final String ACTION_DOWNLOAD_PROGRESS = "com.lenovo.ota.download.progress";
    public static final String ACTION_LOWER_PAUSED = "com.lenovo.ota.lower.paused";
    public static final String ACTION_INSTALL_STATUS = "com.lenovo.ota.install.status";
    /**
     * DOWNLOAD_STATUS and INSTALL_STATUS carry a boolean "args" that is stored as the
     * paused-download or paused-install policy flag. It defaults to false.
     */
    public static final String ACTION_DOWNLOAD_STATUS = "com.lenovo.ota.download.status";

    /**
     * download&&install
     */
    public static final String ACTION_DOWNLOAD_SUCCESS = "com.lenovo.ota.download.success";
    public static final String ACTION_DOWNLOAD_LOWPOWER_PAUSED = "com.lenovo.ota.download.lowpower.paused";
    public static final String ACTION_DOWNLOAD_ERROR_NETWORK = "com.lenovo.ota.download.error.network";
    public static final String ACTION_DOWNLOAD_ERROR_SERVER = "com.lenovo.ota.download.error.server";

    public static final String ACTION_DOWNLOAD_NOT_ALLOWED = "com.lenovo.ota.download.not.allowed";
    public static final String ACTION_DOWNLOAD_ERROR_LOCALFILE = "com.lenovo.ota.error.localfile";
    /**
     * Verify success also stores "PackageVerified", so a later request to move the workflow to
     * VERIFY_PACKAGE is not applied.
     */
    public static final String ACTION_PACKAGE_VERIFY_SUCCESS = "com.lenovo.ota.package.verify.success";
    public static final String ACTION_PACKAGE_VERIFY_ERROR = "com.lenovo.ota.package.verify.error";
    public static final String ACTION_AB_INSTALL_ERROR = "com.lenovo.ota.ab.install.error";
    /**
     * Install progress stores its percent as "updatePercent". The install notifications fall back
     * to that value when they receive 0.
     */
    public static final String ACTION_AB_INSTALL_PROGRESS = "com.lenovo.ota.ab.install.progress";
    /**
     * Need-reboot marks the policy install complete after forwarding the event. A workflow change
     * to INIT or CHECKING_NEW_VERSION clears that flag again.
     */
    public static final String ACTION_AB_INSTALL_NEED_REBOOT = "com.lenovo.ota.ab.install.need.reboot";
    public static final String ACTION_AB_INSTALL_PAUSE = "com.lenovo.ota.ab.install.pause";
    public static final String ACTION_AB_INSTALL_RESUME = "com.lenovo.ota.ab.install.resume";


    /**
     * query action
     */
    public static final String CHECKING_NEW_VERSION = "com.lenovo.ota.checking.new.version";
    public static final String ACTION_QUERY_NEW_VERSION_SUCCESS = "com.lenovo.ota.query.new.version.success";
    public static final String ACTION_QUERY_NEW_VERSION_NETWORK_ERROR = "com.lenovo.ota.query.new.version.network.error";
    public static final String ACTION_QUERY_NEW_VERSION_SERVER_ERROR = "com.lenovo.ota.query.new.version.server.error";
    /**
     * Expects the name of a WorkFlow constant as a String in "args".
     */
    public static final String ACTION_SET_WORKFLOW = "com.lenovo.ota.set.workflow";

    /**
     * Log action
     */
    public static final String ACTION_LOG_DESC = "com.lenovo.ota.log.desc";

    /**
     * Switches on intent.getAction(), and a String switch compares with equals. An action with no
     * case falls to default and does nothing.
     */
    public void onReceive(Context context, Intent intent) {
        Mylog.d("onReceive: " + intent.getAction());
        OtaPolicy policy = OtaPolicyManager.getOtaPolicy(context);
        // The editor is opened on every broadcast, but its staged values persist only in branches
        // that call apply or commit on it before break. Edits that are never applied are dropped
        // when the method returns.
        SharedPreferences.Editor sp = context.getSharedPreferences("otaPackageBrief", Context.MODE_PRIVATE).edit();
        // Read side of the same preference file; the install notifications use it for their
        // fallback percent, and the workflow change uses it for the verified flag.
        SharedPreferences brief = context.getSharedPreferences("otaPackageBrief", Context.MODE_PRIVATE);

        switch (intent.getAction()) {
            case ACTION_DOWNLOADING_NOTIFICATION:
                // While offline this broadcast is ignored. In that state the download progress
                // branch may show the pause notification instead.
                if (new AndroidNetworkUtil(context).isConnected())
                    NotificationCenterManager.getNotificationCenter(context).showDownloadingNotifciation(intent.getIntExtra("args", 0));
                break;
            case ACTION_DOWNLOADING_PAUSE_NOTIFICATION:
                NotificationCenterManager.getNotificationCenter(context).showDownloadPauseNotification(intent.getIntExtra("args", 0));
                break;
            case ACTION_INSTALL_NOTIFICATION:
                int percent = intent.getIntExtra("args", 0);

                // For example, "args" of 42 shows 42. An "args" of 0 shows the stored
                // "updatePercent", say 37 from the last progress broadcast, or 0 if nothing is
                // stored or a workflow reset cleared the file.
                if (percent != 0) {
                    NotificationCenterManager.getNotificationCenter(context).showABInstallProgressNotification(percent);
                } else NotificationCenterManager.getNotificationCenter(context).showABInstallProgressNotification(brief.getInt("updatePercent", 0));
                break;
            case ACTION_INSTALL_PAUSE_NOTIFICATION:
                percent = intent.getIntExtra("args", 0);

                if (percent != 0) {
                    NotificationCenterManager.getNotificationCenter(context).showABInstallPauseNofication(percent);
                } else
                    NotificationCenterManager.getNotificationCenter(context).showABInstallPauseNofication(brief.getInt("updatePercent", 0));
                break;
            case ACTION_INSTALL_REBOOT_NOTIFICATION:
                NotificationCenterManager.getNotificationCenter(context).showABInstallNeedRebootNotification();
                break;
            case ACTION_CANCEL_NOTIFICATION:
                NotificationCenterManager.getNotificationCenter(context).cancelAllNotification();
                break;
            case ACTION_NEW_VERSION_NOTIFICATION:
                NotificationCenterManager.getNotificationCenter(context, NotificationManager.IMPORTANCE_HIGH).showNewVersionNotification();
                break;
            case ACTION_VERIFY_NOTIFICATION:
                NotificationCenterManager.getNotificationCenter(context).showVerifyPackageNotification();
                break;
            case ACTION_VERIFY_ERROR_NOTIFICATION:
                NotificationCenterManager.getNotificationCenter(context).showVerifyPackageErrorNotification();
                break;
            case ACTION_UPDATE_RESULT_NOTIFICATION:
                // A missing extra counts as a failed update.
                boolean isSuccess = intent.getBooleanExtra("args", false);
                NotificationCenterManager.getNotificationCenter(context).showUpdateResultNotification(isSuccess);
                break;
            case ACTION_SET_WORKFLOW:
                //自动下载，升级推送及点击信息栏广播在切换current状态之前
                SendBroadcastHelper.sendBroadcast(context, "com.lenovo.ota.change.wifi.auto", policy.getmSettingNormalAutoDownload());
                SendBroadcastHelper.sendBroadcast(context, "com.lenovo.ota.change.night.auto", policy.getmSettingNormalAutoInstall());
                // The toggle broadcasts above are sent before this value is compared, so they go
                // out even when the state does not change.
                String work = intent.getStringExtra("args");
                Mylog.e("onReceive: ACTION_SET_WORKFLOW" + work);
                // Asking for the state already current does nothing further: no preference reset,
                // red dot change or service event.
                if (work.equals(WorkFlowManager.getCurrentStat(context).name())) {
                } else {
                    // A move from AB_INSTALLING back to INIT records the current time as
                    // "install_fail_time" in the "SERVICE_START" preferences. It uses commit, so
                    // the write is on disk before the method continues.
                    if (work.equals(WorkFlow.INIT.name()) && WorkFlowManager.getCurrentStat(context) == WorkFlow.AB_INSTALLING) {
                        Mylog.e("onReceive: ACTION_SET_WORKFLOW install_fail_time");
                        SharedPreferences preferences = context.getSharedPreferences("SERVICE_START", Context.MODE_PRIVATE);
                        preferences.edit().putLong("install_fail_time", System.currentTimeMillis()).commit();
                    }
                    // INIT and CHECKING_NEW_VERSION begin a fresh cycle. The whole brief file is
                    // cleared (progress, PackageVerified, version details) and the install,
                    // countdown and finished flags are reset. On PRC the red dot is turned off for
                    // these two states and turned on for any other target state.
                    if (work.equals(WorkFlow.INIT.name()) || work.equals(WorkFlow.CHECKING_NEW_VERSION.name())) {
                        context.getSharedPreferences("otaPackageBrief", Context.MODE_PRIVATE).edit().clear().apply();
                        policy.setInstallComplete(false);
                        policy.setIsCountDownDialogShow(false);
                        policy.setUpdateFinished();
                        if (SysProp.getRegion().equals(SysProp.Region.PRC)) {
                            WorkFlowManager.reddot(context, 0);
                        }
                    } else {
                        if (SysProp.getRegion().equals(SysProp.Region.PRC)) {
                            WorkFlowManager.reddot(context, 1);
                        }
                    }
                    // Two targets are never stored as current: VERIFY_PACKAGE once the package is
                    // verified, and NEW_VERSION_FOUND. The resets and red dot above still apply
                    // for them. Any other name goes through WorkFlow.valueOf, which throws
                    // IllegalArgumentException for a name that is not a constant. After the state
                    // is saved, the service is asked to re-check the workflow and show the
                    // matching fragment.
                    if ((work.equals("VERIFY_PACKAGE") && brief.getBoolean("PackageVerified", false)) ||
                            work.equals(WorkFlow.NEW_VERSION_FOUND.name())) {
                    } else {
                        WorkFlowManager.updateCurrentStat(context, WorkFlow.valueOf(work));
                        ServiceEventSender.sendCheckWorkflowAndShowFrag(context);
                    }
                }
                break;

            // This action string differs from ACTION_OTA_UPDATE_RESULT and is handled separately.
            // The result activity is resolved by its implicit action, and FLAG_ACTIVITY_NEW_TASK
            // is required to start an activity from a receiver's context.
            case "com.lenovo.row.ota.update.result":
                new AvatarPlugin(context).zup106();
                Intent resultActivityIntent = new Intent("com.lenovo.row.ota.activity.start");
                resultActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(resultActivityIntent);
                break;

            // The order here is: close system dialogs and notifications, set the auto-update and
            // cancel-dialog flags, record the delay time, schedule the reboot one hour later, tell
            // the service, then reopen the activity.
            case "com.lenovo.row.ota.reboot.one.hour":
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                NotificationCenterManager.getNotificationCenter(context).cancelAllNotification();
                policy.saveAutoUpdateFlagFeference(true);
                policy.setCancelDialog(true);
                //Saves the time the install was delayed.
                OtaPackageInfo packageInfo = OtaPackageManager.getLastSavedPackageInfo(context);
                // If no package is saved, the delay time is skipped, and the reboot is still
                // scheduled.
                if (packageInfo != null) {
                    packageInfo.setmPackageStartDelayInstallTimeStamp(System.currentTimeMillis());
                    OtaPackageManager.commit(packageInfo);
                }
                ServiceController.rebootLaterOneHour(context);
                ServiceEventSender.sendABInstallOneHour(context);
                Intent oneHourActivityIntent = new Intent("com.lenovo.row.ota.activity.start");
                oneHourActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(oneHourActivityIntent);
                break;

            case "com.lenovo.row.ota.reboot.now":
                // Hands the reboot straight to ServiceController and changes no policy flags.
                ServiceController.rebootNow(context);
                break;

            //dialog
            case "com.lenovo.row.ota.reboot.show.dialog":
                // Sets the cancel-dialog flag, then blocks this thread for 1700 ms before opening
                // the dialog. An interrupt is only logged, and the dialog opens anyway.
                policy.setCancelDialog(true);
                try {
                    Thread.sleep(1700);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The "countdown" string is passed to the dialog unchanged and is null when the
                // extra is absent.
                String countDown = intent.getStringExtra("countdown");
                Intent rebootDialog = new Intent(context, OtaDialogActivity.class);
                rebootDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle rebootBundle = new Bundle();
                // Uses MODEM_COUNT_DOWN_DIALOG_NUMBER, a separate code from the
                // MODEM_COUNT_DOWN_DIALOG used by the plain countdown dialog action.
                rebootBundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_COUNT_DOWN_DIALOG_NUMBER);
                rebootBundle.putString("countdown", countDown);
                rebootDialog.putExtras(rebootBundle);
                context.startActivity(rebootDialog);
                break;

            //user Interaction
            case ACTION_CALL_STATE:
                // A missing extra stores true.
                policy.setCallStateIdle(intent.getBooleanExtra("args", true));
                break;

            //Download
            case "com.lenovo.ota.download.start":
                ServiceEventSender.sendDownloadStart(context);
                break;


            case "android.action.start.download":
                // The notification shade is collapsed and all notifications are cancelled before
                // the download decision.
                SysProp.collapsingNotification(context);
                NotificationCenterManager.getNotificationCenter(context).cancelAllNotification();
                // checkPermission may open the permission dialog, but startActivity returns at
                // once. The setting read next therefore still holds its value from before the user
                // answers. On PRC without the permission, the branch ends without starting a
                // download.
                checkPermission(context);
                int permission = Settings.System.getInt(context.getContentResolver(), "ota_network_permission", 0);
                // ROW always proceeds. PRC proceeds only when "ota_network_permission" is 1, and a
                // missing setting reads as 0. Any other region skips the download entirely.
                if (SysProp.getRegion().equals(SysProp.Region.ROW) || (SysProp.getRegion().equals(SysProp.Region.PRC) && permission == 1)) {
                    AndroidNetworkUtil netUtil = new AndroidNetworkUtil(context);
                    // The network confirmation dialog opens only for a device with cellular
                    // service that is on mobile data without Wi-Fi while LTE auto-download is off.
                    // A Wi-Fi-only device, an active Wi-Fi link, or LTE allowed all start the
                    // download at once.
                    if (!AndroidDevice.isWifiOnlyDevice(context) && netUtil.isMobileConnected() &&
                            !netUtil.isWiFiConnected() && !policy.isCSDK_AUTO_DOWNLOAD_LTE()) {
                        goSelectDownloadNetAct(context);
                    } else {
                        ServiceController.userStartOrResumeDownload(context, true);
                    }
                }
                break;
            case "com.lenovo.ota.download.stop":
                ServiceEventSender.sendDownloadStop(context);
                break;
            case "com.lenovo.ota.download.cancel":
                ServiceEventSender.sendDownloadCancel(context);
                break;
            case "com.lenovo.ota.download.progress":
                // Progress is stored and forwarded only while connected. "percent", "downloadSize"
                // and "packageSize" are saved so a later screen can show the last known progress.
                if (new AndroidNetworkUtil(context).isConnected()) {
                    int percents = intent.getIntExtra("percent", 0);
                    String downloadSize = intent.getStringExtra("downloadSize");
                    String packageSize = intent.getStringExtra("packageSize");
                    sp.putString("downloadSize", downloadSize);
                    sp.putString("packageSize", packageSize);
                    sp.putInt("percent", percents);
                    sp.apply();
                    ServiceEventSender.sendDownloadProgressUpdate(context, percents, downloadSize, packageSize);
                } else
                if (OtaPolicyManager.getOtaPolicy(context).isDownloadByUser())
                    NotificationCenterManager.getNotificationCenter(context).showDownloadPauseNotification(intent.getIntExtra("percent", 0));
                break;

            case "com.lenovo.ota.low.space.normal":
                NotificationCenterManager.getNotificationCenter(context).showCleanTipsNotification();
                ServiceEventSender.sendLowSpace(context);
                break;
            case "com.lenovo.ota.low.space.force":
                // The cleanup dialog opens before the service hears about low space.
                Intent cleanUpDialog = new Intent(context, OtaDialogActivity.class);
                cleanUpDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle cleanUpBundle = new Bundle();
                cleanUpBundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_CLEAN_UP);
                cleanUpDialog.putExtras(cleanUpBundle);
                context.startActivity(cleanUpDialog);
                ServiceEventSender.sendLowSpace(context);
                break;
            case "com.lenovo.ota.enough.space":
                ServiceEventSender.sendEnoughSpace(context);
                break;
            case "com.lenovo.ota.update.result":
                // A missing "args" is treated as success here.
                ServiceEventSender.sendShowUpdateResultUI(context, intent.getBooleanExtra("args", true));
                break;
            case "com.lenovo.ota.no.network":
                ServiceEventSender.sendNoNetwork(context);
                break;
            case "com.lenovo.ota.network.connected":
                // Rebroadcasts the current auto-download and auto-install settings, as the
                // workflow change does, before the service is told.
                SendBroadcastHelper.sendBroadcast(context, "com.lenovo.ota.change.wifi.auto", policy.getmSettingNormalAutoDownload());
                SendBroadcastHelper.sendBroadcast(context, "com.lenovo.ota.change.night.auto", policy.getmSettingNormalAutoInstall());
                ServiceEventSender.sendNetworkConnected(context);
                break;
            case "com.lenovo.ota.battery.low":
                policy.setBatteryOk(false);
                ServiceEventSender.sendBatteryLow(context);
                break;
            case "com.lenovo.ota.battery.ok":
                policy.setBatteryOk(true);
                ServiceEventSender.sendBatteryOk(context);
                break;
            case "com.lenovo.ota.download.success":
                ServiceEventSender.sendDownloadSuccess(context);
                // The service is notified first, and then "isDownloadFinished" is written
                // asynchronously.
                sp.putBoolean("isDownloadFinished", true).apply();
                break;
            case "com.lenovo.ota.download.lowpower.paused":
                ServiceEventSender.sendLowpowerDonwloadPaused(context);
                break;
            case "com.lenovo.ota.download.error.network":
                ServiceEventSender.sendDownloadErrorNetwork(context);
                break;
            case "com.lenovo.ota.download.error.server":
                ServiceEventSender.sendDownloadErrorServer(context);
                break;
            case "com.lenovo.ota.download.not.allowed":
                ServiceEventSender.sendDownloadNotAllowed(context);
                break;
            case "com.lenovo.ota.error.localfile":
                ServiceEventSender.sendDownloadErrorLocalFile(context);
                break;
            case "com.lenovo.ota.package.verify.success":
                ServiceEventSender.sendOtaPackageVerifySuccess(context);
                // This flag is read by the workflow change, which skips setting VERIFY_PACKAGE
                // once it is true.
                sp.putBoolean("PackageVerified", true).apply();
                break;
            case "com.lenovo.ota.package.verify.error":
                ServiceEventSender.sendOtaPackageVerifyError(context);
                break;
            case "com.lenovo.ota.download.status":
                policy.setPauseDownload(intent.getBooleanExtra("args", false));
                break;
            case "com.lenovo.ota.install.status":
                policy.setPauseInstall(intent.getBooleanExtra("args", false));
                break;
            case "com.lenovo.ota.ab.install.progress":
                int abPercent = intent.getIntExtra("args", 0);
                // The percent is stored before forwarding, so the install notifications can
                // recover it when they are sent 0.
                sp.putInt("updatePercent", abPercent).apply();
                ServiceEventSender.sendABInstallProgress(context, abPercent);
                break;
            case "com.lenovo.ota.ab.install.pause":
                // The pause message is forwarded as is and is null when "args" is absent.
                String message = intent.getStringExtra("args");
                ServiceEventSender.sendABInstallPause(context, message);
                break;
            case "com.lenovo.ota.ab.install.resume":
                ServiceEventSender.sendABInstallResume(context);
                break;
            case "com.lenovo.ota.ab.install.error":
                ServiceEventSender.sendABInstallError(context);
                break;
            case "com.lenovo.ota.ab.install.need.reboot":
                ServiceEventSender.sendABInstallNeedReboot(context);
                // The install-complete flag is set after the service is told; a reset to INIT or
                // CHECKING_NEW_VERSION clears it.
                policy.setInstallComplete(true);
                break;

            //Show dialog
            case "com.lenovo.ota.dialog.low.memory":
                Intent lowMemoryDialog = new Intent(context, OtaDialogActivity.class);
                lowMemoryDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle lowMemoryBundle = new Bundle();
                lowMemoryBundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_LOW_MEMORY_DIALOG);
                lowMemoryDialog.putExtras(lowMemoryBundle);
                context.startActivity(lowMemoryDialog);
                break;
            case "com.lenovo.ota.dialog.install.warning":
                Intent installWarningDialog = new Intent(context, OtaDialogActivity.class);
                installWarningDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle installWarningBundle = new Bundle();
                installWarningBundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_INSTALL_WARNING_DIALOG);
                installWarningDialog.putExtras(installWarningBundle);
                context.startActivity(installWarningDialog);
                break;
            case "com.lenovo.ota.dialog.countdown":
                Intent countdownDialog = new Intent(context, OtaDialogActivity.class);
                countdownDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle countdownBundle = new Bundle();
                countdownBundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_COUNT_DOWN_DIALOG);
                countdownDialog.putExtras(countdownBundle);
                context.startActivity(countdownDialog);
                break;

            //query action
            case CHECKING_NEW_VERSION:
                // In any state other than INIT the check request is dropped.
                if (WorkFlowManager.getCurrentStat(context).name().equals("INIT"))
                    SendBroadcastHelper.sendBroadcast(context, "com.lenovo.ota.check.new.version");
                break;
            case ACTION_QUERY_NEW_VERSION_SUCCESS:
                // "isUpdateFound" is stored even when false, so a no-update result overwrites an
                // earlier true. The version details from a previous query stay in that case.
                boolean isUpdateFound = intent.getBooleanExtra("isUpdateFound", false);
                Mylog.e("isUpdateFound: " + isUpdateFound);
                sp.putBoolean("isUpdateFound", isUpdateFound);

                // A second file, "otaPackageLog", receives copies of the version fields.
                SharedPreferences.Editor logEditor = context.getSharedPreferences("otaPackageLog", Context.MODE_PRIVATE).edit();
                if (isUpdateFound) {
                    String newVersionNumberValue = intent.getStringExtra("NewVersionNumber");

                    // "isDev" is computed on the full string before it is shortened, so it is kept
                    // even if parsing strips that part.
                    boolean isDev = newVersionNumberValue.contains("DEV");
                    sp.putBoolean("isDev", isDev);
                    logEditor.putBoolean("isDev", isDev);
                    try {
                        // The number is cut to the part after "_to_", then after the marker, then
                        // before the next underscore. For example, "X_to_DF_5.1_rel" gives
                        // "DF_5.1_rel", then "5.1_rel", then "5.1". If any piece is missing, the
                        // split indexing throws, the exception is caught, and the full unshortened
                        // string is stored.
                        if (newVersionNumberValue.contains("ZUI_")) {
                            String zuiToValue = newVersionNumberValue.split("_to_")[1];
                            newVersionNumberValue = zuiToValue.split("ZUI_")[1].split("_")[0];
                        } else {
                            String zuiToValue = newVersionNumberValue.split("_to_")[1];
                            newVersionNumberValue = zuiToValue.split("DF_")[1].split("_")[0];
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String newVersionContentValue = intent.getStringExtra("NewVersionContent");
                    // The extra key "isHigLevelOtaPackage" is spelled exactly as senders must send
                    // it; the size defaults to 0.
                    boolean isHighLevel = intent.getBooleanExtra("isHigLevelOtaPackage", false);
                    long sizes = intent.getLongExtra("size", 0);
                    sp.putString("NewVersionNumber", newVersionNumberValue);
                    logEditor.putString("NewVersionNumber", newVersionNumberValue);
                    sp.putString("NewVersionContent", newVersionContentValue);
                    logEditor.putString("NewVersionContent", newVersionContentValue);
                    sp.putBoolean("isHigLevelOtaPackage", isHighLevel);
                    sp.putLong("size", sizes);
                    logEditor.putLong("size", sizes);
                    try {
                        // Replaces "packageSize" with a formatted megabyte string. If formatting
                        // throws, the staged edit is skipped and any stored "packageSize", such as
                        // one from a progress broadcast, stays.
                        sp.putString("packageSize", new UiStringUtil(context).getSizeStringOfMb(sizes));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Both editors apply asynchronously, including when no update was found.
                sp.apply();
                logEditor.apply();

                // The service hears of the result only in INIT, CHECKING_NEW_VERSION or
                // NEW_VERSION_FOUND. In later states the preferences are still updated, but no
                // event is sent.
                if ((WorkFlowManager.getCurrentStat(context) == WorkFlow.INIT) || WorkFlowManager.getCurrentStat(context) == WorkFlow.CHECKING_NEW_VERSION || WorkFlowManager.getCurrentStat(context) == WorkFlow.NEW_VERSION_FOUND) {
                    ServiceEventSender.sendQueryNewVersionSuccess(context);
                }
                break;
            case ACTION_QUERY_NEW_VERSION_NETWORK_ERROR:
                ServiceEventSender.sendQueryNewVersionNetworkError(context);
                break;
            case ACTION_QUERY_NEW_VERSION_SERVER_ERROR:
                ServiceEventSender.sendQueryNewVersionServerError(context);
                break;

            //log action
            case ACTION_LOG_DESC:
                // Writes to the same log file as the query branch, so whichever broadcast arrives
                // last determines the stored values.
                SharedPreferences.Editor descLogEditor = context.getSharedPreferences("otaPackageLog", Context.MODE_PRIVATE).edit();
                Bundle extras = intent.getExtras();
                String newVersionNumber = extras.getString("NewVersionNumber");
                Mylog.d("newVersionNumber: " + newVersionNumber);
                // A null or empty number stores "" in the log file only and leaves the brief
                // file's version fields unchanged.
                if (!TextUtils.isEmpty(newVersionNumber)) {
                    boolean isDev = newVersionNumber.contains("DEV");
                    try {
                        // Same shortening as the query branch; on failure the full string is kept.
                        if (newVersionNumber.contains("ZUI_")) {
                            String zuiToValue = newVersionNumber.split("_to_")[1];
                            newVersionNumber = zuiToValue.split("ZUI_")[1].split("_")[0];
                        } else {
                            String zuiToValue = newVersionNumber.split("_to_")[1];
                            newVersionNumber = zuiToValue.split("DF_")[1].split("_")[0];
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sp.putBoolean("isDev", isDev);
                    descLogEditor.putBoolean("isDev", isDev);
                    sp.putString("NewVersionNumber", newVersionNumber);
                    descLogEditor.putString("NewVersionNumber", newVersionNumber);
                } else {
                    descLogEditor.putString("NewVersionNumber", "");
                }

                String newVersionContent = extras.getString("NewVersionContent");
                Mylog.d("NewVersionContent: " + newVersionContent);

                // Empty content leaves the stored content in both files unchanged.
                if (!TextUtils.isEmpty(newVersionContent)) {
                    descLogEditor.putString("NewVersionContent", newVersionContent);
                    sp.putString("NewVersionContent", newVersionContent);
                }
                // Both editors use commit, which writes synchronously, so the values are on disk
                // before the refresh event below is sent.
                descLogEditor.commit();
                sp.commit();

                // The log refresh is sent only while the workflow is NEW_VERSION_FOUND.
                if (WorkFlowManager.getCurrentStat(context).name().equals("NEW_VERSION_FOUND")) {
                    ServiceEventSender.sendRefreshLog(context);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The permission dialog opens only when all three hold: the region is PRC, the policy does not
     * force auto reboot and install, and the "ota_network_permission" setting is not 1 (a missing
     * setting reads as 0).
     */
    private void checkPermission(Context context) {
        if (SysProp.getRegion().equals(SysProp.Region.PRC)
                && !OtaPolicyManager.getOtaPolicy(context).forceAutoRebootAndInstall()
                && Settings.System.getInt(context.getContentResolver(), "ota_network_permission", 0) != 1) {
            Intent intent = new Intent(context, OtaDialogActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_PERMISSION);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Only opens the network confirmation dialog with the MODEM_CONFIRM_NETWORK code; no download
     * is started here.
     */
    public void goSelectDownloadNetAct(Context context) {
        Intent intent = new Intent(context, OtaDialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_CONFIRM_NETWORK);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
