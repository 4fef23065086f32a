/*
 * Drives the A/B system update install through Android's UpdateEngine once a package is on the
 * device, then steers the device to the reboot that finishes it. Service start actions, battery
 * and power-save broadcasts and scheduled jobs all lead into doMyPrimaryJob. It applies the
 * payload when the engine reports IDLE, resumes it for any other status, and suspends it when the
 * battery or power-save check fails. The engine callback reports progress to listeners and
 * notifications. On UPDATED_NEED_REBOOT it either reboots at once or shows a notification and
 * schedules an idle job plus a night alarm, or else a daily reminder job. Static fields (engine,
 * last status, idle flag, user pause) are shared with the static JobService and the alarm helpers,
 * while the receiver and engine callback are bound only between onEnterWorkFlow and
 * onExitWorkFlow.
 */
package com.lenovo.row.ota.core.d.services;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.lenovo.ota.R;
import com.lenovo.row.ota.MyApplication;
import com.lenovo.row.ota.abupdate.PayloadSpec;
import com.lenovo.row.ota.abupdate.PayloadSpecs;
import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageInfo;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageManager;
import com.lenovo.row.ota.core.a.serverconfig.ServerConfigManager;
import com.lenovo.row.ota.core.a.storage.StorageInfoManager;
import com.lenovo.row.ota.core.a.workflow.WorkFlow;
import com.lenovo.row.ota.core.a.workflow.WorkFlowManager;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.d.notification.NotificationCenterManager;
import com.lenovo.row.ota.core.d.ui.OtaDialogActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Workflow step for the installing stage. It calls startMyPrimaryJobThreadIfNotRunning and reads
 * isDoingPrimaryJob and sActivityInBackground, none of which are declared here, so they come from
 * SwfBase.
 */
public class SwfABInstalling extends SwfBase {
    /**
     * Set only by MSG_PAUSE_INSTALL and cleared by a user resume or the auto-resume job. While it
     * is true, doMyPrimaryJob returns without touching the engine once the battery check passes,
     * so battery or power-save changes never undo a user pause.
     */
    private static boolean mPauseByUser;
	/**
	 * Static so that MyJobService, which has no reference to an instance, can call resume on it.
	 * Each constructor call replaces it with a new engine.
	 */
	private static UpdateEngine mUpdateEngine;
	/**
	 * Job ids handled by MyJobService. Scheduling again with an id that is already pending
	 * replaces the earlier job, so each id has at most one pending job. JOB_IDLE_ID is also the
	 * request code of the alarm PendingIntent.
	 */
	public static final int JOB_IDLE_ID = 100;
	private static final int JOB_AUTO_RESUME_WHEN_IDLE = 106;
	public static final int JOB_LATER_REBOOT_ONE_HOUR = 102;
	public static final int JOB_NOTIFY_REBOOT = 105;
	private static final int JOB_SYSTEM_UPDATE_TYPE_POSTPONE = 108;
	private static final int JOB_SYSTEM_UPDATE_TYPE_WINDOW = 109;
	private static final int JOB_AER_PAUSE_FINISH = 110;
	private static final int JOB_AER_POSTPONE = 111;
    private JobScheduler mJobScheduler;
	/**
	 * Last status passed to onStatusUpdate. It starts at 0, which equals
	 * UpdateStatusConstants.IDLE, so a primary job that runs before any callback applies the
	 * payload from scratch.
	 */
	private static volatile int mUpdateEngineState;
	// true while the device is idle, used to decide whether to reboot automatically
	private static volatile boolean mIsIdle;
    /**
     * Runs pause and resume requests one at a time on its own looper, so the engine calls are not
     * made on the thread that delivered onStartCommand.
     */
    private Handler mWorkHandler;
    private static final int MSG_PAUSE_INSTALL = 1;
    private static final int MSG_RESUME_INSTALL = 2;
    /**
     * Broadcast fired by the exact alarm that setAlarm arms. The intent is limited to this
     * package, and the receiver is registered as not exported.
     */
    private static final String ACTION_ALARM_ALERT = "com.lenovo.ota.alarm";
    /**
     * On receipt, the receiver calls the engine callback directly with UPDATED_NEED_REBOOT, which
     * runs the whole reboot path without any status from the engine.
     */
    private static final String ACTION_FAKE_INSTALL_COMPLETE = "com.lenovo.ota.FAKE_INSTALL_COMPLETE";
    /**
     * Target of every job scheduled here, bound to a fixed package name and the nested
     * MyJobService.
     */
    public static final ComponentName mMyJobServiceName =
            new ComponentName("com.lenovo.ota", MyJobService.class.getName());
    private UpdateEngineCallback mUpdateEngineCallback;
    /**
     * Battery percent computed from level and scale on each battery broadcast.
     */
    private int mBatteryLevel = 0;
    private boolean mCharging = false;
    /**
     * Written by the receiver and read by the primary job, which is why both this flag and
     * mGetBatteryStatus are volatile.
     */
    private volatile boolean mBatteryOk = false;
    /**
     * Becomes true after the first battery broadcast and never resets. isBatteryOkNow blocks until
     * then.
     */
    private volatile boolean mGetBatteryStatus = false;
    /**
     * Last progress in the range 0 to 100. It is also reused for the pause notification and for
     * the progress notification shown after a resume.
     */
    private int mUpdateProgress;
    private TelephonyManager mTelephonyManager;
    /**
     * Read once in the constructor and refreshed only when a power-save broadcast reports a
     * change. While true, it sends the install down the suspend path, the same as a low battery.
     */
    private boolean mPowerSaveMode = false;
    /**
     * Job ids cancelled when the system update policy changes to type -1.
     */
    private ArrayList<Integer> mAERJobs = new ArrayList<>();
    private int mSystemUpdatePolicyType = -1;
    private boolean mDone = false;
    /**
     * Limits the auto-resume toast to the first user pause handled by this instance.
     */
    private boolean mIsFirstToast = true;
    private volatile boolean mNotEnoughSpace = false;
    /**
     * Registered in onStartCommand for call-state events only.
     */
    private final MyPhoneStateListener mPhoneStateListener = new MyPhoneStateListener();

    /**
     * Creates the engine and its callback, but the callback receives nothing until onEnterWorkFlow
     * binds it. mJobScheduler is assigned further down, and the callback only reads it when it is
     * invoked.
     */
    public SwfABInstalling(MainService service) {
		super(service);
        mUpdateEngine = new UpdateEngine();
        mUpdateEngineCallback = new UpdateEngineCallback() {
			@Override
            public void onStatusUpdate(int status, float percent) {
				Mylog.d("onStatusUpdate() status " + status + " percent " + percent);
				// Stored before the switch for every status, including ones the switch ignores, so
				// doMyPrimaryJob always chooses between apply and resume from the latest report.
				mUpdateEngineState = status;
                switch (status) {
                    case UpdateEngine.UpdateStatusConstants.REPORTING_ERROR_EVENT:
                        break;

                    case UpdateEngine.UpdateStatusConstants.ATTEMPTING_ROLLBACK:
                        break;

                    case UpdateEngine.UpdateStatusConstants.CHECKING_FOR_UPDATE:
                        break;

                    case UpdateEngine.UpdateStatusConstants.DISABLED:
                        break;

                    case UpdateEngine.UpdateStatusConstants.DOWNLOADING:
                        // percent is a fraction, and the cast truncates. For example, 0.375
                        // becomes 37.5 and then 37.
                        mUpdateProgress = (int) (percent * 100.0f);
                        // Progress is saved to the policy even while paused. The broadcast and the
                        // notification are skipped in that case, so a pause notification is not
                        // replaced by a progress one.
                        OtaPolicyManager.getOtaPolicy(mService).setInstallProgress(mUpdateProgress);
                        if (!OtaPolicyManager.getOtaPolicy(MyApplication.getContext()).isPauseInstall()) {
                            ServiceEventSender.sendABInstallProgress(mService, mUpdateProgress);
                            if (OtaPolicyManager.getOtaPolicy(mService).isDownloadByUser()) {
                                NotificationCenterManager.getNotificationCenter(MyApplication.getContext()).showABInstallProgressNotification(mUpdateProgress);
                            } else {
                                Mylog.d("auto download don't show install progress");
                            }
                        }
                        break;

                    // FINALIZING is reported as 100 percent, under the same paused and
                    // user-download checks as DOWNLOADING.
                    case UpdateEngine.UpdateStatusConstants.FINALIZING:
                    Mylog.d("finalizing");
                    if (!OtaPolicyManager.getOtaPolicy(MyApplication.getContext()).isPauseInstall()){
                        ServiceEventSender.sendABInstallProgress(mService, 100);
                        if (OtaPolicyManager.getOtaPolicy(mService).isDownloadByUser()) {
                            NotificationCenterManager.getNotificationCenter(MyApplication.getContext()).showABInstallProgressNotification(100);
                        } else {
                            Mylog.d("auto download don't show install progress");
                        }
                    }

                        break;

                    case UpdateEngine.UpdateStatusConstants.IDLE:
                        break;

                    case UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT:
						// A positive installing policy reboots at once, and the break leaves the
						// switch, skipping the notification, dialog and all scheduling below.
						int policy = OtaPolicyManager.getOtaPolicy(mService).getInstallingUpdatePolicy();
							
							Mylog.d("policy " + policy);
							
                            if (policy > 0) {
                                reboot(mService);
                                break;
                            }
						// Forced installs use the notification center's default importance, while
						// others request IMPORTANCE_HIGH.
						if (OtaPolicyManager.getOtaPolicy(mService).forceAutoRebootAndInstall()) {
							NotificationCenterManager.getNotificationCenter(mService).showABInstallNeedRebootNotification();
						} else {
							NotificationCenterManager.getNotificationCenter(mService, NotificationManager.IMPORTANCE_HIGH).showABInstallNeedRebootNotification();
						}
						// Reboots now if the idle and night conditions hold. Otherwise it shows
						// the forced countdown dialog or the normal warning dialog.
						if (!rebootIfSatisfied()) {
							guideUserReboot(mService);
						}
						int day = 1;
						// With auto install on, reboot is retried by the idle job and the night
						// alarm, both through rebootIfSatisfied. Otherwise a reminder job fires
						// after the server's interval in days.
						if(OtaPolicyManager.getOtaPolicy(mService).getmSettingNormalAutoInstall() || OtaPolicyManager.getOtaPolicy(mService).forceAutoRebootAndInstall()){
				            mJobScheduler.schedule(new JobInfo.Builder(JOB_IDLE_ID, mMyJobServiceName)
				                    .setRequiresDeviceIdle(true)
				                    .setImportantWhileForeground(true)
				                    .build());
							setAlarm();
						}else{
                            // A zero or negative interval is clamped to one day. For example, 3
                            // gives 3*24*60*60*1000L = 259,200,000 ms, and 0 gives 86,400,000 ms.
                            day = ServerConfigManager.getServerConfig(mService).getRomNotificationIntervalDay();
                            Mylog.d("day " + day);
                            if (day <= 0) {
                                day = 1;
                            }
	                        mJobScheduler.schedule(new JobInfo.Builder(JOB_NOTIFY_REBOOT, mMyJobServiceName)
	                                .setMinimumLatency(day * 24 * 60 * 60 * 1000L)
	                                .build());
						}
                        break;

                    case UpdateEngine.UpdateStatusConstants.VERIFYING:
                        break;
				}
			}

			@Override
			public void onPayloadApplicationComplete(int errorCode) {
				Mylog.d("error code " + errorCode);
                mDone = true;
                switch (errorCode) {
                    case UpdateEngine.ErrorCodeConstants.SUCCESS:
                        //Completed successfully.
                        OtaPolicyManager.getOtaPolicy(MyApplication.getContext()).setInstallComplete(true);
                        // Success marks the install complete in the policy and hands control to
                        // the complete workflow.
                        ServiceController.startABComplete(mService);
                        break;
                    case UpdateEngine.ErrorCodeConstants.NOT_ENOUGH_SPACE:
                        // not enough space: pause and ask the user to free space
                        mNotEnoughSpace = true;
                        // The pause flag is set so that progress updates stop being broadcast
                        // while the dialog asks the user to free space.
                        OtaPolicyManager.getOtaPolicy(mService).setPauseInstall(true);
                        Intent intent = new Intent(mService.getApplicationContext(), OtaDialogActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle bundle = new Bundle();
                        bundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_LOW_MEMORY_DIALOG);
                        intent.putExtras(bundle);
                        mService.getApplicationContext().startActivity(intent);
                        break;
                    default:
                        // Any other code is a failed install. The engine is cancelled, or reset if
                        // cancel throws, and then the workflow returns to its start.
                        try {
                            mUpdateEngine.cancel();
                        } catch (Exception e) {
                            Mylog.d("error e " + e);
                            mUpdateEngine.resetStatus();
                        }
                        resetToInit();
                        break;
                }
			}
		};
		

		// Must be set before bind, since the UPDATED_NEED_REBOOT branch schedules jobs with it.
		mJobScheduler = (JobScheduler) mService.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        mPowerSaveMode = ((PowerManager) mService.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
        Mylog.d("mPowerSaveMode " + mPowerSaveMode);
		// Looper for mWorkHandler. The thread starts here, so queued pause and resume messages run
		// in order on it.
		HandlerThread handlerThread = new HandlerThread("ab install work");
		handlerThread.start();
        mWorkHandler = new Handler(handlerThread.getLooper()) {
        	@Override
        	public void handleMessage(Message msg) {
        	    int what = msg.what;
                Mylog.d("handleMessage what " + what);
                switch (what) {
                    case MSG_PAUSE_INSTALL:
						// suspend is called first. If it throws, none of the pause flags,
						// notifications or the auto-resume job are set, which keeps the stored
						// state in line with the engine.
						try {
							mUpdateEngine.suspend();
	                        OtaPolicyManager.getOtaPolicy(mService).setPauseInstall(true);
                            ServiceEventSender.sendABInstallPause(mService, "user_request");
                            if (OtaPolicyManager.getOtaPolicy(mService).isDownloadByUser()) {
                                NotificationCenterManager.getNotificationCenter(MyApplication.getContext()).showABInstallPauseNofication(mUpdateProgress);
                            } else {
                                Mylog.d("auto download don't show install pause");
                            }
                            mPauseByUser = true;
                            if (mIsFirstToast) {
                                Toast.makeText(mService, mService.getString(R.string.toast_install_auto_resume_when_idle), Toast.LENGTH_SHORT).show();
                                mIsFirstToast = false;
                            }
                            // The auto-resume job runs only when the device is idle and the
                            // battery is not low. MyJobService resumes only if mPauseByUser is
                            // still true at that time.
                            mJobScheduler.schedule(new JobInfo.Builder(JOB_AUTO_RESUME_WHEN_IDLE, mMyJobServiceName)
                                    .setRequiresDeviceIdle(true)
                                    .setRequiresBatteryNotLow(true)
                                    .build());

						} catch (Exception e) {
							Mylog.d("exception " + e);
						}
                        break;

                    case MSG_RESUME_INSTALL:
						Mylog.d("mNotEnoughSpace " + mNotEnoughSpace);
                        // After a not-enough-space stop, resuming clears the flag and the done
                        // mark and restarts the primary job, which picks apply or resume from the
                        // engine status.
                        if (!mNotEnoughSpace) {
                            try {
                                // resume is called before any flag is cleared. If it throws, the
                                // install stays marked as paused by the user.
                                mUpdateEngine.resume();
                                OtaPolicyManager.getOtaPolicy(mService).setPauseInstall(false);
                                ServiceEventSender.sendABInstallResume(mService);
                                mPauseByUser = false;
                            } catch (Exception e) {
                                Mylog.d("exception " + e);
                            }

                        } else {
                            mNotEnoughSpace = false;
                            mDone = false;
                            startMyPrimaryJobThreadIfNotRunning();
                        }
                        break;

                    default:
                        Mylog.d("default");
                        break;
                }
        		super.handleMessage(msg);
        	}
        };
	}
	
	/**
	 * Abandons the install. It returns the workflow to INIT, shows the result notice, reports the
	 * error, deletes downloaded packages, and marks the policy finished and the package info
	 * cleaned. Both policy and package info are committed.
	 */
	private void resetToInit() {
	    WorkFlowManager.updateCurrentStat(mService, WorkFlow.INIT);
	    SwfABComplete.showUpdateResultNotice(mService, mPlugins);
	    ServiceEventSender.sendABInstallError(mService);
	    StorageInfoManager.getStorageInfo(mService).deletedAllDownloadedPackage();
        OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(mService);
        otaPolicy.setUpdateFinished();
        OtaPolicyManager.commit(otaPolicy);
        OtaPackageInfo latestPackage = OtaPackageManager.getLastSavedPackageInfo(mService);
        latestPackage.cleanAfterPackageApply();
        OtaPackageManager.commit(latestPackage);
    }

    @Override
    public void onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        mTelephonyManager = (TelephonyManager) mService.getSystemService(Context.TELEPHONY_SERVICE);
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// The action can be null. Every comparison calls equals on a literal, so a null action
		// matches no branch.
		String action = intent.getAction();
		Mylog.d("onStartCommand() action " + action);
        // An explicit install request clears mDone. A boot-complete start resumes without
        // allowing a finished payload to be reapplied.
        if ("com.lenovo.row.ota.service.workflow.ab.installing".equals(intent.getAction())) {
            mDone = false;
            startMyPrimaryJobThreadIfNotRunning();
        } else if ("com.lenovo.row.ota.service.main.boot_complete".equals(intent.getAction())) {
            startMyPrimaryJobThreadIfNotRunning();
        } else if ("com.lenovo.row.ota.service.ab.pause.installing".equals(action)) {
			// A pause is not queued twice, and any pending resume is dropped so the latest request
			// wins. For example, a resume immediately followed by a pause leaves only the pause to
			// run.
			if (!mWorkHandler.hasMessages(MSG_PAUSE_INSTALL)) {
	            mWorkHandler.removeMessages(MSG_RESUME_INSTALL);
	            mWorkHandler.sendEmptyMessage(MSG_PAUSE_INSTALL);
			}
        } else if ("com.lenovo.row.ota.service.ab.resume.installing".equals(action)) {
			// The same deduplication as for pause, in reverse: a queued pause is removed before
			// the resume is sent.
			if (!mWorkHandler.hasMessages(MSG_RESUME_INSTALL)) {
	            mWorkHandler.removeMessages(MSG_PAUSE_INSTALL);
	            mWorkHandler.sendEmptyMessage(MSG_RESUME_INSTALL);
			}
        } else if ("com.lenovo.system.update.policy.changed".equals(action)) {
            // Only type -1 acts. It cancels every id in mAERJobs and reruns the primary job, which
            // resumes or applies according to the engine status.
            int type = OtaPolicyManager.getOtaPolicy(MyApplication.getContext()).getInstallingUpdatePolicy();
            Mylog.d("system update policy changed type " + type);
            if (type == -1) {
                for (Integer id : mAERJobs) {
                    mJobScheduler.cancel(id);
                }
                startMyPrimaryJobThreadIfNotRunning();
            }
		}
    }

	/**
	 * Asks PowerManager to reboot with the "quiescent" reason. Any exception is logged and the
	 * method returns normally, so callers carry on.
	 */
	private static void reboot(Context context) {
		Mylog.d("reboot");
		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		try {
			powerManager.reboot("quiescent");
		} catch (Exception e) {
			Mylog.d("exception e " + e);
		}
	}

	/**
	 * Decides in this order: done, battery and power save, user pause, then engine status.
	 * isBatteryOkNow may block until the first battery broadcast has arrived.
	 */
	void doMyPrimaryJob() {
        Mylog.d("doMyPrimaryJob() mPauseByUser " + mPauseByUser + " mDone " + mDone);
        // Set once the payload application completes, whatever the result, so the payload is never
        // applied twice in one workflow pass. The installing action and a resume after a
        // not-enough-space stop clear it.
        if (mDone) {
            return;
        }
        if (isBatteryOkNow() && !mPowerSaveMode) {
            // The user-pause check comes after the battery check, so a low battery still suspends
            // the engine and reports a low-battery pause even when the user had already paused.
            if (mPauseByUser) {
                return;
            }
            // IDLE means the engine holds no update in progress, so the payload is applied from
            // scratch. Any other status means an update exists and is resumed.
            if (mUpdateEngineState == UpdateEngine.UpdateStatusConstants.IDLE) {
                // The saved package's local file is parsed by PayloadSpecs for the URL, offset,
                // size and header properties that applyPayload needs.
                OtaPackageInfo pkgInfo = OtaPackageManager.getLastSavedPackageInfo(mService);
                File inFile = new File(pkgInfo.getmOtaPackageLocalFile());
                PayloadSpecs payloadSpecs = new PayloadSpecs();
                try {
                    PayloadSpec payload = payloadSpecs.forNonStreaming(inFile);
                    ArrayList<String> headerKeyValuePairs = new ArrayList<>(payload.getProperties());
                    Mylog.d("applyPayload");
                    // The header properties are passed as a String array in the order PayloadSpec
                    // returned them.
                    mUpdateEngine.applyPayload(payload.getUrl(), payload.getOffset(), payload.getSize(),
                            headerKeyValuePairs.toArray(new String[0]));
                    // The pause flag is cleared only after applyPayload returns. If parsing or
                    // applying throws, the catch abandons the install instead.
                    OtaPolicyManager.getOtaPolicy(mService).setPauseInstall(false);
                    ServiceEventSender.sendABInstallResume(mService);
                    if (OtaPolicyManager.getOtaPolicy(mService).isDownloadByUser()) {
                        NotificationCenterManager.getNotificationCenter(MyApplication.getContext()).showABInstallProgressNotification(mUpdateProgress);
                    } else {
                        Mylog.d("auto download don't show install progress");
                    }
                } catch (Exception e) {
                    Mylog.d("exception " + e);
                    resetToInit();
                }

            } else {
                //resume
                Mylog.d("resume");
                try {
                    // A failing resume is only logged. The pause flag is still cleared and a
                    // resume is still reported.
                    mUpdateEngine.resume();
                } catch (Exception e) {
                    Mylog.e("exception " + e);
                }
                OtaPolicyManager.getOtaPolicy(mService).setPauseInstall(false);
                ServiceEventSender.sendABInstallResume(mService);
                if (OtaPolicyManager.getOtaPolicy(mService).isDownloadByUser()) {
                    NotificationCenterManager.getNotificationCenter(MyApplication.getContext()).showABInstallProgressNotification(mUpdateProgress);
                } else {
                    Mylog.d("auto download don't show install progress");
                }
            }
        } else {
            //suspend
            Mylog.d("suspend reason low battery");
            // Power save mode also lands here, so the pause reason "low_battery" covers both
            // cases. The flags and the notification are set before suspend, so the pause is
            // reported even if suspend throws.
            OtaPolicyManager.getOtaPolicy(mService).setPauseInstall(true);
            ServiceEventSender.sendABInstallPause(mService, "low_battery");
            if (OtaPolicyManager.getOtaPolicy(mService).isDownloadByUser()) {
                NotificationCenterManager.getNotificationCenter(MyApplication.getContext()).showABInstallPauseNofication(mUpdateProgress);
            } else {
                Mylog.d("auto download don't show install pause");
            }
            try {
                mUpdateEngine.suspend();
            } catch (Exception e) {
                Mylog.e("exception " + e);
            }
        }
    }

	
	void onUiBackgroundChanged() {
		super.onUiBackgroundChanged();
	}
	
	/**
	 * Registers the broadcast receiver and binds the engine callback. onExitWorkFlow undoes both,
	 * so each entry must be matched by one exit.
	 */
	void onEnterWorkFlow() {
		super.onEnterWorkFlow();

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state at once, which releases any wait in isBatteryOkNow.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        intentFilter.addAction(ACTION_ALARM_ALERT);
        intentFilter.addAction(ACTION_FAKE_INSTALL_COMPLETE);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_DREAMING_STOPPED);
        mService.registerReceiver(mBatteryStatusRec, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		if (null != mUpdateEngine) {
			mUpdateEngine.bind(mUpdateEngineCallback);
		}
        Mylog.d("register");
	}

	/**
	 * Unregisters the receiver registered in onEnterWorkFlow and unbinds the engine callback.
	 */
	void onExitWorkFlow() {
		super.onExitWorkFlow();

        mService.unregisterReceiver(mBatteryStatusRec);
		if (null != mUpdateEngine) {
			mUpdateEngine.unbind();
		}
        Mylog.d("unregister");
    }
	
    private BroadcastReceiver mBatteryStatusRec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // The float multiply comes before the division. For example, level 45 with scale
                // 50 gives 90. A missing level counts as 0, and a missing scale as 100.
                mBatteryLevel = (int) (100.0f * intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) /
                        intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
                // Only the CHARGING status counts as charging, so a FULL status is treated as not
                // charging.
                mCharging = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING;
                Mylog.d("onReceive: ACTION_BATTERY_CHANGED " + mBatteryLevel + " mCharging " + mCharging);

                OtaPolicy policy = OtaPolicyManager.getOtaPolicy(mService);
                // The threshold lives in the policy. The result is saved there as well as kept
                // locally.
                boolean batteryOk = policy.isBatteryOkToInstallPackageNow(mCharging, mBatteryLevel);
                policy.setBatteryOk(batteryOk);
                mGetBatteryStatus = true;

                // The primary job reruns only when the battery verdict flips, not on every level
                // change.
                if (mBatteryOk != batteryOk) {
                    mBatteryOk = batteryOk;
                    // wait until the running primary job ends before suspending
                    if (!batteryOk && isDoingPrimaryJob.get()) {
                        Mylog.e("battery now low, but now doing primary job, suspend install later");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized(isDoingPrimaryJob){
                                    while(isDoingPrimaryJob.get()){
                                        try {
                                            isDoingPrimaryJob.wait(2000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    startMyPrimaryJobThreadIfNotRunning();
                                }
                            }
                        }).start();
                    } else {
                        startMyPrimaryJobThreadIfNotRunning();
                    }
                }
                // Sent on every battery broadcast, changed or not. Power save mode reports low
                // battery even when the level is fine.
                if (mBatteryOk && !mPowerSaveMode) {
                    ServiceEventSender.sendBatteryOk(mService);
                } else {
                    ServiceEventSender.sendBatteryLow(mService);
                }
            } else if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(action)) {
                Mylog.d("power save mode");
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		        boolean powerSaveMode = powerManager.isPowerSaveMode();
                Mylog.d("power save mode save " + powerSaveMode);
                // Only a change in power save mode reruns the primary job.
                if (powerSaveMode != mPowerSaveMode) {
                    mPowerSaveMode = powerSaveMode;
                    startMyPrimaryJobThreadIfNotRunning();
                }
                if (mBatteryOk && !mPowerSaveMode) {
                    ServiceEventSender.sendBatteryOk(mService);
                } else {
                    ServiceEventSender.sendBatteryLow(mService);
                }
            } else if (ACTION_ALARM_ALERT.equals(action)
                    || Intent.ACTION_TIME_CHANGED.equals(action)
                    || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                Mylog.d("action " + action);
                rebootIfSatisfied();
                setAlarm();
            } else if (ACTION_FAKE_INSTALL_COMPLETE.equals(action)) {
                Mylog.d("fake install complete");
                mUpdateEngineCallback.onStatusUpdate(UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT, 0);
            } else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_DREAMING_STOPPED.equals(action)) {
                Mylog.d("action " + action);
                mIsIdle = false;
                mWorkHandler.post(new Runnable() {
         			@Override
         			public void run() {
	         			JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
	         			jobScheduler.schedule(new JobInfo.Builder(JOB_IDLE_ID, mMyJobServiceName)
			                    .setRequiresDeviceIdle(true)
			                    .setImportantWhileForeground(true)
			                    .build());
         			}
         		});
            }
		}
	};

    /**
     * Polls once a second until the first battery broadcast has been handled. The receiver runs on
     * the main thread, so this must be called off the main thread.
     */
    private boolean isBatteryOkNow() {
        while (!mGetBatteryStatus) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return mBatteryOk;
    }

    /**
     * Opens the countdown dialog for forced installs, whether or not the UI is in the background.
     */
    private static void showABForceNeedRebootDialog() {
        Mylog.d("showABForceNeedRebootDialog");
        Intent intent = new Intent(MyApplication.getContext(), OtaDialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_COUNT_DOWN_DIALOG);
        intent.putExtras(bundle);
        MyApplication.getContext().getApplicationContext().startActivity(intent);
    }

	
    /**
     * Opens the install warning dialog only when sActivityInBackground is false. Otherwise it does
     * nothing.
     */
    private static void showABNormalNeedRebootDialog() {
        if (!sActivityInBackground) {
            Mylog.d("showABNormalNeedRebootDialog");
            Intent intent = new Intent(MyApplication.getContext(), OtaDialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            bundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_INSTALL_WARNING_DIALOG);
            intent.putExtras(bundle);
            MyApplication.getContext().getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Shows the same countdown dialog as showABForceNeedRebootDialog. It is used by the
     * JOB_LATER_REBOOT_ONE_HOUR job.
     */
    private static void showABFroceNeedRebootCountdownDialog() {
        Mylog.d("showABFroceNeedRebootCountdownDialog");
        Intent intent = new Intent(MyApplication.getContext(), OtaDialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_COUNT_DOWN_DIALOG);
        intent.putExtras(bundle);
        MyApplication.getContext().getApplicationContext().startActivity(intent);
    }


	/**
	 * Forced installs always get the countdown dialog. Others get the warning dialog, which may be
	 * suppressed.
	 */
	private static void guideUserReboot(Context context) {
		if (OtaPolicyManager.getOtaPolicy(context).forceAutoRebootAndInstall()) {
			showABForceNeedRebootDialog();
		} else {
			showABNormalNeedRebootDialog();
		}
	}

	/**
	 * True only when the next alarm clock falls between 02:00 and 04:15 of today's date. Seconds
	 * and milliseconds keep the current values. For example, a query at 23:00 for an alarm at
	 * 03:00 tomorrow gives false.
	 */
	private static boolean hasAlarmInAutoInstallRange(Context context) {
		AlarmManager.AlarmClockInfo info = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock();
		if (null != info) {
			long triggerTime = info.getTriggerTime();
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 2);
			calendar.set(Calendar.MINUTE, 0);
			long timeInMillis2h = calendar.getTimeInMillis();
			calendar.set(Calendar.HOUR_OF_DAY, 4);
			calendar.set(Calendar.MINUTE, 15);
			long timeInMillis4h15 = calendar.getTimeInMillis();
			Mylog.d("hasAlarmInAutoInstallRange triggerTime " + triggerTime + " timeInMillis2 " + timeInMillis2h + " timeInMillis4 " + timeInMillis4h15);
			if (triggerTime >= timeInMillis2h && triggerTime <= timeInMillis4h15) {
				return true;
			}
		}
		Mylog.d("hasAlarmInAutoInstallRange false");
		return false;
	}

	/**
	 * Reboots only when every check passes: idle, auto install or forced install, inside the night
	 * range, no alarm clock in the window, and no music playing. It returns whether the reboot
	 * call was made.
	 */
	private static boolean rebootIfSatisfied() {
		OtaPolicy policy = OtaPolicyManager.getOtaPolicy(MyApplication.getContext());
		if (mIsIdle && ((policy.getmSettingNormalAutoInstall() || policy.forceAutoRebootAndInstall()) 
			&& policy.isInNightAutoInstallRange()
				&& !hasAlarmInAutoInstallRange(MyApplication.getContext()))
				&& !isMusicActive()) {
			Mylog.d("reboot satisfied");
			reboot(MyApplication.getContext());
			return true;
		}
		Mylog.d("reboot not satisfied");
		return false;
	}

	private static boolean isMusicActive() {
        AudioManager audioManager = (AudioManager) MyApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isMusicActive();
	}

    /**
     * Handles every job id scheduled here, using the outer class's static state. Each branch
     * returns false, so every job is finished as soon as onStartJob returns.
     */
    public static class MyJobService extends JobService {
    	@Override
    	public boolean onStartJob(JobParameters params) {
			int jobId = params.getJobId();
			Mylog.d("onStartJob jobId " + jobId + " isExpired " + params.isOverrideDeadlineExpired());
    		JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
			int day = 1;
			// The idle job marks the device idle and tries to reboot. It does not reschedule
			// itself, because the screen-on branch of the receiver does that.
			if (JOB_IDLE_ID == jobId) {
				mIsIdle = true;
				rebootIfSatisfied();
				return false;
			}
			if (JOB_LATER_REBOOT_ONE_HOUR == jobId) {
				showABFroceNeedRebootCountdownDialog();
			} else if (JOB_NOTIFY_REBOOT == jobId) {
				showABNormalNeedRebootDialog();
				day = ServerConfigManager.getServerConfig(MyApplication.getContext()).getRomNotificationIntervalDay();
                Mylog.d("day " + day);
                if (day <= 0) {
                    day = 1;
                }
				jobScheduler.schedule(new JobInfo.Builder(JOB_NOTIFY_REBOOT, mMyJobServiceName)
						.setMinimumLatency(day * 24 * 60 * 60 * 1000L)
						.build());
            } else if (JOB_AUTO_RESUME_WHEN_IDLE == jobId) {
                // Resumes only if the user pause is still in place, and does so directly on the
                // static engine rather than through doMyPrimaryJob.
                if (mPauseByUser) {
                    mUpdateEngine.resume();
                    OtaPolicyManager.getOtaPolicy(this).setPauseInstall(false);
                    ServiceEventSender.sendABInstallResume(this);
                    mPauseByUser = false;
                }
            } else if (JOB_SYSTEM_UPDATE_TYPE_POSTPONE == jobId) {
                NotificationCenterManager.getNotificationCenter(MyApplication.getContext(), NotificationManager.IMPORTANCE_HIGH).showABInstallNeedRebootNotification();
                showABNormalNeedRebootDialog();
            } else if (JOB_SYSTEM_UPDATE_TYPE_WINDOW == jobId) {
                // The window job is cancelled before rebooting, so it cannot fire again.
                jobScheduler.cancel(JOB_SYSTEM_UPDATE_TYPE_WINDOW);
                reboot(this);
            } else if (JOB_AER_PAUSE_FINISH == jobId) {
                ServiceController.startABInstalling(MyApplication.getContext());
            } else if (JOB_AER_POSTPONE == jobId) {
                ServiceController.startABInstalling(MyApplication.getContext());
            }
			return false;
		}

		@Override
		public boolean onStopJob(JobParameters params) {
			Mylog.d("onStopJob jobId " + params.getJobId());
					if (params.getJobId() == JOB_IDLE_ID) {
						mIsIdle = false;
				}
			return false;
		}
    }

    /**
     * Arms one exact wake-up alarm that fires even in doze. The fixed request code and
     * FLAG_UPDATE_CURRENT reuse the same PendingIntent, so a new call replaces any earlier alarm.
     */
    private static void setAlarm() {
        // The normal auto-install setting or a forced auto install arms the alarm.
        if (!OtaPolicyManager.getOtaPolicy(MyApplication.getContext()).getmSettingNormalAutoInstall()
                && !OtaPolicyManager.getOtaPolicy(MyApplication.getContext()).forceAutoRebootAndInstall()) {
            Mylog.d("setAlarm auto install not open");
            return;
        }

    	AlarmManager manager = (AlarmManager) MyApplication.getContext().getSystemService(Context.ALARM_SERVICE);
    	Calendar calendar = Calendar.getInstance();

        //current time in night install range
        if (OtaPolicyManager.getOtaPolicy(MyApplication.getContext()).isInNightAutoInstallRange()) {
            // Inside the night window the check repeats in 30 minutes. Outside it, the alarm
            // targets 02:00, moved to the next day from 04:00 on. For example, 23:10 gives 02:00
            // tomorrow and 01:00 gives 02:00 today.
            calendar.add(Calendar.MINUTE, 30);
        } else {
            //current time out of night install range, set the alarm at the next 2am
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // The hour is read before it is overwritten. Seconds and milliseconds keep the current
            // values.
            calendar.set(Calendar.HOUR_OF_DAY, 2);
            calendar.set(Calendar.MINUTE, 0);
            if (hour >= 4) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
        Mylog.d("setAlarm time " + calendar);

    	Intent intent = new Intent(ACTION_ALARM_ALERT);
    	intent.setPackage(MyApplication.getContext().getPackageName());
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(MyApplication.getContext(), JOB_IDLE_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    	manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}

    /**
     * Records in the policy whether the phone is free of calls: idle gives true, while ringing and
     * off-hook give false. Other states change nothing.
     */
    public static class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            OtaPolicy policy = OtaPolicyManager.getOtaPolicy(MyApplication.getContext());
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Mylog.d("CALL_STATE_IDLE");
                    policy.setCallStateIdle(true);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Mylog.d("CALL_STATE_RINGING");
                    policy.setCallStateIdle(false);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Mylog.d("CALL_STATE_OFFHOOK");
                    policy.setCallStateIdle(false);
                    break;

                default:
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }
}
