/*
 * Holds server-issued settings, filled from a JSON reply with Gson or from SharedPreferences, and
 * writes them back to SharedPreferences. Field names serve as the JSON keys, and each field maps
 * to one preference key with a "server_" prefix. The defaults in the field initializers and in
 * fromSharedPreference are the same values. Typed accessors turn the free-form mode strings into
 * enums.
 */
package com.lenovo.row.ota.core.a.serverconfig;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lenovo.row.ota.core.a.android.Mylog;

public class ServerConfig {
	private static final String SERVER_CONFIG_PREFERENCE_NAME = "lenovo_ota_row_server_config";
	/**
	 * Gson matches these field names against JSON keys, so renaming a field drops that value from
	 * server replies; a key missing from the JSON keeps the initializer value, because Gson builds
	 * the object through the no-arg constructor.
	 */
	String apps_update_enable = "disable";
	int apps_notifacation = 7;
	boolean apps_noti_autocancel = true;
	int rom_notifacation = 7;
	boolean rom_noti_autocancel = true;
	int query_frequency = 7;
	String download_mode = "default";
	String update_mode = "default";
	String releasenote_mode = "plaintext";
	String notification_text = "";
	String forum_url = "";
	String fuse_precept = "not_fuse";
	String event_report_upload = "enable";

	ServerConfig() {
	}

	/**
	 * A type mismatch such as "query_frequency":"weekly" makes Gson throw, and ServerApi turns
	 * that into a parse error.
	 */
	public static ServerConfig fromJson(String json) {
		return new Gson().fromJson(json, ServerConfig.class);
	}

	void commitToPersist(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SERVER_CONFIG_PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("server_apps_update_enable", apps_update_enable);
		editor.putInt("server_apps_notifacation", apps_notifacation);
		editor.putBoolean("server_apps_noti_autocancel", apps_noti_autocancel);
		editor.putInt("server_rom_notifacation", rom_notifacation);
		editor.putBoolean("server_rom_noti_autocancel", rom_noti_autocancel);
		editor.putInt("server_query_frequency", query_frequency);
		editor.putString("server_download_mode", download_mode);
		editor.putString("server_update_mode", update_mode);
		editor.putString("server_releasenote_mode", releasenote_mode);
		editor.putString("server_notification_text", notification_text);
		editor.putString("server_forum_url", forum_url);
		editor.putString("server_fuse_precept", fuse_precept);
		editor.putString("server_event_report_upload", event_report_upload);
		// commit writes synchronously, so the values are saved by the time this method returns.
		editor.commit();
	}

	/**
	 * Keys and defaults must mirror commitToPersist and the field initializers. If a stored value
	 * has another type, the getter throws ClassCastException: fields read before it keep their
	 * stored values and the rest keep defaults, e.g. a string under server_query_frequency leaves
	 * the apps and rom settings loaded but query_frequency and every later field at defaults.
	 */
	static ServerConfig fromSharedPreference(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SERVER_CONFIG_PREFERENCE_NAME, Context.MODE_PRIVATE);
		ServerConfig config = new ServerConfig();
		try {
			config.apps_update_enable = prefs.getString("server_apps_update_enable", "disable");
			config.apps_notifacation = prefs.getInt("server_apps_notifacation", 7);
			config.apps_noti_autocancel = prefs.getBoolean("server_apps_noti_autocancel", true);
			config.rom_notifacation = prefs.getInt("server_rom_notifacation", 7);
			config.rom_noti_autocancel = prefs.getBoolean("server_rom_noti_autocancel", true);
			config.query_frequency = prefs.getInt("server_query_frequency", 7);
			config.download_mode = prefs.getString("server_download_mode", "default");
			config.update_mode = prefs.getString("server_update_mode", "default");
			config.releasenote_mode = prefs.getString("server_releasenote_mode", "plaintext");
			config.notification_text = prefs.getString("server_notification_text", "");
			config.forum_url = prefs.getString("server_forum_url", "");
			config.fuse_precept = prefs.getString("server_fuse_precept", "not_fuse");
			config.event_report_upload = prefs.getString("server_event_report_upload", "enable");
		} catch (ClassCastException e) {
			Mylog.d("e");
		}
		return config;
	}

	public enum DOWNLOAD_MODE {
		NORMAL, WIFIAUTO
	}

	public enum UPDATE_MODE {
		NORMAL, COUNT_DOWN_CANCEL, COUNT_DOWN_NOT_CANCEL
	}

	public int getRomNotificationIntervalDay() {
		return rom_notifacation;
	}

	public int getQueryNewVersionIntervalDay() {
		return query_frequency;
	}

	public boolean istRomNotificaionCancelable() {
		return rom_noti_autocancel;
	}

	public UPDATE_MODE getUpdateMode() {
		// Matching ignores case, so "CountDownCancel" gives COUNT_DOWN_CANCEL; any other value,
		// including "default" or null, gives NORMAL. getDownloadMode works the same way with
		// "wifiauto".
		if ("countdowncancel".equalsIgnoreCase(update_mode)) {
			return UPDATE_MODE.COUNT_DOWN_CANCEL;
		} else if ("countdownnotcancel".equalsIgnoreCase(update_mode)) {
			return UPDATE_MODE.COUNT_DOWN_NOT_CANCEL;
		}
		return UPDATE_MODE.NORMAL;
	}

	public DOWNLOAD_MODE getDownloadMode() {
		if ("wifiauto".equalsIgnoreCase(download_mode)) {
			return DOWNLOAD_MODE.WIFIAUTO;
		} else {
			return DOWNLOAD_MODE.NORMAL;
		}
	}

}
