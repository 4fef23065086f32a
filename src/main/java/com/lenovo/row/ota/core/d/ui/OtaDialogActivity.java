/*
 * Shows one modal prompt of the over-the-air update flow on top of an empty, title-less,
 * full-screen activity, picked in onResume from an integer type in the launch intent's extras.
 * Each prompt's buttons write the user's choice into the persisted OtaPolicy through
 * OtaPolicyManager.commit. They move the download, install or reboot forward through
 * ServiceController and ServiceEventSender, report to the event plugin manager, and then finish
 * the activity. No prompt is shown until the setup wizard (OOBE) has completed. onStop and
 * onConfigurationChanged finish the activity once any of the six field-held prompts has been
 * created, while the countdown prompt only receives the activity's start and stop calls.
 */
package com.lenovo.row.ota.core.d.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.ota.R;
import com.lenovo.row.ota.MyApplication;
import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.device.DeviceInfo;
import com.lenovo.row.ota.core.a.device.DeviceInfoManager;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageInfo;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageManager;
import com.lenovo.row.ota.core.a.workflow.WorkFlow;
import com.lenovo.row.ota.core.a.workflow.WorkFlowManager;
import com.lenovo.row.ota.core.b.plugin.EventPluginManager;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.c.ui.tool.UiStringUtil;
import com.lenovo.row.ota.core.c.ui.tool.UiTaskExecutor;
import com.lenovo.row.ota.core.d.notification.NotificationCenterManager;
import com.lenovo.row.ota.core.d.notification.NotificationCenter;
import com.lenovo.row.ota.core.d.receiver.OtaBroadCastReceiver;
import com.lenovo.row.ota.core.d.receiver.SendBroadcastHelper;
import com.lenovo.row.ota.core.d.services.ServiceController;
import com.lenovo.row.ota.core.d.services.ServiceEventSender;
import com.lenovo.row.ota.extra.plugins.avatar.AvatarPlugin;
import com.lenovo.row.ota.utils.SysProp;

public class OtaDialogActivity extends BaseActivity {
    /**
     * Countdown prompt, assigned inside showCountDownDialog before its buttons are wired, so that
     * onResume and onStop can pass lifecycle calls to it and its negative buttons can dismiss it.
     */
    CountDownDialog mDialog = null;
    /**
     * The six prompt fields are set when their dialog is built and never cleared, so a non-null
     * value means "created during this activity instance" even after dismissal; onStop and
     * onConfigurationChanged test exactly these six.
     */
    private PermissionDialog permissionDialog;
    private InstallConfirmDialog installDialog;
    private DeleteConfrimDialog deleteConfrimDialog;
    private NetworkConfirmDialog networkConfirmDialog;
    private CleanUpDialog cleanUpDialog;
    private NightConfrimDialog nightConfrimDialog;
    /**
     * Plugin manager, device info and package info are loaded once in onCreate; the install
     * buttons pass this snapshot to onInstallStart, while the delay buttons separately reload the
     * package info to stamp it.
     */
    private EventPluginManager mPlugins;
    private DeviceInfo mDeviceInfo;
    private OtaPackageInfo mOtaPackageInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mylog.d("onCreate");
        // A window feature must be requested before setContentView, or Android throws an
        // AndroidRuntimeException, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mPlugins = EventPluginManager.getInstance();
        mDeviceInfo = DeviceInfoManager.getDeviceInfo(this);
        mOtaPackageInfo = OtaPackageManager.getLastSavedPackageInfo(this);
        // The content is an empty centred layout that draws no background of its own, so the
        // dialog is the only visible element.
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundDrawable(null);
        setContentView(layout);
        changeDialogWith(getConfiger());

    }

    @Override
    protected void onResume() {
        super.onResume();
        Mylog.d("onResume()");
        // Runs on every resume, before the prompt type is read.
        OtaBroadCastReceiver.bindServiceInvoked();
        // Passes the activity's resume on to the countdown dialog.
        if (mDialog != null) {
            mDialog.onStart();
        }
        Bundle bundle = getIntent().getExtras();
        // getInt yields 0 when the key is absent; a value matching none of the constants below
        // shows nothing and leaves the empty activity open.
        int type = bundle.getInt(OtaPolicy.MODEM_DIALOG_KEY);
        final OtaPolicy policy = OtaPolicyManager.getOtaPolicy(this);
        if (policy.isOOBECompleted(this)) {
            // Both countdown types share one prompt, guarded by the persisted shown flag so that
            // later resumes do not open a second countdown.
            if ((OtaPolicy.MODEM_COUNT_DOWN_DIALOG == type || OtaPolicy.MODEM_COUNT_DOWN_DIALOG_NUMBER == type) && !policy.getIsCountDownDialogShow()) {
                // The countdown text defaults to "60" when the extra is missing; only the A/B
                // branch of showCountDownDialog parses it.
                String countdown = bundle.getString("countdown", "60");
                showCountDownDialog(countdown);
                // Marking the countdown as shown and clearing the pending-after-OOBE flag keeps
                // the countdown from being shown twice.
                policy.setIsCountDownDialogShow(true);
                policy.setNeedShowDownDialogShowAfterOOBE(false);
            } else if (OtaPolicy.MODEM_INSTALL_WARNING_DIALOG == type) {
                showInstallWarningDialog(false);
            } else if (OtaPolicy.MODEM_INSTALL_WARNING_DIALOG_FROM_NOTIFICATION == type) {
                showInstallWarningDialog(true);
            } else if (OtaPolicy.MODEM_LOW_MEMORY_DIALOG == type) {
                showLowMemoryDialog();
            } else if (OtaPolicy.MODEM_CHOOSE_NETTYPE_FROM_NOTIFICATION == type) {
                showChooseNetTypeDialog();
            } else if (OtaPolicy.MODEM_CONFIRM_NETWORK == type) {
                showConfirmNetworkDialog();
            } else if (OtaPolicy.MODEM_CONFIRM_DELETE == type) {
                showConfirmDeleteDialog();
            } else if (OtaPolicy.MODEM_CLEAN_UP == type) {
                showCleanUpDialog();
            } else if (OtaPolicy.MODEM_PERMISSION == type) {
                showPermissionDialog();
            }
        } else {
            // Remember to show the countdown dialog once setup wizard has completed
            if (OtaPolicy.MODEM_COUNT_DOWN_DIALOG == type && !policy.getIsCountDownDialogShow()) {
                // Only the plain countdown type is remembered here; the numbered countdown type
                // and all other types are dropped while setup is unfinished.
                policy.setNeedShowDownDialogShowAfterOOBE(true);
            }
        }
    }

    /**
     * Confirm allows mobile data: it clears the wifi-only and user-pause flags, commits them and
     * restarts or resumes the download. Decline sets wifi-only, and only restarts the download if
     * the workflow is currently DOWNLOADING. Both paths then cancel every notification.
     */
    private void showConfirmNetworkDialog() {
        networkConfirmDialog = new NetworkConfirmDialog(this, R.style.dialog, new NetworkConfirmDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(OtaDialogActivity.this);
                    otaPolicy.setWifiOnly(false);
                    otaPolicy.setUserPause(false);
                    OtaPolicyManager.commit(otaPolicy);
                    dialog.dismiss();
                    ServiceController.userStartOrResumeDownload(OtaDialogActivity.this, false, true);
                    finish();
                } else {
                    OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(OtaDialogActivity.this);
                    otaPolicy.setWifiOnly(true);
                    otaPolicy.setUserPause(false);
                    OtaPolicyManager.commit(otaPolicy);
                    dialog.dismiss();
                    if (WorkFlowManager.getCurrentStat(OtaDialogActivity.this) == WorkFlow.DOWNLOADING) {
                        ServiceController.userStartOrResumeDownload(OtaDialogActivity.this, true, true);
                    }
                    finish();
                }
                // This runs after finish(), which does not destroy the activity at once, so the
                // activity can still be used as a context here.
                NotificationCenterManager.getNotificationCenter(OtaDialogActivity.this).cancelAllNotification();
            }
        });
        networkConfirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming every Back key event keeps this prompt from closing by Back, so the
                // user must pick one of its two buttons.
                return event.getKeyCode() == KeyEvent.KEYCODE_BACK;
            }
        });
        networkConfirmDialog.show();
    }

    /**
     * Confirm discards the download: it cancels the download, clears the "otaPackageBrief"
     * preferences, sends the cancel event and resets the workflow to INIT. This is the same
     * sequence as the low-memory prompt's OK button. Decline only closes the prompt.
     */
    private void showConfirmDeleteDialog() {
        deleteConfrimDialog = new DeleteConfrimDialog(this, R.style.dialog, new DeleteConfrimDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    ServiceController.cancelDownload(OtaDialogActivity.this);
                    getSharedPreferences("otaPackageBrief", Context.MODE_PRIVATE).edit().clear().apply();
                    finish();
                    ServiceEventSender.sendDownloadCancel(OtaDialogActivity.this);
                    WorkFlowManager.updateCurrentStat(OtaDialogActivity.this, WorkFlow.INIT);
                } else {
                    dialog.dismiss();
                    finish();
                }
            }
        });
        deleteConfrimDialog.show();
    }

    /**
     * Confirm stores 1 under "ota_network_permission" in Settings.System, which needs the
     * platform's write-settings permission. Decline sends the finish-activity event after closing
     * the prompt.
     */
    private void showPermissionDialog() {
        permissionDialog = new PermissionDialog(this, R.style.dialog, new PermissionDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    Settings.System.putInt(OtaDialogActivity.this.getContentResolver(), "ota_network_permission", 1);
                    dialog.dismiss();
                    OtaDialogActivity.this.finish();
                } else {
                    dialog.dismiss();
                    finish();
                    ServiceEventSender.sendFinishActivity(OtaDialogActivity.this);
                }
            }
        });
        // Together with the key listener below, turning off cancel-by-Back and
        // cancel-on-outside-touch leaves the two buttons as the only way to close this prompt.
        permissionDialog.setCancelable(false);
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_HOME;
            }
        });
        permissionDialog.show();
    }

    private void showCleanUpDialog() {
        // The button asks the system settings app, through its placeholder action and extras, to
        // host another screen. That screen's package and class names depend on
        // SysProp.getRegion(): one pair for PRC, another pair for every other region.
        cleanUpDialog = new CleanUpDialog(this, R.style.dialog, dialog -> {
            try {
                final Intent intent = new Intent("com.android.settings.PLACE_HOLDER");
                intent.setPackage("com.android.settings");
                intent.putExtra(":settings:place_holder_highlight_menu_key", "top_level_system");
                intent.putExtra(":settings:should_show_two_panel", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (SysProp.getRegion().equals(SysProp.Region.PRC)) {
                    intent.putExtra(":settings:place_holder_package_name", "com.zui.safecenter");
                    intent.putExtra(":settings:place_holder_class_name",
                            "com.lenovo.fmsafe.cleanmanager.activity.FmCleanMainActivity");
                } else {
                    intent.putExtra(":settings:place_holder_package_name", "com.google.android.apps.nbu.files");
                    intent.putExtra(":settings:place_holder_class_name",
                            "com.google.android.apps.nbu.files.home.HomeActivity");
                }
                // If no activity handles the intent, startActivity throws
                // ActivityNotFoundException; the catch logs it, and the prompt stays open without
                // finishing the activity.
                startActivity(intent);
                cleanUpDialog.dismiss();
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        cleanUpDialog.show();
        // The listener is attached after show(), and it finishes the activity on any dismissal,
        // whether by the button or otherwise.
        cleanUpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    private void showChooseNetTypeDialog() {
        UiStringUtil util = new UiStringUtil(this);
        // Item 0 is wifi-only and item 1 is all networks; the order must match the index mapping
        // used in the listener below.
        final CharSequence[] items = new CharSequence[]{util.wifiStrWrapp(R.string.text_download_wifi_only), util.wifiStrWrapp(R.string.text_download_allnetwork)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        OtaPolicy policy = OtaPolicyManager.getOtaPolicy(this);
        boolean isWifiOnly = policy.isWifiOnly();
        int checkedItem;
        // Preselects the current setting, for example wifi-only true gives checkedItem 0.
        if (isWifiOnly) {
            checkedItem = 0;
        } else {
            checkedItem = 1;
        }
        Mylog.d("checkedItem =" + checkedItem);
        builder.setTitle(getString(R.string.text_select_update_method));
        builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Mylog.d("User selected wifi only download");
                    policy.setWifiOnly(true);
                } else {
                    Mylog.d("User selected wifi and mobile download");
                    policy.setWifiOnly(false);
                }
                // Each tap commits at once, before OK. If wifi-only was true and the user taps
                // item 1 and then Cancel, wifi-only stays false.
                OtaPolicyManager.commit(policy);
            }
        });
        builder.setPositiveButton(OtaDialogActivity.this.getText(R.string.btn_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK clears the pause flag and commits it before asking the service to
                        // start or resume, so the new state is stored first.
                        OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(OtaDialogActivity.this);
                        otaPolicy.setPauseDownload(false);
                        OtaPolicyManager.commit(otaPolicy);
                        ServiceController.startOrResumeDownload(OtaDialogActivity.this);
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                finish();
            }
        });
        builder.setNegativeButton(OtaDialogActivity.this.getText(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        // Back cannot close the prompt, so one of the two buttons (or a programmatic dismiss) ends
        // it, and the dismiss listener finishes the activity.
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reports a local file error. OK throws the download away with the same cancel,
     * clear-preferences, event and INIT-reset sequence as the delete confirmation; any other
     * dismissal, including an outside touch, just finishes the activity.
     */
    private void showLowMemoryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setMessage(R.string.text_local_file_error);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                finish();
            }
        });
        builder.setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ServiceController.cancelDownload(OtaDialogActivity.this);
                        getSharedPreferences("otaPackageBrief", Context.MODE_PRIVATE).edit().clear().apply();
                        finish();
                        ServiceEventSender.sendDownloadCancel(OtaDialogActivity.this);
                        WorkFlowManager.updateCurrentStat(OtaDialogActivity.this, WorkFlow.INIT);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void showInstallWarningDialog(final boolean oneButton) {
        OtaPolicy policy = OtaPolicyManager.getOtaPolicy(this);
        // For non-A/B updates the battery check comes first. If the battery is not OK, a
        // low-battery message is shown instead, built from requriedBattery() through
        // getPercentString, and no install prompt is created.
        if (!policy.isABUpdate() && !policy.isBatteryOk()) {
            int level = policy.requriedBattery();
            UiStringUtil util = new UiStringUtil(this);
            DialogManager.showNotifyLowBatteryWarningMessage(this, this.getResources().getString(R.string.text_install_lowbattery, util.getPercentString(level)));
            return;
        }
        installDialog = new InstallConfirmDialog(this, R.style.dialog,
                getResources().getString(R.string.dialog_install_message),
                new InstallConfirmDialog.OnCloseListener() {
                    @Override
                    public void onClick(final Dialog dialog, boolean confirm) {
                        // Confirm reports the reboot-now click, then reboots directly for an A/B
                        // update or reboots into recovery to install otherwise.
                        if (confirm) {
                            EventPluginManager.getInstance().clickRebootNowFromDialog();
                            if (OtaPolicyManager.getOtaPolicy(OtaDialogActivity.this).isABUpdate()) {
                                ServiceController.rebootNow(OtaDialogActivity.this);
                            } else {
                                ServiceController.startRebootRecoveryAndInstallPackage(OtaDialogActivity.this);
                            }
                            finish();
                        } else {
                            OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(OtaDialogActivity.this);
                            // Decline with normal auto-install off opens a second prompt offering
                            // to turn it on; with auto-install already on it only shows a toast,
                            // plus a reboot-later request for A/B updates.
                            if (!otaPolicy.getmSettingNormalAutoInstall()) {
                                if (otaPolicy.isABUpdate()) {
                                    nightConfrimDialog = new NightConfrimDialog(OtaDialogActivity.this, R.style.dialog,
                                            getString(R.string.ota_dialog_ab_setting_content),
                                            new NightConfrimDialog.OnCloseListener() {
                                                @Override
                                                public void onClick(final Dialog dialog, boolean hasCease) {
                                                    // Accepting sets the auto-install flag, calls the
                                                    // avatar plugin's zup104(2, 1), broadcasts the
                                                    // night-auto change with value true and shows a
                                                    // toast. Refusing posts the A/B reboot-needed
                                                    // notification. Both then request a later reboot.
                                                    if (hasCease) {
                                                        OtaPolicyManager.getOtaPolicy(OtaDialogActivity.this).setmSettingNormalAutoInstall(true);
                                                        AvatarPlugin plugin = new AvatarPlugin(OtaDialogActivity.this);
                                                        plugin.zup104(2, 1);
                                                        SendBroadcastHelper.sendBroadcast(OtaDialogActivity.this, "com.lenovo.ota.change.night.auto", true);
                                                        Toast.makeText(OtaDialogActivity.this, R.string.night_auto_tips, Toast.LENGTH_SHORT).show();
                                                        dialog.dismiss();
                                                        finish();
                                                    } else {
                                                        NotificationCenter notificationCenter = NotificationCenterManager.getNotificationCenter(MyApplication.getContext());
                                                        notificationCenter.showABInstallNeedRebootNotification();
                                                        dialog.dismiss();
                                                        finish();
                                                    }
                                                    ServiceController.rebootLater(OtaDialogActivity.this);
                                                }
                                            });
                                    nightConfrimDialog.setTitle(getString(R.string.ota_dialog_ab_setting_title));
                                } else {
                                    nightConfrimDialog = new NightConfrimDialog(OtaDialogActivity.this, R.style.dialog,
                                            getResources().getString(R.string.ota_dialog_ab_setting_content),
                                            new NightConfrimDialog.OnCloseListener() {
                                                @Override
                                                public void onClick(final Dialog dialog, boolean hasCease) {
                                                    // The non-A/B variant has no title and requests no
                                                    // reboot. Accepting sends the refresh-description
                                                    // event and sets the auto-install flag.
                                                    if (hasCease) {
                                                        ServiceEventSender.sendABInstallRefressDesc(OtaDialogActivity.this);
                                                        OtaPolicyManager.getOtaPolicy(OtaDialogActivity.this).setmSettingNormalAutoInstall(true);
                                                        dialog.dismiss();
                                                        finish();
                                                    } else {
                                                        dialog.dismiss();
                                                        finish();
                                                    }
                                                }
                                            });
                                }
                                nightConfrimDialog.show();
                                // The listener is set after show(). Back closes the prompt,
                                // finishes the activity and posts the A/B reboot-needed
                                // notification; returning false still lets the dialog's default
                                // key handling run.
                                nightConfrimDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                    @Override
                                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                                            dialog.dismiss();
                                            finish();
                                            NotificationCenter notificationCenter = NotificationCenterManager.getNotificationCenter(MyApplication.getContext());
                                            notificationCenter.showABInstallNeedRebootNotification();
                                        }
                                        return false;
                                    }
                                });
                            } else {
                                if (otaPolicy.isABUpdate()) {
                                    ServiceController.rebootLater(OtaDialogActivity.this);
                                }
                                Toast.makeText(OtaDialogActivity.this, R.string.night_auto_tips, Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                                finish();
                            }
                        }
                    }
                });
        // A/B updates are already installed and only need a restart, so the message and positive
        // button switch to the install-complete texts.
        if (OtaPolicyManager.getOtaPolicy(MyApplication.getContext()).isABUpdate()) {
            installDialog.setContent(getString(R.string.dialog_install_complete_title));
            installDialog.setPositiveName(getString(R.string.dialog_install_complete_restart));
        }
        installDialog.show();
        // When opened from a notification, every notification is cleared, one button is left, and
        // an outside touch closes the prompt.
        if (oneButton) {
            NotificationCenter notificationCenter = NotificationCenterManager.getNotificationCenter(OtaDialogActivity.this);
            notificationCenter.cancelAllNotification();
            installDialog.setOneButton();
            installDialog.setCanceledOnTouchOutside(true);
        }

        installDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The notification cleared above is posted again at default importance when the
                // one-button prompt closes.
                if (oneButton) {
                    NotificationCenter notificationCenter = NotificationCenterManager.getNotificationCenter(MyApplication.getContext(), NotificationManager.IMPORTANCE_DEFAULT);
                    notificationCenter.showABInstallNeedRebootNotification();
                }
                // If the install prompt closes while the follow-up auto-install prompt is on
                // screen, the activity is kept so that prompt stays up.
                if (nightConfrimDialog == null || !nightConfrimDialog.isShowing()) {
                    finish();
                }
            }
        });
    }

    /**
     * Builds a non-cancelable two-button install prompt from a custom layout. Install-now reports
     * onInstallStart with true and reboots by the A/B or recovery path. The other button sets the
     * auto-update flag, stamps the delay start time on the saved package info, reports false,
     * sends the delayed-install event and finishes.
     */
    private void showHigLevelOtaInstallDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.ota_dialog_layout, null);
        builder.setView(view);
        TextView installNowBtn = (TextView) view.findViewById(R.id.dialog_intall_now_btn);
        TextView installOneBtn = (TextView) view.findViewById(R.id.dialog_intall_one_btn);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        installNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlugins.onInstallStart(mDeviceInfo, mOtaPackageInfo, true);
                if (OtaPolicyManager.getOtaPolicy(OtaDialogActivity.this).isABUpdate()) {
                    ServiceController.rebootNow(OtaDialogActivity.this);
                } else {
                    ServiceController.startRebootRecoveryAndInstallPackage(OtaDialogActivity.this);
                }
            }
        });
        installOneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OtaPolicyManager.getOtaPolicy(OtaDialogActivity.this).saveAutoUpdateFlagFeference(true);
                OtaPackageInfo otaPackageInfo = OtaPackageManager.getLastSavedPackageInfo(OtaDialogActivity.this);
                if (otaPackageInfo != null) {
                    otaPackageInfo.setmPackageStartDelayInstallTimeStamp(System.currentTimeMillis());
                }
                mPlugins.onInstallStart(mDeviceInfo, mOtaPackageInfo, false);
                ServiceEventSender.sendPostDelayInstall(getApplicationContext());
                finish();
            }
        });
        dialog.show();
    }

    private void showCountDownDialog(final String countdown) {
        // The prompt is built inside a UiTaskExecutor task, so mDialog stays null until that task
        // runs.
        new UiTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Mylog.d("showCountDownDialog");
                final OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(OtaDialogActivity.this);
                // The cache-write flag passed to the dialog is the inverse of the stored
                // auto-update flag.
                boolean needWriteCache = !otaPolicy.getAutoUpdateFlag();

                if (otaPolicy.isABUpdate()) {
                    // The countdown extra must be a decimal integer string, or Integer.parseInt
                    // throws NumberFormatException; the default "60" parses to 60.
                    int time = Integer.parseInt(countdown);
                    CountDownDialog dialog = new CountDownDialog(OtaDialogActivity.this, R.style.dialog, needWriteCache);
                    dialog.setDialogMessageResId(R.string.dialog_count_down_content);
                    mDialog = dialog;
                    dialog.setPositiveButton(OtaDialogActivity.this.getString(R.string.dialog_install_complete_restart), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Restart reports the install start and the forced-dialog click, then
                            // reboots at once.
                            mPlugins.onInstallStart(mDeviceInfo, mOtaPackageInfo, true);
                            mPlugins.clickRebootNowFromForceDialog();
                            ServiceController.rebootNow(OtaDialogActivity.this);
                            finish();
                        }
                    }, time);

                    dialog.setNegativeButton(getString(R.string.dialog_count_down_one_hour), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The one-hour choice sets the auto-update flag and stamps and commits
                            // the delay start time. It reports the delay, clears the
                            // countdown-shown flag so a later countdown can be shown, schedules
                            // the reboot in one hour and notifies the service.
                            OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(OtaDialogActivity.this);
                            otaPolicy.saveAutoUpdateFlagFeference(true);
                            OtaPackageInfo otaPackageInfo = OtaPackageManager.getLastSavedPackageInfo(OtaDialogActivity.this);
                            if (otaPackageInfo != null) {
                                otaPackageInfo.setmPackageStartDelayInstallTimeStamp(System.currentTimeMillis());
                                OtaPackageManager.commit(otaPackageInfo);
                            }
                            mPlugins.onInstallStart(mDeviceInfo, mOtaPackageInfo, false);
                            mPlugins.clickOneHourLaterFromDialog();
                            Mylog.d("================mPlugins.onInstallStart");
                            otaPolicy.setIsCountDownDialogShow(false);
                            ServiceController.rebootLaterOneHour(OtaDialogActivity.this);
                            ServiceEventSender.sendABInstallOneHour(OtaDialogActivity.this);
                            if (mDialog != null) {
                                mDialog.dismiss();
                            }
                            finish();
                            Mylog.d("sendPostDelayInstall");
                        }
                    });
                    dialog.show();
                } else {
                    // Non-A/B updates use a fixed 60 for the positive button regardless of the
                    // countdown extra, and confirming reboots into recovery to install.
                    CountDownDialog dialog = new CountDownDialog(OtaDialogActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert, needWriteCache);
                    mDialog = dialog;
                    dialog.setPositiveButton(OtaDialogActivity.this.getString(R.string.dialog_forcibly_update_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mPlugins.onInstallStart(mDeviceInfo, mOtaPackageInfo, true);
                            mPlugins.clickRebootNowFromForceDialog();
                            ServiceController.startRebootRecoveryAndInstallPackage(OtaDialogActivity.this);
                            OtaDialogActivity.this.finish();
                        }
                    }, 60);

                    dialog.setNegativeButton(OtaDialogActivity.this.getString(R.string.dialog_forcibly_update_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The delay path matches the A/B one up to the events, but it sends
                            // the generic delayed-install event and leaves the countdown-shown
                            // flag set.
                            OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(OtaDialogActivity.this);
                            otaPolicy.saveAutoUpdateFlagFeference(true);
                            OtaPackageInfo otaPackageInfo = OtaPackageManager.getLastSavedPackageInfo(OtaDialogActivity.this);
                            if (otaPackageInfo != null) {
                                otaPackageInfo.setmPackageStartDelayInstallTimeStamp(System.currentTimeMillis());
                                OtaPackageManager.commit(otaPackageInfo);
                            }
                            mPlugins.onInstallStart(mDeviceInfo, mOtaPackageInfo, false);
                            mPlugins.clickOneHourLaterFromDialog();
                            Mylog.d("================mPlugins.onInstallStart");
                            ServiceEventSender.sendPostDelayInstall(getApplicationContext());
                            if (mDialog != null) {
                                mDialog.dismiss();
                            }
                            OtaDialogActivity.this.finish();
                            Mylog.d("sendPostDelayInstall");
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resizes the install prompt for the new width first; the check below then ends the
        // activity if any non-countdown prompt was ever created, so only the countdown survives
        // the change.
        changeDialogWith(newConfig);
        if (permissionDialog != null || installDialog != null || deleteConfrimDialog != null || networkConfirmDialog != null ||
                cleanUpDialog != null || nightConfrimDialog != null) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The countdown prompt is told about the stop and kept. If any other prompt has been
        // created, the activity finishes, so leaving it (for example via Home) discards that
        // prompt for good.
        if (mDialog != null) {
            mDialog.onStop();
        }
        if (permissionDialog != null || installDialog != null || deleteConfrimDialog != null || networkConfirmDialog != null ||
                cleanUpDialog != null || nightConfrimDialog != null) {
            finish();
        }
    }

    // On narrow screens, shrink the install dialog to fit the screen width
    private void changeDialogWith(Configuration configuration) {
        // Below 380dp wide, the install prompt gets the screen width in pixels minus 100. For
        // 360dp at density 3.0, dip2px gives 1080 and changeWith receives 980. At 380dp or more
        // nothing changes.
        if (configuration.screenWidthDp < 380) {
            int widthPx = dip2px(this, configuration.screenWidthDp);
            if (installDialog != null && installDialog.isShowing()) {
                installDialog.changeWith(widthPx - 100);
            }
        }
    }

    public int dip2px(Context context, float dip) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel; 101dp at
        // density 1.5 gives 151.5 + 0.5 = 152.
        return (int) (dip * scale + 0.5F);
    }

    public Configuration getConfiger() {
        // Gives onCreate the current resource configuration, so the first sizing pass uses the
        // same width data as later configuration changes.
        return getResources().getConfiguration();
    }
}
