/*
 * The starting state of the update workflow, which decides whether an update check may run. When
 * it may, the job first reports the last install result to the server and then starts the
 * check-new-version stage. A boot-complete start only runs a compatibility step and stops the
 * service. The check itself runs in the UI background job, started when the network connects while
 * the UI is in background. Each entry into this state stores -1 as the install update policy.
 */
package com.lenovo.row.ota.core.d.services;

import android.content.Intent;

import com.lenovo.row.ota.MyApplication;
import com.lenovo.row.ota.core.a.android.AndroidNetworkUtil;
import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.device.DeviceInfo;
import com.lenovo.row.ota.core.a.device.DeviceInfoManager;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageInfo;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageManager;
import com.lenovo.row.ota.core.a.serverapi.ServerApi;
import com.lenovo.row.ota.core.a.serverapi.ServerApiManager;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.d.compability.Compability1xTo5x;

public class SwfInit extends SwfBase {

    public SwfInit(MainService service) {
        super(service);
        
    }

    @Override
    public void onStartCommand(Intent intent, int flags, int startId){
        super.onStartCommand(intent, flags, startId);
        String action = intent.getAction();
        // On boot complete, the compatibility step runs and the service stops without checking for
        // updates.
        if ("com.lenovo.row.ota.service.main.boot_complete".equals(action)) {
            new Compability1xTo5x(mService).bootCompeleteReceivedOfInitState();
            mService.stopSelf();
        }
    }
    
    @Override
    void onNetworkConnected(AndroidNetworkUtil networkState) {
        ServiceEventSender.sendNetworkConnected(mService);
        // Both conditions are needed; otherwise only the network event is sent.
        if (sActivityInBackground && networkState.isConnected()) {
            startMyUIBackgroundJobThreadIfBackground();
        }
    }

    @Override
    void doMyUiBackgroundJob() {
        OtaPolicy policy = OtaPolicyManager.getOtaPolicy(mService);
        // When the policy forbids a check now, the service stops and no report is sent.
        boolean canCheck = policy.canCheckUpdateNow();
        if (canCheck) {
             tryingToSendUpdateResultToServer();
             ServiceController.startCheckNewVersion(mService);
        } else {
            mService.stopSelf();
        }
    }

    private void tryingToSendUpdateResultToServer() {
        OtaPackageInfo lastPackageInfo = OtaPackageManager.getLastSavedPackageInfo(mService);
        // The report is tried at most once per saved record: success or any throwable both lead to
        // marking it sent in the finally block, so a failure is only logged and never retried.
        if (!lastPackageInfo.ismUpdateResultSendToServer()) {
            Mylog.d("Sending last update result to server");
            DeviceInfo deviceInfo = DeviceInfoManager.getDeviceInfo(mService);
            ServerApi serverApi = ServerApiManager.getServerApi(mService);            
            try {
                serverApi.doSendInstallReport(deviceInfo, lastPackageInfo);
            } catch (Throwable e) {
                Mylog.e(e);
            } finally {
                // always mark it done
                lastPackageInfo.setmUpdateResultSendToServer(true);
                OtaPackageManager.commit(lastPackageInfo);
            }
            
        }
    }
    
    @Override
    void onEnterWorkFlow() {
        super.onEnterWorkFlow();
        OtaPolicy policy = OtaPolicyManager.getOtaPolicy(MyApplication.getContext());
        // Stores -1 in the shared policy, reached through the application context, each time this
        // state is entered.
        policy.setInstallUpdatePolicy(-1);
    }
    
}
