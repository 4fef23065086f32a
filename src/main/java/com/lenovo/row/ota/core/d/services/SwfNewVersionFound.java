/*
 * Drives the step after a new update has been found. A new-version, boot-complete or alarm intent
 * starts the UI background job only while the activity is in the background. A switch to
 * background or a new network connection can start it too. The job reads the OTA policy and, when
 * it allows, shows a new-version notification unless auto or forced download is set. It then
 * starts or resumes a download over Wi-Fi when download conditions hold, and otherwise stops the
 * service.
 */
package com.lenovo.row.ota.core.d.services;

import android.app.NotificationManager;
import android.content.Intent;

import com.lenovo.row.ota.core.a.android.AndroidNetworkUtil;
import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.d.notification.NotificationCenterManager;

public class SwfNewVersionFound extends SwfBase {

	public SwfNewVersionFound(MainService mainService) {
		super(mainService);
	}

	@Override
	public void onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// A null intent carries no action, which Android can deliver when it restarts a sticky
		// service, so nothing is started.
		if (intent == null)
			return;
		String action = intent.getAction();
		if ((("com.lenovo.row.ota.service.workflow.new.versoin.found".equals(action)
				|| "com.lenovo.row.ota.service.main.boot_complete".equals(action)
				|| "com.lenovo.row.ota.service.alram.trigger".equals(action)))
				&& sActivityInBackground) {
			startMyUIBackgroundJobThreadIfBackground();
		}

	}

	@Override
	void onUiBackgroundChanged() {
		if (sActivityInBackground) {
			startMyUIBackgroundJobThreadIfBackground();
		}
	}

	@Override
	void onNetworkConnected(AndroidNetworkUtil networkUtil) {
		startMyUIBackgroundJobThreadIfBackground();
	}

	@Override
	void doMyUiBackgroundJob() {
		OtaPolicy policy = OtaPolicyManager.getOtaPolicy(mService);
		if (policy.canShowNewVersionNotificationNow()) {
			Mylog.d("Need show new verion notifycation");
			if (policy.getmSettingNormalAutoDownload()
					|| policy.forceDownloadOnWifi()) {
				Mylog.d("auto download or force download");
			} else {
				NotificationCenterManager
						.getNotificationCenter(mService, NotificationManager.IMPORTANCE_HIGH)
						.showNewVersionNotification();
			}
			// The shown flag is recorded and committed in both branches, so the auto-download case
			// also counts as handled.
			policy.setNotificationNewVersionShowed();
			OtaPolicyManager.commit(policy);
		}
		boolean oobeCompleted = policy.isOOBECompleted(mService);
		boolean emergencyLenovoOtaPackage = policy.isEmergencyLenovoOtaPackage();
		Mylog.d("oobeCompleted: " + oobeCompleted + ",emergencyLenovoOtaPackage: " + emergencyLenovoOtaPackage);
		// Taken together, the three clauses hold when forced or auto download is set and at least
		// one of OOBE completed or emergency package is true. For example, auto download on, OOBE
		// not completed and a non-emergency package gives false, so the service stops.
		if ((policy.forceDownloadOnWifi() || policy.getmSettingNormalAutoDownload()) && oobeCompleted && emergencyLenovoOtaPackage ||
				(policy.forceDownloadOnWifi() || policy.getmSettingNormalAutoDownload()) && oobeCompleted && !emergencyLenovoOtaPackage ||//normal
				(policy.forceDownloadOnWifi() || policy.getmSettingNormalAutoDownload()) && !oobeCompleted && emergencyLenovoOtaPackage) {//emergency
			Mylog.w("Auto download using wifi");
			AndroidNetworkUtil networkUtil = new AndroidNetworkUtil(mService);
			// Without Wi-Fi nothing is started and the service is not stopped here; a later
			// network connection runs this job again.
			if (networkUtil.isWiFiConnected()) {
				// Wi-Fi-only mode is committed before the download is started or resumed.
				policy.setWifiOnly(true);
				OtaPolicyManager.commit(policy);
				ServiceController.startOrResumeDownload(mService);
			}
		} else {
			mService.stopSelf();
		}
	}
}
