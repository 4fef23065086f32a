/*
 * Registers this package for push delivery by broadcasting the register action with the SID, the
 * package name and a push level of zero.
 */
package com.lenovo.row.ota.extra.lib.lsf;

import android.content.Context;
import android.content.Intent;

public class RegisterUtil {

    public static void register(Context context) {

        Intent intent = new Intent();
        intent.setAction(Constants.PUSH_REGISTER);
        intent.putExtra("sid", Constants.SID);
        intent.putExtra("package_name", Constants.PACKAGE);
        intent.putExtra("push_level",0);

        context.sendBroadcast(intent);
    }

}
