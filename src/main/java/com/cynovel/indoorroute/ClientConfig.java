package com.cynovel.indoorroute;

import android.content.SharedPreferences;

import com.cynovel.indoorroute.app.BuildConfig;
import com.cynovel.indoorroute.utils.Tools;
import com.indoorroute.redsquare.R;

/**
 * The API server and the object (venue) the app shows, with the object's group. They live in the
 * default preferences under the keys the settings screen edits (setting_ip, setting_object,
 * setting_group); the build's PREF_SERVER_IP, PREF_OBJECT_ID and PREF_GROUP_ID are the defaults.
 */
public class ClientConfig
{
	/** Pause between two position requests of the tracker, ms. */
	public static long fetchDataPeriod = 1000;

	/**
	 * Stores the defaults of the settings not yet set, so the settings screen shows the values in
	 * use. A value set before (e.g. a server address pointing elsewhere) stays.
	 */
	public static void initialize()
	{
		store(false);
	}

	/** Puts the build's server, object and group back. */
	public static void resetSettings()
	{
		store(true);
	}

	private static void store(boolean overwrite)
	{
		SharedPreferences prefs = Tools.getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		put(prefs, editor, R.string.setting_ip, BuildConfig.PREF_SERVER_IP, overwrite);
		put(prefs, editor, R.string.setting_object, BuildConfig.PREF_OBJECT_ID, overwrite);
		put(prefs, editor, R.string.setting_group, BuildConfig.PREF_GROUP_ID, overwrite);
		editor.apply();
	}

	private static void put(SharedPreferences prefs, SharedPreferences.Editor editor, int keyRes, String value, boolean overwrite)
	{
		String key = Tools.getString(keyRes);
		if (overwrite || !prefs.contains(key))
			editor.putString(key, value);
	}

	/** Host (and port, when not 443) of the API server. */
	public static String getServerIP()
	{
		return Tools.getSettingString(R.string.setting_ip, BuildConfig.PREF_SERVER_IP);
	}

	/** The object's id; empty when none is chosen. */
	public static String getCurrentObjectID()
	{
		return Tools.getSettingString(R.string.setting_object, BuildConfig.PREF_OBJECT_ID);
	}

	public static void setCurrentObjectID(String id)
	{
		Tools.setSetting(R.string.setting_object, id);
	}

	public static String getObjectGroup()
	{
		return Tools.getSettingString(R.string.setting_group, BuildConfig.PREF_GROUP_ID);
	}
}
