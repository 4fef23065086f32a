/*
 * Returns a new FuseDevice on each call as the storage implementation.
 */
package com.lenovo.row.ota.core.a.storage;

import android.content.Context;

public class StorageInfoManager {

	public static StorageInfoInterface getStorageInfo(Context context) {
		return new FuseDevice(context);
	}
}
