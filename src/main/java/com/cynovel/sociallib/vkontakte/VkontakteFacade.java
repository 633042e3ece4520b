/*
 * Gives callers login, logout and VK requests over one session store that is shared with the login
 * dialog, so the dialog's writes are seen here. The factory restores the saved session and builds
 * the Api client when a token is present; a successful login rebuilds the client through
 * localAuthListener. getProfile, getFriends and both postToWall variants each start a new thread,
 * make blocking Api calls, and hand the result or failure to their listener through
 * Tools.runOnUiThread. inviteFriend instead blocks the caller. Each request uses vkApi, which
 * stays null until a token exists.
 */
package com.cynovel.sociallib.vkontakte;

import android.content.Context;

import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.sociallib.common.AuthListener;
import com.cynovel.sociallib.common.PostResultListener;
import com.perm.kate.api.Api;
import com.perm.kate.api.City;
import com.perm.kate.api.KException;
import com.perm.kate.api.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONException;

public class VkontakteFacade {
	/**
	 * Comma-separated profile fields used by the one-argument getProfile.
	 */
	private static final String DEFAULT_PROFILE_FIELDS = "uid,first_name,last_name,nickname,sex,bdate,city,country,timezone,photo,photo_medium,photo_big,photo_rec";

	private String appId;

	private VkontakteDialog dialog;
	private VkontakteSessionStore session;
	private Api vkApi;	

	private static final String TAG = "VkontakteFacade";

	/**
	 * Called by the dialog after it has saved a new token, so requests made after login use it.
	 */
	VkontakteDialog.LocalAuthListener localAuthListener = new VkontakteDialog.LocalAuthListener() {

		public void authSucceeded() {
			initApi();
		}
	};
	
	/**
	 * Methods are called on the UI thread; getProfile here only ever calls the two-argument
	 * succeded.
	 */
	public interface GetProfileCommandListener {
		public void failed();
		public void succeded(User user);
		public void succeded(User user, String cityName);		
	}
	
	public interface GetFriendsCommandListener {
		public void failed();
		public void succeeded(ArrayList<User> friends, HashMap<Integer, String> cities);		
	}

	private VkontakteFacade(String appId) {
		this.appId = appId;
	}
	
	/**
	 * initVK must run first because initApi reads the session it restores.
	 */
	public static VkontakteFacade createVkontakteFacade(Context context, String appId) {
		VkontakteFacade facade = new VkontakteFacade(appId);
		facade.initVK(context);
		facade.initApi();
		
		
		return facade;
	}
	
	public String getAccessToken() {
		return session.access_token;
	}
	
	public String getUserId() {
		// Returns "0" when no user id has been stored.
		return String.valueOf(session.user_id);
	}
	
	/**
	 * Reads a fresh store from preferences, so it needs no facade instance.
	 */
	public static boolean isAuthorized(Context context) {
		VkontakteSessionStore store = new VkontakteSessionStore();
		store.restore(context);
		return store.access_token != null;
	}

	private void initVK(Context context) {
		session = new VkontakteSessionStore();
		session.restore(context);
		dialog = new VkontakteDialog(context, appId, session);
	}
	
	/**
	 * Does nothing when there is no token, leaving vkApi as it was.
	 */
	private void initApi() {
		if(isAuthorized()) {
			vkApi = new Api(session.access_token, String.valueOf(session.user_id));
		}
	}

	public boolean isAuthorized() {
		return session.access_token != null;
	}

	public void authorize() {
		// With a null listener only the local listener reacts; the dialog checks each listener for
		// null.
		authorize(null);
	}

	public void authorize(AuthListener listener) {
		dialog.setAuthListener(listener);
		dialog.setLocalAuthListener(localAuthListener);
		dialog.show();
	}

	public void logout(Context context) {
		// Clears both the stored preferences and the in-memory fields, so isAuthorized() returns
		// false afterwards.
		session.clear(context);
	}

	/**
	 * Runs on the calling thread and returns null if the send throws an IO, JSON or VK API
	 * exception; a userId that is not a number throws NumberFormatException to the caller.
	 */
	public String inviteFriend(String userId, String message) {
		String result = null;
		try {
			result = vkApi.sendMessage(Long.valueOf(userId), 0L, message, null, null, null, null, null, null, null, null);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (KException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void getProfile(GetProfileCommandListener commandListener) {
		getProfile(DEFAULT_PROFILE_FIELDS, commandListener);
	}
	
	/**
	 * Makes two requests in turn: the user's own profile, then, only if its city id is positive,
	 * that city's name. cityName stays null when there is no city or the lookup returns nothing.
	 * Any exception ends in failed().
	 */
	public void getProfile(final String fields, final GetProfileCommandListener commandListener) {
		new Thread() {
			
			@Override
			public void run() {
				try {
					Collection<Long> uids = new ArrayList<Long>();
					uids.add(session.user_id);
					ArrayList<User> profiles = vkApi.getProfiles(uids, null, fields, "nom", null, null);
					// An empty result list gives a null profile.
					final User profile = profiles.size() > 0 ? profiles.get(0) : null;
					
					String cityName = null;
					if(profile.city != null && profile.city > 0) {
						Collection<Long> cityIds = new ArrayList<Long>();
						cityIds.add((long)profile.city);
						ArrayList<City> cities = vkApi.getCities(cityIds);
						City city = cities.size() > 0 ? cities.get(0) : null;
						
						cityName = city != null ? city.name : null;
					}

					final String fCityName = cityName;
					
					Tools.runOnUiThread(new Runnable() {
						
						public void run() {
							commandListener.succeded(profile, fCityName);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					Tools.runOnUiThread(new Runnable() {
						
						public void run() {
							commandListener.failed();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Asks for all city names in a single getCities call. Friends in cities 5, 5 and 7 give the
	 * ids [5, 7], and the map then goes from city id to name.
	 */
	public void getFriends(final String fields, final GetFriendsCommandListener listener) {
		new Thread() {
			
			@Override
			public void run() {
				try {
					final ArrayList<User> friends = vkApi.getFriends(session.user_id, fields, null, null, null);
					final HashMap<Integer, String> mapCities = new HashMap<Integer, String>(); 
					
					final ArrayList<Integer> cityId = new ArrayList<Integer>();
					ArrayList<Long> cityIds = new ArrayList<Long>();
					for (User user : friends) {
						// cityId is used only to skip duplicates while cityIds holds the longs the
						// Api takes.
						if(user.city != null && user.city > 0 && !cityId.contains(user.city)) {
							cityId.add(user.city);
							cityIds.add((long)user.city);
						}						
					}
					
					ArrayList<City> cities = vkApi.getCities(cityIds);	
					if(cities != null) {
						for (City city : cities) {
							// The long cid becomes an Integer key to match the user.city values
							// the caller will look up.
							mapCities.put(Long.valueOf(city.cid).intValue(), city != null ? city.name : "");
						}
					}

					

					Tools.runOnUiThread(new Runnable() {
						
						public void run() {
							listener.succeeded(friends, mapCities);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					Tools.runOnUiThread(new Runnable() {
						
						public void run() {
							listener.failed();
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * Any failure is reported with code 0 and the exception's localized message.
	 */
	public void postToWall(final String message, final PostResultListener l) {
		new Thread() {
			@Override
			public void run() {
				try {
					final long id = vkApi.createWallPost(session.user_id, message, null, null, false, false, false, null, null, null, null, null);
					
					Tools.runOnUiThread(new Runnable() {
						
						public void run() {
							l.succeded(String.valueOf(id));
					
						}
					});
					
				} catch (Exception e) {
					e.printStackTrace();
					final String msg = e.getLocalizedMessage();
					Tools.runOnUiThread(new Runnable() {
						public void run() {
							l.failed(new PostResultListener.Error(0L, msg));
						}
					});
				}
			};
		}.start();
	}
	
	/**
	 * A link is attached only when it is non-null. A coordinate is sent only when it is above
	 * zero, so latitude 55.7 with longitude -37.6 sends "55.7" and no longitude.
	 */
	public void postToWall(final String message, final double latitude, final double longitude,
			final String link, final String dontUseNow, final PostResultListener l) {
		new Thread() {
			
			@Override
			public void run() {		

				try {
					Collection<String> attachlinks = null;
					if(link != null) {
						attachlinks = new ArrayList<String>();
						attachlinks.add(link);
					}
					
					String slat = null, slon = null;
					if(latitude > 0.0) {
						slat = String.valueOf(latitude);
					}
					
					if(longitude > 0.0) {
						slon = String.valueOf(longitude);
					}
					final long id = vkApi.createWallPost(session.user_id, message, attachlinks, null, false, false, false, slat, slon, null, null, null);
					
					Tools.runOnUiThread(new Runnable() {						
						public void run() {
							l.succeded(String.valueOf(id));
						}
					});
				} catch (KException e) {
					e.printStackTrace();
					final String msg = e.getLocalizedMessage();
					final int code = e.error_code;
					Tools.runOnUiThread(new Runnable() {						
						public void run() {
							l.failed(new PostResultListener.Error(code, msg));
						}
					});				
				} catch( Exception e) {
					e.printStackTrace();
					final String msg = e.getLocalizedMessage();
					Tools.runOnUiThread(new Runnable() {						
						public void run() {
							l.failed(new PostResultListener.Error(0L, msg));
						}
					});				
				}
			}
		}.start();
		
	}
}
