/*
 * Reports whether an active network is connected, and whether that network is Wi-Fi or mobile, by
 * asking ConnectivityManager again at every call so that no result is cached.
 */
package com.lenovo.row.ota.core.a.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the active network from ConnectivityManager at each call.
 */
public class AndroidNetworkUtil {
    private final ConnectivityManager mConnectivityManager;

    public AndroidNetworkUtil(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isConnected() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isWiFiConnected() {
        return isConnectedOfType(ConnectivityManager.TYPE_WIFI);
    }

    public boolean isMobileConnected() {
        return isConnectedOfType(ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * No active network reads as not connected; only the active network's type is compared, so a
     * connected network that isn't the active one is not reported.
     */
    private boolean isConnectedOfType(int type) {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == type;
    }
}
