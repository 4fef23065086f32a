/*
 * Device info whose model gets an underscore and the image code, e.g. X1 with NotSet gives
 * X1_NotSet.
 */
package com.lenovo.row.ota.core.a.device;

import android.content.Context;

public class DeviceInfoForAmx extends DeviceInfo {
    public DeviceInfoForAmx(Context context) {
        super(context);
        mOtaModel = mOtaModel + "_" + mEasyimageCode;
    }
}
