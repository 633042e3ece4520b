/*
 * Keeps the access token and user id in memory and in a private SharedPreferences file named
 * "vk-session". restore reads the stored values, defaulting to a null token and user id 0. save
 * and clear write with commit(), which waits until the values are written, and clear also resets
 * the fields, so the store reads as logged out.
 */
package com.cynovel.sociallib.vkontakte;

import android.content.Context;
import android.content.SharedPreferences;

final class VkontakteSessionStore {
	public String access_token;
	public long user_id;

	public void save(Context context) {
		String name = "vk-session";
		SharedPreferences saved_session = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = saved_session.edit();
		editor.putString("access_token", access_token);
		editor.putLong("user_id", user_id);
		editor.commit();
	}

	public void restore(Context context) {
		String name = "vk-session";
		SharedPreferences saved_session = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		access_token = saved_session.getString("access_token", null);
		user_id = saved_session.getLong("user_id", 0);
	}

	public void clear(Context context) {
		String name = "vk-session";
		SharedPreferences saved_session = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = saved_session.edit();
		editor.clear();
		editor.commit();
		access_token = null;
		user_id = 0;
	}
}
