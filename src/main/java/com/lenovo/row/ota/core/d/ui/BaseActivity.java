/*
 * Passes local broadcasts to activity subclasses for as long as the activity exists. onCreate lets
 * a subclass add actions to a fresh IntentFilter through registerMyListenIntent and then registers
 * one receiver with the app-wide LocalBroadcastManager. onDestroy unregisters that receiver. Each
 * matching broadcast goes to onMyIntent, which subclasses override; the base version only logs.
 */
package com.lenovo.row.ota.core.d.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lenovo.row.ota.core.a.android.Mylog;

public class BaseActivity extends Activity {
    LocalBroadcastManager mLocalBroadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mylog.setAppBaseContext(getApplicationContext());
        IntentFilter mIntentFilter = new IntentFilter();
        // The application context is used so the manager is the process-wide instance shared with
        // whoever sends the broadcasts.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        // Subclasses add their actions here, before registration; with no override the filter has
        // no actions and no broadcast matches.
        registerMyListenIntent(mIntentFilter);
        mLocalBroadcastManager.registerReceiver(mMyIntentReceiver, mIntentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the manager would keep holding the
        // receiver, which refers back to this activity.
        mLocalBroadcastManager.unregisterReceiver(mMyIntentReceiver);
        Mylog.w("onDestory");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Mylog.w("onLowMemory");
    }

    /**
     * Hands each local broadcast that matches the hook's filter to onMyIntent, from onCreate to
     * onDestroy.
     */
    private final BroadcastReceiver mMyIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            onMyIntent(c, intent);
        }
    };

    protected void registerMyListenIntent(IntentFilter mIntentFilter) {
    }

    protected void onMyIntent(Context c, Intent intent) {
        Mylog.d("onMyGetIntent");
    }
}
