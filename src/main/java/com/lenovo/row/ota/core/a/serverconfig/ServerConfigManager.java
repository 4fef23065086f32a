/*
 * Keeps one process-wide ServerConfig, loaded lazily from SharedPreferences on first request, and
 * every method takes the class lock. commit makes the given object the cached one before saving
 * it, so later getServerConfig calls return it.
 */
package com.lenovo.row.ota.core.a.serverconfig;

import android.content.Context;

import com.lenovo.row.ota.core.a.android.Mylog;

public class ServerConfigManager {

	public static ServerConfig sServerConfig = null;

	public synchronized static ServerConfig getServerConfig(Context context) {
		if (sServerConfig == null)
			sServerConfig = ServerConfig.fromSharedPreference(context.getApplicationContext());
		return sServerConfig;
	}

	public synchronized static ServerConfig fromJson(String json) {
		return ServerConfig.fromJson(json);
	}

	public synchronized static void commit(Context context, ServerConfig config) {
		if (sServerConfig != config) {
			Mylog.w("sServerConfig reference changed!!!!!!");
			sServerConfig = config;
		}
		config.commitToPersist(context);
	}

}
