/*
 * Handles the workflow state after an A/B update has been applied and the device waits to reboot:
 * it arms a nightly alarm, tracks screen and call state, and reboots the device by itself when the
 * policy allows it. The receiver drives the automatic reboot: each alarm or clock change calls
 * rebootIfSatisfied and then setAlarm to re-arm, while screen events flip the shared static
 * sIsIdle flag that the reboot check reads. Start commands re-arm the alarm and route actions to
 * the primary job, the UI background job, an immediate reboot, or reboot and reminder jobs run by
 * SwfABInstalling's job service. The primary job stamps the version being updated from, and the UI
 * background job reports the result and resets the workflow to INIT. onEnterWorkFlow must run
 * before onExitWorkFlow, since the receiver is registered in one and unregistered in the other.
 */
package com.lenovo.row.ota.core.d.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lenovo.row.ota.MyApplication;
import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.device.DeviceInfo;
import com.lenovo.row.ota.core.a.device.DeviceInfoManager;
import com.lenovo.row.ota.core.a.exceptions.OtaException;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageInfo;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageManager;
import com.lenovo.row.ota.core.a.serverconfig.ServerConfigManager;
import com.lenovo.row.ota.core.a.storage.StorageInfoManager;
import com.lenovo.row.ota.core.a.workflow.WorkFlow;
import com.lenovo.row.ota.core.a.workflow.WorkFlowManager;
import com.lenovo.row.ota.core.b.plugin.EventPluginManager;
import com.lenovo.row.ota.core.b.updateResult.UpdateResultManager;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.d.compability.Compability1xTo5x;
import com.lenovo.row.ota.core.d.notification.NotificationCenterManager;

import java.util.Calendar;

public class SwfABComplete extends SwfBase {
    private TelephonyManager mTelephonyManager;
    private final MyPhoneStateListener mPhoneStateListener = new MyPhoneStateListener();
    /**
     * Static, so the receiver and the static reboot check share one value; it starts true, screen
     * on or dream stop set it false, and screen off sets it true.
     */
    private static volatile boolean sIsIdle = true;
    private static final String ACTION_ALARM_ALERT = "com.lenovo.ota.alarm";
    private BroadcastReceiver mABCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Alarm and clock changes share one path: check the reboot conditions now, then arm
            // the next alarm, so a time or zone change recomputes the target against the new wall
            // clock.
            if (ACTION_ALARM_ALERT.equals(action) ||
                    Intent.ACTION_TIME_CHANGED.equals(action) ||
                    Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                Mylog.d("action " + action);
                rebootIfSatisfied();
                setAlarm();
            }else if (Intent.ACTION_SCREEN_ON.equals(action) ||
                    Intent.ACTION_DREAMING_STOPPED.equals(action)) {
                Mylog.d("action " + action);
                sIsIdle = false;
            }else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Mylog.d("action " + action);
                sIsIdle = true;
            }
        }
    };
    private JobScheduler mJobScheduler;

    public SwfABComplete(MainService mainService) {
        super(mainService);
        mJobScheduler = (JobScheduler) mainService.getSystemService(Context.JOB_SCHEDULER_SERVICE);

    }
    /**
     * Example when outside the night range: at 23:10 the hour is 4 or later, so the alarm is set
     * for 02:00 tomorrow. At 01:00 it is set for 02:00 today. Seconds are not reset, so the alarm
     * fires within the 02:00 minute.
     */
    private static void setAlarm() {
        //setmSettingAutoInstall 开关 UI 开
        if (!OtaPolicyManager.getOtaPolicy(MyApplication.getContext()).getmSettingNormalAutoInstall()
                && !OtaPolicyManager.getOtaPolicy(MyApplication.getContext()).forceAutoRebootAndInstall()) {
            // Neither the user setting nor the forced policy allows automatic install, so nothing
            // is armed; an alarm armed earlier is not cancelled here.
            Mylog.d("setAlarm auto install not open");
            return;
        }
        AlarmManager alarmManager = (AlarmManager) MyApplication.getContext().getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        if(OtaPolicyManager.getOtaPolicy(MyApplication.getContext()).isInNightAutoInstallRange()){
            //Already in the night range: check again in 30 minutes
            calendar.add(Calendar.MINUTE,30);

        }else{
            //Wait for night coming
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            calendar.set(Calendar.HOUR_OF_DAY,2);
            calendar.set(Calendar.MINUTE,0);
            if(currentHour >= 4)calendar.add(Calendar.DAY_OF_YEAR,1);
        }
        Mylog.d("setAlarm time "+calendar);
        Intent intent = new Intent(ACTION_ALARM_ALERT);
        // The same action and request code 100 give the same PendingIntent on every call, so each
        // call replaces the alarm armed before instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(MyApplication.getContext(), 100, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP with setExactAndAllowWhileIdle fires at the wall-clock time and wakes the
        // device even while it is idle.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),pendingIntent);
    }
    /**
     * Reboots only when all conditions hold, checked in this order: screen off, auto install
     * allowed by the user setting or forced by policy, now inside the policy's night range, no
     * user alarm clock between 02:00 and 04:15 today, and no music playing. Returns true whenever
     * reboot was called, even if the reboot itself failed, since reboot swallows its exception.
     */
    private static boolean rebootIfSatisfied() {
        OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(MyApplication.getContext());
        if(sIsIdle){
            if(otaPolicy.getmSettingNormalAutoInstall() || otaPolicy.forceAutoRebootAndInstall()){
                if(otaPolicy.isInNightAutoInstallRange()){
                    if(!hasAlarmInAutoInstallRange(MyApplication.getContext())){
                        if (!isMusicActive()) {
                            Mylog.d("reboot satisfied");
                            reboot(MyApplication.getContext());
                            return true;
                        }
                    }
                }
            }
        }
        Mylog.d("reboot not satisfied");
        return false;
    }

    /**
     * Looks only at the next alarm clock the system reports and compares it with 02:00 and 04:15
     * on today's date, both bounds inclusive; seconds and milliseconds come from the current time.
     * Example: a next alarm at 03:30 today gives true, one at 06:00 or at 03:00 tomorrow gives
     * false, and no alarm gives false.
     */
    private static boolean hasAlarmInAutoInstallRange(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        AlarmManager.AlarmClockInfo info = alarmManager.getNextAlarmClock();
        if(info != null){
            long triggerTime = info.getTriggerTime();
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY,2);
            calendar.set(Calendar.MINUTE,0);
            long timeInMillis2 = calendar.getTimeInMillis();
            calendar.set(Calendar.HOUR_OF_DAY,4);
            calendar.set(Calendar.MINUTE,15);
            long timeInMillis4 = calendar.getTimeInMillis();
            Mylog.d("hasAlarmInAutoInstallRange triggerTime "+triggerTime+" timeInMillis2 "+timeInMillis2+" timeInMillis4 "+timeInMillis4);
            if((triggerTime>=timeInMillis2) && (triggerTime<=timeInMillis4))
                return true;
        }
        Mylog.d("hasAlarmInAutoInstallRange false");
        return false;
    }

    private static boolean isMusicActive() {
        AudioManager audioManager = (AudioManager) MyApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isMusicActive();
    }

    /**
     * Stores the call state in the OTA policy: ringing and off-hook store not idle, idle stores
     * idle, and any other state leaves the stored value as it was.
     */
    public static class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(MyApplication.getContext());
            switch (state) {
                //响铃状态
                case TelephonyManager.CALL_STATE_RINGING:
                    Mylog.d("CALL_STATE_RINGING");
                    otaPolicy.setCallStateIdle(false);
                    break;
                //空闲状态
                case TelephonyManager.CALL_STATE_IDLE:
                    Mylog.d("CALL_STATE_IDLE");
                    otaPolicy.setCallStateIdle(true);
                    break;
                //摘机状态
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Mylog.d("CALL_STATE_OFFHOOK");
                    otaPolicy.setCallStateIdle(false);
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }





    @Override
    public void onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        mTelephonyManager = (TelephonyManager) mService.getSystemService(Context.TELEPHONY_SERVICE);
        // This runs on every start command; listening again with the same listener replaces its
        // registration.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Re-armed on every start command, so each command recomputes the next check from the
        // current clock and policy.
        setAlarm();
        String action = intent.getAction();
        Mylog.d("====ab complete onStartCommand= "+intent.getAction());
        // On boot completion the result report runs only while the UI is in the background; the
        // base launcher skips it otherwise.
        if ("com.lenovo.row.ota.service.main.boot_complete".equals(action)) {
            startMyUIBackgroundJobThreadIfBackground();
        } else if ("com.lenovo.row.ota.service.workflow.ab.complete".equals(action)) {
            startMyPrimaryJobThreadIfNotRunning();
        } else if ("com.lenovo.row.ota.reboot.now".equals(action)) {
            // The immediate reboot is not gated by any of the night-time conditions that
            // rebootIfSatisfied checks.
            reboot(mService);
        } else if ("com.lenovo.row.ota.reboot.later".equals(action)) {
            //AB complete time, user click install later
            if (OtaPolicyManager.getOtaPolicy(mService).getmSettingNormalAutoInstall()) {
                // Only the user auto-install setting is checked here, not the forced policy; the
                // pending reboot reminder job is cancelled and a job that waits for device idle is
                // scheduled instead.
                Mylog.d("INTENT_AB_REBOOT_LATER");
                mJobScheduler.cancel(SwfABInstalling.JOB_NOTIFY_REBOOT);
                mJobScheduler.schedule(new JobInfo.Builder(SwfABInstalling.JOB_IDLE_ID, SwfABInstalling.mMyJobServiceName)
                        .setRequiresDeviceIdle(true).setImportantWhileForeground(true).build());
            }
        }
        else if ("com.lenovo.row.ota.auto.install.switch".equals(action)) {
            if (OtaPolicyManager.getOtaPolicy(mService).getmSettingNormalAutoInstall()) {
                Mylog.d("auto install on");
                mJobScheduler.cancel(SwfABInstalling.JOB_NOTIFY_REBOOT);
                mJobScheduler.schedule(new JobInfo.Builder(SwfABInstalling.JOB_IDLE_ID, SwfABInstalling.mMyJobServiceName)
                        .setRequiresDeviceIdle(true).setImportantWhileForeground(true).build());
            } else {
                // With auto install off, the reminder job is delayed by the server's interval in
                // days; the long factor keeps the product from overflowing int, e.g. 30 days is
                // 2,592,000,000 ms, above the int maximum.
                int romNotificationIntervalDay = ServerConfigManager.getServerConfig(mService).getRomNotificationIntervalDay();
                mJobScheduler.schedule(new JobInfo.Builder(SwfABInstalling.JOB_NOTIFY_REBOOT, SwfABInstalling.mMyJobServiceName)
                        .setMinimumLatency(romNotificationIntervalDay * (24 * 60 * 60 * 1000L))
                        .build());
            }
        } else if ("com.lenovo.row.ota.reboot.one.hour".equals(action)) {
            // One hour is 3,600,000 ms, well inside int range, so int arithmetic is enough here.
            mJobScheduler.schedule(new JobInfo.Builder(SwfABInstalling.JOB_LATER_REBOOT_ONE_HOUR, SwfABInstalling.mMyJobServiceName)
                    .setMinimumLatency(1 * (60 * 60 * 1000)).build());
        }
    }

    @Override
    void doMyPrimaryJob() {
        // Records the OTA version running now as the from-version, which showUpdateResultNotice
        // later compares with the running version to judge success, together with the install
        // start time, and commits both.
        super.doMyPrimaryJob();
        Mylog.d("ab complete primary job");
        OtaPackageInfo info = OtaPackageManager.getLastSavedPackageInfo(mService);
        DeviceInfo deviceInfo = DeviceInfoManager.getDeviceInfo(mService);
        info.setmUpdateFromVersion(deviceInfo.getmOtaVersion());
        Mylog.d("device info "+deviceInfo.getmOtaVersion());
        info.setmPackageStartIntallTimeStamp(System.currentTimeMillis());
        OtaPackageManager.commit(info);
    }

    @Override
    void doMyUiBackgroundJob() {
        // be careful of exception and ota work flow
        {
            // The finally block runs every cleanup step even if the notice step throws; the
            // throwable still reaches the base thread's handler, which resets to INIT again.
            try {
                showUpdateResultNotice(mService, mPlugins);
            } finally {
                //do once for each time of exception

                // 1 ==== ui
                {
                    Compability1xTo5x compability = new Compability1xTo5x(mService);
                    compability.setUpdateResultShowed();
                }

                // 2 ==== delete package
                {
                    // cleanOtaPackageWhenUpdateFinished
                    StorageInfoManager.getStorageInfo(mService).deletedAllDownloadedPackage();
                    UpdateResultManager.getUpdateResult(mService).deleteAllUpdateResultFile();
                }

                // 3 ==== ota policy
                {
                    // setUpdateFinished
                    OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(mService);
                    otaPolicy.setUpdateFinished();
                    OtaPolicyManager.commit(otaPolicy);
                }

                // 4 ==== cleanOtaPackageWhenUpdateFinished
                // do after updateResult
                OtaPackageInfo packageInfo = OtaPackageManager.getLastSavedPackageInfo(mService);
                {
                    // The record is loaded only after the notice and policy steps have committed,
                    // so the cleanup starts from their saved state.
                    packageInfo.cleanAfterPackageApply();
                    OtaPackageManager.commit(packageInfo);
                }

                // 5 ==== set what to do after this

                {
                    // The workflow goes back to INIT before stopSelf, so the next start begins
                    // from the initial state.
                    WorkFlowManager.updateCurrentStat(mService, WorkFlow.INIT);
                    mService.stopSelf();
                }
            }
        }
    }

    /**
     * Judges the update by version: a missing from-version, or one equal to the running OTA
     * version, counts as failure. Example: from-version A and running version B give success,
     * while A and A give failure. Plugins and the policy outcome are updated on every call; the UI
     * event and notification are sent only once per package record.
     */
    public static void showUpdateResultNotice(Context context, EventPluginManager plugins) {
        boolean updateOK = true;

        DeviceInfo deviceInfo = DeviceInfoManager.getDeviceInfo(context);
        OtaPackageInfo packageInfo = OtaPackageManager.getLastSavedPackageInfo(context);
        String oldVersion = packageInfo.getmUpdateFromVersion();
        if (oldVersion == null || oldVersion.equals(deviceInfo.getmOtaVersion())) {
            Mylog.d("showUpdateResultNotice: oldVersion "+(oldVersion == null ? "":oldVersion));
            Mylog.d("showUpdateResultNotice: OtaVersion "+deviceInfo.getmOtaVersion());
            updateOK = false;
        }

        if (updateOK) {
            plugins.onInstallOk(deviceInfo, packageInfo);
            OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(context);
            otaPolicy.setUpdateSuccess();
            OtaPolicyManager.commit(otaPolicy);
        } else {
            plugins.onInstallError(deviceInfo, packageInfo, new OtaException());

            OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(context);
            otaPolicy.setUpdateFailure();
            OtaPolicyManager.commit(otaPolicy);
        }

        packageInfo.setmInstallResultCode(updateOK ? "0" : "1");
        if (!packageInfo.ismUpdateResultNotifyShowed()) {
            // 先标记为已显示，再发送ui事件和通知
            packageInfo.setmUpdateResultNotifyShowed(true);
            OtaPackageManager.commit(packageInfo);

            ServiceEventSender.sendShowUpdateResultUI(context, updateOK);
            NotificationCenterManager.getNotificationCenter(context).
                    showUpdateResultNotification(updateOK);
        }
    }

    private static void reboot(Context context) {
        Mylog.d("reboot");
        PowerManager pManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Any exception, such as a SecurityException when the reboot permission is missing, is
        // logged and swallowed, so callers carry on as if the reboot had been requested.
        try {
            pManager.reboot("quiescent");
        } catch (Exception e) {
            Mylog.d("exception e " + e);
        }
    }

    @Override
    void onEnterWorkFlow() {
        super.onEnterWorkFlow();
        Mylog.d("onEnterWorkFlow");
        //auto install code
        IntentFilter intentFilter = new IntentFilter();
        // The custom alarm action arrives only through the PendingIntent that setAlarm arms.
        intentFilter.addAction(ACTION_ALARM_ALERT);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_DREAMING_STOPPED);
        mService.registerReceiver(mABCompleteReceiver,intentFilter);
    }

    @Override
    void onExitWorkFlow() {
        super.onExitWorkFlow();
        Mylog.d("onExitWorkFlow");
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this must follow onEnterWorkFlow.
        mService.unregisterReceiver(mABCompleteReceiver);
    }
}
