package com.cynovel.sociallib.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.AsyncTwitter;
import twitter4j.auth.AccessToken;

/**
 * Static helpers that keep the OAuth token and secret in a private SharedPreferences file; it
 * cannot be instantiated.
 */
final class TwitterSessionStore {

	private final static String PREFS_FILE_NAME = "twitter-session";
	
	private TwitterSessionStore() {}
	
	/**
	 * Save OAuth token in cache
	 * 
	 * @param {accessToken} AccessToken instance
	 * @param {context} Activity's context
	 * @return {boolean} 'True' if AccessToken was saved successfully, 'False' otherwise
	 */
	public static boolean save(AccessToken accessToken, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("twitter_token", accessToken.getToken());
		editor.putString("twitter_token_secret", accessToken.getTokenSecret());
		// commit writes synchronously and returns whether the write succeeded, which is passed
		// straight back to the caller.
		return editor.commit();
	}
	
	/**
	 * Restore OAuth token from previously saved TwitterSession
	 * 
	 * @param twitter
	 * @param context
	 * @return {boolean} 'True' if session was restored successfully, or 
	 *                  'False' if session does not exists
	 */
	public static boolean restore(AsyncTwitter twitter, Context context) {
		boolean restored = false;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		// When either value is missing, the twitter instance is left untouched and false is
		// returned.
		if (isValidSession(context)) {
			String token = prefs.getString("twitter_token", null);
			String tokenSecret = prefs.getString("twitter_token_secret", null);
			twitter.setOAuthAccessToken(new AccessToken(token, tokenSecret));
			restored = true;        
		}
		return restored;
	}
	
	/**
	 * Remove OAuth data (sign out)
	 * @param context
	 */
	public static void clear(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Removes every key in this preferences file, not only the two token entries; the commit
		// result is ignored.
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Check is saved TwitterSession or not
	 * @param context
	 * @return {boolean} 'True' if session exists, and 'False' otherwise
	 */
	public static boolean isValidSession(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		String token = prefs.getString("twitter_token", null);
		String tokenSecret = prefs.getString("twitter_token_secret", null);
		// A session is valid only when both the token and the secret are stored; either one alone
		// counts as no session.
		return !(token == null || tokenSecret == null);
	}
	
	/**
	 * Get OAuth access token from current session
	 * @param context
	 * @return OAuth access token from current Twitter session
	 */
	public static String getAccessToken(Context context) {
		// Returns null when no token has been stored.
		return context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
		              .getString("twitter_token", null);
	}
	
	/**
	 * Get OAuth access token secret from current session
	 * @param context
	 * @return OAuth access token secret from current Twitter session
	 */
	public static String getAccessTokenSecret(Context context) {
		return context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
		              .getString("twitter_token_secret", null);
	}

}
