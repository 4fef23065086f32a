/*
 * These static entry points move the OTA workflow from stage to stage. Most methods first record
 * the new stage with WorkFlowManager.updateCurrentStat and then send a named broadcast through
 * SendBroadcastHelper so listeners can react. The user-started download methods also set flags in
 * OtaPolicyManager before the stage changes, so the policy already shows a user-started, unpaused
 * download when the broadcast goes out. The UI foreground and background methods write the shared
 * static flag SwfBase.sActivityInBackground. triggerIntentAfterSeconds is the only path that
 * defers work: it wraps an action name in a service PendingIntent for MainService and sets a
 * one-shot wall-clock alarm.
 */
package com.lenovo.row.ota.core.d.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.workflow.WorkFlow;
import com.lenovo.row.ota.core.a.workflow.WorkFlowManager;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.d.notification.NotificationCenterManager;
import com.lenovo.row.ota.core.d.receiver.SendBroadcastHelper;

import java.util.Calendar;

/**
 * The constants are Intent actions aimed at MainService. The broadcast actions passed to
 * SendBroadcastHelper are separate literals that differ from these, so a receiver must match the
 * exact broadcast string and not the constant.
 */
public class ServiceController {
    static final String INTENT_MY_BOOT_COMPLETE = "com.lenovo.row.ota.service.main.boot_complete"; // 开机时得到启动完毕的
    static final String INTENT_ALARM_TRIGGER = "com.lenovo.row.ota.service.alram.trigger"; // 闹钟触发
    static final String INTENT_UI_FOREGOUND = "com.lenovo.row.ota.service.main.ui.foreground"; // 由主UI界面在屏幕闪亮时发出的
    static final String INTENT_UI_BACKGROUND = "com.lenovo.row.ota.service.main.ui.background"; // 由主UI界面在即将退出时发出的
    static final String INTENT_REBOOT_TO_INSTALL = "com.lenovo.row.ota.service.main.reboot.install";                 // 进入Recovery模式并执行安装动作
    static final String INTENT_START_CHECK_BATTERY = "com.lenovo.row.ota.service.workflow.check.battery";        // 进行电池的检测
    static final String INTENT_START_VERIFY_PACKAGE = "com.lenovo.row.ota.service.workflow.verify.package";      // 开始校验升级包
    static final String INTENT_START_CHECK_NEW_VERSION = "com.lenovo.row.ota.service.workflow.check.new.version";  // 开始检测新版本
    static final String INTENT_START_OR_RESUME_DOWNLOAD = "com.lenovo.row.ota.service.workflow.download.start.or.resume"; // 开始或者是恢复下载操作
    static final String INTENT_USER_START_OR_RESUME_DOWNLOAD = "com.lenovo.row.ota.service.workflow.user.download.start.or.resume"; // 开始或者是恢复下载操作
    static final String INTENT_STOP_DOWNLOAD = "com.lenovo.row.ota.setvice.workflow.download.stop"; // 停止下载
    static final String INTENT_CANCEL_DOWNLOAD = "com.lenovo.row.ota.service.workflow.download.cancel"; // 取消下载
    static final String INTENT_NEW_VERSION_FOUND = "com.lenovo.row.ota.service.workflow.new.versoin.found"; // 发现新版本
    static final String INTENT_NETWORK_CHANGED = "com.lenovo.row.ota.service.network.changed";              // 网络发生变化了
    static final String INTENT_SYSTEM_UPDATE_POLICY_CHANGED = "com.lenovo.system.update.policy.changed";    // 系统升级配置的改变
    static final String INTENT_AB_INSTALLING = "com.lenovo.row.ota.service.workflow.ab.installing";         // ab 包开始安装
    static final String INTENT_AB_PAUSE_INSTALLING = "com.lenovo.row.ota.service.ab.pause.installing";             // 暂停升级
    static final String INTENT_AB_RESUME_INSTALLING = "com.lenovo.row.ota.service.ab.resume.installing";            // 继续升级
    static final String INTENT_AB_COMPLETE = "com.lenovo.row.ota.service.workflow.ab.complete";             // ab 升级结束发送通知
    static final String INTENT_AUTO_INSTALL_SWITCH = "com.lenovo.row.ota.auto.install.switch";                      // 自动升级 on off开了关
    /**
     * These are public, unlike most constants here, so code outside this package can build or
     * match these actions.
     */
    public static final String INTENT_AB_REBOOT_NOW = "com.lenovo.row.ota.reboot.now";                      // 结束升级倒计时，立即重启
    static final String INTENT_AB_REBOOT_LATER = "com.lenovo.row.ota.reboot.later";                  //等待后续升级
    public static final String INTENT_AB_FORCE_REBOOT_LATER_ONE_HOUR = "com.lenovo.row.ota.reboot.one.hour";//强制后续1小时之后重启
    public static final String INTENT_AB_FORCE_REBOOT_SHOW_DIALOG = "com.lenovo.row.ota.reboot.show.dialog";//显示强制重启对话框
    public static final String INTENT_UPDATE_RESULT = "com.lenovo.row.ota.update.result";//显示更新结果
    public static final String INTENT_REBOOT_CONFIRM = "com.lenovo.row.ota.reboot.confirm";//显示reboot确认对话框


    /**
     * Call this when the main UI becomes visible. It clears the background flag and asks the
     * notification center to cancel all of its notifications.
     */
    static public void notifyMeUiForegound(Context context) {
        Mylog.d("called");
        // The field is a static shared through SwfBase. It reads false from here until
        // notifyMeUiBackgound sets it to true again.
        SwfBase.sActivityInBackground = false;
        NotificationCenterManager.getNotificationCenter(context).cancelAllNotification();
        Intent i = new Intent(INTENT_UI_FOREGOUND);
        i.setClassName(context.getApplicationContext(), MainService.class.getName());
    }

    /**
     * This is the counterpart of notifyMeUiForegound. It sets the flag to true and leaves
     * notifications alone.
     */
    static public void notifyMeUiBackgound(Context context) {
        Mylog.d("called");
        SwfBase.sActivityInBackground = true;
        Intent i = new Intent(INTENT_UI_BACKGROUND);
        i.setClassName(context.getApplicationContext(), MainService.class.getName());
    }

    static public void startRebootRecoveryAndInstallPackage(Context context) {
        Mylog.d("called");
        // This records the REBOOT_INSTALL stage. Unlike the verify and AB methods, it sends no
        // broadcast.
        WorkFlowManager.updateCurrentStat(context, WorkFlow.REBOOT_INSTALL);
        Intent i = new Intent(INTENT_REBOOT_TO_INSTALL);
        i.setClassName(context.getApplicationContext(), MainService.class.getName());
    }

    static public void startVerifyPackage(Context context) {
        Mylog.d("called");
        // The stage is stored before the broadcast, so it is already recorded when listeners are
        // notified.
        WorkFlowManager.updateCurrentStat(context, WorkFlow.VERIFY_PACKAGE);
        Intent i = new Intent(INTENT_START_VERIFY_PACKAGE);
        i.setClassName(context.getApplicationContext(), MainService.class.getName());
        SendBroadcastHelper.sendBroadcast(context, "com.lenovo.ota.start.verify.package");
    }

    static public void startCheckBattery(Context context) {
        Mylog.d("called");
        WorkFlowManager.updateCurrentStat(context, WorkFlow.CHECK_BATTERY);
        Intent i = new Intent(INTENT_START_CHECK_BATTERY);
        i.setClassName(context.getApplicationContext(), MainService.class.getName());
    }

    /**
     * This marks the package as verified and announces AB installing, but it leaves the workflow
     * stage unchanged, unlike startABInstalling.
     */
    static public void startABLocalInstalling(Context context) {
        Mylog.d("called");
        SharedPreferences sp = context.getSharedPreferences("otaPackageBrief", Context.MODE_PRIVATE);
        // apply() makes the value visible at once to readers of this SharedPreferences instance
        // and writes it to disk asynchronously.
        sp.edit().putBoolean("PackageVerified", true).apply();
        // This uses the same action as startABInstalling but goes through sendSpecialBroadcast
        // instead of sendBroadcast.
        SendBroadcastHelper.sendSpecialBroadcast(context, "com.lenovo.ota.ab.installing"
        );
    }

    static public void startABInstalling(Context context) {
        Mylog.d("called");
        // The AB_INSTALLING stage is set first, then the install broadcast is sent.
        WorkFlowManager.updateCurrentStat(context, WorkFlow.AB_INSTALLING);
        Intent i = new Intent(INTENT_AB_INSTALLING);
        i.setClassName(context.getApplicationContext(), MainService.class.getName());
        SendBroadcastHelper.sendBroadcast(context, "com.lenovo.ota.ab.installing");
    }

    static public void startABComplete(Context context) {
        Mylog.d("called");
        // This records AB_COMPLETE before it announces completion.
        WorkFlowManager.updateCurrentStat(context, WorkFlow.AB_COMPLETE);
        Intent i = new Intent(INTENT_AB_COMPLETE);
        i.setClassName(context.getApplicationContext(), MainService.class.getName());
        SendBroadcastHelper.sendBroadcast(context, "com.lenovo.ota.ab.complete");

    }

    /**
     * Pause and resume only broadcast. They leave the stored workflow stage as it was.
     */
    static public void pauseABInstalling(Context context) {
        Mylog.d("called");
        Intent i = new Intent(INTENT_AB_PAUSE_INSTALLING);
        i.setClassName(context.getApplicationContext(), MainService.class.getName());
        SendBroadcastHelper.sendBroadcast(context, "com.lenovo.ota.ab.pause.installing");
    }

    static public void resumeABInstalling(Context context) {
        Mylog.d("called");
        Intent i = new Intent(INTENT_AB_RESUME_INSTALLING);
        i.setClassName(context.getApplicationContext(), MainService.class.getName());
        SendBroadcastHelper.sendBroadcast(context, "com.lenovo.ota.ab.resume.installing");
    }

    /**
     * The reboot methods change neither workflow state nor policy. Each one sends its own
     * broadcast action: reboot now, later, or forced later by one hour.
     */
    static public void rebootNow(Context context) {
        Mylog.d("called");
        Intent i = new Intent(INTENT_AB_REBOOT_NOW);
        i.setClassName(context.getApplicationContext(), MainService.class.getName());
        SendBroadcastHelper.sendBroadcast(context, "com.lenovo.ota.ab.reboot.now");
    }

    static public void rebootLater(Context context) {
        Mylog.d("called");
        Intent i = new Intent(INTENT_AB_REBOOT_LATER);
        i.setClassName(context.getApplicationContext(), MainService.class.getName());
        SendBroadcastHelper.sendBroadcast(context, "com.lenovo.ota.ab.reboot.later");

    }

    static public void rebootLaterOneHour(Context context) {
        Mylog.d("called");
        Intent i = new Intent(INTENT_AB_FORCE_REBOOT_LATER_ONE_HOUR);
        i.setClassName(context.getApplicationContext(), MainService.class.getName());
        SendBroadcastHelper.sendBroadcast(context, "com.lenovo.ota.ab.force.reboot.later.one.hour");
    }

    /**
     * Unlike its neighbours this method logs nothing. It sets CHECKING_NEW_VERSION and then
     * broadcasts.
     */
    static public void startCheckNewVersion(Context context) {
        WorkFlowManager.updateCurrentStat(context, WorkFlow.CHECKING_NEW_VERSION);
        Intent i = new Intent(INTENT_START_CHECK_NEW_VERSION);
        i.setClassName(context.getApplicationContext(), MainService.class.getName());
        SendBroadcastHelper.sendBroadcast(context, "com.lenovo.ota.check.new.version");

    }

    /**
     * This is the automatic path. It sets DOWNLOADING without touching the downloadByUser or
     * userPause policy flags.
     */
    static public void startOrResumeDownload(Context context) {
        Mylog.d("called");
        WorkFlowManager.updateCurrentStat(context, WorkFlow.DOWNLOADING);
        Intent i = new Intent(INTENT_START_OR_RESUME_DOWNLOAD);
        i.setClassName(context.getApplicationContext(), MainService.class.getName());
        SendBroadcastHelper.sendBroadcast(context, "com.lenovo.ota.start.or.resume.download");
    }

    /**
     * This is the user-started path. The boolean is passed on as an extra broadcast argument, and
     * its meaning is decided by the receiver.
     */
    static public void userStartOrResumeDownload(Context context, boolean install) {
        Mylog.d("called");
        // Two flags are set before the stage changes: the download is marked as user-started and
        // any earlier user pause is cleared.
        OtaPolicyManager.getOtaPolicy(context).setDownloadByUser(true);
        OtaPolicyManager.getOtaPolicy(context).setUserPause(false);
        WorkFlowManager.updateCurrentStat(context, WorkFlow.DOWNLOADING);
        Intent i = new Intent(INTENT_USER_START_OR_RESUME_DOWNLOAD);
        i.setClassName(context.getApplicationContext(), MainService.class.getName());
        SendBroadcastHelper.sendBroadcast(context, "com.lenovo.ota.user.start.or.resume.download", install);
    }

    /**
     * This matches the two-argument userStartOrResumeDownload step for step, with the same policy
     * writes and the same broadcast action. Only the parameter name differs.
     */
    static public void userStartOrResumeDownloadByUser(Context context, boolean unmeters) {
        Mylog.d("called");
        OtaPolicyManager.getOtaPolicy(context).setDownloadByUser(true);
        OtaPolicyManager.getOtaPolicy(context).setUserPause(false);
        WorkFlowManager.updateCurrentStat(context, WorkFlow.DOWNLOADING);
        Intent i = new Intent(INTENT_USER_START_OR_RESUME_DOWNLOAD);
        i.setClassName(context.getApplicationContext(), MainService.class.getName());
        SendBroadcastHelper.sendBroadcast(context, "com.lenovo.ota.user.start.or.resume.download", unmeters);
    }


    /**
     * This three-argument variant sends a different broadcast action, the one ending in wifionly,
     * and passes both flags to the helper.
     */
    static public void userStartOrResumeDownload(Context context, boolean unmeters, boolean wifiOnly) {
        Mylog.d("called");
        OtaPolicyManager.getOtaPolicy(context).setDownloadByUser(true);
        OtaPolicyManager.getOtaPolicy(context).setUserPause(false);
        WorkFlowManager.updateCurrentStat(context, WorkFlow.DOWNLOADING);
        Intent i = new Intent(INTENT_USER_START_OR_RESUME_DOWNLOAD);
        i.setClassName(context.getApplicationContext(), MainService.class.getName());
        SendBroadcastHelper.sendBroadcast(context, "com.lenovo.ota.user.start.or.resume.download.wifionly", unmeters, wifiOnly);
    }

    /**
     * Stopping changes no stage and no policy flags. Only the stop broadcast goes out.
     */
    static public void stopDownload(Context context) {
        Mylog.d("called");
        Intent i = new Intent(INTENT_STOP_DOWNLOAD);
        i.setClassName(context.getApplicationContext(), MainService.class.getName());
        SendBroadcastHelper.sendBroadcast(context, "com.lenovo.ota.stop.download");
    }

    /**
     * Cancel also leaves the stage and policy flags alone. It differs from stop only in the
     * broadcast action it sends.
     */
    static public void cancelDownload(Context context) {
        Mylog.d("called");
        Intent i = new Intent(INTENT_CANCEL_DOWNLOAD);
        i.setClassName(context.getApplicationContext(), MainService.class.getName());
        SendBroadcastHelper.sendBroadcast(context, "com.lenovo.ota.cancel.download");
    }

    static public void startNewVersionFound(Context context) {
        Mylog.d("called");
        // This records NEW_VERSION_FOUND before the found broadcast is sent.
        WorkFlowManager.updateCurrentStat(context, WorkFlow.NEW_VERSION_FOUND);
        Intent i = new Intent(INTENT_NEW_VERSION_FOUND);
        i.setClassName(context.getApplicationContext(), MainService.class.getName());
        SendBroadcastHelper.sendBroadcast(context, "com.lenovo.ota.new.version.found");
    }


    /**
     * This schedules MainService to receive intentName after a delay. Every call uses request code
     * 0. PendingIntents are matched by action and component, so a second call with the same name
     * reuses the same PendingIntent and replaces the earlier alarm, and only the latest delay
     * fires. Calls with different names schedule separate alarms.
     */
    static public void triggerIntentAfterSeconds(Context context, String intentName, int triggerInSeconds) {
        Mylog.d("==xxx=====Starting ota service for " + intentName + " in  seconds of" + triggerInSeconds);
        Intent i = new Intent(intentName);
        i.setClassName(context.getApplicationContext(), MainService.class.getName());

        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent. FLAG_IMMUTABLE is
        // required for apps targeting Android 12 or newer.
        PendingIntent startPendingIntent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The trigger time is the current time plus the delay. For example, a call at 10:00:00
        // with 90 seconds gives 10:01:30. A zero or negative delay gives a time that is now or
        // already past, and AlarmManager delivers such an alarm right away.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, triggerInSeconds);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time but does not wake the device, so a sleeping device gets the
        // alarm when it next wakes. On API 19 and later, set() is also inexact, so delivery may
        // come later than the computed time.
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), startPendingIntent);

    }

    /**
     * Unlike the workflow methods, this and notifySystemUpdatePolicyChanged log nothing and record
     * no stage.
     */
    static public void notifyNetworkChanged(Context context) {
        Intent i = new Intent(INTENT_NETWORK_CHANGED);
        i.setClassName(context.getApplicationContext(), MainService.class.getName());
    }

    static public void notifySystemUpdatePolicyChanged(Context context) {
        Intent i = new Intent(INTENT_SYSTEM_UPDATE_POLICY_CHANGED);
        i.setClassName(context.getApplicationContext(), MainService.class.getName());
    }

    /**
     * This sends the boot-complete action through the alarm scheduler, so MainService receives it
     * triggerInSeconds seconds from now rather than at once.
     */
    static public void triggerBootCompleteDelayed(Context context, int triggerInSeconds) {
        Mylog.d("==xxx=====Starting=====================");
        triggerIntentAfterSeconds(context, INTENT_MY_BOOT_COMPLETE, triggerInSeconds);
    }

    static public void triggerBootComplete(Context context) {
        Intent i = new Intent(INTENT_MY_BOOT_COMPLETE);
        i.setClassName(context.getApplicationContext(), MainService.class.getName());
    }

    /**
     * This is the only instance method. It reads no fields and only delegates, so a caller needs a
     * ServiceController object just to schedule the alarm-trigger action.
     */
    public void triggerAlarmAfterSeconds(Context context, int triggerInSeconds) {
        triggerIntentAfterSeconds(context, INTENT_ALARM_TRIGGER, triggerInSeconds);
    }


}
