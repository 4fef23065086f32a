/*
 * Verifies the downloaded OTA package before A/B installation. The verify action and boot
 * completion both start the check on the base class's primary-job thread, so a check already
 * running is not started twice. The checksum stored in the package record is compared, ignoring
 * case, with the SHA-256 of the local file. On a match, plugins and listeners are told,
 * notifications are cleared, the record is marked verified and committed, the policy time is
 * saved, and A/B installing starts. On a mismatch, onVerifyPackageError reports the error, deletes
 * the downloaded packages, resets the workflow to INIT and stops the service.
 */
package com.lenovo.row.ota.core.d.services;

import android.content.Intent;

import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.device.DeviceInfo;
import com.lenovo.row.ota.core.a.device.DeviceInfoManager;
import com.lenovo.row.ota.core.a.exceptions.OtaExceptionVerifyPackage;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageInfo;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageManager;
import com.lenovo.row.ota.core.a.storage.StorageInfoManager;
import com.lenovo.row.ota.core.a.util.SHA256Util;
import com.lenovo.row.ota.core.a.workflow.WorkFlow;
import com.lenovo.row.ota.core.a.workflow.WorkFlowManager;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.d.notification.NotificationCenterManager;

import java.io.File;

public class SwfABVerifyPackage extends SwfBase {

    public SwfABVerifyPackage(MainService mainService) {
        super(mainService);
    }

    @Override
    public void onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if ("com.lenovo.row.ota.service.workflow.verify.package".equals(intent.getAction())) {
            startMyPrimaryJobThreadIfNotRunning();
        } else if ("com.lenovo.row.ota.service.main.boot_complete".equals(intent.getAction())) {
            startMyPrimaryJobThreadIfNotRunning();
        }
    }

    @Override
    void doMyPrimaryJob() {
        OtaPackageInfo info = OtaPackageManager.getLastSavedPackageInfo(mService);
        File targetOtaPackage = new File(info.getmOtaPackageLocalFile());

        // A missing stored checksum counts as a mismatch, and the method returns before any
        // success step runs.
        if(info.getMd5()==null || !info.getMd5().equalsIgnoreCase(SHA256Util.sha256sum(info.getmOtaPackageLocalFile()))){
            Mylog.e("md5 error of file  "+info.getmOtaPackageLocalFile());
            onVerifyPackageError(new OtaExceptionVerifyPackage("md5 checksume error"));
            return;
        }
        DeviceInfo deviceInfo = DeviceInfoManager.getDeviceInfo(mService);
        mPlugins.onVerifyOtaPackageOk(deviceInfo, null);
        ServiceEventSender.sendOtaPackageVerifySuccess(mService);
        Mylog.d("Verify passed " + info.getmOtaPackageLocalFile());

        {
            NotificationCenterManager.getNotificationCenter(mService).cancelAllNotification();

            // The verified flag is committed before A/B installing is started below.
            info.setmPackageVerified(true);
            OtaPackageManager.commit(info);

            OtaPolicyManager.getOtaPolicy(mService).saveUpdatePolicyTime(System.currentTimeMillis());
        }
            // Package verified, go to AB installing
            ServiceController.startABInstalling(mService);
    }

    @Override
    void onUiBackgroundChanged() {
        super.onUiBackgroundChanged();
    }

    /**
     * Wraps the given exception once more for the plugins, and sets the workflow back to INIT
     * before the service stops.
     */
    private void onVerifyPackageError(Exception e) {
        NotificationCenterManager.getNotificationCenter(mService).showVerifyPackageErrorNotification();

        OtaPackageInfo info = OtaPackageManager.getLastSavedPackageInfo(mService);
        DeviceInfo deviceInfo = DeviceInfoManager.getDeviceInfo(mService);
        mPlugins.onVerifyOtaPackageError(deviceInfo, info, new OtaExceptionVerifyPackage(e));
        ServiceEventSender.sendOtaPackageVerifyError(mService);

        // reset everything
        {
            info.setmPackageVerified(false);
            StorageInfoManager.getStorageInfo(mService).deletedAllDownloadedPackage();
            WorkFlowManager.updateCurrentStat(mService, WorkFlow.INIT);
            {
                mService.stopSelf();
            }
        }
    }

}
