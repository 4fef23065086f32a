/*
 * Relays update events between a remote update service and this app's screens, notifications and
 * saved state. A bound Messenger connection (mConn) stores the service's Messenger in mService and
 * registers mMessenger as the reply target. Local broadcasts are then forwarded to the service,
 * and the service's replies come back to mMessenger's handler. That handler dispatches on an
 * "action" string, saving progress in shared preferences, updating OtaPolicy and the WorkFlow
 * state, and re-announcing events through ServiceEventSender. The manifest-level onReceive handles
 * boot, where it registers the local and system receivers, as well as clicks on notification
 * buttons.
 */
package com.lenovo.row.ota.core.d.receiver;

import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lenovo.ota.R;
import com.lenovo.row.ota.MyApplication;
import com.lenovo.row.ota.core.a.android.AndroidDevice;
import com.lenovo.row.ota.core.a.android.AndroidNetworkUtil;
import com.lenovo.row.ota.core.a.android.MultiUser;
import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.workflow.WorkFlow;
import com.lenovo.row.ota.core.a.workflow.WorkFlowManager;
import com.lenovo.row.ota.core.b.plugin.EventPluginManager;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.c.ui.tool.UiStringUtil;
import com.lenovo.row.ota.core.d.notification.NotificationCenterManager;
import com.lenovo.row.ota.core.d.services.ServiceController;
import com.lenovo.row.ota.core.d.services.ServiceEventSender;
import com.lenovo.row.ota.core.d.ui.OtaDialogActivity;
import com.lenovo.row.ota.utils.SysProp;

/**
 * retrieve message from otaservice.
 */
public class OtaBroadCastReceiver extends BroadcastReceiver {

    /**
     * Assigned only while handling boot completion; it stays null for instances created for any
     * other broadcast.
     */
    LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Forwards local broadcasts to the service; it is registered only with the filter built during
     * boot handling.
     */
    BroadcastReceiver mLocalReceiver = new MyLocalBroadcastReceiver();
    /**
     * Shared by every instance because it is static; it is null until onServiceConnected runs and
     * again after onServiceDisconnected.
     */
    private static Messenger mService;
    /**
     * Receives the service's replies. Each reply carries its event name under the "action" key of
     * its data bundle, and the callback always returns false once the message is handled.
     */
    private static Messenger mMessenger =
            new Messenger(new Handler(message -> {

                Bundle bundle = message.getData();
                // A missing action becomes the empty string, which matches no case and falls
                // through to default.
                String action = message.getData().getString("action", "");
                Mylog.d("onReceive: " + action);

                // editor and brief point at the same "otaPackageBrief" preferences. Writes go
                // through editor and reads through brief, and values written with apply are
                // visible to brief as soon as apply returns.
                OtaPolicy policy = OtaPolicyManager.getOtaPolicy(MyApplication.getContext());
                SharedPreferences.Editor editor = MyApplication.getContext().getSharedPreferences("otaPackageBrief", Context.MODE_PRIVATE).edit();
                SharedPreferences brief = MyApplication.getContext().getSharedPreferences("otaPackageBrief", Context.MODE_PRIVATE);
                switch (action) {
                    case "com.lenovo.ota.query.new.version.server.error":
                        ServiceEventSender.sendQueryNewVersionServerError(MyApplication.getContext());
                        break;
                    case "com.lenovo.ota.query.new.version.network.error":
                        ServiceEventSender.sendQueryNewVersionNetworkError(MyApplication.getContext());
                        break;
                    case "com.lenovo.ota.query.new.version.success":
                        // The flag is written even when it is false, so a negative result
                        // overwrites an earlier positive one. The version fields saved earlier are
                        // left in place.
                        boolean isUpdateFound = bundle.getBoolean("isUpdateFound", false);
                        Mylog.e("isUpdateFound: " + isUpdateFound);
                        editor.putBoolean("isUpdateFound", isUpdateFound);
                        SharedPreferences.Editor otaPackageLogEditor = MyApplication.getContext().getSharedPreferences("otaPackageLog", Context.MODE_PRIVATE).edit();
                        if (isUpdateFound) {
                            String newVersionNumber = bundle.getString("NewVersionNumber");
                            try {
                                // Keeps only the text after the "_to_" marker and a second fixed
                                // prefix, up to the next underscore. If either split finds no
                                // match, the index access throws, the exception is caught, and the
                                // full original string is stored instead.
                                newVersionNumber = newVersionNumber.split("_to_")[1].split("ZUI_")[1].split("_")[0];
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String newVersionContent = bundle.getString("NewVersionContent");
                            boolean isHigLevelOtaPackage = bundle.getBoolean("isHigLevelOtaPackage", false);
                            long size = bundle.getLong("size", 0);
                            editor.putString("NewVersionNumber", newVersionNumber);
                            // The same version details are copied into "otaPackageLog", which the
                            // workflow reset below never clears, so they outlive a reset of the
                            // brief.
                            otaPackageLogEditor.putString("NewVersionNumber",newVersionNumber);
                            editor.putString("NewVersionContent", newVersionContent);
                            otaPackageLogEditor.putString("NewVersionContent",newVersionContent);
                            editor.putBoolean("isHigLevelOtaPackage", isHigLevelOtaPackage);
                            editor.putLong("size", size);
                            otaPackageLogEditor.putLong("size", size);
                            try {
                                // If size formatting throws, packageSize keeps whatever value the
                                // brief already held, for example from earlier download progress.
                                editor.putString("packageSize", new UiStringUtil(MyApplication.getContext()).getSizeStringOfMb(size));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Both editors are applied even when no update was found, so the
                        // isUpdateFound=false write always persists.
                        editor.apply();
                        otaPackageLogEditor.apply();
                        // The success event is sent only while the workflow is in INIT,
                        // CHECKING_NEW_VERSION or NEW_VERSION_FOUND. A result that arrives after
                        // the workflow has moved on is saved but not announced.
                        if (WorkFlowManager.getCurrentStat(MyApplication.getContext()) == WorkFlow.INIT
                                || WorkFlowManager.getCurrentStat(MyApplication.getContext()) == WorkFlow.CHECKING_NEW_VERSION
                                || WorkFlowManager.getCurrentStat(MyApplication.getContext()) == WorkFlow.NEW_VERSION_FOUND)
                            ServiceEventSender.sendQueryNewVersionSuccess(MyApplication.getContext());
                        break;
                    case "com.lenovo.ota.network.connected":
                        // Re-sends both auto-setting actions with the current policy values before
                        // forwarding the connection event. The same pair is sent at boot and on
                        // set.workflow.
                        SendBroadcastHelper.sendBroadcast(MyApplication.getContext(), "com.lenovo.ota.change.wifi.auto", policy.getmSettingNormalAutoDownload());
                        SendBroadcastHelper.sendBroadcast(MyApplication.getContext(), "com.lenovo.ota.change.night.auto", policy.getmSettingNormalAutoInstall());
                        ServiceEventSender.sendNetworkConnected(MyApplication.getContext());
                        break;
                    case "com.lenovo.ota.no.network":
                        ServiceEventSender.sendNoNetwork(MyApplication.getContext());
                        break;
                    case "com.lenovo.ota.download.start":
                        ServiceEventSender.sendDownloadStart(MyApplication.getContext());
                        break;
                    case "com.lenovo.ota.download.progress":
                        // Progress values are saved before the event is sent, so a screen opened
                        // later can read them back from the brief. A missing percent is stored as
                        // 0.
                        int percent = bundle.getInt("percent", 0);
                        String downloadSize = bundle.getString("downloadSize");
                        String packageSize = bundle.getString("packageSize");
                        editor.putString("downloadSize", downloadSize);
                        editor.putString("packageSize", packageSize);
                        editor.putInt("percent", percent);
                        editor.apply();
                        ServiceEventSender.sendDownloadProgressUpdate(MyApplication.getContext(), percent, downloadSize, packageSize);
                        break;
                    case "com.lenovo.ota.battery.ok":
                        ServiceEventSender.sendBatteryOk(MyApplication.getContext());
                        break;
                    case "com.lenovo.ota.battery.low":
                        ServiceEventSender.sendBatteryLow(MyApplication.getContext());
                        break;
                    case "com.lenovo.ota.enough.space":
                        ServiceEventSender.sendEnoughSpace(MyApplication.getContext());
                        break;
                    case "com.lenovo.ota.download.cancel":
                        ServiceEventSender.sendDownloadCancel(MyApplication.getContext());
                        break;
                    case "com.lenovo.ota.download.stop":
                        ServiceEventSender.sendDownloadStop(MyApplication.getContext());
                        break;
                    case "com.lenovo.ota.download.success":
                        ServiceEventSender.sendDownloadSuccess(MyApplication.getContext());
                        // The flag stays true until the brief is cleared by a workflow reset to
                        // INIT or CHECKING_NEW_VERSION.
                        editor.putBoolean("isDownloadFinished", true).apply();
                        break;
                    case "com.lenovo.ota.download.not.allowed":
                        ServiceEventSender.sendDownloadNotAllowed(MyApplication.getContext());
                        break;
                    case "com.lenovo.ota.error.localfile":
                        ServiceEventSender.sendDownloadErrorLocalFile(MyApplication.getContext());
                        break;
                    case "com.lenovo.ota.download.error.network":
                        ServiceEventSender.sendDownloadErrorNetwork(MyApplication.getContext());
                        break;
                    case "com.lenovo.ota.download.error.server":
                        ServiceEventSender.sendDownloadErrorServer(MyApplication.getContext());
                        break;

                    //lowPower && exit download package
                    case "com.lenovo.ota.download.lowpower.paused":
                        ServiceEventSender.sendLowpowerDonwloadPaused(MyApplication.getContext());
                        break;

                    case "com.lenovo.ota.dialog.countdown":
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // the application context, not from an activity. Each dialog case differs
                        // only in the MODEM_DIALOG_KEY value.
                        Intent countdownIntent = new Intent(MyApplication.getContext(), OtaDialogActivity.class);
                        countdownIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle countdownBundle = new Bundle();
                        countdownBundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_COUNT_DOWN_DIALOG);
                        countdownIntent.putExtras(countdownBundle);
                        MyApplication.getContext().startActivity(countdownIntent);
                        break;
                    case "com.lenovo.ota.dialog.low.memory":
                        Intent lowMemoryIntent = new Intent(MyApplication.getContext(), OtaDialogActivity.class);
                        lowMemoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle lowMemoryBundle = new Bundle();
                        lowMemoryBundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_LOW_MEMORY_DIALOG);
                        lowMemoryIntent.putExtras(lowMemoryBundle);
                        MyApplication.getContext().startActivity(lowMemoryIntent);
                        break;
                    case "com.lenovo.ota.dialog.install.warning":
                        Intent warningIntent = new Intent(MyApplication.getContext(), OtaDialogActivity.class);
                        warningIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle warnBundle = new Bundle();
                        warnBundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_INSTALL_WARNING_DIALOG);
                        warningIntent.putExtras(warnBundle);
                        MyApplication.getContext().startActivity(warningIntent);
                        break;
                    case "com.lenovo.ota.ab.install.pause":
                        ServiceEventSender.sendABInstallPause(MyApplication.getContext(), bundle.getString("args"));
                        break;
                    case "com.lenovo.ota.ab.install.progress":
                        // For AB install progress, "args" holds an int percentage. It is saved as
                        // updatePercent so the install notifications below can fall back to it.
                        int updatePercent = bundle.getInt("args", 0);
                        editor.putInt("updatePercent",updatePercent).apply();
                        ServiceEventSender.sendABInstallProgress(MyApplication.getContext(), updatePercent);
                        break;
                    case "com.lenovo.ota.ab.install.resume":
                        ServiceEventSender.sendABInstallResume(MyApplication.getContext());
                        break;
                    case "com.lenovo.ota.ab.install.error":
                        ServiceEventSender.sendABInstallError(MyApplication.getContext());
                        break;
                    case "com.lenovo.ota.package.verify.error":
                        ServiceEventSender.sendOtaPackageVerifyError(MyApplication.getContext());
                        break;
                    case "com.lenovo.ota.package.verify.success":
                        ServiceEventSender.sendOtaPackageVerifySuccess(MyApplication.getContext());
                        // The saved PackageVerified flag later stops set.workflow from moving back
                        // into VERIFY_PACKAGE.
                        editor.putBoolean("PackageVerified", true).apply();
                        break;
                    case "com.lenovo.ota.notification.cancel":
                        NotificationCenterManager.getNotificationCenter(MyApplication.getContext()).cancelAllNotification();
                        break;
                    case "com.lenovo.ota.notification.new.version":
                        // Only the new-version notification asks for IMPORTANCE_HIGH; the other
                        // notification cases use the default getNotificationCenter overload.
                        NotificationCenterManager.getNotificationCenter(MyApplication.getContext(), NotificationManager.IMPORTANCE_HIGH).showNewVersionNotification();
                        break;
                    case "com.lenovo.ota.notification.downloading":
                        NotificationCenterManager.getNotificationCenter(MyApplication.getContext()).showDownloadingNotifciation(bundle.getInt("args", 0));
                        break;
                    case "com.lenovo.ota.notification.downloading.pause":
                        NotificationCenterManager.getNotificationCenter(MyApplication.getContext()).showDownloadPauseNotification(bundle.getInt("args", 0));
                        break;
                    case "com.lenovo.ota.notification.verify":
                        NotificationCenterManager.getNotificationCenter(MyApplication.getContext()).showVerifyPackageNotification();
                        break;
                    case "com.lenovo.ota.notification.verify.error":
                        NotificationCenterManager.getNotificationCenter(MyApplication.getContext()).showVerifyPackageErrorNotification();
                        break;
                    case "com.lenovo.ota.notification.install":
                        int installPercent = bundle.getInt("args", 0);
                        // A zero or missing percent is replaced by the last saved updatePercent.
                        // For example, args 0 with 42 saved shows 42%, while args 55 shows 55%
                        // whatever was saved.
                        if (installPercent == 0){
                            installPercent = brief.getInt("updatePercent",0);
                        }
                        NotificationCenterManager.getNotificationCenter(MyApplication.getContext()).showABInstallProgressNotification(installPercent);
                        break;
                    case "com.lenovo.ota.notification.install.pause":
                        int pausePercent = bundle.getInt("args", 0);
                        if (pausePercent == 0) {
                            pausePercent = brief.getInt("updatePercent", 0);
                        }
                        NotificationCenterManager.getNotificationCenter(MyApplication.getContext()).showABInstallPauseNofication(pausePercent);
                        break;
                    case "com.lenovo.ota.notification.install.reboot":
                        NotificationCenterManager.getNotificationCenter(MyApplication.getContext()).showABInstallNeedRebootNotification();
                        break;
                    case "com.lenovo.ota.low.space.force":
                        // The forced low-space case opens the clean-up dialog. The normal case
                        // only posts a tip notification. Both send the same low-space event.
                        Intent lowSpaceIntent = new Intent(MyApplication.getContext(), OtaDialogActivity.class);
                        lowSpaceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle lowSpaceBundle = new Bundle();
                        lowSpaceBundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_CLEAN_UP);
                        lowSpaceIntent.putExtras(lowSpaceBundle);
                        MyApplication.getContext().startActivity(lowSpaceIntent);
                        ServiceEventSender.sendLowSpace(MyApplication.getContext());
                        break;
                    case "com.lenovo.ota.low.space.normal":
                        NotificationCenterManager.getNotificationCenter(MyApplication.getContext()).showCleanTipsNotification();
                        ServiceEventSender.sendLowSpace(MyApplication.getContext());
                        break;
                    case "com.lenovo.ota.ab.install.need.reboot":
                        ServiceEventSender.sendABInstallNeedReboot(MyApplication.getContext());
                        // Marks the install complete in the policy; boot handling resets this flag
                        // to false.
                        policy.setInstallComplete(true);
                        break;
                    case "com.lenovo.ota.update.result":
                        // A missing "args" value counts as a successful update here, whereas the
                        // notification case below treats a missing value as failure.
                        ServiceEventSender.sendShowUpdateResultUI(MyApplication.getContext(), bundle.getBoolean("args", true));
                        break;
                    case "com.lenovo.ota.notification.update.result":
                        boolean resultSuccess = bundle.getBoolean("args", false);
                        NotificationCenterManager.getNotificationCenter(MyApplication.getContext()).showUpdateResultNotification(resultSuccess);
                        break;
                    case "com.lenovo.ota.set.workflow":
                        SendBroadcastHelper.sendBroadcast(MyApplication.getContext(), "com.lenovo.ota.change.wifi.auto", policy.getmSettingNormalAutoDownload());
                        SendBroadcastHelper.sendBroadcast(MyApplication.getContext(), "com.lenovo.ota.change.night.auto", policy.getmSettingNormalAutoInstall());
                        // "args" must name a WorkFlow constant. A name that is not a WorkFlow
                        // constant makes valueOf below throw.
                        String work = bundle.getString("args");
                        Mylog.e("onReceive: ACTION_SET_WORKFLOW" + work);
                        // Returns before any clearing, state change or event when the requested
                        // state is already current. The broadcasts above have already been sent by
                        // then.
                        if (work.equals(WorkFlowManager.getCurrentStat(MyApplication.getContext()).name()))
                            return false;
                        if (work.equals("INIT") || work.equals("CHECKING_NEW_VERSION")) {
                            // Clears the whole brief, including isUpdateFound, percent,
                            // isDownloadFinished and PackageVerified, so a new check starts with
                            // no saved progress.
                            brief.edit().clear().apply();
                        }
                        // Once a package has been verified, a request for VERIFY_PACKAGE is
                        // ignored. For example, state DOWNLOADING with PackageVerified true and
                        // args "VERIFY_PACKAGE" leaves the state unchanged.
                        if (work.equals("VERIFY_PACKAGE") && brief.getBoolean("PackageVerified", false)) break;
                        // NEW_VERSION_FOUND is never applied from here.
                        if (work.equals("NEW_VERSION_FOUND")) break;
                        // The new state is saved before the UI is asked to re-check the workflow
                        // and show the matching screen, so that screen reads the updated state.
                        WorkFlowManager.updateCurrentStat(MyApplication.getContext(), WorkFlow.valueOf(work));
                        ServiceEventSender.sendCheckWorkflowAndShowFrag(MyApplication.getContext());
                        break;
                    case "com.lenovo.ota.call.state":
                        // A missing value counts as the idle call state, while missing pause
                        // values below count as not paused.
                        policy.setCallStateIdle(bundle.getBoolean("args", true));
                        break;
                    case "com.lenovo.ota.download.status":
                        policy.setPauseDownload(bundle.getBoolean("args", false));
                        break;
                    case "com.lenovo.ota.install.status":
                        policy.setPauseInstall(bundle.getBoolean("args", false));
                        break;

                    default:
                        break;
                }
                return false;
            }));
    /**
     * Connection callbacks that set and clear the shared mService. Messages sent before a
     * connection has been made have no target.
     */
    private static ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = new Messenger(service);
            Mylog.e("user connected!");
            // Records the connection state in the policy preferences under "ServiceConnection", so
            // other code can read it without access to mService.
            MyApplication.getContext().getSharedPreferences("lenovo_ota_row_ota_policy", Context.MODE_PRIVATE).edit().putBoolean("ServiceConnection", true).apply();
            try {
                // The first message uses what code 17 and carries only replyTo, which gives the
                // service mMessenger for every later reply.
                Message msg = Message.obtain(null, 17);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, forwarded local broadcasts fail to send until the service
            // connects again.
            mService = null;
            Mylog.e("user disconnected!");
            MyApplication.getContext().getSharedPreferences("lenovo_ota_row_ota_policy", Context.MODE_PRIVATE).edit().putBoolean("ServiceConnection", false).apply();
        }
    };

    public static void bindServiceInvoked() {
    }

    /**
     * OtaBroadCastReceiver onReceive method
     *
     * @param context OtaBroadCastReceiver's context
     * @param intent  received intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Logging is given the application context first, so later log calls never depend on this
        // short-lived receiver context.
        Mylog.setAppBaseContext(context.getApplicationContext());
        OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(context);

        String action = intent.getAction();
        Mylog.d(action);

        // Broadcasts for any user other than the primary user are ignored entirely, boot
        // completion included.
        if (!MultiUser.isUnderPrimaryUser(context)) {
            Mylog.w("Not primary user, exit!!!");
            return;
        }

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            ServiceController.triggerBootComplete(context);
            // Install-complete and countdown-dialog flags are reset on each boot, so a dialog
            // state saved before a reboot does not carry over.
            otaPolicy.setInstallComplete(false);
            otaPolicy.setIsCountDownDialogShow(false);
            SendBroadcastHelper.sendBroadcast(context, "com.lenovo.ota.change.wifi.auto", otaPolicy.getmSettingNormalAutoDownload());
            SendBroadcastHelper.sendBroadcast(context, "com.lenovo.ota.change.night.auto", otaPolicy.getmSettingNormalAutoInstall());
            // The registration uses the application context, because the receiver-restricted
            // context passed to onReceive cannot register receivers. This receiver then keeps
            // running after onReceive returns.
            BroadcastReceiver connectionBroadcastReceiver = new SystemBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(DevicePolicyManager.ACTION_SYSTEM_UPDATE_POLICY_CHANGED);
            context.getApplicationContext().registerReceiver(connectionBroadcastReceiver, filter);

            // Every action here starts with the prefix MyLocalBroadcastReceiver checks for, so
            // each matching local broadcast is passed to the service.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.lenovo.ota.notify.foreground");
            intentFilter.addAction("com.lenovo.ota.notify.background");
            intentFilter.addAction("com.lenovo.ota.get.workflow");
            intentFilter.addAction("com.lenovo.ota.change.wifi.auto");
            intentFilter.addAction("com.lenovo.ota.change.night.auto");
            intentFilter.addAction("com.lenovo.ota.avatar.b111");
            intentFilter.addAction("com.lenovo.ota.avatar.b112");
            intentFilter.addAction("com.lenovo.ota.check.new.version");
            intentFilter.addAction("com.lenovo.ota.start.verify.package");
            intentFilter.addAction("com.lenovo.ota.ab.installing");
            intentFilter.addAction("com.lenovo.ota.ab.complete");
            intentFilter.addAction("com.lenovo.ota.ab.pause.installing");
            intentFilter.addAction("com.lenovo.ota.ab.resume.installing");
            intentFilter.addAction("com.lenovo.ota.ab.reboot.now");
            intentFilter.addAction("com.lenovo.ota.ab.reboot.later");
            intentFilter.addAction("com.lenovo.ota.ab.force.reboot.later.one.hour");
            intentFilter.addAction("com.lenovo.ota.start.or.resume.download");
            intentFilter.addAction("com.lenovo.ota.user.start.or.resume.download");
            intentFilter.addAction("com.lenovo.ota.user.start.or.resume.download.byuser");
            intentFilter.addAction("com.lenovo.ota.user.start.or.resume.download.wifionly");
            intentFilter.addAction("com.lenovo.ota.stop.download");
            intentFilter.addAction("com.lenovo.ota.cancel.download");
            intentFilter.addAction("com.lenovo.ota.new.version.found");
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
            mLocalBroadcastManager.registerReceiver(mLocalReceiver, intentFilter);
            bindServiceInvoked();
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // nothing to do for connectivity changes here
        } else if ("android.action.post.delay.install".equals(action)) {
            Mylog.d("onReceive, INTENT_POST_DELAY_INSTALL");
            // The countdown dialog is shown only when the policy reports enough battery. Otherwise
            // the delayed-install broadcast does nothing.
            if (otaPolicy.isBatteryOkToInstallPackageNow(context)) {
                Mylog.d("onReceive, showCountDownDialog");
                otaPolicy.showCountDownDialog();
            }
        } else if ("android.action.cancel.notification".equals(action)) {
            Mylog.d("onReceive, cancel notification");
            NotificationCenterManager.getNotificationCenter(context).cancelAllNotification();
            // when current user click start or resume download
        } else if ("android.action.start.download".equals(action)) {
            Mylog.d("onReceive, start download");
            // Collapses the notification shade and clears the notifications first, so the click
            // leaves no stale download notification behind.
            SysProp.collapsingNotification(context);
            NotificationCenterManager.getNotificationCenter(context).cancelAllNotification();
            // In PRC this may open the permission dialog. It reads the same setting as the next
            // line, so a missing permission both shows the dialog and blocks the download below.
            checkPermission(context);
            int permission = Settings.System.getInt(context.getContentResolver(), "ota_network_permission", 0);
            // ROW always proceeds and PRC proceeds only when ota_network_permission is 1. Any
            // other region, or PRC without the permission, does nothing further.
            if (SysProp.getRegion().equals(SysProp.Region.ROW) || (SysProp.getRegion().equals(SysProp.Region.PRC) && permission == 1)) {
                AndroidNetworkUtil androidNetworkUtil = new AndroidNetworkUtil(context);
                if (!(AndroidDevice.isWifiOnlyDevice(context))) {
                    // On mobile data without Wi-Fi, the network-choice dialog opens unless the
                    // policy allows LTE auto download. Wi-Fi-only devices, and devices already on
                    // Wi-Fi, start directly.
                    if (androidNetworkUtil.isMobileConnected() && !androidNetworkUtil.isWiFiConnected() && !otaPolicy.isCSDK_AUTO_DOWNLOAD_LTE()) {
                        goSelectDownloadNetAct(context);
                    } else {
                        ServiceController.userStartOrResumeDownload(context, true);
                    }
                } else {
                    ServiceController.userStartOrResumeDownload(context, true);
                }
            }
            // when current user click stop download
        } else if ("android.action.stop.download".equals(action)) {
            Mylog.d("onReceive, stop download");
            SysProp.collapsingNotification(context);
            // The user-pause flag is set before the stop request, so the policy already reports a
            // user pause when the service acts on the stop.
            OtaPolicyManager.getOtaPolicy(context).setUserPause(true);
            NotificationCenterManager.getNotificationCenter(context).cancelAllNotification();
            ServiceController.stopDownload(context);
            // when current user click cancel download
        } else if ("android.action.cancel.download".equals(action)) {
                // Unlike stop, cancel leaves notifications and the user-pause flag unchanged.
                Mylog.d("onReceive, cancel download");
                SysProp.collapsingNotification(context);
                ServiceController.cancelDownload(context);
            // when current user click resume download
        } else if ("android.action.resume.download".equals(action)) {
            SysProp.collapsingNotification(context);
            // Unlike start, resume skips the region and permission checks and ignores the LTE
            // auto-download setting. Mobile-only always opens the network-choice dialog, and no
            // connection at all shows a toast.
            AndroidNetworkUtil androidNetworkUtil = new AndroidNetworkUtil(context);
            if (!(AndroidDevice.isWifiOnlyDevice(context))) {
                if (androidNetworkUtil.isMobileConnected() && !androidNetworkUtil.isWiFiConnected()) {
                    goSelectDownloadNetAct(context);
                } else {
                    if (!androidNetworkUtil.isConnected()) {
                        Toast.makeText(context, R.string.not_connected_to_any_network, Toast.LENGTH_SHORT).show();
                    } else {
                        ServiceController.userStartOrResumeDownload(context, true);
                    }
                }
            } else {
                if (!androidNetworkUtil.isConnected()) {
                    Toast.makeText(context, R.string.not_connected_to_any_network, Toast.LENGTH_SHORT).show();
                } else {
                    ServiceController.userStartOrResumeDownload(context, true);
                }
            }
        } else if ("com.lenovo.row.ota.reboot.now".equals(action)) {
            Mylog.d("reboot broadcast");
            ServiceController.rebootNow(context);
        } else if ("android.action.install.upgrade.package".equals(action)) {
            Mylog.d("onReceive, start reboot recovery and install package");
            SysProp.collapsingNotification(context);
            // Installing from the notification opens the install-warning dialog rather than
            // installing straight away; the reboot-confirm case below opens the same dialog.
            Intent dialogIntent = new Intent(context.getApplicationContext(), OtaDialogActivity.class);
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle dialogBundle = new Bundle();
            dialogBundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_INSTALL_WARNING_DIALOG);
            dialogIntent.putExtras(dialogBundle);
            context.getApplicationContext().startActivity(dialogIntent);
        } else if ("com.lenovo.row.ota.reboot.confirm".equals(action)) {
            SysProp.collapsingNotification(context);
            NotificationCenterManager.getNotificationCenter(context).cancelAllNotification();
            // The click is reported to the event plugin before the notifications are replaced by
            // the install-warning dialog.
            EventPluginManager.getInstance().clickRebootFromNotification();
            Intent dialogIntent = new Intent(context.getApplicationContext(), OtaDialogActivity.class);
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle dialogBundle = new Bundle();
            dialogBundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_INSTALL_WARNING_DIALOG);
            dialogIntent.putExtras(dialogBundle);
            context.getApplicationContext().startActivity(dialogIntent);
        }
    }

    /**
     * Opens OtaDialogActivity in network-confirmation mode; it is used by both start and resume
     * when only mobile data is connected.
     */
    public void goSelectDownloadNetAct(Context context) {
        Intent intent = new Intent(context, OtaDialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_CONFIRM_NETWORK);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The permission dialog appears only in PRC, only when the policy does not force auto reboot
     * and install, and only when ota_network_permission is not 1.
     */
    private void checkPermission(Context context) {
        // in PRC region, ask for network permission unless it has been granted in Settings
        if (SysProp.getRegion().equals(SysProp.Region.PRC)) {
            if (!OtaPolicyManager.getOtaPolicy(context).forceAutoRebootAndInstall()) {
                int permission = Settings.System.getInt(context.getContentResolver(), "ota_network_permission", 0);
                if (permission != 1) {
                    Intent intent = new Intent(context, OtaDialogActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_PERMISSION);
                    intent.putExtras(bundle);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Passes each local broadcast to the service as a Message whose replyTo is mMessenger, so the
     * service's answers return to the shared handler.
     */
    class MyLocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Intents whose action lacks the prefix are dropped without being sent.
            if (action.startsWith("com.lenovo.ota")) {
                Message message = new Message();
                message.replyTo = mMessenger;
                // Only the extras are sent: the action string is logged but not added to the
                // bundle. An intent with no extras therefore sends an empty message.
                message.setData(intent.getExtras());
                Mylog.d(action);
                try {
                    // Before the service connects, mService is null. The resulting exception is
                    // caught and printed, and the event is lost.
                    mService.send(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Registered at boot for connectivity changes and system update policy changes.
     */
    class SystemBroadcastReceiver extends BroadcastReceiver {
        public static final String TAG = "SystemBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(context);
            // A policy change first refreshes the local OtaPolicy, then notifies the service, so
            // the policy already holds the new rules when the service acts.
            if (DevicePolicyManager.ACTION_SYSTEM_UPDATE_POLICY_CHANGED.equals(intent.getAction())) {
                Mylog.d("ACTION_SYSTEM_UPDATE_POLICY_CHANGED");
                if(otaPolicy != null){
                    otaPolicy.updateSystemUpdatePolicy();
                }
                ServiceController.notifySystemUpdatePolicyChanged(context);
            } else {
                // Any broadcast that is not a policy change is treated as a network change. In
                // AB_COMPLETE or AB_INSTALLING, when the policy asks for it after OOBE, the
                // countdown dialog opens before network handling.
                if ((WorkFlowManager.getCurrentStat(context) == WorkFlow.AB_COMPLETE
                        || WorkFlowManager.getCurrentStat(context) == WorkFlow.AB_INSTALLING)
                        && otaPolicy.isNeedShowDownDialogShowAfterOOBE()) {
                    otaPolicy.showCountDownDialog();
                }
                Mylog.d("Network Change ACTION");
                AndroidNetworkUtil androidNetworkUtil = new AndroidNetworkUtil(context);
                // A connection goes both to the service and to the app's event listeners, while a
                // disconnect goes only to the app as a no-network event.
                if (androidNetworkUtil.isConnected()) {
                    Mylog.d("Network connected");
                    ServiceController.notifyNetworkChanged(context);
                    ServiceEventSender.sendNetworkConnected(context);
                } else {
                    ServiceEventSender.sendNoNetwork(context);
                    Mylog.d("Network disconnected");
                }
            }
        }
    }
}
