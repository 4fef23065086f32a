/*
 * Queries the update server first for its configuration and then for a new package, when started
 * with the check-new-version action. A returned configuration is committed before the package
 * query. A package that differs from the saved one, or a result with no update, replaces the saved
 * record after all downloaded packages are deleted; the same found package keeps the old record
 * and its settings. Success is reported as an event, to plugins and to the policy, and in
 * background mode the flow moves to new-version-found or falls back to init. Host name lookup
 * failures go to the network error handler, other network failures are sent as query success, and
 * server or parse errors go to the server error handler.
 */
package com.lenovo.row.ota.core.d.services;

import android.content.Intent;

import com.lenovo.row.ota.core.a.android.AndroidNetworkUtil;
import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.device.DeviceInfo;
import com.lenovo.row.ota.core.a.device.DeviceInfoManager;
import com.lenovo.row.ota.core.a.exceptions.OtaException;
import com.lenovo.row.ota.core.a.exceptions.OtaExceptionNetwork;
import com.lenovo.row.ota.core.a.exceptions.OtaExceptionServerError;
import com.lenovo.row.ota.core.a.exceptions.OtaExceptionServerResponseParseError;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageInfo;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageManager;
import com.lenovo.row.ota.core.a.serverapi.ServerApi;
import com.lenovo.row.ota.core.a.serverapi.ServerApiManager;
import com.lenovo.row.ota.core.a.serverconfig.ServerConfig;
import com.lenovo.row.ota.core.a.serverconfig.ServerConfigManager;
import com.lenovo.row.ota.core.a.storage.StorageInfoManager;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;

public class SwfCheckingNewVersion extends SwfBase {

    public SwfCheckingNewVersion(MainService service) {
        super(service);
    }

    @Override
    public void onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        String cmd = intent.getAction();
        if ("com.lenovo.row.ota.service.workflow.check.new.version".equals(cmd)) {
            startMyPrimaryJobThreadIfNotRunning();
        }
    }

    @Override
    void doMyPrimaryJob() {
        DeviceInfo info = DeviceInfoManager.getDeviceInfo(mService);
        ServerApi serverApi = ServerApiManager.getServerApi(mService.getApplicationContext());
        // Plugins learn whether the query runs with the UI in background.
        mPlugins.onQueryNewVersionStart(info, sActivityInBackground);

        ServerConfig cfg = null;
        try {
            cfg = serverApi.doQueryServerConfiguration(info);

        } catch (OtaExceptionNetwork e) {
            Mylog.w(e);
            // Only a failed host name lookup is reported as a network error
            if (e.toString().contains("No address associated with hostname")){
                handleNetworkError(e);
            }else{
                // Any other network failure ends the job but is sent as a query success, so no
                // network error event appears; nothing is committed in that case.
                ServiceEventSender.sendQueryNewVersionSuccess(mService);
            }
            return;
        } catch (OtaExceptionServerError e) {
            Mylog.e(e);
            handleServerError(e);
            return;
        } catch (OtaExceptionServerResponseParseError e) {
            Mylog.e(e);
            handleServerError(e);
            return;
        }

        // A null configuration with no exception leaves the stored configuration as it is.
        if (cfg != null) {
            Mylog.d("Updating server configutaion");
            ServerConfigManager.commit(mService, cfg);
            mPlugins.onQueryServerConfigOk(info, cfg);
        }

        OtaPackageInfo packageInfo = null;
        try {
            packageInfo = serverApi.doQueryNewVersion(info);
            // save the update from version
            packageInfo.setmUpdateFromVersion(info.getmOtaVersion());
            final OtaPackageInfo lastFoundPackage = OtaPackageManager
                    .getLastSavedPackageInfo(mService);
            if (packageInfo.isUpdateFound() && packageInfo.isSamePackageAs(lastFoundPackage)) {
                // New version is exactly the same as last previous downloaded
                // version, do not save it again to keep old settings
                Mylog.w("Same package as previous, do not commit again to keep old one");
            } else {
                Mylog.w("NOT Same package as previous Or No update found");
                // A different package or no update makes earlier downloads stale, so they are
                // deleted before the new record is committed.
                StorageInfoManager.getStorageInfo(mService).deletedAllDownloadedPackage();

                OtaPackageManager.commit(packageInfo);

            }
        } catch (OtaExceptionNetwork e) {
            Mylog.e(e);
            if (e.toString().contains("No address associated with hostname")){
                handleNetworkError(e);
            }else{
                ServiceEventSender.sendQueryNewVersionSuccess(mService);
            }
            return;
        } catch (OtaExceptionServerError e) {
            Mylog.e(e);
            handleServerError(e);
            return;
        } catch (OtaExceptionServerResponseParseError e) {
            Mylog.e(e);
            handleServerError(e);
            return;
        }

        // Query new version OK
        ServiceEventSender.sendQueryNewVersionSuccess(mService);
        mPlugins.onQueryNewVersionOk(info, packageInfo);
        OtaPolicy policy = OtaPolicyManager.getOtaPolicy(mService);
        // Marks the check as finished in the policy and commits it, so the finished state is
        // stored.
        policy.setCheckedUpdateFinished();
        OtaPolicyManager.commit(policy);

        // Only in background mode does this job advance the workflow; with the UI in front, the
        // events above are the only result.
        if (sActivityInBackground) {
            if (packageInfo.isUpdateFound()) {
                Mylog.d("swf checking new version");
                ServiceController.startNewVersionFound(mService);
            } else {
                ifUiBackgroundFallBackToInitAndStopService();
            }

        }
    }

    /**
     * Both error handlers send their own event, pass the exception to plugins, and in background
     * mode fall back to init and stop the service.
     */
    private void handleNetworkError(OtaException e) {
        DeviceInfo info = DeviceInfoManager.getDeviceInfo(mService);
        ServiceEventSender.sendQueryNewVersionNetworkError(mService);
        mPlugins.onQueryNewVersionNetworkError(info, e);
        ifUiBackgroundFallBackToInitAndStopService();
    }

    @Override
    void onNetworkConnected(AndroidNetworkUtil networkState) {
        ServiceEventSender.sendNetworkConnected(mService);
    }

    private void handleServerError(OtaException e) {

        DeviceInfo info = DeviceInfoManager.getDeviceInfo(mService);
        ServiceEventSender.sendQueryNewVersionServerError(mService);
        mPlugins.onQueryNewVersionServerError(info, e);
        ifUiBackgroundFallBackToInitAndStopService();
    }
}
