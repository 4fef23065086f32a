/*
 * Checks a downloaded OTA package on a verify-package or boot-complete intent, both of which start
 * the same primary job. With no stored checksum, it verifies the package signature through
 * RecoverySystem. Otherwise it compares the stored value with the file's SHA-256. On success it
 * marks the package verified, informs plugins and listeners, and saves the policy time. It starts
 * the battery check only while the activity is in the background. On failure onVerifyPackageError
 * notifies, deletes downloaded packages, resets the work flow to INIT and stops the service.
 */
package com.lenovo.row.ota.core.d.services;

import android.content.Intent;
import android.os.RecoverySystem;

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
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.d.notification.NotificationCenterManager;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

public class SwfVerifyPackage extends SwfBase {

	public SwfVerifyPackage(MainService mainService) {
		super(mainService);
	}

	@Override
	public void onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Boot-complete also starts verification, so a package awaiting this step is checked again
		// after a reboot.
		if ("com.lenovo.row.ota.service.workflow.verify.package".equals(intent.getAction())) {
			startMyPrimaryJobThreadIfNotRunning();
		} else if ("com.lenovo.row.ota.service.main.boot_complete".equals(intent.getAction())) {
			startMyPrimaryJobThreadIfNotRunning();
		}
	}

	@Override
	void doMyPrimaryJob() {
		OtaPackageInfo info = OtaPackageManager
				.getLastSavedPackageInfo(mService);
		File file = new File(info.getmOtaPackageLocalFile());
		/**
		 * If info contains a checksum, compare it with the
		 * SHA-256 of the downloaded package, otherwise check
		 * the package signature against the system certificates
		 */
		if (info.getMd5() == null) {
			try {
				// With null listener and null certificate file, the platform checks the signature
				// against the default system OTA certificates. It throws GeneralSecurityException
				// on a bad signature and IOException on read errors.
				RecoverySystem.verifyPackage(file, null, null);
			} catch (IOException e) {
				Mylog.e(e);
				onVerifyPackageError(e);
				return;
			} catch (GeneralSecurityException e) {
				Mylog.e(e);
				onVerifyPackageError(e);
				return;
			}
		} else if (!info.getMd5().equalsIgnoreCase(SHA256Util.sha256sum(info.getmOtaPackageLocalFile()))) {
			Mylog.e("md5 error of file " + " " + info.getmOtaPackageLocalFile());
			onVerifyPackageError(new OtaExceptionVerifyPackage("md5 checksume error"));
			return;
		}
		DeviceInfo deviceinfo = DeviceInfoManager.getDeviceInfo(mService);
		mPlugins.onVerifyOtaPackageOk(deviceinfo, null);
		ServiceEventSender.sendOtaPackageVerifySuccess(mService);
		Mylog.d("Verify passed " + info.getmOtaPackageLocalFile());
		// The verified flag is committed so later steps can see the package passed this check.
		info.setmPackageVerified(true);
		OtaPackageManager.commit(info);
		OtaPolicy policy = OtaPolicyManager.getOtaPolicy(mService);
		policy.saveUpdatePolicyTime(System.currentTimeMillis());
		// Moving on to the battery check happens only while the activity is in the background.
		if (sActivityInBackground) {
			ServiceController.startCheckBattery(mService);
		}
	}

	@Override
	void onUiBackgroundChanged() {
		super.onUiBackgroundChanged();
	}

	/**
	 * Wraps the cause in OtaExceptionVerifyPackage for plugins. It deletes all downloaded packages
	 * so a later attempt cannot reuse the rejected file, then resets the work flow to INIT and
	 * stops the service.
	 */
	private void onVerifyPackageError(Exception e) {
		NotificationCenterManager.getNotificationCenter(mService)
				.showVerifyPackageErrorNotification();
		OtaPackageInfo info = OtaPackageManager
				.getLastSavedPackageInfo(mService);
		DeviceInfo deviceinfo = DeviceInfoManager.getDeviceInfo(mService);
		mPlugins.onVerifyOtaPackageError(deviceinfo, info,
				new OtaExceptionVerifyPackage(e));
		ServiceEventSender.sendOtaPackageVerifyError(mService);
		info.setmPackageVerified(false);
		StorageInfoManager.getStorageInfo(mService).deletedAllDownloadedPackage();
		WorkFlowManager.updateCurrentStat(mService, WorkFlow.INIT);
		mService.stopSelf();
	}

}
