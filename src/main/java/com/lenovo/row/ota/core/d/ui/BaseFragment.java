/*
 * Base for fragments that hear local broadcasts only while started, plus shared progress-dialog
 * and package-info helpers. onStart registers mReceiver with a filter that subclasses fill in
 * registerMyListenIntent, and onStop unregisters it. A broadcast reaches onMyIntent only if the
 * fragment is visible when it arrives. The helpers cast the host to MainActivity and read the
 * package summary kept in the otaPackageBrief preferences.
 */
package com.lenovo.row.ota.core.d.ui;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.c.ui.tool.UiStringUtil;

import zui.app.ProgressDialogX;
import zui.platform.R;

public class BaseFragment extends Fragment {
    LocalBroadcastManager mLocalBroadcastManager;

    @Override
    public void onStart() {
        Mylog.d("onStart");
        super.onStart();
        // The manager is fetched once. On a later start the receiver is unregistered first, so a
        // start without a stop in between never leaves it registered twice.
        if (mLocalBroadcastManager == null) {
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        } else {
            mLocalBroadcastManager.unregisterReceiver(mReceiver);
        }
        IntentFilter mIntentFilter = new IntentFilter();
        // The filter is rebuilt on every start, so a subclass may choose different actions each
        // time.
        registerMyListenIntent(mIntentFilter);
        mLocalBroadcastManager.registerReceiver(mReceiver, mIntentFilter);
    }


    @Override
    public void onStop() {
        Mylog.d("onStop");
        if (mLocalBroadcastManager != null) {
            mLocalBroadcastManager.unregisterReceiver(mReceiver);
        }
        super.onStop();
    }

    protected void registerMyListenIntent(IntentFilter mIntentFilter) {
    }


    class MyLocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Broadcasts that arrive while the fragment is hidden are dropped, not queued for
            // later.
            if (isVisible()) {
                onMyIntent(c, intent);
            } else {
                Mylog.w("Fragement not visible");
            }
        }
    }

    protected void onMyIntent(Context c, Intent intent) {
        Mylog.d("onMyGetIntent");
    }

    BroadcastReceiver mReceiver = new MyLocalBroadcastReceiver();

    //获取MainActivity
    protected MainActivity getMainActivity() {
        // Throws ClassCastException if the host is another activity type; returns null once the
        // fragment is detached.
        MainActivity activity = (MainActivity) getActivity();
        return activity;
    }

    private ProgressDialogX mProgressDialog;

    /**
     * One dialog is created and reused; each call resets its title and message, and back or
     * outside taps cannot cancel it.
     */
    void showProgressDialog(int resId) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialogX(getActivity());
        }
        mProgressDialog.setCancelable(false);
        mProgressDialog.setTitle(getString(R.string.app_name));
        mProgressDialog.setMessage(getString(resId));
        mProgressDialog.show();
    }

    void dissmissProgressDialog() {
        // Does nothing if no dialog was ever created or it is already hidden.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    void ifPackageInfoIlegalStopAndReset() {
        if (getActivity() == null) {
            Mylog.w("getActivity is null");
            return;
        }
    }

    void showPackageInfoText(TextView newVersionNumber, TextView otaPackageSize) {
        SharedPreferences sp = getMainActivity().getSharedPreferences("otaPackageBrief", Context.MODE_PRIVATE);
        UiStringUtil mUiStringUtil = new UiStringUtil(getActivity());
        // Missing keys fall back to size 0, a stable build and an empty version string.
        long size = sp.getLong("size", 0);
        boolean isDev = sp.getBoolean("isDev", false);
        String versionNumber = sp.getString("NewVersionNumber", "");
        String versionNumberTmp = getString(com.lenovo.ota.R.string.stable_version, versionNumber);
        if (isDev) {
            versionNumberTmp = getString(com.lenovo.ota.R.string.development_version, versionNumber);
        }

        // A size of 0 means unknown, so only the version text is shown; any other size is appended
        // as MB text after a space.
        if (size == 0) {
            newVersionNumber.setText(versionNumberTmp);
        } else {
            newVersionNumber.setText(versionNumberTmp + " " + mUiStringUtil.getSizeStringOfMb(size));
        }
    }
}
