/*
 * Base broadcast receiver for push messages: only intents whose action equals SID reach
 * onReceiveData, with the "body" extra passed as the message.
 */
package com.lenovo.row.ota.extra.lib.lsf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lenovo.row.ota.core.a.android.Mylog;

public abstract class PushReciver extends BroadcastReceiver {
    protected static final String TAG = "PushReciver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Mylog.i(TAG + ",onReceive action:" + action);
        if (Constants.SID.equals(action)) {
            // pushMessage may be null when the intent carries no body extra.
            String pushMessage = intent.getStringExtra("body");
            Mylog.i(TAG + ",receive PT action");
            onReceiveData(context, pushMessage);
        }
    }

    public abstract void onReceiveData(Context context, String pushMessage);
}
