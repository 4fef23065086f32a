/*
 * Decides, during the battery-check stage of the update workflow, whether the battery allows
 * installing a downloaded package, and if it does, when to reboot into recovery. A battery-changed
 * receiver, registered on entering the stage, records level and charging state and asks the policy
 * for a verdict; when that verdict flips, it restarts the primary job, which reports ok or low to
 * plugins and as a service event. The UI background job starts after boot, when the UI moves to
 * background, or on a good battery reading. It then picks one outcome: a countdown dialog, a
 * policy dialog shown once after boot, or an install at once, in a nightly 2 to 4 o'clock slot or
 * inside a configured window. A phone-state listener keeps the policy's call-idle flag current,
 * and the UI job does nothing while a call is active. Both jobs block until the first battery
 * broadcast has arrived.
 */
package com.lenovo.row.ota.core.d.services;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lenovo.row.ota.MyApplication;
import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.device.DeviceInfo;
import com.lenovo.row.ota.core.a.device.DeviceInfoManager;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageInfo;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageManager;
import com.lenovo.row.ota.core.a.workflow.WorkFlow;
import com.lenovo.row.ota.core.a.workflow.WorkFlowManager;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.d.notification.NotificationCenterManager;
import com.lenovo.row.ota.core.d.ui.OtaDialogActivity;

import java.text.SimpleDateFormat;

public class SwfCheckBattery extends SwfBase {

    private TelephonyManager mTelephonyManager;
    /**
     * A single listener instance is passed to every listen call made in onStartCommand.
     */
    private final MyPhoneStateListener mPhoneStateListener = new MyPhoneStateListener();
    /**
     * Battery level as a percentage, recomputed from level and scale on each battery broadcast.
     */
    private int mBatteryLevel = 0;
    /**
     * Only the CHARGING status counts as charging, so any other status reported by the broadcast
     * leaves this false.
     */
    private boolean mCharging = false;
    /**
     * Latest policy verdict on whether the battery allows installing; the receiver writes it and
     * job threads read it, hence volatile.
     */
    private volatile boolean mBatteryOk = false;
    /**
     * Becomes true after the first battery broadcast; isBatteryOkNow polls it, so until then both
     * jobs wait.
     */
    private volatile boolean mGetBatteryStatus = false;

    /**
     * Set by a boot-complete start and cleared once the policy dialog is shown, so that dialog
     * opens at most once per boot-complete start.
     */
    private boolean mDeviceBootComplete = false;

    private boolean mUpdatePolicyWindowNotify = false;

    /**
     * Reports the current verdict to plugins and as an event; since isBatteryOkNow waits for the
     * first broadcast, the report is always based on a real reading.
     */
    @Override
    void doMyPrimaryJob() {

        if (isBatteryOkNow()) {
            mPlugins.onBatteryOk();
            Mylog.d("send battery  ok");
            ServiceEventSender.sendBatteryOk(mService);
        } else {
            mPlugins.onBatteryLow();
            Mylog.d("send battery low");
            ServiceEventSender.sendBatteryLow(mService);
        }
    }

    /**
     * With the battery ok, it first shows the ready-to-install notification when the package
     * matches the running version, returns during calls, and otherwise takes the first matching
     * branch below; with the battery low it only records a low-battery flag in the policy.
     */
    @Override
    void doMyUiBackgroundJob() {

        OtaPolicy policy = OtaPolicyManager.getOtaPolicy(mService);

        if (isBatteryOkNow()) {

            DeviceInfo info = DeviceInfoManager.getDeviceInfo(mService);
            OtaPackageInfo packageInfo = OtaPackageManager.getLastSavedPackageInfo(mService);

            // ready to update
            String updateFromVersion = packageInfo.getmUpdateFromVersion();
            // A package with no recorded source version counts as matching; otherwise the
            // notification shows only when that version equals the device's current OTA version,
            // which the check stage records when it saves the package.
            boolean isUpgradeVersion = updateFromVersion == null
                    || updateFromVersion.equals(info.getmOtaVersion());
            if (isUpgradeVersion) {
                NotificationCenterManager.getNotificationCenter(mService).showReadyToInstallNotification();
            }

            Mylog.d("isCallStateIdle: " + policy.isCallStateIdle() + ", forceAutoRebootAndInstall: "
                    + policy.forceAutoRebootAndInstall());

            if (!policy.isCallStateIdle()) {
                return;
            }

            int tHour = getHour();
            // Elapsed time since the policy time, in units of OtaPolicy.DATETIME, truncated by
            // integer division; values above 30 change how the windowed and postpone policies are
            // handled below.
            int updatePolicyDate = (int) ((System.currentTimeMillis() - policy.getUpdatePolicyTime()) / OtaPolicy.DATETIME);
            Mylog.i("======gNormalAutoInstall()" + policy.getmSettingNormalAutoInstall()
                    + "===tHour==" + tHour + "==updatePolicyDate==" + updatePolicyDate);

            if (policy.forceAutoRebootAndInstall()) {
                if (packageInfo != null) {
                    long calTimeStamp = packageInfo.getmPackageStartDelayInstallTimeStamp();
                    long systemCurrentTime = System.currentTimeMillis();
                    long tempDelayInstall = systemCurrentTime - calTimeStamp;
                    // One hour is 3,600,000 ms: 59 minutes after the delay timestamp the dialog
                    // stays hidden, at 60 minutes it shows, and a difference of zero or less, as
                    // with a timestamp ahead of the clock, also shows it.
                    if (tempDelayInstall >= 60 * 60 * 1000 || tempDelayInstall <= 0) {
                        policy.showCountDownDialog();
                    }
                } else {
                    policy.showCountDownDialog();
                }

            } else if (!sActivityInBackground
                    && mDeviceBootComplete
                    && !policy.forceAutoRebootAndInstall()
                    && (policy.getUpdatePolicy() != OtaPolicy.TYPE_INSTALL_WINDOWED && policy.getUpdatePolicy() != OtaPolicy.TYPE_POSTPONE
                            || updatePolicyDate > 30)) {
                // Show the update policy dialog once after boot
                Intent i = new Intent(mService.getApplicationContext(), OtaDialogActivity.class);
                // The activity is started from the application context, which is not an activity,
                // so Android requires the new-task flag.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle data = new Bundle();
                data.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_INSTALL_WARNING_DIALOG);
                i.putExtras(data);
                mService.getApplicationContext().startActivity(i);
                // Clearing the flag stops later runs from reopening the dialog until another
                // boot-complete start sets it again.
                mDeviceBootComplete = false;

            } else if (policy.getmSettingNormalAutoInstall() && tHour >= 2 && tHour < 4
                    && policy.getUpdatePolicy() <= 0) {

                // Nightly slot: with normal auto install enabled and a policy value of zero or
                // below, installing starts between 02:00 and 03:59 local time.
                ServiceController.startRebootRecoveryAndInstallPackage(mService);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && policy.getUpdatePolicy() <= 0) {
                DevicePolicyManager manager = (DevicePolicyManager) mService
                        .getSystemService(Context.DEVICE_POLICY_SERVICE);

                manager.getSystemUpdatePolicy();
            } else {
                Mylog.d("type " + policy.getUpdatePolicy());

                if (policy.getUpdatePolicy() == OtaPolicy.TYPE_INSTALL_AUTOMATIC) {

                    // An automatic policy installs at once, with no time check.
                    ServiceController.startRebootRecoveryAndInstallPackage(mService);
                } else if (policy.getUpdatePolicy() == OtaPolicy.TYPE_INSTALL_WINDOWED) {

                    // Once more than 30 units have passed, the window is ignored: the warning
                    // dialog shows once, and later runs fall back to the nightly slot.
                    if (updatePolicyDate > 30) {

                        if (policy.getUpdatePolicyWindowShowStatus()) {
                            Intent i = new Intent(mService.getApplicationContext(),
                                    OtaDialogActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Bundle data = new Bundle();
                            data.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_INSTALL_WARNING_DIALOG);
                            i.putExtras(data);
                            mService.getApplicationContext().startActivity(i);
                            // Saving false sends the next run to the nightly-slot check instead of
                            // showing the dialog again.
                            policy.saveUpdatePolicyWindowShowStatus(false);
                        } else {

                            if (policy.getmSettingNormalAutoInstall() && tHour >= 2
                                    && tHour < 4) {
                                ServiceController.startRebootRecoveryAndInstallPackage(mService);
                            }
                        }

                    } else {

                        // Times are minutes of the day; an end before the start wraps past midnight
                        int currentMinTime = tHour * 60 + getMin();
                        int winStartTime = policy.getInstallWindowStart();
                        int winEndTime = policy.getInstallWindowEnd();

                        Mylog.i("======TYPE_INSTALL_WINDOWED===currentMinTime" + currentMinTime
                                + "=winStartTime=" + winStartTime + "=winEndTime=" + winEndTime);

                        // Equal start and end are treated as a window that is always open.
                        if (winStartTime == winEndTime) {
                            ServiceController.startRebootRecoveryAndInstallPackage(mService);
                        } else if (winEndTime > winStartTime) {
                            // The end is exclusive: with start 120 and end 240, 01:59 (119) waits,
                            // 02:00 (120) and 03:59 (239) install, and 04:00 (240) waits.
                            if (currentMinTime >= winStartTime && currentMinTime < winEndTime) {
                                ServiceController.startRebootRecoveryAndInstallPackage(mService);
                            }
                        } else {
                            if (winEndTime < winStartTime) {
                                // A window that wraps past midnight: with start 1380 and end 60,
                                // the minutes from 23:00 (1380) through 00:59 (59) install, while
                                // 01:00 (60) through 22:59 wait.
                                if ((currentMinTime >= winStartTime && currentMinTime < 1440) || (currentMinTime >= 0 && currentMinTime < winEndTime)) {
                                    ServiceController
                                            .startRebootRecoveryAndInstallPackage(mService);
                                }
                            }
                        }
                    }

                } else if (policy.getUpdatePolicy() == OtaPolicy.TYPE_POSTPONE && updatePolicyDate <= 30) {
                    Mylog.i("======OtaPolicy.TYPE_POSTPONE==do nothing===");
                } else {

                    // A postponed policy older than 30 units installs only in the nightly slot;
                    // any other policy value reaching this branch does nothing.
                    if (policy.getmSettingNormalAutoInstall() && tHour >= 2 && tHour < 4
                            && policy.getUpdatePolicy() == OtaPolicy.TYPE_POSTPONE
                            && updatePolicyDate > 30) {
                        ServiceController.startRebootRecoveryAndInstallPackage(mService);

                    }
                }
            }
        } else {
            // low battery
            policy.saveLowBatteryFlag(true);
        }
    }

    /**
     * return true if work flow has been changed from verify to CHECK_BATTERY.
     */
    private boolean workFlowChange(Context context) {
        // Reads the stored current and previous workflow states and matches only the exact step
        // from package verification to battery check.
        WorkFlow currentWorkFlow = WorkFlowManager.getCurrentStat(context);
        WorkFlow previousWorkFlow = WorkFlowManager.getPreStat(context);
        return previousWorkFlow == WorkFlow.VERIFY_PACKAGE && currentWorkFlow == WorkFlow.CHECK_BATTERY;
    }

    public SwfCheckBattery(MainService service) {
        super(service);
    }

    // Blocks until the first battery status has been received
    private boolean isBatteryOkNow() {

        // Polls once a second; an interrupt is logged and the loop keeps waiting. It cannot return
        // before the receiver has run once, so it must not run on the thread that delivers the
        // broadcast before that broadcast arrives.
        while (!mGetBatteryStatus) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                Mylog.d("e " + e);
            }
        }
        return mBatteryOk;
    }

    private BroadcastReceiver mBatteryStatusRec = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Converts to a percentage: level 45 on a scale of 50 gives 90. A missing level
                // gives 0, and a missing scale is taken as 100.
                mBatteryLevel = (int) (rawLevel * 100.0F / scale);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                mCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

                OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(mService);
                // The policy weighs charging state and level, and the verdict is also stored in
                // the policy for other readers.
                boolean ready = otaPolicy.isBatteryOkToInstallPackageNow(mCharging, mBatteryLevel);

                otaPolicy.setBatteryOk(ready);

                // Setting this before the comparison releases any job thread blocked in
                // isBatteryOkNow.
                mGetBatteryStatus = true;
                // The primary job restarts only when the verdict flips, so repeated broadcasts
                // with the same result send nothing. The field starts false, so the first ok
                // reading counts as a flip, while a first low reading does not.
                if (mBatteryOk != ready) {
                    mBatteryOk = ready;

                    startMyPrimaryJobThreadIfNotRunning();
                }

                // Returns at once here, because the status flag was set above.
                if (isBatteryOkNow()) {

                    boolean isOOBECompleted = otaPolicy.isOOBECompleted(mService);
                    // A good reading starts the install decision only after setup is complete,
                    // when a saved package exists, and under the same one-hour delay rule as the
                    // countdown dialog.
                    if (isOOBECompleted) {

                        Mylog.d("Battery status changed, isBatteryOkNow");
                        OtaPackageInfo packageInfo = OtaPackageManager
                                .getLastSavedPackageInfo(mService);
                        if (packageInfo != null) {
                            long calTimeStamp = packageInfo
                                    .getmPackageStartDelayInstallTimeStamp();
                            long systemCurrentTime = System.currentTimeMillis();
                            long tempDelayInstall = systemCurrentTime - calTimeStamp;
                            if (tempDelayInstall >= 60 * 60 * 1000 || tempDelayInstall <= 0) {
                                startMyUIBackgroundJobThreadIfBackground();
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onStartCommand(Intent intent, int flags, int startId) {
        // Each start registers the call-state listener again, then dispatches on the action: the
        // battery-check action runs the primary job, and boot complete marks the boot and starts
        // the UI job.
        super.onStartCommand(intent, flags, startId);

        mTelephonyManager = (TelephonyManager) mService
                .getSystemService(Context.TELEPHONY_SERVICE);
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        String action = intent.getAction();
        if ("com.lenovo.row.ota.service.workflow.check.battery".equals(action)) {
            startMyPrimaryJobThreadIfNotRunning();
        } else if ("com.lenovo.row.ota.service.main.boot_complete".equals(action)) {
            Mylog.d("ServiceController.INTENT_START_CHECK_BATTERY");
            mDeviceBootComplete = true;

            startMyUIBackgroundJobThreadIfBackground();
        }

    }

    /**
     * Static, so it reaches the policy through the application context; offhook and ringing both
     * mark the phone busy, and only idle marks it free.
     */
    public static class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Context context = MyApplication.getContext();
            OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(context);
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Mylog.d("CALL_STATE_OFFHOOK");
                    otaPolicy.setCallStateIdle(false);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Mylog.d("CALL_STATE_RINGING");
                    otaPolicy.setCallStateIdle(false);
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    Mylog.d("CALL_STATE_IDLE");
                    otaPolicy.setCallStateIdle(true);
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    private int getHour() {
        long currentTime = System.currentTimeMillis();
        // Formats local time as yyyy-MM-dd HH:mm:ss; the two characters right after the space are
        // the hour, so a time part of 14:05:09 gives 14, and a parse failure gives 0.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String tString = formatter.format(currentTime);
        Mylog.d("==========getHour==========" + tString);
        int start = tString.indexOf(" ");
        tString = tString.substring(start + 1, start + 3);
        Mylog.d("==========getHour====2======" + tString);
        int hour = 0;
        try {
            hour = Integer.parseInt(tString);
        } catch (NumberFormatException e) {
            Mylog.d("e " + e);
        }
        return hour;
    }

    private int getMin() {
        long currentTime = System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String tString = formatter.format(currentTime);
        Mylog.d("==========getMin==========" + tString);
        int start = tString.indexOf(" ");
        // Offsets 4 to 6 after the space skip the hour and the colon, so 14:05:09 gives 05.
        tString = tString.substring(start + 4, start + 6);
        Mylog.d("==========getMin====2======" + tString);
        int min = 0;
        try {
            min = Integer.parseInt(tString);
        } catch (NumberFormatException e) {
            Mylog.d("e " + e);
        }
        return min;
    }

    @Override
    void onUiBackgroundChanged() {
        // Only a move into background starts the UI job; a return to the foreground does nothing
        // here.
        if (sActivityInBackground) {
            Mylog.d("onUiBackgroundChanged");
            startMyUIBackgroundJobThreadIfBackground();
        }
    }

    // Battery-level listener
    @Override
    void onEnterWorkFlow() {
        super.onEnterWorkFlow();
        // The receiver exists only while this stage is active; ACTION_BATTERY_CHANGED is sticky,
        // so registering delivers the last broadcast at once and releases waiting jobs.
        mService.registerReceiver(mBatteryStatusRec, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    void onExitWorkFlow() {
        // Pairs with the registration in onEnterWorkFlow; Android throws if the receiver was never
        // registered.
        mService.unregisterReceiver(mBatteryStatusRec);
        super.onExitWorkFlow();
    }

}
