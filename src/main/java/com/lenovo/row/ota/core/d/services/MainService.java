/*
 * Runs as a started service that routes each start intent to the handler for the workflow state
 * currently saved by WorkFlowManager. onCreate builds a map from WorkFlow values to handlers,
 * choosing the verify and install handlers by whether the policy reports A/B updates, and
 * registers event plugins. Each onStartCommand reads the saved state and, when the handler differs
 * from the previous one, calls onExitWorkFlow on the old handler and onEnterWorkFlow on the new
 * one. It then forwards the intent. A throwable during dispatch resets the state to INIT and stops
 * the service.
 */
package com.lenovo.row.ota.core.d.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lenovo.row.ota.core.a.android.MultiUser;
import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.device.DeviceInfo;
import com.lenovo.row.ota.core.a.device.DeviceInfoManager;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageManager;
import com.lenovo.row.ota.core.a.workflow.WorkFlow;
import com.lenovo.row.ota.core.a.workflow.WorkFlowManager;
import com.lenovo.row.ota.core.b.plugin.EventPluginManager;
import com.lenovo.row.ota.core.b.updateResult.UpdateResultManager;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.extra.plugins.avatar.AvatarPlugin;

import java.util.Hashtable;

public class MainService extends Service {
    public MainService() {
    }
    boolean mActivityInBackground = true;

    /**
     * Filled once in onCreate; a state with no entry makes get return null, and the A/B and
     * non-A/B tables hold different sets of states.
     */
    private Hashtable<WorkFlow, SwfBase> mWorkFlowTable = new Hashtable<WorkFlow, SwfBase>();

    /**
     * Handler used for the previous command; compared by reference to detect a state change
     * between commands.
     */
    SwfBase mCurrentWorkFlow = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Mylog.d("======11111===Main service===onStartCommand===" + (intent == null ? null : intent.getAction()));
        // Under a secondary user the command is logged and dropped without reaching any handler.
        if (!MultiUser.isUnderPrimaryUser(this)) {
            Mylog.w("Not primary user, exit!!!");
            return START_REDELIVER_INTENT;
        }
        if (intent==null){
            return START_REDELIVER_INTENT;
        }

        try {
            WorkFlow workFlow = WorkFlowManager.getCurrentStat(this);
            Mylog.d("WorkFlow=" + workFlow.name());

            // In CHECK_BATTERY, if the saved package's from-version is not null and differs from
            // the device's current OTA version, the saved state is moved to REBOOT_INSTALL and
            // re-read before dispatch. If the two versions are equal, the state stays
            // CHECK_BATTERY.
            if (workFlow == WorkFlow.CHECK_BATTERY) {
                Mylog.d("enter to WorkFlow=" + workFlow.name());
                DeviceInfo deviceInfo = DeviceInfoManager.getDeviceInfo(this);

                String fromVersion = OtaPackageManager.getLastSavedPackageInfo(this).getmUpdateFromVersion();
                if (fromVersion != null && !fromVersion.equals(deviceInfo.getmOtaVersion())) {
                    WorkFlowManager.updateCurrentStat(this, WorkFlow.REBOOT_INSTALL);
                    workFlow = WorkFlowManager.getCurrentStat(this);
                    Mylog.d("Result WorkFlow=" + workFlow.name());
                }
            }

            SwfBase workFlowOld = mCurrentWorkFlow;

            mCurrentWorkFlow = mWorkFlowTable.get(workFlow);

            // On the first command workFlowOld is null, so only onEnterWorkFlow runs; when the
            // state is unchanged, neither hook runs and only onStartCommand does.
            if (mCurrentWorkFlow != workFlowOld) {
                if (workFlowOld != null) {
                    workFlowOld.onExitWorkFlow();
                }

                if (mCurrentWorkFlow != null) {
                    mCurrentWorkFlow.onEnterWorkFlow();
                }
            }

            mCurrentWorkFlow.onStartCommand(intent, flags, startId);
        } catch (Throwable e) {
            Mylog.e("THIS MUST NOT HAPPEN!!!", e);
            // Resetting to INIT before stopSelf means the next start begins from the initial
            // handler instead of repeating the failing state.
            WorkFlowManager.updateCurrentStat(this, WorkFlow.INIT);
            stopSelf();
        }

        return START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Mylog.setAppBaseContext(getApplicationContext());
        initWorkFlowTable();

        registerPlugins();
    }

    private void initWorkFlowTable() {
        mWorkFlowTable.put(WorkFlow.INIT, new SwfInit(this));
        mWorkFlowTable.put(WorkFlow.CHECKING_NEW_VERSION, new SwfCheckingNewVersion(this));
        mWorkFlowTable.put(WorkFlow.NEW_VERSION_FOUND, new SwfNewVersionFound(this));
        mWorkFlowTable.put(WorkFlow.DOWNLOADING, new SwfDownloading(this));

        boolean isAB = OtaPolicyManager.getOtaPolicy(this).isABUpdate();
        Mylog.d("initWorkFlowTable isABUpdate " + isAB);

        if (isAB) {
            mWorkFlowTable.put(WorkFlow.VERIFY_PACKAGE, new SwfABVerifyPackage(this));
            mWorkFlowTable.put(WorkFlow.AB_INSTALLING, new SwfABInstalling(this));
            mWorkFlowTable.put(WorkFlow.AB_COMPLETE, new SwfABComplete(this));
        } else {
            mWorkFlowTable.put(WorkFlow.VERIFY_PACKAGE, new SwfVerifyPackage(this));
            mWorkFlowTable.put(WorkFlow.CHECK_BATTERY, new SwfCheckBattery(this));
            mWorkFlowTable.put(WorkFlow.REBOOT_INSTALL, new SwfRebootInstall(this));
        }



    }

    /**
     * Called by the system to notify a Service that it is no longer used and is
     * being removed. The service should clean up any resources it holds
     * (threads, registered receivers, etc) at this point. Upon return, there
     * will be no more calls in to this Service object and it is effectively
     * dead. Do not call this method directly.
     */
    @Override
    public void onDestroy() {
        if (mCurrentWorkFlow != null) {
            mCurrentWorkFlow.onExitWorkFlow();
        }

        // Each cleanup step has its own try, so a failure in file deletion still lets the plugin
        // manager be destroyed and super.onDestroy run.
        try {
            Mylog.d("trying to delete all update Result file!!!");
            UpdateResultManager.getUpdateResult(getApplicationContext()).deleteAllUpdateResultFile();
        } catch (Throwable e) {
            Mylog.e(e);
        }

        try {
            EventPluginManager.getInstance().destroy();
        } catch (Throwable e) {
            Mylog.e(e);
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void registerPlugins() {
        try {

            AvatarPlugin avatarPlugin = new AvatarPlugin(getApplicationContext());
            // Only an enabled plugin is added as a listener; any throwable while building or
            // checking it is logged, so onCreate still completes.
            if (avatarPlugin.isPluginEnabled()) {
                Mylog.w("AvatarPlugin report enabled!");
                EventPluginManager.getInstance().addListener(avatarPlugin);
            } else {
                Mylog.w("AvatarPlugin report NOT enabled!");

            }
        } catch (Throwable e) {
            Mylog.e(e);
        }

    }

}
