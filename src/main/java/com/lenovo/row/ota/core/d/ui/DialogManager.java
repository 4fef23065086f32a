/*
 * Builds and shows the OTA app's modal AlertDialogs: a download-network choice, an error that
 * resets the workflow, install prompts, a low-battery notice and a missing-install-file notice.
 * Every builder sets cancelable to false, so each dialog closes only through its buttons. The
 * download dialog writes each choice straight to OtaPolicy and commits it. Other button actions
 * dismiss the dialog, finish the host Activity or run a listener the caller passes in. Only the
 * notify-install dialog, which can be raised from a non-Activity Context, is recorded in a shared
 * static field so that a later call replaces it.
 */
package com.lenovo.row.ota.core.d.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.lenovo.ota.R;
import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.workflow.WorkFlow;
import com.lenovo.row.ota.core.a.workflow.WorkFlowManager;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.c.ui.tool.UiStringUtil;

public class DialogManager {
    /**
     * Package-private static slot for the most recent notify-install dialog. Only
     * showNotifyInstallWarningMessage writes it, and the reference is kept after dismissal, so
     * getLastShowDialog may return a dialog that is no longer showing.
     */
    static AlertDialog lastShowDialog;

    public static AlertDialog getLastShowDialog() {
        return lastShowDialog;
    }

    /**
     * Shows the Wi-Fi-only or any-network choice with the current policy preselected. A null
     * Context is logged and null is returned without building anything; otherwise the shown dialog
     * is returned so the caller can keep or dismiss it.
     */
    public static AlertDialog showDownloadOptionDialog(Context ctx,
                                                       boolean isShowDialogCancelBtn, final DialogInterface.OnClickListener listener) {
        if (ctx == null) {
            Mylog.e("ctx is null!");
            return null;
        }
        final UiStringUtil mUiStrUtil = new UiStringUtil(ctx);
        // Index 0 is Wi-Fi only and index 1 is all networks; the click handler below relies on
        // this order.
        CharSequence[] mChoders = {mUiStrUtil.wifiStrWrapp(R.string.text_download_wifi_only),
                mUiStrUtil.wifiStrWrapp(R.string.text_download_allnetwork)};

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        final OtaPolicy policy = OtaPolicyManager.getOtaPolicy(ctx);
        boolean isNoMobileDataDownload = policy.isWifiOnly();
        final int userSelectItem = 0;
        // XOR picks the preselected row: a Wi-Fi-only policy checks item 0, otherwise 0 ^ 1 = 1
        // checks the all-networks item.
        int checkedItem = isNoMobileDataDownload ? userSelectItem
                : userSelectItem ^ 1;
        Mylog.d("checkedItem =" + checkedItem);

        builder.setTitle(ctx.getString(R.string.text_select_update_method));
        builder.setSingleChoiceItems(mChoders, checkedItem,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Each radio tap, not just OK, updates and commits the policy, so the
                        // setting is already saved even if the user then presses Cancel.
                        if (item == userSelectItem) {
                            Mylog.d("User selected wifi only download");

                            policy.setWifiOnly(true);
                        } else {
                            Mylog.d("User selected wifi and mobile download");
                            policy.setWifiOnly(false);

                        }

                        OtaPolicyManager.commit(policy);
                    }
                });

        DialogInterface.OnClickListener onDismissListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        // A caller-supplied listener replaces the default dismiss on OK; standard AlertDialog
        // buttons close the dialog after their listener runs anyway.
        if (listener != null)
            builder.setPositiveButton(ctx.getText(R.string.btn_ok), listener);
        else
            builder.setPositiveButton(ctx.getText(R.string.btn_ok),
                    onDismissListener);

        if (isShowDialogCancelBtn) {
            builder.setNegativeButton(ctx.getText(R.string.btn_cancel),
                    onDismissListener);
        }

        // Not cancelable, so Back or a touch outside cannot close it; the user must choose a
        // button.
        builder.setCancelable(false);
        AlertDialog result = builder.create();
        result.show();
        return result;
    }

    /**
     * Shows a close-only error whose button resets the stored workflow state to INIT before
     * finishing the Activity. A null Activity is logged and nothing is shown.
     */
    public static void showErrorAndFinishDialogAndBackToInit(
            final Activity act, int resIdOfErrMsg) {
        if (act == null) {
            Mylog.e("act is null!");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(act.getString(zui.platform.R.string.app_name));
        builder.setMessage(resIdOfErrMsg);

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                WorkFlowManager.updateCurrentStat(act, WorkFlow.INIT);
                act.finish();
            }
        };

        builder.setNegativeButton(act.getText(R.string.btn_close), onClick);

        builder.setCancelable(false);
        AlertDialog result = builder.create();
        result.show();
    }


    /**
     * Install prompt whose OK runs the caller's listener. Cancel closes it and, when normal
     * auto-install is off in the policy, offers to turn it on through a NightConfrimDialog before
     * finishing the Activity.
     */
    public static void showInstallWarningMessage(final Activity act, String msg,
                                                 DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.dialog);
        builder.setTitle(act.getString(R.string.dialog_instatll_title));
        builder.setMessage(msg);
        builder.setNegativeButton(act.getText(R.string.dialog_install_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                OtaPolicy policy = OtaPolicyManager.getOtaPolicy(act);
                Mylog.i("==========policy.getmSettingNormalAutoInstall()" + policy.getmSettingNormalAutoInstall());
                // Either way the Activity finishes: directly when auto-install is already on, or
                // after either button of the follow-up dialog.
                if (!policy.getmSettingNormalAutoInstall()) {
                    String msg = act.getResources().getString(R.string.ota_dialog_setting_content);
                    NightConfrimDialog.OnCloseListener onBtnClick = new NightConfrimDialog.OnCloseListener() {

                        @Override
                        public void onClick(Dialog dialog, boolean confirmed) {
                            if (confirmed) {
                                // Sets the flag on the policy object returned here; apart from
                                // this line, confirm and decline take the same path.
                                OtaPolicyManager.getOtaPolicy(act).setmSettingNormalAutoInstall(true);
                                dialog.dismiss();
                                act.finish();
                            } else {
                                dialog.dismiss();
                                act.finish();
                            }
                        }

                    };
                    NightConfrimDialog nightDialog = new NightConfrimDialog(act, R.style.dialog, msg, onBtnClick);
                    nightDialog.show();
                } else {
                    act.finish();
                }
                Mylog.e("======222=======NegativeButton==click=====");
            }
        });
        builder.setPositiveButton(act.getText(R.string.dialog_install_ok), listener);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Variant for callers holding only a Context. The window type lets it draw outside an
     * Activity, and lastShowDialog keeps at most one such dialog on screen.
     */
    public static void showNotifyInstallWarningMessage(final Context cx, String msg,
                                                       DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(cx, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setTitle(cx.getString(R.string.dialog_instatll_title));
        builder.setMessage(msg);

        builder.setNegativeButton(cx.getString(R.string.dialog_install_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(cx.getText(R.string.dialog_install_ok), listener);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlay windows; older
        // releases use TYPE_SYSTEM_ALERT.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        // Closing the previous notify dialog first keeps repeated notifications from stacking
        // overlay windows.
        if (lastShowDialog != null) {
            lastShowDialog.dismiss();
        }
        dialog.show();
        lastShowDialog = dialog;
    }


    /**
     * Low-battery notice with only a close button, which dismisses the dialog and finishes the
     * Activity.
     */
    public static void showNotifyLowBatteryWarningMessage(final Activity act, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setTitle(act.getString(R.string.text_install_battery_low_title));
        builder.setMessage(msg);

        builder.setNegativeButton(act.getText(R.string.btn_close), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                act.finish();
            }
        });

        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Message-only notice with no title. Unlike the low-battery dialog, its close button only
     * dismisses and leaves the Activity running.
     */
    public static void showNotifyNoExistInstallFileWarningMessage(final Activity act) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setMessage(act.getString(R.string.text_install_no_file_title));

        builder.setNegativeButton(act.getText(R.string.btn_close), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
