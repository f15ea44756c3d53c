/*
 * Static wrapper over the app's default SharedPreferences. Typed getters fall back to fixed
 * defaults (false, "", 0, 0f, 0L) or to a default the caller supplies. Overloaded set methods
 * write each value through one shared editor with apply. The key constants name the settings that
 * other code reads and writes.
 */
package com.ralrotro.vpn.Util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralrotro.vpn.MyApplication;

public class PreferenceHelper {
	public static String SETTINGS_START_ON_BOOT = "start_on_boot";
	public static String SETTINGS_AUTO_DISCONNECT = "auto_disconnect";
	public static String SETTINGS_AUTO_RECONNECT = "auto_reconnect";
	public static String SETTINGS_TCP_MODE = "tcp_mode";

	public static String CONNECTION_SHADOWSOCKS_PROFILE = "ssProfileName";

	public static String APP_STATUS_DESTROYED = "app_status_destroyed";

	/**
	 * Both prefs and editor are created when the class loads, using MyApplication's context, so
	 * that context must exist first. Every set call reuses this single editor.
	 */
	static SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
	static SharedPreferences.Editor editor = prefs.edit();

	public static boolean getBoolean(String key) {
		return prefs.getBoolean(key, false);
	}

	public static boolean getBoolean(String key, boolean defaultBoolean) {
		return prefs.getBoolean(key, defaultBoolean);
	}

	public static String getString(String key) {
		return prefs.getString(key, "");
	}

	public static String getString(String key, String defaultString) {
		return prefs.getString(key, defaultString);
	}

	public static int getInt(String key) {
		return prefs.getInt(key, 0);
	}

	public static int getInt(String key, int defaultInt) {
		return prefs.getInt(key, defaultInt);
	}

	public static float getFloat(String key) {
		return prefs.getFloat(key, 0f);
	}

	public static float getFloat(String key, float defaultFloat) {
		return prefs.getFloat(key, defaultFloat);
	}

	public static long getLong(String key) {
		return prefs.getLong(key, 0l);
	}

	public static long getLong(String key, long defaultLong) {
		return prefs.getLong(key, defaultLong);
	}

	/**
	 * apply updates the in-memory map at once and writes to disk in the background, so a get right
	 * after a set already sees the new value.
	 */
	public static void set(String key, boolean value) {
		editor.putBoolean(key, value).apply();
	}

	public static void set(String key, String value) {
		editor.putString(key, value).apply();
	}

	public static void set(String key, int value) {
		editor.putInt(key, value).apply();
	}

	public static void set(String key, float value) {
		editor.putFloat(key, value).apply();
	}

	public static void set(String key, long value) {
		editor.putLong(key, value).apply();
	}
}
