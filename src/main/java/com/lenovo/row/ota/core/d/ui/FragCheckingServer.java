/*
 * Shows the "checking for updates" screen: it displays the installed version, starts a server
 * query through ServiceController and updates the status text from local broadcasts the query
 * sends back. Every onStart and every press of the check button runs checkingVersion. That method
 * may hand control to the new-version screen when a found update is already recorded. It skips the
 * query during reboot-install mode or just after a failed install. Button alpha marks progress:
 * 0.6 while a query runs, and 1.0 after a no-update result, a network error or a reconnect. Update
 * results are read from the "otaPackageBrief" preferences rather than from the broadcast itself.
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
import android.widget.Toast;

import com.lenovo.ota.R;
import com.lenovo.row.ota.core.a.android.MySystemProp;
import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.device.DeviceInfoManager;
import com.lenovo.row.ota.core.a.workflow.WorkFlow;
import com.lenovo.row.ota.core.a.workflow.WorkFlowManager;
import com.lenovo.row.ota.core.b.plugin.EventPluginManager;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.d.receiver.OtaBroadCastReceiver;
import com.lenovo.row.ota.core.d.services.ServiceController;
import com.lenovo.row.ota.utils.SysProp;

public class FragCheckingServer extends BaseFragment {

    private Button mButton;
    private TextView mCurrentVersion;
    private TextView mCurrentVersionContent;
    private Button mButtonMask;


    public FragCheckingServer() {
        super();
        Mylog.d("FragCheckingServer()");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {


        View returnView = inflater.inflate(R.layout.fragment_checking_new_version, container, false);

        mCurrentVersion = (TextView) returnView.findViewById(R.id.current_version);
        mCurrentVersionContent = (TextView) returnView.findViewById(R.id.current_version_content);

        mButton = (Button) returnView.findViewById(R.id.checking_textNotice);

        // Only the ROW region hides this view, and the layout must contain it or the call throws.
        if (SysProp.getRegion().equals(SysProp.Region.ROW)) {
            View zuiTxt = (View) returnView.findViewById(R.id.zui_text);
            zuiTxt.setVisibility(View.GONE);
        }

        // The logo animation is optional: a missing view is skipped, and any failure, such as a
        // background that is not an AnimationDrawable, is only printed so the view is still
        // returned.
        try {
            ImageView svImageView = (ImageView) returnView.findViewById(R.id.zui_logo);
            if (svImageView != null) {
                svImageView.setBackgroundResource(R.drawable.logo_anim);
                AnimationDrawable anim = (AnimationDrawable) svImageView.getBackground();
                anim.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The first label uses the internal version. checkingVersion later replaces it with
        // ro.external.version.code, which falls back to the same internal version.
        if (SysProp.getVerisonTypeDev()) {
            mCurrentVersionContent.setText(getString(R.string.development_version, SysProp.getInternalVerison()));
        } else {
            mCurrentVersionContent.setText(getString(R.string.stable_version, SysProp.getInternalVerison()));
        }

        mCurrentVersionContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap on the version text is forwarded to the host activity's
                // clickCountCallBack.
                getMainActivity().clickCountCallBack();
            }
        });

        // Reports a check event with the device info once per view creation, not on later retries.
        EventPluginManager.getInstance().userClickedCheckNewVersion(DeviceInfoManager.getDeviceInfo(getActivity()));

        mButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // After a network error the toast repeats the message, then the retry goes ahead
                // anyway. The state is reset to INIT first, so checkingVersion does not jump to
                // the new-version screen on a stale NEW_VERSION_FOUND.
                if (mCurrentVersion.getText().equals(getText(R.string.text_server_or_network_error))) {
                    Toast.makeText(getActivity(), R.string.text_server_or_network_error, Toast.LENGTH_SHORT).show();
                }
                WorkFlowManager.updateCurrentStat(getActivity(), WorkFlow.INIT);
                checkingVersion();
            }
        });

        return returnView;
    }

    @Override
    public void onStart() {
        Mylog.d("onStart()");

        super.onStart();
        // Runs on each start, so returning to this screen repeats the check.
        checkingVersion();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    private void checkingVersion() {
        MainActivity act = getMainActivity();
        boolean isRebootInstallMode;
        // Without a MainActivity host, reboot-install mode is taken as off.
        if (act != null) {
            isRebootInstallMode = act.getRebootInstallMode();
        } else {
            Mylog.e("getMainActivity return NULL");
            isRebootInstallMode = false;
        }

        Mylog.d("onResume() isRebootInstallMode " + isRebootInstallMode);

        // An update recorded in preferences counts only while the workflow is still
        // NEW_VERSION_FOUND. In that case the new-version screen is shown, but the code below
        // still runs.
        boolean hadNewVersion = getActivity().getSharedPreferences(
                "otaPackageBrief", Context.MODE_PRIVATE).getBoolean(
                "isUpdateFound", false);

        if (hadNewVersion && WorkFlowManager.getCurrentStat(getActivity()) == WorkFlow.NEW_VERSION_FOUND) {
            handleQueryNewVersionFound();
        }

        SharedPreferences preferences = getActivity().getSharedPreferences("SERVICE_START", Context.MODE_PRIVATE);
        // installFailTime defaults to 0, so with no recorded failure the difference is the current
        // epoch time in milliseconds, far above 5000, and the query runs. A failure stored 3000 ms
        // ago gives 3000 < 5000, so the query is skipped.
        long installFailTime = preferences.getLong("install_fail_time", 0);

        Mylog.e("installFailTime - installFailTime: " + (System.currentTimeMillis() - installFailTime));
        // No server check in reboot-install mode or within 5 seconds of a failed install
        if (isRebootInstallMode || System.currentTimeMillis() - installFailTime < 5 * 1000) {
            // In the skip path the screen reports up to date and restores full button alpha
            // without contacting the server.
            refresh();
            mCurrentVersion.setText(getText(R.string.text_device_up_to_date));
            if (SysProp.getVerisonTypeDev()) {
                mCurrentVersionContent.setText(getString(R.string.development_version, MySystemProp.getInstance().getProperty("ro.external.version.code", SysProp.getInternalVerison())));
            } else {
                mCurrentVersionContent.setText(getString(R.string.stable_version, MySystemProp.getInstance().getProperty("ro.external.version.code", SysProp.getInternalVerison())));
            }
        } else {
            checkingNewVersion();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The four actions added here are the only ones onMyIntent handles; any other action has no
     * effect there.
     */
    @Override
    protected void registerMyListenIntent(IntentFilter filter) {
        filter.addAction("localintent.query.version.network.error");
        filter.addAction("localintent.query.version.server.error");
        filter.addAction("localintent.query.version.success");
        filter.addAction("localintent.network.connected");
    }

    @Override
    protected void onMyIntent(Context context, Intent intent) {
        String action = intent.getAction();
        Mylog.d(action);
        if ("localintent.query.version.network.error".equals(action)) {
            handleQueryNetworkError();
        } else if ("localintent.network.connected".equals(action)) {
            // A reconnect restores the button and resets the status to up to date without starting
            // a new query.
            mButton.setAlpha(1.0F);
            if (mButton != null && mCurrentVersion != null) {
                mCurrentVersion.setText(getText(R.string.text_device_up_to_date));
                refresh();
            }
        } else if ("localintent.query.version.server.error".equals(action)) {
            handleQueryServerError();
        } else if ("localintent.query.version.success".equals(action)) {
            // The success broadcast carries no result itself; the found flag is read from the same
            // preferences that checkingVersion uses.
            SharedPreferences brief = context.getSharedPreferences("otaPackageBrief", Context.MODE_PRIVATE);
            boolean isUpdateFound = brief.getBoolean("isUpdateFound", false);
            if (isUpdateFound) {
                handleQueryNewVersionFound();
            } else {
                handleNoNewVersionFound();
            }
        }
    }

    /**
     * A network error resets the workflow to INIT and re-enables the button. This message is the
     * text the button click compares to decide whether to show the toast.
     */
    private void handleQueryNetworkError() {
        mCurrentVersion.setText(getText(R.string.text_server_or_network_error));
        WorkFlowManager.updateCurrentStat(getActivity(), WorkFlow.INIT);
        mButton.announceForAccessibility(getText(R.string.btn_check_server));
        mButton.setAlpha(1.0F);

    }

    /**
     * A server error sets its own message and resets the state, but leaves the button alpha as it
     * was set when the query began.
     */
    private void handleQueryServerError() {
        mCurrentVersion.setText(getText(R.string.text_query_server_error));
        WorkFlowManager.updateCurrentStat(getActivity(), WorkFlow.INIT);
        mButton.announceForAccessibility(getText(R.string.btn_check_server));

    }

    private void checkingNewVersion() {
        // Marks the service bind in the receiver before the query. The button dims to 0.6 until a
        // result handler restores it.
        OtaBroadCastReceiver.bindServiceInvoked();
        mCurrentVersion.setText(getText(R.string.checking_server_text));

        mButton.setAlpha(0.6F);


        if (SysProp.getVerisonTypeDev()) {
            mCurrentVersionContent.setText(getString(R.string.development_version, MySystemProp.getInstance().getProperty("ro.external.version.code", SysProp.getInternalVerison())));
        } else {
            mCurrentVersionContent.setText(getString(R.string.stable_version, MySystemProp.getInstance().getProperty("ro.external.version.code", SysProp.getInternalVerison())));
        }


        OtaPolicy policy = OtaPolicyManager.getOtaPolicy(getActivity());
        // When the policy disables update checks, the screen shows the latest-version status at
        // once and no service is started.
        if (!policy.isCSDK_CHECKING_UPDATE_ENABLE()) {
            handleNoNewVersionFound();
            return;
        }

        // Results come back asynchronously as the broadcasts registered in registerMyListenIntent.
        ServiceController.startCheckNewVersion(getActivity());
    }

    /**
     * Leaves this screen for the new-version one; without a MainActivity host only an error is
     * logged.
     */
    private void handleQueryNewVersionFound() {
        MainActivity act = getMainActivity();
        if (act != null) {
            act.showFragNewVersionFound();
        } else {
            Mylog.e("getMainActivity return NULL");
        }

    }


    /**
     * Treats no update as a finished check: the workflow goes back to INIT and the button is
     * re-enabled.
     */
    private void handleNoNewVersionFound() {
        mCurrentVersion.setText(getText(R.string.latest_version));
        WorkFlowManager.updateCurrentStat(getActivity(), WorkFlow.INIT);
        refresh();
    }

    /**
     * Shared end-of-query step: it announces the check action for accessibility and restores full
     * alpha.
     */
    private void refresh() {
        mButton.announceForAccessibility(getText(R.string.btn_check_server));
        mButton.setAlpha(1.0F);
    }
}
