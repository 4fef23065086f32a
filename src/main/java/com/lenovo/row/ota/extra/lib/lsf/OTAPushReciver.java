package com.lenovo.row.ota.extra.lib.lsf;

import android.content.Context;

/**
 * Receives push broadcasts, but the message body is not used.
 */
public class OTAPushReciver extends PushReciver {

    @Override
    public void onReceiveData(Context context, String pushMessage) {
        // default, no need to deal with pushMessage
    }

}
