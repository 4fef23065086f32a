/*
 * Runs the download stage of the update workflow: service intents start, resume, pause or cancel
 * an HTTP download of the update package into a local file, and the byte count is saved so a later
 * run can resume. doMyPrimaryJob checks the saved count against the package size and the file on
 * disk, requests the rest with a Range header and streams 4096-byte chunks, while a
 * ProgressUpdater thread publishes the percent about once a second. Each outcome is recorded in
 * mStat by an on...() handler that sets the policy pause flag, sends service events and updates
 * notifications. A watchdog timer started on entering the workflow checks every 3 seconds and
 * restarts downloads paused by the network, policy or low battery, and a JobScheduler job resumes
 * a user-paused download once the device is idle.
 */
package com.lenovo.row.ota.core.d.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.lenovo.ota.R;
import com.lenovo.row.ota.MyApplication;
import com.lenovo.row.ota.core.a.android.AndroidNetworkUtil;
import com.lenovo.row.ota.core.a.android.MySystemProp;
import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.device.DeviceInfo;
import com.lenovo.row.ota.core.a.device.DeviceInfoManager;
import com.lenovo.row.ota.core.a.exceptions.OtaExceptionLocalFileError;
import com.lenovo.row.ota.core.a.exceptions.OtaExceptionNoFreeStorage;
import com.lenovo.row.ota.core.a.exceptions.OtaExceptionServerError;
import com.lenovo.row.ota.core.a.network.NetWorkConfig;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageInfo;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageManager;
import com.lenovo.row.ota.core.a.storage.StorageInfoInterface;
import com.lenovo.row.ota.core.a.storage.StorageInfoManager;
import com.lenovo.row.ota.core.a.util.FileUtil;
import com.lenovo.row.ota.core.a.workflow.WorkFlow;
import com.lenovo.row.ota.core.a.workflow.WorkFlowManager;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.c.ui.tool.UiStringUtil;
import com.lenovo.row.ota.core.d.notification.NotificationCenterManager;
import com.lenovo.row.ota.core.d.ui.OtaDialogActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The download job thread, the ProgressUpdater thread and the watchdog timer thread all read and
 * write mStat and mCurrentDownloadedSize on this one instance.
 */
public class SwfDownloading extends SwfBase {
    /**
     * Job id used both to schedule and to cancel the idle-resume job; mHasSetIdleJob records
     * whether one is pending.
     */
    private static final int JOB_AUTO_RESUME_DOWNLOAD_WHEN_IDLE = 200;
    /**
     * Names the nested MyJobService by its binary name (Outer$Inner), so moving or renaming that
     * class means changing this string too.
     */
    public static final ComponentName mMyJobServiceName =
            new ComponentName("com.lenovo.ota", "com.lenovo.row.ota.core.d.services.SwfDownloading$MyJobService");
    /**
     * Bytes written so far and the offset to resume from; loaded from the saved package info at
     * the start of each run and written back by savePackageDownloadedSize.
     */
    private long mCurrentDownloadedSize;
    private DeviceInfo mDeviceInfo;
    private OtaPackageInfo mOtaPackageInfo;
    /**
     * The ProgressUpdater loop runs only while this is DOWNLOADING, and the watchdog restarts from
     * NETWORK_ERROR, NOT_ALLOWED or a low-power STOPPED.
     */
    private DOWNLOAD_STATUS mStat = DOWNLOAD_STATUS.INIT;
    /**
     * Last percent published, so sendProgressUpdate only sends an event when the whole-number
     * percent changes.
     */
    private int mCurrentProgressPercent = 0;
    private boolean mIsNetworkConnected = false;
    private boolean mIsWifiConnected = false;
    private boolean mIsMobileConnected = false;
    /**
     * Set once the connection moves from Wi-Fi to mobile only; while set, isDownloadAllowed
     * refuses mobile-only downloads. Only the user start intent clears it.
     */
    private boolean mNetworkFromWlanToMobile = false;
    private Timer mWatchDogTimer = null;
    private OtaPolicy mOtaPolicy = OtaPolicyManager.getOtaPolicy(mService);
    /**
     * The idle-resume toast is shown only on the first stop intent handled by this instance.
     */
    private boolean mIsFirstToast = true;
    private boolean mHasSetIdleJob = false;
    private Context context;
    private JobScheduler mJobScheduler;

    /**
     * Keeps the service as the Context used for the dialog activity and battery checks, and caches
     * the JobScheduler for the idle-resume job.
     */
    public SwfDownloading(MainService service) {
        super(service);
        context = service;
        mJobScheduler = (JobScheduler) service.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Override
    public void onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Start or resume: a pending idle job is cancelled first so it cannot send a second
        // resume, then the pause flag is cleared and the download thread is started if it is not
        // already running.
        if ("com.lenovo.row.ota.service.workflow.download.start.or.resume".equals(intent.getAction())
                || "com.lenovo.row.ota.service.main.boot_complete".equals(intent.getAction())) {
            if (mHasSetIdleJob) {
                mHasSetIdleJob = false;
                mJobScheduler.cancel(JOB_AUTO_RESUME_DOWNLOAD_WHEN_IDLE);
            }
            onDonwloadStart();
            startMyPrimaryJobThreadIfNotRunning();
        } else if ("com.lenovo.row.ota.service.workflow.download.cancel".equals(intent.getAction())) {
            // Cancel notifies plugins, resets the workflow to INIT, clears all three policy flags,
            // deletes downloaded packages and clears the saved package state before stopping the
            // service.
            mPlugins.onDownloadCancelled(mDeviceInfo, mOtaPackageInfo);
            onDonwloadStopped();
            WorkFlowManager.updateCurrentStat(mService, WorkFlow.INIT);
            mOtaPolicy.setUserPause(false);
            mOtaPolicy.setPauseDownload(false);
            mOtaPolicy.setDownloadByUser(false);
            StorageInfoInterface storageInfo = StorageInfoManager.getStorageInfo(mService);
            storageInfo.deletedAllDownloadedPackage();
            OtaPackageInfo packageInfo = OtaPackageManager.getLastSavedPackageInfo(mService);
            packageInfo.cleanAfterPackageApply();
            OtaPackageManager.commit(packageInfo);
            mService.stopSelf();
            ServiceEventSender.sendDownloadCancel(mService);
        } else if ("com.lenovo.row.ota.setvice.workflow.download.stop".equals(intent.getAction())) {
            if (mIsFirstToast) {
                Toast.makeText(mService, mService.getString(R.string.toast_install_auto_resume_when_idle), Toast.LENGTH_SHORT)
                        .show();
                mIsFirstToast = false;
            }
            mHasSetIdleJob = true;
            mJobScheduler.schedule(new JobInfo.Builder(JOB_AUTO_RESUME_DOWNLOAD_WHEN_IDLE, mMyJobServiceName)
                    .setRequiresDeviceIdle(true)
                    .build());
            mOtaPolicy.setUserPause(true);
            onDonwloadStopped();
            Mylog.d("onStartCommand====INTENT_STOP_DOWNLOAD");
            // Percent comes from the in-memory count, e.g. 50,000,000 of a 200,000,000-byte
            // package gives 25.
            mOtaPackageInfo = OtaPackageManager.getLastSavedPackageInfo(mService);
            int downloadedPercent = (int) (mCurrentDownloadedSize * 100 / mOtaPackageInfo.getSize());
            if (OtaPolicyManager.getOtaPolicy(mService).isDownloadByUser()) {
                NotificationCenterManager.getNotificationCenter(mService).showDownloadPauseNotification(downloadedPercent);
            } else {
                Mylog.d("auto download don't show download pause progress");
                NotificationCenterManager.getNotificationCenter(mService).cancelAllNotification();
            }
        } else if ("com.lenovo.row.ota.service.workflow.user.download.start.or.resume".equals(intent.getAction())
                || "com.lenovo.row.ota.service.main.boot_complete".equals(intent.getAction())) {
            if (mHasSetIdleJob) {
                mHasSetIdleJob = false;
                mJobScheduler.cancel(JOB_AUTO_RESUME_DOWNLOAD_WHEN_IDLE);
            }
            mNetworkFromWlanToMobile = false;
            onDonwloadStart();
            startMyPrimaryJobThreadIfNotRunning();
        }
    }

    /**
     * Outcome of the current or last download run; COMPLETE, LOCAL_FILE_ERROR and SERVER_ERROR are
     * not retried by the watchdog.
     */
    enum DOWNLOAD_STATUS {
        INIT, DOWNLOADING, NETWORK_ERROR, LOCAL_FILE_ERROR, SERVER_ERROR, NOT_ALLOWED, STOPPED, COMPLETE
    }

    @Override
    void onNetworkConnected(AndroidNetworkUtil networkUtil) {
        // Only refreshes the connectivity flags; the watchdog acts on them at its next tick.
        updateNewtorkStats();
    }

    /**
     * Fires only for a fresh download: nothing saved yet and mStat still INIT. Because mStat is
     * never set back to INIT, plugins get onDownloadStart at most once per instance.
     */
    private void ifFirstStartDownloadNotifyPlugin() {
        if (mOtaPackageInfo.getmDownloadedOtaPackageSize() == 0 && mStat == DOWNLOAD_STATUS.INIT) {
            mOtaPackageInfo.setmPackageStartDownloadTimeStamp(System.currentTimeMillis());
            OtaPackageManager.commit(mOtaPackageInfo);
            mPlugins.onDownloadStart(mDeviceInfo, mOtaPackageInfo);
        }
    }

    @Override
    synchronized void doMyPrimaryJob() {
        updateNewtorkStats();
        mDeviceInfo = DeviceInfoManager.getDeviceInfo(mService);
        mOtaPackageInfo = OtaPackageManager.getLastSavedPackageInfo(mService);
        mCurrentDownloadedSize = mOtaPackageInfo.getmDownloadedOtaPackageSize();
        HttpURLConnection conn = null;
        InputStream input;
        RandomAccessFile downloadedOtaPackageRaf = null;
        try {
            Mylog.d("mOtaPackageInfo.getSize() = " + mOtaPackageInfo.getSize());
            Mylog.d("mCurrentDownloadedSize=" + mCurrentDownloadedSize);
            // A saved count above the package size means the saved state is unusable, so the count
            // is reset and the local-file error path deletes the downloaded package.
            if (mCurrentDownloadedSize > mOtaPackageInfo.getSize()) {
                Mylog.w("mCurrentDownloadedSize  is bigger than the package size");
                mCurrentDownloadedSize = 0;
                onLocalFileError();
                return;
            }
            // Same check against the real file length on disk.
            if (FileUtil.getFileSize(mOtaPackageInfo.getmOtaPackageLocalFile()) > mOtaPackageInfo
                    .getSize()) {
                Mylog.w("local file is bigger than the package size!!");
                onLocalFileError();
                return;
            }
            // Treated as complete only when both the saved count and the file length equal the
            // package size; otherwise the download restarts from 0.
            if (mCurrentDownloadedSize == mOtaPackageInfo.getSize()) {
                if (mCurrentDownloadedSize == FileUtil.getFileSize(mOtaPackageInfo
                        .getmOtaPackageLocalFile())) {
                    onDownloadFinished();
                    return;
                } else {
                    Mylog.w("Setting mCurrentDownloadedSize =0");
                    mCurrentDownloadedSize = 0;
                }
            }
            long realFileSize = 0;
            try {
                // Returns 0 when a new file is created, otherwise the length of the existing (or
                // relocated) file.
                realFileSize = initOrcheckDownloadedFilePathAndGetDownloadedSize();
            } catch (OtaExceptionNoFreeStorage e) {
                onLocalFileError();
                Intent intent = new Intent(context.getApplicationContext(),
                        OtaDialogActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle bundle = new Bundle();
                bundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_LOW_MEMORY_DIALOG);
                intent.putExtras(bundle);
                context.getApplicationContext().startActivity(intent);
                return;
            }
            // Must run before mStat becomes DOWNLOADING, since the plugin check requires INIT.
            ifFirstStartDownloadNotifyPlugin();
            // Set before the ProgressUpdater starts, whose loop ends as soon as mStat is anything
            // else.
            mStat = DOWNLOAD_STATUS.DOWNLOADING;
            URL url = new URL(mOtaPackageInfo.getDownloadUrl());
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(NetWorkConfig.CONNECTION_TIME_OUT);
            conn.setReadTimeout(NetWorkConfig.CONNECTION_READ_TIME_OUT);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Connection", "Keep-Alive");
            // Logs the local and server addresses only; any failure here is logged and ignored.
            try {
                Mylog.d("local adddress =" + InetAddress.getLocalHost().getHostAddress());
                String host = conn.getURL().getHost();
                Mylog.d("donwload server = " + conn);
                InetAddress[] addresses = InetAddress.getAllByName(host);
                for (int i = 0; i < addresses.length; i++) {
                    Mylog.d("ip=" + addresses[i].getHostAddress());
                }
            } catch (Throwable t) {
                Mylog.e(t);
            }
            try {
                // Mode "rws" writes content and metadata to the device synchronously on every
                // write, so the file length keeps up with the counted bytes if the process dies.
                downloadedOtaPackageRaf = new RandomAccessFile(mOtaPackageInfo.getmOtaPackageLocalFile(),
                        "rws");
            } catch (FileNotFoundException e) {
                Mylog.e(e);
                onLocalFileError();
                return;
            }

            Mylog.d("downloadedSize =" + mCurrentDownloadedSize + " realFileSize=" + realFileSize);
            // The file on disk wins over the saved count, e.g. saved 10,000 with a 6,000-byte file
            // resumes from 6,000.
            if (mCurrentDownloadedSize > realFileSize) {
                Mylog.w(" mDownloadedSize > realFileSize, set to real file size");
                mCurrentDownloadedSize = realFileSize;
            }
            // Resume one buffer length before the saved position
            mCurrentDownloadedSize -= 4096;
            // Clamped so the seek and Range offset never go negative, e.g. saved 10,000 resumes at
            // 5,904, while saved 3,000 gives -1,096 and restarts at 0.
            if (mCurrentDownloadedSize < 0) {
                mCurrentDownloadedSize = 0;
            }
            try {
                downloadedOtaPackageRaf.seek(mCurrentDownloadedSize);
            } catch (IOException e) {
                Mylog.e(e);
                onLocalFileError();
                return;
            }
            // Checked after the file is prepared but before connecting; NOT_ALLOWED lets the
            // watchdog restart once the network or policy allows it.
            if (!isDownloadAllowed()) {
                Mylog.d("download not allowed now");
                onDonwloadNotAllowed();
                return;
            }
            // The Range offset is the same value the file was seeked to, so each byte of a 206 is
            // written at its own position. Both 200 and 206 are accepted below.
            conn.setRequestProperty("Range", "bytes=" + mCurrentDownloadedSize + "-");
            conn.connect();
            int responseCode = conn.getResponseCode();
            Mylog.d("Http code = " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                // A 200 ignored the Range and carries the whole package, so it is written from 0.
                if (responseCode == HttpURLConnection.HTTP_OK && mCurrentDownloadedSize > 0) {
                    mCurrentDownloadedSize = 0;
                    downloadedOtaPackageRaf.seek(0);
                }
                input = conn.getInputStream();
                int len;
                byte[] buffer = new byte[4096];
                // Started only after the 200/206 check, so an error response creates no progress
                // thread.
                Thread progressUpdaterThread = new Thread(new ProgressUpdater());
                progressUpdaterThread.start();
                // Each chunk is counted only after it is written, so the count never runs ahead of
                // the file.
                while ((len = input.read(buffer, 0, buffer.length)) != -1) {

                    try {
                        downloadedOtaPackageRaf.write(buffer, 0, len);
                        mCurrentDownloadedSize += len;
                    } catch (Exception e) {
                        Mylog.e(e);
                        onLocalFileError();
                        break;
                    }
                    // A break here keeps the STOPPED status already set by the stop intent and
                    // skips the completion check below.
                    if (mOtaPolicy.isUserPause()) {
                        Mylog.d("FragDownloading.isPause "
                                + mOtaPolicy.isUserPause());
                        break;
                    }
                    if (!isDownloadAllowed()) {
                        Mylog.d("Download not allowed");
                        onDonwloadNotAllowed();
                        break;
                    }
                }
                // len is -1 only when the stream ended by itself; after a break it holds the last
                // chunk length. A stream that ends short is a network error so the watchdog
                // retries from the saved count.
                if (len == -1) {
                    if (mCurrentDownloadedSize >= mOtaPackageInfo.getSize()) {
                        onDownloadFinished();
                    } else {
                        Mylog.e("Download finished, but downloaded size =" + mCurrentDownloadedSize + "Which is not same as packageSize = " + mOtaPackageInfo.getSize());
                        onNetworkError();
                    }
                }
            } else {
                // Any other HTTP code pauses the download, reports the code to plugins and deletes
                // downloaded packages.
                onServerError(responseCode);
            }
        } catch (IOException e) {
            Mylog.e(e);

            // A connection dropped after the last byte still counts as finished.
            if (mCurrentDownloadedSize >= mOtaPackageInfo.getSize()) {
                Mylog.w("Got downoad error, but this.mCurrentDownloadedSize >= mOtaPackageInfo.getSize()");
                Mylog.d("mOtaPackageInfo.getSize() = " + mOtaPackageInfo.getSize());
                Mylog.d("mCurrentDownloadedSize=" + mCurrentDownloadedSize);
                onDownloadFinished();
                return;
            } else {
                try {
                    // Waits 500 ms so the connectivity state can settle before the failure is
                    // classified.
                    Thread.sleep(500);

                } catch (InterruptedException e2) {
                    Mylog.d("e " + e2);

                }
                updateNewtorkStats();
                // No network: mStat is set directly and a no-network event is sent instead of the
                // network-error event, but the watchdog retries either way.
                if (!mIsNetworkConnected) {
                    mStat = DOWNLOAD_STATUS.NETWORK_ERROR;
                    mOtaPolicy.setPauseDownload(true);
                    ServiceEventSender.sendNoNetwork(mService);
                    sendPauseNotification();
                } else if (!isDownloadAllowed()) {
                    onDonwloadNotAllowed();
                    sendPauseNotification();
                } else {
                    onNetworkError();
                }
            }
        } finally {
            // Runs on every exit, including the early returns, so the connection and file are
            // closed and the current count is saved.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    Mylog.d("e " + e);

                }
            }
            if (null != downloadedOtaPackageRaf) {
                try {
                    downloadedOtaPackageRaf.close();
                } catch (Exception e) {
                    Mylog.d("e " + e);

                }
            }
            savePackageDownloadedSize();
        }
    }

    /**
     * Persists the in-memory count; also called by sendProgressUpdate, so the saved count follows
     * the download about once a second.
     */
    private void savePackageDownloadedSize() {
        mOtaPackageInfo.setmDownloadedOtaPackageSize(mCurrentDownloadedSize);
        OtaPackageManager.commit(mOtaPackageInfo);
    }

    /**
     * Only the literal "false", in any case, disables downloads; when the property is absent the
     * default "true" keeps them enabled.
     */
    public static synchronized boolean downloadUpdateEnable() {
        String REAL_DOWNLOAD_SWITCH = "persist.sys.downloadupdate";
        return !"false".equalsIgnoreCase(MySystemProp.getInstance().getProperty(REAL_DOWNLOAD_SWITCH, "true"));
    }

    /**
     * First check runs after 3 s and then every 3 s on the Timer's own thread.
     */
    private void startRetryWatchDog() {
        mWatchDogTimer = new Timer();
        if (mWatchDogTimer != null) {
            Mylog.d("Setting timmer!");
            mWatchDogTimer.schedule(new DownloadWatchDogTask(), 3000, 3000);
        }
    }

    /**
     * Each tick resumes a low-power pause once the battery is OK, pauses a running download on low
     * battery, and retries network or policy failures.
     */
    public class DownloadWatchDogTask extends TimerTask {
        @Override
        public void run() {
            Mylog.d("Download watchdog enter, currentStat is " + mStat.name());
            Mylog.d("getIsLowpowerPaused " + OtaPolicyManager.getOtaPolicy(mService).getIsLowpowerPaused());
            // Only a STOPPED caused by low power has the lowpower flag set, so a user pause is
            // never resumed from here.
            if (mStat == DOWNLOAD_STATUS.STOPPED && OtaPolicyManager.getOtaPolicy(mService).getIsLowpowerPaused() && mOtaPolicy.isBatteryOkToInstallPackageNow(context)) {
                onDonwloadStart();
                startMyPrimaryJobThreadIfNotRunning();
                OtaPolicyManager.getOtaPolicy(mService).setIsLowpowerPaused(false);
            }

            if (mStat == DOWNLOAD_STATUS.DOWNLOADING && !mOtaPolicy.isBatteryOkToInstallPackageNow(context)) {
                onLowpowerDonwloadPaused();
                OtaPolicyManager.getOtaPolicy(mService).setIsLowpowerPaused(true);
            }
            updateNewtorkStats();
            if (mStat == DOWNLOAD_STATUS.NETWORK_ERROR || mStat == DOWNLOAD_STATUS.NOT_ALLOWED) {
                if (mIsNetworkConnected && isDownloadAllowed() && mOtaPolicy.isBatteryOkToInstallPackageNow(context)) {
                    Mylog.d("Restarting download");
                    onDonwloadStart();
                    startMyPrimaryJobThreadIfNotRunning();
                    OtaPolicyManager.getOtaPolicy(mService).setIsLowpowerPaused(false);
                } else {
                    Mylog.d("Network not connected or download not allowed now");
                }
            }
        }
    }

    /**
     * The timer is cancelled, purged and nulled so the next onEnterWorkFlow creates a new one.
     */
    private void stopRetryWatchDog() {
        if (mWatchDogTimer != null) {
            Mylog.d("Watch dog stopping...");
            mWatchDogTimer.cancel();
            mWatchDogTimer.purge();
            mWatchDogTimer = null;
        }
    }

    /**
     * The old mIsWifiConnected must be read before it is overwritten, or the Wi-Fi to mobile
     * switch could not be seen.
     */
    void updateNewtorkStats() {
        AndroidNetworkUtil net = new AndroidNetworkUtil(mService);

        // e.g. Wi-Fi was up before, and now mobile is up and Wi-Fi is down: the flag is set and
        // stays set until the user start intent.
        if (net.isMobileConnected() && !net.isWiFiConnected() && mIsWifiConnected) {
            mNetworkFromWlanToMobile = true;
        }
        mIsMobileConnected = net.isMobileConnected();
        mIsWifiConnected = net.isWiFiConnected();
        mIsNetworkConnected = net.isConnected();
        Mylog.d("mIsWifiConnected = " + mIsWifiConnected);
        Mylog.d("mIsMobileConnected = " + mIsMobileConnected);
        Mylog.d("mIsNetworkConnected = " + mIsNetworkConnected);
        Mylog.d("mNetworkFromWlanToMobile " + mNetworkFromWlanToMobile);
        // Sends a connectivity event on every call, so each watchdog tick sends one.
        if (mIsNetworkConnected) {
            ServiceEventSender.sendNetworkConnected(mService);
        } else {
            ServiceEventSender.sendNoNetwork(mService);
        }
    }

    /**
     * Keeps the downloaded file so a later run can resume; the watchdog retries from
     * NETWORK_ERROR.
     */
    private void onNetworkError() {
        mOtaPolicy.setPauseDownload(true);
        mStat = DOWNLOAD_STATUS.NETWORK_ERROR;
        ServiceEventSender.sendDownloadErrorNetwork(mService);
        Mylog.d("network error");
        sendPauseNotification();
    }

    /**
     * Unlike a network error, this deletes downloaded packages, reports the error to plugins, and
     * leaves a status the watchdog does not retry.
     */
    private void onLocalFileError() {
        mOtaPolicy.setPauseDownload(true);
        mStat = DOWNLOAD_STATUS.LOCAL_FILE_ERROR;
        ServiceEventSender.sendDownloadErrorLocalFile(mService);
        mPlugins.onDownloadError(mDeviceInfo, mOtaPackageInfo, new OtaExceptionLocalFileError());
        NotificationCenterManager.getNotificationCenter(mService).cancelAllNotification();
        ifUiBackgroundFallBackToInitAndStopService();
        StorageInfoInterface storageInfo = StorageInfoManager.getStorageInfo(mService);
        storageInfo.deletedAllDownloadedPackage();
    }

    /**
     * Same cleanup as a local file error, with the HTTP code attached to the plugin exception.
     */
    private void onServerError(int responseCode) {
        mOtaPolicy.setPauseDownload(true);
        mStat = DOWNLOAD_STATUS.SERVER_ERROR;
        ServiceEventSender.sendDownloadErrorServer(mService);
        mPlugins.onDownloadError(
                mDeviceInfo,
                mOtaPackageInfo,
                new OtaExceptionServerError().setHttpCode(responseCode));
        NotificationCenterManager.getNotificationCenter(mService).cancelAllNotification();
        ifUiBackgroundFallBackToInitAndStopService();
        StorageInfoInterface storageInfo = StorageInfoManager.getStorageInfo(mService);
        storageInfo.deletedAllDownloadedPackage();
    }

    /**
     * sendProgressUpdate saves the final count and publishes the last percent before the success
     * event; the notifications it may show are then cancelled.
     */
    private void onDownloadFinished() {
        mStat = DOWNLOAD_STATUS.COMPLETE;
        sendProgressUpdate();
        ServiceEventSender.sendDownloadSuccess(mService);
        NotificationCenterManager.getNotificationCenter(mService).cancelAllNotification();
        mPlugins.onDownloadOk(mDeviceInfo, mOtaPackageInfo);
        ifUIBackgoundHandleDownloadFinished();
    }

    /**
     * Only while the UI is in the background and the policy allows it are the verify notification
     * shown and package verification started here.
     */
    private void ifUIBackgoundHandleDownloadFinished() {
        if (!sActivityInBackground) {
            return;
        }
        if (OtaPolicyManager.getOtaPolicy(mService).canShowVerifyPackageNotificationNow()) {
            NotificationCenterManager.getNotificationCenter(mService).showVerifyPackageNotification();
            ServiceController.startVerifyPackage(mService);
        }
    }

    /**
     * Used for user pause and cancel; the pause flag makes sendProgressUpdate show the paused
     * notification.
     */
    private void onDonwloadStopped() {
        mOtaPolicy.setPauseDownload(true);
        mStat = DOWNLOAD_STATUS.STOPPED;
        ServiceEventSender.sendDownloadStop(mService);
        NotificationCenterManager.getNotificationCenter(mService).cancelAllNotification();
    }

    /**
     * Unlike onDonwloadStopped, notifications are kept; the lowpower flag set by the watchdog lets
     * it resume this pause.
     */
    private void onLowpowerDonwloadPaused() {
        mOtaPolicy.setPauseDownload(true);
        mStat = DOWNLOAD_STATUS.STOPPED;
        ServiceEventSender.sendLowpowerDonwloadPaused(mService);
    }

    /**
     * Only clears the pause flag and sends the event; mStat becomes DOWNLOADING later in
     * doMyPrimaryJob.
     */
    private void onDonwloadStart() {
        mOtaPolicy.setPauseDownload(false);
        ServiceEventSender.sendDownloadStart(mService);
    }

    /**
     * NOT_ALLOWED is one of the two statuses the watchdog retries.
     */
    private void onDonwloadNotAllowed() {
        mOtaPolicy.setPauseDownload(true);
        mStat = DOWNLOAD_STATUS.NOT_ALLOWED;
        ServiceEventSender.sendDownloadNotAllowed(mService);
    }

    /**
     * Only a user-started download shows a paused notification with its percent; an automatic one
     * clears notifications.
     */
    private void sendPauseNotification() {
        int downloadedPercent = (int) (mCurrentDownloadedSize * 100 / mOtaPackageInfo.getSize());
        if (OtaPolicyManager.getOtaPolicy(mService).isDownloadByUser()) {
            NotificationCenterManager.getNotificationCenter(mService).showDownloadPauseNotification(downloadedPercent);
        } else {
            Mylog.d("auto download don't show download pause");
            NotificationCenterManager.getNotificationCenter(mService).cancelAllNotification();
        }
    }

    private void sendProgressUpdate() {
        savePackageDownloadedSize();

        // Integer division truncates, e.g. 199,999,999 of 200,000,000 bytes gives 99, so 100
        // appears only at the full size.
        final int percent = (int) (mCurrentDownloadedSize * 100 / mOtaPackageInfo.getSize());
        UiStringUtil stringUtil = new UiStringUtil(mService);
        final String downloadedSize = stringUtil.getSizeStringOfMb(mCurrentDownloadedSize);
        final String totalSize = stringUtil.getSizeStringOfMb(mOtaPackageInfo.getSize());

        // Events and notifications go out only when the percent changes, so at most 101 are sent
        // per download.
        if (percent != mCurrentProgressPercent) {
            mCurrentProgressPercent = percent;
            ServiceEventSender.sendDownloadProgressUpdate(mService, mCurrentProgressPercent, downloadedSize, totalSize);
            if (mOtaPolicy.isPauseDownload()) {
                if (OtaPolicyManager.getOtaPolicy(mService).isDownloadByUser()) {
                    NotificationCenterManager.getNotificationCenter(mService).showDownloadPauseNotification(percent);
                } else {
                    Mylog.d("auto download don't show download pause");
                    NotificationCenterManager.getNotificationCenter(mService).cancelAllNotification();
                }
            } else {
                if (OtaPolicyManager.getOtaPolicy(mService).isDownloadByUser()) {
                    NotificationCenterManager.getNotificationCenter(mService).showDownloadingNotifciation(percent);
                } else {
                    Mylog.d("auto download don't show download progress");
                    NotificationCenterManager.getNotificationCenter(mService).cancelAllNotification();
                }
            }
        }
    }

    /**
     * Publishes progress about once a second until mStat leaves DOWNLOADING; wait(1000) on its own
     * monitor acts as a timed sleep, since no code here notifies it.
     */
    public class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            while (mStat == DOWNLOAD_STATUS.DOWNLOADING) {
                sendProgressUpdate();
                synchronized (this) {
                    try {
                        this.wait(1000);
                    } catch (InterruptedException e) {
                        Mylog.w(e);
                    }
                }
            }
        }
    }

    /**
     * A new download gets its path from storage, creates an empty file and returns 0; an existing
     * path that is no longer a file is looked up again after a storage switch, and that file's
     * length is returned.
     */
    private long initOrcheckDownloadedFilePathAndGetDownloadedSize() throws OtaExceptionNoFreeStorage {
        StorageInfoInterface storageInfo = StorageInfoManager.getStorageInfo(mService);
        if (mOtaPackageInfo.getmOtaPackageLocalFile() == null) {
            mOtaPackageInfo.setmOtaPackageLocalFile(storageInfo.getOtaPackageStoreFile(mOtaPackageInfo));
            File localFile = new File(mOtaPackageInfo.getmOtaPackageLocalFile());

            Mylog.d("file exist " + localFile.exists());
            if (!localFile.exists()) {
                try {
                    Mylog.d("ret " + localFile.createNewFile());
                } catch (IOException e) {
                    Mylog.d("e " + e);
                }
            }
            Mylog.d("Ota package location " + mOtaPackageInfo.getmOtaPackageLocalFile());
            return 0;
        } else {
            String downloadedFilePath = mOtaPackageInfo.getmOtaPackageLocalFile();
            if (!FileUtil.isFile(downloadedFilePath)) {
                Mylog.w("Can not find downloaded file, this may caused by sdcard switch or user have deleted the file");
                downloadedFilePath = storageInfo.searchOtaFileLocationAfterSwitchSd(mOtaPackageInfo);
                mOtaPackageInfo.setmOtaPackageLocalFile(downloadedFilePath);
            }
            return FileUtil.getFileSize(downloadedFilePath);
        }
    }

    /**
     * STOPPED always refuses; Wi-Fi-only policy needs Wi-Fi and the download switch; otherwise the
     * switch is needed, and mobile-only is refused after a Wi-Fi to mobile switch.
     */
    private boolean isDownloadAllowed() {
        if (mStat == DOWNLOAD_STATUS.STOPPED) {
            Mylog.d("mStat " + mStat);
            return false;
        } else if (OtaPolicyManager.getOtaPolicy(mService).isWifiOnly()) {
            return mIsWifiConnected && downloadUpdateEnable();
        } else {
            if (downloadUpdateEnable()) {
                if (mNetworkFromWlanToMobile && mIsMobileConnected && !mIsWifiConnected) {
                    Mylog.d("mobile -> wifi -> mobile, not allow download");
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    @Override
    void onEnterWorkFlow() {
        Mylog.d("called");
        super.onEnterWorkFlow();
        startRetryWatchDog();
    }

    @Override
    void onExitWorkFlow() {
        super.onExitWorkFlow();
        mStat = DOWNLOAD_STATUS.STOPPED;
        stopRetryWatchDog();
    }

    /**
     * Runs when the idle job fires and resumes only if the workflow is still DOWNLOADING;
     * userPause is cleared first or the read loop would break after its first chunk.
     */
    public static class MyJobService extends JobService {
        @Override
        public boolean onStartJob(JobParameters params) {
            Mylog.d("onStartJob id " + params.getJobId());
            if (WorkFlowManager.getCurrentStat(MyApplication.getContext()) == WorkFlow.DOWNLOADING) {
                OtaPolicyManager.getOtaPolicy(MyApplication.getContext()).setUserPause(false);
                ServiceController.startOrResumeDownload(MyApplication.getContext());
            } else {
                Mylog.w("now is not download state, shouldn't resume");
            }

            // false means no work is kept running in the job; the resume is handed to the service.
            return false;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            Mylog.d("onStopJob id " + params.getJobId());
            // false asks JobScheduler not to reschedule the job.
            return false;
        }
    }
}
