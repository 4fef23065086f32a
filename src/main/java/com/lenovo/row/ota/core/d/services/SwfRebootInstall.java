/*
 * Runs the install of a downloaded package and the follow-up after the reboot. A reboot-install
 * intent starts the primary job. That job checks that the saved package file exists and persists
 * the pre-install version and start time. It then notifies plugins and listeners and hands the
 * package to RecoverySystem. A boot-complete intent starts the UI background job. That job
 * compares the saved version with the current one to report success or failure, then deletes
 * packages and result files. It resets policy, package info and work flow to INIT and stops the
 * service.
 */
package com.lenovo.row.ota.core.d.services;

import android.content.Intent;
import android.os.RecoverySystem;

import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.device.DeviceInfo;
import com.lenovo.row.ota.core.a.device.DeviceInfoManager;
import com.lenovo.row.ota.core.a.exceptions.OtaException;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageInfo;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageManager;
import com.lenovo.row.ota.core.a.storage.StorageInfoManager;
import com.lenovo.row.ota.core.a.util.FileUtil;
import com.lenovo.row.ota.core.a.workflow.WorkFlow;
import com.lenovo.row.ota.core.a.workflow.WorkFlowManager;
import com.lenovo.row.ota.core.b.updateResult.UpdateResultManager;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.d.compability.Compability1xTo5x;
import com.lenovo.row.ota.core.d.notification.NotificationCenterManager;

import java.io.File;
import java.io.IOException;

public class SwfRebootInstall extends SwfBase {
	/**
	 * Set once the primary job begins and not reset in this class, so this instance ignores
	 * boot-complete while an install is being prepared.
	 */
	private boolean isPreparingInstall = false;

	public SwfRebootInstall(MainService mainService) {
		super(mainService);
	}

	@Override
	public void onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Mylog.d("====SwfRebootInstall onStartCommand= " + intent.getAction());
		if ("com.lenovo.row.ota.service.main.boot_complete".equals(intent.getAction())) {
			Mylog.d("===2222=SwfRebootInstall onStartCommand= " + intent.getAction());
			if (!isPreparingInstall){
				Mylog.d("===33333=SwfRebootInstall onStartCommand=====");
				startMyUIBackgroundJobThreadIfBackground();
			}
		} else if ("com.lenovo.row.ota.service.main.reboot.install".equals(intent.getAction())) {
			startMyPrimaryJobThreadIfNotRunning();
		}
	}

	@Override
	void doMyPrimaryJob() {
		isPreparingInstall = true;
		OtaPackageInfo pkgInfo = OtaPackageManager.getLastSavedPackageInfo(mService);
		DeviceInfo deviceInfo = DeviceInfoManager.getDeviceInfo(mService);

		// Without the package file, plugins and listeners get the install error and the service
		// falls back instead of rebooting.
		if (!FileUtil.isFile(pkgInfo.getmOtaPackageLocalFile())) {
			Mylog.e("Can not find " + pkgInfo.getmOtaPackageLocalFile());
			mPlugins.onRebootToInstallError(deviceInfo, pkgInfo);
			ServiceEventSender.sendRebootToInstallError(mService);
			ifUiBackgroundFallBackToInitAndStopService();
			return;
		}
		/**
		 * Remember the version installed before the reboot
		 */
		pkgInfo.setmUpdateFromVersion(deviceInfo.getmOtaVersion());
		pkgInfo.setmPackageStartIntallTimeStamp(System.currentTimeMillis());
		// This must be committed before the reboot, because after boot showUpdateResultNotice
		// compares the saved version with the running one.
		OtaPackageManager.commit(pkgInfo);
		mPlugins.onRebootToInstall(deviceInfo, pkgInfo);
		File packageFile = StorageInfoManager.getStorageInfo(mService)
				.getStorageFileForRecoverySystem(pkgInfo);
		try {
			Mylog.d("packageFile.getCanonicalPath()= " + packageFile.getCanonicalPath());
			ServiceEventSender.sendRebootToInstall(mService);
			/**
			 * Reset the delayed-install timestamp
			 */
			OtaPackageInfo packageInfo = OtaPackageManager.getLastSavedPackageInfo(mService);
			if (packageInfo != null) {
				packageInfo.setmPackageStartDelayInstallTimeStamp(0L);
				OtaPackageManager.commit(packageInfo);
			}
			// On success this reboots the device into recovery, so later code does not run. On
			// failure it throws IOException, which is handled below.
			RecoverySystem.installPackage(mService, packageFile);
		} catch (IOException e) {
			Mylog.e(e);
			mPlugins.onRebootToInstallError(deviceInfo, pkgInfo);
			ServiceEventSender.sendRebootToInstallError(mService);
			ifUiBackgroundFallBackToInitAndStopService();
		}
	}

	@Override
	void doMyUiBackgroundJob() {
		// The finally block makes the cleanup, the INIT reset and stopSelf run even if building or
		// showing the result notice throws.
		try {
			showUpdateResultNotice();
		} finally {
			Compability1xTo5x compability1xTo5x = new Compability1xTo5x(
					mService);
			compability1xTo5x.setUpdateResultShowed();
			StorageInfoManager.getStorageInfo(mService)
					.deletedAllDownloadedPackage();
			UpdateResultManager.getUpdateResult(mService)
					.deleteAllUpdateResultFile();
			OtaPolicy policy = OtaPolicyManager.getOtaPolicy(mService);
			policy.setUpdateFinished();
			OtaPolicyManager.commit(policy);
			OtaPackageInfo pkgInfo = OtaPackageManager
					.getLastSavedPackageInfo(mService);
			pkgInfo.cleanAfterPackageApply();
			OtaPackageManager.commit(pkgInfo);
			// After the reset, the work flow starts again from INIT for the next update check.
			WorkFlowManager.updateCurrentStat(mService, WorkFlow.INIT);
			mService.stopSelf();
		}
	}

	private void showUpdateResultNotice() {
		DeviceInfo deviceinfo = DeviceInfoManager.getDeviceInfo(mService);
		OtaPackageInfo pkginfo = OtaPackageManager
				.getLastSavedPackageInfo(mService);
		String versionBeforeUpdate = pkginfo.getmUpdateFromVersion();
		boolean isUpdated = false;
		// Success means a version was recorded and the device now reports another one. For
		// example, saved A and current B means updated, while saved A and current A, or nothing
		// saved, means failure.
		if (versionBeforeUpdate != null
				&& !versionBeforeUpdate.equals(deviceinfo.getmOtaVersion())) {
			isUpdated = true;
		}
		if (isUpdated) {
			mPlugins.onInstallOk(deviceinfo, pkginfo);
			OtaPolicy policy = OtaPolicyManager.getOtaPolicy(mService);
			policy.setUpdateSuccess();
			OtaPolicyManager.commit(policy);
		} else {
			OtaException exception = new OtaException();
			mPlugins.onInstallError(deviceinfo, pkginfo, exception);
			OtaPolicy policy = OtaPolicyManager.getOtaPolicy(mService);
			policy.setUpdateFailure();
			OtaPolicyManager.commit(policy);
		}
		// The result code is "0" for success and "1" for failure.
		pkginfo.setmInstallResultCode(isUpdated ? "0" : "1");
		// The shown flag is committed before the UI event and notification, so they are sent only
		// while the saved info says the result was not yet shown.
		if (!pkginfo.ismUpdateResultNotifyShowed()) {
			pkginfo.setmUpdateResultNotifyShowed(true);
			OtaPackageManager.commit(pkginfo);
			ServiceEventSender
					.sendShowUpdateResultUI(mService, isUpdated);
			NotificationCenterManager.getNotificationCenter(mService)
					.showUpdateResultNotification(isUpdated);
		}
	}

	/**
	 * Sends the UPDATE_SUCCESS broadcast with the old and new versions as extras, logging any
	 * Throwable so no failure escapes the caller.
	 */
	private void broadCastUpdateSuccessIntent(OtaPackageInfo pkginfo) {
		try {
			Mylog.d("borad casting com.lenovo.ota.UPDATE_SUCCESS");
			Intent intent = new Intent("com.lenovo.ota.UPDATE_SUCCESS");
			intent.putExtra("oldversion", pkginfo.getmUpdateFromVersion());
			intent.putExtra("newversion", pkginfo.getUpdateToVersion());
			mService.sendBroadcast(intent);
		} catch (Throwable e) {
			Mylog.e(e);
		}
	}

}
