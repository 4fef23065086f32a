/*
 * Drives the screen shown while an update package downloads: it reads a package summary from the
 * "otaPackageBrief" preferences, turns the stored remaining seconds into a remaining-time text,
 * and keeps the title, the pause/resume button and the progress bar in step with the download.
 * OtaPolicy's pause flag picks between a paused look and a running look, and both lifecycle
 * callbacks and the local broadcasts handled in onMyIntent reapply that choice. getPackageInfo
 * fills the shared fields mDownloadSize and mPercent, and updateDownloadPercent draws them, so
 * getPackageInfo has to run first for the screen to show fresh values. isDownloadErrorState
 * records an error or low-power stop: it hides the progress bar and keeps onStart from restarting
 * the download. The screen hands off to the install fragment once the preferences or a broadcast
 * report success.
 */
package com.lenovo.row.ota.core.d.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.ota.R;
import com.lenovo.row.ota.MyApplication;
import com.lenovo.row.ota.core.a.android.AndroidDevice;
import com.lenovo.row.ota.core.a.android.AndroidNetworkUtil;
import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.d.notification.NotificationCenterManager;
import com.lenovo.row.ota.core.d.receiver.OtaBroadCastReceiver;
import com.lenovo.row.ota.core.d.services.ServiceController;
import com.lenovo.row.ota.utils.SysProp;

/**
 * onCreate must run before onCreateView and the other callbacks, because it sets mOtaPolicy and
 * sharedPreferences, which they all use.
 */
public class FragDownloading extends BaseFragment {

    private TextView mNewVersionTitle;
    private TextView mNewVersionContent;
    private TextView mTipNoNetwork;
    private TextView mNewVersionNumber;
    private ProgressBar mProgressBar;
    /**
     * Value given to the progress bar. getPackageInfo is the only place that sets it, reading the
     * "percent" preference with a default of 0.
     */
    private int mPercent;
    /**
     * After getPackageInfo runs, this holds the formatted remaining-time text rather than a size.
     * Until the first call it is null, so a title set from it before then shows no text.
     */
    private String mDownloadSize;
    /**
     * Read from the "packageSize" preference with a default of "0 MB". In this class it is only
     * written to the log.
     */
    private String mPackageSize;
    private Button mDownloadPause;
    /**
     * Built on first use and then reused. onStop and the error and success broadcasts dismiss it
     * if it is showing.
     */
    private AlertDialog mCancelConfirmDialog;
    private AlertDialog mSelectDownloadOptionDialog = null;
    /**
     * Set once in onCreate. Its isPauseDownload result decides, in every callback, whether the
     * paused or the running layout is applied.
     */
    private OtaPolicy mOtaPolicy;
    /**
     * Set by downloadErrorView and downloadLowpowerPauseView. It is cleared by downloadView and by
     * onStart when the download is paused. Because the field survives stop/start, an earlier error
     * keeps onStart from auto-resuming until a progress broadcast arrives or the user pauses.
     */
    private boolean isDownloadErrorState = false;
    /**
     * Private preferences file "otaPackageBrief". This class reads isHigLevelOtaPackage,
     * packageSize, downloadSize, percent and isDownloadFinished from it, and the A/B cancel path
     * clears all of them.
     */
    SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOtaPolicy = OtaPolicyManager.getOtaPolicy(this.getActivity());
        sharedPreferences = getActivity().getSharedPreferences("otaPackageBrief", Context.MODE_PRIVATE);
        OtaBroadCastReceiver.bindServiceInvoked();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it to the container.
        View view = inflater.inflate(R.layout.fragment_download, container, false);
        mNewVersionNumber = (TextView) view.findViewById(R.id.text_new_version_number);
        mProgressBar = (ProgressBar) view.findViewById(R.id.download_progressbar_Horizontal);
        mTipNoNetwork = (TextView) view.findViewById(R.id.tip_no_network);
        // The click listener below checks this exact text, so taps open LogActivity only while the
        // tip still shows update_log.
        mTipNoNetwork.setText(getText(R.string.update_log));
        mTipNoNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTipNoNetwork.getText().equals(getText(R.string.update_log))) {
                    startActivity(new Intent(getActivity(), LogActivity.class));
                }
            }
        });
        // The logo view may be missing from the layout, which the null check handles. A background
        // that is not an AnimationDrawable would make the cast throw. Any exception is only
        // printed, so view creation still finishes.
        try {
            ImageView zuiLogo = (ImageView) view.findViewById(R.id.zui_logo);
            if (zuiLogo != null) {
                zuiLogo.setBackgroundResource(R.drawable.logo_anim);
                AnimationDrawable zuiLogoAnim = (AnimationDrawable) zuiLogo.getBackground();
                zuiLogoAnim.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mDownloadPause = (Button) view.findViewById(R.id.btn_download);
        mNewVersionTitle = (TextView) view.findViewById(R.id.text_new_version);
        // Hides the zui_text layout when the region reported by SysProp equals SysProp.Region.ROW.
        // Other regions keep it visible.
        if (SysProp.getRegion().equals(SysProp.Region.ROW)) {
            View zuiTextLayout = view.findViewById(R.id.zui_text);
            zuiTextLayout.setVisibility(View.GONE);
        }
        // The flag defaults to false when the key is absent. A true value changes the title's
        // colour and text and makes the button fully opaque.
        if (sharedPreferences.getBoolean("isHigLevelOtaPackage", false)) {
            mNewVersionTitle.setText(R.string.text_new_important_version);
            mNewVersionTitle.setTextColor(this.getActivity().getColor(R.color.ota_dialog_title_text_color));
            mDownloadPause.setAlpha(1);
        }
        // Paused layout. The Wi-Fi wait message appears only when all three hold: the device is
        // not Wi-Fi-only, the policy requires Wi-Fi, and mobile data is connected. Any other
        // paused case shows the plain paused text.
        if (mOtaPolicy.isPauseDownload()) {

            if (!AndroidDevice.isWifiOnlyDevice(this.getMainActivity()) &&
                    mOtaPolicy.isWifiOnly() && (new AndroidNetworkUtil(getMainActivity())).isMobileConnected()) {
                mNewVersionTitle.setText(R.string.toast_wlan_auto_download);
            } else {
                mNewVersionTitle.setText(R.string.text_install_pause_content);
            }

            mNewVersionTitle.setTextColor(this.getActivity().getColor(R.color.ota_dialog_title_text_color));
            mDownloadPause.setText(R.string.button_resume_download);
            mDownloadPause.setBackground(getMainActivity().getResources().getDrawable(R.drawable.checking_bg));
            mDownloadPause.setTextColor(this.getActivity().getColor(R.color.button_bar_background));
            mDownloadPause.setAlpha(1);
            mDownloadPause.setText(R.string.button_resume_download);
        } else {

            mNewVersionTitle.setText(mDownloadSize);
            mNewVersionTitle.setTextColor(this.getActivity().getColor(R.color.ota_dialog_title_text_color));
            mDownloadPause.setText(R.string.notify_stop_download);
            mDownloadPause.setBackground(getMainActivity().getResources().getDrawable(R.drawable.checking_bg_pause));
            mDownloadPause.setTextColor(this.getActivity().getColor(R.color.ota_dialog_title_text_color));
            mDownloadPause.setAlpha(1);
            updateDownloadPercent(R.string.text_download_size);
        }

        // Taps do nothing without a network connection. The pause path reloads package info and
        // redraws, and only then switches to the resume look. The order matters:
        // updateDownloadPercent always applies the stop look, so restyling earlier would be
        // overwritten. It then records a user pause, clears notifications and stops the download
        // service.
        mDownloadPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidNetworkUtil networkUtil = new AndroidNetworkUtil(getMainActivity());
                boolean connectedFlag = networkUtil.isConnected();
                if (!connectedFlag) {
                    return;
                }
                if (!mOtaPolicy.isPauseDownload()) {
                    getPackageInfo();
                    updateDownloadPercent(R.string.text_pause_download_size);

                    mDownloadPause.setText(R.string.button_resume_download);
                    mDownloadPause.setBackground(getMainActivity().getResources().getDrawable(R.drawable.checking_bg));
                    mDownloadPause.setTextColor(getActivity().getColor(R.color.button_bar_background));
                    mOtaPolicy.setUserPause(true);
                    NotificationCenterManager.getNotificationCenter(getActivity()).cancelAllNotification();
                    ServiceController.stopDownload(getActivity());

                } else {
                    // All four must hold to show the confirmation activity instead of resuming:
                    // the device is not Wi-Fi-only, mobile is connected but Wi-Fi is not, the
                    // policy requires Wi-Fi, and LTE auto download is off. In that case the pause
                    // flag is left unchanged here.
                    if (!AndroidDevice.isWifiOnlyDevice(FragDownloading.this.getMainActivity()) &&
                            networkUtil.isMobileConnected() && !networkUtil.isWiFiConnected() &&
                            mOtaPolicy.isWifiOnly() &&
                            !mOtaPolicy.isCSDK_AUTO_DOWNLOAD_LTE()) {
                        showConfirmNetworkDialog();
                    } else {
                        // Direct resume. Package info is reloaded and drawn, the user pause is
                        // cleared, notifications are removed, and the service is asked to start or
                        // resume as a user action.
                        getPackageInfo();
                        updateDownloadPercent(R.string.text_download_size);
                        mDownloadPause.setText(R.string.notify_stop_download);
                        mDownloadPause.setBackground(getMainActivity().getResources().getDrawable(R.drawable.checking_bg_pause));
                        mDownloadPause.setTextColor(FragDownloading.this.getActivity().getColor(R.color.ota_dialog_title_text_color));
                        mOtaPolicy.setUserPause(false);
                        NotificationCenterManager.getNotificationCenter(getActivity()).cancelAllNotification();
                        ServiceController.userStartOrResumeDownloadByUser(getActivity(), false);
                    }
                }
            }
        });

        return view;
    }

    /**
     * The resume choice is left to OtaDialogActivity, which receives MODEM_CONFIRM_NETWORK under
     * MODEM_DIALOG_KEY. FLAG_ACTIVITY_NEW_TASK is set on the intent before it is started from the
     * activity.
     */
    private void showConfirmNetworkDialog() {
        Intent dialogIntent = new Intent(
                getActivity(),
                OtaDialogActivity.class
        );
        Bundle bundle = new Bundle();
        bundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_CONFIRM_NETWORK);
        dialogIntent.putExtras(bundle);
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(dialogIntent);
    }

    /**
     * The message and buttons follow isABUpdate at the time the dialog is first built. Because the
     * dialog is cached, later policy changes do not alter it.
     */
    private void showCancelConfirmDialog() {
        if (mCancelConfirmDialog == null) {
            AlertDialog.Builder cancelConfirmDialogBuilder = new AlertDialog.Builder(getActivity());

            OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(MyApplication.getContext());
            if (otaPolicy.isABUpdate()) {
                cancelConfirmDialogBuilder.setMessage(R.string.dialog_cancel_download_title);
                cancelConfirmDialogBuilder.setNegativeButton(getText(R.string.text_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // A/B confirm: it cancels the download, clears every key in "otaPackageBrief" so
                // no stale progress or finished flag remains, and then closes the activity.
                cancelConfirmDialogBuilder.setPositiveButton(
                        getText(R.string.dialog_cancel_download_confirm_btn),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ServiceController.cancelDownload(getActivity());
                                getActivity().getSharedPreferences("otaPackageBrief", Context.MODE_PRIVATE).
                                        edit().clear().apply();
                                getActivity().finish();
                            }
                        }
                );
            } else {
                cancelConfirmDialogBuilder.setMessage(R.string.cancel_download_content);
                cancelConfirmDialogBuilder.setNegativeButton(getText(R.string.text_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Non-A/B confirm: it cancels the download and closes the activity without
                // clearing the stored package summary.
                cancelConfirmDialogBuilder.setPositiveButton(
                        getText(R.string.text_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ServiceController.cancelDownload(getActivity());
                                getActivity().finish();
                            }
                        }
                );
            }
            // With cancelable off, back presses and outside taps do not dismiss the dialog, so the
            // user must choose one of its buttons.
            cancelConfirmDialogBuilder.setCancelable(false);
            mCancelConfirmDialog = cancelConfirmDialogBuilder.create();
        }
        mCancelConfirmDialog.show();
    }

    /**
     * Dismisses only a dialog that exists and is showing. Any Throwable is logged and swallowed,
     * so the lifecycle or broadcast handling that called it carries on.
     */
    private void cancelConfirmDialogIfNeed() {
        try {
            if (mCancelConfirmDialog != null && mCancelConfirmDialog.isShowing()) {
                Mylog.d("Dismissing confirm dialog");
                mCancelConfirmDialog.dismiss();
            }
        } catch (Throwable e) {
            Mylog.e(e);
        }
    }

    /**
     * Same pattern as cancelConfirmDialogIfNeed for the download-option dialog: it acts only when
     * that dialog is non-null and showing.
     */
    private void cancelSelectModeDialogIfNeed() {
        try {
            if (mSelectDownloadOptionDialog != null && mSelectDownloadOptionDialog.isShowing()) {
                Mylog.d("Dismissing mSelectDownloadOptionDialog");
                mSelectDownloadOptionDialog.dismiss();
            }
        } catch (Throwable e) {
            Mylog.e(e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Checks for invalid package info first, so the pause and low-power checks below read the
        // state as it stands after that call.
        ifPackageInfoIlegalStopAndReset();
        // When paused, a leftover error flag is dropped, so a later resume is not blocked by an
        // old error.
        if (mOtaPolicy.isPauseDownload()) {
            isDownloadErrorState = false;
        }

        // A low-power pause sets the error flag and hides the bar. The check below then does not
        // restart the download.
        if (OtaPolicyManager.getOtaPolicy(getActivity()).getIsLowpowerPaused())
            downloadLowpowerPauseView();

        // Traces: paused means no restart; running with a low-power pause or an earlier error
        // means no restart; running with no error means the service is asked to start or resume.
        if (!isDownloadErrorState && !mOtaPolicy.isPauseDownload()) {
            ServiceController.userStartOrResumeDownload(getActivity(), false);
        }
        showPackageInfoText(mNewVersionNumber, mNewVersionContent);
        // This redraw always applies the running look. onResume, which runs after onStart,
        // restores the paused look when the pause flag is set.
        getPackageInfo();
        updateDownloadPercent(R.string.text_pause_download_size);

        // A finished download switches straight to the install fragment. The null check covers a
        // fragment with no MainActivity, which is only logged.
        if (sharedPreferences.getBoolean("isDownloadFinished", false)) {
            MainActivity mainActivity = getMainActivity();
            if (mainActivity != null) {
                mainActivity.showInstallFrag();
            } else {
                Mylog.e("getMainActivity return NULL");
            }
        }

    }

    private void getPackageInfo() {
        // Both reads fall back to defaults when the keys are missing, so a first run shows "0 MB"
        // and the over-twelve-hours text.
        mPackageSize = sharedPreferences.getString("packageSize", "0 MB");
        // "downloadSize" holds the remaining download time in seconds
        mDownloadSize = sharedPreferences.getString("downloadSize", "43201");
        Mylog.d("getPackageInfo1: " + mDownloadSize);

        // The stored string must be a decimal long, otherwise Long.valueOf throws
        // NumberFormatException. A negative value such as -5 reaches the seconds branch and shows
        // "-5".
        Long time = Long.valueOf(mDownloadSize);
        Mylog.d("getPackageInfo2: " + time);
        // Any value over twelve hours shows remain_over, and 7200 gives remain_hour with "2". 125
        // gives remain_min with "2" because of integer division, and 45 gives remain_sec with "45".
        // With no stored value the default is just over twelve hours, so remain_over shows until a
        // time is stored.
        if (time > 43200) {
            mDownloadSize = getString(R.string.remain_over);
        } else if (time >= 3600) {
            mDownloadSize = getString(R.string.remain_hour, (time / 60 / 60) + "");
        } else if (time >= 60) {
            mDownloadSize = getString(R.string.remain_min, (time / 60) + "");
        } else {
            mDownloadSize = getString(R.string.remain_sec, time + "");
        }

        // Read last so that mPercent and mDownloadSize come from the same preferences snapshot
        // that updateDownloadPercent draws.
        mPercent = sharedPreferences.getInt("percent", 0);
    }

    @Override
    public void onStop() {
        // Dialogs are dismissed before super.onStop, so none stays attached to the window while
        // the fragment is stopped.
        cancelConfirmDialogIfNeed();
        cancelSelectModeDialogIfNeed();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        Mylog.d("mOtaPolicy.isPauseDownload(): " + mOtaPolicy.isPauseDownload());
        // Reapplies the layout from the pause flag on every resume. The running branch uses the
        // mDownloadSize text last loaded in onStart.
        if (mOtaPolicy.isPauseDownload()) {

            if (!AndroidDevice.isWifiOnlyDevice(this.getMainActivity()) &&
                    mOtaPolicy.isWifiOnly() && (new AndroidNetworkUtil(getMainActivity())).isMobileConnected()) {
                mNewVersionTitle.setText(R.string.toast_wlan_auto_download);
            } else {
                mNewVersionTitle.setText(R.string.text_install_pause_content);
            }
            mNewVersionTitle.setTextColor(this.getActivity().getColor(R.color.ota_dialog_title_text_color));
            mDownloadPause.setAlpha(1);
            mDownloadPause.setText(R.string.button_resume_download);
            mDownloadPause.setBackground(getMainActivity().getResources().getDrawable(R.drawable.checking_bg));
            mDownloadPause.setTextColor(this.getActivity().getColor(R.color.button_bar_background));

        } else {
            mNewVersionTitle.setText(mDownloadSize);
            mNewVersionTitle.setTextColor(this.getActivity().getColor(R.color.ota_dialog_title_text_color));
            mDownloadPause.setAlpha(1);
            mDownloadPause.setText(R.string.notify_stop_download);
            mDownloadPause.setBackground(getMainActivity().getResources().getDrawable(R.drawable.checking_bg_pause));
            mDownloadPause.setTextColor(this.getActivity().getColor(R.color.ota_dialog_title_text_color));
            updateDownloadPercent(R.string.text_download_size);
        }
        AndroidNetworkUtil networkUtil = new AndroidNetworkUtil(getMainActivity());
        boolean connectedFlag = networkUtil.isConnected();
        // Connectivity is checked last so it overrides the layout above. Offline, the title turns
        // red with the not-connected text and the button dims to 0.7. Online, the tip goes back to
        // update_log.
        if (connectedFlag) {
            mTipNoNetwork.setText(getText(R.string.update_log));
            OtaPolicyManager.getOtaPolicy(getActivity()).getIsLowpowerPaused();
        } else {
            mNewVersionTitle.setText(R.string.not_connected_to_any_network);
            mNewVersionTitle.setTextColor(Color.RED);
            mDownloadPause.setAlpha(0.7f);
        }
    }

    /**
     * Always applies the running title and stop button and then sets the bar to mPercent. A caller
     * that wants the paused look must restyle after calling it, as the pause click handler does.
     * The values drawn are the ones from the last getPackageInfo.
     */
    private void updateDownloadPercent(int msgId) {

        Mylog.d("percent:" + mPercent + ", alreadyDownload" + mDownloadSize + ", alreadyDownload" + mPackageSize);


        mNewVersionTitle.setText(mDownloadSize);
        mNewVersionTitle.setTextColor(this.getActivity().getColor(R.color.ota_dialog_title_text_color));
        mDownloadPause.setText(R.string.notify_stop_download);
        mDownloadPause.setBackground(getMainActivity().getResources().getDrawable(R.drawable.checking_bg_pause));
        mDownloadPause.setTextColor(this.getActivity().getColor(R.color.ota_dialog_title_text_color));
        mDownloadPause.setAlpha(1);
        mProgressBar.setProgress(mPercent);


    }

    /**
     * Adds twelve local actions to the filter. onMyIntent has a branch for each one.
     */
    @Override
    protected void registerMyListenIntent(IntentFilter filter) {

        filter.addAction("localintent.download.error.localfile");
        filter.addAction("localintent.download.error.network");
        filter.addAction("localintent.download.error.server");
        filter.addAction("localintent.download.progress");
        filter.addAction("localintent.download.start");
        filter.addAction("localintent.download.stop");
        filter.addAction("localintent.download.lowerpower.pause");
        filter.addAction("localintent.download.cancel");
        filter.addAction("localintent.download.success");
        filter.addAction("localintent.download.notallowed");
        filter.addAction("localintent.no.network");
        filter.addAction("localintent.network.connected");
    }

    @Override
    protected void onMyIntent(Context context, Intent intent) {

        String action = intent.getAction();
        Mylog.d(action);

        // Progress is ignored while paused so the paused look stays. After an error or low-power
        // stop, downloadView shows the bar again. The title is set from the old text first, then
        // replaced with fresh values once getPackageInfo and updateDownloadPercent run.
        if ("localintent.download.progress".equals(action)) {

            if (mOtaPolicy.isPauseDownload()) {
                return;
            }

            if (isDownloadErrorState) {
                downloadView();
            }

            Mylog.d("LOCAL_EVT_DOWNLOAD_PROGRESS");


            mNewVersionTitle.setText(mDownloadSize);
            mNewVersionTitle.setTextColor(this.getActivity().getColor(R.color.ota_dialog_title_text_color));
            mDownloadPause.setText(R.string.notify_stop_download);
            mDownloadPause.setBackground(getMainActivity().getResources().getDrawable(R.drawable.checking_bg_pause));
            mDownloadPause.setTextColor(this.getActivity().getColor(R.color.ota_dialog_title_text_color));
            mDownloadPause.setAlpha(1);
            getPackageInfo();
            updateDownloadPercent(R.string.text_download_size);
        } else if ("localintent.download.error.localfile".equals(action)) {
            Mylog.d("LOCAL_EVT_DOWNLOAD_ERROR_LOCALFILE");
            cancelConfirmDialogIfNeed();
            downloadErrorView();
        } else if ("localintent.download.start".equals(action)) {
            Mylog.d("LOCAL_EVT_DOWNLOAD_START");
            mNewVersionTitle.setText(mDownloadSize);
            mNewVersionTitle.setTextColor(this.getActivity().getColor(R.color.ota_dialog_title_text_color));
            mDownloadPause.setText(R.string.notify_stop_download);
            mDownloadPause.setBackground(getMainActivity().getResources().getDrawable(R.drawable.checking_bg_pause));
            mDownloadPause.setTextColor(this.getActivity().getColor(R.color.ota_dialog_title_text_color));
            mDownloadPause.setAlpha(1);
        } else if ("localintent.download.stop".equals(action)) {
            Mylog.d("LOCAL_EVT_DOWNLOAD_STOP");

            mNewVersionTitle.setText(R.string.text_install_pause_content);
            mNewVersionTitle.setTextColor(this.getActivity().getColor(R.color.ota_dialog_title_text_color));
            mDownloadPause.setAlpha(1);
            getPackageInfo();
            mDownloadPause.setText(R.string.button_resume_download);
            mDownloadPause.setBackground(getMainActivity().getResources().getDrawable(R.drawable.checking_bg));
            mDownloadPause.setTextColor(this.getActivity().getColor(R.color.button_bar_background));
        } else if ("localintent.download.lowerpower.pause".equals(action)) {
            Mylog.d("LOCAL_EVT_DOWNLOAD_LOWPOWER_PAUSED");
            downloadLowpowerPauseView();
        } else if ("localintent.download.cancel".equals(action)) {
            Mylog.d("LOCAL_EVT_DOWNLOAD_CANCEL");
            getActivity().finish();
        } else if ("localintent.download.error.server".equals(action)) {
            Mylog.d("LOCAL_EVT_DOWNLOAD_ERROR_SERVER");
            cancelConfirmDialogIfNeed();
            downloadErrorView();
        } else if ("localintent.download.error.network".equals(action)) {
            Mylog.d("LOCAL_EVT_DOWNLOAD_ERROR_NETWORK");
            cancelConfirmDialogIfNeed();
            downloadErrorView();
        } else if ("localintent.download.success".equalsIgnoreCase(action)) {
            Mylog.d("LOCAL_EVT_DOWNLOAD_SUCCESS");
            cancelConfirmDialogIfNeed();

            MainActivity mainActivity = getMainActivity();
            if (mainActivity != null) {
                mainActivity.showInstallFrag();
            } else {
                Mylog.e("getMainActivity return NULL");
            }


        } else if ("localintent.download.notallowed".equals(action)) {
            Mylog.d("LOCAL_EVT_DOWNLOAD_NOT_ALLOWED");

            if (!AndroidDevice.isWifiOnlyDevice(this.getMainActivity()) &&
                    mOtaPolicy.isWifiOnly() && (new AndroidNetworkUtil(getMainActivity())).isMobileConnected()) {
                mNewVersionTitle.setText(R.string.toast_wlan_auto_download);
                mNewVersionTitle.setTextColor(this.getActivity().getColor(R.color.ota_dialog_title_text_color));
                mDownloadPause.setAlpha(1);
            } else {
                mNewVersionTitle.setText(R.string.not_connected_to_any_network);
                mNewVersionTitle.setTextColor(Color.RED);
                mDownloadPause.setAlpha(0.7f);
            }
            mDownloadPause.setText(R.string.button_resume_download);
            mDownloadPause.setBackground(getMainActivity().getResources().getDrawable(R.drawable.checking_bg));
            mDownloadPause.setTextColor(this.getActivity().getColor(R.color.button_bar_background));


        } else if ("localintent.no.network".equals(action)) {
            mNewVersionTitle.setText(R.string.not_connected_to_any_network);
            mNewVersionTitle.setTextColor(Color.RED);
            mDownloadPause.setAlpha(0.6f);
            mDownloadPause.setText(R.string.button_resume_download);
            mDownloadPause.setBackground(getMainActivity().getResources().getDrawable(R.drawable.checking_bg));
            mDownloadPause.setTextColor(this.getActivity().getColor(R.color.button_bar_background));
        } else if ("localintent.network.connected".equals(action)) {
            boolean isVisible = mTipNoNetwork.getVisibility() == View.VISIBLE;
            Mylog.d("visible " + isVisible);
            boolean isGone = mTipNoNetwork.getVisibility() == View.GONE;
            if (isGone)
                return;
            mTipNoNetwork.setText(getText(R.string.update_log));
            if (!OtaPolicyManager.getOtaPolicy(getActivity()).getIsLowpowerPaused()) {
                if (mOtaPolicy.isPauseDownload()) {
                    if (!AndroidDevice.isWifiOnlyDevice(this.getMainActivity()) &&
                            mOtaPolicy.isWifiOnly() && (new AndroidNetworkUtil(getMainActivity())).isMobileConnected()) {
                        mNewVersionTitle.setText(R.string.toast_wlan_auto_download);
                    } else {
                        mNewVersionTitle.setText(R.string.text_install_pause_content);
                    }
                    mNewVersionTitle.setTextColor(this.getActivity().getColor(R.color.ota_dialog_title_text_color));
                    mDownloadPause.setAlpha(1);
                    mDownloadPause.setText(R.string.button_resume_download);
                    mDownloadPause.setBackground(getMainActivity().getResources().getDrawable(R.drawable.checking_bg));
                    mDownloadPause.setTextColor(this.getActivity().getColor(R.color.button_bar_background));
                } else {
                    mNewVersionTitle.setText(mDownloadSize);
                    mNewVersionTitle.setTextColor(this.getActivity().getColor(R.color.ota_dialog_title_text_color));
                    mDownloadPause.setText(R.string.notify_stop_download);
                    mDownloadPause.setBackground(getMainActivity().getResources().getDrawable(R.drawable.checking_bg_pause));
                    mDownloadPause.setTextColor(this.getActivity().getColor(R.color.ota_dialog_title_text_color));
                    mDownloadPause.setAlpha(1);
                    updateDownloadPercent(R.string.text_download_size);
                }
            }
        }
    }

    /**
     * Hides the progress bar and sets the error flag. The next progress broadcast received while
     * not paused calls downloadView and undoes both.
     */
    private void downloadErrorView() {

        isDownloadErrorState = true;

        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Leaves the same state as downloadErrorView, so onStart and the progress handler treat a
     * low-power pause like an error.
     */
    private void downloadLowpowerPauseView() {

        isDownloadErrorState = true;

        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Undoes downloadErrorView: it clears the flag and shows the progress bar again. Only the
     * progress broadcast handler calls it, and only when the flag is set.
     */
    private void downloadView() {

        isDownloadErrorState = false;

        mProgressBar.setVisibility(View.VISIBLE);
        if (!OtaPolicyManager.getOtaPolicy(getMainActivity()).isUICanCancelDownload()) {
            OtaPolicyManager.getOtaPolicy(getMainActivity()).isABUpdate();
        }
    }

}
