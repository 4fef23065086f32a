/*
 * Creates a new ServerApi on each call; nothing is cached.
 */
package com.lenovo.row.ota.core.a.serverapi;

import android.content.Context;

public class ServerApiManager {

	public synchronized static ServerApi getServerApi(Context context) {
		return new ServerApi(context);
	}

}
