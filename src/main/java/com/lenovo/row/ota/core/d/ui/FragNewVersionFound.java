/*
 * Shows the screen offered when a new OTA package has been found, with its version text, release
 * notes, a download button and a low-space tip. onCreateView builds the views and enables or
 * disables the button from free storage and network state. It also picks the click behaviour:
 * Wi-Fi-only devices start the download directly, while others may first open a
 * network-confirmation dialog. Local broadcasts registered in registerMyListenIntent then reach
 * onMyIntent, which flips the same tip and button state as conditions change. onStart fills the
 * version texts and reloads the notes from the "otaPackageBrief" preferences.
 */
package com.lenovo.row.ota.core.d.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.ota.R;
import com.lenovo.row.ota.core.a.android.AndroidDevice;
import com.lenovo.row.ota.core.a.android.AndroidNetworkUtil;
import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.device.DeviceInfoManager;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageManager;
import com.lenovo.row.ota.core.a.util.FileUtil;
import com.lenovo.row.ota.core.b.plugin.EventPluginManager;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.c.ui.tool.UiStringUtil;
import com.lenovo.row.ota.core.d.notification.NotificationCenterManager;
import com.lenovo.row.ota.core.d.receiver.OtaBroadCastReceiver;
import com.lenovo.row.ota.core.d.services.ServiceController;
import com.lenovo.row.ota.utils.SysProp;

public class FragNewVersionFound extends BaseFragment {

    private TextView mNewVersionNumber;

    private TextView mNewVersionContent;

    private Button mDownloadNewVersion;

    private TextView mNewVersionTitle;

    private TextView mLowSpaceTips;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Called before any view work, as the first step each time the view is built.
        OtaBroadCastReceiver.bindServiceInvoked();
        View v = inflater.inflate(R.layout.fragment_new_version_found, container, false);
        mNewVersionNumber = (TextView) v.findViewById(R.id.text_new_version_number);
        mNewVersionContent = (TextView) v.findViewById(R.id.text_new_version_content);
        mDownloadNewVersion = (Button) v.findViewById(R.id.btn_download_new_version);
        mNewVersionTitle = (TextView) v.findViewById(R.id.text_new_version);
        mLowSpaceTips = (TextView) v.findViewById(R.id.low_space_tips);

        // In the ROW region the zui_text view is hidden. A missing view or any other exception is
        // printed and view building continues.
        if (SysProp.getRegion().equals(SysProp.Region.ROW)) {
            try {
                View zuiText = v.findViewById(R.id.zui_text);
                zuiText.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // The logo is optional in the layout, so a null lookup skips the animation instead of
            // failing.
            ImageView zuiLogo = (ImageView) v.findViewById(R.id.zui_logo);
            if (null != zuiLogo) {
                zuiLogo.setBackgroundResource(R.drawable.logo_anim);
                AnimationDrawable animationDrawable = (AnimationDrawable) zuiLogo.getBackground();
                animationDrawable.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The "12G" in the tip and the 12288 threshold below are separate literals, so changing
        // one does not update the other.
        mLowSpaceTips.setText(getString(R.string.clean_up_normal, "12G"));
        if (OtaPolicyManager.getOtaPolicy(getActivity()).isHigLevelOtaPackage())
            mNewVersionTitle.setText(R.string.text_new_important_version);

        // -1 means the free space could not be read
        if (FileUtil.readSDCard() > 12288L || FileUtil.readSDCard() == -1L) {
            mLowSpaceTips.setVisibility(View.GONE);

            // With enough space, the button state depends only on connectivity: disconnected gives
            // 0.6 alpha and disabled, connected gives full alpha and enabled.
            if (!new AndroidNetworkUtil(getActivity()).isConnected()) {
                mDownloadNewVersion.setAlpha(0.6f);
                mDownloadNewVersion.setEnabled(false);
            } else {
                mDownloadNewVersion.setAlpha(1.f);
                mDownloadNewVersion.setEnabled(true);
            }
        } else {
            // In the low-space case the button is always disabled. A high-level package
            // additionally opens the clean-up dialog in a new task, and any other package posts a
            // clean-tips notification instead.
            mLowSpaceTips.setVisibility(View.VISIBLE);
            mDownloadNewVersion.setAlpha(0.6f);
            mDownloadNewVersion.setEnabled(false);
            if (OtaPolicyManager.getOtaPolicy(getActivity()).isHigLevelOtaPackage()) {
                Intent intent = new Intent(getActivity(), OtaDialogActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle bundle = new Bundle();
                bundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_CLEAN_UP);
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            } else
                NotificationCenterManager.getNotificationCenter(getActivity()).showCleanTipsNotification();
        }

        // Each time the view is built, any paused-download flag in the policy is cleared.
        OtaPolicyManager.getOtaPolicy(getActivity()).setPauseDownload(false);

        if (AndroidDevice.isWifiOnlyDevice(getActivity())) {
            Mylog.d("Wifi Only Device, No need select download type!!!");
            mDownloadNewVersion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startDownloadFrag();
                }
            });
        } else {

            Mylog.d("Phone Device, select download type!!!");
            mDownloadNewVersion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AndroidNetworkUtil tAndroidNetworkUtil = new AndroidNetworkUtil(getMainActivity());
                    // The confirmation dialog is launched only when mobile data is the sole
                    // connection and the policy does not allow automatic LTE download.
                    if (tAndroidNetworkUtil.isMobileConnected() && !tAndroidNetworkUtil.isWiFiConnected() && !OtaPolicyManager.getOtaPolicy(getActivity()).isCSDK_AUTO_DOWNLOAD_LTE()) {

                        Mylog.d("mobile connected only");
                        showConfirmNetworkDialog();
                    }

                    startDownloadFrag();
                }
            });
        }

        return v;
    }

    private void showConfirmNetworkDialog() {
        Intent intent = new Intent(getActivity(), OtaDialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_CONFIRM_NETWORK);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
    }

    /**
     * Shows the downloading fragment and reports the user's download click with device info and
     * the last saved package info. If the hosting activity is not a MainActivity, only an error is
     * logged.
     */
    private void startDownloadFrag() {
        MainActivity mMainActivity = getMainActivity();

        if (mMainActivity != null) {
            mMainActivity.showDownloadingFrag();
            EventPluginManager.getInstance().userClickedDownloadPackage(DeviceInfoManager.getDeviceInfo(getActivity()), OtaPackageManager.getLastSavedPackageInfo(getActivity()));
        } else
            Mylog.e("getMainActivity return NULL");
    }

    @Override
    protected void registerMyListenIntent(IntentFilter INativeIntentFilter) {
        // Each of these six actions has a matching branch in onMyIntent. An action added here
        // without one there is received but ignored.
        INativeIntentFilter.addAction("localintent.download.start");
        INativeIntentFilter.addAction("localintent.download.low.space");
        INativeIntentFilter.addAction("localintent.download.enough.space");
        INativeIntentFilter.addAction("localintent.network.connected");
        INativeIntentFilter.addAction("localintent.no.network");
        INativeIntentFilter.addAction("localintent.refresh.log");
    }

    @Override
    protected void onMyIntent(Context INativeContext, Intent INativeIntent) {
        String aLocalIntent = INativeIntent.getAction();
        Mylog.d(aLocalIntent);

        // The checks are separate ifs rather than else-ifs, but each compares against a distinct
        // literal, so at most one branch runs per intent.
        if ("localintent.download.start".equals(aLocalIntent)) {
            Mylog.d("LOCAL_EVT_DOWNLOAD_START");
            startDownloadFrag();
        }

        if ("localintent.download.low.space".equals(aLocalIntent)) {
            mLowSpaceTips.setVisibility(View.VISIBLE);
            mDownloadNewVersion.setAlpha(0.6f);
            mDownloadNewVersion.setEnabled(false);
        }

        // Enough space hides the tip but re-enables the button only when the network is connected;
        // otherwise the button keeps its current state.
        if ("localintent.download.enough.space".equals(aLocalIntent)) {
            mLowSpaceTips.setVisibility(View.GONE);

            if (new AndroidNetworkUtil(getActivity()).isConnected()) {
                mDownloadNewVersion.setAlpha(1.f);
                mDownloadNewVersion.setEnabled(true);
            }
        }

        // The button is re-enabled only if more than 12288 is reported free. A -1 reading
        // (unreadable) leaves the button unchanged here, unlike in onCreateView.
        if ("localintent.network.connected".equals(aLocalIntent))
            if (FileUtil.readSDCard() > 12288L) {
                mDownloadNewVersion.setAlpha(1.f);
                mDownloadNewVersion.setEnabled(true);
            }

        if ("localintent.no.network".equals(aLocalIntent)) {
            mDownloadNewVersion.setAlpha(0.6f);
            mDownloadNewVersion.setEnabled(false);
        }

        if ("localintent.refresh.log".equals(aLocalIntent)) {
            // Reloads the release notes from the same preferences file and key that onStart uses,
            // with an empty string when the key is missing.
            SharedPreferences tSharedPreferences = getMainActivity().getSharedPreferences("otaPackageBrief", Context.MODE_PRIVATE);
            mNewVersionContent.setText(tSharedPreferences.getString("NewVersionContent", ""));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The package-info check runs first, before the service is started and the texts are
        // filled.
        ifPackageInfoIlegalStopAndReset();
        Mylog.d("frag new version found onStart()");

        ServiceController.startNewVersionFound(getActivity());

        SharedPreferences tSharedPreferences = getMainActivity().getSharedPreferences("otaPackageBrief", Context.MODE_PRIVATE);
        new UiStringUtil(getActivity()).getSizeStringOfMb(tSharedPreferences.getLong("size", 0));

        // The notes are set from preferences after showPackageInfoText, so the stored
        // "NewVersionContent" is what mNewVersionContent shows at the end.
        showPackageInfoText(mNewVersionNumber, mNewVersionContent);

        mNewVersionContent.setText(tSharedPreferences.getString("NewVersionContent", ""));
    }
}
