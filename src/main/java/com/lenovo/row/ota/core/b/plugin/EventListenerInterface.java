/*
 * Declares the callbacks of the update flow: taps on reboot prompts, new-version queries, package
 * download, verification and install, server-config queries, reboot-to-install, auto-download
 * setting changes and battery state. EventPluginManager implements it to forward each call to
 * every registered listener, and it also registers listeners of this same type, so one listener
 * can receive the whole sequence of events.
 */
package com.lenovo.row.ota.core.b.plugin;

import com.lenovo.row.ota.core.a.device.DeviceInfo;
import com.lenovo.row.ota.core.a.exceptions.OtaException;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageInfo;
import com.lenovo.row.ota.core.a.serverconfig.ServerConfig;

public interface EventListenerInterface {
    /**
     * The five reboot-prompt callbacks carry no device or package data, unlike most of the
     * callbacks below.
     */
    void clickRebootFromNotification();
    void clickRebootNowFromDialog();
    void clickOneHourLaterFromDialog();
    void clickRebootNowFromForceDialog();
    void clickRebootFromForceNotification();
    
	void userClickedCheckNewVersion(DeviceInfo deviceInfo);
	void userClickedDownloadPackage(DeviceInfo deviceInfo, OtaPackageInfo packageInfo);	

	void onQueryNewVersionStart(DeviceInfo deviceInfo, boolean isUserQuery);
	void onQueryNewVersionNetworkError(DeviceInfo deviceInfo, OtaException e);
	void onQueryNewVersionServerError(DeviceInfo deviceInfo, OtaException e);
	void onQueryNewVersionOk(DeviceInfo deviceInfo, OtaPackageInfo info);
	
	void onDownloadStart(DeviceInfo deviceInfo, OtaPackageInfo info);
	void onDownloadError(DeviceInfo deviceInfo, OtaPackageInfo info, OtaException e);
	void onDownloadOk(DeviceInfo deviceInfo, OtaPackageInfo info);
	void onDownloadCancelled(DeviceInfo deviceInfo, OtaPackageInfo info);
	
	void onVerifyOtaPackageOk(DeviceInfo deviceInfo, OtaPackageInfo info);
	void onVerifyOtaPackageError(DeviceInfo deviceInfo, OtaPackageInfo info, OtaException e);
	
	void onInstallStart(DeviceInfo deviceInfo, OtaPackageInfo info, boolean isReboot);
	void onInstallError(DeviceInfo deviceInfo, OtaPackageInfo info, OtaException e);
	void onInstallOk(DeviceInfo deviceInfo, OtaPackageInfo info);
	
	void onQueryServerConfigStart(DeviceInfo deviceInfo);
	void onQueryServerConfigError(DeviceInfo deviceInfo, OtaException e);
	void onQueryServerConfigOk(DeviceInfo deviceInfo, ServerConfig serverConfig);
	
	void onRebootToInstall(DeviceInfo deviceInfo, OtaPackageInfo info);
	void onRebootToInstallError(DeviceInfo deviceInfo, OtaPackageInfo info);
	
	void onWlanAutoDownloadChange(DeviceInfo deviceInfo, OtaPackageInfo info, boolean on);
	void onNightAutoDownloadChange(DeviceInfo deviceInfo, OtaPackageInfo info, boolean on);
	
	void onBatteryOk();
	void onBatteryLow();
	
	/**
	 * EventPluginManager.destroy calls this on each listener just before it drops them all from
	 * its list.
	 */
	void destroy();	
}
