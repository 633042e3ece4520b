/*
 * Adapts a FacebookFacade to the IRSocialHelperBase callbacks: the constructor builds the facade,
 * and each overridden method forwards to it and translates its results. takeAccessToken wraps the
 * completion in an AuthListener whose success callbacks read the token back through accessToken,
 * so the facade must already report itself authorized when they fire. getAccountInfo maps the
 * returned profile JSON onto an IRSocialAccountInfo tagged FACEBOOK.
 */
package com.cynovel.indoorroute.social;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.cynovel.sociallib.common.AuthListener;
import com.cynovel.sociallib.facebook.FacebookFacade;

import org.json.JSONObject;

public class IRSocialFacebookHelper extends IRSocialHelperBase {

	/**
	 * Field list used when getAccountInfo receives null; picture.type(large) asks for a nested
	 * picture object, which the success handler reads from picture.data.url.
	 */
	private final String DEFAULT_PROFILE_FIELDS = "name, email, first_name, last_name, hometown, picture.type(large), id"; 
	private FacebookFacade mFacebook;
	
	public IRSocialFacebookHelper(Activity context, final String appID) {
		mFacebook = FacebookFacade.createFacebookFacade(context, appID);
	}



	@Override
	public IRSocialAccessToken accessToken(Context context) {
		// Returns null until the facade reports authorization, so callers can treat null as not
		// signed in.
		if (mFacebook.isAuthorized()) 
			return new IRSocialAccessToken(mFacebook.getAccessToken(), null);
		return null;
	}

	@Override
	public void takeAccessToken(Activity context, final AuthCompletionListener completion) {
		AuthListener o = new AuthListener() {

			@Override
			public void onAuthSucceed() {
				// Both success overloads ignore any passed token and rebuild it from the facade;
				// this accessToken ignores its context, so null is passed. Error code 0 with an
				// empty message marks success.
				if (completion != null)
					completion.completed(true, IRSocialManager.SOCIAL.FACEBOOK, 
							accessToken(null), 
							new IRError(0, ""));
			}

			@Override
			public void onAuthSucceed(String token) {
				if (completion != null)
					completion.completed(true, IRSocialManager.SOCIAL.FACEBOOK, 
							accessToken(null), 
							new IRError(0, ""));
			}

			@Override
			public void onAuthFail(String error) {
				// Failure reports no token and error code 1 carrying the facade's message.
				if (completion != null)
					completion.completed(false, IRSocialManager.SOCIAL.FACEBOOK, 
							null, 
							new IRError(1, error));
			}
			
		};
		
		mFacebook.authorize(context, o);
	}

	@Override
	public void getAccountInfo(String fields, final GetAccountInfoCompletionListener completion) {
		if (fields == null)
			fields = DEFAULT_PROFILE_FIELDS;
		mFacebook.getProfile(fields, new FacebookFacade.GetProfileCommandListener() {
			
			@Override
			public void succeded(String profile) {
				Log.i("FacebookHelper", "Response: " + profile);
				// If parsing yields null, the account is still delivered with only its social type
				// set.
				JSONObject json = IRSocialUtils.jsonObjectFromString(profile);
				IRSocialAccountInfo meInfo = new IRSocialAccountInfo(IRSocialManager.SOCIAL.FACEBOOK);
				if (json != null) {
					if (json.has("first_name"))
						meInfo.firstName = json.optString("first_name");
					if (json.has("last_name"))
						meInfo.lastName = json.optString("last_name");
					if (json.has("email"))
						meInfo.email = json.optString("email");
					if (json.has("hometown")) {
						JSONObject hometownJSON = json.optJSONObject("hometown"); 
						if (hometownJSON != null && hometownJSON.has("name"))
							meInfo.city = hometownJSON.optString("name");
					}
					// The avatar URL built from username is set first, so a picture.data.url
					// entry, when present, overrides it.
					if (json.has("username")) {
						meInfo.avatarUrl = "http://graph.facebook.com/" + json.optString("username") + "/picture?type=large";
					}
					if (json.has("picture")) {
						JSONObject pictureJSON = json.optJSONObject("picture");
						if (pictureJSON.has("data")) {
							JSONObject dataJSON = pictureJSON.optJSONObject("data");
							if (dataJSON != null && dataJSON.has("url")) {
								meInfo.avatarUrl = dataJSON.optString("url");
							}
						}
					}
				}
				
				if (completion != null)
					completion.completed(meInfo, null);
			}
			
			@Override
			public void failed() {
				// Failure is reported as a null account and a null error, so callers must test the
				// account, not the error.
				if (completion != null)
					completion.completed(null, null);
			}
		});
	}

	@Override
	public void logout(Context context) {
		mFacebook.logout(context);
	}

	@Override
	public void getFriends(final GetFriendsCompletionListener completion) {
		mFacebook.getFriends(new FacebookFacade.GetFriendsCommandListener() {
			
			@Override
			public void succeeded(String response) {
				Log.i("FacebookHelper", "Response: " + response);
				// Both outcomes report a null list with error code 1; the success response is only
				// logged.
				completion.completed(null, new IRError(1, ""));
			}
			
			@Override
			public void failed() {
				completion.completed(null, new IRError(1, ""));
			}
		});
	}

}
